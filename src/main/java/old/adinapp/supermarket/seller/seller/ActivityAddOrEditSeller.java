/*
 * Lets the user create a new seller or edit an existing one in the local `seller` table, with
 * fixed inputs for name, opening debt, phone, address and extra info plus one input per extra
 * `seller` column whose name contains TEXT, PHONE or PRICE. `onCreate` reads the mode and id from
 * the intent, then `initFields` builds the fixed inputs, fills them in edit mode through
 * `loadSellerData`, and appends the extra columns through `loadFieldsFromDb`. Every input is
 * recorded in the static `fields` list, which `saveNewSeller` and `updateSeller` turn into
 * name/value pairs for `RecordWriter`. The avatar is picked from the camera or the gallery,
 * cropped with UCrop, held in `newBitmap` and written as a JPEG after the record is saved. The
 * static `InputFieldBuilder.userTyping` flag decides whether leaving in edit mode first
 * asks to save.
 */
package old.adinapp.supermarket.seller.seller;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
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

import old.adinapp.supermarket.G;

import app.account.AccountManager;
import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;
import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.PopupDialogs;

import bottomsheet.BottomSheetBuilder;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.my_selector.SelectorData;

public class ActivityAddOrEditSeller extends BaseSupermarketActivity implements View.OnClickListener {


    /**
     * Shared with `loadSellerData` and the contact picker result, which write into the name and
     * phone inputs directly.
     */
    EditText nameEdit, debtEdit, phoneEdit;
    TextView titleText, fabText20, rightText;
    LinearLayout container;
    CircleImageView avatar;

    /**
     * `reloadeField` is set after the add-field popup opens, so the next window focus can append
     * the newly added column.
     */
    boolean editMode = false, reloadeField = false;
    InputFieldBuilder fieldBuilder;

    /**
     * True only until the first window focus, when the unsaved-changes flag is reset once.
     */
    boolean isFocused = true;
    /**
     * `sellerID` is 0 when the intent has no `seller_id`; `lastEditDate` is filled by
     * `loadSellerData` and passed to `ImageLoader` with the image key.
     */
    long sellerID = 0, lastEditDate = 0;


    /**
     * Pairs an input with the `seller` column name its text is saved under.
     */
    static class FieldEntry {
        EditText view;
        String fieldName;
    }

    /**
     * Static, so it is shared by every instance of this screen; `initFields` clears it before
     * registering. Its order is registration order, and the save methods rely on the name input
     * being at index 0.
     */
    static ArrayList<FieldEntry> fields = new ArrayList<>();
    /**
     * Cropped avatar from the UCrop result; stays null when no new image was chosen, and then no
     * image file is written.
     */
    Bitmap newBitmap;
    String newCuctomerID;

    private void openEditField(BottomSheetBuilder finalBottomSheetDialog, View v) {
        Intent intent = new Intent(this, ActivityEditField.class);
        startActivity(intent);
        finalBottomSheetDialog.dismiss();
    }

    /**
     * Dismisses the dialog before saving; `updateSeller` can still return early on a permission or
     * empty-name check, leaving the screen open.
     */
    private void onSaveDialogYes(Dialog dialog, View v) {
        dialog.dismiss();
        updateSeller();
    }

