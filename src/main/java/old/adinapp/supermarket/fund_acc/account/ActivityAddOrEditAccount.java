/*
 * Creates or edits a bank-type fund account: it builds the input form in code, lets the user
 * attach a square-cropped picture, and writes the result to the local "fund_acc" table. onCreate
 * reads the editMode and fund_acc_id extras and adds one input per column, recording each input
 * with its column name in fieldBindings. In edit mode, loadAccount then fills those inputs. The
 * fab click calls saveNewAccount or updateAccount; both turn fieldBindings into name/value pairs
 * for RecordWriter and then save any chosen bitmap under a file name keyed by the account id. A
 * picked picture goes through onActivityResult twice, first to start UCrop and then to receive the
 * cropped bitmap into the bitmap field.
 */
package old.adinapp.supermarket.fund_acc.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityEditField;
import old.adinapp.supermarket.financial.ActivityFinancial;

import app.account.AccountManager;

import app.main.NameValueItem;
import app.main.InputConstants;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.CardNumberFormatter;

import permission.PermissionFlags;

import beltenor.custom_views.MyCustomEditText;
import beltenor.AppUtils;
import beltenor.my_selector.SelectorData;

import bottomsheet.BottomSheetBuilder;
import app.localdb.RecordWriter;

public class ActivityAddOrEditAccount extends BaseSupermarketActivity implements View.OnClickListener {

    TextView bottomTitle;
    CircleImageView img;
    LinearLayout container;
    /**
     * Being static, this list is shared by every instance of the activity; onCreate clears it
     * before adding this form's inputs, and its order is the order in which column values are
     * written.
     */
    static ArrayList<FieldBinding> fieldBindings = new ArrayList<>();
    MyCustomEditText nameInput, ownerNameInput, accountNumberInput, infoInput, balanceInput, cardNumberInput, shebaInput, branchInput;
    TextView rightText;
    TextView fabText9;
    /**
     * Set only by saveNewAccount after the insert, then used for the deposit row and the image
     * file name.
     */
    String accountId;
    /**
     * Taken from the intent and 0 when the extra is absent; used for the edit query, the update
     * filter, the image file name and the deposit lookup in saveNewAccount.
     */
    long fund_acc_id = 0;
    /**
     * Holds the last cropped picture; it stays null until a crop succeeds, and the save methods
     * write a file only when it is non-null.
     */
    Bitmap bitmap;
    /**
     * edit selects update versus insert and decides whether the opening-balance input exists;
     * fieldAdded is raised when the add-field dialog is opened.
     */
    boolean edit = false, fieldAdded = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 takes the picture from the fixed file POST_IMAGE.jpg in G.tempDir rather
        // than from the intent, exposing it through the package's ".provider" FileProvider
        // authority so UCrop can read it.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            File file = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri uriSrc = FileProvider.getUriForFile(
                    G.getAppContext()
                    , G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
            // Both source branches crop into the same CROP_IMAGE.jpg in the cache directory, so
            // each crop replaces the previous one.
            Uri uriDes = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(uriSrc, uriDes);
            // The crop is forced square and scaled down to at most 800 by 800 pixels.
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            uCrop.start((ActivityAddOrEditAccount) this);

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            // Request code 2 carries the source path in the "picturePath" extra, so data must be
            // non-null here.
            String path = data.getStringExtra("picturePath");
            Uri uriSrc = Uri.fromFile(new File(path));
            Uri uriDes = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(uriSrc, uriDes);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            uCrop.start((ActivityAddOrEditAccount) this);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {

            // The cropped file is decoded through the content resolver; on IOException the error
            // is only logged and the bitmap field keeps its earlier value.
            final Uri uri = UCrop.getOutput(data);
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                this.bitmap = bitmap;
                img.setImageBitmap(bitmap);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.txtRight:

                showBottomSheet();

                break;
            case R.id.fab:

                if (edit) {

                    updateAccount();

                } else {

                    saveNewAccount();

                }

                break;

            case R.id.img:

                // Without the image permissions the picker is not shown here;
                // onRequestPermissionsResult opens it later when a request with code 0 is granted.
                if (!AppUtils.checkStoragePermission(this, AppUtils.mode))
                    return;

                PopupDialogs.showImportImagePopup(this);

                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_inventory);

        // Both extras fall back to defaults, so a bare intent opens the form in new-account mode
        // with fund_acc_id 0.
        edit = getIntent().getBooleanExtra("editMode", false);
        fund_acc_id = getIntent().getLongExtra("fund_acc_id", 0);

