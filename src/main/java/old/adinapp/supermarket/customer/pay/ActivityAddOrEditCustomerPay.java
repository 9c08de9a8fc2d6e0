/*
 * Activity screen that records a customer payment, either creating a new customer_pay row or
 * editing an existing one, together with its cheques, deposit and photo. onCreate reads the intent
 * extras, checks storage and marketer permissions, and calls initViews. initViews builds the fixed
 * fields, appends any extra table columns, and in edit mode fills everything from the database
 * through loadPayData. Every editable view is paired with its column in fieldEntries, and savePay
 * or updatePay writes that list back, along with the cheque id string, the customer pay total and
 * the fund deposit. The photo, image crop flow, cheque editor and add-field popup return through
 * onActivityResult, onResume and onWindowFocusChanged.
 */
package old.adinapp.supermarket.customer.pay;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import bottomsheet.BottomSheetBuilder;

import cheque.ChequeDao;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.CustomerData;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.OptionStore;
import app.main.PopupDialogs;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.my_selector.SelectLauncher;

/**
 * Also handles clicks on the save button, the photo and the menu text, so onClick must match their
 * view ids.
 */
public class ActivityAddOrEditCustomerPay extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Bottom bar showing the combined amount plus cheque total; only updateTotal writes to it.
     */
    TextView totalView;
    CircleImageView photoView;
    /**
     * Created and given the default time zone in onCreate; nothing else in this class reads it.
     */
    PersianCalendar calendar;
    LinearLayout fieldsLayout;

    /**
     * Zero means no customer; initViews then turns the name row into a picker, and savePay,
     * updatePay and loadPayData refuse to go on.
     */
    long customerId = 0;
    /**
     * Taken from the intent in edit mode; in savePay it is replaced by the id read back after the
     * insert.
     */
    long customerPayId = 0;
    String customerName = "";
    /**
     * Amount stored before editing, read by loadPayData; updatePay subtracts it so the old payment
     * is not counted twice in the customer and fund totals.
     */
    double payValue = 0;
    /**
     * Set when the add-field popup is opened; onWindowFocusChanged picks up the new column once
     * the popup closes and focus returns.
     */
    boolean pendingField = false;
    /**
     * Request code that routes the cheque editor's result in onActivityResult to addChequeView.
     */
    int chequeRequestCode = 478;
    /**
     * Makes sure userTyping is cleared only on the first focus gain, after the form has been
     * built.
     */
    boolean firstFocus = true;
    /**
     * Fund or account chosen for the deposit; savePay and the new-deposit branch of updatePay
     * write it into the deposit row.
     */
    long fundAccId = 0;
    /**
     * Passed to ImageLoader along with the image key, for both the header photo and the bottom
     * sheet icon.
     */
    long lastEditDate = 0;
    /**
     * Linked purchase row read by loadPayData; when it is above zero, updatePay also writes the
     * new amount into that customer_buy row.
     */
    long customerBuyId = 0;
    /**
     * Fund found through the existing deposit, or the default fund when there is none; loadPayData
     * copies it into fundAccId.
     */
    long storedFundId = 0;
    long depositId = 0;
    /**
     * Chooses between updatePay and savePay, limits which fields are registered, and decides
     * whether the back action may ask to save.
     */
    boolean editMode;

    /**
     * Shared binder for the method and info rows; it must exist before initViews runs, so onCreate
     * creates it first.
     */
    InputFieldBuilder viewHelper;
    MyCustomTextView fundView;
    TextView fabText8;

    TextView menuView;
    MyCustomDateView dateView;
    MyCustomDateView timeView;
    EditText amountEdit;

    /**
     * Cropped image from UCrop; it is saved to disk only when the payment is saved or updated,
     * under customer_pay_<id>.jpg.
     */
    Bitmap photo;
    /**
     * Ids of the cheques attached to this payment. addChequeView keeps it free of duplicates, and
     * it is joined as "id#" pieces into the cheque column.
     */
    ArrayList<Long> chequeIds;
    MyCustomFlexView chequeView;

    /**
     * Views in registration order with the column each one writes; savePay and updatePay turn it
     * into name/value pairs, and addExtraColumns uses it to skip columns it already has.
     */
    ArrayList<FieldEntry> fieldEntries = new ArrayList<>();
    /**
     * Set when an attached cheque is opened for editing; onResume then rebuilds the cheque tags so
     * changed prices show.
     */
    boolean chequePending;

    /**
     * Opens the cheque editor for an attached cheque without asking for a result; any change is
     * picked up later by onResume.
     */
    private void openCheque(final long chequeId, View cView) {
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
        intent.putExtra("cheque_id", chequeId);
        intent.putExtra("editMode", true);
        chequePending = true;
        startActivity(intent);
    }

    /**
     * Removes a cheque tag, drops its id from the list, deletes the cheque record at once (before
     * any save) and recalculates the total.
     */
    private void removeCheque(View cView, final long chequeId, View rView) {
        chequeView.removeItemView(cView);
        // Long.valueOf makes this call remove(Object) rather than remove(int index), so the
        // matching id is removed and not the element at that position.
        chequeIds.remove(Long.valueOf(chequeId));
        ChequeDao.removeCheque(chequeId);
        updateTotal();
    }

    /**
     * Pairs a form view with the customer_pay column its text is saved to.
     */
    static class FieldEntry {
        TextView view;
        String column;
    }

    /**
     * Picker callback: stores the chosen id, shows the customer name, and writes the id into the
     * hidden id row's edit text.
     */
    private void onCustomerSelected(TextView customerView, View view, long mCustomerId) {
        customerId = mCustomerId;
        customerView.setText(CustomerData.getCustomerName(mCustomerId));
        ((TextView) view.findViewById(R.id.edt)).setText("" + customerId);
    }

    /**
     * Opens the "customer" selection list; the chosen id comes back through onCustomerSelected.
     */
    private void showCustomerPicker(TextView customerView, View input, View t) {
        new SelectLauncher()
                .openSelectList(getActivity(), "customer")
                .setSingleListener(mCustomerId -> onCustomerSelected(customerView, input, mCustomerId));
    }

    /**
     * Starts the cheque editor for this customer with chequeRequestCode, so the new cheque id is
     * returned to onActivityResult.
     */
    private void addCheque(View view) {
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("customer_id", customerId);
        startActivityForResult(intent, chequeRequestCode);
    }

    /**
     * Date picker callback; a null short date leaves the field unchanged.
     */
    private void onDateChanged(int days, String gregorianShort, String persianShort) {
        if (gregorianShort != null) {
            dateView.setText(gregorianShort);
        }
    }

    /**
     * Time picker callback; it writes the picker's persianShort text into the time field.
     */
    private void onTimeChanged(int days, String gregorianShort, String persianShort) {
        if (gregorianShort != null) {
            timeView.setText(persianShort);
        }
    }

    /**
     * Stores the chosen fund and sets the description line to say whether the money goes to a fund
     * or to an account, based on FundAccountHelper.getType.
     */
    private void onFundSelected(long mFundAccId) {
        fundAccId = mFundAccId;
        fundView.setText(FundAccountHelper.getFundAccName(mFundAccId));
        if (FundAccountHelper.getType(mFundAccId) == FundAccountHelper.ACCOUNT_TYPE) {
            fundView.setDescText(getString(R.string.deposit_to_account));
        } else {
            fundView.setDescText(getString(R.string.deposit_to_fund));
        }
    }

    /**
     * Opens the "fund_acc" selection list; in edit mode loadPayData removes this listener, so the
     * fund cannot be changed there.
     */
    private void showFundPicker(View fundView) {
        new SelectLauncher()
                .openSelectList(getActivity(), "fund_acc")
                .setSingleListener(mFundAccId -> onFundSelected(mFundAccId));
    }

    /**
     * Handler for the "yes" answer of the save dialog: it writes the edit through updatePay and
     * then closes the screen.
     */
    private void saveAndExit(Dialog saveChangePopUp, View v) {
        saveChangePopUp.dismiss();
        updatePay();
        finish();
        AppUtils.showToastRes(R.string.edit_saved);
    }

    /**
     * Handler for the "no" answer: it closes the dialog and leaves without saving.
     */
    private void dismissAndFinish(Dialog saveChangePopUp, View v) {
        saveChangePopUp.dismiss();
        finish();
    }

    /**
     * Opens the add-field popup only when storage permission is granted; the bottom sheet is
     * closed in every case.
     */
    private void onAddFieldClick(BottomSheetBuilder builder, View v) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            PopupDialogs.showAddFieldPopup(getActivity(), "customer_pay");
            // Tells onWindowFocusChanged to add the newly created column when focus comes back.
            pendingField = true;
        }
        builder.dismiss();
    }

    private void onEditFieldClick(BottomSheetBuilder builder, View v) {
        Intent intent = new Intent(getActivity(), ActivityEditField.class);
        startActivity(intent);
        builder.dismiss();
    }

    /**
     * Handler for the back text in the header, set in onResume; it follows the same rules as
     * onBackPressed and offers to save only when editing with unsaved changes.
     */
    private void showHelp(View v) {
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Every field that should be written by savePay or updatePay must pass through here; fields
     * not registered are neither saved nor added again by addExtraColumns.
     */
    void registerField(TextView view, String column) {
        FieldEntry entry = new FieldEntry();
        entry.view = view;
        entry.column = column;
        fieldEntries.add(entry);
    }

    /**
     * Adds a tag for one cheque and refreshes the total. An id of 0 is ignored, so unparsable or
     * empty entries from the stored cheque string add nothing.
     */
    void addChequeView(final long chequeId) {
        if (chequeId == 0) {
            return;
        }
        // The id list stays unique even when onResume calls this again for ids already in it;
        // onResume clears the tag views before doing so.
        if (!chequeIds.contains(chequeId)) {
            chequeIds.add(chequeId);
        }
        // The tag label is the cheque price formatted with the app number format and followed by
        // the currency, for example "1,500 " plus the currency text.
        double price = ChequeDao.getPrice(chequeId);
        View tagView = ChequeDao.createTagView(getActivity(), G.getNumberFormat()
                .format(price) + " " + G.getCurrency());
        // Tapping the tag opens the cheque editor, and the icon inside the tag deletes the cheque.
        tagView.setOnClickListener(v -> openCheque(chequeId, v));
        chequeView.addItemView(tagView);
        tagView.findViewById(R.id.txtIcon).setOnClickListener(v ->
                removeCheque(tagView, chequeId, v));
        updateTotal();
        AppUtils.applyFontsRecursive((ViewGroup) tagView);
    }

    /**
     * Builds an input row for an extra column. Only columns whose names contain TEXT, PHONE or
     * PRICE get one, and columns listed as hidden are skipped.
     */
    void addFieldView(String title, String column) {
        // This name check also filters out columns such as cheque or remove, which addExtraColumns
        // passes in because they were never registered.
        if (!column.contains("TEXT") && !column.contains("PHONE") && !column.contains("PRICE")) {
            return;
        }
        if (HiddenColumnsTable.loadHiddenColumns().contains(column)) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView descView = view.findViewById(R.id.txtDesc);
        TextView edit = view.findViewById(R.id.edt);
        edit.setSingleLine();
        // Registered before the type checks, so the column is saved whatever input type the row
        // ends up with.
        registerField(edit, column);
        new InputFieldBuilder().bindView(getActivity(), view);
        if (column.contains("TEXT")) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (column.contains("PHONE")) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (column.contains("PRICE")) {
            edit.setInputType(InputConstants.priceInputType);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // PRICE rows are bound a second time with formatting turned on, as the pay field is.
            new InputFieldBuilder()
                    .setFormatEnabled(true)
                    .bindView(getActivity(), view);
        }
        // In edit mode the current value comes from this payment's row; a missing row leaves the
        // field empty.
        if (editMode) {
            Cursor cursor = G.getDatabase()
                    .rawQuery("SELECT * FROM customer_pay WHERE customer_pay_id = " + customerPayId + ";", null);
            String value = "";
            if (cursor.moveToFirst()) {
                value = AppUtils.getStringColumn(cursor, column);
            }
            cursor.close();
            // Stored prices are parsed and shown in the number format, so for example a stored
            // 1500 appears formatted like the pay field.
            if (column.contains("PRICE")) {
                double price = AppUtils.parseDoubleNormalized(value);
                edit.setText(G.getNumberFormat().format(price));
            } else {
                edit.setText(value);
            }
        }
        descView.setText(title);
        edit.setHint(title);
        fieldsLayout.addView(view);
    }

    /**
     * Fills the form from the stored payment. It is called only from initViews in edit mode, after
     * the fixed views and chequeIds exist. A customerId of 0 ends the screen with a toast.
     */
    void loadPayData() {
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }
        // Only rows with remove = 0 are read. If several rows matched, the loop would keep the
        // values of the last one.
        Cursor cursor = G.getDatabase()
                .rawQuery("select * from customer_pay where customer_pay_id = '" + customerPayId + "' AND  remove = 0 ;", null);
        String name = "",
                method = "",
                info = "",
                cheque = "",
                customerPayDate = "",
                customerPayTime = "";
        while (cursor.moveToNext()) {
            customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            name = AppUtils.getStringColumn(cursor, "name");
            payValue = AppUtils.getDoubleColumn(cursor, "pay");
            info = AppUtils.getStringColumn(cursor, "info");
            customerPayDate = AppUtils.getStringColumn(cursor, "customer_pay_date");
            customerPayTime = AppUtils.getStringColumn(cursor, "customer_pay_time");
            method = AppUtils.getStringColumn(cursor, "method");
            cheque = AppUtils.getStringColumn(cursor, "cheque");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();
        // The image key customer_pay_<id> is the same name savePay and updatePay use for the JPEG
        // file.
        new ImageLoader().loadImage(getActivity(), "customer_pay_" + customerPayId, photoView, lastEditDate);
        EditText customerIdText = findViewById(R.id.edtId).findViewById(R.id.edt);
        customerIdText.setText("" + customerId);

        TextView customerNameText = findViewById(R.id.edtName).findViewById(R.id.edt);
        customerNameText.setText("" + name);

        EditText payText = findViewById(R.id.edtPay).findViewById(R.id.edt);
        payText.setText("" + G.getNumberFormat().format(payValue));

        EditText methodText = findViewById(R.id.edtMethod).findViewById(R.id.edt);
        methodText.setText("" + method);

        EditText infoText = findViewById(R.id.edtInfo).findViewById(R.id.edt);
        infoText.setText("" + info);

        dateView.setText("" + customerPayDate);

        timeView.setText("" + customerPayTime);

        // The cheque column holds ids followed by "#", for example "5#9#"; split drops the
        // trailing empty piece and gives "5" and "9".
        String[] chequeStrings = cheque.split("#");
        for (String mChequeId : chequeStrings) {
            addChequeView(AppUtils.parseLongSafe(mChequeId));
        }
        // A fund linked through this payment's deposit wins; without one the default fund is shown
        // and used.
        storedFundId = DepositTable.getFundAccIdByCustomerPay(customerPayId);
        depositId = DepositTable.getDepositIdByCustomerPay(customerPayId);
        if (storedFundId > 0) {
            fundView.setText(FundAccountHelper.getFundAccName(storedFundId));
            fundAccId = storedFundId;
        } else {
            storedFundId = FundAccountHelper.getDefaultFundAccId();
            fundView.setText(FundAccountHelper.getFundAccName(storedFundId));
            fundAccId = storedFundId;
        }
        // Removing the click listener locks the fund in edit mode, so updatePay can change an
        // existing deposit's amount but not move it to another fund.
        fundView.setOnClickListener(null);
    }

    /**
     * Builds the fixed rows, registers each one with its column, then loads stored data in edit
     * mode and finally appends extra columns. addExtraColumns must run last, because it skips
     * every column already registered.
     */
    void initViews() {
        View ctsId = findViewById(R.id.edtId);
        ctsId.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView ctsIdDesc = ctsId.findViewById(R.id.txtDesc);
        EditText ctsIdText = ctsId.findViewById(R.id.edt);
        ctsIdText.setEnabled(false);
        ctsIdText.setText("" + customerId);
        ctsIdDesc.setText(getString(R.string.customer_code));
        // Customer id and name are registered only for a new payment, so an update never rewrites
        // which customer the payment belongs to.
        if (!editMode) {
            registerField(ctsIdText, "customer_id");
        }
        ctsId.requestFocus();

        View ctsName = findViewById(R.id.edtName);
        TextView ctsNameDesc = ctsName.findViewById(R.id.txtDesc);
        TextView ctsNameText = ctsName.findViewById(R.id.edt);
        ctsNameText.setText("" + customerName);
        ctsNameDesc.setText(R.string.customer_name);
        if (!editMode) {
            registerField(ctsNameText, "name");
        }
        // Without a customer from the intent, the id row is hidden and tapping the name row opens
        // the customer picker.
        if (customerId == 0) {
            ctsId.setVisibility(View.GONE);
            ctsName.setOnClickListener(v ->
                    showCustomerPicker(ctsNameText, ctsId, v));
        }

        // The title includes the currency, for example "Pay amount (" followed by the currency and
        // ")", and is used as both hint and description.
        String title = getString(R.string.pay_amount) + " (" + G.getCurrency() + ")";

        View edtPay = findViewById(R.id.edtPay);
        TextView payDesc = edtPay.findViewById(R.id.txtDesc);
        amountEdit = edtPay.findViewById(R.id.edt);
        amountEdit.setInputType(InputConstants.priceInputType);
        amountEdit.setHint(title);
        amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        payDesc.setText(title);
        new InputFieldBuilder()
                .setFormatEnabled(true)
                .bindView(getActivity(), edtPay);
        // The pay column is always written from this field. savePay and updatePay also read it
        // directly for the customer and fund totals.
        registerField(amountEdit, "pay");

        chequeView = findViewById(R.id.edtCheque);
        chequeView.setHintAndDescText(getString(R.string.recived_cheques));
        chequeView.setClearBtnVisibility(false);
        // The add button inside the cheque row starts the cheque editor for a result.
        chequeView.findViewById(R.id.lytAdd).setOnClickListener(this::addCheque);

        title = getString(R.string.pay_method);
        View edtMethod = findViewById(R.id.edtMethod);
        TextView methodDesc = edtMethod.findViewById(R.id.txtDesc);
        EditText methodEdit = edtMethod.findViewById(R.id.edt);
        methodEdit.setHint(title);
        methodEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        methodDesc.setText(title);
        viewHelper.bindView(getActivity(), edtMethod);
        registerField(methodEdit, "method");

        title = getString(R.string.buy_date);
        MyCustomDateView dateField = findViewById(R.id.edtDate);
        dateField.setHintAndDescText(title);
        dateField.hideClearIcon();
        // The date field's text view is what gets saved, and it starts with the current Persian
        // date; loadPayData overwrites it when editing.
        registerField(dateField.getTextView(), "customer_pay_date");
        dateField.setText(AppUtils.getPersianDateString());
        dateField.setTimeVisible(false)
                .setDateVisible(true)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener(this::onDateChanged);
        dateView = dateField;

        title = getString(R.string.buy_hour);
        MyCustomDateView timeField = findViewById(R.id.edtTime);
        timeField.setHintAndDescText(title);
        timeField.hideClearIcon();
        registerField(timeField.getTextView(), "customer_pay_time");
        // The time field starts with the current time, and its text is joined with the date as
        // "date - time" for the deposit row.
        timeField.setText(AppUtils.getCurrentTime());
        timeField.setDateVisible(false)
                .setTimeVisible(true)
                .setExtraHint(AppUtils.getPersianDateString())
                .setDateListener(this::onTimeChanged);
        timeView = timeField;

        fundView = findViewById(R.id.edtFund);
        fundView.setDescText(getString(R.string.deposit_to_account_or_fund));
        fundView.setOnClickListener(this::showFundPicker);
        // A new payment starts with the stored default fund, falling back to id 1 when the option
        // is missing.
        fundAccId = OptionStore.readLong(OptionStore.fundDefKey, 1);
        fundView.setText(FundAccountHelper.getFundAccName(fundAccId));

        title = getString(R.string.more_info);
        View edtInfo = findViewById(R.id.edtInfo);
        edtInfo.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView infoDesc = edtInfo.findViewById(R.id.txtDesc);
        TextView infoText = edtInfo.findViewById(R.id.edt);
        infoText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        infoText.setMaxLines(8);
        infoDesc.setText(title);
        infoText.setHint(title);
        viewHelper.bindView(getActivity(), edtInfo);
        registerField(infoText, "info");

        // Stored values are loaded after all fixed fields exist, so loadPayData can find them and
        // overwrite their defaults.
        if (editMode) {
            loadPayData();
        }

        addExtraColumns();
    }

    /**
     * Adds rows for table columns that have no registered view yet. Each column's display title is
     * read from that column in the customer_pay row whose id is 0.
     */
    void addExtraColumns() {
        ArrayList<String> columns = new ArrayList<>();
        for (FieldEntry entry : fieldEntries) {
            columns.add(entry.column);
        }
        // This cursor is used only for its column names, so even an empty table gives the full
        // column list.
        Cursor allCursor =
                G.getDatabase().rawQuery("SELECT * FROM customer_pay", null);
        String[] names = allCursor.getColumnNames();
        for (String name : names) {
            if (!columns.contains(name)) {
                // If no row with id 0 exists the loop body never runs, and no row is added for
                // that column.
                Cursor cursor = G.getDatabase()
                        .rawQuery("SELECT * FROM customer_pay WHERE id = 0", null);
                while (cursor.moveToNext()) {
                    String title = AppUtils.getStringColumn(cursor, name);
                    addFieldView(title, name);
                }
                cursor.close();
            }
        }
        allCursor.close();
    }

    /**
     * Asks whether to save before leaving; tapping outside the dialog just closes it and stays on
     * the screen.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog saveChangePopUp = new Dialog(this);
        saveChangePopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        saveChangePopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        saveChangePopUp.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View view = layoutInflater.inflate(R.layout.popup, null);

        saveChangePopUp.setContentView(view);
        saveChangePopUp.setCanceledOnTouchOutside(true);
        // Showing a dialog while the activity is finishing would fail, so it is shown only when
        // the activity is still active.
        if (!isFinishing()) {
            saveChangePopUp.show();
        }
        TextView title = view.findViewById(R.id.txtTitle);
        TextView desc = view.findViewById(R.id.txtDesc);
        TextView yes = view.findViewById(R.id.txtYes);
        TextView no = view.findViewById(R.id.txtNo);
        title.setText(getText(R.string.save_befor_exis_title));
        desc.setText(getText(R.string.save_befor_exis_desc));
        yes.setOnClickListener(v ->
                saveAndExit(saveChangePopUp, v));
        no.setOnClickListener(v ->
                dismissAndFinish(saveChangePopUp, v));

        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Inserts a new payment and then updates the dependent records in order: cheques, the
     * customer's pay total, the deposit, the fund total and the photo. The new row's id must be
     * read back before any of the later steps use it.
     */
    void savePay() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }
        // A payment needs either a non-zero amount or at least one cheque. A cheque-only payment
        // passes, but then creates no deposit, because the deposit steps require an amount above
        // zero.
        if (AppUtils.getDoubleFromView(amountEdit) == 0 && chequeIds.size() == 0) {
            AppUtils.showToastRes(R.string.pay_amount_not_insert);
            return;
        }
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }
        // Set before saving so the customer list refreshes when it is shown again.
        ActivityCustomerList.shouldRefresh = true;
        ArrayList<NameValueItem> values = new ArrayList<>();
        for (FieldEntry entry : fieldEntries) {
            values.add(new NameValueItem(entry.column, AppUtils.getTextViewNumber(entry.view)));
        }
        // Each id is followed by "#", for example ids 5 and 9 give "5#9#", which loadPayData
        // splits back apart.
        String chequeString = "";
        for (long mChequeId : chequeIds) {
            chequeString += mChequeId + "#";
        }
        values.add(new NameValueItem("cheque", chequeString));
        RecordWriter.insertRecord("customer_pay", values, true);
        // The new row's id is taken from CustomerPay.getLastPayId right after the insert; the
        // cheque links, deposit and photo name all depend on it.
        customerPayId = Long.parseLong(CustomerPay.getLastPayId());
        //deposit cheque if passed
        if (chequeIds.size() > 0) {
            // Every attached cheque is linked to this payment; only those whose passed status is 2
            // also get a customer deposit.
            ChequeDao.setTransactionForCheques(chequeIds, 2, customerPayId);
            for (long mChequeId : chequeIds) {
                if (ChequeDao.getPassedStatus("" + mChequeId) == 2) {
                    ChequeDao.addDepositForCustomer(mChequeId, customerId);
                }
            }
        }
        //update customer
        double[] buyPayOffs = CustomerData.getBuyPayOffs(customerId);
        // Element 1 of getBuyPayOffs is used as the customer's current pay total. Only the cash
        // amount is added to it, for example 500 + 150 = 650; cheque values are not added here.
        double totalPay = buyPayOffs[1];
        totalPay += AppUtils.getDoubleFromView(amountEdit);
        ArrayList<NameValueItem> customerValues = new ArrayList<>();
        customerValues.add(new NameValueItem("pay", "" + totalPay));
        RecordWriter.updateRecordById("customer", customerValues, new NameValueItem("customer_id", "" + customerId), false);

        double savePrice = AppUtils.getDoubleFromView(amountEdit);

        // This reads the last pay id again as a string; it is used for the deposit row and the
        // photo file name.
        String customerPayId = CustomerPay.getLastPayId();
        // A deposit row is written only for a cash amount above zero, tagged with the fund,
        // customer, payment and "date - time".
        if (savePrice > 0) {
            ArrayList<NameValueItem> depositValues = new ArrayList<>();
            depositValues.add(new NameValueItem("fund_acc_id", "" + fundAccId));
            depositValues.add(new NameValueItem("price", "" + savePrice));
            depositValues.add(new NameValueItem("customer_pay_id", "" + customerPayId));
            depositValues.add(new NameValueItem("customer_id", "" + customerId));
            depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));

            RecordWriter.insertRecord("deposit", depositValues, true);
        }

        double totalDeposit = 0;
        // The fund's stored deposit total grows by the same amount, for example 2000 + 150 = 2050.
        if (savePrice > 0) {
            totalDeposit = FundAccountHelper.getTotalDeposit(fundAccId);
            totalDeposit += savePrice;

            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            fundAccValues.add(new NameValueItem("deposit", "" + totalDeposit));

            RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + fundAccId), false);
        }

        try {
            // A failed image save is reported and shown as a toast, but the payment itself stays
            // saved.
            if (photo != null) {
                AppUtils.saveBitmapJpeg(photo, G.getCustomerDir(), "customer_pay_" + customerPayId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        AppUtils.showToastRes(R.string.new_pay_add);
        CustomerData.updateTotalsAsync(customerId);
        finish();
    }

    /**
     * Shows the cash amount plus the prices of all attached cheques, for example 1000 + 200 + 300
     * = 1500. A negative sum leaves the previous text in place.
     */
    void updateTotal() {
        double total = AppUtils.getDoubleFromView(amountEdit);
        double chequeTotal = 0;
        for (long mChequeId : chequeIds) {
            chequeTotal += ChequeDao.getPrice(mChequeId);
        }
        total += chequeTotal;
        if (total >= 0) {
            totalView.setText(getString(R.string.all_payes) + " " +
                    G.getNumberFormat().format(total) + " " + G.getCurrency());
        }
    }

    /**
     * Menu sheet with the payment's image and two options: adding a new field or opening the field
     * editor.
     */
    void showBottomSheet() {
        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView imageView = view.findViewById(R.id.imgFab);
        TextView title = view.findViewById(R.id.txtFab);
        title.setText(getText(R.string.bank_card));
        new ImageLoader().loadImage(getActivity(), "customer_pay_" + customerPayId, imageView, lastEditDate);

        view.findViewById(R.id.lyt_add_field).setOnClickListener(v ->
                onAddFieldClick(builder, v));

        view.findViewById(R.id.lyt_edit).setOnClickListener(v ->
                onEditFieldClick(builder, v));

        builder.setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)//milisecond
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Writes the edited payment and corrects the totals by the difference between the new amount
     * and the stored payValue. The steps run in order: the row, cheques, the linked purchase, the
     * customer total, the deposit and fund, and then the photo.
     */
    void updatePay() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }
        ActivityCustomerList.shouldRefresh = true;
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }
        //update customer_pay
        ArrayList<NameValueItem> values = new ArrayList<>();
        for (FieldEntry entry : fieldEntries) {
            values.add(new NameValueItem(entry.column, AppUtils.getTextViewNumber(entry.view)));
        }
        String chequeString = "";
        for (long mChequeId : chequeIds) {
            chequeString += mChequeId + "#";
        }
        values.add(new NameValueItem("cheque", chequeString));
        // Updates only the registered columns plus the cheque string; customer_id and name are not
        // among them in edit mode.
        RecordWriter.updateRecordById("customer_pay", values, new NameValueItem("customer_pay_id", "" + customerPayId), true);
        //deposit cheque if passed
        if (chequeIds.size() > 0) {
            ChequeDao.setTransactionForCheques(chequeIds, 2, customerPayId);
            for (long mChequeId : chequeIds) {
                if (ChequeDao.getPassedStatus("" + mChequeId) == 2) {
                    ChequeDao.addDepositForCustomer(mChequeId, customerId);
                }
            }
        }
        //update customer_buy pay
        if (customerBuyId > 0) {
            // With a linked purchase, its pay is set to the new cash amount.
            RecordWriter.updateFieldById(
                    "customer_buy",
                    new NameValueItem("pay", "" + AppUtils.getDoubleFromView(amountEdit)),
                    new NameValueItem("customer_buy_id", "" + customerBuyId),
                    false);
        }
        //update customer
        double[] buyPayOffs = CustomerData.getBuyPayOffs(customerId);
        // The old amount is passed negated, so the stored total is corrected. For example, a total
        // of 500, a new amount of 150 and an old one of 100 give 550.
        double totalPay = buyPayOffs[1];
        totalPay = AppUtils.addThreeDecimals(totalPay, AppUtils.getDoubleFromView(amountEdit), -payValue);
        ArrayList<NameValueItem> customerValues = new ArrayList<>();
        customerValues.add(new NameValueItem("pay", "" + totalPay));
        RecordWriter.updateRecordById("customer", customerValues, new NameValueItem("customer_id", "" + customerId), false);
        //update fund_acc and deposite
        double savePrice = AppUtils.getDoubleFromView(amountEdit);

        // The existing deposit and its fund are looked up by payment id; the stored fund, and not
        // the current selection, is the one whose total gets adjusted.
        long storedDepositId = DepositTable.getDepositIdByCustomerPay(customerPayId);
        long storedFundAccId = DepositTable.getFundAccIdByDeposit(storedDepositId);
        boolean depositExists = DepositTable.exists(storedDepositId);

        // With an amount above zero the deposit is updated or created. With zero or less, the
        // deposit is removed.
        if (savePrice > 0) {
            if (depositExists) {
                ArrayList<NameValueItem> depositValues = new ArrayList<>();
                depositValues.add(new NameValueItem("price", "" + savePrice));
                depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.updateRecordById("deposit", depositValues, new NameValueItem("deposit_id", "" + storedDepositId), true);
            } else {
                ArrayList<NameValueItem> depositValues = new ArrayList<>();
                depositValues.add(new NameValueItem("fund_acc_id", "" + fundAccId));
                depositValues.add(new NameValueItem("price", "" + savePrice));
                depositValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                depositValues.add(new NameValueItem("customer_pay_id", "" + customerPayId));
                depositValues.add(new NameValueItem("customer_id", "" + customerId));
                depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.insertRecord("deposit", depositValues, true);
                storedFundAccId = fundAccId;
            }
            double totalDeposit = FundAccountHelper.getTotalDeposit(storedFundAccId);
            // The fund total is corrected the same way as the customer total: 2000 + 150 - 100
            // gives 2050.
            totalDeposit = AppUtils.addThreeDecimals(savePrice, totalDeposit, -payValue);
            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            fundAccValues.add(new NameValueItem("deposit", "" + totalDeposit));
            RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + storedFundAccId), false);
        } else {
            DepositTable.removeDeposit(storedDepositId, true);
        }

        try {
            if (photo != null) {
                AppUtils.saveBitmapJpeg(photo, G.getCustomerDir(), "customer_pay_" + customerPayId + ".jpg");

            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }
        AppUtils.showToastRes(R.string.pay_edited);
        CustomerData.updateTotalsAsync(customerId);
        finish();
    }

    /**
     * Adds a row for the column most recently created through the add-field popup, taking it as
     * the last column of customer_pay, because SQLite appends added columns at the end. A column
     * that is already registered is left alone.
     */
    public void addNewColumn() {
        Cursor c = G
                .getDatabase()
                .rawQuery("SELECT * FROM customer_pay", null);
        String[] names = c.getColumnNames();
        String name = names[names.length - 1];
        for (FieldEntry entry : fieldEntries) {
            if (entry.column.equals(name)) {
                c.close();
                return;
            }
        }
        String title = "";
        // The title comes from the id 0 row, as in addExtraColumns; without that row the title
        // stays empty.
        Cursor cursor = G.getDatabase()
                .rawQuery("SELECT * FROM customer_pay WHERE id = 0", null);
        while (cursor.moveToNext()) {
            title = AppUtils.getStringColumn(cursor, name);
        }
        addFieldView(title, name);
        cursor.close();
        c.close();
        // Fonts are applied again so the newly inflated row matches the rest of the screen.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Routes results from the cheque editor, the two image sources and the UCrop cropper; -1 is
     * Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == chequeRequestCode) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives 0, which addChequeView ignores.
                long chequeId = data.getLongExtra("cheque_id", 0);
                addChequeView(chequeId);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request 1 reads the temp file through a FileProvider URI, using the authority made
            // of the package name plus ".provider", and starts a square crop of at most 400 by 400
            // into the cache.
            File file = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri contentUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
            UCrop uCrop = UCrop.of(contentUri, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            uCrop.withAspectRatio(1, 1); //  set equal aspect ration x and y
            uCrop.withMaxResultSize(400, 400); // set max size of cropped image
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            //result for image activity
            String imagePath = data.getStringExtra("picturePath");
            // Request 2 crops the file at the returned picturePath with the same square, 400 by
            // 400 settings.
            UCrop uCrop = UCrop.of(Uri.fromFile(new File(imagePath)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            uCrop.withAspectRatio(1, 1); //  set equal aspect ration x and y
            uCrop.withMaxResultSize(400, 400); // set max size of cropped image
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The cropped bitmap is kept in photo and shown right away, but it is saved only
            // with the payment.
            Uri resultUri = UCrop.getOutput(data);
            try {
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                photoView.setImageBitmap(photo);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    /**
     * When editing with unsaved changes the save dialog is shown; otherwise the normal back
     * behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The save button, photo and menu all share this listener, which is set in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // The same button inserts a new payment or updates the existing one, depending on
                // editMode.
                if (editMode) {
                    updatePay();
                } else {
                    savePay();
                }
                break;
            case R.id.img:
                //choose image from device
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    // The import popup is offered only with storage permission; its choices come
                    // back as requests 1 or 2 in onActivityResult.
                    PopupDialogs.showImportImagePopup(this);
                }
                break;
            case R.id.txtRight:
                showBottomSheet();
                break;
        }
    }

    /**
     * The order matters: the permission checks may finish the screen early, and the extras,
     * viewHelper and chequeIds must be set before initViews uses them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_add_edit_pay);
        // Without storage permission the screen closes at once, because saving needs it.
        if (!AppUtils.hasStoragePermission(getActivity())) {
            AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_data);
            finish();
            return;
        }
        fabText8 = findViewById(R.id.txtFab);
        viewHelper = new InputFieldBuilder();
        // Missing extras default to 0 or false, which means a new payment with no customer.
        customerId = getIntent().getLongExtra("customer_id", 0);
        customerName = CustomerData.getCustomerName(customerId);
        editMode = getIntent().getBooleanExtra("editMode", false);
        customerPayId = getIntent().getLongExtra("customer_pay_id", 0);
        chequeIds = new ArrayList<>();

        if (editMode) {
            title = getString(R.string.customer_pay_edit);
            fabText8.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.new_customer_pay);
            fabText8.setText(getText(R.string.bank_card));
        }

        // Marketer accounts need the edit-pay or add-pay permission, depending on the mode; when
        // denied, the screen closes and the customer list is not refreshed.
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                int permission = PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER);
                if (permission == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            } else {
                int permission = PermissionFlags.getPermissionState(PermissionFlags.ADD_BUY_PAY_CUSTOMER);
                if (permission == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }
        }

        fieldsLayout = findViewById(R.id.lytAll);
        totalView = findViewById(R.id.txtTitleBottom);
        photoView = findViewById(R.id.img);
        photoView.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());
        menuView = findViewById(R.id.txtRight);
        menuView.setRotation(90);
        menuView.setText(getString(R.string.menu));
        menuView.setOnClickListener(this);
        // initViews runs after all header and bottom views are found, because it relies on them.
        initViews();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * The back handler is set here, on every resume, rather than in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
        // After a cheque was opened for editing, all tags are cleared and rebuilt, so changed
        // prices and the total show.
        if (chequePending) {
            chequeView.resetView();
            for (long mChequeId : chequeIds) {
                addChequeView(mChequeId);
            }
        }
    }

    /**
     * Runs deferred work once the window has focus again, after the add-field popup or after the
     * first layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A column created in the add-field popup is added once focus returns, and the flag stops
        // it from being added twice.
        if (hasFocus && pendingField) {
            addNewColumn();
            pendingField = false;
        }
        if (hasFocus && pendingField) {
            addNewColumn();
            pendingField = false;
        }
        // reset the pending-changes flag when the window gets focus for the first time
        if (hasFocus && firstFocus) {
            // The first focus comes after initViews and loadPayData have filled the form, so
            // clearing the flag here happens after all initial values are set.
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }
    }
}
