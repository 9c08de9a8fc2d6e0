/*
 * Shows one seller record from the local database as a scrolling list of rows. The rows cover
 * identity, buy, payment and discount totals, contact details, paid and received cheques, a
 * balance line, and the user-defined columns. onCreate checks the seller id and access rights and
 * wires the buttons. onResume then rebuilds the whole list through refreshView, which ends by
 * calling loadColumns, and that call stops the swipe spinner. Pull-to-refresh may run a server
 * sync and a shop data sync before rebuilding. A bottom sheet opened from the menu text launches
 * buy, payment, report, chart, edit, call, SMS and delete actions. refreshView fills sellerName,
 * sellerPhone, customerId and lastEditDate, and the click handlers read them later, so each
 * handler acts on the values from the latest refresh.
 */
package old.adinapp.supermarket.seller.seller;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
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

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;
import cheque.ChequeSummary;

import app.localdb.HiddenColumnsTable;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.ActivityChart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.report.ActivityBuyPayReport;
import old.adinapp.supermarket.seller.buy.ActivityAddOrEditSellerBuy;
import old.adinapp.supermarket.seller.buy.ActivitySellerBuyList;
import old.adinapp.supermarket.seller.pay.ActivityAddOrEditSellerPay;
import old.adinapp.supermarket.seller.pay.ActivitySellerPayList;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import bottomsheet.BottomSheetBuilder;

import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.BackgroundTaskRunner;
import beltenor.ShopDataSync;
import beltenor.ServerSync;
import beltenor.my_selector.SelectorData;

