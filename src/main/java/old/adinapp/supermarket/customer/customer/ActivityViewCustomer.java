/*
 * Shows one customer's record on a scrolling detail screen and offers the actions that change it.
 * onCreate checks the customer id and the viewer's permissions, then onResume calls renderDetails.
 * renderDetails rebuilds every row of contentLayout from the local database: fixed fields, buy,
 * pay and discount totals, received cheques and, for a customer linked to a seller, that seller's
 * totals and paid cheques. It ends with loadCustomerFields, which appends user-defined columns and
 * stops the refresh spinner. The bottom sheet and the confirmation dialogs lead to edits, history
 * deletion, seller linking or other screens, and changes made here flag the customer list for
 * refresh and re-render.
 */
package old.adinapp.supermarket.customer.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;
import cheque.ChequeSummary;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.ActivityChart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import old.adinapp.supermarket.customer.buy.ActivityCustomerBuyList;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import old.adinapp.supermarket.customer.pay.ActivityCustomerPayList;
import old.adinapp.supermarket.invoice.ActivityAddInvoiceInfo;
import old.adinapp.supermarket.report.ActivityBuyPayReport;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.account.AccountManager;

import app.main.NameValueItem;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.SharePopup;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.RecordWriter;
import app.localdb.HiddenColumnsTable;

import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.FifoProfitCalculator;
import beltenor.ImageLoader;
import beltenor.BackgroundTaskRunner;
import beltenor.ShopDataSync;
import beltenor.ServerSync;
import beltenor.my_selector.SelectLauncher;
import beltenor.my_selector.SelectorData;

public class ActivityViewCustomer extends BaseSupermarketActivity implements View.OnClickListener {


    /**
     * Cleared and refilled on every renderDetails call, and every row on screen is a child of it,
     * so anything added outside renderDetails disappears on the next render.
     */
    LinearLayout contentLayout;

    /**
     * Filled from the customer row in renderDetails. The call and SMS entries of the bottom sheet
     * read it, so they use whatever number the last render loaded, and it is empty before the
     * first render.
     */
    String phone = "";

    SwipeRefreshLayout swipeLayout;
    TextView bottomTitle, fabText22, rightText;
    /**
     * customerId comes from the launching intent and is not changed after onCreate. sellerId is
     * read again from connect_to_seller on each render, and 0 means no linked seller, which hides
     * every seller row and the paid-cheque box.
     */
    long customerId = 0L, sellerId = 0L;
    /**
     * Sum of this customer's cheques with status 1 or 2 from the last render. Status 3 cheques are
     * left out, so they do not lower the balance shown at the bottom.
     */
    double chequeTotal;
    /**
     * Loaded in renderDetails and passed as an extra to the edit, add-buy, add-pay, list and chart
     * screens.
     */
    String customerName = "";

    /**
     * Shown only while the server history-delete request runs; both the response and the error
     * callback dismiss it.
     */
    Dialog progressDialog;
/**
 * Recreated on every render because the image row is inflated again. It is also the view that
 * takes focus the first time the window gains focus.
 */
CircleImageView avatar;

