/*
 * Shows a form for adding a new customer or editing an existing one, and saves it to the local
 * SQLite customer table. onCreate reads the intent extras and checks permissions, then fillForm
 * binds the fixed inputs and loadExtraColumns adds one input for each extra customer column. Every
 * input is registered in the static entries list as a view and column-key pair, and both save
 * paths walk that list to build the row. A photo chosen through the import popup is cropped by
 * UCrop and kept in memory until save, when it is written as a JPEG. The static
 * InputFieldBuilder.userTyping flag tracks edits so that leaving edit mode can offer a save dialog.
 */
package old.adinapp.supermarket.customer.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;

import bottomsheet.BottomSheetBuilder;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.PopupDialogs;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.my_selector.SelectorData;

public class ActivityAddOrEditCustomer extends BaseSupermarketActivity implements View.OnClickListener {
    TextView fabText7;
    CircleImageView photoView;
    LinearLayout container;
    TextView titleText;
    TextView menuText;
    /**
     * Request code for the contact picker; onActivityResult matches it before reading the chosen
     * name and number.
     */
    int pickRequestCode = 98;
    /**
     * Cropped bitmap picked by the user; null until a crop result arrives, and written to disk
     * only by updateCustomer or saveNewCustomer.
     */
    Bitmap photo;
    /**
     * Value matched against the customer_id column; 0 means no extra was passed, which
     * loadCustomer treats as a missing customer.
     */
    long customerId = 0;
    EditText nameEdit, debtEdit, phoneEdit;
    CheckBox gotoBuyCheck;
    InputFieldBuilder formHelper;
    /**
     * Taken from the "editMode" extra; it picks update or insert on the fab, hides the debt row
     * and decides whether back navigation may prompt.
     */
    boolean editMode = false;
    /**
     * Set when the add-field popup is opened, so that the next window focus gain appends the new
     * column's input through addLastColumn.
     */
    boolean refreshOnFocus = false;
    /**
     * last_edit_date of the loaded row, passed to ImageLoader together with the photo name.
     */
    long lastEditDate;
    /**
     * True until the first window focus gain, which resets InputFieldBuilder.userTyping so that text
     * set by fillForm and loadCustomer does not count as a user edit.
     */
    boolean firstFocus = true;

    /**
     * Static, so it is shared by every instance of this activity, and fillForm clears it before
     * registering. Order matters: the name input is registered first and both save methods read
     * entries.get(0) as the name.
     */
    static ArrayList<FieldEntry> entries = new ArrayList<>();

    /**
     * Id string of the customer just inserted, fetched from CustomerData.getLastCustomerId right
     * after the insert.
     */
    String newCustomerId;
    String customerName = "";

    /**
     * Pairs an input view with the customer column key its text is written to on save.
     */
    static class FieldEntry {
        EditText view;
        String key;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_edit_customer);
        container = findViewById(R.id.lytAll);
        fabText7 = findViewById(R.id.txtFab);
        titleText = findViewById(R.id.txtTitleBottom);
        menuText = findViewById(R.id.txtRight);
        photoView = findViewById(R.id.img);
        photoView.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        formHelper = new InputFieldBuilder();
        findViewById(R.id.txtRight).setOnClickListener(this);

