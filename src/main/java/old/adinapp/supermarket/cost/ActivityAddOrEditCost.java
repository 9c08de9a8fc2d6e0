/*
 * Screen for creating or editing one cost record, optionally paid out of a fund account. onCreate
 * wires the form and, in edit mode, collectFields fills it from the database through loadCostData.
 * The floating button runs insertCost or updateCost, which validate the price and date range and
 * write the cost row through RecordWriter. They also record or adjust the matching withdrawal and
 * the fund's total withdrawal, then save any cropped photo as cost_<id>.jpg in the cheque
 * directory. Photos come from camera or gallery results in onActivityResult, pass through UCrop,
 * and are held in image, while the static InputFieldBuilder.userTyping flag drives the
 * save-before-leaving prompt in edit mode.
 */
package old.adinapp.supermarket.cost;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import bottomsheet.BottomSheetBuilder;

import idgenerator.IdGenerator;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityEditField;
import old.adinapp.supermarket.financial.ActivityFinancial;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.BaseActivity;
import app.main.BaseSupermarketActivity;
import app.main.OptionStore;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import beltenor.AppUtils;
import app.localdb.RecordWriter;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomTextView;
import beltenor.ImageLoader;
import beltenor.my_selector.SelectLauncher;

public class ActivityAddOrEditCost extends BaseSupermarketActivity implements View.OnClickListener {
    /**
     * Pairs a form view with the column name its text is stored under; insertCost and updateCost
     * turn each pair into a NameValueItem.
     */
    static class FormField {
        TextView view;
        String key;

        FormField(TextView view, String key) {
            this.view = view;
            this.key = key;
        }
    }

    /**
     * Static, so it is shared by every instance of the screen; collectFields clears it before
     * refilling it with the current instance's views, and the save methods iterate it in the order
     * the entries were added.
     */
    static ArrayList<FormField> fields = new ArrayList<>();
    LinearLayout allLayout;
    CircleImageView imageView;
    TextView fabText4;
    TextView titleText;
    TextView menuText;
    /**
     * Holds the last cropped photo and stays null unless a crop is decoded; the save methods write
     * a file only when it is non-null, leaving any existing image file untouched otherwise.
     */
    Bitmap image;
    MyCustomEditText nameEdit, priceEdit, infoEdit;
    MyCustomDateView fromDate, toDate, addDate;
    MyCustomTextView fundText;
    InputFieldBuilder helper;
    /**
     * Id taken from IdGenerator after a new cost is inserted, used as cost_id in the withdrawal
     * row and in the image file name.
     */
    String newCostId;
    /**
     * Stays 0 when the intent carries no cost_id extra, as in add mode.
     */
    long editCostId = 0;
    /**
     * A value of 0 skips the balance check and all withdrawal writes; onCreate seeds it from the
     * stored default and loadCostData overwrites it in edit mode.
     */
    long fundAccountId = 0;
    boolean editMode = false;

    /**
     * Shows the chosen date followed by its date-time text, joined with " - "; a null persianText
     * leaves the field as it was, and the mode value is not used.
     */
    private void updateAddDate(int mode, String persianText, String dateTimeString) {
        if (persianText != null)
            addDate.setText(persianText + " - " + dateTimeString);
    }

    private void updateToDate(int mode, String persianText, String dateTimeText) {
        if (persianText != null)
            toDate.setText(persianText);
    }