    /**
     * Stays true until the window first gains focus, so the avatar receives focus once and not on
     * every later return of focus.
     */
    boolean focusPending = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The avatar is set by the renderDetails call in onResume, which the platform runs before
        // the window gains focus.
        if (hasFocus) {
            if (focusPending) {
                avatar.requestFocus();
                this.focusPending = false;
            }
        }
    }


    /**
     * Last edit time of the customer row. It is passed to ImageLoader together with the
     * "customer_" + id key, both for the avatar on the screen and for the one in the bottom sheet.
     */
    long lastEditDate = 0L;

    /**
     * Toggles the seller link from the bottom sheet. Marketers get a no-permission toast and the
     * sheet stays open. With no linked seller, a confirm dialog leads to chooseSeller. Otherwise
     * the link is cleared by storing seller id 0. The sellerId field is not reset here:
     * renderDetails reads connect_to_seller again, gets 0, and that hides the seller rows.
     */
    private void onConnectSellerClick(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        if (sellerId == 0L) {
            PopupDialogs.showConfirmDialog(getActivity(),
                    getString(R.string.connect_to_seller),
                    getString(R.string.connect_to_seller_desc),
                    () -> chooseSeller());
            bottomSheetDialog.dismiss();
        } else {
            CustomerData.setConnectedSeller(customerId, 0L);
            AppUtils.showToastRes(R.string.done);
            bottomSheetDialog.dismiss();
            ActivityCustomerList.shouldRefresh = true;
            renderDetails();
        }
    }


    /**
     * Opens the customer form in edit mode. Changes appear because onResume re-renders when this
     * screen returns to the foreground.
     */
    private void openEditCustomer(View view) {
        Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityAddOrEditCustomer.class);
        etIntent.putExtra("editMode", true);
        etIntent.putExtra("customer_id", customerId);
        etIntent.putExtra("customer_name", customerName);
        startActivity(etIntent);
    }


    /**
     * Handles the server reply to del_customer_history. Only the exact bodies "error" and
     * "successful" are acted on. Any other body only closes the wait dialog and leaves local data
     * and the confirmation dialog as they were. On success it runs the same local cleanup as the
     * offline path: buy and pay rows are marked removed, the stored buy, pay and discount totals
     * are set to 0, the list is flagged and the screen re-rendered.
     */
    private void onDeleteHistoryResponse(Dialog dialog, String response) {
        Log.i("erewwere", "string = " + response);
        // Dismissed before the switch, so the wait dialog closes for every reply, including
        // unexpected ones.
        AppUtils.dismissDialog(progressDialog);
        switch (response) {
            case "error":
                AppUtils.showToast(getString(R.string.server_error));
                break;
            case "successful":
                RecordWriter.markRemovedById("customer_buy", new NameValueItem("customer_id", customerId + ""), false);
                RecordWriter.markRemovedById("customer_pay", new NameValueItem("customer_id", customerId + ""), false);
                CustomerData.setBuy(customerId, 0.0);
                CustomerData.setPay(customerId, 0.0);
                CustomerData.setOffs(customerId, 0.0);
                ActivityCustomerList.shouldRefresh = true;
                AppUtils.showToastRes(R.string.customer_history_removed);
                dialog.dismiss();
                renderDetails();
                break;
        }

    }

    /**
     * On a network or server failure, closes the wait dialog and shows the Volley error. The
     * confirmation dialog stays open, so the user can press yes again.
     */
    private void onDeleteHistoryError(VolleyError error) {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(error);
    }


    /**
     * Deletes all buy and pay history of this customer once the user confirms. On a premium-server
     * account the server has to accept the delete first: with no network it only shows a toast,
     * and local rows change only in onDeleteHistoryResponse. On other accounts the local rows are
     * cleared at once.
     */
    private void deleteHistory(Dialog dialog, View view) {
        if (PremiumStatus.isPremiumServer(getActivity()) && !AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
        } else {
            if (PremiumStatus.isPremiumServer(getActivity())) {
                progressDialog = AppUtils.showWaitDialog(this);
                // Posts the delete action with the shop code, user name and password. The reply
                // goes to onDeleteHistoryResponse and a failure to onDeleteHistoryError, both of
                // which capture the confirmation dialog.
                Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://shop-api.example/app/supermarket/API.php",
                        response -> onDeleteHistoryResponse(dialog, response), error -> onDeleteHistoryError(error)) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> postMap = new HashMap<>();
                        postMap.put("charset", "utf-8");
                        postMap.put("action", "action");
                        postMap.put("work", "del_customer_history");
                        postMap.put("customer_id", "" + customerId);
                        postMap.put("shop_code", "" + AccountManager.getStoreCode(getActivity()));
                        postMap.put("username", AccountManager.getUserName(getActivity()));
                        postMap.put("password", AccountManager.getPassword(getActivity()));
                        return postMap;
                    }

                };
                // Timeout of 45000 ms, one retry, backoff multiplier 1.0. Volley's
                // DefaultRetryPolicy adds timeout times multiplier on each retry, so the single
                // retry waits up to 90000 ms before the error callback.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1,
                        1.0F));
                G.getInstance().addToQueue(stringRequest, "");
            } else {
                // Local-only path. Its steps match the success branch of onDeleteHistoryResponse,
                // so a change to one belongs in the other as well.
                RecordWriter.markRemovedById("customer_buy", new NameValueItem("customer_id", customerId + ""), false);
                RecordWriter.markRemovedById("customer_pay", new NameValueItem("customer_id", customerId + ""), false);
                CustomerData.setBuy(customerId, 0.0);
                CustomerData.setPay(customerId, 0.0);
                CustomerData.setOffs(customerId, 0.0);
                ActivityCustomerList.shouldRefresh = true;
                AppUtils.showToastRes(R.string.customer_history_removed);
                dialog.dismiss();
                renderDetails();
            }
        }
    }

    /**
     * Closes the history confirmation without any change. It is static because it touches no
     * activity state.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Removes the customer, clears SelectorData's cached customers so pickers reload, flags the
     * list for refresh and finishes this screen, since the record it shows is gone.
     */
    private void deleteCustomer(Dialog dialog, View view) {
        CustomerData.removeCustomer(customerId + "", true);
        SelectorData.clearCustomers();
        ActivityCustomerList.shouldRefresh = true;
        AppUtils.showToastRes(R.string.customer_removed);
        dialog.dismiss();
        finish();
    }

    private static void cancelDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Passed to BackgroundTaskRunner in onCreate, which starts before the permission checks, so it
     * is started even when the screen then closes for lack of permission.
     */
    private void reloadCustomer() {
        CustomerData.updateCustomerTotals(customerId);
    }

    /**
     * Last step of a server refresh, run after ShopDataSync reports back. Storage permission is
     * checked again. If granted, the screen re-renders, and the render stops the spinner through
     * loadCustomerFields. If not, only the spinner is stopped. The isGranded argument is not read.
     */
    private void onPermissionResult(boolean isGranded) {
        boolean canUse = AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        if (canUse) {
            renderDetails();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Second stage of the server refresh, started from ServerSync's listener. Its callback leads
     * to onPermissionResult, which renders.
     */
    private void requestSync() {
        new ShopDataSync().setCallback(isGranded -> onPermissionResult(isGranded)).startSync(getActivity(), false);
    }

    /**
     * Pull-to-refresh handler. Without storage permission it only stops the spinner. Offline, on a
     * non-premium-server account or when logged out, it re-renders from the local database.
     * Otherwise it chains ServerSync, then ShopDataSync, then onPermissionResult. Example: a
     * logged-in premium-server user who is online goes through both syncs, while the same user
     * offline gets a local render only.
     */
    private void onRefreshed() {
        boolean canUse = AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        if (canUse) {
            if (!AppUtils.isNetworkAvailable() || !PremiumStatus.isPremiumServer(getActivity()) || !AccountManager.isLoggedIn())
                renderDetails();
            else
                new ServerSync().setListener(() -> requestSync()).startSync();
        } else {
            swipeLayout.setRefreshing(false);
        }

    }


    /**
     * Wired only on the seller row, which exists only when sellerId > 0.
     */
    private void openSellerInfo(View view) {
        SellerDb.openSellerView(getActivity(), sellerId);
    }

    /**
     * The share and second-phone-icon actions open the same debt popup for this customer. They
     * differ only in the mode number passed to showCustomerDebtPopup.
     */
    private void shareInfo(View view) {
        new SharePopup(ActivityViewCustomer.this).showCustomerDebtPopup(customerId + "", 2);
    }

    private void emailCustomer(View view) {
        new SharePopup(ActivityViewCustomer.this).showCustomerDebtPopup(customerId + "", 1);
    }


    /**
     * Received and paid cheque tags both open the cheque viewer by cheque id. They differ only in
     * which box the tag belongs to.
     */
    private void openReceivedCheque(ChequeSummary c, View view) {
        startActivity(new Intent(this, ActivityViewCheque.class).putExtra("cheque_id", c.chequeId));
    }

    private void openPayedCheque(ChequeSummary c, View view) {
        startActivity(new Intent(this, ActivityViewCheque.class).putExtra("cheque_id", c.chequeId));
    }

    /**
     * Callback from FifoProfitCalculator. It always shows the amount with currency. When both the
     * amount and the second argument are positive, it rewrites the text with amount minus that
     * argument in small type. renderDetails passes the discount total as that argument, so a
     * profit of 400 with discounts of 50 shows 400 followed by 350 in brackets. fadeOutIcon runs
     * in every case, after showLoading was called when the row was added.
     */
    private void showBenefit(MyCustomTextView benefit, double totalDebt, double amount) {
        benefit.setText(G.getNumberFormat().format(amount) + " " + G.getCurrency());
        if (amount > 0 && totalDebt > 0) {
            benefit.getTextView().setText(Html.fromHtml(G.getNumberFormat().format(amount) + " " + G.getCurrency() + " " +
                    AppUtils.smallHtml("(" + getString(R.string.benefit_no_off) + " : " +
                            G.getNumberFormat().format(AppUtils.addDecimals(amount, -totalDebt)) + " " + G.getCurrency() + ")")));
        }
        benefit.fadeOutIcon(ActivityViewCustomer.this);
    }

    /**
     * The add-buy, add-pay and buy-list entries open their screen only when storage permission is
     * granted. The sheet is dismissed either way, so a failed check simply closes it.
     */
    private void openAddBuy(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AppUtils.checkStoragePermission(ActivityViewCustomer.this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityAddOrEditCustomerBuy.class);
            etIntent.putExtra("customer_id", customerId);
            etIntent.putExtra("customer_name", customerName);
            startActivity(etIntent);
        }
        bottomSheetDialog.dismiss();
    }

    private void openAddPay(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AppUtils.checkStoragePermission(ActivityViewCustomer.this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityAddOrEditCustomerPay.class);
            etIntent.putExtra("customer_id", customerId);
            etIntent.putExtra("customer_name", customerName);
            startActivity(etIntent);
        }
        bottomSheetDialog.dismiss();

    }

    private void openBuyList(BottomSheetBuilder bottomSheetDialog, View view) {
        if (AppUtils.checkStoragePermission(ActivityViewCustomer.this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityCustomerBuyList.class);
            etIntent.putExtra("customer_id", customerId);
            etIntent.putExtra("customer_name", customerName);
            startActivity(etIntent);
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Opens the pay list without the storage permission check that the three entries above make.
     */
    private void openPayList(BottomSheetBuilder bottomSheetDialog, View view) {
        CustomerBuyDao.createTable();
        Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityCustomerPayList.class);
        etIntent.putExtra("customer_id", customerId);
        etIntent.putExtra("customer_name", customerName);
        startActivity(etIntent);
        bottomSheetDialog.dismiss();
    }

    /**
     * The report screen receives only the customer id, not the name.
     */
    private void openBuyPayReport(BottomSheetBuilder bottomSheetDialog, View view) {
        CustomerBuyDao.createTable();
        Intent intent = new Intent(ActivityViewCustomer.this, ActivityBuyPayReport.class);
        intent.putExtra("customer_id", customerId);
        startActivity(intent);
        bottomSheetDialog.dismiss();

    }

    /**
     * The sheet is dismissed right after the dialog is shown. The dialog is a separate window, so
     * it stays on screen.
     */
    private void confirmDeleteHistory(BottomSheetBuilder bottomSheetDialog, View view) {
        showDeleteHistoryDialog();
        bottomSheetDialog.dismiss();
    }

    private void confirmDeleteCustomer(BottomSheetBuilder bottomSheetDialog, View view) {
        showDeleteCustomerDialog();
        bottomSheetDialog.dismiss();
    }

    /**
     * Dials the number from the last render. When that number is empty, the empty string is still
     * handed to dialPhone.
     */
    private void callCustomer(View view) {
        AppUtils.dialPhone(this,
                phone);
    }

    /**
     * Starts an SMS to the stored number with an empty body.
     */
    private void smsCustomer(View view) {
        AppUtils.sendSms(this, phone, "");
    }

    /**
     * The chart screen is parameterised by the type "customer" and by the id and name passed as
     * strings.
     */
    private void openChart(View view) {
        Intent intent = new Intent(this, ActivityChart.class);
        intent.putExtra("type", "customer");
        intent.putExtra("id", customerId + "");
        intent.putExtra("name", customerName + "");
        startActivity(intent);
    }

    /**
     * Starts the invoice form for this customer and finishes this screen, so going back from the
     * invoice does not return here.
     */
    private void openInvoice(BottomSheetBuilder bottomSheetDialog, View view) {
        Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityAddInvoiceInfo.class);
        etIntent.putExtra("customer_id", customerId);
        startActivity(etIntent);
        finish();
        bottomSheetDialog.dismiss();
    }

    /**
     * Receives the seller picker's result. An id of 0 is reported as seller not found. If the
     * lookup for the chosen seller returns a positive customer id, the link is refused, which
     * keeps a seller from being linked to a second customer here. Otherwise sellerId is set at
     * once, the link is stored, the list is flagged and the screen re-rendered. Example: if the
     * lookup for the chosen seller returns 0 the link is made, and if it returns 37 only a toast
     * appears.
     */
    private void connectToSeller(long selectedSellerId) {
        if (selectedSellerId == 0L) {
            AppUtils.showToastRes(R.string.seller_not_found);
        } else {
            if (CustomerData.getCustomerConnectedToSeller(selectedSellerId) > 0L) {
                AppUtils.showToastRes(R.string.customer_connect_to_other_seller);
            } else {
                sellerId = selectedSellerId;
                CustomerData.setConnectedSeller(customerId, selectedSellerId);
                AppUtils.showToastRes(R.string.done);
                ActivityCustomerList.shouldRefresh = true;
                renderDetails();
            }
        }
    }

    /**
     * Opens the shared selector on the "seller" list in single-selection mode and hands the chosen
     * id to connectToSeller.
     */
    private void chooseSeller() {
        new SelectLauncher().openSelectList(getActivity(), "seller").setSingleListener(
                selectedSellerId -> connectToSeller(selectedSellerId));
    }

    /**
     * One column of the customer table. value holds the text that the row with id 0 stores in that
     * column and serves as the label. columnName is the column name and also serves as its type.
     * customerValue holds this customer's text in that column.
     */
    static class ColumnEntry {
        String value, columnName, customerValue;
    }

    /**
     * Cleared and rebuilt by every loadCustomerFields call, and shared between its template scan
     * and its customer scan.
     */
    ArrayList<ColumnEntry> columns = new ArrayList<>();

    /**
     * Appends rows for the customer table's columns. The row with id '0' is read as a template,
     * and for each column its stored text becomes the row label. The customer's row then fills
     * customerValue for each column. If no row matches, customerValue stays null. addFieldRow
     * decides from the column name which columns are shown. Because this runs last in
     * renderDetails, it is also where the spinner stops and fonts are applied to the whole window.
     */
    void loadCustomerFields() {
        columns.clear();
        Cursor cursor = G.getDatabase().rawQuery("select * from customer where id = '0';", null);
        String[] columnNames = cursor.getColumnNames();
        // Every template row adds one full set of entries, so a single id-0 row gives exactly one
        // entry per column.
        while (cursor.moveToNext()) {
            for (String columnName : columnNames) {
                ColumnEntry item = new ColumnEntry();
                item.value = AppUtils.getStringColumn(cursor, columnName);
                item.columnName = columnName;
                columns.add(item);

            }

        }
        cursor.close();
        cursor = G.getDatabase().rawQuery("select * from customer where customer_id = '" + customerId + "' ;", null);
        // If several rows matched, each would overwrite the previous values, so the last one wins.
        while (cursor.moveToNext()) {
            for (ColumnEntry item : columns) {
                item.customerValue = AppUtils.getStringColumn(cursor, item.columnName)    ;
            }

        }
        cursor.close();
        for (ColumnEntry item : columns) {
            addFieldRow(item.value, item.customerValue, item.columnName);
        }
        // Stopping the spinner here covers both the local refresh path and the sync path, since
        // both end in renderDetails.
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
        // Applied to the decor view, so every row added during this render gets the app fonts, not
        // only the extra-column rows.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds the whole screen from the database. It reads the customer row, sums cheques by
     * status and adds rows in a fixed order: image, code, name, seller, buy, pay, discount, phone,
     * address, postcode, cheques, paid cheques and info. It then sets the balance line, starts the
     * asynchronous profit row and finally appends the extra columns. It runs from onResume and
     * after each change, and clearing contentLayout first keeps repeated calls from duplicating
     * rows.
     */
    void renderDetails() {
        contentLayout.removeAllViews();
        double buyPrice = 0.0, payPrice = 0.0, offPrice = 0.0;
        ArrayList<ChequeSummary> cheques = new ArrayList<>();
        // sellerId, lastEditDate, customerName and phone are fields set only inside the loop. If
        // no non-removed row matches, they keep their values from the previous render, while the
        // local totals stay 0.
        Cursor cursor = G.getDatabase().rawQuery("select * from customer where customer_id = '" + customerId + "'  AND  remove = 0 ;", null);
        double chequePrice = 0.0, chequeWaitingPrice = 0.0, chequeNotPassedPrice = 0.0, chequePassedPrice = 0.0;
        String address = "", codePost = "", info = "", modifiedByUser = "", insertByUser = "";
        while (cursor.moveToNext()) {
            customerName = AppUtils.getStringColumn(cursor, "name");
            phone = AppUtils.getStringColumn(cursor, "phone");
            address = AppUtils.getStringColumn(cursor, "address");
            codePost = AppUtils.getStringColumn(cursor, "code_post");
            buyPrice = AppUtils.getDoubleColumn(cursor, "buy");
            payPrice = AppUtils.getDoubleColumn(cursor, "pay");
            offPrice = AppUtils.getDoubleColumn(cursor, "offs");
            info = AppUtils.getStringColumn(cursor, "info");
            modifiedByUser = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(cursor, "insert_by_user");
            sellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();
        // _________________________ Image ________________________//
        View imgLayout = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        avatar = (CircleImageView) imgLayout.findViewById(R.id.img);
        avatar.setOnClickListener(ActivityViewCustomer.this);
        TextView avatarTitle = (TextView) imgLayout.findViewById(R.id.txtImg);
        avatarTitle.setText(getString(R.string.ic_camera));
        contentLayout.addView(imgLayout);
        new ImageLoader().loadImage(this, "customer_" + customerId, avatar, lastEditDate);

        // Reset before the cheque scan, so the field always reflects this render's cheques only.
        chequeTotal = 0.0;
        cursor = G.getDatabase().rawQuery("select * from cheque where customer_id = '" + customerId + "'  AND  remove = 0 ;", null);
        while (cursor.moveToNext()) {
            ChequeSummary c = new ChequeSummary();
            c.chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            c.price = AppUtils.getDoubleColumn(cursor, "cheque_price");
            c.status = AppUtils.getIntColumn(cursor, "is_passed");
            c.customerId = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "due_date"));
            cheques.add(c);
            chequePrice += c.price;
            // Status 1 is counted as waiting and status 2 as passed, and both reduce the balance
            // through chequeTotal. Status 3 is summed as not passed and does not reduce it. Any
            // other status only enters chequePrice. Example: cheques of 200 (status 1), 100
            // (status 2) and 150 (status 3) give chequePrice 450 and chequeTotal 300.
            if (c.status == 1) {
                chequeWaitingPrice += c.price;
                chequeTotal += c.price;
            } else if (c.status == 2) {
                chequePassedPrice += c.price;
                chequeTotal += c.price;
            } else if (c.status == 3) {
                chequeNotPassedPrice += c.price;
            }
        }
        cursor.close();

        // _________________________ Code ________________________//

        View itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtName = (TextView) itemView.findViewById(R.id.edt);
        TextView sub = (TextView) itemView.findViewById(R.id.txtDesc);
        TextView btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(customerId + "");
        sub.setText(R.string.customer_code);
        btnAdd.setVisibility(View.GONE);
        contentLayout.addView(itemView);

        // _________________________ Name ________________________//

        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(customerName + "");
        sub.setText(R.string.customer_name);
        btnAdd.setVisibility(View.GONE);
        contentLayout.addView(itemView);

        // _________________________ Connect to Seller ________________________//
        if (sellerId > 0L) {
            itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            txtName = (TextView) itemView.findViewById(R.id.edt);
            sub = (TextView) itemView.findViewById(R.id.txtDesc);
            btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
            txtName.setText(SellerDb.getSellerName(sellerId));
            sub.setText(R.string.connect_to_seller);
            sub.append(getString(R.string.click_for_view));
            btnAdd.setVisibility(View.GONE);
            contentLayout.addView(itemView);
            itemView.setOnClickListener(view -> openSellerInfo(view));
        }

        // _________________________ Buy & Seller ________________________//
        double[] sellerTotals = SellerDb.getSellerTotals(sellerId);
        double sellerRemaining = 0;
        if (sellerId > 0L) {
            // The linked seller's balance, subtracted from the customer total further down. It
            // stays 0 when there is no seller.
            sellerRemaining = SellerDb.getChequeAdjustedBalance(sellerId);
        }
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(buyPrice) + "</b> " + G.getCurrency()));
        sub.setText(R.string.all_buyes);
        btnAdd.setText(getText(R.string.ic_share));
        // The share icon exists only on the buy row. The pay and discount rows hide theirs.
        btnAdd.setOnClickListener(view -> shareInfo(view));
        contentLayout.addView(itemView);
        // For linked customers the plain amount is replaced by two lines: this customer's total in
        // green, labelled as your sale, and the seller's matching figure in red, labelled as your
        // purchase. The pay and discount rows repeat this pattern with indices 1 and 2.
        if (sellerId > 0L) {
            txtName.setText(Html.fromHtml(AppUtils.greenHtml
                            (AppUtils.boldHtml(G.getNumberFormat().format(buyPrice)) + " " + G.getCurrency() + " " +
                                    AppUtils.smallHtml("(" + getString(R.string.your_sell) + ")"))
                            + "<br>" +
                            AppUtils.redHtml
                                    (AppUtils.boldHtml(G.getNumberFormat().format(sellerTotals[0])) + " " + G.getCurrency() + " " +
                                            AppUtils.smallHtml("(" + getString(R.string.your_buy) + ")"))
                    )
            );
        }

        // _________________________ Pay & Seller ________________________//
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(payPrice) + "</b> " + G.getCurrency()));
        sub.setText(getString(R.string.all_payes2));
        btnAdd.setVisibility(View.GONE);
        contentLayout.addView(itemView);
        if (sellerId > 0L) {
            txtName.setText(Html.fromHtml(AppUtils.greenHtml
                            (AppUtils.boldHtml(G.getNumberFormat().format(payPrice)) + " " + G.getCurrency() + " " +
                                    AppUtils.smallHtml("(" + getString(R.string.your_recive) + ")"))
                            + "<br>" +
                            AppUtils.redHtml
                                    (AppUtils.boldHtml(G.getNumberFormat().format(sellerTotals[1])) + " " + G.getCurrency() + " " +
                                            AppUtils.smallHtml("(" + getString(R.string.your_paied) + ")"))
                    )
            );
        }

        // _________________________ Off & Seller ________________________//
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(offPrice) + "</b> " + G.getCurrency()));
        sub.setText(getString(R.string.all_offs));
        btnAdd.setVisibility(View.GONE);
        contentLayout.addView(itemView);
        if (sellerId > 0L) {
            txtName.setText(Html.fromHtml(AppUtils.greenHtml
                            (AppUtils.boldHtml(G.getNumberFormat().format(offPrice)) + " " + G.getCurrency() + " " +
                                    AppUtils.smallHtml("(" + getString(R.string.your_off) + ")"))
                            + "<br>" +
                            AppUtils.redHtml
                                    (AppUtils.boldHtml(G.getNumberFormat().format(sellerTotals[2])) + " " + G.getCurrency() + " " +
                                            AppUtils.smallHtml("(" + getString(R.string.seller_off2) + ")"))
                    )
            );
        }

        // _________________________ Phone ________________________//
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        TextView txtIcon2 = (TextView) itemView.findViewById(R.id.txtIcon2);
        txtName.setText(phone);
        sub.setText(R.string.call_number);
        // The dial listener is attached before the empty check. With no number the button is
        // hidden, so it cannot be tapped.
        AppUtils.setPhoneClickListener(this, btnAdd, phone);

        // An empty number shows "-" and no icons. The second icon is made visible only when a
        // number exists, and it opens the debt share popup, not a mail client.
        if (phone.length() == 0) {
            btnAdd.setVisibility(View.GONE);
            txtName.setText("-");
        } else {
            btnAdd.setVisibility(View.VISIBLE);
            btnAdd.setText(getText(R.string.ic_phone));
            txtIcon2.setVisibility(View.VISIBLE);
            txtIcon2.setText(getText(R.string.ic_email));
            txtIcon2.setOnClickListener(this::emailCustomer);
        }
        contentLayout.addView(itemView);

        // _________________________ Address ________________________//
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(address);
        // Display is capped at 400 characters and 30 lines. An empty address shows "-", while an
        // empty postcode below shows as blank.
        txtName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        txtName.setMaxLines(30);
        sub.setText(R.string.address);
        btnAdd.setVisibility(View.GONE);
        if (address.length() == 0) {
            txtName.setText("-");
        }
        contentLayout.addView(itemView);

        // _________________________ Code Post ________________________//
        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        txtName.setText(codePost);
        sub.setText(R.string.code_post);
        btnAdd.setVisibility(View.GONE);
        contentLayout.addView(itemView);

        // _________________________ Cheque ____________________//
        MyCustomFlexView myCustomFlexView = new MyCustomFlexView(this);
        myCustomFlexView.setDesc(getString(R.string.recived_cheques));
        myCustomFlexView.hideAddLayout();
        for (ChequeSummary c : cheques) {
            View chequeView = ChequeDao.createSmallTagView(this,
                    G.getNumberFormat().format(c.price) + " " + G.getCurrency(),
                    ChequeDao.getStatusText(c.status));
            chequeView.setOnClickListener(view -> openReceivedCheque(c, view));
            myCustomFlexView.addItemView(chequeView);
        }
        contentLayout.addView(myCustomFlexView);

        // The summary text is added only when at least one cheque exists. Any exception while
        // building or sizing it is swallowed, which leaves the box with tags only.
        if (cheques.size() > 0) {
            String string = "\n" + getString(R.string.cheques_price) + ": " + G.getNumberFormat().format(chequePrice) + " " + G.getCurrency()
                    + "\n" + getString(R.string.passed_cheques_price) + ": " + G.getNumberFormat().format(chequePassedPrice) + " " + G.getCurrency()
                    + "\n" + getString(R.string.waiting_cheques_price) + ": " + G.getNumberFormat().format(chequeWaitingPrice) + " " + G.getCurrency()
                    + "\n" + getString(R.string.not_passed_cheques_price) + ": " + G.getNumberFormat().format(chequeNotPassedPrice) + " " + G.getCurrency();
            try {
                View v = beltenor.AppUtils.createTextView(this, string,
                        ContextCompat.getColor(this, R.color.textDark), getResources().getDimension(R.dimen._10sdp));
                myCustomFlexView.addItemView(v);
                v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } catch (Exception e) {
            }
        }

        // _________________________ Payed Cheque ____________________//
        if (sellerId > 0L) {
            MyCustomFlexView payedChequesFlex = new MyCustomFlexView(this);
            payedChequesFlex.setDesc(getString(R.string.payed_cheques));
            payedChequesFlex.hideAddLayout();

            ArrayList<ChequeSummary> payedCheques = new ArrayList<>();
            Cursor payedCursor = G.getDatabase().rawQuery("select * from cheque where seller_id = '" + sellerId + "'  AND  remove = 0 ;", null);
            double payedChequePrice = 0.0, payedChequeWaitingPrice = 0.0, payedChequeNotPassedPrice = 0.0, payedChequePassedPrice = 0.0;
            while (payedCursor.moveToNext()) {
                ChequeSummary c = new ChequeSummary();
                c.chequeId = AppUtils.getLongColumn(payedCursor, "cheque_id");
                c.price = AppUtils.getDoubleColumn(payedCursor, "cheque_price");
                c.status = AppUtils.getIntColumn(payedCursor, "is_passed");
                c.customerId = AppUtils.parseDigitsLong(AppUtils.getStringColumn(payedCursor, "due_date"));
                payedCheques.add(c);
                payedChequePrice += c.price;
                if (c.status == 1) {
                    payedChequeWaitingPrice += c.price;
                } else if (c.status == 2) {
                    payedChequePassedPrice += c.price;
                } else if (c.status == 3) {
                    payedChequeNotPassedPrice += c.price;
                }
            }
            payedCursor.close();

            for (ChequeSummary c : payedCheques) {
                View chequeView = ChequeDao.createSmallTagView(this,
                        G.getNumberFormat().format(c.price) + " " + G.getCurrency(),
                        ChequeDao.getStatusText(c.status));
                chequeView.setOnClickListener(view -> openPayedCheque(c, view));
                payedChequesFlex.addItemView(chequeView);
            }

            if (payedCheques.size() > 0) {
                String string = "\n" + getString(R.string.cheques_price) + ": " + G.getNumberFormat().format(payedChequePrice) + " " + G.getCurrency()
                        + "\n" + getString(R.string.passed_cheques_price) + ": " + G.getNumberFormat().format(payedChequePassedPrice) + " " + G.getCurrency()
                        + "\n" + getString(R.string.waiting_cheques_price) + ": " + G.getNumberFormat().format(payedChequeWaitingPrice) + " " + G.getCurrency()
                        + "\n" + getString(R.string.not_passed_cheques_price) + ": " + G.getNumberFormat().format(payedChequeNotPassedPrice) + " " + G.getCurrency();
                try {
                    View v = beltenor.AppUtils.createTextView(this, string,
                            ContextCompat.getColor(this, R.color.textDark), getResources().getDimension(R.dimen._10sdp));
                    payedChequesFlex.addItemView(v);
                    v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                } catch (Exception e) {
                }
                contentLayout.addView(payedChequesFlex);
            }

        }

        // _________________________ Info ________________________//

        itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txtName = (TextView) itemView.findViewById(R.id.edt);
        sub = (TextView) itemView.findViewById(R.id.txtDesc);
        btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        // Display is capped at 1000 characters and 30 lines. An empty value shows "-".
        txtName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        txtName.setMaxLines(30);
        txtName.setMaxLines(30);
        txtName.setText(info);
        sub.setText(getString(R.string.more_info));
        btnAdd.setVisibility(View.GONE);
        if (info.length() == 0) {
            txtName.setText("-");
        }
        contentLayout.addView(itemView);

        // offTotal is a separate, never-reassigned copy because offPrice is reassigned in the read
        // loop, and the profit callback below needs an effectively final value.
        double offTotal = offPrice;
        // Balance is buy minus pay, discounts and chequeTotal. For linked customers the seller's
        // remaining balance is also subtracted. Example: buy 1000, pay 300, discounts 50 and
        // chequeTotal 300 give 350, shown as customer debt. With a seller balance of 500 the
        // result is -150, shown as 150 under the customer-credit label.
        double customerTotal = AppUtils.addFourDecimals(buyPrice, -payPrice, -offTotal, -chequeTotal);
        if (sellerId > 0L) {
            customerTotal = AppUtils.addDecimals(customerTotal, -sellerRemaining);
        }

        // Zero counts as debt. A negative total has its sign flipped before display.
        if (customerTotal >= 0) {
            bottomTitle.setText(Html.fromHtml(getString(R.string.customer_all_debt) + " " +
                    AppUtils.styleHtml(G.getNumberFormat().format(customerTotal), true, false) + " " +
                    G.getCurrency()));
        } else {
            bottomTitle.setText(Html.fromHtml(getString(R.string.customer_all_request) + " " +
                    AppUtils.styleHtml(G.getNumberFormat().format(-customerTotal), true, false) + " " +
                    G.getCurrency()));
        }


        // The profit row is added only for non-marketers. It is computed asynchronously, so it
        // shows loading first and is filled later by showBenefit.
        if (!AccountManager.isMarketer(getActivity())) {
            MyCustomTextView benefit = new MyCustomTextView(ActivityViewCustomer.this);
            benefit.setHintAndDescText(R.string.sell_benefit);
            contentLayout.addView(benefit);
            benefit.showLoading();
            new FifoProfitCalculator().setCallback(amount -> showBenefit(benefit, offTotal, amount)).
                    calculateCustomerProfit(this, customerId)
            ;
        }


        // Has to stay after the other rows: the extra fields belong at the bottom, and this call
        // also stops the spinner.
        loadCustomerFields();

        // Audit rows are shown only to non-marketers on premium-server accounts. The edited-by row
        // appears only when an editor is recorded and differs from the creator.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView addedByView = new MyCustomTextView(ActivityViewCustomer.this);
            addedByView.setHintAndDescText(getString(R.string.added_by_employee));
            addedByView.setText(insertByUser);
            contentLayout.addView(addedByView);
            AppUtils.applyFontsRecursive(addedByView);
            if (modifiedByUser.length() > 0 && !insertByUser.equals(modifiedByUser)) {
                MyCustomTextView editedByView = new MyCustomTextView(ActivityViewCustomer.this);
                editedByView.setHintAndDescText(getString(R.string.edited_by_employee));
                editedByView.setText(modifiedByUser);
                contentLayout.addView(editedByView);
                AppUtils.applyFontsRecursive(editedByView);
            }
        }
    }

    /**
     * Builds a new action sheet each time the menu is tapped. Buy, pay, report, delete, invoice
     * and seller entries dismiss the sheet themselves, while phone, SMS, chart and edit leave it
     * open. The seller entry's label switches to removing the link when sellerId > 0, and the
     * entry is hidden for marketers, who are also refused in its handler.
     */
    void showActionSheet() {
        View view;

        BottomSheetBuilder bottomSheetDialog = new BottomSheetBuilder(
                ActivityViewCustomer.this);
        view = getLayoutInflater().inflate(R.layout.customer_sheet, null);
        CircleImageView imageBottom = (CircleImageView) view.findViewById(R.id.imgFab);
        TextView txtIconBottom = (TextView) view.findViewById(R.id.txtFab);
        txtIconBottom.setText(getText(R.string.user));
        new ImageLoader().loadImage(this, "customer_" + customerId, imageBottom, lastEditDate);

        view.findViewById(R.id.lyt_add_new_buy).setOnClickListener(view1 -> openAddBuy(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_add_new_pay).setOnClickListener(view1 -> openAddPay(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_view_all_buy).setOnClickListener(view1 -> openBuyList(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_view_all_pay).setOnClickListener(view1 -> openPayList(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(view1 -> openBuyPayReport(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_delet_history).setVisibility(View.VISIBLE);
        view.findViewById(R.id.lyt_delet_history).setOnClickListener(view1 -> confirmDeleteHistory(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_delet).setOnClickListener(view1 -> confirmDeleteCustomer(bottomSheetDialog, view1));
        view.findViewById(R.id.lyt_phone).setOnClickListener(view1 -> callCustomer(view1));
        view.findViewById(R.id.lyt_sms).setOnClickListener(view1 -> smsCustomer(view1));
        view.findViewById(R.id.lyt_chart).setOnClickListener(view1 -> openChart(view1));
        view.findViewById(R.id.lyt_invoice).setVisibility(View.VISIBLE);
        view.findViewById(R.id.lyt_invoice).setOnClickListener(view1 -> openInvoice(bottomSheetDialog, view1));
        if (sellerId > 0) {
            ((TextView) view.findViewById(R.id.txtConnectSeller)).setText(R.string.remove_seller_connect);
        }
        view.findViewById(R.id.lyt_connect_seller).setVisibility(View.VISIBLE);
        if (AccountManager.isMarketer(getActivity())) {
            view.findViewById(R.id.lyt_connect_seller).setVisibility(View.GONE);
        }
        view.findViewById(R.id.lyt_connect_seller).setOnClickListener(view1 -> onConnectSellerClick(bottomSheetDialog, view1));


        view.findViewById(R.id.lyt_edit).setOnClickListener(view1 -> openEditCustomer(view1));


        bottomSheetDialog.setStyle(2);
        bottomSheetDialog.setContentView(view);
        // -2 equals the platform's WRAP_CONTENT value, so the sheet is as tall as its content. In
        // and out animations both last 200 ms.
        bottomSheetDialog.setHeight(-2);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setInInterpolator(new DecelerateInterpolator());
        bottomSheetDialog.setOutInterpolator(new DecelerateInterpolator());
        bottomSheetDialog.setInDuration(200);
        bottomSheetDialog.setOutDuration(200);
        bottomSheetDialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Adds one extra-column row, where type is the column name. Only names containing TEXT, PHONE
     * or PRICE are shown, and names listed by HiddenColumnsTable, loaded again on each call, are
     * skipped. A label of "0" is replaced by the customer-code label. Empty values show "-" for
     * text and phone and "0" for prices. Prices are parsed and formatted with the currency, and
     * phones get a dial button. A null value is not treated as empty and goes to the later
     * branches.
     */
    void addFieldRow(String desc, String value, String type) {

        if (!(type.contains("TEXT") || type.contains("PHONE") || type.contains("PRICE"))) {
            return;
        } else {
            ArrayList<String> hiddenColumns = HiddenColumnsTable.loadHiddenColumns();
            if (hiddenColumns.contains(type)) {
                return;
            }
        }
        View itemView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView sub = (TextView) itemView.findViewById(R.id.txtDesc);
        TextView txtName = (TextView) itemView.findViewById(R.id.edt);
        TextView btnAdd = (TextView) itemView.findViewById(R.id.txtIcon);
        if (desc.equals("0")) {
            sub.setText(CustomerData.customerCodeLabel);
        } else {
            sub.setText(desc);
        }
        // An empty value is added and returned early, so the price parsing and phone setup below
        // never see an empty string.
        if (value != null && value.length() == 0) {
            if (type.contains("TEXT") || type.contains("PHONE"))
                txtName.setText("-");
            else
                txtName.setText("0");

            contentLayout.addView(itemView);


            return;
        } else if (type.contains("PRICE")) {
            double price = AppUtils.parseDoubleNormalized(value);

            txtName.setText(G.getNumberFormat().format(price) + " " +
                    G.getCurrency());
        } else {
            if (type.contains("PHONE")) {
                txtName.setText(value);
                btnAdd.setText(getText(R.string.ic_phone));
                btnAdd.setVisibility(View.VISIBLE);
                AppUtils.setPhoneClickListener(this, btnAdd, value);
            } else {
                txtName.setText(value);
            }
        }
        contentLayout.addView(itemView);


    }


    /**
     * Confirmation for deleting the history. Marketers are refused whatever their permission
     * flags, unlike customer deletion below. The dialog is shown only while the activity is not
     * finishing, and its texts are set after show, which is fine because the views already exist.
     */
    void showDeleteHistoryDialog() {
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        Dialog dialog = new Dialog(ActivityViewCustomer.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = layoutInflaterAndroid.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!ActivityViewCustomer.this.isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView title = (TextView) view.findViewById(R.id.txtTitle);
        TextView desc = (TextView) view.findViewById(R.id.txtDesc);
        TextView no = (TextView) view.findViewById(R.id.txtNo);
        TextView yes = (TextView) view.findViewById(R.id.txtYes);
        title.setText(getString(R.string.delet_customer_history_title));
        desc.setText(getString(R.string.delet_customer_history_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));

        yes.setOnClickListener(view1 -> deleteHistory(dialog, view1));
        no.setOnClickListener(view1 -> dismissDialog(dialog, view1));
    }

    /**
     * Marketers are refused only when EDIT_CUSTOMER is DENIED. Other users, and marketers with any
     * other state, reach the dialog.
     */
    void showDeleteCustomerDialog() {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.EDIT_CUSTOMER) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        Dialog dialog = new Dialog(ActivityViewCustomer.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = layoutInflaterAndroid.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!ActivityViewCustomer.this.isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView title = (TextView) view.findViewById(R.id.txtTitle);
        TextView desc = (TextView) view.findViewById(R.id.txtDesc);
        TextView no = (TextView) view.findViewById(R.id.txtNo);
        TextView yes = (TextView) view.findViewById(R.id.txtYes);
        title.setText(getString(R.string.delet_customer_title));
        desc.setText(getString(R.string.delet_customer_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));

        yes.setOnClickListener(view1 -> deleteCustomer(dialog, view1));
        no.setOnClickListener(view1 -> cancelDialog(dialog, view1));
    }

    /**
     * The fab opens the add-buy screen directly, without the storage check that the sheet's
     * add-buy entry makes, and txtRight opens the action sheet. Clicks from other views, including
     * the avatar, match no case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                CustomerBuyDao.createTable();
                Intent etIntent = new Intent(ActivityViewCustomer.this, ActivityAddOrEditCustomerBuy.class);
                etIntent.putExtra("customer_id", customerId);
                etIntent.putExtra("customer_name", customerName);
                startActivity(etIntent);
                break;
            case R.id.txtRight:
                showActionSheet();
                break;


        }
    }

    /**
     * Runs its checks in order: a missing id or an unknown customer closes the screen at once. For
     * marketers, VIEW_CUSTOMER DENIED closes it, and OWN allows only customers whose insert user
     * matches the current user name. Closing for permission sets shouldRefresh to false. Views are
     * bound only after the checks, and finish() inside onCreate makes the platform skip onResume,
     * so renderDetails never runs against unbound views.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        customerId = getIntent().getLongExtra("customer_id", 0L);
        if (customerId == 0L) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }
        if (!CustomerData.customerExists(customerId + "")) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }

        new BackgroundTaskRunner(() -> reloadCustomer(), this);


        // title is not declared here, so it is inherited from BaseSupermarketActivity.
        title = getString(R.string.customer_info);

        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                ActivityCustomerList.shouldRefresh = false;
                finish();
                return;
            } else if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.OWN) {
                String ownerUser = CustomerData.getInsertedByUser(customerId);
                if (!ownerUser.equals(AccountManager.getUserName(getActivity()))) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }
        }


        bottomTitle = (TextView) findViewById(R.id.txtTitleBottom);

        contentLayout = (LinearLayout) findViewById(R.id.lytAll);
        fabText22 = (TextView) findViewById(R.id.txtFab);
        rightText = (TextView) findViewById(R.id.txtRight);

        findViewById(R.id.fab).setOnClickListener(ActivityViewCustomer.this);
        rightText.setOnClickListener(ActivityViewCustomer.this);
        findViewById(R.id.fab).setOnClickListener(ActivityViewCustomer.this);
        fabText22.setText(getText(R.string.add_to_cart));
        rightText.setText(getString(R.string.menu));
        // The menu text is rotated a quarter turn.
        rightText.setRotation(90);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Refreshing goes through onRefreshed, which decides between a local render and a server
        // sync.
        swipeLayout.setOnRefreshListener(() -> onRefreshed());
    }

    /**
     * Re-renders on every resume, so changes made in the edit, buy, pay or cheque screens show on
     * return. The first call also creates the avatar that onWindowFocusChanged focuses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        renderDetails();
    }

}
