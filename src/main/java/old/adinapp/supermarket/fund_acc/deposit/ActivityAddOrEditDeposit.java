/*
 * Records a new deposit into a fund or account, or edits an existing one, and keeps the running
 * deposit and withdrawal totals on the fund_acc rows in step with it. onCreate reads the intent
 * extras, checks the marketer permission and builds the form in code; in edit mode it then calls
 * loadDeposit to fill the form from the deposit row. The floating button routes to saveNewDeposit
 * or saveEditedDeposit. Each saver writes the deposit row first, then the target's deposit total,
 * then the optional withdrawal row and the source's withdrawal total. A receipt picked through the
 * import popup is cropped with UCrop in onActivityResult and held in receiptBitmap. It is written
 * as a JPEG only when the deposit is saved.
 */
package old.adinapp.supermarket.fund_acc.deposit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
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

import app.account.AccountManager;
import bottomsheet.BottomSheetBuilder;
import deposit.DepositTable;
import app.fundacc.FundAccountHelper;
import app.localdb.RecordWriter;
import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.PopupDialogs;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.product.input.ActivityEditField;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomTextView;
import beltenor.my_selector.SelectLauncher;

public class ActivityAddOrEditDeposit extends BaseSupermarketActivity implements View.OnClickListener {

    LinearLayout rootLayout;
    TextView rightButton;
    CircleImageView imageView;
    MyCustomTextView fundText;
    MyCustomEditText amountEdit;
    MyCustomTextView withdrawalText;
    MyCustomEditText infoEdit;
    MyCustomDateView dateView;

    /**
     * editMode, depositId and fundAccId come from the intent extras; in edit mode fundAccId is
     * then replaced by the fund stored on the deposit row.
     */
    boolean editMode;
    long depositId;
    long fundAccId = 0;
    /**
     * Amount stored on the deposit when it was loaded, 0 in add mode; saveEditedDeposit subtracts
     * it so the fund total moves only by the difference.
     */
    double price = 0;
    InputFieldBuilder loading;
    /**
     * Set only by a successful crop result; while it is null, saving writes no image file.
     */
    Bitmap receiptBitmap;
    /**
     * withdrawalFundId is the source fund chosen for the money, 0 meaning none; withdrawalId is
     * the withdrawal row already linked to a loaded deposit, 0 meaning none.
     */
    long withdrawalFundId = 0, withdrawalId = 0;
    long lastEditDate = 0;