        container = findViewById(R.id.lytAll);
        fabText9 = findViewById(R.id.txtFab);
        bottomTitle = findViewById(R.id.txtTitleBottom);
        rightText = findViewById(R.id.txtRight);

        findViewById(R.id.fab).setOnClickListener(this);

        // Clearing first keeps bindings from an earlier instance out of this form's writes.
        fieldBindings.clear();

        // A marketer whose ADD_EDIT_FINANCIAL flag is DENIED gets a toast and the activity closes before any
        // input is built.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {

                AppUtils.showToastRes(R.string.no_permission);

                finish();
                return;
            }
        }

        // This static flag on ActivityFinancial is raised for every editor that gets past the
        // permission check above.
        ActivityFinancial.returningFromEditor = true;

        // The picture view is added first so it sits at the top of the container, and tapping it
        // goes through onClick to the image picker.
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        img = imgView.findViewById(R.id.img);
        ((TextView) imgView.findViewById(R.id.txtImg)).setText(getString(R.string.ic_camera));
        img.setOnClickListener(this);
        container.addView(imgView);

        String name = getString(R.string.bank_account_title);
        nameInput = new MyCustomEditText(this);
        nameInput.setMaxLength(50);
        nameInput.setHintAndDescText(name);
        container.addView(nameInput);
        // Each input is paired with its column name here; the save methods read these pairs and
        // never the named input fields.
        fieldBindings.add(new FieldBinding(nameInput.getEditText(), "name"));

        String accountOwner = getString(R.string.bank_acc_owner_name);
        ownerNameInput = new MyCustomEditText(this);
        ownerNameInput.setMaxLength(50);
        ownerNameInput.setHintAndDescText(accountOwner);
        container.addView(ownerNameInput);
        fieldBindings.add(new FieldBinding(ownerNameInput.getEditText(), "owner_name"));

        String bankAcc = getString(R.string.bank_acc_number);
        accountNumberInput = new MyCustomEditText(this);
        accountNumberInput.setMaxLength(50);
        accountNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        accountNumberInput.setHintAndDescText(bankAcc);
        container.addView(accountNumberInput);
        fieldBindings.add(new FieldBinding(accountNumberInput.getEditText(), "account_number"));

        String cardNumber = getString(R.string.card_number);
        cardNumberInput = new MyCustomEditText(this);
        cardNumberInput.setMaxLength(50);
        cardNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        cardNumberInput.setHintAndDescText(cardNumber);
        container.addView(cardNumberInput);
        fieldBindings.add(new FieldBinding(cardNumberInput.getEditText(), "card_number"));
        // The formatter is attached to the inner edit text, and saving still checks the text with
        // AppUtils.isValidCardNumber.
        CardNumberFormatter.addCardNumberFormatting(cardNumberInput.getEditText());

        String sheba = getString(R.string.sheba);
        shebaInput = new MyCustomEditText(this);
        shebaInput.setInputType(InputConstants.wholeNumberInputType);
        shebaInput.setMaxLength(30);
        shebaInput.setHintAndDescText(sheba);
        // The input's second button is made visible with fixed text beside the field.
        shebaInput.getBtn2().setText("IR");
        shebaInput.getBtn2().setTextColor(getResources().getColor(R.color.textDark));
        shebaInput.getBtn2().setVisibility(View.VISIBLE);
        container.addView(shebaInput);
        fieldBindings.add(new FieldBinding(shebaInput.getEditText(), "shaba_number"));

        String bankBranch = getString(R.string.bank_branch);
        branchInput = new MyCustomEditText(this);
        branchInput.setMaxLength(50);
        branchInput.setHintAndDescText(bankBranch);
        container.addView(branchInput);
        fieldBindings.add(new FieldBinding(branchInput.getEditText(), "bank_branch"));

        // the opening balance is only asked for when a new account is created
        if (!edit) {
            // The balance input is not put in fieldBindings; saveNewAccount reads it separately
            // for the deposit column and the deposit row, and in edit mode it stays null because
            // only the insert path reads it.
            String balance = getString(R.string.first_bank_balanc);
            balanceInput = new MyCustomEditText(this);
            balanceInput.setHintAndDescText(balance);
            balanceInput.setMaxLength(21);
            balanceInput.setInputType(InputConstants.priceInputType);
            balanceInput.setSplitMode(true);
            container.addView(balanceInput);
        }

        String info = getString(R.string.more_info);
        infoInput = new MyCustomEditText(this);
        infoInput.setMaxLength(500);
        infoInput.setHintAndDescText(info);
        container.addView(infoInput);
        fieldBindings.add(new FieldBinding(infoInput.getEditText(), "info"));

        findViewById(R.id.txtRight).setVisibility(View.GONE);
        // This text is replaced in both branches below, so the fab shows the save icon when
        // editing and the plus sign when adding.
        fabText9.setText(getText(R.string.add_user));
        rightText.setText(getString(R.string.menu));
        rightText.setRotation(90);

        if (edit) {

            title = getString(R.string.edit_bank_acc);

            fabText9.setText(getText(R.string.ic_save));

        } else {

            title = getString(R.string.add_new_bank_acc);
            fabText9.setText(getText(R.string.plus2));

        }

        // Fields are filled only in edit mode and only when the data permissions pass; otherwise
        // the form stays empty.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode) && edit)
            loadAccount();

        SelectorData.clearCashAccounts();

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, is handled the same as
        // a denial and shows the storage toast.
        if (requestCode == 0)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PopupDialogs.showImportImagePopup(this);
            } else
                AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this instance's bindings are dropped; a newer form's list is left untouched.
        if (nameInput != null && !fieldBindings.isEmpty() && fieldBindings.get(0).textView == nameInput.getEditText())
            fieldBindings.clear();
    }

    /**
     * Fills the form from the stored row and picture. For fund_acc_id 7 the picture path is
     * G.getFundDir() followed by "fund_acc_7.jpg". The picture is only shown and not stored in the
     * bitmap field, so an update without a new crop leaves the file untouched.
     */
    void loadAccount() {

        File image = new File(G.getFundDir() + "fund_acc_" + fund_acc_id + ".jpg");
        if (image.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            img.setImageBitmap(bitmap);
        }

        // Only the first matching row is read; if none matches, the inputs stay empty, and the
        // cursor is closed in both cases.
        Cursor cursor = G.getDatabase().rawQuery("select * from fund_acc where fund_acc_id = '" + this.fund_acc_id + "' ;", null);

        if (cursor.moveToFirst()) {

            // These are the same columns that fieldBindings writes back; no balance is loaded
            // because the balance input is not created in edit mode.
            nameInput.setText(AppUtils.getStringColumn(cursor, "name"));
            infoInput.setText(AppUtils.getStringColumn(cursor, "info"));
            ownerNameInput.setText(AppUtils.getStringColumn(cursor, "owner_name"));
            accountNumberInput.setText(AppUtils.getStringColumn(cursor, "account_number"));
            cardNumberInput.setText(AppUtils.getStringColumn(cursor, "card_number"));
            shebaInput.setText(AppUtils.getStringColumn(cursor, "shaba_number"));
            branchInput.setText(AppUtils.getStringColumn(cursor, "bank_branch"));

        }

        cursor.close();

    }

    /**
     * Builds the menu sheet, showing the same stored picture as loadAccount or clearing the image
     * when no file exists, and wires the add-field and edit-fields rows.
     */
    void showBottomSheet() {

        final BottomSheetBuilder bottomSheet = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView circleImageView = view.findViewById(R.id.imgFab);
        TextView fab = view.findViewById(R.id.txtFab);
        fab.setText(getText(R.string.user));

        File image = new File(G.getFundDir() + "fund_acc_" + fund_acc_id + ".jpg");
        if (image.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            circleImageView.setImageBitmap(bitmap);
        } else
            circleImageView.setImageBitmap(null);

        view.findViewById(R.id.lyt_add_field).setOnClickListener(view1 -> onAddFieldClick(bottomSheet, view1));
        view.findViewById(R.id.lyt_edit).setOnClickListener(view1 -> onEditFieldsClick(bottomSheet, view1));

        // Style 2 with wrap-content height, cancelable, with 200 ms decelerating slide-in and
        // slide-out.
        bottomSheet.setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * The dialog is opened with the "customer" argument as it stands, and fieldAdded is set only
     * when the data permissions pass; the sheet is dismissed either way.
     */
    private void onAddFieldClick(BottomSheetBuilder bottomSheet, View v) {

        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "customer");
            fieldAdded = true;
        }

        bottomSheet.dismiss();
    }

    /**
     * Opens ActivityEditField and closes the sheet without waiting for a result.
     */
    private void onEditFieldsClick(BottomSheetBuilder bottomSheet, View view) {
        Intent intent = new Intent(getActivity(), ActivityEditField.class);
        startActivity(intent);
        bottomSheet.dismiss();
    }

    /**
     * Inserts a new account only after three checks pass in order: data permissions, a non-empty
     * name, and a card number that is either empty or valid; each failed input check shakes its
     * input and shows a toast.
     */
    void saveNewAccount() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        if (!(nameInput.getText().length() >= 1)) {
            AppUtils.startViewAnimation(getActivity(), nameInput, R.anim.shake);
            AppUtils.showToast(getString(R.string.account_name_need));
            return;
        }

        if (cardNumberInput.getText().length() > 0 && !AppUtils.isValidCardNumber(cardNumberInput.getText())) {

            AppUtils.showToast(getString(R.string.card_num_not_valid));
            AppUtils.startViewAnimation(getActivity(), cardNumberInput, R.anim.shake);

            return;
        }

        ArrayList<NameValueItem> values = new ArrayList<>();

        for (FieldBinding f : fieldBindings)
            values.add(new NameValueItem(f.columnName, AppUtils.getTextViewNumber(f.textView)));

        // The stored deposit adds the entered opening balance to
        // FundAccountHelper.getTotalDeposit(fund_acc_id); if that returns 200 and 1500 is entered, the
        // column receives "1700.0", because the double is written as a string.
        double new_deposit = FundAccountHelper.getTotalDeposit(fund_acc_id) + balanceInput.getDouble();

        values.add(new NameValueItem("deposit", new_deposit + ""));
        values.add(new NameValueItem("type", FundAccountHelper.ACCOUNT_TYPE + ""));

        RecordWriter.insertRecord("fund_acc", values, true);
        // accountId is read only after the insert, once the new row exists, and it names both the
        // deposit row's account and the picture file.
        accountId = FundAccountHelper.getLastFundAccId();

        // A deposit row is written only for a positive balance; zero or negative entries still
        // change the deposit column above but add no row.
        if (balanceInput.getDouble() > 0) {

            ArrayList<NameValueItem> depositItems = new ArrayList<>();
            depositItems.add(new NameValueItem("fund_acc_id", accountId + ""));
            depositItems.add(new NameValueItem("price", balanceInput.getDouble() + ""));
            depositItems.add(new NameValueItem("date_time", AppUtils.getPersianDateTime() + ""));
            depositItems.add(new NameValueItem("info", getString(R.string.first_bank_balanc)));
            RecordWriter.insertRecord("deposit", depositItems, true);

        }

        // A failed picture save only shows a toast; the account rows are already written and the
        // activity still finishes.
        try {
            if (bitmap !=null){
                AppUtils.saveBitmapJpeg(bitmap, G.getFundDir(), "fund_acc_" + accountId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.new_bank_acc_creat);

        finish();
    }

    /**
     * Applies the same checks as saveNewAccount, then rewrites only the bound columns of the row
     * matching fund_acc_id; the deposit and type columns are left as they are.
     */
    void updateAccount() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        if (!(nameInput.getText().length() >= 1)) {
            AppUtils.startViewAnimation(getActivity(), nameInput, R.anim.shake);
            AppUtils.showToast(getString(R.string.account_name_need));
            return;
        }

        if (cardNumberInput.getText().length() > 0 && !AppUtils.isValidCardNumber(cardNumberInput.getText())) {

            AppUtils.showToast(getString(R.string.card_num_not_valid));
            AppUtils.startViewAnimation(getActivity(), cardNumberInput, R.anim.shake);
            return;
        }

        ArrayList<NameValueItem> values = new ArrayList<>();

        for (FieldBinding f : fieldBindings)
            values.add(new NameValueItem(f.columnName, AppUtils.getTextViewNumber(f.textView) + ""));

        // The filter pair selects the row by fund_acc_id, the same key that loadAccount queried.
        RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", fund_acc_id + ""), true);

        // The success toast comes before the picture save, so a failed picture save shows a second
        // toast after it.
        AppUtils.showToastRes(R.string.bank_acc_edited);

        try {
            if (bitmap !=null){
                AppUtils.saveBitmapJpeg(bitmap, G.getFundDir(), "fund_acc_" + fund_acc_id + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        finish();
    }

    /**
     * Pairs an input's text view with the table column it fills; the save methods use columnName
     * as the key of each NameValueItem and read the value from textView.
     */
    static class FieldBinding {
        TextView textView;
        String columnName;

        FieldBinding(TextView textView, String columnName) {
            this.textView = textView;
            this.columnName = columnName;
        }
    }
}
