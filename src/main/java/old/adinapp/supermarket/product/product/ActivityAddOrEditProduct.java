/*
 * Shows a form that creates a product, edits an existing one, or fills a new product from an
 * existing row, and writes the result to the local product table. onCreate builds the built-in
 * fields in display order and registers each EditText with its column name in fieldEntries.
 * loadProduct then fills those fields from the stored row, and addDynamicFields appends
 * user-defined columns. Category picks, barcode scans and image crops come back through
 * onActivityResult and are held in fields until the floating button calls saveNewProduct or
 * updateProduct. Both save paths turn every registered field into a column value, add the expiry
 * and category values, write the row, and store any chosen image as a JPEG named after the product
 * id.
 */
package old.adinapp.supermarket.product.product;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.category.ActivityChooseCategory;
import old.adinapp.supermarket.product.category.CategoryDao;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.InputConstants;
import app.main.NameValueItem;
import app.main.StringAutoCompleteAdapter;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import bottomsheet.BottomSheetBuilder;

import beltenor.ActivityBarCodeScaner;
import beltenor.custom_views.MyCustomDateView;
import com.google.android.flexbox.FlexboxLayout;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.my_selector.SelectorData;

public class ActivityAddOrEditProduct extends BaseSupermarketActivity implements View.OnClickListener {
    /**
     * True when the intent asks to edit an existing row. It chooses updateProduct over
     * saveNewProduct, and it keeps the first-inventory field off the screen.
     */
    boolean editMode;
    /**
     * Loads an existing product's values into the form while still saving as a new row; the stored
     * image is not loaded in this mode.
     */
    boolean copyMode;
    /**
     * Row id from the intent. 0 means none, which ends the activity in edit mode and in
     * loadProduct.
     */
    long productId;
    CircleImageView productImageView;
    TextView menuButton;
    /**
     * Bitmap from the last successful crop. It stays null until a crop succeeds, and only a
     * non-null bitmap is written on save.
     */
    Bitmap productImage;
    /**
     * Shared helper bound to the plain fields; price and alert fields each get their own instance
     * with formatting set separately.
     */
    InputFieldBuilder fieldHelper;
    LinearLayout fieldContainer;
    EditText codeEdit;
    EditText nameEdit;
    TextView groupLabel;
    View groupAddButton;
    FlexboxLayout flexGroups;
    EditText inventoryEdit;
    AutoCompleteTextView unitEdit;
    EditText buyPriceEdit;
    EditText sellPriceEdit;
    EditText infoEdit;
    View barCodeRow;
    EditText barCodeEdit;
    TextView barCodeButton;
    EditText expiryAlertEdit;
    EditText inventoryAlertEdit;
    MyCustomDateView expiryDateView;
    PersianCalendar persianCalendar;
    /**
     * Set when the add-field popup opens, and cleared in onWindowFocusChanged after the new
     * column's field is added.
     */
    boolean pendingCropResult;
    /**
     * These must differ from 1 and 2, which onActivityResult treats as camera and gallery results.
     */
    final int REQUEST_BARCODE = 45;
    final int REQUEST_CATEGORY = 46;
    /**
     * Field that receives the next scanned code. It is read when the scanner result arrives, so it
     * must point at the right field by then.
     */
    EditText pendingBarCodeTarget;
    /**
     * Expiry date type reported by the date view; it is saved as expiry_date_type.
     */
    int expiryType = 0;
    /**
     * 0 means no primary or secondary category, and onActivityResult only draws tags for ids above
     * 0.
     */
    int primaryGroupId;
    int secondaryGroupId;
    /**
     * May be null after a chooser result without the hashtags extra; onActivityResult checks for
     * null before drawing.
     */
    int[] hashtagIds;
    /**
     * Name as it was loaded; updateProduct's duplicate-name check compares against it.
     */
    String originalName = "";
    /**
     * Passed to ImageLoader together with the image name when showing the stored picture.
     */
    long lastEditDate = 0;
    /**
     * Every editable field paired with its product column, in display order. Both save paths turn
     * each pair into one column value.
     */
    ArrayList<ProductField> fieldEntries = new ArrayList<>();
    /**
     * Cleared when the user confirms a duplicate product code, so the retried save skips the code
     * check. It stays cleared for the rest of the activity.
     */
    boolean codeCheckEnabled = true;
    /**
     * Cleared once the zero buy price warning has been shown, so the next save tap goes through.
     */
    boolean priceCheckEnabled = true;
    /**
     * Set by a chooser result or by clearing the categories; updateProduct writes the gruop column
     * only when this is true.
     */
    boolean groupChanged;
    /**
     * When set, the next window focus clears InputFieldBuilder.userTyping and moves focus to
     * the image view.
     */
    boolean focusPending = false;

    /**
     * Scans into a user-defined barcode field. It launches only when the camera permission check
     * passes. The target is assigned after the launch, but the result arrives in a later callback,
     * so the target is set by then.
     */
    private void startBarCodeScan(EditText target, View view) {
        if (AppUtils.checkCameraPermission(this)) {
            startActivityForResult(new Intent(this, ActivityBarCodeScaner.class), REQUEST_BARCODE);
            pendingBarCodeTarget = target;
        }
    }