    private void updateFromDate(int mode, String persianText, String enText) {
        if (persianText != null)
            fromDate.setText(persianText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote its photo to POST_IMAGE.jpg in G.tempDir, which is read back through a
        // FileProvider URI whose authority is the package name plus ".provider".
        if (requestCode == 1 && resultCode == RESULT_OK) { //capture from camera
            File sdCard = new File(G.tempDir, "POST_IMAGE.jpg");

            UCrop uCrop = UCrop.of(FileProvider.getUriForFile(G.getAppContext(),
                    G.getAppContext().getApplicationContext().getPackageName() + ".provider", sdCard)
                    , Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            // Crops to a square of at most 400 by 400 pixels into CROP_IMAGE.jpg in the cache
            // directory; camera and gallery crops share this output file, so each crop overwrites
            // the previous one.
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) { //image select
            // The gallery picker returns a file path in the picturePath extra rather than a URI,
            // so the path is wrapped with Uri.fromFile.
            String picturePath = data.getStringExtra("picturePath");

            UCrop uCrop = UCrop.of(Uri.fromFile(new File(picturePath)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            try {
                // Marking the form as changed makes back navigation in edit mode offer to save
                // instead of just closing; the flag is set before decoding, so it stays set even
                // if reading the bitmap fails.
                InputFieldBuilder.userTyping = true;
                image = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                imageView.setImageBitmap(image);
            } catch (IOException e) {
                // On failure the previous image and preview are kept and only a crash report is
                // sent.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    /**
     * Registers the six stored fields with their column keys, then in edit mode fills them from
     * the database; onCreate calls it after asking for the storage permission.
     */
    void collectFields() {
        fields.clear();
        fields.add(new FormField(nameEdit.getEditText(), "name"));
        fields.add(new FormField(priceEdit.getEditText(), "price"));
        fields.add(new FormField(fromDate.getTextView(), "from_date"));
        fields.add(new FormField(toDate.getTextView(), "to_date"));
        fields.add(new FormField(addDate.getTextView(), "add_date"));
        fields.add(new FormField(infoEdit.getEditText(), "info"));

        // Loading runs after the views are registered, and it also ties the fund account to the
        // one used by the cost's last withdrawal.
        if (editMode)
            loadCostData();
    }

    //bottom sheet baraye taqiyir onsor ha
    void showAddOptions() {
        // Builds the options sheet: an entry that opens ActivityEditField and a preview of this
        // cost's saved image.
        BottomSheetBuilder builder = new BottomSheetBuilder(this);

        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);

        TextView fabText = sheetView.findViewById(R.id.txtFab);
        fabText.setText(getText(R.string.ic_costs));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> {
            startActivity(new Intent(BaseActivity.currentActivity, ActivityEditField.class));
            builder.dismiss();
        });

        // The preview reads cost_<editCostId>.jpg from the cheque directory, the same name the
        // save methods write; when no file exists the preview is cleared.
        File sdCard = new File(G.getChequeDir() + "cost_" + editCostId + ".jpg");
        if (sdCard.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(sdCard.getAbsolutePath());
            imgFab.setImageBitmap(bitmap);
        } else {
            imgFab.setImageBitmap(null);
        }

        builder.setStyle(2)
                .setContentView(sheetView)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    //popup baraye yad avari zakhire
    void showSaveDialog() {
        final LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is only shown while the activity is not already finishing.
        if (!isFinishing()) dialog.show();

        TextView title = popupView.findViewById(R.id.txtTitle);
        TextView desc = popupView.findViewById(R.id.txtDesc);
        TextView positiveButton = popupView.findViewById(R.id.txtYes);
        TextView negetiveButton = popupView.findViewById(R.id.txtNo);

        title.setText(getText(R.string.save_befor_exis_title));
        desc.setText(getText(R.string.save_befor_exis_desc));

        // Yes runs updateCost, which validates first; if a check fails it returns early with a
        // toast and the screen stays open.
        positiveButton.setOnClickListener(viewz -> {
            dialog.dismiss();
            updateCost();
        });

        // No closes the screen without saving, discarding the edits.
        negetiveButton.setOnClickListener(viewz -> {
            dialog.dismiss();
            finish();
        });

        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    @Override
    public void onBackPressed() {
        // In edit mode with unsaved changes the back press is consumed and the save dialog is
        // shown instead; every other case reaches the normal back behaviour.
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
                return;
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        fields.clear();
        super.onDestroy();
    }

    /**
     * Callback for the fund picker: it remembers the chosen id for the save methods and shows the
     * account's title, rendered as HTML, under the withdrawal label.
     */
    private void showFundAccount(long fundId) {
        fundAccountId = fundId;

        fundText.setDescText(getString(R.string.withdrawal_from_fund));
        fundText.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(fundId)));
    }

    //entekhab hesab sandogh
    private void pickFundAccount(View view) {
        // Opens the shared selection list for "fund_acc" with a single-choice listener; the chosen
        // id goes to showFundAccount.
        new SelectLauncher().openSelectList(getActivity(), "fund_acc")
                .setSingleListener(fundId -> showFundAccount(fundId));
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_or_edit_cost);
        // Marketer accounts whose ADD_EDIT_FINANCIAL flag is denied cannot use the screen, so it
        // closes before any view is wired.
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }
        ActivityFinancial.returningFromEditor = true;

        allLayout = findViewById(R.id.lytAll);
        fabText4 = findViewById(R.id.txtFab);
        titleText = findViewById(R.id.txtTitleBottom);
        menuText = findViewById(R.id.txtRight);

        imageView = findViewById(R.id.img);
        imageView.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        helper = new InputFieldBuilder();

        nameEdit = findViewById(R.id.costName);
        priceEdit = findViewById(R.id.costPrice);
        fromDate = findViewById(R.id.fromDate);
        toDate = findViewById(R.id.toDate);
        addDate = findViewById(R.id.addDate);
        infoEdit = findViewById(R.id.moreInfo);

        addDate.setText(AppUtils.getPersianDateTime());

        findViewById(R.id.txtRight).setVisibility(View.GONE);
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90f);

        // Mode and target cost come from the launching intent, and the title and the floating
        // button's icon text follow the mode.
        editMode = getIntent().getBooleanExtra("editMode", false);
        editCostId = getIntent().getLongExtra("cost_id", 0);
        if (editMode) {
            title = getString(R.string.edit_cost);
            fabText4.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.add_new_cost);
            fabText4.setText(getText(R.string.plus2));
        }

        // From and to dates pick a day only; the add date also picks a time, and its clear icon is
        // hidden, so it keeps the current Persian date and time set above until a new one is
        // chosen.
        fromDate.setTimeVisible(false)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener((month, persianText, dateTimeText) -> updateFromDate(month, persianText, dateTimeText));

        toDate.setTimeVisible(false)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener((month, persianText, dateTimeText) -> updateToDate(month, persianText, dateTimeText));

        addDate.setTimeVisible(true)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener((month, persianText, dateTimeText) -> updateAddDate(month, persianText, dateTimeText));
        addDate.hideClearIcon();

        String costText1 = getString(R.string.deposit_from_fund_acc);
        fundText = findViewById(R.id.edtFund);

        fundText.setDescText(costText1);
        fundText.setOnClickListener(v -> pickFundAccount(v));

        // The default fund account comes from the stored option, falling back to 1 when none is
        // saved; in edit mode loadCostData replaces it.
        fundAccountId = OptionStore.readLong(OptionStore.fundDefKey, 1);
        String title = FundAccountHelper.getDisplayTitle(fundAccountId);

        fundText.setText(Html.fromHtml(title));

        AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        collectFields();

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    //darkhast steji
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled: when the first permission is granted the image import
        // popup opens, otherwise a toast says storage is needed; other codes do nothing here.
        switch (requestCode) {
            case 0:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    PopupDialogs.showImportImagePopup(this);
                } else
                    AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
                break;
        }
    }