    /**
     * Pairs of edit text and deposit column key, read in order by both savers, so a field
     * registered here is saved with no other change.
     */
    ArrayList<InputField> inputFields = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_inventory);

        // Both extras default to 0, which the checks below treat as "not given".
        editMode = getIntent().getBooleanExtra("editMode", false);
        depositId = getIntent().getLongExtra("deposit_id", 0);
        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);

        if (editMode) {
            title = getString(R.string.edit_deposit);
            // An edit request without an id, or whose deposit has no fund, closes the screen
            // before any view is built.
            if (depositId == 0) {
                finish();
                AppUtils.showToastRes(R.string.deposit_not_found);
                return;
            }
            fundAccId = DepositTable.getFundAccIdByDeposit(depositId);
            if (fundAccId == 0) {
                AppUtils.showToastRes(R.string.fund_or_acc_not_found);
                finish();
                return;
            }
        } else {
            title = getString(R.string.apply_new_deposit);
        }

        // Only marketer accounts are checked against the deposit permission flag; every other
        // account passes.
        if (AccountManager.isMarketer(getActivity())) {
            int input_permission = PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL);
            if (input_permission == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }
        // Sets the static flag once the checks pass, whether or not a deposit is saved later.
        ActivityFinancial.returningFromEditor = true;

        rootLayout = findViewById(R.id.lytAll);
        rightButton = findViewById(R.id.txtRight);
        rightButton.setText(getString(R.string.menu));
        rightButton.setRotation(90);
        rightButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        loading = new InputFieldBuilder().setFormatEnabled(false);

        // The menu button is hidden here, so showAddMenu is reached only if the button is made
        // visible again.
        rightButton.setVisibility(View.GONE);

        View viewCircle = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imageView = viewCircle.findViewById(R.id.img);
        imageView.setOnClickListener(this);
        TextView textView12 = viewCircle.findViewById(R.id.txtImg);
        textView12.setText(getString(R.string.ic_camera));

        rootLayout.addView(viewCircle);

        fundText = new MyCustomTextView(this);
        fundText.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(fundAccId)));
        rootLayout.addView(fundText);
        // The caption under the target name depends on whether fundAccId is a fund or an account.
        if (FundAccountHelper.getType(fundAccId) == FundAccountHelper.FUND_TYPE) {
            fundText.setDescText(getString(R.string.deposit_to_fund));
        } else {
            fundText.setDescText(getString(R.string.deposit_to_account));
        }

        amountEdit = new MyCustomEditText(this);
        amountEdit.setHintAndDescText(getString(R.string.deposit_amoung));
        amountEdit.setMaxLength(21);
        amountEdit.setSplitMode(true);
        amountEdit.setInputType(InputConstants.priceInputType);
        // Registered under the key "price", so the typed amount fills the deposit's price column.
        inputFields.add(new InputField(amountEdit.getEditText(), "price"));
        rootLayout.addView(amountEdit);

        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.date_time));
        // The field starts at the current Persian date and time; the listener replaces it when the
        // picker returns a value.
        dateView.setTimeVisible(true)
                .setExtraText(AppUtils.getPersianDateTime())
                .setDateListener((type, fromDate, toDate) -> setDateRangeText(type, fromDate, toDate));
        dateView.setText_color(ContextCompat.getColor(this, R.color.textVeryDark));
        dateView.setText(AppUtils.getPersianDateTime());
        dateView.hideClearIcon();
        rootLayout.addView(dateView);

        // No withdrawal source until the user picks one; the cross button on the row clears the
        // choice again.
        withdrawalFundId = 0;
        withdrawalText = new MyCustomTextView(this);
        withdrawalText.setHintAndDescText(getString(R.string.withdrawal_from_account_or_fund));
        withdrawalText.getBtn2().setText(getText(R.string.cross));
        withdrawalText.setOnClickListener(this::pickWithdrawalSource);
        withdrawalText.getBtn2().setOnClickListener(this::clearWithdrawalSource);
        rootLayout.addView(withdrawalText);

        infoEdit = new MyCustomEditText(this);
        infoEdit.setHintAndDescText(getString(R.string.more_info));
        infoEdit.setMaxLength(1000);
        inputFields.add(new InputField(infoEdit.getEditText(), "info"));
        rootLayout.addView(infoEdit);

        // loadDeposit runs only after every view exists, because it writes into them and may close
        // the screen.
        if (editMode)
            loadDeposit();

        final ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        // Fonts are applied last so that they also reach the views added in code above.
        AppUtils.applyFontsRecursive(decorView);
    }

    /**
     * A callback with a null start date leaves the text as it was; otherwise the field shows "from
     * - to".
     */
    private void setDateRangeText(int type, String fromDate, String toDate) {
        if (fromDate != null) {
            dateView.setText(fromDate + " - " + toDate);
        }
    }

    /**
     * Stores the chosen source, shows its display title and reveals the cross button used to clear
     * it.
     */
    private void setWithdrawalSource(long id) {
        withdrawalFundId = id;
        withdrawalText.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(id)));
        withdrawalText.getBtn2().setVisibility(View.VISIBLE);
    }

    /**
     * The current target is hidden in the list, so it cannot be picked as its own source here;
     * saveNewDeposit still checks for that case.
     */
    private void pickWithdrawalSource(View v) {
        new SelectLauncher()
                .setHiddenItemId(fundAccId)
                .openSelectList(this, "fund_acc")
                .setSingleListener(id -> setWithdrawalSource(id));
    }

    /**
     * Undoes setWithdrawalSource: hides the cross, empties the text and sets the source back to 0.
     */
    private void clearWithdrawalSource(View v) {
        withdrawalText.getBtn2().setVisibility(View.GONE);
        withdrawalText.setText("");
        withdrawalFundId = 0;
    }

    /**
     * Fills the form from the stored deposit, or closes the screen when that deposit may not be
     * edited here.
     */
    void loadDeposit() {
        if (depositId == 0) {
            AppUtils.showToastRes(R.string.deposit_not_found);
            finish();
            return;
        }
        // Reads the non-removed row; if several rows match, the last one's values win, and if none
        // match every value keeps its default (price 0, empty text).
        Cursor c = G.getDatabase().rawQuery("select * from deposit where remove = " + 0 +
                " AND deposit_id = '" + depositId + "' ;", null);
        long customer_buy_id = 0;
        long customer_pay_id = 0, cheque_id = 0, outputId = 0;
        String info = "", date_time = "";
        while (c.moveToNext()) {
            price = AppUtils.getDoubleColumn(c, "price");
            withdrawalId = AppUtils.getLongColumn(c, "withdrawal_id");
            info = AppUtils.getStringColumn(c, "info");
            date_time = AppUtils.getStringColumn(c, "date_time");
            customer_buy_id = AppUtils.getLongColumn(c, "customer_buy_id");
            customer_pay_id = AppUtils.getLongColumn(c, "customer_pay_id");
            cheque_id = AppUtils.getLongColumn(c, "cheque_id");
            outputId = AppUtils.getLongColumn(c, "output_id");
            lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
        }
        c.close();

        ImageLoader imageLoader = new ImageLoader();
        // The deposit image is named "deposit_" plus the id, the same name the savers use for the
        // JPEG file.
        imageLoader.loadImage(this, "deposit_" + depositId, imageView, lastEditDate);

        // A deposit linked to a customer purchase, a customer payment, a cheque or an output
        // record cannot be edited here; each link shows its own message and closes the screen.
        if (customer_buy_id != 0) {
            AppUtils.showToastWithDuration(getString(R.string.deposit_edit_1), Toast.LENGTH_LONG);
            finish();
            return;
        }
        if (customer_pay_id != 0) {
            AppUtils.showToastWithDuration(getString(R.string.deposit_edit_2), Toast.LENGTH_LONG);
            finish();
            return;
        }
        if (cheque_id != 0) {
            AppUtils.showToastWithDuration(getString(R.string.deposit_edit_3), Toast.LENGTH_LONG);
            finish();
            return;
        }
        if (cheque_id != 0) {
            AppUtils.showToastWithDuration(getString(R.string.deposit_edit_4), Toast.LENGTH_LONG);
            finish();
            return;
        }
        if (outputId != 0) {
            AppUtils.showToastWithDuration(getString(R.string.deposit_edit_5), Toast.LENGTH_LONG);
            finish();
            return;
        }
        // A deposit already tied to a withdrawal shows the source name but locks the row; one
        // without a withdrawal hides the row, so editing can never add a source.
        if (withdrawalId > 0) {
            withdrawalText.setText("" + FundAccountHelper.getFundAccName(WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId)));
            withdrawalText.setEnabled(false);
            withdrawalText.setOnClickListener(null);
        } else {
            withdrawalText.setVisibility(View.GONE);
        }

        // saveEditedDeposit uses this fund id to correct the source's withdrawal total.
        withdrawalFundId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);

        fundText.setText("" + FundAccountHelper.getFundAccName(fundAccId));
        // The stored price is shown with the app's number format, so the split-mode field starts
        // from the saved amount.
        amountEdit.setText("" + G.getNumberFormat().format(price));
        infoEdit.setText("" + info);
        dateView.setText("" + date_time);


    }

    /**
     * Bottom sheet with "add field" and "edit field" actions, headed by the deposit's image.
     */
    void showAddMenu() {
        final BottomSheetBuilder builder = new BottomSheetBuilder(this);

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imgBtn = view.findViewById(R.id.imgFab);
        TextView txtPcName = view.findViewById(R.id.txtFab);
        txtPcName.setText(getText(R.string.ic_input));

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(ActivityAddOrEditDeposit.this, "deposit_" + depositId, imgBtn, lastEditDate);

        view.findViewById(R.id.lyt_add_field).setOnClickListener(view1 -> openAddField(builder, view1));
        view.findViewById(R.id.lyt_edit).setOnClickListener(view1 -> openEditField(builder, view1));

        // Shown in style 2 at its natural height, can be dismissed, and slides in and out over
        // 200 ms with deceleration.
        builder
                .setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200).show();

        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Opens ActivityEditField with no extras and closes the sheet.
     */
    private void openEditField(final BottomSheetBuilder builder, View view1) {
        Intent i = new Intent(this, ActivityEditField.class);
        startActivity(i);
        builder.dismiss();
    }


    /**
     * The add-field popup for "input" opens only when the storage permission check passes; the
     * sheet closes in both cases.
     */
    private void openAddField(final BottomSheetBuilder builder, View view1) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "input");
        }

        builder.dismiss();
    }


    void saveNewDeposit() {
        // If the storage permission check fails, nothing is saved and the screen stays open.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // Only empty text is rejected; an amount of 0 still creates a deposit row but skips every
        // total update below.
        if (amountEdit.getText().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.deposit_amount_cant_empty);
            return;
        }

        if (withdrawalFundId > 0) {
            // The source must cover the amount: a balance of 500 against an amount of 800 is
            // refused before anything is written.
            if (FundAccountHelper.getBalance(withdrawalFundId) < amountEdit.getDouble()) {
                AppUtils.showToast(getString(R.string.from_fund_no_balance));
                return;
            }
        }

        // Moving money from a fund into itself is refused.
        if (fundAccId > 0 && fundAccId == withdrawalFundId) {
            AppUtils.showToast(getString(R.string.fund_to_from_is_same));
            return;
        }

        // set input data
        ArrayList<NameValueItem> nameValueEntities = new ArrayList<>();
        // Each registered field is stored as the number read from its text, under its column key.
        for (InputField inputField : inputFields) {
            nameValueEntities.add(new NameValueItem(inputField.key, "" + AppUtils.getTextViewNumber(inputField.editText)));
        }
        nameValueEntities.add(new NameValueItem("fund_acc_id", fundAccId + ""));
        nameValueEntities.add(new NameValueItem("date_time", dateView.getText() + ""));

        // The deposit row is inserted first, so that getLastDepositId below returns this new row.
        RecordWriter.insertRecord("deposit", nameValueEntities, true);

        double oldFundTotal = 0;
        double deposit = amountEdit.getDouble();

        // New total is the stored total plus the amount, for example 1000 + 250 = 1250 in
        // fund_acc.deposit; an amount of zero or less leaves the total alone.
        if (deposit > 0) {

            oldFundTotal = FundAccountHelper.getTotalDeposit(fundAccId);
            deposit = AppUtils.addDecimals(deposit, oldFundTotal);
            nameValueEntities = new ArrayList<>();
            nameValueEntities.add(new NameValueItem("deposit", deposit + ""));
            RecordWriter.updateRecordById("fund_acc", nameValueEntities, new NameValueItem("fund_acc_id", fundAccId + ""), false);

        }

        // This local variable hides the field depositId, which is 0 in add mode; it names the row
        // just inserted and is used for the withdrawal link and the image file name.
        String depositId = DepositTable.getLastDepositId();
        double withdrawal = amountEdit.getDouble();

        // With a source chosen, a withdrawal row pointing at the new deposit is inserted and its
        // amount is added to the source's withdrawal total.
        if (withdrawalFundId > 0 && withdrawal > 0) {
            // withdrawal section
            nameValueEntities = new ArrayList<>();
            nameValueEntities.add(new NameValueItem("fund_acc_id", withdrawalFundId + ""));
            nameValueEntities.add(new NameValueItem("deposit_id", depositId + ""));
            nameValueEntities.add(new NameValueItem("price", withdrawal + ""));
            nameValueEntities.add(new NameValueItem("date_time", dateView.getText() + ""));
            RecordWriter.insertRecord("withdrawal", nameValueEntities, false);

            long fund = withdrawalFundId;
            double oldWithdrawal = FundAccountHelper.getTotalWithdrawal(fund);
            nameValueEntities = new ArrayList<>();
            nameValueEntities.add(new NameValueItem("withdrawal", AppUtils.addDecimals(withdrawal, oldWithdrawal) + ""));
            RecordWriter.updateRecordById("fund_acc", nameValueEntities, new NameValueItem("fund_acc_id", fund + ""), false);

            nameValueEntities = new ArrayList<>();
            // The deposit's withdrawal_id and the withdrawal row's is_send_to_server flag are both
            // written using the value from WithdrawalRepository.getLastWithdrawalId().
            nameValueEntities.add(new NameValueItem("withdrawal_id", WithdrawalRepository.getLastWithdrawalId()));
            RecordWriter.updateRecordById("deposit", nameValueEntities, new NameValueItem("deposit_id", depositId + ""), false);

            nameValueEntities = new ArrayList<>();
            nameValueEntities.add(new NameValueItem("is_send_to_server", "0"));
            RecordWriter.updateRecordById("withdrawal", nameValueEntities, new NameValueItem("withdrawal_id", WithdrawalRepository.getLastWithdrawalId() + ""), false);

        }

        // If the image cannot be written, the error is reported and shown, but the deposit stays
        // saved and the screen still closes.
        try {
            if (receiptBitmap != null) {
                AppUtils.saveBitmapJpeg(receiptBitmap, G.getFundDir(), "deposit_" + depositId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        AppUtils.showToastRes(R.string.new_deposit_add);

        finish();
    }


    /**
     * Rewrites a loaded deposit and corrects the fund totals by the change in amount instead of
     * adding the whole amount again.
     */
    void saveEditedDeposit() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // Stricter than adding: the amount must be greater than zero, not just non-empty.
        double deposit = amountEdit.getDouble();
        if (deposit <= 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.deposit_amount_cant_empty);
            return;
        }

        // set input data
        ArrayList<NameValueItem> nameValueEntities = new ArrayList<>();
        // fund_acc_id is not written again, so an edit never moves a deposit to another fund.
        for (InputField inputField : inputFields) {
            nameValueEntities.add(new NameValueItem(inputField.key, "" + AppUtils.getTextViewNumber(inputField.editText)));
        }
        nameValueEntities.add(new NameValueItem("date_time", dateView.getText() + ""));
        RecordWriter.updateRecordById("deposit", nameValueEntities, new NameValueItem("deposit_id", depositId + ""), true);

        if (fundAccId > 0) {
            long fund = fundAccId;
            double oldDeposit = FundAccountHelper.getTotalDeposit(fund);

            nameValueEntities = new ArrayList<>();
            // Swaps the old amount for the new one: total + new − old, for example 1000 + 450 −
            // 300 = 1150.
            nameValueEntities.add(new NameValueItem("deposit", AppUtils.addThreeDecimals(oldDeposit, deposit, -price) + ""));
            RecordWriter.updateRecordById("fund_acc", nameValueEntities, new NameValueItem("fund_acc_id", fund + ""), false);
        }

        // Runs only when the loaded deposit already had a withdrawal; the source row was locked,
        // so the source fund is the same one.
        if (withdrawalId > 0) {

            // Read before the update below overwrites that price.
            double currentWithdrawal = WithdrawalRepository.getWithdrawalPrice(withdrawalId);

            // withdrawal
            nameValueEntities = new ArrayList<>();
            nameValueEntities.add(new NameValueItem("price", deposit + ""));
            nameValueEntities.add(new NameValueItem("date_time", dateView.getText() + ""));
            RecordWriter.updateRecordById("withdrawal", nameValueEntities, new NameValueItem("withdrawal_id", withdrawalId + ""), true);

            double oldWithdrawal = FundAccountHelper.getTotalWithdrawal(withdrawalFundId);

            nameValueEntities = new ArrayList<>();
            // The same swap on the source: a withdrawal total of 600 with 300 edited to 450 gives
            // 450 + 600 − 300 = 750.
            nameValueEntities.add(new NameValueItem("withdrawal", AppUtils.addThreeDecimals(deposit, oldWithdrawal, -currentWithdrawal) + ""));
            RecordWriter.updateRecordById("fund_acc", nameValueEntities, new NameValueItem("fund_acc_id", withdrawalFundId + ""), false);

        }


        // The image is written under the field depositId from the intent, replacing any earlier
        // file of the same name.
        try {
            if (receiptBitmap != null) {
                AppUtils.saveBitmapJpeg(receiptBitmap, G.getFundDir(), "deposit_" + depositId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        AppUtils.showToastRes(R.string.deposit_edited);

        finish();
    }

    /**
     * Links an edit text to the deposit column its number is saved under.
     */
    static class InputField {
        EditText editText;
        String key;

        InputField(EditText editText, String key) {
            this.editText = editText;
            this.key = key;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 takes the camera shot from a fixed temp file through the package's ".provider"
        // authority, and request 2 takes the gallery path from the "picturePath" extra; both are
        // cropped square to at most 400 by 400 into the cache.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File newFile = new File(G.tempDir, "POST_IMAGE.jpg");

            Uri inputUri = FileProvider.getUriForFile(
                    G.getAppContext(),
                    G.getAppContext()
                            .getApplicationContext().getPackageName() + ".provider", newFile);
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop u = UCrop.of(inputUri, outputUri);
            u.withAspectRatio(1, 1);
            u.withMaxResultSize(400, 400);
            u.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("picturePath");
            Uri inputUri = Uri.fromFile(new File(picturePath));
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop u = UCrop.of(inputUri, outputUri);
            u.withAspectRatio(1, 1);
            u.withMaxResultSize(400, 400);
            u.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri uri = UCrop.getOutput(data);
            try {
                InputFieldBuilder.userTyping = true;
                receiptBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                imageView.setImageBitmap(receiptBitmap);
                Log.i("dsfsdfsd", "bitmap_img = " + receiptBitmap);
            } catch (IOException e) {
                Log.i("dsfsdfsd", "e = " + e.getMessage());
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The same button saves in both modes; editMode, set once in onCreate, picks the
            // saver.
            case R.id.fab:
                if (editMode)
                    saveEditedDeposit();
                else
                    saveNewDeposit();
                break;
            case R.id.img:
                // This check uses AppUtils.mode rather than storageRequestCode as its request
                // value.
                if (!AppUtils.checkStoragePermission(this, AppUtils.mode))
                    return;
                PopupDialogs.showImportImagePopup(this);
                break;
            case R.id.txtRight:
                showAddMenu();
                break;
        }
    }

    /**
     * When the window regains focus while this is true, the static userTyping flag is cleared
     * and this flag is reset.
     */
    boolean waitingForResult = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && waitingForResult) {
            InputFieldBuilder.userTyping = false;
            waitingForResult = false;
        }
    }
}