        fabText7.setText(getText(R.string.add_user));
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);
        title = getString(R.string.add_new_customer);

        editMode = getIntent().getBooleanExtra("editMode", false);
        customerId = getIntent().getLongExtra("customer_id", 0);
        customerName = getIntent().getStringExtra("customer_name");

        if (editMode) {
            title = getString(R.string.edit_customer);
            fabText7.setText(getText(R.string.ic_save));
        }
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_CUSTOMER) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            } else {
                if (PermissionFlags.getPermissionState(PermissionFlags.ADD_CUSTOMER) == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }
        }
        // The storage permission is asked for here, but the form is built either way; saving asks
        // again. The buy checkbox exists only in add mode, since only saveNewCustomer reads it.
        AppUtils.checkStoragePermission(ActivityAddOrEditCustomer.this, AppUtils.storageRequestCode);
        if (!editMode)
            addBuyCheckBox();
        fillForm();

        SelectorData.clearAll();
        // Fonts are applied after the form and checkbox are in place, so that the added views are
        // covered too.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Binds each included row of the layout by setting its label, hint and length filter, then
     * registers it with its column key. Registration order becomes save order: name, buy (add mode
     * only), phone, address, code_post, info, then any extra columns.
     */
    void fillForm() {
        entries.clear();

        String displayText;
        View include;

        displayText = getString(R.string.customer_name);
        include = findViewById(R.id.txtName);
        nameEdit = include.findViewById(R.id.edt);
        ((TextView) include.findViewById(R.id.txtDesc)).setText(displayText);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nameEdit.setSingleLine();
        nameEdit.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        registerField(nameEdit, "name");

        include = findViewById(R.id.txtAllBuy);
        debtEdit = include.findViewById(R.id.edt);
        TextView debtText = include.findViewById(R.id.txtDesc);

        debtEdit.setInputType(InputConstants.priceInputType);
        // In edit mode the debt row is hidden and never registered, so updates never write a buy
        // value. In add mode its value goes both into the customer row and into an opening
        // customer_buy record.
        if (editMode) {
            include.setVisibility(View.GONE);
        } else {
            registerField(debtEdit, "buy");
            displayText = getString(R.string.previos_debt);
            debtEdit.setHint(displayText);
            debtText.setText(displayText);
            debtEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(getResources().
                            getInteger(R.integer.edt_price_max_lenght))});
            // The debt row gets its own builder with formatting enabled, separate from the shared
            // formHelper field that the other rows use.
            InputFieldBuilder formHelper = new InputFieldBuilder().setFormatEnabled(true);
            formHelper.bindView(getActivity(), include);
        }

        displayText = CustomerData.phoneLabel;
        include = findViewById(R.id.txtPhone);
        phoneEdit = include.findViewById(R.id.edt);
        ((TextView) include.findViewById(R.id.txtDesc)).setText(displayText);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEdit.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        phoneEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getResources().
                        getInteger(R.integer.edt_phone_max_lenght))});
        registerField(phoneEdit, "phone");

        // The second button of the phone row opens the contact picker, which fills both the name
        // and phone inputs.
        TextView txtCodePost = include.findViewById(R.id.txtBtn2);
        txtCodePost.setVisibility(View.VISIBLE);
        txtCodePost.setText(getText(R.string.contact_list));
        txtCodePost.setOnClickListener(this::pickContact);

        displayText = CustomerData.addressLabel;
        include = findViewById(R.id.txtAddress);
        EditText addressEdit = include.findViewById(R.id.edt);
        TextView addressText = include.findViewById(R.id.txtDesc);
        addressText.setText(displayText);
        addressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        addressEdit.setMaxLines(30);
        addressEdit.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        registerField(addressEdit, "address");

        displayText = CustomerData.postalCodeLabel;
        include = findViewById(R.id.txtCodePost);
        EditText codePostEdit = include.findViewById(R.id.edt);
        TextView codePostText = include.findViewById(R.id.txtDesc);
        codePostEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codePostText.setText(displayText);
        codePostEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        codePostEdit.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        registerField(codePostEdit, "code_post");

        displayText = getString(R.string.more_info);
        include = findViewById(R.id.txtInfo);
        EditText infoEdit = include.findViewById(R.id.edt);
        TextView infoText = include.findViewById(R.id.txtDesc);
        infoText.setText(displayText);
        infoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        infoEdit.setMaxLines(30);
        infoEdit.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        registerField(infoEdit, "info");

        // loadCustomer may finish the activity when customerId is 0. Extra columns are added
        // afterwards and read their own stored values inside addDynamicField.
        if (editMode) {
            loadCustomer();
        }
        loadExtraColumns();

        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
    }

    /**
     * Turns the 10sdp dimension from pixels into a dp count and uses that count as a pixel margin.
     * For example, 30 px at density 3.0 gives 10, so the left, top and right margins are 10 px.
     */
    void addBuyCheckBox() {
        Resources r = getResources();

        float pBottom = r.getDimension(R.dimen._10sdp);
        pBottom = pBottom / getActivity().getResources().getDisplayMetrics().density;
        int p = (int) pBottom;

        gotoBuyCheck = new CheckBox(this);
        gotoBuyCheck.setTypeface(G.fontLight);
        gotoBuyCheck.applyStyle(R.style.checkBox);
        gotoBuyCheck.setText(R.string.after_save_customer_goto_buy_page);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(p, p, p, 0);
        gotoBuyCheck.setLayoutParams(params);
        container.addView(gotoBuyCheck);
    }

    /**
     * Only columns whose names contain TEXT, PHONE or PRICE get an input. The match is
     * case-sensitive, so lowercase fixed columns such as name or phone return here and are not
     * added twice.
     */
    void addDynamicField(String displayText, String columnName) {
        if (!columnName.contains("TEXT") &&
                !columnName.contains("PHONE") &&
                !columnName.contains("PRICE"))
            return;

        // Columns listed in the hidden-columns table are skipped, so they are neither shown nor
        // saved.
        List<String> hiddenCols = HiddenColumnsTable.loadHiddenColumns();
        if (hiddenCols.contains(columnName))
            return;

        View include = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        TextView textView = include.findViewById(R.id.txtDesc);
        EditText edittext = include.findViewById(R.id.edt);
        edittext.setSingleLine();
        // Registered before the type is configured, so each extra column is saved in the order it
        // was added to the form.
        registerField(edittext, columnName);

        // The checks run in the order TEXT, PHONE, PRICE, so a name containing both TEXT and PRICE
        // gets text handling with a 200-character limit.
        if (columnName.contains("TEXT")) {
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (columnName.contains("PHONE")) {
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (columnName.contains("PRICE")) {
            edittext.setInputType(InputConstants.priceInputType);
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    getResources().getInteger(R.integer.edt_price_max_lenght))});
            // PRICE inputs get a formatting builder and are then also bound by the shared
            // formHelper below, so two builders are attached to the same row.
            InputFieldBuilder formHelper = new InputFieldBuilder()
                    .setFormatEnabled(true);
            formHelper.bindView(getActivity(), include);
        }

        // Callers pass the value stored in this column of the row with id 0 as displayText, which
        // becomes both the hint and the label.
        edittext.setHint(displayText);
        formHelper.bindView(getActivity(), include);
        textView.setText(displayText);

        // In edit mode the input is filled with this customer's stored value. PRICE values are
        // parsed to a double and shown through G.getNumberFormat, so a stored 1500 appears in the
        // app's number format.
        if (editMode) {
            SQLiteDatabase db = G.getDatabase();
            Cursor cursor1 = db.rawQuery("SELECT * FROM customer WHERE customer_id = " +
                    customerId + ";", null);
            String value = "";
            if (cursor1.moveToFirst())
                value = AppUtils.getStringColumn(cursor1, columnName);
            cursor1.close();
            if (columnName.contains("PRICE")) {
                double d = AppUtils.parseDoubleNormalized(value);
                edittext.setText(G.getNumberFormat().format(d));
            } else {
                edittext.setText(value);
            }
        }
        container.addView(include);
    }

    /**
     * Shows a toast and finishes when no id was passed. The loop keeps the last matching row, and
     * if no row matches, every input is set from the initial empty strings.
     */
    void loadCustomer() {
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }

        String name = "", phone = "", address = "", codePost = "", info = "";
        SQLiteDatabase db = G.getDatabase();
        Cursor cursor = db.rawQuery("select * from customer where customer_id = '" +
                customerId + "' ;", null);
        while (cursor.moveToNext()) {
            name = AppUtils.getStringColumn(cursor, "name");
            phone = AppUtils.getStringColumn(cursor, "phone");
            address = AppUtils.getStringColumn(cursor, "address");
            codePost = AppUtils.getStringColumn(cursor, "code_post");
            info = AppUtils.getStringColumn(cursor, "info");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();
        // The photo is looked up by the name customer_<id>, which is the same name both save
        // methods write.
        new ImageLoader().loadImage(getActivity(), "customer_" +
                customerId, photoView, lastEditDate);
        View include;
        include = findViewById(R.id.txtName);
        ((EditText) include.findViewById(R.id.edt)).setText(name + "");
        include = findViewById(R.id.txtPhone);
        ((EditText) include.findViewById(R.id.edt)).setText(phone + "");
        include = findViewById(R.id.txtAddress);
        ((EditText) include.findViewById(R.id.edt)).setText(address + "");
        include = findViewById(R.id.txtCodePost);
        ((EditText) include.findViewById(R.id.edt)).setText(codePost + "");
        include = findViewById(R.id.txtInfo);
        ((EditText) include.findViewById(R.id.edt)).setText(info + "");
    }

    /**
     * Treats the last name in the SELECT * column order as the newest column. It returns without
     * changes when that column is already registered, so repeated focus gains never add a
     * duplicate input.
     */
    public void addLastColumn() {

        SQLiteDatabase db = G.getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM customer", null);
        String[] columnNames = cursor.getColumnNames();
        String lastCol = columnNames[columnNames.length - 1];

        for (FieldEntry e : entries)
            if (e.key.equals(lastCol)) {
                cursor.close();
                return;
            }

        // The label comes from the row with id 0. If no such row exists, s stays empty and
        // addDynamicField gets an empty label.
        Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM customer " +
                "WHERE id = 0", null);
        String s = "";
        while (cursor1.moveToNext()) {
            s = AppUtils.getStringColumn(cursor1, lastCol);
        }
        cursor1.close();
        addDynamicField(s, lastCol);
        cursor.close();
        // Fonts are applied again because the new input was inflated after onCreate's pass.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Yes in the exit dialog saves through updateCustomer, which finishes on success but keeps the
     * activity open when the name is empty.
     */
    private void onSaveDialogYes(Dialog dialog, View v) {
        dialog.dismiss();
        updateCustomer();
    }

    /**
     * No in the exit dialog leaves without saving.
     */
    private void onSaveDialogNo(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * For each column of the customer table, it queries the row with id 0 and hands that row's
     * value for the column to addDynamicField as the label. If no row has id 0, no extra inputs
     * are created; filtering by column name happens inside addDynamicField.
     */
    void loadExtraColumns() {
        SQLiteDatabase db = G.getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM customer", null);
        for (String colName : cursor.getColumnNames()) {
            Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM customer " +
                    "WHERE id = 0", null);
            while (cursor1.moveToNext()) {
                addDynamicField(AppUtils.getStringColumn
                        (cursor1, colName), colName);
            }
            cursor1.close();
        }
        cursor.close();
    }

    void updateCustomer() {
        if (!AppUtils.checkStoragePermission
                (ActivityAddOrEditCustomer.this, AppUtils.storageRequestCode))
            return;

        // entries.get(0) is the name input because fillForm registers it first; an empty name
        // stops the save with a toast.
        if (entries.get(0).view.getText().toString().length() < 1) {
            AppUtils.showToastRes(R.string.customer_name_not_inserted);
            return;
        }

        ArrayList<NameValueItem> items = new ArrayList<>();
        // Every registered input is read through getTextViewNumber and written to the row whose
        // customer_id equals customerId.
        for (FieldEntry entry : entries) {
            items.add(new NameValueItem(entry.key, "" + AppUtils.getTextViewNumber(entry.view)));
        }
        RecordWriter.updateRecordById("customer", items,
                new NameValueItem("customer_id", customerId + ""), true);

        // A failed image write only shows a toast; the edit still reports success and finishes.
        try {
            if (photo != null) {
                AppUtils.saveBitmapJpeg(photo, G.getCustomerDir(), "customer_" + customerId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        ActivityCustomerList.shouldRefresh = true;
        AppUtils.showToastRes(R.string.customer_edited);
        finish();
    }

    void saveNewCustomer() {
        if (
                !AppUtils.checkStoragePermission
                        (ActivityAddOrEditCustomer.this, AppUtils.storageRequestCode))
            return;
        if (entries.get(0).view.getText().toString().length() < 1) {
            AppUtils.showToastRes(R.string.customer_name_not_inserted);
            return;
        }

        // The insert uses the same entries, so in add mode the buy column gets the debt input's
        // value as well.
        ArrayList<NameValueItem> items = new ArrayList<>();
        for (FieldEntry entry : entries) {
            items.add(new NameValueItem(entry.key, AppUtils.getTextViewNumber(entry.view)));
        }
        RecordWriter.insertRecord("customer", items, true);
        newCustomerId = CustomerData.getLastCustomerId();

        // A non-empty debt also creates a customer_buy row that carries the new id, the debt as a
        // double, the name, the current date and time, and a fixed info label.
        if (debtEdit.getText().toString().length() > 0) {

            items = new ArrayList<>();
            items.add(new NameValueItem("customer_id", "" + newCustomerId));
            items.add(new NameValueItem("buy", "" +
                    AppUtils.getDoubleFromView(debtEdit)));
            items.add(new NameValueItem("name", "" + AppUtils.getTextViewNumber(nameEdit)));
            items.add(new NameValueItem("customer_buy_date", "" + AppUtils.getPersianDateString()));
            items.add(new NameValueItem("customer_buy_time", "" + AppUtils.getCurrentTime()));
            items.add(new NameValueItem("info", getString(R.string.customer_last_debt)));

            RecordWriter.insertRecord("customer_buy", items, true);
        }

        AppUtils.showToastRes(R.string.new_customer_added);
        // finish() only schedules the activity to close, so the photo save and the optional jump
        // to the buy page below still run.
        try {
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_add_new_customer);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        try {
            if (photo != null)
                AppUtils.saveBitmapJpeg(photo,
                        G.getCustomerDir(), "customer_" + newCustomerId + ".jpg");
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        // gotoBuyCheck is never null here because saveNewCustomer runs only in add mode, where
        // onCreate created it. The buy page receives the newest customer id as a long, with its
        // name looked up by that id.
        if (gotoBuyCheck.isChecked()) {
            long lastId = AppUtils.parseLongSafe(CustomerData.getLastCustomerId());
            Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_name", CustomerData.getCustomerName(lastId));
            intent.putExtra("customer_id", lastId);
            startActivity(intent);
        }
    }

    /**
     * From Android 10 (Q) onward, the contacts permission must pass first. The picker is limited
     * to phone entries, so the result row carries a NUMBER, and a missing handler app is reported
     * with a toast.
     */
    private void pickContact(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (!AppUtils.checkContactsPermission(getActivity()))
                return;

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, pickRequestCode);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.handler_not_found);
        }
    }

    /**
     * Bound in onResume. Edit mode with unsaved changes asks before leaving; every other case just
     * finishes.
     */
    private void onBackClick(View v) {
        if (editMode) {
            if (InputFieldBuilder.userTyping)
                showExitDialog();
            else
                finish();
        } else
            finish();
    }

    /**
     * Turns help_spotlight off after showing the tour, so it appears only until the first time it
     * is shown.
     */
    private void showHelp() {
        ArrayList<AppUtils.SpotItem> targets = new ArrayList<>();
        AppUtils.SpotItem target = new AppUtils.SpotItem(findViewById(R.id.txtHelp),
                getText(R.string.user_help_title).toString(),
                getText(R.string.user_help_desc).toString());
        targets.add(target);
        AppUtils.showSpots(ActivityAddOrEditCustomer.this, targets);
        G.getPrefs().edit().
                putBoolean("help_spotlight", false).apply();
    }

    /**
     * Sets refreshOnFocus only when the popup is shown, so the next window focus gain appends the
     * new column's input. The sheet is dismissed either way.
     */
    private void onAddFieldClick(BottomSheetBuilder b, View view) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "customer");
            refreshOnFocus = true;
        }
        b.dismiss();
    }

    private void onEditFieldClick(BottomSheetBuilder b, View view) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        b.dismiss();
    }

    /**
     * Back handling is attached here, on every resume, rather than once in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(this::onBackClick);
        nameEdit.requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the add-field popup was opened, the next focus gain appends the newly added
        // column's input.
        if (hasFocus && refreshOnFocus) {
            addLastColumn();
            refreshOnFocus = false;
        }
        // The first focus gain comes after the form is filled, so resetting changed here ignores
        // the programmatic setText calls.
        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }
        /*
          Show help spotlight tour
         */
        if (G.getPrefs().getBoolean("help_spotlight", true)) {
            // The keyboard is hidden and the tour is posted 300 ms later. This repeats on each
            // focus change until showHelp writes the preference as false.
            AppUtils.hideKeyboard(this);
            new Handler().postDelayed(this::showHelp, 300);
        }
    }

    /**
     * Appends to the static list. List order is save order, and position 0 must be the name input.
     */
    void registerField(EditText v, String k) {
        FieldEntry e = new FieldEntry();
        e.view = v;
        e.key = k;
        entries.add(e);
    }

    void showAddMenu() {
        BottomSheetBuilder b = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imgFab = view.findViewById(R.id.imgFab);
        TextView txtFab = view.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        // The directory string is joined directly to the file name. In add mode customerId is 0,
        // so the preview looks for customer_0.jpg.
        File f = new File(G.getCustomerDir() + "customer_" + customerId + ".jpg");
        if (f.exists())
            imgFab.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        else
            imgFab.setImageBitmap(null);
        view.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClick(b, v));
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditFieldClick(b, v));

        b.setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive(((ViewGroup) view));
    }

    @Override
    public void onClick(View v) {
        // The fab inserts or updates depending on editMode, and txtRight opens the bottom sheet
        // with the add-field and edit-field actions.
        switch (v.getId()) {
            case R.id.img:
                if (AppUtils.checkStoragePermission
                        (ActivityAddOrEditCustomer.this, AppUtils.mode))
                    PopupDialogs.showImportImagePopup(ActivityAddOrEditCustomer.this);
                break;
            case R.id.fab:
                if (editMode)
                    updateCustomer();
                else
                    saveNewCustomer();
                break;
            case R.id.txtRight:
                showAddMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode with unsaved changes, the save dialog is shown instead of leaving.
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showExitDialog();
                return;
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * The dialog is shown only while the activity is not finishing; its buttons save through
     * updateCustomer or leave without saving.
     */
    void showExitDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        TextView txtNo = view.findViewById(R.id.txtNo);

        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        txtYes.setOnClickListener(c -> onSaveDialogYes(dialog, c));
        txtNo.setOnClickListener(c -> onSaveDialogNo(dialog, c));
        AppUtils.applyFontsRecursive(((ViewGroup) view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The contact picker result fills name and phone from the first row, and the number is
        // also passed to CustomerData.checkPhone.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = getContentResolver().query
                    (contactData, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                String photoUri = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                String number = cursor.getString(cursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.NUMBER));
                nameEdit.setText(name + "");

                phoneEdit.setText(number + "");
                CustomerData.checkPhoneAsync(getActivity(), number);
            } else
                AppUtils.showToastRes(R.string.number_not_inserted);
            cursor.close();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            File photoDirFile = new File
                    (G.tempDir, "POST_IMAGE.jpg");
            Uri source = FileProvider.getUriForFile
                    (G.getAppContext(),
                            G.getAppContext().getApplicationContext().getPackageName() + ".provider",
                            photoDirFile);
            Uri destination = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop crop = UCrop.of(source, destination);
            crop.withAspectRatio(1, 1);
            crop.withMaxResultSize(400, 400);
            crop.start(ActivityAddOrEditCustomer.this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String path = data.getStringExtra("picturePath");
            File photoDirFile = new File(path);
            Uri source = Uri.fromFile(photoDirFile);
            Uri destination = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop crop = UCrop.of(source, destination);
            crop.withAspectRatio(1, 1);
            crop.withMaxResultSize(400, 400);
            crop.start(ActivityAddOrEditCustomer.this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri uri = UCrop.getOutput(data);
            try {
                InputFieldBuilder.userTyping = true;
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                photoView.setImageBitmap(photo);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0, when granted, reopens the image import popup; a denial only shows a
        // toast.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PopupDialogs.showImportImagePopup(ActivityAddOrEditCustomer.this);
                } else {
                    AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
                }
                break;
        }
    }
}