    /**
     * Empties the main barcode field, restores the scan icon, and makes the next tap start a scan
     * again.
     */
    private void bindBarCodeClear(View view) {
        barCodeEdit.setText("");
        barCodeButton.setText(getText(R.string.ic_barcode));
        barCodeButton.setOnClickListener(view1 -> openBarCodeScanner(view1));
    }

    /**
     * Starts the scanner without changing pendingBarCodeTarget, so the result goes to whichever
     * field was last set as the target.
     */
    private void openBarCodeScanner(View view) {
        startActivityForResult(new Intent(getActivity(), ActivityBarCodeScaner.class), REQUEST_BARCODE);
    }

    /**
     * When a category was already chosen, or the product is being edited, the current primary,
     * secondary and hashtag ids are passed so the chooser can start from them. A new product with
     * no choice sends only the product id.
     */
    private void openCategoryChooser(View view) {
        Intent intent = new Intent(getActivity(), ActivityChooseCategory.class);
        intent.putExtra("product_id", productId);
        if (groupChanged || editMode) {
            intent.putExtra("editMode", true);
            intent.putExtra("selectedPrimaryGroup", primaryGroupId);
            intent.putExtra("selectedSecondaryGroup", secondaryGroupId);
            intent.putExtra("hashtags", hashtagIds);
        }
        startActivityForResult(intent, REQUEST_CATEGORY);
    }

    /**
     * Drops the whole category selection: the ids become 0, hashtagIds becomes an empty array, and
     * the tags are replaced by the placeholder text. groupChanged makes updateProduct write the
     * empty tag instead of keeping the stored one.
     */
    private void clearGroups(View view) {
        groupAddButton.setVisibility(View.GONE);
        groupChanged = true;
        flexGroups.removeAllViews();
        flexGroups.addView(AppUtils.createHtmlTextView(getActivity(), ""));
        primaryGroupId = 0;
        secondaryGroupId = 0;
        hashtagIds = new int[0];
        flexGroups.addView(AppUtils.createHtmlTextView(getActivity(), getString(R.string.product_group)));
        groupLabel.setVisibility(View.GONE);
    }

    /**
     * Scans into the built-in barcode field. The target is set before the launch, so the result
     * lands in barCodeEdit.
     */
    private void scanBarCodeToInventory(View view) {
        if (AppUtils.checkCameraPermission(this)) {
            pendingBarCodeTarget = barCodeEdit;
            startActivityForResult(new Intent(this, ActivityBarCodeScaner.class), REQUEST_BARCODE);
        }
    }

    /**
     * Keeps the chosen type even when the callback brings no text; the shown text is replaced only
     * when one is given.
     */
    private void onExpiryDateSelected(int type, String text, String desc) {
        expiryType = type;
        if (text != null) {
            expiryDateView.setText(text);
        }
    }

