/*
 * Provides a form screen that records a withdrawal from a fund or account, or edits an existing
 * one, and keeps the fund totals and any linked deposit in step. onCreate reads the intent extras
 * and builds every form view in code. In edit mode it then calls loadWithdrawal, which fills the
 * form or closes the screen when the withdrawal belongs to another record. The floating button
 * routes to saveNewWithdrawal or updateWithdrawal; both write through RecordWriter and adjust the
 * running withdrawal and deposit totals on fund_acc rows. A photo taken or picked is cropped with
 * UCrop in onActivityResult and held in receiptImage until one of the save methods writes it to
 * disk.
 */
package old.adinapp.supermarket.fund_acc.withdrawal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.product.input.ActivityEditField;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.InputConstants;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import bottomsheet.BottomSheetBuilder;

import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomTextView;
import beltenor.ImageLoader;
import beltenor.AppUtils;
import beltenor.my_selector.SelectLauncher;

public class ActivityAddOrEditWithdrawal extends BaseSupermarketActivity
        implements View.OnClickListener {


    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------
    boolean editMode;
    /**
     * Source fund or account id, first read from the intent; in edit mode it is replaced by the
     * owner stored for the withdrawal.
     */
    long fundAccId = 0;
    /**
     * Zero means no withdrawal was passed; edit mode closes the screen in that case.
     */
    long withdrawalId;
    /**
     * Amount loaded from the database in edit mode; updateWithdrawal subtracts it from the fund
     * total so that only the change in amount is applied.
     */
    double price = 0;
    /**
     * Deposit row linked to the loaded withdrawal; it is positive only when the withdrawal also
     * moved money into another fund or account.
     */
    long depositId = 0;

    LinearLayout contentLayout;
    InputFieldBuilder helper;
    MyCustomTextView depositView;
    /**
     * Target fund for the paired deposit, where zero means no deposit. The picker sets it, the
     * cross button clears it, and loadWithdrawal sets it from the linked deposit.
     */
    long depositFundId;
    CircleImageView photoView;
    MyCustomTextView fundView;
    MyCustomEditText amountEdit, infoEdit;
    MyCustomDateView dateView;
    TextView rightButton;

    /**
     * Cropped receipt photo; it stays null until a crop succeeds and is written to disk only when
     * the form is saved.
     */
    Bitmap receiptImage;




    /**
     * Pairs each editor with the column its text is saved under. onCreate fills it with price and
     * then info, and both save methods walk it in that order.
     */
    ArrayList<FormField> inputFields = new ArrayList<>();


    /**
     * When set, the next regain of window focus turns InputFieldBuilder.userTyping back off.
     */
    boolean ignoreFocus = false;
    /**
     * Read from the loaded row and passed to ImageLoader together with the image name.
     */
    long lastEditDate = 0;

    // ---------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must supply lytAll, txtRight and fab, because the views below are looked up
        // by these ids.
        setContentView(R.layout.activity_edit_inventory);

        // Extras: editMode picks update over insert, withdrawal_id names the record to edit, and
        // fund_acc_id gives the source for a new withdrawal.
        editMode = getIntent().getBooleanExtra("editMode", false);
        withdrawalId = getIntent().getLongExtra("withdrawal_id", 0);
        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);

        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) ==
                PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        // Edit mode needs a withdrawal id and a stored owner fund; without either, a toast is
        // shown and the screen closes before any view is built.
        if (editMode) {
            title = getString(R.string.edit_withdrawal);
            if (withdrawalId == 0) {
                finish();
                AppUtils.showToastRes(R.string.withdrawal_not_found);
                return;
            }
            // The stored owner overrides any fund_acc_id extra, so the form always reflects where
            // the withdrawal was actually taken from.
            fundAccId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);
            if (fundAccId == 0) {
                AppUtils.showToastRes(R.string.fund_or_acc_not_found);
                finish();
                return;
            }

        } else {
            title = getString(R.string.add_new_withdrawal);
        }


        // Sets a static flag on ActivityFinancial; because it is static, it stays set after this
        // screen closes.
        ActivityFinancial.returningFromEditor = true;
        contentLayout = findViewById(R.id.lytAll);
        rightButton = findViewById(R.id.txtRight);
        rightButton.setText(getString(R.string.menu));
        rightButton.setRotation(90);
        rightButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        helper = new InputFieldBuilder().setFormatEnabled(false);


        // The menu button is hidden right after it is wired up, so showOptionsSheet is not reached
        // while it stays hidden.
        rightButton.setVisibility(View.GONE);

        /**
         * Change Image Or Select Image
         */
        View changeImage = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        // Tapping the round image goes through onClick to the image import popup, whose results
        // arrive in onActivityResult.
        photoView = changeImage.findViewById(R.id.img);
        photoView.setOnClickListener(this);

        TextView txt = changeImage.findViewById(R.id.txtImg);
        txt.setText(getString(R.string.ic_camera));
        contentLayout.addView(changeImage);



        /**
         * Fund View
         */
        if (fundAccId > 0) {
            // Built only when a source fund is known. The description line tells a fund from an
            // account by FundAccountHelper.getType.
            fundView = new MyCustomTextView(this);
            fundView.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(fundAccId)));

            contentLayout.addView(fundView);

            if (FundAccountHelper.getType(fundAccId) == FundAccountHelper.FUND_TYPE)
                fundView.setDescText(getString(R.string.withdrawal_from_fund));
            else
                fundView.setDescText(getString(R.string.withdrawal_from_account));

        }


        /**
         * Amount
         */
        amountEdit = new MyCustomEditText(this);
        amountEdit.setHintAndDescText(getString(R.string.withdrawal_amoung));
        // Up to 21 characters, numeric input with split mode on; getDouble later reads the value
        // back as a number for the balance checks.
        amountEdit.setMaxLength(21);
        amountEdit.setSplitMode(true);
        amountEdit.setInputType(InputConstants.priceInputType);

        // Saved under the price column; the text is passed through getTextViewNumber when the
        // record is written.
        inputFields.add(new FormField(amountEdit.getEditText(), "price"));

        contentLayout.addView(amountEdit);

        /**
         * Date
         */
        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.date_time));
        // Defaults to the current Persian date and time, and picker results go to onDateSelected.
        dateView.setTimeVisible(true).setExtraText(AppUtils.getPersianDateTime())
                .setDateListener(this::onDateSelected);
        dateView.setText_color(ContextCompat.getColor(this, R.color.textVeryDark));
        dateView.setText(AppUtils.getPersianDateTime());
        dateView.hideClearIcon();

        contentLayout.addView(dateView);

        /**
         * Deposit Fund View
         */

        depositFundId = 0;
        // Optional target for a paired deposit. Tapping the row opens the fund picker, and its
        // cross button clears the choice.
        depositView = new MyCustomTextView(this);
        depositView.setHintAndDescText(getString(R.string.deposit_to_account_or_fund));
        depositView.getBtn2().setText(getText(R.string.cross));
        depositView.setOnClickListener(this::pickDepositFund);
        depositView.getBtn2().setOnClickListener(this::clearDepositFund);
        contentLayout.addView(depositView);

        /**
         * description
         */

        infoEdit = new MyCustomEditText(this);
        infoEdit.setHintAndDescText(getString(R.string.more_info));
        infoEdit.setMaxLength(1000);
        // Free text saved under the info column, limited to 1000 characters.
        inputFields.add(new FormField(infoEdit.getEditText(), "info"));
        contentLayout.addView(infoEdit);



        // Runs after every view exists, because loadWithdrawal writes into the fund, amount, date,
        // deposit and info views.
        if (editMode)
            loadWithdrawal();


        // Applied last so the fonts reach every view added above.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    void loadWithdrawal() {
        if (withdrawalId == 0) {
            AppUtils.showToastRes(R.string.withdrawal_not_found);
            finish();
            return;
        }

        // Reads only rows not flagged as removed. If no row matches, the loop below never runs and
        // all values keep their zero or empty defaults.
        Cursor cursor = G.getDatabase().rawQuery(
                "select * from withdrawal where remove = 0 AND withdrawal_id = '" + withdrawalId + "' ;"
                , null);

        String desc = "";
        String date = "";
        long sellerBuyId = 0, sellerPayId = 0, costId = 0, chequeId = 0,
                inputId = 0;


        // If several rows matched, the values of the last one win.
        while (cursor.moveToNext()) {
            price = AppUtils.getDoubleColumn(cursor, "price");
            depositId = AppUtils.getLongColumn(cursor, "deposit_id");
            desc = AppUtils.getStringColumn(cursor, "info");
            date = AppUtils.getStringColumn(cursor, "date_time");
            sellerBuyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
            sellerPayId = AppUtils.getLongColumn(cursor, "seller_pay_id");
            chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            costId = AppUtils.getLongColumn(cursor, "cost_id");
            inputId = AppUtils.getLongColumn(cursor, "input_id");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();

        /**
         * Load Image
         */
        ImageLoader imageLoader = new ImageLoader();
        // The image file name is withdrawal_ plus the id, the same name the save methods write to.
        imageLoader.loadImage(getActivity(), "withdrawal_" + withdrawalId, photoView, lastEditDate);

        // A withdrawal created for a seller purchase, a seller payment, a cost, a cheque or an
        // input cannot be edited here. The first link found picks the message, and the screen then
        // closes.
        if (sellerBuyId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.withdrawal_edit_1), Toast.LENGTH_LONG);
            finish();
            return;
        } else if (sellerPayId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.withdrawal_edit_2), Toast.LENGTH_LONG);
            finish();
            return;

        } else if (costId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.withdrawal_edit_3), Toast.LENGTH_LONG);
            finish();
            return;

        } else if (chequeId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.withdrawal_edit_4), Toast.LENGTH_LONG);
            finish();
            return;

        } else if (inputId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.withdrawal_edit_5), Toast.LENGTH_LONG);
            finish();
            return;

        }

        /**
         * Set deposit data
         */
        if (depositId > 0) {
            depositView.setText("" + FundAccountHelper.getFundAccName(DepositTable.getFundAccIdByDeposit(depositId)));
            depositView.setEnabled(false);
            depositView.setOnClickListener(null);
        } else {
            depositView.setVisibility(View.GONE);
        }
        depositFundId = DepositTable.getFundAccIdByDeposit(depositId);

        fundView.setText("" + FundAccountHelper.getFundAccName(fundAccId));
        // The amount is shown through the shared number format, and getDouble reads it back when
        // saving.
        amountEdit.setText("" + G.getNumberFormat().format(price));
        infoEdit.setText("" + desc);


        dateView.setText("" + date);

    }


    /**
     * Bottom sheet with entries for adding a custom field and for opening the field editor; its
     * header reuses the withdrawal image.
     */
    void showOptionsSheet() {
        final BottomSheetBuilder bottomSheetBuilder = new BottomSheetBuilder(this);

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView img = view.findViewById(R.id.imgFab);
        TextView txt = view.findViewById(R.id.txtFab);
        txt.setText(getText(R.string.ic_input));

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(getActivity(), "withdrawal_" + withdrawalId, img, lastEditDate);

        view.findViewById(R.id.lyt_add_field).setOnClickListener(target -> {
            openAddField(bottomSheetBuilder, target);
        });

        view.findViewById(R.id.lyt_edit).setOnClickListener(target -> {
            openEditField(bottomSheetBuilder, target);
        });
        // Style 2, wrap-content height, cancelable, with 200 ms decelerating enter and exit
        // animations.
        bottomSheetBuilder.setStyle(2).setContentView(view).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).setOutDuration(200).show();

        AppUtils.applyFontsRecursive((ViewGroup) view);
    }


    void saveNewWithdrawal() {


        // Stops here when checkStoragePermission reports no permission, before anything is
        // validated or written.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // Only an empty amount is rejected here; unlike updateWithdrawal, a zero amount passes
        // this check.
        if (amountEdit.getText().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.withdrawal_amount_cant_empty);
            return;
        }

        // Moving money from a fund into itself is refused.
        if (fundAccId > 0 && fundAccId == depositFundId) {
            AppUtils.showToast(getString(R.string.fund_to_from_is_same));
            return;
        }
        // The amount cannot exceed the source balance; for example, a balance of 300 with an
        // amount of 500 is refused, while 300 passes.
        if (fundAccId > 0 && FundAccountHelper.getBalance(fundAccId) < amountEdit.getDouble()) {
            AppUtils.showToast(getString(R.string.from_fund_no_balance));
            return;
        }

        double priceInt = amountEdit.getDouble();

        ArrayList<NameValueItem> params = new ArrayList<>();
        // One parameter per form field, so price and info are both written as columns of the
        // withdrawal row.
        for (FormField formField : inputFields) {
            params.add(new NameValueItem("" + formField.key,
                    "" + AppUtils.getTextViewNumber(formField.editText)));
        }

        params.add(new NameValueItem("fund_acc_id", "" + fundAccId));
        params.add(new NameValueItem("date_time", "" + dateView.getText()));

        // The withdrawal row is written before any totals change, so a failed check above leaves
        // the database untouched.
        RecordWriter.insertRecord("withdrawal", params, true);


        // Update withdrawal total of the source fund
        if (priceInt > 0 && fundAccId > 0) {
            ArrayList<NameValueItem> widthdrawalParams = new ArrayList<>();
            widthdrawalParams.add(new NameValueItem("withdrawal",
                    "" + AppUtils.addDecimals(priceInt, FundAccountHelper.getTotalWithdrawal(fundAccId))));

            RecordWriter.updateRecordById("fund_acc", widthdrawalParams,
                    new NameValueItem("fund_acc_id", "" + fundAccId), false);
        }

        // This id is used below for the deposit's withdrawal_id, the deposit_id update and the
        // receipt file name.
        String newWithdrawalId = WithdrawalRepository.getLastWithdrawalId();
        // Insert New Deposit

        if (depositFundId > 0 && priceInt > 0) {
            ArrayList<NameValueItem> deposiParams = new ArrayList<>();
            deposiParams.add(new NameValueItem("fund_acc_id", "" + depositFundId));
            deposiParams.add(new NameValueItem("withdrawal_id", "" + newWithdrawalId));
            deposiParams.add(new NameValueItem("price", "" + priceInt));
            deposiParams.add(new NameValueItem("date_time", "" + dateView.getText()));

            RecordWriter.insertRecord("deposit", deposiParams, false);

            // Update Deposit Balance
            ArrayList<NameValueItem> widthdrawalParams = new ArrayList<>();
            // Raises the target fund's deposit total by the same amount that was withdrawn from
            // the source.
            widthdrawalParams.add(new NameValueItem("deposit", "" + AppUtils.addDecimals(priceInt,
                    FundAccountHelper.getTotalDeposit(depositFundId))));

            RecordWriter.updateRecordById("fund_acc", widthdrawalParams,
                    new NameValueItem("fund_acc_id", "" + depositFundId), false);


            //update deposit_id in withdrawal table

            ArrayList<NameValueItem> fundMoveParams = new ArrayList<>();
            // Links the withdrawal back to the deposit through the id returned by
            // getLastDepositId.
            fundMoveParams.add(new NameValueItem("deposit_id", DepositTable.getLastDepositId()));
            RecordWriter.updateRecordById("withdrawal", fundMoveParams,
                    new NameValueItem("withdrawal_id", "" + newWithdrawalId), false);

            // update field is send to server  in deposit table

            ArrayList<NameValueItem> params1 = new ArrayList<>();
            // Clears is_send_to_server on that deposit row.
            params1.add(new NameValueItem("is_send_to_server", "0"));

            RecordWriter.updateRecordById("deposit", params1,
                    new NameValueItem("deposit_id", "" + DepositTable.getLastDepositId()), false);


        }


        /**
         * Save receipt Bitmap
         * */

        try {
            // A failure to save the image is reported and shown, but the records above stay
            // written and the screen still closes as saved.
            if (receiptImage != null) {
                AppUtils.saveBitmapJpeg(receiptImage, G.getFundDir(),
                        "withdrawal_" + newWithdrawalId + ".jpg");
            }
        } catch (Exception ex) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), ex);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.new_withdrawal_added);

        finish();

    }


    void updateWithdrawal() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // In edit mode the amount must be strictly positive, so both an empty field and zero are
        // rejected.
        double priceInt = amountEdit.getDouble();
        if (priceInt <= 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.withdrawal_amount_cant_empty);
            return;
        }

        ArrayList<NameValueItem> params = new ArrayList<>();
        for (FormField formField : inputFields) {
            params.add(new NameValueItem(formField.key,
                    "" + AppUtils.getTextViewNumber(formField.editText)));
        }
        params.add(new NameValueItem("date_time", "" + dateView.getText()));

        // The row is updated in place by id, and its fund owner is not changed.
        RecordWriter.updateRecordById("withdrawal", params,
                new NameValueItem("withdrawal_id", "" + withdrawalId), true);


        // Update withdrawal total of the source fund
        if (fundAccId > 0) {
            ArrayList<NameValueItem> withdrawalParams = new ArrayList<>();
            // Applies only the change in amount: a total of 500 with an old amount of 100 and a
            // new amount of 150 gives 500 + 150 - 100 = 550.
            withdrawalParams.add(new NameValueItem("withdrawal", "" + AppUtils.addThreeDecimals(
                    FundAccountHelper.getTotalWithdrawal(fundAccId), amountEdit.getDouble(), -price)));

            RecordWriter.updateRecordById("fund_acc", withdrawalParams,
                    new NameValueItem("fund_acc_id", "" + fundAccId), false);
        }

        // Update Deposit
        if (depositId > 0) {
            // The old deposit price is read before the row is overwritten, because the balance
            // adjustment below needs it.
            double oldDepositPrice = DepositTable.getDepositPrice(depositId);
            ArrayList<NameValueItem> depositParams = new ArrayList<>();
            depositParams.add(new NameValueItem("price", "" + priceInt));
            depositParams.add(new NameValueItem("date_time", "" + dateView.getText()));
            RecordWriter.updateRecordById("deposit", depositParams,
                    new NameValueItem("deposit_id", "" + depositId), true);



            // Update Deposit Balance
            ArrayList<NameValueItem> balanceParams = new ArrayList<>();
            // Same difference rule for the target fund: a deposit total of 800, an old deposit of
            // 100 and a new price of 150 give 850. depositFundId was set in loadWithdrawal.
            balanceParams.add(new NameValueItem("deposit", "" + AppUtils.addThreeDecimals(priceInt,
                    FundAccountHelper.getTotalDeposit(depositFundId), -oldDepositPrice)));
            RecordWriter.updateRecordById("fund_acc", balanceParams,
                    new NameValueItem("fund_acc_id", "" + depositFundId), false);
        }


        /**
         * Save receipt Bitmap
         * */

        try {
            // Uses the same file name as the saved record, so a new photo replaces the old file.
            if (receiptImage != null) {
                AppUtils.saveBitmapJpeg(receiptImage, G.getFundDir(),
                        "withdrawal_" + withdrawalId + ".jpg");
            }
        } catch (Exception ex) {
            AppUtils.showToastRes(R.string.error_in_save_image);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), ex);
        }



        AppUtils.showToastRes(R.string.withdrawal_edited);
        finish();
    }


    // ---------------------------------------------------------------------
    // Click / UI handlers
    // ---------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Dispatches by view id: the menu button opens the options sheet, the fab saves, and the
        // round image starts photo import.
        switch (v.getId()) {

            case R.id.txtRight:
                showOptionsSheet();
                break;

            case R.id.fab:
                // editMode decides whether the form inserts a new row or updates the loaded one.
                if (editMode)
                    updateWithdrawal();
                else saveNewWithdrawal();
                break;

            case R.id.img:
                // The import popup opens only when checkStoragePermission passes with
                // AppUtils.mode.
                if (AppUtils.checkStoragePermission(this, AppUtils.mode))
                    PopupDialogs.showImportImagePopup(this);
                break;

        }
    }


    /**
     * Opens the field editor screen and closes the sheet that launched it.
     */
    private void openEditField(BottomSheetBuilder bottomSheetBuilder, View v) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        bottomSheetBuilder.dismiss();
    }

    /**
     * When the picker returns a start value, the date text becomes the start and end joined by a
     * dash; a null start leaves the current text as it is.
     */
    private void onDateSelected(int i, String start, String end) {

        if (start != null)
            dateView.setText(start + " - " + end);
    }


    /**
     * Hides the cross button, empties the row and sets the target back to zero, so saving makes no
     * paired deposit.
     */
    private void clearDepositFund(View v) {
        depositView.getBtn2().setVisibility(View.GONE);
        depositView.setText("");
        depositFundId = 0;
    }


    /**
     * Lists fund_acc items with the source fund hidden, so the same fund cannot be picked as both
     * source and target; the chosen id goes to showDepositFund.
     */
    private void pickDepositFund(View view) {
        new SelectLauncher().
                setHiddenItemId(fundAccId)
                .openSelectList(getActivity(), "fund_acc").
                setSingleListener(id -> {
                    showDepositFund(id);

                });
    }

    /**
     * Shows the picked fund's title, stores its id as the deposit target and shows the cross
     * button again.
     */
    private void showDepositFund(long index) {
        depositView.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(index)));
        depositFundId = index;
        depositView.getBtn2().setVisibility(View.VISIBLE);
    }


    /**
     * The add-field popup opens with the key input only when storage permission is granted, but
     * the sheet is dismissed in either case.
     */
    private void openAddField(BottomSheetBuilder bottomSheetBuilder, View v) {


        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {

            PopupDialogs.showAddFieldPopup(getActivity(), "input");

        }
        bottomSheetBuilder.dismiss();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // userTyping is cleared only when the window regains focus and ignoreFocus is set, and
        // both flags are reset together.
        if (hasFocus && ignoreFocus) {
            InputFieldBuilder.userTyping = false;
            ignoreFocus = false;
        }
    }


    // ---------------------------------------------------------------------
    // Permissions / Results / Media
    // ---------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is a camera capture written to POST_IMAGE.jpg in the temp directory and
        // exposed through the app's FileProvider authority.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            File photoFile = new File(G.tempDir, "POST_IMAGE.jpg");

            Uri source = FileProvider.getUriForFile(G.getAppContext(),
                    G.getAppContext().getApplicationContext().getPackageName()
                            + ".provider",
                    photoFile);
            // Both sources crop into CROP_IMAGE.jpg in the cache directory, square and at most 400
            // by 400.
            Uri dest = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(source, dest);
            uCrop.withAspectRatio(1f, 1f);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request 2 carries the chosen picture's file path in the picturePath extra.
            String uri = data.getStringExtra("picturePath");
            Uri source = Uri.fromFile(new File(uri));
            Uri dest = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(source, dest);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The crop result is decoded into receiptImage and shown at once. userTyping is
            // turned on first, so the new image counts as a change to the form.
            Uri resultUri = UCrop.getOutput(data);
            try {

                //to suppress focusing on item
                InputFieldBuilder.userTyping = true;

                receiptImage = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), resultUri);

                photoView.setImageBitmap(receiptImage);
            } catch (IOException e) {
                // A decode failure is only reported; receiptImage keeps its previous value.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Models
    // ---------------------------------------------------------------------
    static class FormField {
        /**
         * The editor whose text is read when saving.
         */
        EditText editText;
        /**
         * The column name the editor's value is stored under.
         */
        String key;

        FormField(EditText editText, String key) {
            this.editText = editText;
            this.key = key;
        }


    }


}