    /**
     * Handler for the on-screen back control set in onResume; like onBackPressed, it prompts to
     * save only in edit mode with changes and otherwise closes.
     */
    private void showHelp(View view) {
        if (editMode) {
            if (InputFieldBuilder.userTyping)
                showSaveDialog();
            else
                finish();
        } else
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        findViewById(R.id.txtBack).setOnClickListener(view -> showHelp(view));
    }

    /**
     * Validates the form, then writes a new cost, its withdrawal, the fund total and the image;
     * each failed check shows a toast and returns before anything is written.
     */
    void insertCost() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        //check fields
        if (priceEdit.getText().length() < 1) {
            AppUtils.showToastRes(R.string.cost_price_not_inserted);
            return;
        }
        // The balance check applies only when a fund account is chosen; a price above the current
        // balance is refused, e.g. a balance of 500 with a price of 600.
        if (fundAccountId > 0) {
            double balance = FundAccountHelper.getBalance(fundAccountId);
            if (balance < priceEdit.getDouble()) {
                AppUtils.showToastRes(R.string.balance_less_then_cost);
                return;
            }
        }
        // Refuses ranges whose parsed to date is smaller than the parsed from date.
        if (AppUtils.parseDigitsLong(toDate.getText()) - AppUtils.parseDigitsLong(fromDate.getText()) < 0) {
            AppUtils.showToastRes(R.string.start_date_end_date);
            return;
        }
        // A range needs both ends: whichever date is missing is shaken and the save is refused.
        if (toDate.getText().length() > 0 && fromDate.getText().length() == 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            fromDate.startAnimation(shake);
            AppUtils.showToastRes(R.string.date_not_inserted);
            return;
        }
        if (fromDate.getText().length() > 0 && toDate.getText().length() == 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            toDate.startAnimation(shake);
            AppUtils.showToastRes(R.string.date_not_inserted);
            return;
        }