    /**
     * The popup opens only after the storage permission check passes; the bottom sheet closes
     * either way.
     */
    private void onAddFieldClicked(BottomSheetBuilder sheet, View view) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "product");
            // the new column is shown once the window regains focus
            pendingCropResult = true;
        }
        sheet.dismiss();
    }

    private void onEditFieldsClicked(BottomSheetBuilder sheet, View view) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        sheet.dismiss();
    }

    /**
     * Reached from the duplicate-code dialog. It turns off the code check and saves again, so the
     * product is stored with the repeated code.
     */
    private void confirmSaveNewProduct() {
        codeCheckEnabled = false;
        saveNewProduct();
    }

    /**
     * Same retry as confirmSaveNewProduct, but for the update path.
     */
    private void confirmSaveProductUpdate() {
        codeCheckEnabled = false;
        updateProduct();
    }

    /**
     * Adds an input row for a product column whose name contains TEXT, PHONE, PRICE or BARCODE;
     * any other column, or one listed as hidden, gets nothing. The hint becomes both the
     * placeholder and the label, and the field joins fieldEntries so both save paths write it.
     */
    void addCustomField(String hint, String type) {
        if (!type.contains("TEXT") && !type.contains("PHONE") && !type.contains("PRICE") && !type.contains("BARCODE")) {
            return;
        }

        if (HiddenColumnsTable.loadHiddenColumns().contains(type)) {
            return;
        }

        View fieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView descView = fieldView.findViewById(R.id.txtDesc);
        final EditText field = fieldView.findViewById(R.id.edt);

        field.setSingleLine();
        // The field is registered before the branches below, so the column is saved whichever
        // input setup applies.
        fieldEntries.add(new ProductField(field, type));

        // The tests run in this order, so a column name that contains both TEXT and PRICE is
        // handled as plain text with a 200-character limit.
        if (type.contains("TEXT")) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (type.contains("PHONE")) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (type.contains("PRICE")) {
            field.setInputType(InputConstants.priceInputType);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // Price columns get their own helper with formatting on, like the built-in buy and
            // sell price fields.
            new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), fieldView);
        } else if (type.contains("BARCODE")) {
            field.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            TextView scanButton = fieldView.findViewById(R.id.txtBtn2);
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setText(getString(R.string.ic_barcode));
            new InputFieldBuilder().setFormatEnabled(false).bindView(ActivityAddOrEditProduct.this, fieldView);

            // Each barcode field's button sends its scan result to that same field through
            // pendingBarCodeTarget.
            scanButton.setOnClickListener(view -> startBarCodeScan(field, view));
        }

        field.setHint(hint);
        fieldHelper.bindView(getActivity(), fieldView);
        descView.setText(hint);

        // In edit mode the stored value for this column is read from the product row. With no
        // matching row, the field gets an empty value.
        if (editMode) {
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE product_id = " + productId + ";", null);
            String value = "";
            if (cursor.moveToFirst()) {
                value = AppUtils.getStringColumn(cursor, type);
            }
            cursor.close();

            // Stored prices are parsed and shown through the shared number format, the same way
            // loadProduct shows the buy and sell prices.
            if (type.contains("PRICE")) {
                double price = AppUtils.parseDoubleNormalized(value);
                field.setText(G.getNumberFormat().format(price));
            } else {
                field.setText(value);
            }
        }

        fieldContainer.addView(fieldView);
    }

    /**
     * Fills the built-in fields from the stored row, and fills the category ids and tags from the
     * gruop text. onCreate calls it in both edit and copy mode, after every view exists. A product
     * id of 0 shows a toast and ends the activity.
     */
    void loadProduct() {
        if (productId == 0) {
            AppUtils.showToastRes(R.string.product_not_found);
            finish();
            return;
        }

        // Only rows not marked removed are read. If none match, every field keeps the empty or
        // zero defaults below.
        Cursor cursor = G.getDatabase().rawQuery("select * from product where remove = 0 AND product_id = '"
                + productId + "' ;", null);

        String name = "", code = "", unit = "", input = "", expiryDate = "", info = "", barCode = "";
        double buyPrice = 0, sellPrice = 0;
        int dateType = 0;
        String group = "";
        long inventoryAlert = 0, deficitAlert = 0;

        // With one matching row the loop runs once; with more, the last row's values win.
        while (cursor.moveToNext()) {
            code = AppUtils.getStringColumn(cursor, "product_code");
            name = AppUtils.getStringColumn(cursor, "name");
            group = AppUtils.getStringColumn(cursor, "gruop");
            input = AppUtils.getStringColumn(cursor, "input");
            unit = AppUtils.getStringColumn(cursor, "unit");
            expiryDate = AppUtils.getStringColumn(cursor, "expiry_date");
            dateType = AppUtils.getIntColumn(cursor, "expiry_date_type");
            buyPrice = AppUtils.getDoubleColumn(cursor, "buy_price");
            sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
            info = AppUtils.getStringColumn(cursor, "info");
            barCode = AppUtils.getStringColumn(cursor, "bar_code");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            inventoryAlert = AppUtils.getLongColumn(cursor, "inventory_alert");
            deficitAlert = AppUtils.getLongColumn(cursor, "expiry_date_alert_count");
        }
        cursor.close();

        // Only edit mode shows the stored image. A copy starts without one, and productImage stays
        // null until the user crops a new image.
        if (editMode) {
            new ImageLoader().loadImage(getActivity(), "product_" + productId, productImageView, lastEditDate);
        }

        // Kept for updateProduct's name check.
        originalName = name;
        expiryType = dateType;
        expiryDateView.setDateType(dateType);
        expiryAlertEdit.setText("" + deficitAlert);
        inventoryAlertEdit.setText("" + inventoryAlert);
        nameEdit.setText("" + name);
        codeEdit.setText("" + code);
        flexGroups.removeAllViews();

        // A gruop value containing "&&" is decoded into tag views and into primary, secondary and
        // hashtag ids, so a later save rebuilds the same tag. Any other non-empty value is shown
        // as plain text and leaves the ids untouched.
        if (group != null && group.contains("&&")) {
            for (View view : ProductUtils.createGroupTagViews(getActivity(), productId, false)) {
                flexGroups.addView(view);
            }
            int primaryId = CategoryDao.findType1CategoryId(CategoryDao.extractType1Name(group));
            primaryGroupId = primaryId;
            // The secondary category is looked up under the primary id, so the same secondary name
            // under another parent is not matched.
            secondaryGroupId = CategoryDao.findCategoryIdByParent(primaryId, CategoryDao.extractType2Name(group));

            ArrayList<String> hashtagNames = CategoryDao.extractType0Names(group);
            hashtagIds = new int[hashtagNames.size()];
            for (int i = 0; i < hashtagNames.size(); i++) {
                hashtagIds[i] = CategoryDao.findCategoryId(hashtagNames.get(i));
            }
        } else if (group != null && group.length() > 0) {
            flexGroups.addView(AppUtils.createHtmlTextView(getActivity(), group));
        }

        groupLabel.setVisibility(View.VISIBLE);
        // The clear button appears only when tags were added. Otherwise an empty text view becomes
        // the only child of the tag area.
        if (flexGroups.getChildCount() > 0) {
            groupAddButton.setVisibility(View.VISIBLE);
        } else {
            flexGroups.addView(AppUtils.createHtmlTextView(getActivity(), ""));
        }

        inventoryEdit.setText("" + input);
        unitEdit.setText("" + unit);
        buyPriceEdit.setText("" + G.getNumberFormat().format(buyPrice));
        sellPriceEdit.setText("" + G.getNumberFormat().format(sellPrice));
        infoEdit.setText("" + info);
        barCodeEdit.setText("" + barCode);
        expiryDateView.setText("" + expiryDate);

        // Marketer accounts without the buy price permission see an empty buy price field.
        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.DENIED) {
            buyPriceEdit.setText("");
        }
    }

    /**
     * Opens a bottom sheet that shows the product image, with actions to add a custom field or to
     * edit the existing ones.
     */
    void showAddMenu() {
        final BottomSheetBuilder sheetBuilder = new BottomSheetBuilder(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imageView = sheetView.findViewById(R.id.imgFab);
        TextView iconText = sheetView.findViewById(R.id.txtFab);
        iconText.setText(getText(R.string.box));
        new ImageLoader().loadImage(getActivity(), "product_" + productId, imageView, lastEditDate);

        sheetView.findViewById(R.id.lyt_add_field).setOnClickListener(view -> onAddFieldClicked(sheetBuilder, view));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditFieldsClicked(sheetBuilder, view));

        sheetBuilder.setStyle(2).setContentView(sheetView).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).setOutDuration(200).show();

        // Applied to the sheet's own view tree, since the activity-wide call in onCreate ran
        // before this view existed.
        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    /**
     * Adds a field for every product column that addCustomField accepts. Row id 0 of the table
     * holds each column's display label, which is passed as the hint. A column gets no field when
     * that row is missing.
     */
    void addDynamicFields() {
        // This query only supplies the column names; its rows are never read.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product", null);
        String[] columns = cursor.getColumnNames();
        for (String column : columns) {
            Cursor valueCursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE id = 0", null);
            while (valueCursor.moveToNext()) {
                String value = AppUtils.getStringColumn(valueCursor, column);
                addCustomField(value, column);
            }
            valueCursor.close();
        }
        cursor.close();
    }

    /**
     * Saves the form as a new product row. The checks run in this order: storage permission, zero
     * buy price warning, empty name, taken name, taken code. A failed check stops the save until
     * the next tap or dialog. Example: an inventory of 5 with a buy price of 0 shows the alert
     * once; the next tap saves, because priceCheckEnabled is now false.
     */
    void saveNewProduct() {
        if (!AppUtils.checkStoragePermission(ActivityAddOrEditProduct.this, AppUtils.storageRequestCode)) {
            return;
        }

        if (!editMode && priceCheckEnabled) {
            double input = AppUtils.parseDoubleNormalized(inventoryEdit.getText().toString());
            double buyPrice = AppUtils.parseDoubleNormalized(buyPriceEdit.getText().toString());
            if (input > 0 && buyPrice == 0) {
                PopupDialogs.showMessageDialog(getActivity(), getString(R.string.alert), getString(R.string.alert_input_price_zero));
                priceCheckEnabled = false;
                return;
            }
        }

        String name = nameEdit.getText().toString().trim();
        if (name.length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            nameEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.product_name_cant_empty);
        } else if (ProductUtils.isProductNameTaken(name, 0)) {
            AppUtils.showToastRes(R.string.product_exist_by_this_name);
        } else {
            String code = codeEdit.getText().toString();
            // The row is written when the code check is off, the code is empty, or no other
            // product uses the code. A taken code instead opens a confirm dialog that retries
            // through confirmSaveNewProduct.
            if (!codeCheckEnabled || codeEdit.length() <= 0 || !ProductUtils.isProductCodeTaken(code, 0)) {
                ArrayList<NameValueItem> values = new ArrayList<>();
                for (ProductField field : fieldEntries) {
                    // Each registered field becomes one column value keyed by its column name,
                    // with the text read through AppUtils.getTextViewNumber.
                    values.add(new NameValueItem(field.key + "", "" + AppUtils.getTextViewNumber(field.view)));
                }
                values.add(new NameValueItem("expiry_date_type", expiryType + ""));
                values.add(new NameValueItem("expiry_date", expiryDateView.getText()));
                // The category ids are encoded back into the gruop tag format that loadProduct
                // decodes.
                values.add(new NameValueItem("gruop", ProductUtils.buildCategoryTag(primaryGroupId, secondaryGroupId, hashtagIds)));

                RecordWriter.insertRecord("product", values, true);

                // A non-empty first inventory also creates an input record linked to the new row
                // through getLastProductId. That is why this step must come after the product
                // insert.
                if (inventoryEdit.getText().toString().length() > 0) {
                    ArrayList<NameValueItem> inventoryValues = new ArrayList<>();
                    inventoryValues.add(new NameValueItem("product_id", ProductUtils.getLastProductId() + ""));
                    inventoryValues.add(new NameValueItem("input", AppUtils.getTextViewNumber(inventoryEdit) + ""));
                    inventoryValues.add(new NameValueItem("buy_price", AppUtils.getTextViewNumber(buyPriceEdit) + ""));
                    inventoryValues.add(new NameValueItem("input_date", AppUtils.getPersianDateString() + ""));
                    inventoryValues.add(new NameValueItem("input_time", AppUtils.getCurrentTime() + ""));
                    inventoryValues.add(new NameValueItem("info", getString(R.string.first_inventory) + ""));
                    RecordWriter.insertRecord("input", inventoryValues, true);
                }

                AppUtils.showToastRes(R.string.new_product_added);

                try {
                    if (productImage != null) {
                        // The image file takes the same new id as its name. A failure here only
                        // shows a toast; the saved product stays, and the activity still ends.
                        AppUtils.saveBitmapJpeg(productImage, G.getInventoryDir(), "product_" + ProductUtils.getLastProductId() + ".jpg");
                    }
                } catch (Exception e) {
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                    AppUtils.showToastRes(R.string.error_in_save_image);
                }

                finish();
            } else {
                Runnable r = () -> confirmSaveNewProduct();
                PopupDialogs.showConfirmDialog(this, getString(R.string.product_code), getString(R.string.product_code_duplicate_desc), r);
            }
        }
    }

    /**
     * Saves the form over the existing row. An unchanged name is rejected if isProductNameTaken
     * reports it for this id, and any name found on a different product id is also rejected. A
     * taken code opens a confirm dialog that retries through confirmSaveProductUpdate with the
     * code check off.
     */
    void updateProduct() {
        if (!AppUtils.checkStoragePermission(ActivityAddOrEditProduct.this, AppUtils.storageRequestCode)) {
            return;
        }

        String name = nameEdit.getText().toString().trim();
        if (name.length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            nameEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.product_name_cant_empty);
        } else if (originalName.equals(name) && ProductUtils.isProductNameTaken(name, productId)) {
            AppUtils.showToastRes(R.string.product_exist_by_this_name);
        } else if (ProductUtils.isProductNameTaken(name, productId) && ProductUtils.findProductIdByName(name) != productId) {
            AppUtils.showToastRes(R.string.product_exist_by_this_name);
        } else {
            String code = codeEdit.getText().toString();
            if (codeCheckEnabled && codeEdit.length() > 0 && ProductUtils.isProductCodeTaken(code, productId)) {
                Runnable r = () -> confirmSaveProductUpdate();
                PopupDialogs.showConfirmDialog(this, getString(R.string.product_code), getString(R.string.product_code_duplicate_desc), r);
            } else {
                ArrayList<NameValueItem> values = new ArrayList<>();
                // This includes the first-inventory field, which is off screen in edit mode and so
                // still holds the value loadProduct put there.
                for (ProductField field : fieldEntries) {
                    if (field.view == buyPriceEdit && AccountManager.isMarketer(getActivity())
                            && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.DENIED) {
                        continue;
                    }
                    values.add(new NameValueItem(field.key, AppUtils.getTextViewNumber(field.view) + ""));
                }

                // Without a category change the stored gruop value is kept as it is, including
                // plain-text values that have no ids.
                if (groupChanged) {
                    values.add(new NameValueItem("gruop", ProductUtils.buildCategoryTag(primaryGroupId, secondaryGroupId, hashtagIds)));
                }

                values.add(new NameValueItem("expiry_date_type", expiryType + ""));
                values.add(new NameValueItem("expiry_date", expiryDateView.getText()));

                // The row is matched by its product_id column.
                RecordWriter.updateRecordById("product", values, new NameValueItem("product_id", productId + ""), true);

                try {
                    // finish() only schedules the end of the activity, so the image save below
                    // still runs.
                    finish();
                } catch (Exception e) {
                    AppUtils.showToastRes(R.string.error_in_save_product);
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                }

                try {
                    if (productImage != null) {
                        AppUtils.saveBitmapJpeg(productImage, G.getInventoryDir(), "product_" + productId + ".jpg");
                    }
                } catch (Exception e) {
                    AppUtils.showToastRes(R.string.error_in_save_image);
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                }
            }
        }
    }

    /**
     * Called on regaining focus after the add-field popup; it adds a field for the table's last
     * column unless that column already has one, using row id 0 for its label. Unlike
     * addDynamicFields, the field is still added,
     * with an empty hint, when that row is missing. Fonts are reapplied so the new view matches
     * the rest.
     */
    public void addLastCustomField() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product", null);
        String[] columns = cursor.getColumnNames();
        String column = columns[columns.length - 1];
        for (ProductField field : fieldEntries) {
            if (field.key.equals(column)) {
                cursor.close();
                return;
            }
        }
        Cursor valueCursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE id = 0", null);
        String value = "";
        while (valueCursor.moveToNext()) {
            value = AppUtils.getStringColumn(valueCursor, column);
        }
        valueCursor.close();
        addCustomField(value, column);
        cursor.close();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Handles every child activity result. Each branch is matched on request code and acts only on
     * RESULT_OK, so a cancelled chooser, scan or crop leaves the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CATEGORY && resultCode == Activity.RESULT_OK) {
            groupChanged = true;
            flexGroups.removeAllViews();
            // A missing extra defaults to 0, which draws no tag for that level.
            primaryGroupId = data.getIntExtra("primaryGroupID", 0);
            secondaryGroupId = data.getIntExtra("secondaryGroupID", 0);
            hashtagIds = data.getIntArrayExtra("hashtags");

            if (primaryGroupId > 0) {
                flexGroups.addView(ProductUtils.createPrimaryTagView(getActivity(), CategoryDao.getCategoryName(primaryGroupId)));
                groupLabel.setVisibility(View.VISIBLE);
            }
            if (secondaryGroupId > 0) {
                flexGroups.addView(ProductUtils.createSecondaryTagView(getActivity(), CategoryDao.getCategoryName(secondaryGroupId)));
            }
            if (hashtagIds != null) {
                for (View view : ProductUtils.createCategoryTagViews(getActivity(), hashtagIds)) {
                    flexGroups.addView(view);
                    groupLabel.setVisibility(View.VISIBLE);
                }
            }

            // When nothing was chosen, the placeholder text returns and the clear button hides.
            if (flexGroups.getChildCount() == 0) {
                flexGroups.addView(AppUtils.createHtmlTextView(getActivity(), getString(R.string.product_group)));
                groupAddButton.setVisibility(View.GONE);
            } else {
                groupLabel.setVisibility(View.VISIBLE);
                groupAddButton.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_BARCODE && resultCode == Activity.RESULT_OK) {
            // Any failure while reading the scan, such as a result without extras, shows an error
            // toast instead of ending the activity.
            try {
                EditText target = pendingBarCodeTarget;
                if (target != null) {
                    target.setText(data.getExtras().getString("barCode"));
                }
            } catch (Exception e) {
                AppUtils.showToast(getString(R.string.error));
            }
        } else if (requestCode == REQUEST_BARCODE && resultCode == Activity.RESULT_OK) {
            barCodeButton.setText(getText(R.string.cross));
            barCodeEdit.setText(data.getExtras().getString("barCode"));
            barCodeButton.setOnClickListener(view -> bindBarCodeClear(view));
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Request 1 is a camera capture saved as POST_IMAGE.jpg in the temp folder. It is read
            // through the app's FileProvider authority and handed to UCrop.
            File captureFile = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", captureFile);
            UCrop cropper = UCrop.of(sourceUri, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            // Both image sources are cropped square, capped at 700 by 700 pixels, and written to
            // CROP_IMAGE.jpg in the cache folder.
            cropper.withAspectRatio(1, 1);
            cropper.withMaxResultSize(700, 700);
            cropper.start(this);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request 2 carries the picked file's path in the picturePath extra.
            String imagePath = data.getStringExtra("picturePath");
            UCrop cropper = UCrop.of(Uri.fromFile(new File(imagePath)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            cropper.withAspectRatio(1, 1);
            cropper.withMaxResultSize(700, 700);
            cropper.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The cropped file is decoded into productImage and shown right away, but it reaches
            // disk only when the form is saved. If decoding fails, the error is reported and the
            // earlier image stays.
            Uri resultUri = UCrop.getOutput(data);
            try {
                InputFieldBuilder.userTyping = true;
                focusPending = true;
                productImage = MediaStore.Images.Media.getBitmap(ActivityAddOrEditProduct.this.getContentResolver(), resultUri);
                productImageView.setImageBitmap(productImage);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The fab picks the save path by mode, txtRight opens the menu, and img opens the image
        // import popup after the storage check.
        switch (view.getId()) {
            case (R.id.fab):
                if (editMode) {
                    updateProduct();
                } else {
                    saveNewProduct();
                }
                break;
            case (R.id.txtRight):
                showAddMenu();
                break;
            case (R.id.img): {
                if (AppUtils.checkStoragePermission(ActivityAddOrEditProduct.this, AppUtils.mode)) {
                    PopupDialogs.showImportImagePopup(ActivityAddOrEditProduct.this);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Ends early, before any field is built, when edit mode has no product id or a marketer
        // account lacks the add or edit permission. Otherwise the fields are built and added in
        // display order, and fieldEntries follows that order, which also sets the order of the
        // saved values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);

        editMode = getIntent().getBooleanExtra("editMode", false);
        copyMode = getIntent().getBooleanExtra("copyMode", false);
        productId = getIntent().getLongExtra("product_id", 0);

        TextView fabIcon = findViewById(R.id.txtFab);
        fabIcon.setText(getText(R.string.ic_add_product));

        if (editMode) {
            fabIcon.setText(getText(R.string.ic_save));
            title = getString(R.string.edit_product);
            if (productId == 0) {
                finish();
                AppUtils.showToastRes(R.string.product_not_found);
                return;
            }
        } else {
            title = getString(R.string.add_new_product);
        }

        // Marketer accounts need EDIT_PRODUCT to edit and ADD_PRODUCT to create; any other account
        // skips these checks.
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    finish();
                    return;
                }
            } else if (AccountManager.isMarketer(getActivity())) {
                if (PermissionFlags.getPermissionState(PermissionFlags.ADD_PRODUCT) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    finish();
                    return;
                }
            }
        }

        ActivityListProduct.ready = true;
        groupChanged = false;
        persianCalendar = new PersianCalendar();

        fieldContainer = findViewById(R.id.lytAll);
        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        fieldHelper = new InputFieldBuilder();

        View imageFieldView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        productImageView = imageFieldView.findViewById(R.id.img);
        productImageView.setOnClickListener(this);
        TextView imageIcon = imageFieldView.findViewById(R.id.txtImg);
        imageIcon.setText(getString(R.string.ic_camera));
        fieldContainer.addView(imageFieldView);

        String codeLabel = ProductUtils.productCodeLabel;
        View codeFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        codeEdit = codeFieldView.findViewById(R.id.edt);
        TextView codeDesc = codeFieldView.findViewById(R.id.txtDesc);
        codeEdit.setHint(codeLabel);
        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        codeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        codeDesc.setText(codeLabel);
        fieldHelper.bindView(this, codeFieldView);
        // The code field is registered first, so it is the first value in both save paths.
        fieldEntries.add(new ProductField(codeEdit, "product_code"));
        fieldContainer.addView(codeFieldView);

        String nameLabel = ProductUtils.productNameLabel;
        View nameFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        nameEdit = nameFieldView.findViewById(R.id.edt);
        TextView nameDesc = nameFieldView.findViewById(R.id.txtDesc);
        nameEdit.setHint(nameLabel);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        nameDesc.setText(nameLabel);
        fieldHelper.bindView(this, nameFieldView);
        fieldEntries.add(new ProductField(nameEdit, "name"));
        fieldContainer.addView(nameFieldView);

        View groupFieldView = getLayoutInflater().inflate(R.layout.custom_flexlayout, null);
        flexGroups = groupFieldView.findViewById(R.id.flex);
        groupLabel = groupFieldView.findViewById(R.id.txtDesc);
        View addGroupButton = groupFieldView.findViewById(R.id.lytAdd);
        addGroupButton.setVisibility(View.GONE);
        groupLabel.setText(getString(R.string.product_group));
        groupLabel.setVisibility(View.GONE);
        fieldContainer.addView(groupFieldView);

        TextView groupHint = AppUtils.createHtmlTextView(getActivity(), getString(R.string.product_group));
        flexGroups.addView(groupHint);
        flexGroups.setFocusable(false);
        // Tapping anywhere on the category row opens the chooser, while the button found next
        // clears the selection.
        groupFieldView.setOnClickListener(view -> openCategoryChooser(view));

        groupAddButton = groupFieldView.findViewById(R.id.txtBtn2);
        groupAddButton.setOnClickListener(view -> clearGroups(view));

        String firstInventoryLabel = getString(R.string.first_inventory);
        View inventoryFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        inventoryEdit = inventoryFieldView.findViewById(R.id.edt);
        TextView inventoryDesc = inventoryFieldView.findViewById(R.id.txtDesc);
        inventoryEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        inventoryEdit.setInputType(InputConstants.countInputType);
        inventoryEdit.setHint(firstInventoryLabel);
        inventoryDesc.setText(firstInventoryLabel);
        fieldHelper.bindView(this, inventoryFieldView);
        // Registered in both modes but shown only when adding, so the update path writes back the
        // loaded value.
        fieldEntries.add(new ProductField(inventoryEdit, "input"));
        if (!editMode) {
            fieldContainer.addView(inventoryFieldView);
        }

        String unitLabel = ProductUtils.countUnitLabel;
        View unitFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text_auto_complit, null);
        unitEdit = unitFieldView.findViewById(R.id.edt);
        TextView unitDesc = unitFieldView.findViewById(R.id.txtDesc);
        unitEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        unitEdit.setHint(unitLabel);
        unitDesc.setText(unitLabel);
        fieldHelper.bindView(this, unitFieldView);
        fieldEntries.add(new ProductField(unitEdit, "unit"));
        fieldContainer.addView(unitFieldView);

        // Unit suggestions come from ProductUtils.getUnitList and are set once, when the form
        // is built.
        StringAutoCompleteAdapter unitAdapter = new StringAutoCompleteAdapter(getActivity(), R.layout.drop_down_text_view, R.id.textAutoComplete, ProductUtils.getUnitList());
        unitEdit.setAdapter(unitAdapter);

        String buyPriceLabel = ProductUtils.buyPriceLabel + getString(R.string.each_one);
        View buyPriceFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        buyPriceEdit = buyPriceFieldView.findViewById(R.id.edt);
        TextView buyPriceDesc = buyPriceFieldView.findViewById(R.id.txtDesc);
        buyPriceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        buyPriceEdit.setInputType(InputConstants.priceInputType);
        buyPriceEdit.setHint(buyPriceLabel);
        buyPriceDesc.setText(buyPriceLabel);
        // Buy and sell prices each get a separate helper with formatting on, unlike the plain
        // fields bound through fieldHelper.
        new InputFieldBuilder().setFormatEnabled(true).bindView(this, buyPriceFieldView);
        fieldEntries.add(new ProductField(buyPriceEdit, "buy_price"));
        fieldContainer.addView(buyPriceFieldView);

        String sellPriceLabel = ProductUtils.sellPriceLabel + getString(R.string.each_one);
        View sellPriceFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        sellPriceEdit = sellPriceFieldView.findViewById(R.id.edt);
        TextView sellPriceDesc = sellPriceFieldView.findViewById(R.id.txtDesc);
        sellPriceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        sellPriceEdit.setInputType(InputConstants.priceInputType);
        sellPriceEdit.setHint(sellPriceLabel);
        sellPriceDesc.setText(sellPriceLabel);
        new InputFieldBuilder().setFormatEnabled(true).bindView(this, sellPriceFieldView);
        fieldEntries.add(new ProductField(sellPriceEdit, "sell_price"));
        fieldContainer.addView(sellPriceFieldView);

        String infoLabel = ProductUtils.moreInfoLabel;
        View infoFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        infoEdit = infoFieldView.findViewById(R.id.edt);
        TextView infoDesc = infoFieldView.findViewById(R.id.txtDesc);
        infoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        infoEdit.setMaxLines(30);
        infoEdit.setHint(infoLabel);
        infoDesc.setText(infoLabel);
        fieldHelper.bindView(this, infoFieldView);
        fieldEntries.add(new ProductField(infoEdit, "info"));
        fieldContainer.addView(infoFieldView);

        String barCodeLabel = ProductUtils.barcodeLabel;
        barCodeRow = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        barCodeEdit = barCodeRow.findViewById(R.id.edt);
        TextView barCodeDesc = barCodeRow.findViewById(R.id.txtDesc);
        barCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        barCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        barCodeEdit.setHint(barCodeLabel);
        barCodeDesc.setText(barCodeLabel);
        barCodeButton = barCodeRow.findViewById(R.id.txtClear);
        barCodeButton.setText(getText(R.string.ic_barcode));
        // The built-in barcode button starts a scan into barCodeEdit through
        // scanBarCodeToInventory.
        barCodeButton.setOnClickListener(view -> scanBarCodeToInventory(view));
        fieldEntries.add(new ProductField(barCodeEdit, "bar_code"));
        fieldContainer.addView(barCodeRow);

        // The date view reports its type and text through onExpiryDateSelected, while the save
        // paths read its text directly.
        expiryDateView = new MyCustomDateView(this);
        expiryDateView.setDateTypeSelectorVisible(true);
        expiryDateView.setTimeVisible(false).setExtraText(AppUtils.getPersianDateString())
                .setDateListener((type, text, desc) -> onExpiryDateSelected(type, text, desc));
        fieldContainer.addView(expiryDateView);
        expiryDateView.setHintAndDescText(ProductUtils.expireDateLabel);
        expiryDateView.setBackgroundColor(Color.RED);

        String expiryAlertLabel = ProductUtils.expireAlertLabel;
        View expiryAlertFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        expiryAlertEdit = expiryAlertFieldView.findViewById(R.id.edt);
        TextView expiryAlertDesc = expiryAlertFieldView.findViewById(R.id.txtDesc);
        expiryAlertEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        expiryAlertEdit.setInputType(InputConstants.priceInputType);
        expiryAlertEdit.setHint(expiryAlertLabel);
        expiryAlertDesc.setText(expiryAlertLabel);
        // The alert counts use the price input type with formatting off and a four-character
        // limit, so a number up to 9999 fits.
        new InputFieldBuilder().setFormatEnabled(false).bindView(this, expiryAlertFieldView);
        fieldEntries.add(new ProductField(expiryAlertEdit, "expiry_date_alert_count"));
        fieldContainer.addView(expiryAlertFieldView);

        String inventoryAlertLabel = ProductUtils.inventoryAlertLabel;
        View inventoryAlertFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        inventoryAlertEdit = inventoryAlertFieldView.findViewById(R.id.edt);
        TextView inventoryAlertDesc = inventoryAlertFieldView.findViewById(R.id.txtDesc);
        inventoryAlertEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inventoryAlertEdit.setInputType(InputConstants.priceInputType);
        inventoryAlertEdit.setHint(inventoryAlertLabel);
        inventoryAlertDesc.setText(inventoryAlertLabel);
        new InputFieldBuilder().setFormatEnabled(false).bindView(this, inventoryAlertFieldView);
        fieldEntries.add(new ProductField(inventoryAlertEdit, "inventory_alert"));
        fieldContainer.addView(inventoryAlertFieldView);

        // Loading must run after every built-in view exists, because loadProduct writes into them.
        if (editMode || copyMode) {
            loadProduct();
        }

        // Custom fields are added after loading, below the built-in ones; in edit mode each one
        // reads its own stored value.
        addDynamicFields();
        SelectorData.clearProducts();
        // Fonts are applied last, so the dynamic fields are covered too.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // back from the add-field popup: show the column that was just added
        if (hasFocus && pendingCropResult) {
            addLastCustomField();
            pendingCropResult = false;
        }

        // Checked on the same focus event as the add-field step; losing focus leaves both flags
        // pending.
        if (hasFocus && focusPending) {
            InputFieldBuilder.userTyping = false;
            focusPending = false;
            productImageView.requestFocus();
        }
    }

    /**
     * Pairs a form field with the product column its text is saved to. The key is used unchanged
     * as the column name in the save values.
     */
    static class ProductField {
        EditText view;
        String key;

        ProductField(EditText view, String key) {
            this.view = view;
            this.key = key;
        }
    }
}
