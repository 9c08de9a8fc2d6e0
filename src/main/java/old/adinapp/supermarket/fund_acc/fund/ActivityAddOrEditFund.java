/*
 * Creates a new fund account or edits an existing one, chosen by the "editMode" intent extra, with
 * the target row id in "fund_acc_id". onCreate builds the form in code (photo, name, an
 * opening-balance field only when adding, and info), and initFields registers the name and info
 * views in the static fundFields list, loading the stored row in edit mode. The floating button
 * routes to saveNewFund, which inserts a fund_acc row and, for a positive opening balance, a
 * matching deposit row, or to updateFund, which rewrites the row by id. Both then write any picked
 * image as fund_acc_<id>.jpg and finish. onActivityResult sends a camera or gallery result through
 * a square UCrop and keeps the cropped bitmap in memory until one of the save paths runs.
 */
package old.adinapp.supermarket.fund_acc.fund;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.InputConstants;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import bottomsheet.BottomSheetBuilder;

import beltenor.custom_views.MyCustomEditText;
import beltenor.AppUtils;
import beltenor.my_selector.SelectorData;

public class ActivityAddOrEditFund extends BaseSupermarketActivity implements View.OnClickListener {
    CircleImageView imageView;
    MyCustomEditText infoField;
    MyCustomEditText nameField;
    MyCustomEditText balanceField;

    TextView menuText;
    TextView titleText;
    TextView fabText12;
    LinearLayout container;

    /**
     * Cropped bitmap from the last UCrop result; it stays null until a crop succeeds, and both
     * save paths skip writing an image while it is null.
     */
    Bitmap image;
    InputFieldBuilder editHelper;
    /**
     * Set to true only after the add-field popup is shown from the bottom sheet; no method in this
     * class reads it.
     */
    boolean customerSet = false;
    boolean editMode = false;
    /**
     * Row id of the fund being edited, taken from the intent and 0 when the extra is absent; it
     * also builds the image file name, so id 7 maps to "fund_acc_7.jpg".
     */
    long fundId = 0;
    /**
     * Id string of the row just inserted by saveNewFund, read back through
     * FundAccountHelper.getLastFundAccId right after the insert so the deposit row and image file
     * use the new id.
     */
    String savedFundId;
    /**
     * Static, so the list is shared by every instance of this activity; initFields clears and
     * refills it, and both save paths build their column values only from its entries.
     */
    static ArrayList<FundField> fundFields = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        editMode = getIntent().getBooleanExtra("editMode", false);
        fundId = getIntent().getLongExtra("fund_acc_id", 0);
        container = (LinearLayout) findViewById(R.id.lytAll);
        fabText12 = (TextView) findViewById(R.id.txtFab);
        titleText = (TextView) findViewById(R.id.txtTitleBottom);
        menuText = (TextView) findViewById(R.id.txtRight);
        findViewById(R.id.fab).setOnClickListener(this);
        editHelper = new InputFieldBuilder();

