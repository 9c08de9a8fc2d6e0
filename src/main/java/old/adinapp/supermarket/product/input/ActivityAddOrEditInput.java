/*
 * Records an input entry for one product (an amount, a buy price, a note, a date and a time), or
 * edits an existing entry, and then adds the amount to the product row's "input" column. onCreate
 * reads the intent extras, runs the marketer permission check, builds the fixed fields and any
 * extra user columns, and in edit mode fills them from the stored row. Each editable view is
 * paired with its column name in fields, so saving only has to walk that list into a RecordWriter
 * call. A picked image is cropped through UCrop into photo and is written to disk only when the
 * entry is saved.
 */
package old.adinapp.supermarket.product.input;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class ActivityAddOrEditInput extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Pairs a view with the input-table column it is saved to. The save methods turn every entry
     * into a column/value pair, so the order and keys in fields decide which columns get written.
     */
    static class InputField {
        TextView view;
        String key;
        InputField(TextView view, String key) {
            this.view = view;
            this.key = key;
        }
    }

    LinearLayout container;
    InputFieldBuilder formBuilder;

    EditText amountEdit, priceEdit, infoEdit, nameEdit;
    TextView menuButton;

    MyCustomDateView dateView, timeView;
    PersianCalendar calendar;

    /**
     * Set when the add-field popup is opened from the bottom sheet. The next time the window
     * regains focus, onWindowFocusChanged uses it to call refreshLastField once so the new column
     * appears.
     */
    boolean photoPending;
    /**
     * productId links the entry to its product row, and inputId is the entry's own input_id. A
     * missing extra gives 0 for both, and 0 for inputId in edit mode closes the screen.
     */
    long productId = 0, inputId;
    ArrayList<InputField> fields = new ArrayList<>();
    Bitmap photo;
    CircleImageView photoView;
    /**
     * inputAmount keeps the amount the entry had when it was loaded, so saveEditedInput can take
     * the old amount out of the product total before adding the new one.
     */
    double inputAmount = 0, totalPrice = 0;
    /**
     * saving is set once validation passes and is never cleared, because both save paths end with
     * finish(). A second tap on the save button during a save therefore does nothing.
     */
    boolean editMode, saving = false , cropPending = false;
    String productName;
    CheckBox updatePriceCheck;
    /**
     * The stored row's last_edit_date, passed to ImageLoader with the image name. It stays 0 for a
     * new entry.
     */
    long lastEditDate = 0;

    /**
     * Date-picker callback. Only the chosen date string is used, and a null date leaves the
     * current text unchanged.
     */
    private void setDateText(int type, String persianDate, String time) {
        if (persianDate != null) dateView.setText(persianDate);
    }

    /**
     * Time-picker callback. It shows timeText, but only when dateText is non-null.
     */
    private void setTimeText(int type, String dateText, String timeText) {
        if (dateText != null) timeView.setText(timeText);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The extras must be read before any view is built, because editMode and inputId decide
        // the title, the permission flag and whether the screen closes early.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);

        editMode = getIntent().getBooleanExtra("editMode", false);
        productId = getIntent().getLongExtra("product_id", 0);
        inputId = getIntent().getLongExtra("input_id", 0);
        productName = getIntent().getStringExtra("product_name");

        if (editMode) {
            title = getString(R.string.edit_input);
            // Edit mode needs a real entry id, so an id of 0 closes the screen before any layout
            // work is done.
            if (inputId == 0) {
                finish();
                AppUtils.showToastRes(R.string.input_not_found);
                return;
            }

        } else title = getString(R.string.insert_new_input);

        // Marketer accounts are checked against the edit flag when editing and the new flag when
        // inserting. On denial, ActivityListProduct.ready is cleared before finishing, and it is
        // set true only when the screen goes on to build.
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_IN_OUT_PRICE) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityListProduct.ready = false;
                    finish();
                    return;
                }
            } else if (AccountManager.isMarketer(getActivity())) {
                if (PermissionFlags.getPermissionState(PermissionFlags.ADD_IN_OUT_PRICE) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityListProduct.ready = false;
                    finish();
                    return;
                }
            }
        }
        ActivityListProduct.ready = true;
        calendar = new PersianCalendar();
        container = (LinearLayout) findViewById(R.id.lytAll);
        menuButton = (TextView) findViewById(R.id.txtRight);
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);

        // Shared builder for the amount, info and dynamic fields, with number formatting turned
        // off. The price fields each get their own builder with formatting on.
        formBuilder = new InputFieldBuilder().setFormatEnabled(false);

        View photoViewBack = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        photoView = (CircleImageView) photoViewBack.findViewById(R.id.img);
        photoView.setOnClickListener(this);
        TextView txtImg = (TextView) photoViewBack.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        container.addView(photoViewBack);

        // name field
        String persianLabel = InputTable.productNameLabel;
        View inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        nameEdit = (EditText) inflate.findViewById(R.id.edt);
        TextView desc_product_name = (TextView) inflate.findViewById(R.id.txtDesc);
        TextView txtClear = (TextView) inflate.findViewById(R.id.txtClear);

        txtClear.setVisibility(View.GONE);

        nameEdit.setHint(persianLabel);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        desc_product_name.setText(persianLabel);
        nameEdit.setEnabled(false);
        // The product name is display only: the field is disabled and is not added to fields, so
        // it is never saved.
        nameEdit.setText(productName + "");
        container.addView(inflate);

        // number of inventory
        String numberInvertoryLabel = getString(R.string.amount_of_input);
        inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        amountEdit = (EditText) inflate.findViewById(R.id.edt);
        TextView desc_amount = (TextView) inflate.findViewById(R.id.txtDesc);
        amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        amountEdit.setInputType(InputConstants.countInputType);
        amountEdit.setHint(numberInvertoryLabel);
        desc_amount.setText(numberInvertoryLabel);
        formBuilder.bindView(this, inflate);
        // The key "input" maps the amount field to the input table's input column. The same number
        // is later added to the product row's input column.
        fields.add(new InputField(amountEdit, "input"));
        container.addView(inflate);

        // buy_price
        String buyPriceLabel = InputTable.buyPriceLabel + getString(R.string.price_of_each2);
        inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        priceEdit = (EditText) inflate.findViewById(R.id.edt);
        TextView desc_price = (TextView) inflate.findViewById(R.id.txtDesc);
        priceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        priceEdit.setInputType(InputConstants.priceInputType);
        priceEdit.setHint(buyPriceLabel);
        desc_price.setText(buyPriceLabel);
        new InputFieldBuilder().setFormatEnabled(true).bindView(this, inflate);
        fields.add(new InputField(priceEdit, "buy_price"));
        container.addView(inflate);

        // A new entry starts with the product's current buy price when it is above zero. In edit
        // mode the price comes from the stored row in loadInput instead.
        if (editMode == false) {
            String pid = "" + productId;
            double price = ProductUtils.getBuyPrice(pid);
            if (price > 0)
                priceEdit.setText(G.getNumberFormat().format(price));
        }

        // The _10sdp dimension in pixels divided by screen density. For example, 30 px at density
        // 3 gives 10, which setMargins then applies as pixels.
        int __10sdp = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
        updatePriceCheck = new CheckBox(this);
        updatePriceCheck.setTypeface(G.fontLight);
        updatePriceCheck.applyStyle(R.style.checkBox);
        updatePriceCheck.setText(R.string.update_product_price);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(__10sdp, __10sdp, __10sdp, 0);
        updatePriceCheck.setLayoutParams(params);
        container.addView(updatePriceCheck);
        // The update-price checkbox stays hidden until the price watcher finds an entered price
        // that differs from the product's stored buy price.
        updatePriceCheck.setVisibility(View.GONE);

        // The product's buy price, read once when the screen is built. The watcher compares
        // against this snapshot, so a price changed elsewhere meanwhile is not seen.
        final double PRICE = ProductUtils.getBuyPrice("" + productId);

        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The checkbox is shown only for a positive price that differs from the snapshot.
                // With a stored 1200, typing 1500 shows it, typing 1200 hides it, and clearing the
                // field (0) hides it.
                double inputValue = AppUtils.getDoubleFromView(priceEdit);

                if (inputValue > 0) {
                    if (PRICE != AppUtils.getDoubleFromView(priceEdit)) {
                        updatePriceCheck.setVisibility(View.VISIBLE);
                    } else {
                        updatePriceCheck.setVisibility(View.GONE);
                    }
                } else {
                    updatePriceCheck.setVisibility(View.GONE);
                }
            }
        });

        String moreInfoLabel = InputTable.moreInfoLabel;
        inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        infoEdit = (EditText) inflate.findViewById(R.id.edt);
        TextView desc_info = (TextView) inflate.findViewById(R.id.txtDesc);
        infoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        infoEdit.setHint(moreInfoLabel);
        desc_info.setText(moreInfoLabel);
        formBuilder.bindView(this, inflate);
        fields.add(new InputField(infoEdit, "info"));
        container.addView(inflate);

        // input date
        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.inpute_date));
        dateView.setTimeVisible(false)
                .setExtraText(AppUtils.getPersianDateTime())
                .setDateListener((type, date, currentPersianDateTime) -> {
                    setDateText(type, date, currentPersianDateTime); });
        dateView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        dateView.setText(AppUtils.getPersianDateString());
        dateView.hideClearIcon();
        // For the date and time pickers the inner TextView is what gets stored, so the save loops
        // read whatever text the picker currently shows.
        fields.add(new InputField(dateView.getTextView(), "input_date"));
        container.addView(dateView);

        // input time
        timeView = new MyCustomDateView(this);
        timeView.setHintAndDescText(getString(R.string.input_time));
        timeView.setDateVisible(false)
                .setExtraText(AppUtils.getPersianDateTime())
                .setDateListener((type, date, currentPersianDateTime) -> {
                    setTimeText(type, date, currentPersianDateTime); });
        timeView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        timeView.setText(AppUtils.getCurrentTime());
        timeView.hideClearIcon();
        fields.add(new InputField(timeView.getTextView(), "input_time"));
        container.addView(timeView);

        final TextView sumView = (TextView) findViewById(R.id.txtTitleBottom);
        // Keeps the bottom total equal to price times amount. For example, price 2,000 and amount
        // 3 shows 6,000 with the currency. The same watcher is attached to both fields so either
        // edit refreshes it.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                double amount = AppUtils.getDoubleFromView(priceEdit);
                double sum = amount * AppUtils.getDoubleFromView(amountEdit);
                sumView.setText(getString(R.string.sum) + " : " + G.getNumberFormat().format(sum) + " " + G.getCurrency());
            }
        };
        amountEdit.addTextChangedListener(watcher);
        priceEdit.addTextChangedListener(watcher);

        // loadInput runs after both watchers are attached, so setting the stored amount and price
        // also fills in the total and the checkbox state.
        if (editMode) {
            loadInput();
        }

        // Extra columns are added after the fixed ones, so their views come below the date and
        // time fields and their InputField entries follow the fixed ones.
        loadDynamicFields();
        AppUtils.applyFontsRecursive((ViewGroup)getWindow().getDecorView());
    }

    /**
     * Walks every column name of the input table and offers each one to addDynamicField with its
     * display name. addDynamicField discards columns that are not TEXT, PHONE or PRICE, or that
     * are hidden. The first query only supplies column names, and its rows are never read.
     */
    void loadDynamicFields() {
        String query = "SELECT * FROM input";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String columns[] = cursor.getColumnNames();
        for (String key: columns) {
            String command = "SELECT * FROM input WHERE id = 0";
            Cursor cursor2 = G.getDatabase().rawQuery(command, null);
            // the row with id 0 holds the display names of the columns
            while (cursor2.moveToNext())
                addDynamicField(AppUtils.getStringColumn(cursor2, key), key);
            cursor2.close();
        }
        cursor.close();
    }

    /**
     * Inserts a new entry. The order matters: validation, then the optional product price update,
     * then the entry insert, then the product total, and last the image, whose file name comes
     * from the id of the row just inserted.
     */
    void saveNewInput() {
        if (saving) return;
        // A failed permission check or an empty amount returns before saving is set, so the user
        // can fix it and tap again.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) return;
        if (amountEdit.getText().toString().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.amount_of_product_cant_empty);
            return;
        }

        saving = true;

        // update price
        if (updatePriceCheck.isChecked()) {
            final double newPrice = AppUtils.getDoubleFromView(priceEdit);
            final double currentPrice = ProductUtils.getBuyPrice("" + productId);
            if (newPrice > 0) {
                if (currentPrice != newPrice) {
                    ProductUtils.updateBuyPrice("" + productId, newPrice, true);
                }
            }
        }

        // Builds one column/value pair per entry in fields, including dynamic ones, and then adds
        // product_id so the entry is tied to its product.
        ArrayList<NameValueItem> productArray = new ArrayList<>();
        for (InputField field : fields) {
            productArray.add(new NameValueItem("" + field.key, "" + AppUtils.getTextViewNumber(field.view)));
        }
        productArray.add(new NameValueItem("product_id", "" + productId));
        RecordWriter.insertRecord("input", productArray, true);

        double amount = AppUtils.getDoubleFromView(amountEdit);
        // A zero or negative amount leaves the product row untouched. Otherwise the product's
        // input column becomes the new amount plus the value getInputTotal returns. For example,
        // 50 stored plus 10 entered writes 60.
        if (amount > 0) { // zakhireye tedâde kayye dar jadvale mahsulat

            ArrayList<NameValueItem> _values = new ArrayList<>();
            double inv = ProductUtils.getInputTotal("" + productId);
            _values.add(new NameValueItem("input", "" + (amount + inv)));
            RecordWriter.updateRecordById("product",
                    _values, new NameValueItem("product_id", "" + productId), false);
        }

        // Read after insertRecord so the id belongs to the row just written. The image is then
        // saved as input_<id>.jpg, the name ImageLoader later looks up.
        String maxId = InputTable.lastInputId();
        try {
            if (photo != null) {
                String directory = G.getInventoryDir();
                AppUtils.saveBitmapJpeg(photo, directory, "input_" + maxId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        AppUtils.showToastRes(R.string.new_input_inserted);
        finish();
    }

    /**
     * Same flow as saveNewInput, except the existing row is updated by input_id and the product
     * total is corrected by the difference from the old amount.
     */
    void saveEditedInput() {
        if (saving) return;
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) return;
        if (amountEdit.getText().toString().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(shake);
            AppUtils.showToastRes(R.string.amount_of_product_cant_empty);
            return;
        }

        saving = true;

        // update price
        if (updatePriceCheck.isChecked()) {
            final double newPrice = AppUtils.getDoubleFromView(priceEdit);
            final double currentPrice = ProductUtils.getBuyPrice("" + productId);
            if (newPrice > 0) {
                if (currentPrice != newPrice) {
                    ProductUtils.updateBuyPrice("" + productId, newPrice, true);
                }
            }
        }

        ArrayList<NameValueItem> productArray = new ArrayList<>();
        for (InputField field : fields) {
            productArray.add(new NameValueItem(field.key, "" + AppUtils.getTextViewNumber(field.view)));
        }

        // Only the fields' columns are updated; product_id is not resent, so the entry stays tied
        // to the same product.
        RecordWriter.updateRecordById("input", productArray, new NameValueItem("input_id", "" + inputId), true);

        // The stored total is shifted by new minus old amount through addThreeDecimals. Unlike the
        // insert path, this runs even when the new amount is zero. For example, total 50, old
        // entry 10, new 12 writes 52.
        ArrayList<NameValueItem> _values = new ArrayList<>();
        double inv = ProductUtils.getInputTotal("" + productId);
        double newAmount = AppUtils.getDoubleFromView(amountEdit);
        double deltaAmount = -inputAmount;
        inv = AppUtils.addThreeDecimals(inv, newAmount, deltaAmount);
        _values.add(new NameValueItem("input", "" + inv));
        RecordWriter.updateRecordById("product",
                _values, new NameValueItem("product_id", "" + productId), false);

        try {
            if (photo != null) {
                String directory = G.getInventoryDir();
                // An edited image overwrites the file named after the existing inputId.
                AppUtils.saveBitmapJpeg(photo, directory, "input_" + inputId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
        AppUtils.showToastRes(R.string.input_edited);
        finish();
    }

    /**
     * Called after a column may have been added through the add-field popup. It assumes the new
     * column is the last one in the input table. If that column is already in fields it stops;
     * otherwise it reads the column's display name from the id 0 row and offers it to
     * addDynamicField.
     */
    public void refreshLastField() {
        // update columns
        String query = "SELECT * FROM input";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String columns[] = cursor.getColumnNames();
        // Takes the last column name. This relies on new columns being appended at the end of the
        // table.
        String lastColumn = columns[columns.length - 1];
        for (InputField field : fields) {
            if (field.key.equals(lastColumn)) {
                cursor.close();
                return;
            }
        }

        String command = "SELECT * FROM input WHERE id = 0";
        Cursor cursor2 = G.getDatabase().rawQuery(command, null);
        // If no id 0 row exists, the display name stays empty and the field is added with a blank
        // hint and label.
        String value = "";
        while (cursor2.moveToNext())
            value = AppUtils.getStringColumn(cursor2, lastColumn);
        cursor2.close();

        // check if not hidden then add it
        addDynamicField(value, lastColumn);
        cursor.close();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both this branch and the next one feed a source image into UCrop. This one uses
        // POST_IMAGE.jpg in the temp directory through the app's ".provider" FileProvider
        // authority, and the next uses the picturePath extra. Both crop to a square of at most
        // 400×400 into CROP_IMAGE.jpg in the cache directory.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new File(G.tempDir, "POST_IMAGE.jpg");
            Context context = G.getAppContext();
            Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            Uri photoURI2 = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(photoURI, photoURI2);
            uCrop.withAspectRatio(1,1);
            uCrop.withMaxResultSize(400,400);
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("picturePath");
            Uri photoURI = Uri.fromFile(new File(picturePath));
            Uri photoURI2 = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(photoURI, photoURI2);
            uCrop.withAspectRatio(1,1);
            uCrop.withMaxResultSize(400,400);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The cropped bitmap is kept in memory and shown as a preview. It reaches disk only
            // when the entry is saved, so leaving without saving drops it.
            final Uri resultUri = UCrop.getOutput(data);
            try {
                // Sets the shared InputFieldBuilder.userTyping flag. onWindowFocusChanged clears
                // it only when cropPending is set.
                InputFieldBuilder.userTyping = true;
                cropPending = true;
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                photoView.setImageBitmap(photo);
                Log.i("dsfsdfsd","bitmap_img = " + photo);
            } catch (IOException e) {
                Log.i("dsfsdfsd","e = " + e.getMessage());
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

            case R.id.img:
                if (!AppUtils.checkStoragePermission(this, AppUtils.mode))
                    return;
                PopupDialogs.showImportImagePopup(this);
                break;

            // The save button picks the save path from the intent's editMode extra.
            case R.id.fab:
                if (editMode)
                    saveEditedInput();
                else
                    saveNewInput();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // photoPending makes the refresh happen once per add-field popup. Clearing it afterwards
        // stops later focus changes from querying the table again.
        if (hasFocus && photoPending) {
            refreshLastField();
            photoPending = false;
        }
        if (hasFocus && cropPending) {
            InputFieldBuilder.userTyping = false;
            cropPending = false;
        }
    }

    /**
     * Adds a field for a user-defined column whose name contains TEXT, PHONE or PRICE and is not
     * in the hidden-columns list. The checks run in that order, so a name containing both TEXT and
     * PRICE is treated as text. In edit mode the field is filled from this entry's stored value.
     */
    void addDynamicField(String persianName, String key) {
        if (!key.contains("TEXT") && !key.contains("PHONE") && !key.contains("PRICE"))
            return;

        if (HiddenColumnsTable.loadHiddenColumns().contains(key))
            return;

        View inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView desc_dynamic_field = (TextView) inflate.findViewById(R.id.txtDesc);
        TextView edt_dynamic_field = (EditText) inflate.findViewById(R.id.edt);
        edt_dynamic_field.setSingleLine();
        // Registered in fields before the type-specific setup, so the column is saved even when
        // its stored value is empty.
        fields.add(new InputField(edt_dynamic_field, key));

        if (key.contains("TEXT")) {
            edt_dynamic_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edt_dynamic_field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (key.contains("PHONE")) {
            edt_dynamic_field.setInputType(InputType.TYPE_CLASS_NUMBER);
            edt_dynamic_field.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                    (getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (key.contains("PRICE")) {
            edt_dynamic_field.setInputType(InputConstants.priceInputType);
            edt_dynamic_field.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                    (getResources().getInteger(R.integer.edt_price_max_lenght))});
            // PRICE fields get an extra formatting builder, in addition to the shared formatless
            // one bound below, so their numbers are grouped while typing.
            new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), inflate);
        }

        edt_dynamic_field.setHint(persianName);
        formBuilder.bindView(getActivity(), inflate);
        desc_dynamic_field.setText(persianName);
        // Each dynamic field runs its own query for the entry row. A missing row leaves the value
        // empty, and a PRICE value is parsed with parseDoubleNormalized before being formatted.
        if (editMode) {
            String query = "SELECT * FROM input WHERE input_id = " + inputId + ";";
            Cursor cursor = G.getDatabase().rawQuery(query, null);
            String value = "";
            if (cursor.moveToFirst()) {
                value = AppUtils.getStringColumn(cursor, key);
            }
            cursor.close();
            if (key.contains("PRICE"))
                edt_dynamic_field.setText(G.getNumberFormat().format(AppUtils.parseDoubleNormalized(value)));
            else
                edt_dynamic_field.setText(value);
        }

        container.addView(inflate);
    }

    /**
     * Fills the fixed fields from the stored entry and keeps the old amount in inputAmount. The
     * query skips rows with remove set, so a removed or missing entry leaves amount and price at 0
     * and the text fields blank.
     */
    void loadInput() {
        if (inputId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }
        Cursor cursor = G.getDatabase().rawQuery(
                "select * from input where remove = 0 AND input_id = '" + inputId + "' ;", null);
        String info = "", date = "", time = "";
        double buyPrice = 0;
        String sellerBuyId = "";
        // If several rows match, the last one read wins.
        while (cursor.moveToNext()) {
            inputAmount = AppUtils.getDoubleColumn(cursor, "input");
            buyPrice = AppUtils.getDoubleColumn(cursor, "buy_price");
            info = AppUtils.getStringColumn(cursor, "info");
            date = AppUtils.getStringColumn(cursor, "input_date");
            time = AppUtils.getStringColumn(cursor, "input_time");
            sellerBuyId = AppUtils.getStringColumn(cursor, "seller_buy_id");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();

        ImageLoader loader = new ImageLoader();
        // The stored image is looked up by the name input_<id>, with lastEditDate passed alongside
        // it.
        loader.loadImage(getActivity(), "input_" + inputId, photoView, lastEditDate);

        totalPrice = inputAmount * buyPrice;
        // An entry that has a seller_buy_id other than empty or "0" cannot be edited here. A
        // message is shown and the activity finishes before any field is filled.
        if (sellerBuyId != null && sellerBuyId.length() > 0 && !sellerBuyId.equals("0")) {
            AppUtils.showToastWithDuration(getString(R.string.input_edit_3), 1);
            ActivityAddOrEditInput.super.finish();
            return;
        }
        amountEdit.setText("" + G.getNumberFormat().format(inputAmount));
        priceEdit.setText("" + G.getNumberFormat().format(buyPrice));
        infoEdit.setText("" + info);
        dateView.setText("" + date);
        timeView.setText("" + time);
    }

    /**
     * Builds the menu sheet with the entry's image and two actions, one to add a new input-table
     * column and one to open ActivityEditField. The sheet is closed whichever action is chosen.
     */
    void showBottomSheet() {
        BottomSheetBuilder b = new BottomSheetBuilder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView img = (CircleImageView) dialogLayout.findViewById(R.id.imgFab);
        TextView txtImg = (TextView) dialogLayout.findViewById(R.id.txtFab);
        txtImg.setText(getText(R.string.ic_input));

        ImageLoader loader = new ImageLoader();
        loader.loadImage(getActivity(), "input_" + inputId, img, lastEditDate);

        dialogLayout.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClicked(b, v));
        dialogLayout.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditClicked(b, v));

        b.setStyle(2).setContentView(dialogLayout).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogLayout);
    }

    /**
     * The popup opens only when storage permission is granted, and only then is photoPending set,
     * so refreshLastField runs on the next focus return. Without permission the sheet still
     * closes.
     */
    private void onAddFieldClicked(BottomSheetBuilder b, View v) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "input");
            photoPending = true;
        }
        b.dismiss();
    }

    /**
     * Opens the field-editing screen. The shown code does not rebuild any fields when the user
     * returns from it.
     */
    private void onEditClicked(BottomSheetBuilder b, View v) {
        Intent i = new Intent(getActivity(), ActivityEditField.class);
        startActivity(i);
        b.dismiss();
    }
}
