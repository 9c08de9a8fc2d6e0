/*
 * Records one outgoing stock movement (an "output") for a product, either adding a new one or
 * editing an existing one, chosen by the "editMode" intent extra. onCreate builds the form in
 * code: image, read-only product name, amount, price, info, date, time, then extra fields for
 * user-defined columns of the output table. Each saved field is paired with its column in
 * inputBindings, and both save methods turn that list into name/value pairs for the "output"
 * table, then adjust the product's "output" total. A failed stock check opens a dialog whose
 * confirmation clears checkStock and reruns the same save. Images come back through
 * onActivityResult, are cropped with UCrop and held in selectedImage until a save writes them to
 * disk.
 */
package old.adinapp.supermarket.product.output;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import bottomsheet.BottomSheetBuilder;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import app.account.AccountManager;
import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomDateView;

public class ActivityAddOrEditOutput extends BaseSupermarketActivity implements View.OnClickListener {

    LinearLayout fieldContainer;
    PersianCalendar persianCalendar;
    MyCustomDateView dateView, timeView;
    EditText priceEdit, amountEdit, productNameEdit, infoEdit;

    CircleImageView imageView;
    Bitmap selectedImage;
    InputFieldBuilder formHelper;
    TextView menuButton;
    CheckBox updatePriceCheck;

    /**
     * pendingColumnRefresh is set after the add-field dialog opens and consumed in
     * onWindowFocusChanged; saving blocks a second save once validation has passed, because the
     * fab stays tappable until finish takes effect.
     */
    boolean pendingColumnRefresh, editMode, saving, resetFieldFlag;
    /**
     * outputId and productId come from intent extras, where 0 means absent; lastEditDate is filled
     * by loadOutput and passed to ImageLoader with the image key.
     */
    long productId, outputId = 0, lastEditDate;
    String productName, productCode;
    /**
     * outputCount holds the amount stored before editing, so edit saves can work with the change
     * rather than the full amount; it stays 0 in add mode.
     */
    double totalSum, outputCount = 0;

    /**
     * Order here is the order fields were added; every save writes exactly one column per binding,
     * taking the current text of its view.
     */
    ArrayList<InputBinding> inputBindings = new ArrayList<>();

    /**
     * Passed to showNoInventoryDialog so its confirm button knows which save to retry.
     */
    final int modeAdd = 0, modeEdit = 1;

    /**
     * Starts true and is only set to false by confirming the stock dialog, after which every later
     * save in this activity skips the inventory comparison.
     */
    boolean checkStock = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        saving = false;
        resetFieldFlag = false;
        editMode = getIntent().getBooleanExtra("editMode", false);
        outputId = getIntent().getLongExtra("output_id_edit", 0);


        productName = getIntent().getStringExtra("product_name");
        productCode = getIntent().getStringExtra("product_code");
        productId = getIntent().getLongExtra("product_id", 0);
        // Without a product there is nothing to attach the output to, so the activity closes
        // before any view is built; the return stops the rest of onCreate from running.
        if (productId == 0) {
            finish();
            AppUtils.showToastRes(R.string.product_not_found);
            return;
        }

        // Edit mode also needs the id of the output row; the title is chosen here because it
        // depends only on the mode.
        if (editMode) {
            title = getString(R.string.edit_output);
            if (outputId == 0) {
                finish();
                AppUtils.showToastRes(R.string.output_not_found);
                return;
            }

        } else {
            title = getString(R.string.add_new_output);
        }