    private void onSaveDialogNo(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Handler for the toolbar back button, bound in `onResume`; it follows the same rule as
     * `onBackPressed`, asking to save only in edit mode with unsaved changes.
     */
    private void showHelp(View v) {
        if (editMode) {
            //edit mode
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void pickContact(View v) {

        // On Android 10 and later the picker is not started until
        // `AppUtils.checkContactsPermission` passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!AppUtils.checkContactsPermission(getActivity())) {
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Request code 98 is matched in `onActivityResult` to read the picked contact's name
            // and number.
            startActivityForResult(intent, 98);

        } catch (Exception e) {
            AppUtils.showToastRes(R.string.handler_not_found);
        }

    }

    private void openAddField(BottomSheetBuilder bottomSheetDialog, View v) {
        //check permition of app foe read and write in storage
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(this, "seller");
            // Set only when the popup was shown, so `onWindowFocusChanged` knows to append the new
            // column once the popup closes.
            reloadeField = true;
        }
        bottomSheetDialog.dismiss();
    }


    void initFields() {
        // Registration order sets the list order: name first at index 0, then `buy` (only when
        // adding), phone, address, info, then the extra columns.
        fields.clear();

        String temp = "";

        //name
        temp = getString(R.string.seller_name);
        View view = findViewById(R.id.txtName);
        nameEdit = view.findViewById(R.id.edt);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(temp);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nameEdit.setSingleLine();
        nameEdit.setHint(temp);
        fieldBuilder.bindView(getActivity(), view);
        registerField(nameEdit, "name");
        nameEdit.requestFocus();

        //pre buy
        view = findViewById(R.id.txtAllBuy);
        debtEdit = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        debtEdit.setInputType(InputConstants.priceInputType);
        // In edit mode the opening-debt row is hidden and never registered, so updates never write
        // the `buy` column; it is only set when a seller is created.
        if (editMode) {
            view.setVisibility(View.GONE);
        } else {
            registerField(debtEdit, "buy");
            temp = getString(R.string.previos_debt);
            debtEdit.setHint(temp);
            txtDesc.setText(temp);
            int dimen = (int) getResources().getInteger(R.integer.edt_price_max_lenght);
            debtEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dimen)});
            // A separate builder with formatting turned on serves the debt input, so the shared
            // `fieldBuilder` stays unformatted for the text inputs.
            InputFieldBuilder fieldBuilder = new InputFieldBuilder().setFormatEnabled(true);
            fieldBuilder.bindView(getActivity(), view);
        }

        //phone
        temp = SellerDb.phoneNumberLabel;
        view = findViewById(R.id.txtPhone);
        phoneEdit = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(temp);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter((int) getResources().getInteger(R.integer.edt_phone_max_lenght))});
        phoneEdit.setHint(temp);
        fieldBuilder.bindView(getActivity(), view);
        registerField(phoneEdit, "phone");
        TextView picFromContact = view.findViewById(R.id.txtBtn2);
        picFromContact.setVisibility(View.VISIBLE);
        picFromContact.setText(getText(R.string.contact_list));
        // Opens the system phone picker; the result fills both the name and phone inputs.
        picFromContact.setOnClickListener(this::pickContact);

        //address
        temp = SellerDb.addressLabel;
        view = findViewById(R.id.txtAddress);
        EditText editextSellerDesription = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(temp);
        editextSellerDesription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        editextSellerDesription.setHint(temp);
        fieldBuilder.bindView(getActivity(), view);
        registerField(editextSellerDesription, "address");

        //more info
        temp = getString(R.string.more_info);
        view = findViewById(R.id.txtInfo);
        editextSellerDesription = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(temp);
        editextSellerDesription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        editextSellerDesription.setMaxLines(30);
        editextSellerDesription.setHint(temp);
        fieldBuilder.bindView(getActivity(), view);
        registerField(editextSellerDesription, "info");

        // Runs before `loadFieldsFromDb`, so the fixed inputs are filled and `lastEditDate` is set
        // before the extra columns are added.
        if (editMode)
            //fill edit fields
            loadSellerData();

        //loadother feilds
        loadFieldsFromDb();

    }

    void showBottomSheet() {
        BottomSheetBuilder bottomSheetDialog = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView fabImg = view.findViewById(R.id.imgFab);
        TextView fabText = view.findViewById(R.id.txtFab);
        fabText.setText(getText(R.string.user));
        // The image key is the seller id; when adding, `sellerID` is 0, so the key is `seller_0`.
        new ImageLoader().loadImage(this, "seller_" + sellerID, fabImg, lastEditDate);

        final BottomSheetBuilder finalBottomSheetDialog = bottomSheetDialog;
        view.findViewById(R.id.lyt_add_field).setOnClickListener((v -> openAddField(finalBottomSheetDialog, v)));
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> openEditField(finalBottomSheetDialog, v));

        // Style 2, 200 ms show and dismiss animations, and wrap-content height; fonts are applied
        // after `show()` once the view is attached.
        bottomSheetDialog.setStyle(2)
                .setContentView(view)
                .setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }


    /**
     * Reads the `seller` column names, then for each column reads that column from the row with id
     * 0, whose values serve as the label and hint. For example, a column whose name contains PHONE
     * gets a numeric input labelled with its value from that row.
     */
    void loadFieldsFromDb() {
        //get table directly from query
        Cursor cursor = G.getDatabase()
                .rawQuery("SELECT * FROM seller", null);

        // The outer cursor is used only for its column names; no rows are read from it.
        for (String name : cursor.getColumnNames()) {

            Cursor list = G.getDatabase()
                    .rawQuery("SELECT * FROM seller WHERE id = 0", null);

            // When no row has id 0, `addDynamicField` is never called for that column and no extra
            // input appears.
            while (list.moveToNext()) {
                String columnValue = AppUtils.getStringColumn(list, name);
                addDynamicField(columnValue, name);
            }
            list.close();
        }
        cursor.close();
    }

    void showSaveDialog() {
        LayoutInflater factory = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        // Uses the `PauseDialogAnimation` style for the dialog window's show and hide animations.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = factory.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Showing a dialog on a finishing activity would fail with a window token error, so it is
        // shown only while the activity is alive.
        if (!isFinishing())
            dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        TextView txtNo = view.findViewById(R.id.txtNo);

        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        txtYes.setOnClickListener(l -> onSaveDialogYes(dialog, l));
        txtNo.setOnClickListener(l -> onSaveDialogNo(dialog, l));
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    void saveNewSeller() {

        //check permition of app foe read and write in storage
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // Index 0 is always the name input, because `initFields` registers it first.
        if (fields.get(0).view.getText().toString().length() < 1) {
            AppUtils.showToastRes(R.string.seller_name_not_inserted);
            return;
        }

        ArrayList<NameValueItem> items = new ArrayList<>();

        String fieldName = "", fieldValue = "";
        for (FieldEntry field : fields) {
            fieldName = field.fieldName;
            // Every registered input is saved, including the extra columns, under its column name.
            fieldValue = AppUtils.getTextViewNumber(field.view);
            items.add(new NameValueItem(fieldName, fieldValue));
        }

        RecordWriter.insertRecord("seller", items, true);
        // The new id is taken from `SellerDb.getLastSellerId()` right after the insert and is used
        // for the opening-debt row and the image file name.
        newCuctomerID = SellerDb.getLastSellerId();

        // A purchase row for the opening debt is added only when the debt input has text, and it
        // is linked to the new seller through `seller_id`.
        if (debtEdit.getText().toString().length() > 0) {

            ArrayList<NameValueItem> buy = new ArrayList<>();

            buy.add(new NameValueItem("seller_id", "" + newCuctomerID));
            buy.add(new NameValueItem("buy", "" + AppUtils.getTextViewNumber(debtEdit)));
            buy.add(new NameValueItem("name", "" + AppUtils.getTextViewNumber(nameEdit)));
            buy.add(new NameValueItem("info", "بدهی قبلی"));
            // Date and time of the debt row are taken from the current moment through
            // `AppUtils.getPersianDateString` and `getCurrentTime`.
            buy.add(new NameValueItem("seller_buy_date", "" + AppUtils.getPersianDateString()));
            buy.add(new NameValueItem("seller_buy_time", "" + AppUtils.getCurrentTime()));

            RecordWriter.insertRecord("seller_buy", buy, true);
        }

        AppUtils.showToastRes(R.string.new_seller_added);

        try {
            // `finish()` only schedules the activity to close, so the image save below still runs
            // on this call.
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_save_seller);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        //save seller image
        try {
            if (newBitmap != null) {
                // Saved as `seller_<id>.jpg` in the seller directory, the same `seller_<id>` key
                // that `ImageLoader` uses.
                AppUtils.saveBitmapJpeg(newBitmap, G.getSellerDir(),
                        "seller_" + newCuctomerID + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
    }

    /**
     * Adds an input for the last column of `seller`, where the add-field popup is expected to have
     * placed the new one. Returns early if a field with that name is already registered, so a
     * repeated focus event does not add it twice.
     */
    public void addLastSavedColumn() {
        //get table directly from query
        Cursor cursor = G.getDatabase()
                .rawQuery("SELECT * FROM seller", null);

        String name[] = cursor.getColumnNames();
        String lastCellName = name[name.length - 1];
        for (FieldEntry field : fields) {
            if (field.fieldName.equals(lastCellName)) {
                cursor.close();
                return;
            }
        }

        Cursor list = G.getDatabase()
                .rawQuery("SELECT * FROM seller WHERE id = 0", null);

        String columnValue = "";
        // If several rows have id 0, the last one's value wins; with none, the label stays an
        // empty string.
        while (list.moveToNext()) {
            columnValue = AppUtils.getStringColumn(list, lastCellName);
        }
        list.close();

        addDynamicField(columnValue, lastCellName);
        cursor.close();
        // Fonts are applied to the whole window again so the new row matches the others.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    void updateSeller() {

        //check permition of app foe read and write in storage
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        if (fields.get(0).view.getText().toString().length() < 1) {
            AppUtils.showToastRes(R.string.seller_name_not_inserted);
            return;
        }

        ArrayList<NameValueItem> items = new ArrayList<>();

        String fieldName = "", fieldValue = "";
        for (FieldEntry field : fields) {
            fieldName = field.fieldName;
            fieldValue = AppUtils.getTextViewNumber(field.view);
            items.add(new NameValueItem(fieldName, fieldValue));
        }

        // Rows are matched on `seller_id` equal to the edited id; the `buy` column is not part of
        // `items` here, because `initFields` does not register it in edit mode.
        RecordWriter.updateRecordById("seller", items,
                new NameValueItem("seller_id", "" + sellerID), true);

        AppUtils.showToastRes(R.string.seller_edited);

        try {
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_edit_seller);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        //save seller image
        try {
            if (newBitmap != null) {
                AppUtils.saveBitmapJpeg(newBitmap, G.getSellerDir(),
                        "seller_" + sellerID + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Contact-picker result, launched with request code 98 in `pickContact`.
        if (requestCode == 98 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = getContentResolver().query(uri, projection,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                nameEdit.setText("" + name);
                phoneEdit.setText("" + phoneNo);

                // The duplicate check runs asynchronously on the picked number; the inputs are
                // already filled whatever it finds.
                SellerDb.checkPhoneDuplicateAsync(getActivity(), phoneNo);

            } else {
                AppUtils.showToastRes(R.string.number_not_inserted);
            }
            if (cursor != null)
                cursor.close();

        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            //crop the image saved in the temp directory
            File file = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(G.getAppContext(),
                    G.getAppContext().getApplicationContext().getPackageName()
                            + ".provider", file);
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            // Crop is fixed to a square of at most 400 x 400 pixels, and the result goes to
            // `CROP_IMAGE.jpg` in the cache directory.
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            //crop the image at the returned picture path
            String picPath = data.getStringExtra("picturePath");
            Uri sourceUri = Uri.fromFile(new File(picPath));
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            try {
                // A new avatar counts as an unsaved change, so leaving in edit mode will ask to
                // save even if no text changed.
                InputFieldBuilder.userTyping = true;
                newBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                avatar.setImageBitmap(newBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // With unsaved changes in edit mode, the save dialog is shown and leaving is stopped by
        // the early return.
        if (editMode) {
            //edit mode
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
                return;
            }
            super.onBackPressed();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img) {

            // The image source popup is shown only once the storage check passes.
            if (AppUtils.checkStoragePermission(this, AppUtils.mode))
                PopupDialogs.showImportImagePopup(this);

        } else if (id == R.id.txtRight) {
            showBottomSheet();
        } else if (id == R.id.fab) {
            // The same button saves: update in edit mode, insert otherwise.
            if (editMode)
                updateSeller();
            else
                saveNewSeller();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_edit_customer);

        container = findViewById(R.id.lytAll);

        fabText20 = findViewById(R.id.txtFab);
        titleText = findViewById(R.id.txtTitleBottom);
        rightText = findViewById(R.id.txtRight);
        avatar = findViewById(R.id.img);
        avatar.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        fieldBuilder = new InputFieldBuilder();

        // The post-code row of the shared layout is not used for sellers.
        findViewById(R.id.txtCodePost).setVisibility(View.GONE);

        findViewById(R.id.txtRight).setOnClickListener(this);
        fabText20.setText(getText(R.string.add_user));
        rightText.setText(getString(R.string.menu));
        rightText.setRotation(90);
        title = getString(R.string.add_new_seller);

        if (AccountManager.isMarketer(getActivity())) {
            // A marketer account is sent back with a no-permission message when the ADD_EDIT_SELLER
            // flag of `PermissionFlags` is denied.
            if (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }

        // `editMode` must be read before `initFields`, which uses it to hide the debt input and to
        // load the existing seller.
        editMode = getIntent().getBooleanExtra("editMode", false);
        sellerID = getIntent().getLongExtra("seller_id", 0);
        if (editMode) {
            title = getString(R.string.edit_seller);
            fabText20.setText(getText(R.string.ic_save));
        }
        // The storage check may request permission; the inputs are built either way, so a save
        // after the grant finds them.
        AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        initFields();

        SelectorData.clearSellers();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 continues the image import once storage permission is granted.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PopupDialogs.showImportImagePopup(this);
            } else {
                AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back listener is set again on every resume.
        findViewById(R.id.txtBack).setOnClickListener((l) -> showHelp(l));
    }

    @Override
    protected void onDestroy() {
        fields.clear();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once the add-field popup has closed and focus comes back, adding the column it
        // created.
        if (hasFocus && reloadeField) {
            addLastSavedColumn();
            reloadeField = false;
        }

        // On first focus the flag is cleared, so only changes made after the screen is shown can
        // bring up the save dialog.
        if (hasFocus && isFocused) {
            InputFieldBuilder.userTyping = false;
            isFocused = false;
        }
    }


    void registerField(EditText view, String fieldName) {
        FieldEntry field = new FieldEntry();
        field.view = view;
        field.fieldName = fieldName;
        fields.add(field);
    }

    /**
     * Skips columns whose names contain none of TEXT, PHONE or PRICE, and columns listed in
     * `HiddenColumnsTable`. The input is registered before it is set up, so its value is saved
     * with the others.
     */
    void addDynamicField(String columnValue, String name) {

        if (!name.contains("TEXT") && !name.contains("PHONE") && !name.contains("PRICE")) {
            return;
        }

        //check on hidle columns
        if (HiddenColumnsTable.loadHiddenColumns().contains(name)) {
            return;
        }

        final View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        EditText edtNote = view.findViewById(R.id.edt);
        edtNote.setSingleLine();

        registerField(edtNote, name);

        // The checks run in order, so a name containing both TEXT and PRICE gets the text
        // settings.
        if (name.contains("TEXT")) {
            int textType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            edtNote.setInputType(textType);
            edtNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (name.contains("PHONE")) {
            edtNote.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter((int) getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (name.contains("PRICE")) {
            edtNote.setInputType(InputConstants.priceInputType);
            edtNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter((int) getResources().getInteger(R.integer.edt_price_max_lenght))});

            InputFieldBuilder fieldBuilder = new InputFieldBuilder().setFormatEnabled(true);
            fieldBuilder.bindView(this, view);
        }

        // `columnValue` is the label from the id 0 row; it becomes both the hint and the caption.
        edtNote.setHint(columnValue);
        fieldBuilder.bindView(this, view);

        txtDesc.setText(columnValue);
        // In edit mode the label is replaced by the seller's stored value for this column, or an
        // empty string when no row matches `seller_id`.
        if (editMode) {
            columnValue = "";
            Cursor userCursor = G.getDatabase().rawQuery("SELECT * FROM seller" +
                    " WHERE seller_id = " + sellerID + ";", null);
            if (userCursor.moveToFirst()) {
                columnValue = AppUtils.getStringColumn(userCursor, name);
            }
            userCursor.close();

            if (name.contains("PRICE")) {
                // Price values are parsed to a double and shown with the app's number format, so a
                // stored 1500 appears formatted the same way as other prices.
                edtNote.setText(G.getNumberFormat().format(AppUtils.parseDoubleNormalized(columnValue)));
            } else {
                edtNote.setText(columnValue);
            }
        }
        container.addView(view);
    }


    /**
     * Fills the fixed inputs from the seller row and sets `lastEditDate` for the avatar. A
     * `sellerID` of 0 means the intent gave no id, so the screen closes with a not-found message.
     */
    void loadSellerData() {

        if (sellerID == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }

        // Only rows with `remove = 0` match, so a removed seller leaves all inputs empty.
        Cursor resultSet = G.getDatabase()
                .rawQuery("select * from seller where remove = 0 AND seller_id = '"
                        + sellerID + "' ;", null);

        String name = "";
        String phone = "";
        String address = "";
        double pre_bye = 0;
        String info = "";

        // If several rows match, the last one's values are kept; with none, the defaults stay
        // empty and 0.
        while (resultSet.moveToNext()) {
            name = AppUtils.getStringColumn(resultSet, "name");
            phone = AppUtils.getStringColumn(resultSet, "phone");
            address = AppUtils.getStringColumn(resultSet, "address");
            pre_bye = AppUtils.getDoubleColumn(resultSet, "buy");
            info = AppUtils.getStringColumn(resultSet, "info");
            lastEditDate = AppUtils.getLongColumn(resultSet, "last_edit_date");

        }

        resultSet.close();
        new ImageLoader().loadImage(getActivity(), "seller_" + sellerID, avatar, lastEditDate);

        // The inputs are looked up again in the layout rows instead of taking the fields set in
        // `initFields`.
        nameEdit = findViewById(R.id.txtName).findViewById(R.id.edt);
        nameEdit.setText("" + name);
        phoneEdit = findViewById(R.id.txtPhone).findViewById(R.id.edt);
        phoneEdit.setText("" + phone);
        EditText editText = findViewById(R.id.txtAddress).findViewById(R.id.edt);
        editText.setText("" + address);
        editText = findViewById(R.id.txtInfo).findViewById(R.id.edt);
        editText.setText("" + info);

    }
}
