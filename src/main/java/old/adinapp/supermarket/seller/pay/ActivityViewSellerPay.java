/*
 * Shows one seller payment, chosen by the seller_pay_id extra, as a vertical stack of rows that
 * loadPay rebuilds from scratch on every resume. loadPay reads the payment row and adds fixed rows
 * for the image, seller, amount, cheques, withdrawal source, method, notes, date, time and any
 * linked purchase; it then calls loadColumns, which appends the custom columns described by the
 * template row with id 0. The bottom total adds the cash amount to the prices of the cheques that
 * still exist. The floating button and the action sheet open ActivityAddOrEditSellerPay in edit
 * mode, and delete goes through a confirmation dialog to SellerPayDao.deletePay. Pull-to-refresh
 * can sync with the server before reloading.
 */
package old.adinapp.supermarket.seller.pay;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import cheque.ChequeDao;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;
import app.account.AccountManager;
import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;
import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewSellerPay extends BaseSupermarketActivity implements View.OnClickListener {

    CircleImageView image;
    /**
     * Custom-column descriptors rebuilt by loadColumns; each pairs a column name with its template
     * title and this payment's value.
     */
    ArrayList<ColumnRow> columns = new ArrayList<>();
    /**
     * sellerId is filled by loadPay from the payment row and later used by the edit, delete and
     * open-seller actions, so those rely on loadPay having run first.
     */
    long sellerId, payId;
    double payAmount = 0;
    long buyId = 0;
    long lastEditDate = 0;
    /**
     * The sum of the prices of the existing cheques found by the last loadPay; it is reset at the
     * start of each cheque pass so reloads do not accumulate.
     */
    double chequeTotal = 0;
    LinearLayout contentLayout;
    String sellerName;
    TextView fabText19;
    SwipeRefreshLayout refreshLayout;
    TextView menuText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        title = getString(R.string.view_previos_pay);

        payId = getIntent().getLongExtra("seller_pay_id", 0);
        // Three cases close the screen: no payment id, a row recorded in RemovedRows, or a
        // marketer account whose SELLER permission is DENIED; views are looked up only in
        // the final branch.
        if (payId == 0) {
            AppUtils.showToastRes(R.string.pay_not_found);
            finish();
        } else if (RemovedRows.isRemoved("seller_pay", payId)) {
            AppUtils.showToastRes(R.string.pay_not_found);
            finish();
        } else if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
        } else {
            contentLayout = findViewById(R.id.lytAll);
            fabText19 = findViewById(R.id.txtFab);
            image = findViewById(R.id.img);
            findViewById(R.id.fab).setOnClickListener(this);
            fabText19.setText(getText(R.string.ic_edit));

            menuText = findViewById(R.id.txtRight);
            menuText.setText(getText(R.string.menu));
            menuText.setRotation(90f);
            menuText.setOnClickListener(this);

            refreshLayout = findViewById(R.id.swipe);
            // A pull gesture goes through refreshWithPermission; the spinner is stopped in
            // loadColumns, which runs at the end of every loadPay.
            refreshLayout.setOnRefreshListener(() -> refreshWithPermission());


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes saved in the edit screen appear after returning here.
        loadPay();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }


    /**
     * Deletes by the seller id and payment id loaded in loadPay, passing true as the third flag,
     * then closes both the dialog and this screen, since there is nothing left to show.
     */
    private void removePay(final Dialog dialog, View view) {

        SellerPayDao.deletePay(sellerId + "", payId + "", true);
        AppUtils.showToastRes(R.string.pay_removed);
        dialog.dismiss();
        finish();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();

    }

    private void openSeller(View view) {
        SellerDb.openSellerView(getActivity(), sellerId);
    }

    private void openCheque(String chequeId, View view) {
        startActivity(new Intent(ActivityViewSellerPay.this, ActivityViewCheque.class)
                .putExtra("cheque_id", AppUtils.parseLongSafe(chequeId)));
    }

    private void openWithdrawal(long fundAccId, View view) {
        FundAccountHelper.openDetails(this, fundAccId);
    }

    private void openBuy(View view) {
        Intent intent = new Intent(getActivity(), ActivityViewSellerBuy.class);
        intent.putExtra("seller_buy_id", buyId);
        startActivity(intent);
    }

    /**
     * Reached after the shop-data sync; the reload depends only on the storage check passing
     * again.
     */
    private void refreshAfterPermission(boolean hasPermission) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadPay();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * With storage access, a network connection, a premium server account and a logged-in user, it
     * runs ServerSync, then ShopDataSync, then reloads; if any of those conditions is missing, it
     * reloads straight from the local database.
     */
    private void refreshWithPermission() {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
                new ServerSync()
                        .setListener(() -> requestPermissions())
                        .startSync();
            } else {
                loadPay();
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void requestPermissions() {
        new ShopDataSync()
                .setCallback(hasPermission -> refreshAfterPermission(hasPermission))
                .startSync(getActivity(), false);
    }

    /**
     * Prepares the seller_pay table with initTable, then opens the editor with the seller, payment
     * id and name plus editMode true; the sheet is dismissed whether or not the storage check
     * passed.
     */
    private void editPay(BottomSheetBuilder b, View view) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            SellerPayDao.initTable();
            Intent intent = new Intent(getActivity(), ActivityAddOrEditSellerPay.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_pay_id", payId);
            intent.putExtra("seller_name", sellerName);
            intent.putExtra("editMode", true);
            startActivity(intent);
        }
        b.dismiss();
    }

    /**
     * Only opens the confirmation dialog; the actual deletion happens in removePay when the user
     * confirms.
     */
    private void deletePay(BottomSheetBuilder b, View view) {
        showDeleteDialog();
        b.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Same edit launch as editPay, but from the floating button, and with no sheet to
            // dismiss.
            case R.id.fab:
                if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
                    SellerPayDao.initTable();
                    Intent intent = new Intent(getActivity(), ActivityAddOrEditSellerPay.class);
                    intent.putExtra("seller_id", sellerId);
                    intent.putExtra("seller_pay_id", payId);
                    intent.putExtra("seller_name", sellerName);
                    intent.putExtra("editMode", true);
                    startActivity(intent);
                }
                break;
            case R.id.txtRight:
                showActionSheet();
                break;

        }
    }

    /**
     * Adds one row for a custom column, but only for columns whose name contains TEXT, PHONE or
     * PRICE and that are not in the hidden-columns list. Empty values show "-" for text and phone
     * and "0" for price. An all-digit price, e.g. "12500", becomes the formatted number plus
     * currency, while "12.5" is shown as stored plus currency. A phone value
     * also gets a tappable phone icon.
     */
    void addInfoRow(String title, String value, String column) {
        if (column.contains("TEXT") || column.contains("PHONE") || column.contains("PRICE")) {
            if (HiddenColumnsTable.loadHiddenColumns().contains(column)) return;
            View row = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            final TextView t = row.findViewById(R.id.txtDesc);
            final TextView v = row.findViewById(R.id.edt);
            final TextView phoneIcon = row.findViewById(R.id.txtIcon);

            // A template title of "0" marks the column whose label comes from
            // CustomerData.customerCodeLabel instead of the stored text.
            if (title.equals("0")) {
                t.setText(CustomerData.customerCodeLabel);
            } else {
                t.setText(title);
            }

            if (value == null || value.length() == 0) {
                if (column.contains("TEXT") || column.contains("PHONE"))
                    v.setText("-");
                else
                    v.setText("0");
            } else {
                if (column.contains("PRICE")) {
                    if (TextUtils.isDigitsOnly(value)) {
                        long numericValue = Long.parseLong(value);
                        v.setText(G.getNumberFormat().format(numericValue) + " " + G.getCurrency());
                    } else {
                        v.setText(value + " " + G.getCurrency());
                    }
                } else if (column.contains("PHONE")) {
                    v.setText(value);
                    phoneIcon.setText(getText(R.string.ic_phone));
                    phoneIcon.setVisibility(View.VISIBLE);
                    AppUtils.setPhoneClickListener(getActivity(), phoneIcon, value);
                } else {
                    v.setText(value);
                }
            }
            contentLayout.addView(row);
        }
    }

    /**
     * Builds a title-less transparent dialog from the popup layout; it is shown only if the
     * activity is not finishing, and its buttons are wired afterwards on the same view.
     */
    void showDeleteDialog() {
        final LayoutInflater li = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final View view = li.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView title = view.findViewById(R.id.txtTitle);
        TextView desc = view.findViewById(R.id.txtDesc);
        TextView no = view.findViewById(R.id.txtNo);
        TextView yes = view.findViewById(R.id.txtYes);

        title.setText(getString(R.string.delet_seller_pay_title));
        desc.setText(getString(R.string.delet_seller_pay_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));

        // Yes deletes the payment and closes the screen; no only dismisses the dialog.
        yes.setOnClickListener(v -> removePay(dialog, v));
        no.setOnClickListener(v -> dismissDialog(dialog, v));

    }

    /**
     * First reads the template row with id '0', whose values act as the titles of every column.
     * Next it reads this payment's row and stores each column's value as current. Each pair then
     * goes to addInfoRow, which shows only the TEXT, PHONE and PRICE columns that are not hidden.
     * If the payment row is missing, current stays null for every column.
     */
    void loadColumns() {
        columns.clear();
        Cursor cursor = G.getDatabase().rawQuery("select * from seller_pay where id = '0';", null);
        String[] Columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String nameColumn : Columns) {
                ColumnRow c = new ColumnRow();
                c.value = AppUtils.getStringColumn(cursor, nameColumn);
                c.column = nameColumn;
                columns.add(c);
            }
        }
        cursor.close();
        cursor = G.getDatabase().rawQuery("select * from seller_pay where seller_pay_id = '" + payId + "' AND  remove = 0 ;", null);
        while (cursor.moveToNext()) {
            for (ColumnRow c : columns) {
                c.current = AppUtils.getStringColumn(cursor, c.column);
            }
        }
        cursor.close();
        for (ColumnRow c : columns) {
            addInfoRow(c.value, c.current, c.column);
        }

        // Stopping the spinner here covers every caller, because loadPay always ends by calling
        // loadColumns.
        if (refreshLayout != null && refreshLayout != null)
            refreshLayout.setRefreshing(false);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    /**
     * Clears the content and rebuilds every row, so it can be called repeatedly without
     * duplicating rows; sellerId and sellerName are reset first so a missing or removed payment
     * shows 0 and an empty name instead of stale values.
     */
    void loadPay() {
        contentLayout.removeAllViews();
        columns.clear();
        String buyDate = "", buyHour = "", moreInfo = "", method = "", cheque = "";
        String modifyUser = "", insertUser = "";
        sellerId = 0;
        sellerName = "";
        String q = "select * from seller_pay where seller_pay_id = '" + payId + "' AND " + "remove = 0 ;";
        Cursor cursor = G.getDatabase().rawQuery(q, null);
        // Each matching row overwrites the fields, so if several rows share the payment id, the
        // last one read wins.
        while (cursor.moveToNext()) {
            sellerId = AppUtils.getIntColumn(cursor, "seller_id");
            sellerName = AppUtils.getStringColumn(cursor, "name");
            payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
            moreInfo = AppUtils.getStringColumn(cursor, "info");
            buyDate = AppUtils.getStringColumn(cursor, "seller_pay_date");
            buyHour = AppUtils.getStringColumn(cursor, "seller_pay_time");

            method = AppUtils.getStringColumn(cursor, "method");

            modifyUser = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertUser = AppUtils.getStringColumn(cursor, "insert_by_user");
            cheque = AppUtils.getStringColumn(cursor, "cheque");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();
        // The name from the seller record takes precedence; the name stored on the payment row is
        // used only when that lookup returns an empty string.
        String dbSellerName = SellerDb.getSellerName(sellerId);
        if (dbSellerName.length() > 0) {
            sellerName = dbSellerName;
        }

        View row = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        image = row.findViewById(R.id.img);
        image.setOnClickListener(this);
        ((TextView) row.findViewById(R.id.txtImg)).setText(getString(R.string.bank_card));
        contentLayout.addView(row);
        // The same "seller_pay_" plus payment id key as the list screen, with lastEditDate from
        // the row just read.
        new ImageLoader().loadImage(getActivity(), "seller_pay_" + payId, image, lastEditDate);


        View row1 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v1 = row1.findViewById(R.id.edt);
        ((TextView) row1.findViewById(R.id.txtDesc)).setText(SellerPayDao.sellerCode);
        v1.setText("" + sellerId);
        contentLayout.addView(row1);

        View row2 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v2 = row2.findViewById(R.id.edt);
        ((TextView) row2.findViewById(R.id.txtDesc)).setText(SellerPayDao.sellerName);
        v2.setText("" + sellerName);
        contentLayout.addView(row2);
        row2.setOnClickListener((View view) -> openSeller(view));


        View row5 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v5 = row5.findViewById(R.id.edt);
        ((TextView) row5.findViewById(R.id.txtDesc)).setText(SellerPayDao.payAmount);
        v5.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(payAmount) + "</b> " + G.getCurrency()));
        contentLayout.addView(row5);


        chequeTotal = 0;

        MyCustomFlexView flexView = new MyCustomFlexView(this);
        flexView.setDesc(R.string.payed_cheques);
        flexView.hideAddLayout();

        // Every id returned for the cheque column is checked: empty ids and cheques that no longer
        // exist are skipped, so they add neither a tag nor to chequeTotal. Each remaining cheque
        // gets a tag with its formatted price and status text, which opens that cheque when
        // tapped.
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheque);
        for (String chequeString : chequeIds) {
            if (chequeString != null && chequeString.length() > 0) {
                if (ChequeDao.chequeExists(chequeString)) {
                    double price = ChequeDao.getPriceByStringId(chequeString);
                    String command = ChequeDao.getStatusText(ChequeDao.getPassedStatus(chequeString));

                    View tag = ChequeDao.createSmallTagView(this, G.getNumberFormat().format(price) + " " + G.getCurrency(), command);
                    tag.setOnClickListener((v) -> openCheque(chequeString, v));
                    flexView.addItemView(tag);
                    chequeTotal += price;
                }
            }
        }
        contentLayout.addView(flexView);

        // withdrawal from fund or account
        long fundAccId = WithdrawalRepository.getFundAccIdBySellerPay(payId);
        MyCustomTextView fundView = new MyCustomTextView(this);
        fundView.setText(FundAccountHelper.getFundAccName(fundAccId) + "");
        contentLayout.addView(fundView);
        fundView.setOnClickListener((v) -> openWithdrawal(fundAccId, v));
        if (FundAccountHelper.getType(fundAccId) == FundAccountHelper.FUND_TYPE) {
            fundView.setDescText(getString(R.string.withdrawal_from_fund));
        } else {
            fundView.setDescText(getString(R.string.withdrawal_from_account));
        }

        View row3 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v3 = row3.findViewById(R.id.edt);
        ((TextView) row3.findViewById(R.id.txtDesc)).setText(SellerPayDao.payMethod);
        v3.setText("" + method);
        contentLayout.addView(row3);


        View row6 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v6 = row6.findViewById(R.id.edt);
        ((TextView) row6.findViewById(R.id.txtDesc)).setText(SellerPayDao.moreInfo);
        v6.setText("" + moreInfo);
        contentLayout.addView(row6);

        View row8 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v8 = row8.findViewById(R.id.edt);
        ((TextView) row8.findViewById(R.id.txtDesc)).setText(SellerPayDao.buyDate);
        v8.setText("" + buyDate);
        contentLayout.addView(row8);

        View row4 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView v4 = row4.findViewById(R.id.edt);
        ((TextView) row4.findViewById(R.id.txtDesc)).setText(SellerPayDao.buyHour);
        v4.setText("" + buyHour);
        contentLayout.addView(row4);
        // The link to the purchase appears only when a positive seller_buy_id is stored with the
        // payment.
        if (buyId > 0) {
            View row7 = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView v7 = row7.findViewById(R.id.edt);
            ((TextView) row7.findViewById(R.id.txtDesc)).setText(R.string.pay_in_buy);
            v7.setText(R.string.click_view_pay_in_buy);
            row7.setOnClickListener((View view) -> openBuy(view));
            contentLayout.addView(row7);

        }