        //insert cost record
        ArrayList<NameValueItem> data = new ArrayList<>();
        // Each field's text goes through getTextViewNumber and is stored under its column key, in
        // the order collectFields added them.
        for (FormField field : fields)
            data.add(new NameValueItem(field.key, AppUtils.getTextViewNumber(field.view)));
        RecordWriter.insertRecord("cost", data,true);
        // The id is taken after the insert and links the withdrawal row and the image file name to
        // this cost.
        newCostId = IdGenerator.nextId();

        //if fund account is selected save total withdrawal
        double withPrice = priceEdit.getDouble();
        // Only a positive price with a chosen fund creates a withdrawal row, linked to the cost
        // and stamped with the add date text.
        if (fundAccountId > 0 && withPrice > 0) {
            //insert withdrawal reocord
            ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
            withdrawalValues.add(new NameValueItem("fund_acc_id", fundAccountId + ""));
            withdrawalValues.add(new NameValueItem("price", withPrice + ""));
            withdrawalValues.add(new NameValueItem("cost_id", newCostId + ""));
            withdrawalValues.add(new NameValueItem("date_time", addDate.getText() + ""));
            RecordWriter.insertRecord("withdrawal", withdrawalValues,true);

            //update fund account
            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            // The fund's running withdrawal total is read and increased by this price; for
            // example, 1000 already withdrawn and a price of 250 stores 1250.
            fundAccValues.add(new NameValueItem("withdrawal", (withPrice + FundAccountHelper.getTotalWithdrawal(fundAccountId)) + ""));
            RecordWriter.updateRecordById("fund_acc",
                    fundAccValues, new NameValueItem("fund_acc_id", fundAccountId + ""),false);
        }