        // Limited accounts are checked against the permission for the current mode; on denial the
        // list screen's ready flag is cleared, and on success it is set true below.
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_IN_OUT_PRICE) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityListProduct.ready = false;
                    finish();
                    return;
                }
            } else {
                if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.ADD_IN_OUT_PRICE) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityListProduct.ready = false;
                    finish();
                    return;
                }
            }
        }
        ActivityListProduct.ready = true;

        persianCalendar = new PersianCalendar();

        fieldContainer = findViewById(R.id.lytAll);
        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getString(R.string.menu));
        // The menu label is turned sideways; tapping it opens the bottom sheet through onClick.
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        formHelper = new InputFieldBuilder();

        //add photo to page
        LayoutInflater imgInflater = getLayoutInflater();
        View imgView = imgInflater.inflate(R.layout.img_circle_view, null);
        imageView = imgView.findViewById(R.id.img);
        imageView.setOnClickListener(this);
        ((TextView) imgView.findViewById(R.id.txtImg)).setText(getString(R.string.ic_camera));
        fieldContainer.addView(imgView);

        //product name
        String hint = OutputData.productNameLabel;
        LayoutInflater layoutInflater1 = getLayoutInflater();
        View v1 = layoutInflater1.inflate(R.layout.custom_edit_text, null);
        productNameEdit = v1.findViewById(R.id.edt);
        TextView desc = v1.findViewById(R.id.txtDesc);
        v1.findViewById(R.id.txtClear).setVisibility(View.GONE);
        productNameEdit.setHint(hint);
        productNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        desc.setText(hint);
        // The product name is shown disabled and is never added to inputBindings, so saves never
        // write it; saveNewOutput adds product_id separately.
        productNameEdit.setEnabled(false);
        productNameEdit.setText("" + productName);
        fieldContainer.addView(v1);

        //amount
        hint = getString(R.string.output_output);
        LayoutInflater layoutInflater2 = getLayoutInflater();
        View v2 = layoutInflater2.inflate(R.layout.custom_edit_text, null);
        amountEdit = v2.findViewById(R.id.edt);
        desc = v2.findViewById(R.id.txtDesc);
        amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        amountEdit.setInputType(InputConstants.countInputType);
        amountEdit.setHint(hint);
        desc.setText(hint);
        formHelper.bindView(this, v2);
        // The amount field is saved into the output_count column; its text is parsed with
        // AppUtils.getDoubleFromView for stock checks and totals.
        inputBindings.add(new InputBinding(amountEdit, "output_count"));
        fieldContainer.addView(v2);


        //sell price
        hint = OutputData.sellPriceLabel + getString(R.string.price_of_each2);
        LayoutInflater layoutInflater3 = getLayoutInflater();
        View v3 = layoutInflater3.inflate(R.layout.custom_edit_text, null);
        priceEdit = v3.findViewById(R.id.edt);
        desc = v3.findViewById(R.id.txtDesc);
        priceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        priceEdit.setInputType(InputConstants.priceInputType);
        priceEdit.setHint(hint);
        desc.setText(hint);
        // The price field gets its own InputFieldBuilder with formatting enabled instead of the
        // shared formHelper.
        new InputFieldBuilder().setFormatEnabled(true).bindView(this, v3);
        inputBindings.add(new InputBinding(priceEdit, "sell_price"));
        fieldContainer.addView(v3);


        // Only new outputs are prefilled with the product's sell price; in edit mode loadOutput
        // later writes the stored price instead.
        if (!editMode) {
            double price = ProductUtils.getSellPrice("" + productId);
            if (price > 0) {
                priceEdit.setText(G.getNumberFormat().format(price));
            }
        }

        // The dimension in pixels is divided by screen density and the result is used as the
        // margin; a dimension that resolves to 30 px on a density-3 screen gives margins of 10.
        int _10sdp = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
        updatePriceCheck = new CheckBox(this);
        updatePriceCheck.setTypeface(G.fontLight);
        updatePriceCheck.applyStyle(R.style.checkBox);
        updatePriceCheck.setText(R.string.update_product_price);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(_10sdp, _10sdp, _10sdp, 0);
        updatePriceCheck.setLayoutParams(layoutParams);
        fieldContainer.addView(updatePriceCheck);
        // The "update product price" checkbox starts hidden and is shown only by the price watcher
        // below.
        updatePriceCheck.setVisibility(View.GONE);
        // Read once here, so the comparison below always uses the product price as it was when the
        // screen opened.
        final double defaultPrice = ProductUtils.getSellPrice("" + productId);
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The checkbox shows only for a positive price that differs from defaultPrice;
                // with a stored price of 5,000, typing 6,000 shows it, and typing 5,000 again or
                // clearing the field hides it. Because this watcher is attached before loadOutput,
                // an edited output whose price differs from the product price shows it right away.
                double newPrice = AppUtils.getDoubleFromView(priceEdit);
                if (newPrice > 0) {
                    if (defaultPrice != AppUtils.getDoubleFromView(priceEdit)) {
                        updatePriceCheck.setVisibility(View.VISIBLE);
                    } else {
                        updatePriceCheck.setVisibility(View.GONE);
                    }
                } else {
                    updatePriceCheck.setVisibility(View.GONE);
                }
            }
        });

        //more info
        hint = OutputData.moreInfoLabel;
        LayoutInflater layoutInflater4 = getLayoutInflater();
        View v4 = layoutInflater4.inflate(R.layout.custom_edit_text, null);
        infoEdit = v4.findViewById(R.id.edt);
        desc = v4.findViewById(R.id.txtDesc);
        infoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        infoEdit.setHint(hint);
        desc.setText(hint);
        formHelper.bindView(this, v4);
        inputBindings.add(new InputBinding(infoEdit, "info"));
        fieldContainer.addView(v4);


        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.output_date));
        // Picked dates go through setDateText; the time part of this view is hidden so it shows
        // only the date.
        dateView.setTimeVisible(false).setExtraText(AppUtils.getPersianDateTime()).setDateListener((mode, text, extraText) -> setDateText(mode, text, extraText));
        dateView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        dateView.setText(AppUtils.getPersianDateString());
        dateView.hideClearIcon();
        // The binding holds the view's own TextView, so whatever text it displays is the value
        // saved to output_date.
        inputBindings.add(new InputBinding(dateView.getTextView(), "output_date"));
        fieldContainer.addView(dateView);


        timeView = new MyCustomDateView(this);
        timeView.setHintAndDescText(getString(R.string.output_time));
        timeView.setDateVisible(false).setExtraText(AppUtils.getPersianDateTime()).setDateListener((mode, text, extraText) -> setTimeText(mode, text, extraText));
        timeView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        timeView.setText(AppUtils.getCurrentTime());
        timeView.hideClearIcon();
        inputBindings.add(new InputBinding(timeView.getTextView(), "output_time"));
        fieldContainer.addView(timeView);

        TextView titleView = findViewById(R.id.txtTitleBottom);
        // Recomputes price times amount after every change of either field; 2,500 with an amount
        // of 3 shows 7,500 followed by the currency in the bottom title.
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                double sum = AppUtils.getDoubleFromView(priceEdit) * AppUtils.getDoubleFromView(amountEdit);
                titleView.setText(getString(R.string.sum4) + G.getNumberFormat().format(sum) + " " + G.getCurrency());
            }
        };
        amountEdit.addTextChangedListener(tw);
        priceEdit.addTextChangedListener(tw);

        // Runs after all fixed fields and watchers exist, so its setText calls fill the form and
        // also refresh the total and the price checkbox.
        if (editMode) {
            loadOutput();
        }

        // Extra columns come after loadOutput; addField reads each stored value itself in edit
        // mode.
        addExtraColumns();

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    /**
     * Goes through every column of the output table and, for each, reads the row with id = 0 to
     * get that column's label text. If that row is missing, the loop body never runs and no field
     * is added; addField itself decides which columns get a field.
     */
    void addExtraColumns() {
        Cursor cursor0 = G.getDatabase().rawQuery("SELECT * FROM output", null);
        for (int i = 0; i < cursor0.getColumnNames().length; i++) {
            String columnName = cursor0.getColumnNames()[i];
            //query table to extract string from cursor
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE id = 0", null);
            while (cursor.moveToNext()) {
                addField(AppUtils.getStringColumn(cursor, columnName), columnName);
            }
            cursor.close();
        }
        cursor0.close();
    }


    /**
     * A null text leaves the date unchanged; mode and extraText are ignored.
     */
    private void setDateText(int mode, String text, String extraText) {
        if (text != null) {
            dateView.setText(text);
        }
    }


    /**
     * The null check is on text, but the time view is set from extraText.
     */
    private void setTimeText(int mode, String text, String extraText) {
        if (text != null) {
            timeView.setText(extraText);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img:
                // The picker opens only when the image permissions are granted; the chosen image
                // returns through onActivityResult.
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    PopupDialogs.showImportImagePopup(this);
                }
                break;
            case R.id.fab:
                if (editMode) {
                    saveEditedOutput();
                } else {
                    saveNewOutput();
                }
                break;
            case R.id.txtRight:
                showBottomSheet();

                break;
        }
    }


    /**
     * The parameter shadows the field, so it is compared with this.modeAdd and this.modeEdit.
     * checkStock is cleared before the retry, otherwise the same save would fail the same check
     * and reopen this dialog.
     */
    private void onStockDialogYes(int modeAdd, Dialog dialog, View v) {
        checkStock = false;
        if (modeAdd == this.modeAdd) {
            saveNewOutput();
        } else if (modeAdd == this.modeEdit) {
            saveEditedOutput();
        }
        dialog.dismiss();

    }


    /**
     * Bottom sheet with actions to add a new output column or open the field editor.
     */
    void showBottomSheet() {
        BottomSheetBuilder bottomSheet = new BottomSheetBuilder(this);
        View vParams = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView ivFab = vParams.findViewById(R.id.imgFab);
        TextView txtFab = vParams.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.ic_output));

        new ImageLoader().loadImage(getActivity(), "output_" + outputId, ivFab, lastEditDate);

        vParams.findViewById(R.id.lyt_add_field).setOnClickListener(view -> ActivityAddOrEditOutput.this.onAddFieldClick(bottomSheet, view));

        vParams.findViewById(R.id.lyt_edit).setOnClickListener(view -> ActivityAddOrEditOutput.this.onEditFieldClick(bottomSheet, view));

        // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so the sheet is sized to its
        // content.
        bottomSheet.setStyle(2)
                .setContentView(vParams)
                .setHeight(-2)
                .setCancelable(true).setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) vParams);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The add-field dialog opens only with base permissions. The pending flag makes
     * onWindowFocusChanged call addLastColumnField once focus returns, which adds the new column
     * to this form. The sheet is dismissed either way.
     */
    private void onAddFieldClick(BottomSheetBuilder bottomSheet, View view) {
        boolean flag = AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode);
        if (flag) {
            PopupDialogs.showAddFieldPopup(getActivity(), "output");
            pendingColumnRefresh = true;
        }
        bottomSheet.dismiss();
    }

    private void onEditFieldClick(BottomSheetBuilder bottomSheet, View view) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        bottomSheet.dismiss();
    }

    /**
     * Reads the output row into the form. If several rows match, the last one wins; if none match,
     * counts stay 0 and texts stay empty. Outputs linked to a customer purchase close the screen
     * before any field is filled.
     */
    void loadOutput() {
        if (outputId == 0) {
            AppUtils.showToastRes(R.string.output_not_found);
            finish();
            return;
        }

        double priceD = 0;
        Cursor cursor = G.getDatabase().rawQuery("select * from output where output_id = '" + outputId + "' ;", null);
        String sellInfo = "", sellDate = "", sellTime = "", customer_id_buy = "";
        while (cursor.moveToNext()) {
            outputCount = AppUtils.getDoubleColumn(cursor, "output_count");
            priceD = AppUtils.getDoubleColumn(cursor, "sell_price");
            sellInfo = AppUtils.getStringColumn(cursor, "info");
            sellDate = AppUtils.getStringColumn(cursor, "output_date");
            sellTime = AppUtils.getStringColumn(cursor, "output_time");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            customer_id_buy = AppUtils.getStringColumn(cursor, "customer_buy_id");
        }
        cursor.close();

        ImageLoader loader = new ImageLoader();
        loader.loadImage(this, "output_" + outputId, imageView, lastEditDate);

        // Example: a stored price of 2,000 and count 3 give totalSum 6,000.
        totalSum = priceD * outputCount;

        // outputs already tied to a customer purchase cannot be edited here
        if (customer_id_buy != null && customer_id_buy.length() > 0 && !customer_id_buy.equals("0")) {
            AppUtils.showToastWithDuration(getString(R.string.output_edit_44), Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Values are written in G's number format, and the saves parse them back with
        // AppUtils.getDoubleFromView, so both must use the same format.
        amountEdit.setText("" + G.getNumberFormat().format(outputCount));
        priceEdit.setText("" + G.getNumberFormat().format(priceD));
        infoEdit.setText("" + sellInfo);
        dateView.setText("" + sellDate);
        timeView.setText("" + sellTime);

    }


    /**
     * Steps run in this order: the double-save guard, permissions, a non-empty amount, the stock
     * check on the amount change, then the writes. saving is set only after validation, so a
     * rejected attempt can be retried.
     */
    void saveEditedOutput() {
        if (saving) {
            return;
        }
        boolean flag;

        flag = AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        if (!flag) {
            return;
        }

        if (amountEdit.getText().toString().length() < 1) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(animation);
            AppUtils.showToastRes(R.string.output_amount_cant_empty);
            return;
        }
        if (checkStock) {
            // Only the change in amount is checked against inventory: from 4 to 10 is +6, which
            // fails against an inventory of 5 and opens the dialog. Lowering the amount gives a
            // negative change.
            if (AppUtils.addDecimals(AppUtils.getDoubleFromView(amountEdit), -outputCount) > ProductUtils.getStock("" + productId)) {
                showNoInventoryDialog(modeEdit);
                return;
            }
        }


        saving = true;

        // The product's sell price changes only when the box is ticked and the new price is
        // positive and different.
        if (updatePriceCheck.isChecked()) {
            double newPrice = AppUtils.getDoubleFromView(priceEdit);
            double currentPrice = ProductUtils.getSellPrice("" + productId);
            if (newPrice > 0 && currentPrice != newPrice) {
                ProductUtils.updateSellPrice("" + productId, newPrice, true);
            }
        }

        // Every bound field, including extra columns, is written as text into the existing row
        // matched by output_id.
        ArrayList<NameValueItem> itemList = new ArrayList<>();
        for (InputBinding binding : inputBindings) {
            itemList.add(new NameValueItem(binding.columnName, "" + AppUtils.getTextViewNumber(binding.view)));
        }
        RecordWriter.updateRecordById("output", itemList, new NameValueItem("output_id", outputId + ""), true);

        //update output in product
        double output = AppUtils.addThreeDecimals(AppUtils.getDoubleFromView(amountEdit), -outputCount, ProductUtils.getOutputTotal("" + productId));
        ArrayList<NameValueItem> productInsert = new ArrayList<>();
        productInsert.add(new NameValueItem("output", "" + output));
        RecordWriter.updateRecordById("product", productInsert, new NameValueItem("product_id", "" + productId), false);
        try {
            // An image is written only if one was picked; a failed write shows an error, but the
            // records are already saved and the screen still closes.
            if (selectedImage != null) {
                AppUtils.saveBitmapJpeg(selectedImage, G.getInventoryDir(), "output_" + outputId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        finish();
        AppUtils.showToastRes(R.string.output_edited);
    }


    /**
     * Same order as saveEditedOutput, except that the full amount, not a change, is checked
     * against inventory and a new row is inserted.
     */
    void saveNewOutput() {
        if (saving) {
            return;
        }

        boolean flag = AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        if (!flag) {
            return;
        }
        if (amountEdit.getText().toString().length() < 1) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(animation);
            AppUtils.showToastRes(R.string.amount_of_product_cant_empty);
            return;
        }

        if (checkStock) {
            // With an inventory of 5, an amount of 6 opens the dialog; an amount of exactly 5
            // passes.
            if (AppUtils.getDoubleFromView(amountEdit) > ProductUtils.getStock("" + productId)) {
                showNoInventoryDialog(modeAdd);
                return;
            }
        }


        saving = true;

        if (updatePriceCheck.isChecked()) {
            double newPrice = AppUtils.getDoubleFromView(priceEdit);
            double currentPrice = ProductUtils.getSellPrice("" + productId);
            if (newPrice > 0 && currentPrice != newPrice) {
                ProductUtils.updateSellPrice("" + productId, newPrice, true);
            }
        }

        ArrayList<NameValueItem> itemList = new ArrayList<>();
        for (InputBinding binding : inputBindings) {
            itemList.add(new NameValueItem("" + binding.columnName, "" + AppUtils.getTextViewNumber(binding.view)));
        }
        // product_id links the new row to its product; the product name field has no binding, so
        // this is the only product reference written.
        itemList.add(new NameValueItem("product_id", "" + productId));
        RecordWriter.insertRecord("output", itemList, true);

        double countOutput = AppUtils.getDoubleFromView(amountEdit);

        // The product's output total only grows for a positive count; a zero count still inserts
        // the output row but leaves the total unchanged.
        if (countOutput > 0) {
            ArrayList<NameValueItem> productInsert = new ArrayList<>();
            productInsert.add(new NameValueItem("output", "" + (countOutput + ProductUtils.getOutputTotal("" + productId))));
            RecordWriter.updateRecordById("product", productInsert, new NameValueItem("product_id", "" + productId), false);
        }


        // The new row's id is read after the insert and used to name the image file.
        String last_id = OutputData.lastOutputId();
        try {
            if (selectedImage != null) {
                AppUtils.saveBitmapJpeg(selectedImage, G.getInventoryDir(), "output_" + last_id + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.new_output_added);
        finish();


    }

    /**
     * Treats the last column of the output table as the one just added and returns at once if a
     * binding for it already exists, so regaining focus twice cannot add a duplicate field. Its
     * label comes from the id = 0 row, and is empty if that row is missing.
     */
    public void addLastColumnField() {
        Cursor cursor0 = G.getDatabase().rawQuery("SELECT * FROM output", null);
        String columnName = cursor0.getColumnNames()[cursor0.getColumnNames().length - 1];
        for (InputBinding sv : inputBindings) {
            if (sv.columnName.equals(columnName)) {
                cursor0.close();
                return;
            }
        }

        //query table to extract string from cursor
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE id = 0", null);
        String text = "";
        while (cursor.moveToNext()) {
            text = AppUtils.getStringColumn(cursor, columnName);
        }
        cursor.close();

        addField(text, columnName);

        cursor0.close();


        // Fonts are reapplied so the newly added field matches the rest.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 crops the fixed camera file POST_IMAGE.jpg, reached through the app's
        // FileProvider authority, into the cache file CROP_IMAGE.jpg, square and at most 400×400.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                File file1 = new File(G.tempDir
                        , "POST_IMAGE.jpg");
                Uri u = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file1);
                File file2 = new File(this.getCacheDir(), "CROP_IMAGE.jpg");
                Uri i = Uri.fromFile(file2);

                UCrop u1 = UCrop.of(u, i);
                u1.withAspectRatio(1, 1);
                u1.withMaxResultSize(400, 400);
                u1.start(this);
            }
        } else if (requestCode == 2) {

            // Request 2 crops the file named by the "picturePath" extra, with the same square
            // 400×400 limits and the same cache output.
            if (resultCode == Activity.RESULT_OK) {
                String picturePath = data.getStringExtra("picturePath");
                File file1 = new File(picturePath);
                Uri u = Uri.fromFile(file1);
                File file2 = new File(this.getCacheDir(), "CROP_IMAGE.jpg");
                Uri i = Uri.fromFile(file2);

                UCrop u1 = UCrop.of(u, i);
                u1.withAspectRatio(1, 1);
                u1.withMaxResultSize(400, 400);
                u1.start(this);
            }
        } else {
            // A finished crop is decoded into selectedImage and shown at once, but it reaches disk
            // only on save; an IOException is logged and leaves the previous image in place.
            if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
                Uri resultUri = UCrop.getOutput(data);
                try {
                    InputFieldBuilder.userTyping = true;
                    resetFieldFlag = true;
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    selectedImage = bitmap;
                    imageView.setImageBitmap(selectedImage);

                } catch (IOException err) {
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), err);
                }
            }
        }
    }

    /**
     * Runs each time the window gains focus, such as after a dialog or another activity closes,
     * and handles the pending column refresh once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (pendingColumnRefresh) {
                addLastColumnField();
                pendingColumnRefresh = false;
            }
        }

        if (hasFocus && resetFieldFlag) {
            InputFieldBuilder.userTyping = false;
            resetFieldFlag = false;
        }

    }


    /**
     * The dialog is shown only if the activity isn't finishing. "Yes" retries the save for the
     * given mode with the stock check off; "No" or a touch outside just closes it.
     */
    void showNoInventoryDialog(int modeAdd) {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog diag = new Dialog(this);
        diag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        diag.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View v = layoutInflater.inflate(R.layout.popup, null);
        diag.setContentView(v);
        diag.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            diag.show();

        AppUtils.applyFontsRecursive((ViewGroup) v);
        TextView txtTitle = v.findViewById(R.id.txtTitle);
        TextView txtDesc = v.findViewById(R.id.txtDesc);
        TextView txtYes = v.findViewById(R.id.txtYes);
        TextView txtNo = v.findViewById(R.id.txtNo);
        txtTitle.setText(getString(R.string.product_no_inventory_title));
        txtDesc.setText(getString(R.string.product_no_inventory_desc));
        txtYes.setText(getString(R.string.yes_apply));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(view -> ActivityAddOrEditOutput.this.onStockDialogYes(modeAdd, diag, view));
        txtNo.setOnClickListener(view -> ActivityAddOrEditOutput.dismissDialog(diag, view));
    }


    /**
     * Only columns whose names contain TEXT, PHONE or PRICE get a field, and hidden columns are
     * skipped; content is used as both hint and label.
     */
    void addField(String content, String columnName) {
        // only user-defined columns of these kinds get an input field
        if (columnName.contains("TEXT") || columnName.contains("PHONE") || columnName.contains("PRICE")) {

        } else {
            return;
        }

        if (HiddenColumnsTable.loadHiddenColumns().contains(columnName)) {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();

        View v = layoutInflater.inflate(R.layout.custom_edit_text, null);
        TextView txtDesc = v.findViewById(R.id.txtDesc);
        EditText edtAnswer = v.findViewById(R.id.edt);
        edtAnswer.setSingleLine();
        final InputBinding sv = new InputBinding(edtAnswer, columnName);
        inputBindings.add(sv);

        // Keywords are tested in the order TEXT, PHONE, PRICE, so a column whose name holds both
        // TEXT and PRICE gets plain text input.
        if (columnName.contains("TEXT")) {
            edtAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edtAnswer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (columnName.contains("PHONE")) {
            edtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtAnswer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (columnName.contains("PRICE")) {
            edtAnswer.setInputType(InputConstants.priceInputType);
            edtAnswer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), v);
        }
        edtAnswer.setHint(content);
        formHelper.bindView(getActivity(), v);

        txtDesc.setText(content);


        // In edit mode the field is filled from the stored row; PRICE values are parsed and
        // reformatted so they show in the same number format as the price field.
        if (editMode) {
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE output_id = " + outputId + ";", null);
            String exValue = "";
            if (cursor.moveToFirst()) {
                exValue = AppUtils.getStringColumn(cursor, columnName);
            }
            cursor.close();


            if (columnName.contains("PRICE")) {
                double exVal = AppUtils.parseDoubleNormalized(exValue);
                edtAnswer.setText("" + G.getNumberFormat().format(exVal));
            } else {
                edtAnswer.setText(exValue);
            }

        }


        fieldContainer.addView(v);
    }

    /**
     * Pairs a displayed view with the table column its text is saved to; both save methods read
     * the view's current text.
     */
    static class InputBinding {
        String columnName;
        TextView view;

        InputBinding(TextView view, String columnName) {
            this.view = view;
            this.columnName = columnName;
        }
    }
}