//        totaltext
        TextView totalText = findViewById(R.id.txtTitleBottom);
        // Cash plus existing cheques, e.g. a pay of 500000 with cheques of 200000 and 300000 gives
        // a total of 1000000.
        totalText.setText(getString(R.string.all_payes) + " " + G.getNumberFormat().format((payAmount + chequeTotal)) + " " + G.getCurrency());

        // Custom columns are appended after all the fixed rows, and the employee rows below come
        // after them.
        loadColumns();
        // The editor row appears only when a modifying user is recorded and differs from the
        // inserting user, so an edit by the same person adds no second row.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView row10 = new MyCustomTextView(this);
            row10.setHintAndDescText(getString(R.string.added_by_employee));
            row10.setText(insertUser);
            contentLayout.addView(row10);
            AppUtils.applyFontsRecursive(row10);
            if (modifyUser.length() > 0) {
                if (!insertUser.equals(modifyUser)) {
                    MyCustomTextView row9 = new MyCustomTextView(this);
                    row9.setHintAndDescText(getString(R.string.edited_by_employee));
                    row9.setText(modifyUser);
                    contentLayout.addView(row9);
                    AppUtils.applyFontsRecursive(row9);
                }
            }
        }
    }

    /**
     * A bottom sheet with the payment image and edit/delete entries; each entry's handler
     * dismisses the sheet itself.
     */
    void showActionSheet() {
        BottomSheetBuilder b = new BottomSheetBuilder(this);
        View viewNew = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);
        CircleImageView imgFab = (CircleImageView) viewNew.findViewById(R.id.imgFab);
        TextView fabText = (TextView) viewNew.findViewById(R.id.txtFab);
        TextView editTitle = (TextView) viewNew.findViewById(R.id.txtEditTitle);
        TextView deleteTitle = (TextView) viewNew.findViewById(R.id.txtDeletTitle);
        editTitle.setText(R.string.edit_pay);
        deleteTitle.setText(R.string.remove_pay);
        fabText.setText(getText(R.string.bank_card));
        new ImageLoader().loadImage(getActivity(), "seller_pay_" + payId, imgFab, lastEditDate);
        viewNew.findViewById(R.id.lyt_edit).setOnClickListener((v) -> editPay(b, v));
        viewNew.findViewById(R.id.lyt_delet).setOnClickListener((v) -> deletePay(b, v));
        b.setStyle(2).setContentView(viewNew).setHeight(-2).setCancelable(true).setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) viewNew);
    }

    /**
     * value holds the template row's text for the column and serves as the row title; current
     * holds this payment's value for the same column.
     */
    static class ColumnRow {
        String value;
        String column;
        String current;

    }

}