public class ActivityViewSeller
        extends BaseSupermarketActivity
        implements View.OnClickListener {

    /**
     * Bottom bar text that refreshView sets to the seller's balance, worded as a request or as a
     * debt depending on the sign of the computed remainder.
     */
    TextView bottomTitle;
    TextView menuText;
    TextView fabText21;
    /**
     * Vertical list that refreshView empties and refills on every refresh; addInfoRow, loadColumns
     * and the marketer rows all append to it, so row order follows call order.
     */
    LinearLayout container;
    /**
     * Created anew by each refreshView call, so it is null until the first onResume;
     * onWindowFocusChanged and showActionSheet depend on a refresh having run first.
     */
    CircleImageView sellerImage;
    SwipeRefreshLayout swipeLayout;

    String sellerName = "";
    String sellerPhone = "";

    /**
     * Lets onWindowFocusChanged move focus to the seller image only on the first focus gain, not
     * on every return to this window.
     */
    boolean focusPending = true;

    /**
     * Read from the seller_id extra in onCreate; 0 means no id was given, and the screen closes
     * before anything is loaded.
     */
    long sellerId = 0;
    /**
     * Customer linked to this seller, reloaded by each refreshView; the connected-customer row,
     * the two-line totals and the received cheques appear only when it is greater than 0.
     */
    long customerId = 0;
    /**
     * last_edit_date of the seller row, passed to ImageLoader together with the "seller_" + id key
     * by refreshView and showActionSheet.
     */
    long lastEditDate = 0;

    /**
     * Label and value pairs for every column of the seller table, cleared and rebuilt by
     * loadColumns on each refresh.
     */
    ArrayList<ColumnValue> columns = new ArrayList<>();

    /**
     * Sum of paid cheques with status 1 or 2, reset to 0 and recomputed in refreshView, then
     * subtracted from the balance; status 3 cheques and any other status do not count toward it.
     */
    double chequesTotal;

    /**
     * value holds the column's entry in the seller row whose id is '0', and loadColumns uses it as
     * the row label. currentValue holds the entry for this seller. columnName doubles as the type
     * string that addInfoRow matches against TEXT, PHONE and PRICE.
     */
    static class ColumnValue {
        String value;
        String columnName;
        String currentValue;
    }

    /**
     * Runs when the user confirms deletion. The seller selector data is cleared before the delete
     * so that no list built from it still offers this seller. deleteSeller receives the id as a
     * string. The activity finishes afterwards because its record no longer exists.
     */
    private void onDeleteConfirmed(Dialog dialog, View clickedView) {

        SelectorData.clearSellers();

        SellerDb.deleteSeller(sellerId + "", true);
        AppUtils.showToastRes(R.string.seller_removed);
        dialog.dismiss();
        finish();

    }

    /**
     * Closes the confirmation dialog and leaves the seller untouched.
     */
    private static void onDeleteCancelled(Dialog dialog, View clickedView) {
        dialog.dismiss();
    }

    /**
     * Callback of ShopDataSync. The isPermitted flag is not read; the code checks storage
     * permission again and either rebuilds the screen, which stops the spinner in loadColumns, or
     * stops the spinner directly.
     */
    private void onStoragePermissionResult(boolean isPermitted) {

        if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                AppUtils.storageRequestCode)) {

            refreshView();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Listener given to ServerSync in refreshWithPermission. After the server sync it starts
     * ShopDataSync for this activity, and that sync reports back through
     * onStoragePermissionResult.
     */
    private void askForSellerPermission() {

        new ShopDataSync()
                .setCallback(this::onStoragePermissionResult)
                .startSync(getActivity(), false);
    }

    /**
     * Pull-to-refresh handler. Without storage permission it only stops the spinner. When online,
     * premium-server and logged in, it first runs ServerSync. The sync listener then runs
     * ShopDataSync, and that callback finally refreshes the screen.
     */
    private void refreshWithPermission() {

        // On both local paths the spinner ends up off: refreshView reaches loadColumns, which
        // clears it, and the no-permission path clears it here.
        if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                AppUtils.storageRequestCode)) {

            // All three conditions must hold for a server round trip; if the device is offline,
            // not on the premium server, or not logged in, the screen is rebuilt from local data
            // at once.
            if (AppUtils.isNetworkAvailable()
                    && PremiumStatus.isPremiumServer(getActivity())
                    && AccountManager.isLoggedIn()) {

                new ServerSync()
                        .setListener(this::askForSellerPermission)
                        .startSync();
            } else {
                refreshView();
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Click handler for the connected-customer row, which refreshView adds only when customerId is
     * above 0, so a positive id is always passed here.
     */
    private void openConnectedCustomer(View clickedView) {

        CustomerData.openCustomerView(getActivity(), customerId);
    }

    /**
     * Opens a tag from the paid-cheques list, sending only its id under the cheque_id key, which
     * openReceivedCheque uses too.
     */
    private void openCheque(ChequeSummary normalCheque, View clickedView) {

        Intent intent = new Intent(ActivityViewSeller.this, ActivityViewCheque.class);
        intent.putExtra("cheque_id", normalCheque.chequeId);

        startActivity(intent);
    }

    /**
     * Same intent as openCheque, but bound to the tags in the received-cheques list of the
     * connected customer.
     */
    private void openReceivedCheque(ChequeSummary receivedCheque, View clickedView) {

        Intent intent = new Intent(ActivityViewSeller.this, ActivityViewCheque.class);
        intent.putExtra("cheque_id", receivedCheque.chequeId);

        startActivity(intent);
    }

    /**
     * Used by bindEmailClick on the phone row's second icon. The given text goes to
     * AppUtils.sendSms as its second argument with an empty third argument, the same call shape
     * smsSeller uses with the phone number.
     */
    private void sendSmsTo(String fullText, View clickedView) {

        AppUtils.sendSms(ActivityViewSeller.this, fullText, "");
    }

    /**
     * The sheet is dismissed whether or not storage permission is granted, so a failed check
     * closes the sheet without opening the payment form.
     */
    private void addSellerPay(BottomSheetBuilder sheet, View clickedView) {

        if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                AppUtils.storageRequestCode)) {

            CustomerBuyDao.createTable();
            Intent intent = new Intent(this, ActivityAddOrEditSellerPay.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);

            startActivity(intent);
        }

        sheet.dismiss();
    }

    /**
     * Unlike the add actions, this list opens without a storage permission check; it still calls
     * CustomerBuyDao.createTable first, as every buy, pay and report action here does.
     */
    private void openSellerPayList(BottomSheetBuilder sheet, View clickedView) {

        CustomerBuyDao.createTable();

        Intent intent = new Intent(this, ActivitySellerPayList.class);
        intent.putExtra("seller_id", sellerId);
        intent.putExtra("seller_name", sellerName);
        startActivity(intent);

        sheet.dismiss();
    }

    /**
     * A marketer whose ADD_EDIT_SELLER flag is DENIED gets a toast, and the sheet stays open
     * because the return comes before dismiss. Other users, and marketers with any other flag
     * state, see the confirmation dialog.
     */
    private void confirmDeleteSeller(BottomSheetBuilder sheet, View clickedView) {

        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        showDeleteDialog();

        sheet.dismiss();
    }

    /**
     * Dials sellerPhone as loaded by the latest refreshView; an empty number is passed through
     * unchanged.
     */
    private void callSeller(View clickedView) {

        AppUtils.dialPhone(ActivityViewSeller.this, sellerPhone);
    }

    /**
     * Starts an SMS to sellerPhone with an empty body argument.
     */
    private void smsSeller(View clickedView) {

        AppUtils.sendSms(ActivityViewSeller.this, sellerPhone, "");
    }

    /**
     * The chart screen gets the record kind "seller", and id and name as strings, while the other
     * screens here get seller_id as a long.
     */
    private void openChart(View clickedView) {

        Intent intent = new Intent(ActivityViewSeller.this, ActivityChart.class);
        intent.putExtra("type", "seller");
        intent.putExtra("id", sellerId + "");
        intent.putExtra("name", sellerName + "");
        startActivity(intent);
    }

    /**
     * Reuses the add screen in edit mode. On return, onResume runs refreshView, so the edited
     * values are redrawn without extra code.
     */
    private void openEditSeller(View clickedView) {

        Intent intent = new Intent(ActivityViewSeller.this, ActivityAddOrEditSeller.class);
        intent.putExtra("editMode", true);
        intent.putExtra("seller_id", sellerId);
        startActivity(intent);
    }

    /**
     * Same flow as the fab branch in onClick: permission check, table creation, then the buy form
     * with seller id and name. The sheet closes in either case.
     */
    private void addSellerBuy(BottomSheetBuilder sheet, View clickedView) {

        if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                AppUtils.storageRequestCode)) {

            CustomerBuyDao.createTable();
            Intent intent = new Intent(ActivityViewSeller.this, ActivityAddOrEditSellerBuy.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);
            startActivity(intent);
        }

        sheet.dismiss();
    }

    /**
     * Opens the seller's buy list only when storage permission is granted; the sheet is dismissed
     * even when it is not.
     */
    private void openSellerBuyList(BottomSheetBuilder sheet, View clickedView) {

        if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                AppUtils.storageRequestCode)) {

            CustomerBuyDao.createTable();

            Intent intent = new Intent(ActivityViewSeller.this, ActivitySellerBuyList.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);
            startActivity(intent);
        }

        sheet.dismiss();
    }

    /**
     * Opens the buy and payment report with no permission check; only seller_id is sent, not the
     * name.
     */
    private void openBuyPayReport(BottomSheetBuilder sheet, View clickedView) {

        CustomerBuyDao.createTable();
        Intent intent = new Intent(ActivityViewSeller.this, ActivityBuyPayReport.class);
        intent.putExtra("seller_id", sellerId);
        startActivity(intent);

        sheet.dismiss();
    }

    /*
     * توابع مربوط به main programs
     * توابع مربوط به main programs
     * توابع مربوط به main programs
     *
     *  */

    void showActionSheet() {

        // Builds a fresh sheet on every menu tap. Each row's lambda captures this sheet so the
        // action can dismiss it. Click handlers that take no sheet leave it open while the next
        // screen starts.
        BottomSheetBuilder sheet = new BottomSheetBuilder(this);
        View sheetView = getLayoutInflater().inflate(R.layout.customer_sheet, null);

        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
        TextView fabText = sheetView.findViewById(R.id.txtFab);

        fabText.setText(getText(R.string.user));

        ImageLoader cacheImageLoader = new ImageLoader();
        // Reloads the seller image into the screen's sellerImage, not into the sheet's imgFab,
        // using the same key and lastEditDate as refreshView.
        cacheImageLoader.loadImage(this, "seller_" + sellerId, sellerImage, lastEditDate);

        sheetView.findViewById(R.id.lyt_add_new_buy).setOnClickListener(
                v -> addSellerBuy(sheet, v));

        sheetView.findViewById(R.id.lyt_view_all_buy).setOnClickListener(
                v -> openSellerBuyList(sheet, v));

        sheetView.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(
                v -> openBuyPayReport(sheet, v));

        sheetView.findViewById(R.id.lyt_add_new_pay).setOnClickListener(
                v -> addSellerPay(sheet, v));

        sheetView.findViewById(R.id.lyt_view_all_pay).setOnClickListener(
                v -> openSellerPayList(sheet, v));

        TextView txtDelet100 = sheetView.findViewById(R.id.txtDelet);
        txtDelet100.setText(R.string.remove_seller);

        sheetView.findViewById(R.id.lyt_delet).setOnClickListener(
                v -> confirmDeleteSeller(sheet, v));

        sheetView.findViewById(R.id.lyt_phone).setOnClickListener(
                v -> callSeller(v));

        sheetView.findViewById(R.id.lyt_sms).setOnClickListener(
                v -> smsSeller(v));

        sheetView.findViewById(R.id.lyt_chart).setOnClickListener(
                v -> openChart(v));

        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(
                v -> openEditSeller(v));

        // Style 2 and content height; the sheet can be cancelled by the user and slides in and out
        // over 200 ms with decelerating motion.
        sheet.setStyle(2)
                .setContentView(sheetView)
                .setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        // Fonts are applied after show, walking the whole inflated sheet tree.
        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    /**
     * Adds one row for a user-defined column. desc is the label, edt the seller's value, and type
     * the column name. Only names containing TEXT, PHONE or PRICE produce a row; any other name
     * returns without adding anything. PRICE is tested before PHONE, so a name containing both is
     * shown as a price.
     */
    void addInfoRow(String desc, String edt, String type) {

        if (type.contains("TEXT")
                || type.contains("PHONE")
                || type.contains("PRICE")) {

            // اگه اون ستون مخفی شده باشه از کاربر مخفی کن
            if (HiddenColumnsTable.loadHiddenColumns().contains(type)) {
                return;
            }

            View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            TextView txtDesc = view.findViewById(R.id.txtDesc);
            TextView txtEdt = view.findViewById(R.id.edt);
            TextView txtIcon = view.findViewById(R.id.txtIcon);

            // A label of "0" is replaced by SellerDb.sellerCodeLabel instead of being shown
            // literally.
            if (desc.equals("0")) {
                txtDesc.setText(SellerDb.sellerCodeLabel);
            } else {
                txtDesc.setText(desc);
            }

            // An empty value shows "-" for TEXT or PHONE columns and "0" for a column that matched
            // only PRICE. For example, an empty value in a PHONE column yields "-" and no call
            // icon. A null value skips this branch and falls through to the type-specific
            // formatting below.
            if (edt != null && edt.length() == 0) {

                if (type.contains("TEXT")
                        || type.contains("PHONE")) {

                    txtEdt.setText("-");

                } else {
                    txtEdt.setText("0");
                }

                container.addView(view);

                return;
            }

            // A price of "1500" is parsed to 1500.0 and shown through the app's number format
            // followed by the currency text, for example "1,500" plus the currency when the format
            // groups thousands.
            if (type.contains("PRICE")) {

                // parseDoubleNormalized is used so that text which is not a number does not throw here.
                double price = AppUtils.parseDoubleNormalized(edt);

                txtEdt.setText(G.getNumberFormat().format(price) + " " + G.getCurrency());

            } else if (type.contains("PHONE")) {

                txtEdt.setText(edt);

                txtIcon.setText(getText(R.string.ic_phone));
                txtIcon.setVisibility(View.VISIBLE);
                // The phone icon is shown and dials the value, just as on the fixed phone row in
                // refreshView.
                AppUtils.setPhoneClickListener(ActivityViewSeller.this, txtIcon, edt);

            } else {
                txtEdt.setText(edt);
            }

            container.addView(view);
        }
    }

    /**
     * Builds the delete confirmation as a custom dialog from the popup layout, with a transparent
     * background, no title and the app's dialog animation.
     */
    void showDeleteDialog() {

        LayoutInflater inflater = getLayoutInflater();

        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View popupView = inflater.inflate(R.layout.popup, null);

        alertDialog.setContentView(popupView);

        alertDialog.setCanceledOnTouchOutside(true);

        // The dialog is not shown if the activity is already finishing; the texts and listeners
        // below are still set on its view.
        if (!isFinishing()) {
            alertDialog.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) popupView);

        TextView txtTitle = popupView.findViewById(R.id.txtTitle);
        final TextView txtDesc = popupView.findViewById(R.id.txtDesc);
        TextView txtNo = popupView.findViewById(R.id.txtNo);
        TextView txtYes = popupView.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_seller_title));
        txtDesc.setText(getString(R.string.delet_seller_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes deletes the seller and closes the screen; No only closes the dialog.
        txtYes.setOnClickListener(v -> onDeleteConfirmed(alertDialog, v));

        txtNo.setOnClickListener(v -> onDeleteCancelled(alertDialog, v));
    }

    /**
     * Reads column labels and the seller's values into columns, then appends a row for each
     * through addInfoRow. It runs as the last step of refreshView, so the custom rows appear below
     * the fixed ones.
     */
    void loadColumns() {

        columns.clear();
        // The seller row with id '0' serves as the label row: each of its column values becomes
        // the label of that column. If there is no such row, columns stays empty and no custom
        // rows are added.
        Cursor cursor = G.getDatabase().rawQuery("select * from seller where id = '0';", null);

        String[] columnNames = cursor.getColumnNames();

        while (cursor.moveToNext()) {

            for (String columnName : columnNames) {
                ColumnValue columnValue = new ColumnValue();
                columnValue.value = AppUtils.getStringColumn(cursor, columnName);
                columnValue.columnName = columnName;
                columns.add(columnValue);
            }
        }

        cursor.close();

        // The same column list is filled from this seller's row, excluding removed rows. If
        // several rows match, the last one's values win; if none match, currentValue stays null.
        cursor = G.getDatabase().rawQuery("select * from seller where remove = 0 AND seller_id = '"
                + sellerId + "' ;", null);

        while (cursor.moveToNext()) {

            for (ColumnValue columnValue : columns) {
                columnValue.currentValue = AppUtils.getStringColumn(cursor, columnValue.columnName);
            }
        }

        cursor.close();

        // Every column, including fixed ones such as name or phone, is offered to addInfoRow,
        // which keeps only the TEXT, PHONE and PRICE ones that are not hidden.
        for (ColumnValue columnValue : columns) {
            addInfoRow(columnValue.value, columnValue.currentValue, columnValue.columnName);
        }

        // Loading the columns is the last step of a refresh, so the swipe spinner is stopped here
        // once a refresh has run.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }

        // Fonts are applied over the whole window, which also covers the rows added by refreshView
        // before this call.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds the entire screen from the database. The rows come in this order: image, code,
     * name, optional connected customer, buy, pay and discount totals, phone, address, paid
     * cheques, optional received cheques, more info, then the custom columns and the marketer
     * rows. It also sets the bottom balance text and refreshes sellerName, sellerPhone, customerId
     * and lastEditDate for the click handlers.
     */
    void refreshView() {

        container.removeAllViews();

        String address = "";
        double buy = 0;
        double pay = 0;
        double offs = 0;
        String info = "";
        String marketer = "";
        String lastEditMarketer = "";

        ArrayList<ChequeSummary> normalCheques = new ArrayList<>();
        ArrayList<ChequeSummary> receivedCheques = new ArrayList<>();

        // Reads the non-removed seller row. If no row matches, the locals keep their empty or 0
        // defaults, and sellerName and sellerPhone keep their previous values.
        Cursor cursor = G.getDatabase().rawQuery("select * from seller where remove = 0 AND seller_id = '"
                + sellerId + "' ;", null);

        while (cursor.moveToNext()) {

            sellerName = AppUtils.getStringColumn(cursor, "name");
            sellerPhone = AppUtils.getStringColumn(cursor, "phone");
            address = AppUtils.getStringColumn(cursor, "address");
            buy = AppUtils.getDoubleColumn(cursor, "buy");
            pay = AppUtils.getDoubleColumn(cursor, "pay");
            offs = AppUtils.getDoubleColumn(cursor, "offs");
            info = AppUtils.getStringColumn(cursor, "info");
            lastEditMarketer = AppUtils.getStringColumn(cursor, "modify_by_user");
            marketer = AppUtils.getStringColumn(cursor, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }

        cursor.close();

        // The image view is created here on every refresh and registered with this class's
        // onClick; onClick acts only on the fab and txtRight ids.
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        sellerImage = imgView.findViewById(R.id.img);

        sellerImage.setOnClickListener(this);

        TextView txtImg = imgView.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));

        container.addView(imgView);

        ImageLoader cacheImageLoader = new ImageLoader();
        cacheImageLoader.loadImage(this, "seller_" + sellerId, sellerImage, lastEditDate);

        // دریافت مشتری متصل به تامین کننده
        customerId = CustomerData.getCustomerConnectedToSeller(sellerId);

        double totalCheques = 0;
        double totalWaitingCheques = 0;
        double totalNotPassedCheques = 0;
        double totalPassedCheques = 0;

        // Paid cheques are those whose seller_id is this seller. Each one is added to the list and
        // to totalCheques, and status 2, 3 and 1 also go to the passed, not-passed and waiting
        // totals. Any other status counts only in totalCheques.
        cursor = G.getDatabase().rawQuery("select * from cheque "
                + "where seller_id = '" + sellerId + "'  AND  remove = 0 ;", null);

        while (cursor.moveToNext()) {

            ChequeSummary normalCheque = new ChequeSummary();

            normalCheque.chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            normalCheque.price = AppUtils.getDoubleColumn(cursor, "cheque_price");
            normalCheque.status = AppUtils.getIntColumn(cursor, "is_passed");
            normalCheque.customerId = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "due_date"));

            normalCheques.add(normalCheque);

            totalCheques += normalCheque.price;

            // اگه وصول شده بود
            if (normalCheque.status == 2) {

                totalPassedCheques += normalCheque.price;

                // اگه پاس نشده بود
            } else if (normalCheque.status == 3) {

                totalNotPassedCheques += normalCheque.price;

                // اگه در انتظار وصول بود
            } else if (normalCheque.status == 1) {

                totalWaitingCheques += normalCheque.price;
            }
        }

        cursor.close();

        // The code row shows sellerId itself and has no icon.
        View codeView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView txtEdt = codeView.findViewById(R.id.edt);
        TextView txtDesc = codeView.findViewById(R.id.txtDesc);
        TextView txtIcon = codeView.findViewById(R.id.txtIcon);

        txtEdt.setText(sellerId + "");
        txtDesc.setText(R.string.seller_code);
        txtIcon.setVisibility(View.GONE);

        container.addView(codeView);

        View sellerNameView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView sellerNameEdt = sellerNameView.findViewById(R.id.edt);
        TextView sellerNameDesc = sellerNameView.findViewById(R.id.txtDesc);
        TextView sellerNameTxtIcon = sellerNameView.findViewById(R.id.txtIcon);

        sellerNameEdt.setText("" + sellerName);
        sellerNameDesc.setText(R.string.seller_name);
        sellerNameTxtIcon.setVisibility(View.GONE);

        container.addView(sellerNameView);

        // The connected-customer row is clickable and appends a "click to view" hint to its label.
        if (customerId > 0) {

            View connectedCustomerView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            TextView connectedCustomerEdt = connectedCustomerView.findViewById(R.id.edt);
            TextView connectedCustomerDesc = connectedCustomerView.findViewById(R.id.txtDesc);
            TextView connectedCustomerTxtIcon = connectedCustomerView.findViewById(R.id.txtIcon);

            connectedCustomerEdt.setText(CustomerData.getCustomerName(customerId));
            connectedCustomerDesc.setText(R.string.connected_to_customer);
            connectedCustomerDesc.append(getString(R.string.click_for_view));
            connectedCustomerTxtIcon.setVisibility(View.GONE);

            container.addView(connectedCustomerView);

            connectedCustomerView.setOnClickListener(
                    this::openConnectedCustomer);
        }

        // Fetched even when customerId is 0. Index 0 is the customer's sell figure, index 1 what
        // was received, and index 2 the customer-side discount; these are read only inside the
        // customerId > 0 branches below.
        double[] buyPayChequeOff = CustomerData.getBuyPayOffs(customerId);

        View totalBuyView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView totalBuyEdt = totalBuyView.findViewById(R.id.edt);
        TextView totalBuyDesc = totalBuyView.findViewById(R.id.txtDesc);
        TextView totalBuyTxtIcon = totalBuyView.findViewById(R.id.txtIcon);

        String styledCurrencyText = "<b>" + G.getNumberFormat().format(buy)
                + "</b> " + G.getCurrency();

        totalBuyEdt.setText(Html.fromHtml(styledCurrencyText));
        totalBuyDesc.setText(R.string.all_buyes);
        totalBuyTxtIcon.setVisibility(View.GONE);

        container.addView(totalBuyView);

        // With a connected customer, the single bold total is replaced by two lines. The first, in
        // green, is the seller-side amount and its label; the second, in red, is the matching
        // customer-side figure from buyPayChequeOff.
        if (customerId > 0) {

            String originalColor = G.getCurrency();
            String buyDesc = getString(R.string.your_buy);
            double yourPercent = buyPayChequeOff[0];

            String html = AppUtils.greenHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(buy))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + buyDesc + ")")
            ) + "<br>" + AppUtils.redHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(yourPercent))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_sell) + ")")
            );

            totalBuyEdt.setText(Html.fromHtml(html));
        }

        View totalPayView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView totalpayEdt = totalPayView.findViewById(R.id.edt);
        TextView totalPayDesc = totalPayView.findViewById(R.id.txtDesc);
        TextView totalPaytxtIcon = totalPayView.findViewById(R.id.txtIcon);

        String styledPayText = "<b>" + G.getNumberFormat().format(pay)
                + "</b> " + G.getCurrency();

        totalpayEdt.setText(Html.fromHtml(styledPayText));
        totalPayDesc.setText(getString(R.string.all_payes2));
        totalPaytxtIcon.setVisibility(View.GONE);

        container.addView(totalPayView);

        if (customerId > 0) {

            String originalColor = G.getCurrency();
            String payDesc = getString(R.string.your_paied);
            double yourPercent = buyPayChequeOff[1];

            String html = AppUtils.greenHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(pay))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + payDesc + ")")
            ) + "<br>" + AppUtils.redHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(yourPercent))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_recive) + ")")
            );

            totalpayEdt.setText(Html.fromHtml(html));
        }

        View totalOffView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView totalOffEdt = totalOffView.findViewById(R.id.edt);
        TextView totalOffDesc = totalOffView.findViewById(R.id.txtDesc);
        TextView totalOffTxtIcon = totalOffView.findViewById(R.id.txtIcon);

        String styledOffText = "<b>" + G.getNumberFormat().format(offs)
                + "</b> " + G.getCurrency();

        totalOffEdt.setText(Html.fromHtml(styledOffText));
        totalOffDesc.setText(R.string.all_offs);
        totalOffTxtIcon.setVisibility(View.GONE);

        container.addView(totalOffView);

        if (customerId > 0) {

            String originalColor = G.getCurrency();
            String offDesc = getString(R.string.seller_off2);
            double yourPercent = buyPayChequeOff[2];

            String html = AppUtils.greenHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(offs))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + offDesc + ")")
            ) + "<br>" + AppUtils.redHtml(
                    AppUtils.boldHtml(G.getNumberFormat().format(yourPercent))
                            + " "
                            + originalColor
                            + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_off) + ")")
            );

            totalOffEdt.setText(Html.fromHtml(html));
        }

        // Phone row with a call icon and a second icon that sends an SMS. Both icons are hidden or
        // set up depending on whether the number is empty.
        View phoneView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView phoneEdt = phoneView.findViewById(R.id.edt);
        TextView phoneDesc = phoneView.findViewById(R.id.txtDesc);
        TextView txtIcon101 = phoneView.findViewById(R.id.txtIcon);
        TextView txtIcon201 = phoneView.findViewById(R.id.txtIcon2);

        phoneEdt.setText(sellerPhone);
        phoneDesc.setText(R.string.call_number);

        // The call listener is attached before the emptiness check. With an empty number, the icon
        // is only hidden and the text becomes "-".
        AppUtils.setPhoneClickListener(ActivityViewSeller.this, txtIcon101, sellerPhone);

        if (sellerPhone.length() == 0) {
            txtIcon101.setVisibility(View.GONE);
            phoneEdt.setText("-");
        } else {
            // چون شماره دارد باید تنظیمات آیکون تماس را انجام دهیم
            txtIcon101.setVisibility(View.VISIBLE);
            txtIcon101.setText(getText(R.string.ic_phone));

            txtIcon201.setVisibility(View.VISIBLE);
            txtIcon201.setText(getText(R.string.ic_email));

            bindEmailClick(txtIcon201, sellerPhone);
        }

        container.addView(phoneView);

        View addressView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView addressEdt = addressView.findViewById(R.id.edt);
        TextView addressDesc = addressView.findViewById(R.id.txtDesc);
        TextView sddressTxtIcon = addressView.findViewById(R.id.txtIcon);

        // Caps the displayed address at 400 characters and 30 lines.
        addressEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        addressEdt.setMaxLines(30);

        addressEdt.setText(address);
        addressDesc.setText(R.string.address);
        sddressTxtIcon.setVisibility(View.GONE);

        if (address.length() == 0) {
            addressEdt.setText("-");
        }

        container.addView(addressView);

        MyCustomFlexView normalChequeLayout = null;
        MyCustomFlexView receivedChequeLayout = null;

        // The paid-cheques block is always added, even when the seller has no cheques; in that
        // case it has no tags and no summary.
        normalChequeLayout = new MyCustomFlexView(this);
        normalChequeLayout.setDesc(R.string.payed_cheques);
        normalChequeLayout.hideAddLayout();

        chequesTotal = 0;

        // Builds one tag per paid cheque and sums chequesTotal from statuses 2 and 1 only. For
        // example, cheques of 200 with status 2, 100 with status 1 and 400 with status 3 give a
        // chequesTotal of 300.
        for (ChequeSummary normalCheque : normalCheques) {

            String normalStyledText = G.getNumberFormat().format(normalCheque.price)
                    + " " + G.getCurrency();

            // اگه پاس نشده بود
            if (normalCheque.status == 3) {

                // اگه وصول شده بود
            } else if (normalCheque.status == 2) {

                chequesTotal = chequesTotal + normalCheque.price;

                // اگه در انتظار وصول بود
            } else if (normalCheque.status == 1) {

                chequesTotal = chequesTotal + normalCheque.price;
            }

            View normalTag100 = ChequeDao.createSmallTagView(this, normalStyledText, ChequeDao.getStatusText(normalCheque.status));

            normalChequeLayout.addItemView(normalTag100);

            normalTag100.setOnClickListener(
                    v -> openCheque(normalCheque, v));
        }

        container.addView(normalChequeLayout);

        // اگر تامین کننده چک داشت
        if (normalCheques.size() > 0) {

            // Four-line summary of total, passed, waiting and not-passed amounts, built from the
            // totals gathered while reading the cheque rows.
            String summary = "\n" + getString(R.string.cheques_price) + ": "
                    + G.getNumberFormat().format(totalCheques) + " " + G.getCurrency()
                    + "\n" + getString(R.string.passed_cheques_price) + ": "
                    + G.getNumberFormat().format(totalPassedCheques) + " " + G.getCurrency()
                    + "\n" + getString(R.string.waiting_cheques_price) + ": "
                    + G.getNumberFormat().format(totalWaitingCheques) + " " + G.getCurrency()
                    + "\n" + getString(R.string.not_passed_cheques_price) + ": "
                    + G.getNumberFormat().format(totalNotPassedCheques) + " " + G.getCurrency();

            // Any exception while building or sizing the summary view is ignored, so the cheque
            // tags still show without the summary.
            try {
                // Add report summary
                View summaryEdt = AppUtils.createTextView(this, summary, ContextCompat.getColor(this, R.color.textDark), getResources().getDimension(R.dimen._10sdp));

                normalChequeLayout.addItemView(summaryEdt);

                summaryEdt.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

            } catch (Exception ignored) {

            }
        }

        // اگر مشتری متصل داشت
        if (customerId > 0) {

            // The received-cheques block is built only for a connected customer, and it is added
            // to the screen only if that customer has at least one cheque.
            receivedChequeLayout = new MyCustomFlexView(this);

            receivedChequeLayout.setDesc(getString(R.string.recived_cheques));
            receivedChequeLayout.hideAddLayout();

            // The four totals are reset for the customer's cheques. The paid-cheques summary was
            // already turned into text above, so it keeps its own values.
            totalCheques = 0;

            totalWaitingCheques = 0;
            totalPassedCheques = 0;
            totalNotPassedCheques = 0;

            cursor = G.getDatabase().rawQuery("select * from cheque "
                    + "where customer_id = '" + customerId + "'  AND  remove = 0 ;", null);

            while (cursor.moveToNext()) {

                ChequeSummary receivedCheque = new ChequeSummary();

                receivedCheque.chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
                receivedCheque.price = AppUtils.getDoubleColumn(cursor, "cheque_price");
                receivedCheque.status = AppUtils.getIntColumn(cursor, "is_passed");
                receivedCheque.customerId = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "due_date"));

                receivedCheques.add(receivedCheque);

                totalCheques += receivedCheque.price;

                // اگه وصول شده بود
                if (receivedCheque.status == 2) {

                    totalPassedCheques += receivedCheque.price;

                    // اگه پاس نشده بود
                } else if (receivedCheque.status == 3) {

                    totalNotPassedCheques += receivedCheque.price;

                    // اگه در انتظار وصول بود
                } else if (receivedCheque.status == 1) {

                    totalWaitingCheques += receivedCheque.price;
                }
            }

            cursor.close();

            for (ChequeSummary receivedCheque : receivedCheques) {

                String receivedStyledText = G.getNumberFormat().format(receivedCheque.price) + " " + G.getCurrency();

                View receivedTag = ChequeDao.createSmallTagView(this, receivedStyledText, ChequeDao.getStatusText(receivedCheque.status));

                receivedChequeLayout.addItemView(receivedTag);

                receivedTag.setOnClickListener(
                        v -> openReceivedCheque(receivedCheque, v));
            }

            // اگر مشتری متصل دارای چک دریافتی بود
            if (receivedCheques.size() > 0) {

                String summary = "\n" + getString(R.string.cheques_price) + ": "
                        + G.getNumberFormat().format(totalCheques) + " " + G.getCurrency()
                        + "\n" + getString(R.string.passed_cheques_price) + ": "
                        + G.getNumberFormat().format(totalPassedCheques) + " " + G.getCurrency()
                        + "\n" + getString(R.string.waiting_cheques_price) + ": "
                        + G.getNumberFormat().format(totalWaitingCheques) + " " + G.getCurrency()
                        + "\n" + getString(R.string.not_passed_cheques_price) + ": "
                        + G.getNumberFormat().format(totalNotPassedCheques) + " " + G.getCurrency();

                try {
                    // Add report summary
                    View summaryEdt = AppUtils.createTextView(this, summary, ContextCompat.getColor(this, R.color.textDark), getResources().getDimension(R.dimen._10sdp));
                    receivedChequeLayout.addItemView(summaryEdt);
                    summaryEdt.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                } catch (Exception ignored) {

                }

                // Added inside the non-empty check, so a customer with no cheques leaves no empty
                // received block.
                container.addView(receivedChequeLayout);
            }
        }

        View moreInfoView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView moreInfoEdt = moreInfoView.findViewById(R.id.edt);
        TextView moreInfoDesc = moreInfoView.findViewById(R.id.txtDesc);
        TextView moreInfotxtIcon = moreInfoView.findViewById(R.id.txtIcon);

        // Caps the displayed extra info at 1000 characters and 30 lines.
        moreInfoEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        moreInfoEdt.setMaxLines(30);

        moreInfoEdt.setMaxLines(30);
        moreInfoEdt.setText(info);
        moreInfoDesc.setText(getString(R.string.more_info));
        moreInfotxtIcon.setVisibility(View.GONE);

        if (info.length() == 0) {
            moreInfoEdt.setText("-");
        }

        container.addView(moreInfoView);

        // Balance is buy minus pay, discounts and counted paid cheques. For example, buy 1000, pay
        // 300, offs 50 and chequesTotal 300 give a remainder of 350.
        double remain = AppUtils.addFourDecimals(buy, -pay, -offs, -chequesTotal);

        // With a connected customer, that customer's balance including cheques is subtracted too;
        // a balance of 500 would turn 350 into -150.
        if (customerId > 0) {
            double remainCheque = CustomerData.getBalanceWithCheques(customerId);
            remain = AppUtils.addDecimals(remain, -remainCheque);
        }

        // A remainder of 0 or more is shown as the seller's request. A negative one is shown as a
        // debt with its absolute value, so -150 appears as 150 under the debt label.
        if (remain >= 0) {

            String desc = getString(R.string.all_seller_request) + " ";
            String amount = G.getNumberFormat().format(remain);

            String styledAmount = AppUtils.styleHtml(amount, true, false);

            String html = desc + styledAmount + " " + G.getCurrency();

            bottomTitle.setText(Html.fromHtml(html));

        } else {

            String desc = getString(R.string.all_seller_debt) + " ";
            String amount = G.getNumberFormat().format(-remain);

            String styledAmount = AppUtils.styleHtml(amount, true, false);

            String html = desc + styledAmount + " " + G.getCurrency();

            bottomTitle.setText(Html.fromHtml(html));
        }

        // Called after the fixed rows so that the custom rows follow them; loadColumns also stops
        // the swipe spinner and applies fonts.
        loadColumns();

        // Only non-marketer users on the premium server see who added the seller.
        if (PremiumStatus.isPremiumServer(getActivity())
                && !AccountManager.isMarketer(getActivity())) {

            MyCustomTextView marketerTxt = new MyCustomTextView(ActivityViewSeller.this);
            marketerTxt.setHintAndDescText(ActivityViewSeller.this.getString(R.string.added_by_employee));
            marketerTxt.setText(marketer);
            container.addView(marketerTxt);
            AppUtils.applyFontsRecursive(marketerTxt);

            // The edited-by row appears only when an editor is recorded and differs from the
            // creator.
            if (lastEditMarketer.length() > 0 && !marketer.equals(lastEditMarketer)) {

                MyCustomTextView lastEditMarketerTxt = new MyCustomTextView(ActivityViewSeller.this);
                lastEditMarketerTxt.setHintAndDescText(ActivityViewSeller.this.getString(R.string.edited_by_employee));
                lastEditMarketerTxt.setText(lastEditMarketer);
                container.addView(lastEditMarketerTxt);
                AppUtils.applyFontsRecursive(lastEditMarketerTxt);
            }
        }
    }

    /**
     * Recomputes the seller's stored buy, discount and payment totals from the non-removed
     * seller_buy and seller_pay rows and writes them back through SellerDb. refreshView reads
     * these stored totals instead of summing the rows itself.
     */
    void calculateTotals() {

        double offs = 0, buy = 0, pay = 0;

        // Both queries put sellerId directly into the SQL as a number; with no matching rows the
        // totals stay 0 and 0 is written back.
        Cursor cursor = G.getDatabase().rawQuery("select buy,offs from seller_buy where remove = 0 AND seller_id = " + sellerId, null);

        while (cursor.moveToNext()) {
            // Sums go through AppUtils.addDecimals rather than plain + for each row.
            buy = AppUtils.addDecimals(buy, AppUtils.getDoubleColumn(cursor, "buy"));
            offs = AppUtils.addDecimals(offs, AppUtils.getDoubleColumn(cursor, "offs"));
        }

        cursor.close();

        cursor = G.getDatabase().rawQuery("select pay from seller_pay WHERE remove = 0 AND seller_id = " + sellerId, null);

        while (cursor.moveToNext()) {
            pay = AppUtils.addDecimals(pay, AppUtils.getDoubleColumn(cursor, "pay"));
        }

        cursor.close();

        SellerDb.updateBuyTotal(sellerId, buy);
        SellerDb.updatePayTotal(sellerId, pay);
        SellerDb.updateOffsTotal(sellerId, offs);
    }

    /**
     * Runs after onCreate and after returning from any screen opened here, so a new buy, payment,
     * cheque or edit is reflected on return.
     */
    @Override
    protected void onResume() {

        super.onResume();

        refreshView();
    }

    /*
     * توابع مربوط بهfocus
     * توابع مربوط بهfocus
     * توابع مربوط بهfocus
     *
     * */

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // sellerImage exists here because onResume has already called refreshView; focusPending
        // limits the focus request to the first time the window gains focus.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && focusPending) {
            sellerImage.requestFocus();
            focusPending = false;
        }
    }

    /*
     * توابع مربوط به onclick
     * توابع مربوط به onclick
     * توابع مربوط به onclick
     *
     * */

    void bindEmailClick(View emailView, String emailValue) {

        // Binds the given value to sendSmsTo; refreshView uses this for the phone row's second
        // icon with sellerPhone.
        emailView.setOnClickListener(
                v -> sendSmsTo(emailValue, v));
    }

    /**
     * Handles the fab, which opens the buy form after the storage check, as addSellerBuy does, and
     * the menu text, which opens the action sheet. Other views registered here, such as the seller
     * image, are ignored.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.fab) {

            if (AppUtils.checkStoragePermission(ActivityViewSeller.this,
                    AppUtils.storageRequestCode)) {

                CustomerBuyDao.createTable();

                Intent intent = new Intent(ActivityViewSeller.this,
                        ActivityAddOrEditSellerBuy.class);

                intent.putExtra("seller_id", sellerId);
                intent.putExtra("seller_name", sellerName);
                startActivity(intent);
            }

        } else if (id == R.id.txtRight) {
            showActionSheet();
        }
    }

    /*
     * توابع مربوط به oncreate
     * توابع مربوط به oncreate
     * توابع مربوط به oncreate
     *
     * */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Reads the seller id, then closes with a toast if the id is 0, if the seller does not
        // exist, or if a marketer lacks the SELLER permission. These checks run before any view
        // besides container is looked up. The first content is drawn later, by refreshView in
        // onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);

        sellerId = getIntent().getLongExtra("seller_id", 0);

        container = findViewById(R.id.lytAll);

        if (sellerId == 0) {

            AppUtils.showToastRes(R.string.seller_not_found);

            finish();
            return;
        }

        if (!SellerDb.sellerExists(sellerId + "")) {

            AppUtils.showToastRes(R.string.seller_not_found);
            finish();

            return;
        }

        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();

            return;
        }

        // محاسبه زمینه ای اطلاعات تامین کننده
        BackgroundTaskRunner taskRunner = new BackgroundTaskRunner(this::calculateTotals, this);

        // Sets the title field inherited from the base activity.
        title = getString(R.string.seller_information);

        bottomTitle = findViewById(R.id.txtTitleBottom);
        swipeLayout = findViewById(R.id.swipe);

        fabText21 = findViewById(R.id.txtFab);
        menuText = findViewById(R.id.txtRight);

        findViewById(R.id.fab).setOnClickListener(this);
        menuText.setOnClickListener(this);

        fabText21.setText(getText(R.string.add_to_cart));
        menuText.setText(getString(R.string.menu));

        // The menu text is drawn rotated by 90 degrees.
        menuText.setRotation(90f);

        // Pulling down runs refreshWithPermission, which may sync with the server before
        // redrawing.
        swipeLayout.setOnRefreshListener(
                this::refreshWithPermission);
    }
}
