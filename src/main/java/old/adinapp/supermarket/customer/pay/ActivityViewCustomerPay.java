/*
 * Shows one customer payment, read from the local customer_pay table by the id passed in the
 * launching intent, as a vertical list of caption and value rows inside lytAll. onCreate checks
 * the id and wires the fab, menu and swipe-to-refresh. Each onResume and each refresh calls
 * loadPayView, which clears and rebuilds the whole list, appends the table's extra columns through
 * loadPayDetails and then writes the combined amount with updateTotal. The fields customerId,
 * customerBuyId, cheque and lastEditDate are filled by loadPayView and read later by the click
 * handlers, the edit intent and updateTotal, so those only see correct values after a load. The
 * menu opens a bottom sheet for edit or delete, and delete asks for confirmation in a dialog.
 */
package old.adinapp.supermarket.customer.pay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;
import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import cheque.ChequeDao;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.CustomerData;

import bottomsheet.BottomSheetBuilder;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewCustomerPay extends BaseSupermarketActivity implements View.OnClickListener {


    LinearLayout lytAll;
    TextView txtFab;
    TextView txtRight;
    CircleImageView img;
    SwipeRefreshLayout swipe;
    /**
     * Reset to 0 at the start of every loadPayView and then set from the payment row, so it stays
     * 0 when no live row matches.
     */
    long customerId;
    /**
     * Like customerId, loadPayView resets this field to 0, so it stays 0 when no row matches;
     * updateTotal adds cheque amounts to it.
     */
    double payAmount = 0;
    long lastEditDate = 0;
    long customerBuyId = 0;
    /**
     * Recomputed from zero in each loadPayView as the sum of the prices of the cheques listed
     * there; updateTotal calculates its own sum.
     */
    double chequTotal = 0;
    /**
     * Raw cheque reference string from the payment row. updateTotal splits it on '#', and
     * ChequeDao.getExistingIds turns it into the ids for the cheque list.
     */
    String cheque = "";
    /**
     * One entry per customer_pay column; loadPayDetails rebuilds it on every load.
     */
    ArrayList<ColumnValue> data = new ArrayList<>();
    /**
     * Read from the "customer_pay_id" intent extra; 0 means none was passed, and onCreate then
     * closes the screen.
     */
    long customerPayId;
    String customerName;


    /**
     * Closes the confirmation dialog and changes nothing; it is wired to the No button.
     */
    private static void dismissDialog(Dialog dlg, View view) {
        dlg.dismiss();
    }

    /**
     * Deletes the payment by passing both ids as strings, then finishes the activity, because the
     * record shown here no longer exists.
     */
    private void removePay(Dialog dlg, View view) {
        CustomerPay.deletePay("" + customerId, "" + customerPayId, true);
        AppUtils.showToastRes(R.string.pay_removed);
        dlg.dismiss();
        finish();
    }

    private void openCustomer(View view) {
        CustomerData.openCustomerView(getActivity(), customerId);
    }

    /**
     * The cheque list holds string ids, so parseLongSafe converts the id into the long extra that
     * ActivityViewCheque receives as "cheque_id".
     */
    private void openCheque(String chequesId, View view) {
        startActivity(new Intent(getActivity(), ActivityViewCheque.class).
                putExtra("cheque_id", AppUtils.parseLongSafe(chequesId)));

    }

    private void openAccountDeposit(long fundAccId, View view) {
        FundAccountHelper.openDetails(this, fundAccId);
    }

    /**
     * loadPayView attaches this handler only when customerBuyId is positive, so the buy screen
     * always gets a real id.
     */
    private void openCustomerBuy(View view) {
        Intent in = new Intent(getActivity(), ActivityViewCustomerBuy.class);
        in.putExtra("customer_buy_id", customerBuyId);
        startActivity(in);
    }

    /**
     * Final step of the sync chain, called by ShopDataSync. It reloads whatever the result was,
     * but only while storage permission is still granted.
     */
    private void refresh(boolean result) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadPayView();
        } else {
            swipe.setRefreshing(false);
        }
    }

    /**
     * Second stage of the refresh chain: once ServerSync reports back, it starts a ShopDataSync
     * whose callback reloads through refresh(boolean).
     */
    private void refres() {
        new ShopDataSync().setCallback(result -> refresh(result)).startSync(getActivity(), false);
    }

    /**
     * Pull-to-refresh handler. When the network is up, the server is premium and the user is
     * logged in, the order is ServerSync, then refres, then ShopDataSync, then refresh(boolean),
     * then loadPayView. Otherwise it reloads directly. loadPayDetails stops the spinner at the end
     * of a load.
     */
    private void refresh() {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
                new ServerSync().setListener(() -> refres()).startSync();
            } else {
                loadPayView();
            }
        } else {
            swipe.setRefreshing(false);
        }

    }

    /**
     * Opens the add/edit screen in edit mode with the same extras as the fab. ensureTable runs
     * first so the table exists for that screen. The sheet is dismissed whether or not permission
     * was granted.
     */
    private void editPay(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            CustomerPay.ensureTable();
            Intent intent = new Intent(this, ActivityAddOrEditCustomerPay.class);
            intent.putExtra("customer_id", customerId);
            intent.putExtra("customer_pay_id", customerPayId);
            intent.putExtra("customer_name", customerName);
            intent.putExtra("editMode", true);
            startActivity(intent);
        }
        bottomSheetDialog.dismiss();

    }

    /**
     * Marketer accounts whose EDIT_BUY_PAY_CUSTOMER flag is DENIED only get a toast, and the method returns
     * before dismissing, so the sheet stays open. Everyone else sees the confirmation popup.
     */
    private void deletePay(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        showDeletePopup();
        bottomSheetDialog.dismiss();
    }

    /**
     * Only columns whose name contains TEXT, PHONE or PRICE, and that are not in the
     * hidden-columns list, become rows. Every other column returns before anything is inflated.
     */
    void addDetailRow(String desc, String value, String code) {

        if (code.contains("TEXT") || code.contains("PHONE") || code.contains("PRICE")) {
            if (HiddenColumnsTable.loadHiddenColumns().contains(code)) {
                return;
            }
        } else {
            return;
        }

        View detailView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = detailView.findViewById(R.id.txtDesc);
        TextView edt = detailView.findViewById(R.id.edt);
        TextView icon = detailView.findViewById(R.id.txtIcon);
        // A caption of exactly "0" is shown as the customer code label instead.
        if (desc.equals("0")) {
            txtDesc.setText(CustomerData.customerCodeLabel);
        } else {
            txtDesc.setText(desc);
        }
        // An empty value becomes "-" for text and phone columns and "0" for price columns. A null
        // value is treated as empty here.
        if (value == null || value.length() == 0) {
            if (code.contains("TEXT") || code.contains("PHONE")) {
                edt.setText("-");
            } else {
                edt.setText("0");
            }
            lytAll.addView(detailView);
            return;
        }
        // Price values are formatted only when they are all digits. For example "2500" is parsed
        // to 2500 and shown as the formatted number plus the currency. Values such as "12.5" or
        // "-3" are shown as stored plus the currency.
        if (code.contains("PRICE")) {
            if (TextUtils.isDigitsOnly(value)) {
                long price = Long.parseLong(value);
                String p = G.getNumberFormat().format(price) + " " + G.getCurrency();
                edt.setText(p);
            } else {
                edt.setText(value + " " + G.getCurrency());
            }
        } else if (code.contains("PHONE")) {
            edt.setText(value);
            icon.setText(getText(R.string.ic_phone));
            icon.setVisibility(View.VISIBLE);
            AppUtils.setPhoneClickListener(this, icon, value);
        } else {
            edt.setText(value);
        }
        lytAll.addView(detailView);

    }

    /**
     * Builds an untitled dialog with a transparent background and a custom animation, which a tap
     * outside can cancel. Yes deletes through removePay and No only dismisses.
     */
    void showDeletePopup() {

        final LayoutInflater inflater = getLayoutInflater();
        Dialog dlg = new Dialog(ActivityViewCustomerPay.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final View dilogView = inflater.inflate(R.layout.popup, null);
        dlg.setContentView(dilogView);
        dlg.setCanceledOnTouchOutside(true);

        // The dialog is shown only while the activity is not finishing. The views are still filled
        // in afterwards either way.
        if (!isFinishing())
            dlg.show();
        AppUtils.applyFontsRecursive((ViewGroup) dilogView);
        TextView txtTitle = (TextView) dilogView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dilogView.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dilogView.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dilogView.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_customer_pay_title));
        txtDesc.setText(getString(R.string.delet_customer_pay_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(view1 -> removePay(dlg, view1));

        txtNo.setOnClickListener(view1 -> dismissDialog(dlg, view1));
    }

    /**
     * Works in two passes. The row with id '0' supplies, for every column name, the caption stored
     * in firstValue. Then the payment's row supplies secondValue for the same column names.
     * Without an id '0' row the list stays empty and no detail rows are added. Rows keep the
     * table's column order.
     */
    void loadPayDetails() {


        data.clear();
        Cursor cc01 = G.getDatabase()
                .rawQuery("select" + " * from customer_pay where id = '0';", null);
        String[] columnNames = cc01.getColumnNames();
        while (cc01.moveToNext()) {
            for (String s : columnNames) {
                ColumnValue columnValue = new ColumnValue();
                columnValue.firstValue = AppUtils.getStringColumn(cc01, s);
                columnValue.columnName = s;
                data.add(columnValue);
            }
        }
        cc01.close();
        String query = "select * from customer_pay where customer_pay_id = '" + customerPayId + "' ;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        //set values to data items
        while (cursor.moveToNext()) {
            for (ColumnValue column : data) {
                column.secondValue = AppUtils.getStringColumn(cursor, column.columnName);
            }
        }
        cursor.close();

        //add table detail rows
        for (ColumnValue column : data) {
            addDetailRow(column.firstValue, column.secondValue, column.columnName);
        }
        // Stops the spinner started by pull-to-refresh. The null check covers loads that run
        // before the swipe view is bound.
        if (swipe != null) {
            swipe.setRefreshing(false);
        }
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds everything from the database in a fixed order: image, code, name, amount, cheques,
     * fund account, method, info, date, time, an optional purchase link, the extra detail columns,
     * the total and then the employee rows.
     */
    void loadPayView() {

        lytAll.removeAllViews();
        data.clear();
        customerId = 0;
        payAmount = 0;
        customerBuyId = 0;
        cheque = "";
        customerName = "";
        long id = customerPayId;
        String payDesc = "";
        String payDateStr = "";
        String payTimeStr = "";
        String payType = "";
        String modifyByUserId = "";
        String insertByUserId = "";

        // The remove = 0 condition excludes soft-deleted payments. If nothing matches, the local
        // strings stay empty and customerId stays 0.
        String query = "select * from customer_pay where customer_pay_id = '" + id + "' AND  remove = 0 ;";
        Cursor c = G.getDatabase().rawQuery(query, null);

        while (c.moveToNext()) {

            customerId = AppUtils.getLongColumn(c, "customer_id");
            customerBuyId = AppUtils.getLongColumn(c, "customer_buy_id");
            customerName = AppUtils.getStringColumn(c, "name");
            payAmount = AppUtils.getDoubleColumn(c, "pay");
            payDesc = AppUtils.getStringColumn(c, "info");
            payDateStr = AppUtils.getStringColumn(c, "customer_pay_date");
            payTimeStr = AppUtils.getStringColumn(c, "customer_pay_time");
            payType = AppUtils.getStringColumn(c, "method");
            cheque = AppUtils.getStringColumn(c, "cheque");
            modifyByUserId = AppUtils.getStringColumn(c, "modify_by_user");
            insertByUserId = AppUtils.getStringColumn(c, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");

        }
        c.close();
        // A non-empty name from the customer records takes priority over the name stored with the
        // payment.
        String localCustomerName = CustomerData.getCustomerName(customerId);
        if (localCustomerName.length() > 0) {
            this.customerName = localCustomerName;
        }
        View viewImageDate = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        img = viewImageDate.findViewById(R.id.img);
        img.setOnClickListener(this);
        TextView txtImg = viewImageDate.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.bank_card));
        lytAll.addView(viewImageDate);

        // The image key is "customer_pay_" plus the payment id. lastEditDate is passed along with
        // it to the loader.
        new ImageLoader().loadImage(getActivity(), "customer_pay_" + customerPayId, img, lastEditDate);
        View customerCodeView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView customerCodeEdt = customerCodeView.findViewById(R.id.edt);
        TextView customerCodeTxt = customerCodeView.findViewById(R.id.txtDesc);
        customerCodeTxt.setText(CustomerPay.customerCodeLabel);
        customerCodeEdt.setText("" + customerId);
        lytAll.addView(customerCodeView);

        View customerNameView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView customerNameEdt = customerNameView.findViewById(R.id.edt);
        TextView customerNameTxt = customerNameView.findViewById(R.id.txtDesc);
        customerNameTxt.setText(CustomerPay.customerNameLabel);
        customerNameEdt.setText("" + customerName);
        lytAll.addView(customerNameView);
        customerNameView.setOnClickListener(view -> openCustomer(view));

        View payView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView payEdt = payView.findViewById(R.id.edt);
        TextView payTxt = payView.findViewById(R.id.txtDesc);
        payTxt.setText(CustomerPay.payAmountLabel);
        // The opening <b> is added in the fromHtml call and </b> sits before the currency, so only
        // the number is bold. For example 1500 gives "<b>1,500</b> " followed by the currency.
        String p = G.getNumberFormat().format(payAmount) + "</b> "
                + G.getCurrency();
        payEdt.setText(Html.fromHtml("<b>" + p));
        lytAll.addView(payView);

        // Only non-empty ids that ChequeDao reports as existing get a chip and count toward
        // chequTotal. Each chip opens its cheque when tapped.
        chequTotal = 0;
        MyCustomFlexView lytCheque = new MyCustomFlexView(this);
        lytCheque.setDesc(getString(R.string.recived_cheques));
        lytCheque.hideAddLayout();
        for (String chequeId : ChequeDao.getExistingIds(cheque)) {
            if (chequeId != null && chequeId.length() > 0 && ChequeDao.chequeExists(chequeId)) {
                double price = ChequeDao.getPriceByStringId(chequeId);
                String text = G.getNumberFormat().format(price) + " " + G.getCurrency();
                View chequeView = ChequeDao.createSmallTagView(getActivity(), text, ChequeDao.getStatusText(ChequeDao.getPassedStatus(chequeId)));
                chequeView.setOnClickListener(view -> openCheque(chequeId, view));
                lytCheque.addItemView(chequeView);
                chequTotal += price;
            }
        }

        lytAll.addView(lytCheque);

        // The fund account is found through the deposit table by the payment id. Its type decides
        // whether the caption reads fund or account.
        long accountId = DepositTable.getFundAccIdByCustomerPay(customerPayId);
        MyCustomTextView fundView = new MyCustomTextView(this);
        lytAll.addView(fundView);
        fundView.setText("" + FundAccountHelper.getFundAccName(accountId));
        fundView.setOnClickListener(view -> openAccountDeposit(accountId, view));
        if (FundAccountHelper.getType(accountId) == FundAccountHelper.FUND_TYPE) {
            fundView.setDescText(getString(R.string.deposit_to_fund));
        } else {
            fundView.setDescText(getString(R.string.deposit_to_account));
        }

        View payTypeView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView payTypeEdt = payTypeView.findViewById(R.id.edt);
        TextView payTypeTxt = payTypeView.findViewById(R.id.txtDesc);
        payTypeTxt.setText(CustomerPay.payMethodLabel);
        payTypeEdt.setText("" + payType);
        lytAll.addView(payTypeView);

        View payDescView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView payDescEdt = payDescView.findViewById(R.id.edt);
        TextView payDescTxt = payDescView.findViewById(R.id.txtDesc);
        payDescTxt.setText(CustomerPay.moreInfoLabel);
        payDescEdt.setText("" + payDesc);
        lytAll.addView(payDescView);

        View payDateView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView payDateEdt = payDateView.findViewById(R.id.edt);
        TextView payDateTxt = payDateView.findViewById(R.id.txtDesc);
        payDateTxt.setText(CustomerPay.buyDateLabel);
        payDateEdt.setText("" + payDateStr);
        lytAll.addView(payDateView);

        View payTimeView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView payTimeEdt = payTimeView.findViewById(R.id.edt);
        TextView payTimeTxt = payTimeView.findViewById(R.id.txtDesc);
        payTimeTxt.setText(CustomerPay.buyHourLabel);
        payTimeEdt.setText("" + payTimeStr);
        lytAll.addView(payTimeView);

        // The purchase link row appears only when the payment refers to a purchase id greater than
        // 0.
        if (customerBuyId > 0) {

            View buyTimeAmount = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView buyTimeAmountEdt = buyTimeAmount.findViewById(R.id.edt);
            TextView buyTimeAmountTxt = buyTimeAmount.findViewById(R.id.txtDesc);
            buyTimeAmountTxt.setText(R.string.pay_in_buy);
            buyTimeAmountEdt.setText(R.string.this_pay_in_buy_time);
            buyTimeAmount.setOnClickListener(view -> openCustomerBuy(view));
            lytAll.addView(buyTimeAmount);
        }

        // Detail rows are appended after the fixed rows, and the bottom total is written after the
        // field values above are set.
        loadPayDetails();
        updateTotal();

        // Employee rows appear only on a premium server for users who are not marketers. The
        // edited-by row is added only when there is a modifier and that modifier differs from the
        // inserting user.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView txtAddedBy = new MyCustomTextView(this);
            txtAddedBy.setHintAndDescText(getString(R.string.added_by_employee));
            txtAddedBy.setText(insertByUserId);
            lytAll.addView(txtAddedBy);
            AppUtils.applyFontsRecursive(txtAddedBy);
            if (modifyByUserId.length() > 0 && !insertByUserId.equals(modifyByUserId)) {
                MyCustomTextView txtEditedBy = new MyCustomTextView(this);
                txtEditedBy.setHintAndDescText(getString(R.string.edited_by_employee));
                txtEditedBy.setText(modifyByUserId);
                lytAll.addView(txtEditedBy);
                AppUtils.applyFontsRecursive(txtEditedBy);
            }
        }

    }

    /**
     * Adds the price of every cheque piece whose passed status is not 3 to payAmount, and
     * subtracts it instead when the cheque type is 2. For example pay 1000 with cheques "5#7",
     * where 5 costs 300 and 7 costs 200 with type 2, gives 1000 + 300 − 200 = 1100. Each piece
     * from the split goes to ChequeDao, including the single empty piece produced when cheque is
     * empty. A negative total leaves the title text as it was.
     */
    void updateTotal() {
        TextView txtPrice = findViewById(R.id.txtTitleBottom);
        double localPayAmount = payAmount;
        String[] chequeIds = cheque.split("#");
        double sum = 0;
        for (String s : chequeIds) {
            if (ChequeDao.getPassedStatus(s) != 3) {
                double p = ChequeDao.getPriceByStringId(s);
                int type = ChequeDao.getType(AppUtils.parseLongSafe(s));
                if (type == 2) {
                    p = -p;
                }
                sum += p;
            }
        }
        localPayAmount += sum;
        if (localPayAmount >= 0) {
            String payAmountStr = getString(R.string.all_payes) + G.getNumberFormat().format(localPayAmount)
                    + " " + G.getCurrency();
            txtPrice.setText(payAmountStr);
        }
    }

    /**
     * The sheet's image is decoded straight from the stored jpg when that file exists; otherwise
     * it is cleared. The edit and delete rows call editPay and deletePay, and each of those
     * dismisses the sheet.
     */
    void showActionSheet() {
        BottomSheetBuilder bottomSheetDialog = new BottomSheetBuilder(this);

        @SuppressLint("InflateParams") View bottomSheetView = getLayoutInflater()
                .inflate(R.layout.bottom_sheet_view_customer_buy, null);
        CircleImageView imgFab = bottomSheetView.findViewById(R.id.imgFab);
        TextView txtFab = bottomSheetView.findViewById(R.id.txtFab);

        txtFab.setText(getText(R.string.bank_card));
        File imageFile = new File(G.getCustomerDir() + "customer_pay_" + customerPayId + ".jpg");
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imgFab.setImageBitmap(bitmap);
        } else {
            imgFab.setImageBitmap(null);
        }

        TextView txtEditTitle = bottomSheetView.findViewById(R.id.txtEditTitle);
        TextView txtDeletTitle = bottomSheetView.findViewById(R.id.txtDeletTitle);
        txtEditTitle.setText(getString(R.string.edit_pay));
        txtDeletTitle.setText(R.string.remove_pay);

        bottomSheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> editPay(bottomSheetDialog, view));

        bottomSheetView.findViewById(R.id.lyt_delet).setOnClickListener(view -> deletePay(bottomSheetDialog, view));

        bottomSheetDialog
                .setStyle(2)
                .setContentView(bottomSheetView)
                .setHeight(FrameLayout.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200).show();

        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetView);
    }

    /**
     * The fab opens the edit screen just as editPay does, and txtRight opens the action sheet.
     * loadPayView also registers the image with this listener, but any other id does nothing here.
     */
    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        if (viewId == R.id.fab) {
            if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
                CustomerPay.ensureTable();
                Intent intent = new Intent(this, ActivityAddOrEditCustomerPay.class);
                intent.putExtra("customer_id", customerId);
                intent.putExtra("customer_pay_id", customerPayId);
                intent.putExtra("customer_name", customerName);
                intent.putExtra("editMode", true);
                startActivity(intent);
            }
        } else if (viewId == R.id.txtRight) {
            showActionSheet();
        }
    }

    /**
     * Rejects a missing id (0) and any id listed in RemovedRows, showing a toast and finishing
     * before views are bound. Loading the content is left to onResume.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        title = getString(R.string.view_previos_pay);

        customerPayId = getIntent().getLongExtra("customer_pay_id", 0);

        if (customerPayId == 0) {
            AppUtils.showToastRes(R.string.pay_not_found);
            finish();
            return;
        } else {
            if (RemovedRows.isRemoved("customer_pay", customerPayId)) {
                AppUtils.showToastRes(R.string.pay_not_found);
                finish();
                return;
            }

        }
        lytAll = findViewById(R.id.lytAll);
        txtFab = findViewById(R.id.txtFab);
        img = findViewById(R.id.img);

        findViewById(R.id.fab).setOnClickListener(this);
        txtFab.setText(getText(R.string.ic_edit));
        txtRight = findViewById(R.id.txtRight);
        txtRight.setText(getText(R.string.menu));
        // The menu glyph is rotated a quarter turn.
        txtRight.setRotation(90);
        txtRight.setOnClickListener(this);

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(() -> refresh());

    }

    /**
     * Reloads on every resume so changes made in the edit screen show on return. By this point img
     * refers to the view that loadPayView just inflated, and lastEditDate comes from the fresh
     * load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPayView();
        new ImageLoader().loadImage(getActivity(), "customer_pay_" + customerPayId, img, lastEditDate);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    /**
     * Holds one column of customer_pay: its name, the caption read from the id '0' row, and this
     * payment's value.
     */
    static class ColumnValue {
        String columnName;
        String firstValue;
        String secondValue;

    }

}