        //insert image
        try {
            // A failed image save is reported and toasted, but the success message and closing of
            // the screen still follow.
            if (image != null) {
                AppUtils.saveBitmapJpeg(image, G.getChequeDir(), "cost_" + newCostId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        AppUtils.showToastRes(R.string.new_cost_inserted);
        finish();
    }

    /**
     * Runs the same checks as insertCost except the balance check, then rewrites the cost row by
     * editCostId and adjusts the existing withdrawal instead of adding one.
     */
    void updateCost() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        //check fields
        if (priceEdit.getText().length() < 1) {
            AppUtils.showToastRes(R.string.cost_price_not_inserted);
            return;
        }
        if (AppUtils.parseDigitsLong(toDate.getText()) - AppUtils.parseDigitsLong(fromDate.getText()) < 0) {
            AppUtils.showToastRes(R.string.start_date_end_date);
            return;
        }
        if (toDate.getText().length() > 0 && fromDate.getText().length() == 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            fromDate.startAnimation(shake);
            AppUtils.showToastRes(R.string.date_not_inserted);
            return;
        }
        if (fromDate.getText().length() > 0 && toDate.getText().length() == 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            toDate.startAnimation(shake);
            AppUtils.showToastRes(R.string.date_not_inserted);
            return;
        }

        //update cost record
        ArrayList<NameValueItem> data = new ArrayList<>();
        for (FormField field : fields)
            data.add(new NameValueItem(field.key, AppUtils.getTextViewNumber(field.view) + ""));
        RecordWriter.updateRecordById("cost", data, new NameValueItem("cost_id", editCostId + ""),true);

        double priceText = priceEdit.getDouble();
        // The cost's last withdrawal and its old amount are looked up so that the fund total can
        // drop the old amount.
        long lastWithId = WithdrawalRepository.getWithdrawalIdByCost(editCostId);

        double lastWithPrice = WithdrawalRepository.getWithdrawalPrice(lastWithId);

        //if fund account is selected save total withdrawal
        if (fundAccountId > 0) {
            //update transaction
            if (priceText > 0) {
                ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
                withdrawalValues.add(new NameValueItem("fund_acc_id", fundAccountId + ""));
                withdrawalValues.add(new NameValueItem("price", priceText + ""));
                withdrawalValues.add(new NameValueItem("cost_id", editCostId + ""));
                withdrawalValues.add(new NameValueItem("date_time", addDate.getText() + ""));
                // Rewrites the existing withdrawal row in place, keyed by lastWithId, with the new
                // price, account and add date.
                RecordWriter.updateRecordById("withdrawal", withdrawalValues, new NameValueItem("withdrawal_id", lastWithId + ""), true);
            }

            //update fund total withdrawal
            if (priceText > 0) {
                ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
                // The new price, the current total and the old amount negated are passed to
                // addThreeDecimals so the old amount is replaced by the new one: a total of 1000
                // that included an old 300, with a new price of 500, becomes 1200.
                fundAccValues.add(new NameValueItem("withdrawal",
                        (AppUtils.addThreeDecimals(priceText, FundAccountHelper.getTotalWithdrawal(fundAccountId), -lastWithPrice) + "")));
                RecordWriter.updateRecordById("fund_acc", fundAccValues,
                        new NameValueItem("fund_acc_id", fundAccountId + ""),false);
            }
        }

        //insert image
        try {
            // The cost's image file is overwritten under the same cost_<editCostId>.jpg name only
            // when a new crop was made.
            if (image != null) {
                AppUtils.saveBitmapJpeg(image, G.getChequeDir(), "cost_" + editCostId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.cost_edited);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The image opens the import popup once gallery permission is held, and the floating
        // button saves according to the mode.
        switch (view.getId()) {
            case R.id.txtRight:
                showAddOptions();
                break;
            case R.id.img:
                if (AppUtils.checkStoragePermission(this, AppUtils.mode))
                    PopupDialogs.showImportImagePopup(this);
                break;
            case R.id.fab:
                if (editMode)
                    updateCost();
                else
                    insertCost();
                break;
        }
    }

    void loadCostData() {
        // Reads the cost row by editCostId; if none matches, the fields keep their current values
        // and lastEditDate stays 0.
        Cursor c = G.getDatabase().rawQuery("select * from cost where cost_id = '" + editCostId + "' ;", null);

        long lastEditDate = 0;
        if (c.moveToFirst()) {
            nameEdit.setText(AppUtils.getStringColumn(c, "name"));
            // The price is shown through the shared number format rather than as the raw stored
            // double.
            priceEdit.setText(G.getNumberFormat().format(AppUtils.getDoubleColumn(c, "price")));
            fromDate.setText(AppUtils.getStringColumn(c, "from_date"));
            toDate.setText(AppUtils.getStringColumn(c, "to_date"));
            addDate.setText(AppUtils.getStringColumn(c, "add_date"));
            infoEdit.setText(AppUtils.getStringColumn(c, "info"));
            lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
        }

        c.close();

        //load image
        ImageLoader imageLoader = new ImageLoader();
        // The image is loaded by its cost_<id> name together with the row's last edit date.
        imageLoader.loadImage(this, "cost_" + editCostId, imageView,lastEditDate);

        long withId = WithdrawalRepository.getWithdrawalIdByCost(editCostId);
        long accId = WithdrawalRepository.getFundAccIdByWithdrawal(withId);
        // The fund account cannot be picked again while editing; fundAccountId takes the account
        // of the cost's last withdrawal, so updateCost adjusts that same account.
        fundText.setOnClickListener(null); //remove edit
        fundAccountId = accId; //show from where account money came

        fundText.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(accId)));
    }
}