        // Marketer accounts with ADD_EDIT_FINANCIAL denied leave before any view is built, so none
        // of the fields below exist for them.
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }
        // Set only once the permission gate above has passed.
        ActivityFinancial.returningFromEditor = true;
        View photoView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imageView = (CircleImageView) photoView.findViewById(R.id.img);
        ((TextView) photoView.findViewById(R.id.txtImg)).setText(getString(R.string.box));

        imageView.setOnClickListener(this);
        container.addView(photoView);

        String hintName = getString(R.string.fund_name);
        nameField = new MyCustomEditText(this);
        nameField.setMaxLength(50);
        nameField.setHintAndDescText(hintName);
        editHelper.bindView(this, nameField);
        container.addView(nameField);

        // The opening-balance field exists only when adding; balanceField stays null in edit mode,
        // and only saveNewFund reads it.
        if (!editMode) {
            String hint = getString(R.string.fund_first_balance);
            balanceField = new MyCustomEditText(this);
            balanceField.setHintAndDescText(hint);
            balanceField.setMaxLength(21);
            balanceField.setInputType(InputConstants.priceInputType);
            balanceField.setSplitMode(true);
            editHelper.bindView(this, balanceField);
            container.addView(balanceField);
        }

        String hintInfo = getString(R.string.more_info);
        infoField = new MyCustomEditText(this);
        infoField.setMaxLength(500);
        infoField.setHintAndDescText(hintInfo);
        editHelper.bindView(this, infoField);
        container.addView(infoField);

        findViewById(R.id.txtRight).setVisibility(View.GONE);
        fabText12.setText(getText(R.string.add_user));
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);


        if (editMode) {
            title = getString(R.string.fund_edit);
            fabText12.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.add_new_fund);
            fabText12.setText(getText(R.string.plus2));
        }

        // The storage check may request permission; initFields runs either way so fundFields
        // always points at this screen's views.
        AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        initFields();

        SelectorData.clearAll();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    void showBottomSheet() {
        BottomSheetBuilder sheetBuilder = new BottomSheetBuilder(this);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView img = ((CircleImageView) bottomSheetView.findViewById(R.id.imgFab));
        ((TextView) bottomSheetView.findViewById(R.id.txtFab)).setText(getText(R.string.user));
        // The id is appended directly to the directory string with no separator added; when no
        // file exists the sheet image is cleared instead of keeping an old bitmap.
        File file = new File(G.getFundDir() + "fund_acc_" + fundId + ".jpg");
        if (file.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            img.setImageBitmap(bmp);
        } else img.setImageBitmap(null);
        bottomSheetView.findViewById(R.id.lyt_add_field).setOnClickListener(view -> onAddFieldClick(sheetBuilder, view));
        bottomSheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditFieldClick(sheetBuilder, view));

        sheetBuilder.setStyle(2)
                .setContentView(bottomSheetView)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetView);
    }

    /**
     * The sheet is dismissed whether or not the permission check passes; the popup and the
     * customerSet flag need the check to return true.
     */
    private void onAddFieldClick(BottomSheetBuilder sheetBuilder, View view) {
        if ((AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))) {
            PopupDialogs.showAddFieldPopup(getActivity(), "customer");
            customerSet = true;
        }
        sheetBuilder.dismiss();
    }

    private void onEditFieldClick(BottomSheetBuilder sheetBuilder, View view) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        sheetBuilder.dismiss();
    }

    /**
     * Asks whether to save before leaving: yes runs updateFund, which finishes only if validation
     * passes, while no finishes without saving.
     */
    void showSaveDialog() {
        LayoutInflater inflaterV = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogListView = inflaterV.inflate(R.layout.popup, null);
        dialog.setContentView(dialogListView);
        dialog.setCanceledOnTouchOutside(true);
        // Showing a dialog on a finishing activity is skipped; the views are still looked up and
        // wired below.
        if (!this.isFinishing()) {
            dialog.show();
        }

        TextView title = (TextView) dialogListView.findViewById(R.id.txtTitle);
        TextView desc = (TextView) dialogListView.findViewById(R.id.txtDesc);
        TextView yes = (TextView) dialogListView.findViewById(R.id.txtYes);
        TextView no = (TextView) dialogListView.findViewById(R.id.txtNo);

        title.setText(getText(R.string.save_befor_exis_title));
        desc.setText(getText(R.string.save_befor_exis_desc));
        yes.setOnClickListener(view -> onSaveConfirmed(dialog, view));
        no.setOnClickListener(view -> onDiscardConfirmed(dialog, view));
        AppUtils.applyFontsRecursive((ViewGroup) dialogListView);
    }

    private void onSaveConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        updateFund();
    }

    private void onDiscardConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Back-text handler: outside edit mode it always finishes, and in edit mode it prompts only
     * when InputFieldBuilder.userTyping is set by typing or by a new image.
     */
    private void showHelp(View view) {
        if (editMode) {
            if (InputFieldBuilder.userTyping)
                showSaveDialog();
            else finish();
        } else finish();
    }

    /**
     * Inserts a new fund; returns without saving when the storage check fails or the name is
     * empty, shaking the name field and showing a toast in the second case.
     */
    void saveNewFund() {
        if (!(AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)))
            return;
        if (nameField.getText().length() < 1) {
            AppUtils.startViewAnimation(getActivity(), nameField, R.anim.shake);
            AppUtils.showToast(getString(R.string.fund_name_need));
            return;
        }
        ArrayList<NameValueItem> values = new ArrayList<>();
        for (FundField f : fundFields) {
            // Each registered view contributes one column, keyed by its FundField key, with the
            // value taken through AppUtils.getTextViewNumber.
            values.add(new NameValueItem(f.key, AppUtils.getTextViewNumber(f.view)));
        }

        // add sum deposit
        double oldDeposit = FundAccountHelper.getTotalDeposit(fundId);
        // The stored deposit total is the existing total for fundId plus the entered opening
        // balance; for example 0 + 150.5 gives 150.5, written as the string "150.5".
        double newDeposit = oldDeposit + balanceField.getDouble();
        values.add(new NameValueItem("deposit", "" + newDeposit));


        values.add(new NameValueItem("type", FundAccountHelper.FUND_TYPE + ""));

        // savedFundId is read after this insert, so the insert must complete first for the deposit
        // row and image to point at the new fund.
        RecordWriter.insertRecord("fund_acc", values, true);
        savedFundId = FundAccountHelper.getLastFundAccId();
        // record the first balance as a deposit
        if (balanceField.getDouble() > 0) {
            ArrayList<NameValueItem> depositValues = new ArrayList<>();
            depositValues.add(new NameValueItem("fund_acc_id", savedFundId + ""));
            depositValues.add(new NameValueItem("price", balanceField.getDouble() + ""));
            depositValues.add(new NameValueItem("date_time", AppUtils.getPersianDateTime() + ""));
            depositValues.add(new NameValueItem("info", getString(R.string.fund_first_balance)));
            RecordWriter.insertRecord("deposit", depositValues, true);
        }

        AppUtils.showToastRes(R.string.new_fund_add);
        // An image save failure shows a toast but does not stop the finish below; the fund rows
        // are already written.
        try {
            if (image != null)
                AppUtils.saveBitmapJpeg(image, G.getFundDir(), "fund_acc_" + savedFundId + ".jpg");
        } catch (Exception ex) {
            AppUtils.showToastRes(R.string.error_in_save_image);

        }
        finish();
    }

    /**
     * Rewrites the fund row matched by fundId using the same validation as saveNewFund; the
     * deposit total is not touched here.
     */
    void updateFund() {
        if (!(AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)))
            return;
        if (nameField.getText().length() < 1) {
            AppUtils.startViewAnimation(getActivity(), nameField, R.anim.shake);
            AppUtils.showToast(getString(R.string.fund_name_need));
            return;
        }

        ArrayList<NameValueItem> values = new ArrayList<>();
        for (FundField f : fundFields) {
            values.add(new NameValueItem(f.key, "" + AppUtils.getTextViewNumber(f.view)));
        }

        // Only the columns in fundFields (name and info) are updated, keyed by fund_acc_id.
        RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", fundId + ""), true);

        try {
            // The image file is overwritten under the existing id only when a new crop was made in
            // this session.
            if (image != null)
                AppUtils.saveBitmapJpeg(image, G.getFundDir(), "fund_acc_" + fundId + ".jpg");
        } catch (Exception ex) {
            AppUtils.showToastRes(R.string.error_in_save_image);

        }
        AppUtils.showToastRes(R.string.fund_edited);
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back text is rewired on every resume, routing it to showHelp.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 reads a fixed POST_IMAGE.jpg in G.tempDir through a FileProvider whose
        // authority is the package name plus ".provider".
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri uri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
            // Both picker branches crop to a 1:1 aspect ratio with at most 800 by 800 pixels and
            // write the result to CROP_IMAGE.jpg in the cache directory.
            UCrop of = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            of.withAspectRatio(1, 1);
            of.withMaxResultSize(800, 800);
            of.start(this);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request code 2 expects the source file path in the "picturePath" extra.
            String picturePath = data.getStringExtra("picturePath");
            UCrop of = UCrop.of(Uri.fromFile(new File(picturePath)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            of.withAspectRatio(1, 1);
            of.withMaxResultSize(800, 800);
            of.start(this);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(data);
            try {
                // The flag is set before decoding, so it is already true even if reading the
                // bitmap throws; a failure is sent as a crash report and the old image stays.
                InputFieldBuilder.userTyping = true;
                image = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                imageView.setImageBitmap(image);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }

        }

    }


    /**
     * In edit mode with a changed image, back opens the save dialog instead of leaving; otherwise
     * the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
                return;
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }


    /**
     * The fab picks update or insert from editMode; txtRight opens the bottom sheet; the photo
     * opens the import popup once the storage check passes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                if (editMode)
                    updateFund();
                else saveNewFund();
                break;
            case R.id.txtRight:
                showBottomSheet();
                break;

            case R.id.img:
                if (AppUtils.checkStoragePermission(this, AppUtils.mode))
                    PopupDialogs.showImportImagePopup(this);
                break;
        }
    }

    /**
     * Request code 0 is handled here: a first grant opens the image import popup, and a denial or
     * empty result shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PopupDialogs.showImportImagePopup(this);
            } else AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
        }
    }

    /**
     * Fills the form from disk and the database: the image loads only if fund_acc_<id>.jpg exists,
     * and name and info come from the first row whose fund_acc_id matches.
     */
    void loadFund() {

        File file = new File(G.getFundDir() + "fund_acc_" + fundId + ".jpg");
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
        }
        Cursor cursor = G.getDatabase().rawQuery("select * from fund_acc where fund_acc_id = '" + fundId + "' ;", null);
        // With no matching row the fields stay empty; the cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            nameField.setText(AppUtils.getStringColumn(cursor, "name"));
            infoField.setText(AppUtils.getStringColumn(cursor, "info"));
        }
        cursor.close();
    }

    /**
     * Must run after nameField and infoField exist, since it stores their inner edit texts;
     * clearing first stops entries from an earlier screen from doubling the saved columns.
     */
    void initFields() {
        fundFields.clear();
        fundFields.add(new FundField(nameField.getEditText(), "name"));
        fundFields.add(new FundField(infoField.getEditText(), "info"));
        if (editMode)
            loadFund();
    }

    /**
     * Pairs a form view with the fund_acc column it fills; the save paths read the view and write
     * under the key.
     */
    static class FundField {
        TextView view;
        String key;

        FundField(TextView view, String key) {
            this.view = view;
            this.key = key;
        }
    }
}
