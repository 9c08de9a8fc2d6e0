/*
 * Records a new payment to a seller, or edits an existing one, on a single form screen. onCreate
 * reads the seller and pay ids from the intent. initViews then builds the fixed fields, loads the
 * stored row in edit mode, and appends the dynamic seller_pay columns, registering each input as a
 * column binding. The fab runs savePay or updatePay. Each one turns the bindings plus the
 * "#"-joined cheque list into a seller_pay row, then adjusts the seller's pay total, the cheque
 * links, the fund account records and the optional cropped photo. The cheque, image and add-field
 * screens report back through onActivityResult, onResume and onWindowFocusChanged.
 */
package old.adinapp.supermarket.seller.pay;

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
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import bottomsheet.BottomSheetBuilder;

import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.fundacc.FundAccountHelper;

import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.OptionStore;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.my_selector.SelectLauncher;

/**
 * Serves as the click listener for the menu, image and save buttons, and as the callback target
 * for the time and date pickers through the methods a and b. Its fields are filled in onCreate and
 * initViews and then read by both save paths.
 */
public class ActivityAddOrEditSellerPay
        extends BaseSupermarketActivity
        implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener {

    //1 - view ha
    MyCustomDateView dateView;
    MyCustomDateView timeView;
    MyCustomTextView fundView;
    EditText priceEdit;
    MyCustomFlexView chequeView;
    LinearLayout fieldsLayout;
    CircleImageView imageView;
    /**
     * Label on the floating button; onCreate switches it between the save icon for edit mode and
     * the card icon for a new pay.
     */
    TextView fabText18;
    TextView menuButton;

    PersianCalendar calendar;
    /**
     * Cropped bitmap set in onActivityResult; it stays null unless the user picks an image, and
     * both save paths write a file only when it is non-null.
     */
    Bitmap photo;
    /**
     * Shared builder that binds the method, info and dynamic field rows;
     * InputFieldBuilder.userTyping is the static flag read on back press.
     */
    InputFieldBuilder fieldHelper;

    //3 - متغیر ها
    long sellerId = 0;
    /**
     * Row id of the pay being edited; it is 0 for a new pay. It also keys the image name
     * "seller_pay_<id>".
     */
    long sellerPayId = 0;
    String sellerName = "";
    /**
     * Amount stored before editing, filled by loadPay. updatePay passes it negated when
     * recomputing the seller and fund totals, so the old amount is backed out before the new one
     * counts.
     */
    double payAmount = 0;
    /**
     * Set after the add-field popup opens; onWindowFocusChanged appends the newly added column
     * once focus returns, then clears it.
     */
    boolean needsReload = false;
    /**
     * True until the first window focus, when the unsaved-changes flag is reset.
     */
    boolean firstFocus = true;
    boolean editMode;
    /**
     * Set when an existing cheque is opened for editing, so onResume rebuilds the cheque tags with
     * their current prices.
     */
    boolean editedFromCheque;
    /**
     * Set by the balance dialog's yes button, so the next savePay call skips the
     * insufficient-balance check.
     */
    boolean balanceConfirmed;
    /**
     * Ids of cheques attached to this pay; addCheque keeps them unique. Both save paths store them
     * as "id#id#".
     */
    ArrayList<Long> chequeIds;
    /**
     * Pairs an input view with the seller_pay column it writes. Both save paths read each view's
     * text through AppUtils.getTextViewNumber and store it under fieldName.
     */
    static class PayFieldBinding {
        TextView view;
        String   fieldName;
    }

    /**
     * Kept in registration order. addNewColumnField scans it so a column added at runtime is not
     * bound twice.
     */
    ArrayList<PayFieldBinding> fieldBindings = new
            ArrayList<>();
    TextView totalText;
    /**
     * Request code for the new-cheque screen; onActivityResult matches it before adding the
     * returned cheque id.
     */
    int REQUEST_CHEQUE = 478;
    /**
     * Fund or bank account charged by the pay. It defaults to the OptionStore value (1 when unset)
     * and is replaced by the picker or by loadPay.
     */
    long fundAccountId = 0;
    /**
     * seller_buy row linked to the pay, read by loadPay; when it is positive, updatePay also
     * rewrites that row's pay.
     */
    long buyId = 0;
    /**
     * Read from the pay row and passed to ImageLoader together with the image key.
     */
    long lastEditDate = 0;
    /**
     * Filled by loadPay from WithdrawalRepository by pay id; a positive value is then used as the
     * displayed fund account id.
     */
    long withdrawalId = 0;
    long depositId = 0;


    /**
     * Opens the cheque editor in edit mode without waiting for a result; the flag set here makes
     * onResume refresh the tags on return.
     */
    private void openCheque(long id, View view) {
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
        intent.putExtra("cheque_id", id);
        intent.putExtra("editMode", true);
        editedFromCheque = true;
        startActivity(intent);

    }

    /**
     * Removes the tag, drops the id and deletes the cheque through ChequeDao at once, before the
     * pay is saved, then recomputes the total. Because id is a long, ArrayList.remove boxes it and
     * removes by value, not by index.
     */
    private void removeCheque(View view, long id, View view1) {
        chequeView.removeItemView(view);
        chequeIds.remove(id);
        ChequeDao.removeCheque(id);
        updateTotal();
    }

    /**
     * Passes this screen's simple class name and the seller id. The new cheque's id comes back in
     * onActivityResult under REQUEST_CHEQUE.
     */
    private void openNewCheque(View view) {
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("seller_id", sellerId);
        startActivityForResult(intent, REQUEST_CHEQUE);

    }

    /**
     * Date view listener; it changes the text only when the date argument is non-null.
     */
    private void applyDate(int id, String date, String time) {
        if (null != date) {
            dateView.setText(date);
        }
    }

    /**
     * Time view listener; it writes the time text under the same non-null check on the date
     * argument.
     */
    private void applyTime(int id, String date, String time) {

        if (null != date) {
            timeView.setText(time);
        }
    }

    /**
     * Stores the picked account id. The visible text is set to the account name and the label to
     * "withdrawal from fund" or "withdrawal from account", chosen by comparing
     * FundAccountHelper.getType with FUND_TYPE.
     */
    private void setFundAccount(long id) {
        fundView.setText(FundAccountHelper.getFundAccName(id));
        fundAccountId = id;
        if (FundAccountHelper.getType(id) == FundAccountHelper.FUND_TYPE) {
            fundView.setDescText(getString(R.string.withdrawal_from_fund));
        } else {
            fundView.setDescText(getString(R.string.withdrawal_from_account));
        }
    }

    private void pickFundAccount(View view) {
        // Opens a single-selection list over "fund_acc"; the chosen id goes to setFundAccount.
        new SelectLauncher().openSelectList(getActivity(), "fund_acc").setSingleListener(this::setFundAccount);
    }

    //region 12- متد های مراحل ثبت نام
    void registerField(TextView view, String column) {
        // Registering a view is what makes it persist, since every binding becomes one
        // column/value pair in the seller_pay insert or update.
        PayFieldBinding binding = new PayFieldBinding();
        binding.view = view;
        binding.fieldName = column;
        fieldBindings.add(binding);
    }

    void addCheque(long chequeId) {
        // Id 0 is ignored.
        if (chequeId == 0) return;
        // The contains check keeps the id list unique, but a tag is still added on every call,
        // which is why onResume clears the view before re-adding.
        if (!chequeIds.contains(chequeId))
            chequeIds.add(chequeId);
        // The price is read from ChequeDao when the tag is built, so a later edit shows only after
        // the tags are rebuilt.
        double chequePrice = ChequeDao.getPrice(chequeId);


        View item = ChequeDao.createTagView(getActivity(), (G.getNumberFormat().format(chequePrice) + " " + G.getCurrency()));
        // Tapping the tag opens the cheque for editing; tapping its txtIcon removes it.
        item.setOnClickListener(v -> {
            openCheque(chequeId, v);
        });


        chequeView.addItemView(item);
        View del = item.findViewById(R.id.txtIcon);
        del.setOnClickListener(v -> {
            removeCheque(item, chequeId, v);
        });
        // Recomputes the bottom total to include this cheque's price.
        updateTotal();
        AppUtils.applyFontsRecursive((ViewGroup) item);

    }

    /**
     * Builds an input row for one dynamic seller_pay column. Only names containing TEXT, PHONE or
     * PRICE get a row, checked in that order, so a name containing both TEXT and PRICE is treated
     * as text. Columns listed by HiddenColumnsTable are skipped.
     */
    void addFieldView(String desc, String name) {
        if (!(name.contains("TEXT") || name.contains("PHONE") || name.contains("PRICE")))
            return;

        if (HiddenColumnsTable.loadHiddenColumns().contains(name))
            return;

        // Inflated without a parent and attached to fieldsLayout only at the end.
        View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        EditText edit = view.findViewById(R.id.edt);
        edit.setSingleLine();
        // Bound before its value is set, so the field is written on save even if it stays empty.
        registerField(edit, name);
        if (name.contains("TEXT")) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (name.contains("PHONE")) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Phone and price lengths come from integer resources; text fields are capped at 200
            // characters.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (name.contains("PRICE")) {
            edit.setInputType(InputConstants.priceInputType);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // Price rows get an extra builder with formatting enabled, in addition to the shared
            // fieldHelper binding below.
            InputFieldBuilder builder = new InputFieldBuilder();
            builder.setFormatEnabled(true).bindView(getActivity(), view);
        }


        // In edit mode the current value is read from this pay's own row; a missing row leaves it
        // as "". Price values are parsed with parseDoubleNormalized and shown through the app's number
        // format.
        if (editMode) {
            Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE " + "seller_pay_id = " + sellerPayId + ";", null);

            String value = "";
            if (c.moveToFirst()) {
                value = AppUtils.getStringColumn(c, name);
            }
            c.close();
            if (name.contains("PRICE")) {
                double p = AppUtils.parseDoubleNormalized(value);
                edit.setText(G.getNumberFormat().format(p));

            } else {
                edit.setText(value);
            }


        }
        // The description, taken from the id 0 row by the callers, serves as both label and hint.
        txtDesc.setText(desc);
        edit.setHint(desc);
        fieldHelper.bindView(getActivity(), view);
        fieldsLayout.addView(view);
    }

    /**
     * Fills the fixed fields from the seller_pay row of sellerPayId and sets buyId, payAmount and
     * lastEditDate for updatePay. If no row matches, the texts stay empty and payAmount stays 0;
     * if several rows match, the last one wins.
     */
    void loadPay() {
        if (sellerId == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }
        String query = "select * from seller_pay where seller_pay_id = '" + sellerPayId + "' ;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        String retName = "";
        String retInfo = "";
        String retDate = "";
        String retTime = "";
        String retMethod = "";
        String retCheque = "";

        while (cursor.moveToNext()) {
            buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
            payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            retName = AppUtils.getStringColumn(cursor, "name");
            retInfo = AppUtils.getStringColumn(cursor, "info");
            retDate = AppUtils.getStringColumn(cursor, "seller_pay_date");
            retTime = AppUtils.getStringColumn(cursor, "seller_pay_time");
            retMethod = AppUtils.getStringColumn(cursor, "method");
            retCheque = AppUtils.getStringColumn(cursor, "cheque");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();
        ImageLoader imageLoader = new ImageLoader();
        // Loads the stored image under the key "seller_pay_<id>", passing lastEditDate along.
        imageLoader.loadImage(getActivity(), "seller_pay_" + sellerPayId, imageView, lastEditDate);

        ((EditText) findViewById(R.id.edtId).findViewById(R.id.edt)).setText("" + sellerPayId);
        ((EditText) findViewById(R.id.edtName).findViewById(R.id.edt)).setText("" + retName);
        ((EditText) findViewById(R.id.edtPay).findViewById(R.id.edt)).setText("" + G.getNumberFormat().format(payAmount));
        ((EditText) findViewById(R.id.edtMethod).findViewById(R.id.edt)).setText("" + retMethod);
        ((EditText) findViewById(R.id.edtInfo).findViewById(R.id.edt)).setText("" + retInfo);

        dateView.setText("" + retDate);
        timeView.setText("" + retTime);

        // The cheque column holds ids each followed by "#". For example "12#15#" splits into "12"
        // and "15", because Java's split drops the trailing empty piece, and each id is re-added
        // as a tag.
        String[] strings = retCheque.split("#");
        for (String id : strings) {
            addCheque(AppUtils.parseLongSafe(id));
        }

        // Both ids are looked up by pay id. When withdrawalId is positive it becomes the displayed
        // account id; otherwise the default fund account is shown and charged.
        withdrawalId = WithdrawalRepository.getFundAccIdBySellerPay(sellerPayId);
        depositId = WithdrawalRepository.getWithdrawalIdBySellerPay(sellerPayId);
        if (withdrawalId > 0) {


            fundView.setText(FundAccountHelper.getFundAccName(withdrawalId));
            fundAccountId = withdrawalId;
        } else {
            withdrawalId = FundAccountHelper.getDefaultFundAccId();
            fundView.setText(FundAccountHelper.getFundAccName(withdrawalId));
            fundAccountId = withdrawalId;
        }
        // Removes the picker listener set in initViews, so the account cannot be changed while
        // editing.
        fundView.setOnClickListener(null);


    }

    void initViews() {
        // Runs before any seller_pay query in this screen.
        SellerPayDao.initTable();
        //1 - کد فروشنده
        {
            View view = findViewById(R.id.edtId);
            view.findViewById(R.id.txtClear).setVisibility(View.GONE);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            EditText edit = view.findViewById(R.id.edt);
            edit.setEnabled(false);
            edit.setText("" + sellerId);

            txtDesc.setText(R.string.seller_code);
            // seller_id and name are registered only for a new pay, so an update never rewrites
            // those columns.
            if (!editMode) {
                registerField(edit, "seller_id");
            }
            view.requestFocus();

        }
        //6 - نام
        {
            View view = findViewById(R.id.edtName);
            view.findViewById(R.id.txtClear).setVisibility(View.GONE);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            EditText edit = view.findViewById(R.id.edt);
            edit.setEnabled(false);
            edit.setText("" + sellerName);
            txtDesc.setText(R.string.seller_name);
            if (!editMode) {
                registerField(edit, "name");
            }
        }

        //6 - مبلغ پرداختی
        {
            // The label and hint carry the currency, e.g. "pay amount (currency)".
            String hint = getString(R.string.pay_amount) + " (" + G.getCurrency() + ")";
            View view = findViewById(R.id.edtPay);
            TextView txtDesc = view.findViewById(R.id.txtDesc);

            priceEdit = view.findViewById(R.id.edt);
            priceEdit.setInputType(InputConstants.priceInputType);
            priceEdit.setHint(hint);
            priceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});

            txtDesc.setText(hint);
            InputFieldBuilder builder = new InputFieldBuilder();
            builder.setFormatEnabled(true).bindView(getActivity(), view);
            // Registered under the "pay" column. The watcher below refreshes the total after every
            // change, including text set by loadPay.
            registerField(priceEdit, "pay");

            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateTotal();
                }

            });
        }
        {//4- چک های پرداخت شده
            chequeView = findViewById(R.id.edtCheque);
            chequeView.setHintAndDescText(getString(R.string.payed_cheques));
            chequeView.setClearBtnVisibility(false);
            View add = chequeView.findViewById(R.id.lytAdd);
            // The add button opens the new-cheque editor; existing cheques arrive later through
            // addCheque.
            add.setOnClickListener(this::openNewCheque);

        }
        //5 - روش پرداخت
        {
            String hint = getString(R.string.pay_method);
            View view = findViewById(R.id.edtMethod);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            EditText edit = view.findViewById(R.id.edt);
            edit.setHint(hint);
            // Method text is capped at 50 characters.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            txtDesc.setText(hint);
            fieldHelper.bindView(getActivity(), view);
            registerField(edit, "method");
        }
        //7 - تاریخ
        {
            String hint = getString(R.string.buy_date);
            dateView = findViewById(R.id.edtDate);
            dateView.setHintAndDescText(hint);
            dateView.hideClearIcon();
            // Registering the inner TextView makes the displayed date string the stored value; the
            // time field below works the same way.
            registerField(dateView.getTextView(), "seller_pay_date");
            dateView.setText(AppUtils.getPersianDateString());
            // Defaults to today's Persian date; loadPay overwrites it in edit mode.
            dateView.setTimeVisible(false).setDateVisible(true).setExtraText(AppUtils.getPersianDateString()).setDateListener(this::applyDate);


        }
        //8 - زمان
        {
            String hint = getString(R.string.buy_hour);
            timeView = findViewById(R.id.edtTime);
            timeView.setHintAndDescText(hint);
            timeView.hideClearIcon();
            registerField(timeView.getTextView(), "seller_pay_time");
            timeView.setText(AppUtils.getCurrentTime());
            timeView.setDateVisible(false).setTimeVisible(true).setExtraText(AppUtils.getPersianDateString()).setDateListener(this::applyTime);

        }
        //7 - صندوق مربوطه
        {

            fundView = findViewById(R.id.edtFund);
            fundView.setDescText(getString(R.string.withdrawal_from_account_or_fund));
            fundView.setOnClickListener(this::pickFundAccount);
            // Default account from OptionStore.fundDefKey, falling back to 1 when unset.
            fundAccountId = OptionStore.readLong(OptionStore.fundDefKey, 1);
            fundView.setText(FundAccountHelper.getFundAccName(fundAccountId));
        }
        //8 - توضیحات بیشتر
        {
            String hint = getString(R.string.more_info);
            View view = findViewById(R.id.edtInfo);
            view.findViewById(R.id.txtClear).setVisibility(View.GONE);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            EditText edit = view.findViewById(R.id.edt);
            // Info text is capped at 500 characters and shown in at most 3 lines.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            edit.setMaxLines(3);
            txtDesc.setText(hint);
            edit.setHint(hint);
            fieldHelper.bindView(getActivity(), view);
            registerField(edit, "info");
        }
        // loadPay runs after every fixed view is found and defaulted, because it writes into them
        // and replaces those defaults.
        if (editMode) {
            loadPay();
        }
        addDynamicFields();


    }

    /**
     * The first query is used only for its column names. For each column, the row with id 0 is
     * read and that column's value becomes the row's description. Columns of other kinds are
     * dropped by addFieldView, and this costs one extra query per column.
     */
    void addDynamicFields() {
        String query = "SELECT * FROM seller_pay";
        Cursor c = G.getDatabase().rawQuery(query, null);
        String[] columns = c.getColumnNames();
        for (String column : columns) {
            query = "SELECT * FROM seller_pay WHERE id = 0";
            Cursor c2 = G.getDatabase().rawQuery(query, null);
            while (c2.moveToNext()) {
                String desc = AppUtils.getStringColumn(c2, column);
                addFieldView(desc, column);
            }
            c2.close();
        }
        c.close();
    }

    /**
     * Shown on back press in edit mode when there are unsaved changes. Yes runs updatePay, then
     * toasts if the save went ahead and finished the screen; No finishes without saving; tapping
     * outside only closes the dialog.
     */
    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(ActivityAddOrEditSellerPay.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing, so no window is attached
        // to a closing screen.
        if (!isFinishing()) dialog.show();
        TextView title = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        TextView txtNo = view.findViewById(R.id.txtNo);
        title.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));
        txtYes.setOnClickListener(v -> {
            dialog.dismiss();
            updatePay();
            if (isFinishing()) {
                finish();
                AppUtils.showToastRes(R.string.edit_saved);
            }
        });
        txtNo.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        AppUtils.applyFontsRecursive((ViewGroup) view);

    }

    /**
     * Inserts a new pay. It returns early without storage permission, and when the cash amount is
     * 0 and no cheque is attached. If the chosen account's balance is lower than the amount, for
     * example 300 against 500, the balance dialog is shown and this method runs again only if the
     * user confirms.
     */
    void savePay() {
        //0- بررسی اینکه مالتمدیا ذخیره سازی باز میشود
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }
        double price = AppUtils.getDoubleFromView(priceEdit);
        if (price == 0 && chequeIds.size() == 0) {
            AppUtils.showToastRes(R.string.pay_amount_not_inserted);
            return;
        } else if (balanceConfirmed == false && AppUtils.getDoubleFromView(priceEdit) > 0 && fundAccountId > 0 && FundAccountHelper.getBalance(fundAccountId) < AppUtils.getDoubleFromView(priceEdit)) {
            showBalanceDialog();
            return;
        }
        // Each binding becomes a column value; the cheque list is appended as "12#15#".
        ArrayList<NameValueItem> values = new ArrayList<>();
        for (final PayFieldBinding b : fieldBindings) {
            values.add(new NameValueItem(b.fieldName, AppUtils.getTextViewNumber(b.view)));
        }

        String chequesStr = "";
        for (long chequeId : chequeIds) {
            chequesStr += chequeId + "#";
        }
        values.add(new NameValueItem("cheque", chequesStr));


        //4 - ذخیره سازی
        RecordWriter.insertRecord("seller_pay", values,true);

        //5 - به روز رسانی مجموع پرداختی فروشنده
        //daryafteh az db  total be total yaft shde ezafe way mikonim
        double total = SellerDb.getSellerTotals(sellerId)[1];
        total += AppUtils.getDoubleFromView(priceEdit);

        ArrayList<NameValueItem> sellerValues = new ArrayList<>();
        sellerValues.add(new NameValueItem("pay", "" + (total)));
        NameValueItem where = new NameValueItem("seller_id", "" + sellerId);
        RecordWriter.updateRecordById("seller", sellerValues, where,false);

        //7 - نماش پیغام موفقیت
        AppUtils.showToastRes(R.string.new_pay_added);
        //8 - اتصال چک ها به پرداخت
        String id = SellerPayDao.getLastPayId();
        // The new row's id is taken from getLastPayId, so this must follow the insert above.
        // Cheques are linked with transaction type 4 to that id.
        if (chequeIds.size() > 0) {
            ChequeDao.setTransactionForCheques(chequeIds, 4, AppUtils.parseLongSafe(id));
        }

        if (chequeIds.size() > 0) {
            for (long chequeId : chequeIds) {
                // Cheques whose passed status is 2 are also assigned to this seller.
                if (ChequeDao.getPassedStatus("" + chequeId) == 2) {
                    ChequeDao.setSeller(chequeId, sellerId);
                }
            }

        }
        double payAmount = AppUtils.getDoubleFromView(priceEdit);
        // The fund side runs only with a chosen account and a positive cash amount. A withdrawal
        // row links account, pay and seller with date_time "date - time", and the account's
        // withdrawal total is raised by the amount.
        if (fundAccountId > 0) {
            if (payAmount > 0) {
                ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
                withdrawalValues.add(new NameValueItem("fund_acc_id", "" + fundAccountId));
                withdrawalValues.add(new NameValueItem("price", "" + payAmount));
                withdrawalValues.add(new NameValueItem("seller_pay_id", "" + id));
                withdrawalValues.add(new NameValueItem("seller_id", "" + sellerId));
                withdrawalValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.insertRecord("withdrawal", withdrawalValues,true);

            }


            if (payAmount > 0) {
                ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
                fundAccValues.add(new NameValueItem("withdrawal", "" +
                        (payAmount + FundAccountHelper.getTotalWithdrawal(fundAccountId))));
                RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + fundAccountId),false);
            }
        }
        //6 - ذخیره سازی عکس
        try {


            // The photo is written as seller_pay_<id>.jpg in the seller directory. A failure is
            // reported and toasted, but the pay stays saved and the screen still finishes.
            if (photo != null) {
                String name = "seller_pay_" + id + ".jpg";
                AppUtils.saveBitmapJpeg(photo, G.getSellerDir(), name);
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        finish();


    }

    /**
     * Cash field plus each attached cheque's current price. For example 500 + 200 + 300 shows 1000
     * with the currency. A negative sum leaves the previous text unchanged.
     */
    void updateTotal() {
        double price = AppUtils.getDoubleFromView(priceEdit);
        double chequesTotal = 0;
        for (long chequeId : chequeIds) {
            chequesTotal += ChequeDao.getPrice(chequeId);
        }
        double itemsTotal = price + chequesTotal;
        if (itemsTotal >= 0) {
            String retTextValue = getString(R.string.all_payes);
            totalText.setText(retTextValue + " " + G.getNumberFormat().format(itemsTotal) + " " + G.getCurrency());
        }
    }

    /**
     * Bottom sheet with two actions. Add-field checks storage permission, opens the popup and sets
     * needsReload; edit opens ActivityEditField. Either one dismisses the sheet.
     */
    void showAddMenu() {
        BottomSheetBuilder bs = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imageView = view.findViewById(R.id.imgFab);
        TextView fabText = view.findViewById(R.id.txtFab);
        fabText.setText(getText(R.string.bank_card));

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(getActivity(), "seller_pay_" + sellerPayId, imageView, lastEditDate);

        view.findViewById(R.id.lyt_add_field).setOnClickListener(view1 -> {
            if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
                PopupDialogs.showAddFieldPopup(getActivity(), "seller_pay");
                needsReload = true;
            }

            bs.dismiss();
        });
        view.findViewById(R.id.lyt_edit).setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), ActivityEditField.class);
            startActivity(intent);
            bs.dismiss();
        });

        bs.setStyle(2).setContentView(view).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).setOutDuration(200).show();


        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Time picker callback; it writes the picked text into the time view.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, String text) {
        timeView.setText(text);
    }

    /**
     * Warns that the amount exceeds the account balance. Yes sets balanceConfirmed and calls
     * savePay again; No only dismisses, leaving nothing saved.
     */
    void showBalanceDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(ActivityAddOrEditSellerPay.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView title = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        TextView txtNo = view.findViewById(R.id.txtNo);
        title.setText(getString(R.string.minesBalance_title));
        txtDesc.setText(getString(R.string.minesBalance_desc));
        txtYes.setText(getString(R.string.yes_apply));
        txtNo.setText(getString(R.string.no));
        txtYes.setOnClickListener(v -> {
            balanceConfirmed = true;
            savePay();
            dialog.dismiss();

        });
        txtNo.setOnClickListener(v -> {
            dialog.dismiss();

        });

    }

    /**
     * Date picker callback; it writes the picked text into the date view.
     */
    @Override
    public void onDateSet(com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog view, String text) {
        dateView.setText(text);
    }

    /**
     * Rewrites the existing row from the bindings and cheque list, then relinks the cheques,
     * updates the linked buy row, seller total, fund records and photo, and finishes. Unlike
     * savePay, it has no amount or balance check.
     */
    void updatePay() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }
        //1 - ثبت کردن تمامی فیلد های داینامیک
        ArrayList<NameValueItem> values = new ArrayList<>();
        for (final PayFieldBinding b : fieldBindings) {
            values.add(new NameValueItem(b.fieldName, "" + AppUtils.getTextViewNumber(b.view)));
        }
        String chequesStr = "";
        for (long chequeId : chequeIds) {
            chequesStr += chequeId + "#";

        }
        values.add(new NameValueItem("cheque", chequesStr));

        NameValueItem where = new NameValueItem("seller_pay_id", "" + sellerPayId);


        //4 - ذخیره سازی
        RecordWriter.updateRecordById("seller_pay", values, where,true);
        // Relinks all current cheques to this pay with the same transaction type 4 used on save.
        ChequeDao.setTransactionForCheques(chequeIds, 4, sellerPayId);
        //6 - update buy table
        if (buyId > 0) {
            RecordWriter.updateFieldById("seller_buy", new NameValueItem("pay", "" +
                    AppUtils.getDoubleFromView(priceEdit)), new NameValueItem("seller_buy_id", "" + buyId),false);
        }

        // replace the previous pay amount with the new one in the seller total
        double total = AppUtils.addThreeDecimals(SellerDb.getSellerTotals(sellerId)[1],
                AppUtils.getDoubleFromView(priceEdit), -payAmount);

        // The seller total passed to addThreeDecimals uses the stored total, the new amount and
        // the negated old payAmount. For example, a stored total of 1000, an old pay of 300 and a
        // new pay of 450 pass 1000, 450 and -300.
        ArrayList<NameValueItem> sellerValues = new ArrayList<>();
        sellerValues.add(new NameValueItem("pay", "" + (total)));
        NameValueItem where2 = new NameValueItem("seller_id", "" + sellerId);
        RecordWriter.updateRecordById("seller", sellerValues, where2,false);


        double newPay = AppUtils.getDoubleFromView(priceEdit);

        // The linked record is found by pay id. If it is a withdrawal row, its price and date are
        // updated in place. Otherwise a new withdrawal row is inserted for the current account, and
        // that account becomes the one adjusted.
        long depositId = WithdrawalRepository.getWithdrawalIdBySellerPay(sellerPayId);
        long fundId = WithdrawalRepository.getFundAccIdByWithdrawal(depositId);
        boolean isWithdrawal = WithdrawalRepository.exists(depositId);

        if (newPay > 0) {
            if (isWithdrawal) {
                ArrayList<NameValueItem> ls = new ArrayList<>();
                ls.add(new NameValueItem("price", "" + newPay));
                ls.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.updateRecordById("withdrawal", ls, new NameValueItem("withdrawal_id", "" + depositId),true);

            } else {
                ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
                withdrawalValues.add(new NameValueItem("fund_acc_id", "" + fundAccountId));
                withdrawalValues.add(new NameValueItem("price", "" + newPay));
                withdrawalValues.add(new NameValueItem("seller_buy_id", "" + buyId));
                withdrawalValues.add(new NameValueItem("seller_pay_id", "" + sellerPayId));
                withdrawalValues.add(new NameValueItem("seller_id", "" + sellerId));
                withdrawalValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.insertRecord("withdrawal", withdrawalValues,true);
                fundId = fundAccountId;

            }
            // The account's withdrawal total is recomputed from the new amount, its current total
            // and the negated old amount, so the old payment is not counted twice.
            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            fundAccValues.add(new NameValueItem("withdrawal", "" +
                    (AppUtils.addThreeDecimals(newPay, FundAccountHelper.getTotalWithdrawal(fundId), -payAmount))));
            RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + fundId),false);


        } else {
            // A zero or negative amount removes the linked record, which also takes its amount off
            // the account total.
            WithdrawalRepository.removeWithdrawal(depositId, true);
        }


        //6 - ذخیره سازی عکس
        try {


            // The photo overwrites the file saved under the same pay id.
            if (photo != null) {
                String name = "seller_pay_" + sellerPayId + ".jpg";
                AppUtils.saveBitmapJpeg(photo, G.getSellerDir(), name);
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.pay_edited);
        finish();

    }

    //endregion


    //*************************************************************************************
    //*************************************************************************************
    //************************ --add dynamic column field
    //*************************************************************************************
    //*************************************************************************************
    public void addNewColumnField() {
        // Treats the last column of seller_pay as the one just added. It returns if that column is
        // already bound, so repeated focus changes add no duplicate row. Its description comes
        // from the id 0 row and stays "" if that row is absent. Fonts are reapplied to the whole
        // window so the new row matches.
        String query = "SELECT * FROM seller_pay";
        Cursor c = G.getDatabase().rawQuery(query, null);
        String[] columns = c.getColumnNames();
        String lastColumn = columns[columns.length - 1];
        //agar metnhowa field ra add krde bashim bayad field ra morede seiy ebtezaeey nazarim
        for (PayFieldBinding b : fieldBindings) {
            if (b.fieldName.equals(lastColumn)) {
                c.close();
                return;
            }
        }
        query = "SELECT * FROM seller_pay WHERE id = 0";
        Cursor c2 = G.getDatabase().rawQuery(query, null);
        String desc = "";
        while (c2.moveToNext()) {
            desc = AppUtils.getStringColumn(c2, lastColumn);

        }
        addFieldView(desc, lastColumn);
        c2.close();
        c.close();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    //*************************************************************************************
    //*************************************************************************************
    //************************ --lifecycle




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returned cheque ids go through addCheque; 0 or a cancelled result adds nothing.
        if (requestCode == REQUEST_CHEQUE) {
            if (resultCode == Activity.RESULT_OK) {
                addCheque(data.getLongExtra("cheque_id", 0));
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // camera result
            Uri uriImage;
            // The camera writes to tempDir/POST_IMAGE.jpg, which is exposed through the
            // FileProvider authority "<package>.provider" for UCrop. Camera and gallery images are
            // both cropped square, at most 400x400, into the cache file CROP_IMAGE.jpg.
            File mPhotoFile = new File(G.tempDir, "POST_IMAGE.jpg");
            uriImage = FileProvider.getUriForFile(G.getAppContext()
                    , G.getAppContext().getApplicationContext().getPackageName() + ".provider"
                    , mPhotoFile);
            File b = new File(getCacheDir(), "CROP_IMAGE.jpg");
            Uri destinationUri = Uri.fromFile(b);
            UCrop.of(uriImage, destinationUri).withAspectRatio(1, 1).withMaxResultSize(400, 400).start(this);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // gallery result
            String filePath = data.getStringExtra("picturePath");
            // The gallery screen returns a file path in the "picturePath" extra.
            File file = new File(filePath);
            Uri sourceUri = Uri.fromFile(file);
            File _b = new File(getCacheDir(), "CROP_IMAGE.jpg");
            Uri destinationUri_ = Uri.fromFile(_b);
            UCrop.of(sourceUri, destinationUri_).withAspectRatio(1, 1).withMaxResultSize(400, 400).start(this);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The crop result is decoded into photo and shown; it is written to disk only when the
            // pay is saved or updated, and a decode failure is only reported.
            final Uri resultUri = UCrop.getOutput(data);
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                photo = bitmap;
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Edit mode with unsaved changes opens the save dialog and stops here; in every other case
        // the default back handling runs.
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
                return;
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Attached to the back arrow in onResume with the same rule as the back key: offer to save in
     * edit mode with unsaved changes, otherwise finish.
     */
    private void showHelp(View view) {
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

    @Override
    public void onClick(View v) {
        // txtRight opens the menu, img opens the image import popup after the storage permission
        // check, and fab runs updatePay or savePay depending on editMode.
        int id = v.getId();
        if (id == R.id.txtRight) {

            showAddMenu();
        } else if (id == R.id.img) {
            if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                PopupDialogs.showImportImagePopup(this);
            }
        } else if (id == R.id.fab) {
            if (editMode) {
                updatePay();
            } else {
                savePay();
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Reads the intent extras; editMode defaults to false and the ids default to 0.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_add_edit_pay);

        fabText18 = (TextView) findViewById(R.id.txtFab);
        fieldHelper = new InputFieldBuilder();
        chequeIds = new ArrayList<>();
        //2 - initialize variables
        sellerId = getIntent().getLongExtra("seller_id", 0);
        sellerName = getIntent().getStringExtra("seller_name");
        editMode = getIntent().getBooleanExtra("editMode", false);
        sellerPayId = getIntent().getLongExtra("seller_pay_id", 0);
        if (editMode) {
            title = getString(R.string.edit_pay_to_seller);
            fabText18.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.new_pay_to_seller);
            fabText18.setText(getText(R.string.bank_card));
        }

        // Without a seller id the screen closes before any view is set up.
        if (sellerId == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }
        // Closes with a no-permission toast when AccountManager.isMarketer is true and
        // ADD_EDIT_SELLER's status equals DENIED.
        if (AccountManager.isMarketer(getActivity()) && (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) == PermissionFlags.DENIED)) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        //3 - find views
        fieldsLayout = (LinearLayout) findViewById(R.id.lytAll);
        totalText = findViewById(R.id.txtTitleBottom);
        imageView = findViewById(R.id.img);
        imageView.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);


        //4 - initialize views
        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());

        menuButton = findViewById(R.id.txtRight);
        menuButton.setRotation(90);
        menuButton.setText(getString(R.string.menu));
        menuButton.setOnClickListener(this);

        // initViews runs only after every view it relies on, including totalText and imageView,
        // has been found.
        initViews();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    @Override
    protected void onResume() {
        // The back arrow listener is set on every resume.
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
        // Rebuilds all cheque tags from chequeIds; addCheque leaves the list itself unchanged
        // because the ids are already present.
        if (editedFromCheque) {
            chequeView.resetView();
            for (long id : chequeIds) {
                addCheque(id);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Appends the field added through the menu popup once the popup is gone and this window
        // has focus again.
        if (hasFocus && needsReload) {
            addNewColumnField();
            needsReload = false;
        }
        if (hasFocus && needsReload) {
            addNewColumnField();
            needsReload = false;
        }
        // On the first focus the static unsaved flag is cleared, so values filled in during setup
        // do not count as user edits.
        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }

    }

}
