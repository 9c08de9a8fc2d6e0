/*
 * Shows one seller purchase, read from the local seller_buy table by the seller_buy_id extra, as a
 * stack of label/value rows in contentLayout. onCreate rejects a missing, removed or forbidden
 * record, and every onResume calls populateViews to rebuild all rows from the database. The
 * rebuild runs in a set order: the fixed fields first, then cheque tags, the withdrawal account,
 * the remaining-amount footer and the return link, and finally loadBuyColumns appends the extra
 * columns. Pull-to-refresh can first sync with the server and then rebuild. The menu bottom sheet
 * leads to edit, return-from-buy or delete, and delete also removes the linked withdrawal and
 * closes the screen.
 */
package old.adinapp.supermarket.seller.buy;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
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

import app.account.AccountManager;
import app.data.backfromsale.BackFromSaleDb;
import app.fundacc.FundAccountHelper;
import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;
import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import bottomsheet.BottomSheetBuilder;

import cheque.ChequeDao;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromBuy;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.ActivityAddProductToList;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewSellerBuy extends BaseSupermarketActivity implements View.OnClickListener {

    TextView txtImg,txtFab,txtRight;
    LinearLayout contentLayout;
    /**
     * Taken from the intent in onCreate; 0 means the extra was absent, and the screen closes at
     * once in that case.
     */
    long sellerBuyId;
    long sellerId;
    String sellerName;
    /**
     * Filled by populateViews. receivedTotal is rebuilt there as the sum of cheque prices and,
     * with the other three, gives the remaining amount in the footer.
     */
    double buyTotal = 0, payTotal = 0, offsTotal = 0,receivedTotal;
    /**
     * Raw product list text of the buy; it is formatted for the list row and passed unchanged to
     * the product popup.
     */
    String shoppingList = "";
    CircleImageView imgCircle;
    /**
     * Last edit time of the record, handed to ImageLoader with the image key whenever the buy
     * image is loaded.
     */
    long lastEditDate = 0;
    /**
     * Rebuilt by loadBuyColumns on every refresh, so stale entries never carry over between loads.
     */
    ArrayList<BuyColumn> columns = new ArrayList<>();
    SwipeRefreshLayout swipeLayout;
    /**
     * Deletes the buy and sets ActivityLists.refreshOnResume so the list screen reloads. It then
     * looks up and removes the withdrawal tied to sellerBuyId, which is still set at this point.
     * The activity finishes because the record it shows is gone.
     */
    private void confirmDelete(Dialog d, View v) {

        SellerBuyStore.deleteBuy("" + sellerId, "" + sellerBuyId, true);

        AppUtils.showToastRes(R.string.buy_removed);
        ActivityLists.refreshOnResume = true;
        WithdrawalRepository.removeWithdrawal(WithdrawalRepository.getWithdrawalIdBySellerBuy(sellerBuyId),true);
        d.dismiss();

        finish();

    }

    private void openSeller(View v) {
        SellerDb.openSellerView(getActivity(), sellerId);
    }

    private void openAddProduct(View v) {

        ActivityAddProductToList.showProductListPopup(this, shoppingList);
    }


    /**
     * The cheque id arrives as text from the cheque column and is turned into a long with
     * parseLongSafe before being passed to the cheque screen.
     */
    private void openCheque(String chequeId, View v) {
        startActivity(new Intent(this, ActivityViewCheque.class)
                .putExtra("cheque_id", AppUtils.parseLongSafe(chequeId)));
    }

    private void openWithdrawal(long accountId, View v) {
        FundAccountHelper.openDetails(getActivity(), accountId);
    }

    private static void dismissDialog(Dialog d, View v) {
        d.dismiss();
    }

    /**
     * Opens the generic list screen on the back_from_sale table, filtered to returns that belong
     * to this buy.
     */
    private void openBackFromBuy(View v) {

        Intent addCommentIntent = new Intent(getActivity(), ActivityLists.class);

        addCommentIntent.putExtra("table_name", "back_from_sale");
        addCommentIntent.putExtra("seller_buy_id", sellerBuyId);

        startActivity(addCommentIntent);

    }

    /**
     * Adds one row for an extra column, where type is the column name. Only names containing TEXT,
     * PHONE or PRICE are shown, and names in the hidden-columns set are skipped. A label of "0" is
     * swapped for the seller code label.
     */
    void addInfoRow(String desc, String data, String type) {

        if ((type.contains("TEXT") == false && type.contains("PHONE") == false)
                && type.contains("PRICE") == false) {
            return;
        }

        if (HiddenColumnsTable.loadHiddenColumns().contains(type))
            return;

        View customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);


        TextView txtDesc = (TextView) customOrderAddView.findViewById(R.id.txtDesc);
        TextView extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        TextView txtCall = (TextView) customOrderAddView.findViewById(R.id.txtIcon);

        if (desc.equals("0"))
            txtDesc.setText(SellerDb.sellerCodeLabel);
        else
            txtDesc.setText(desc);

        // An empty value still produces a row: "-" for text and phone columns, "0" for price
        // columns. A null value skips this branch and takes the typed formatting below.
        if (data != null && data.length() == 0) {

            if (type.contains("TEXT") || type.contains("PHONE"))
                extEditText.setText("-");
            else
                extEditText.setText("0");

            contentLayout.addView(customOrderAddView);
            return;
        }


        if (type.contains("PRICE") == true) {


            // Only all-digit strings are formatted, for example "12500" becomes the grouped number
            // plus currency. A value such as "12.5" is shown as stored, followed by the currency.
            if (data != null && TextUtils.isDigitsOnly(data)) {

                long newdata = Long.parseLong(data);

                extEditText.setText(G.getNumberFormat().format(newdata) + " " + G.getCurrency());

            } else if (data != null) {
                extEditText.setText(data + " " + G.getCurrency());
            }

        } else if (type.contains("PHONE")) {

            extEditText.setText(data);

            // Phone rows show a call icon wired to dial the stored number.
            txtCall.setText(getText(R.string.ic_phone));

            txtCall.setVisibility(View.VISIBLE);

            AppUtils.setPhoneClickListener(getActivity(), txtCall, data);

        } else {
            extEditText.setText(data);
        }


        contentLayout.addView(customOrderAddView);


    }

    /**
     * Builds a custom yes/no dialog with no title and a transparent background. It is shown only
     * while the activity is not finishing. The buttons are wired after show(), which works because
     * the content view is already set. Yes leads to confirmDelete and no only dismisses.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View viewExit = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(viewExit);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            dialog.show();
        }


        AppUtils.applyFontsRecursive((ViewGroup) viewExit);


        TextView txtTitle;

        TextView txtDesc;

        TextView txtNo;
        TextView txtYes;

        txtTitle = (TextView) viewExit.findViewById(R.id.txtTitle);
        txtDesc = (TextView) viewExit.findViewById(R.id.txtDesc);
        txtNo = (TextView) viewExit.findViewById(R.id.txtNo);
        txtYes = (TextView) viewExit.findViewById(R.id.txtYes);


        txtTitle.setText(getString(R.string.delet_seller_buy_title));
        txtDesc.setText(getString(R.string.delet_seller_buy_desc));


        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));


        txtYes.setOnClickListener(v -> confirmDelete(dialog, v));


        txtNo.setOnClickListener(v -> dismissDialog(dialog, v));
    }

    @Override
    public void onClick(View view) {

        // The fab and the menu text both use this activity as their listener. The fab opens the
        // editor only when the storage permission check passes.
        switch (view.getId()) {
            case R.id.fab:


                if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
                    goToEditActivity();

                break;

            case R.id.txtRight:


                showBottomSheet();

                break;


        }

    }

    private void onDeleteClick(BottomSheetBuilder mBuilder, View v) {
        showDeleteDialog();

        mBuilder.dismiss();
    }

    /**
     * The sheet is dismissed even when the permission check fails and the editor does not open.
     */
    private void onEditClick(BottomSheetBuilder mBuilder, View v) {

        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
            goToEditActivity();

        mBuilder.dismiss();
    }

    /**
     * Starts the return-from-buy screen for this buy and finishes this activity, so going back
     * does not land on a view that may be out of date.
     */
    private void onBackFromSellClick(BottomSheetBuilder mBuilder, View v) {

        Intent addFactoryIntent = new Intent(getActivity(), ActivityBackFromBuy.class);

        addFactoryIntent.putExtra("seller_buy_id", sellerBuyId);


        startActivity(addFactoryIntent);
        finish();
        mBuilder.dismiss();
    }

    /**
     * Makes sure the seller_buy table exists before opening the editor. The editor is opened in
     * edit mode with the seller id, buy id and seller name.
     */
    private void goToEditActivity() {
        SellerBuyStore.createTable();

        Intent editBuyIntent = new Intent(getActivity(), ActivityAddOrEditSellerBuy.class);

        editBuyIntent.putExtra("seller_id", sellerId);
        editBuyIntent.putExtra("seller_buy_id", sellerBuyId);
        editBuyIntent.putExtra("seller_name", sellerName);
        editBuyIntent.putExtra("editMode", true);

        startActivity(editBuyIntent);
    }

    /**
     * Builds the menu sheet, which always shows the edit, return-from-buy and delete entries. Each
     * entry's handler also dismisses the sheet. Fonts are applied after show() so the inflated
     * sheet views pick them up.
     */
    void showBottomSheet() {

        BottomSheetBuilder mBuilder = new BottomSheetBuilder(this);

        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView imgFab = (CircleImageView) sheetView.findViewById(R.id.imgFab);

        TextView txtFab = (TextView) sheetView.findViewById(R.id.txtFab);

        txtFab.setText(getText(R.string.user));

        ImageLoader imageLoader = new ImageLoader();

        imageLoader.loadImage(getActivity(), "seller_buy_" + sellerBuyId, imgFab, lastEditDate);

        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditClick(mBuilder, v));

        ((TextView) sheetView.findViewById(R.id.txtBackFromSell)).setText(getString(R.string.back_from_buy));
        sheetView.findViewById(R.id.lyt_back_from_sell).setVisibility(View.VISIBLE);
        sheetView.findViewById(R.id.lyt_back_from_sell).setOnClickListener(v -> onBackFromSellClick(mBuilder, v));

        sheetView.findViewById(R.id.lyt_delet).setOnClickListener(v -> onDeleteClick(mBuilder, v));

        mBuilder.setStyle(2)
                .setContentView(sheetView)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) sheetView);

    }

    /**
     * Three guards run before any view is looked up: missing id, record marked removed, and a
     * marketer without access to seller purchases. Each one shows a toast, finishes and returns. A
     * finish() inside onCreate makes Android skip onResume, so populateViews never runs with the
     * unset contentLayout.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        title = getString(R.string.view_previos_buy);

        sellerBuyId = getIntent().getLongExtra("seller_buy_id", 0);

        if (sellerBuyId == 0) {

            AppUtils.showToastRes(R.string.buy_not_found);

            finish();
            return;
        }

        if (RemovedRows.isRemoved("seller_buy", sellerBuyId)) {

            AppUtils.showToastRes(R.string.buy_not_found);

            finish();
            return;
        }


        // Only marketer accounts are checked; other accounts are not limited by the SELLER
        // access level here.
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }


        txtImg = (TextView) findViewById(R.id.txtImg);

        contentLayout = (LinearLayout) findViewById(R.id.lytAll);

        txtFab = (TextView) findViewById(R.id.txtFab);

        imgCircle = (CircleImageView) findViewById(R.id.img);

        findViewById(R.id.fab).setOnClickListener(this);

        txtFab.setText(getText(R.string.ic_edit));

        txtRight = (TextView) findViewById(R.id.txtRight);

        txtRight.setText(getString(R.string.menu));

        // The menu text is rotated a quarter turn.
        txtRight.setRotation(90);

        txtRight.setOnClickListener(this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        swipeLayout.setOnRefreshListener(this::onRefresh);

    }

    /**
     * Does nothing unless the storage permission check passes. When online, on a premium server
     * and logged in, it runs a server sync and then a shop data sync before reloading. Otherwise
     * it rebuilds from local data at once.
     */
    private void onRefresh() {

        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            if (AppUtils.isNetworkAvailable() &&
                    PremiumStatus.isPremiumServer(getActivity()) &&
                    AccountManager.isLoggedIn())
                new ServerSync().setListener(() -> requestStoragePermission()).startSync();

            else populateViews();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Despite its name, it runs ShopDataSync and reloads the screen from that sync's callback.
     */
    private void requestStoragePermission() {
        new ShopDataSync()
                .setCallback(granted -> reloadIfGranted(granted))
                .startSync(getActivity(), false);
    }

    /**
     * The granted flag from the sync is not used; the permission is checked again before the
     * rebuild.
     */
    private void reloadIfGranted(boolean granted) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            populateViews();
        else
            swipeLayout.setRefreshing(false);
    }

    /**
     * Rebuilding on every resume makes changes saved in the editor or return screens appear when
     * the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        populateViews();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Runs as the last step of populateViews, so these rows always follow the fixed rows. It first
     * reads the row with id '0' to get one label per column. It then reads this buy's row to fill
     * editedValue for the same column names, and hands each pair to addInfoRow. If no buy row
     * matches, editedValue stays null.
     */
    void loadBuyColumns() {

        columns.clear();

        Cursor cur;

        // the row with id '0' holds the label of every column
        cur = G.getDatabase().rawQuery("select * from seller_buy where id = '0';", null);

        String[] colNames = cur.getColumnNames();

        while (cur.moveToNext()) {

            for (String colName : colNames) {

                BuyColumn buyColumn = new BuyColumn();


                buyColumn.value = AppUtils.getStringColumn(cur, colName);

                buyColumn.column = colName;

                columns.add(buyColumn);

            }

        }

        cur.close();


        // sellerBuyId is a long, so the concatenation inserts only digits into the query.
        cur = G.getDatabase().rawQuery("select * from seller_buy where " + "remove = 0 AND seller_buy_id = " + "'" + sellerBuyId + "' ;", null);


        // If more than one row matched, the values of the last one win.
        while (cur.moveToNext()) {

            for (BuyColumn buyColumn : columns) {

                buyColumn.editedValue = AppUtils.getStringColumn(cur, buyColumn.column);

            }

        }

        cur.close();

        for (BuyColumn buyColumn : columns) {


            addInfoRow(buyColumn.value,  buyColumn.editedValue, buyColumn.column);

        }
        // Stops the pull-to-refresh spinner once the rebuild is done.
        if (swipeLayout != null) {

            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);


        }

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }


    /**
     * Clears the layout and resets the seller fields before reading, so a vanished record shows as
     * seller 0 with an empty name instead of keeping the previous values.
     */
    void populateViews() {

        contentLayout.removeAllViews();

        columns.clear();

        sellerId = 0;
        sellerName = "";

        Cursor cur = G.getDatabase().rawQuery("select * from seller_buy where " + "remove = 0 AND seller_buy_id = " + "'" + sellerBuyId + "' ;", null);

        String info = "", buyDate = "";
        String buyTime = "", cheque = "";
        String updateByUser = "", insertByUser = "";
        // If several rows share this seller_buy_id, the last row read supplies every value.
        while (cur.moveToNext()) {
            sellerId = AppUtils.getIntColumn(cur, "seller_id");
            sellerName = AppUtils.getStringColumn(cur, "name");
            buyTotal = AppUtils.getDoubleColumn(cur, "buy");
            payTotal = AppUtils.getDoubleColumn(cur, "pay");
            offsTotal = AppUtils.getDoubleColumn(cur, "offs");
            info = AppUtils.getStringColumn(cur, "info");
            buyDate = AppUtils.getStringColumn(cur, "seller_buy_date");
            buyTime = AppUtils.getStringColumn(cur, "seller_buy_time");
            shoppingList = AppUtils.getStringColumn(cur, "seller_shoping_list");
            cheque = AppUtils.getStringColumn(cur, "cheque");
            updateByUser = AppUtils.getStringColumn(cur, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(cur, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(cur, "last_edit_date");
        }
        cur.close();


        // The current name from the seller table takes priority over the name stored with the buy;
        // the stored name is used only when the lookup returns an empty string.
        String sname = SellerDb.getSellerName(sellerId);
        if (sname.length() > 0) {
            sellerName = sname;
        }

        // A new image header is inflated on each rebuild, and the imgCircle field is pointed at
        // it.
        View viewCircleImg = getLayoutInflater().inflate(R.layout.img_circle_view, null);

        imgCircle = (CircleImageView) viewCircleImg.findViewById(R.id.img);

        imgCircle.setOnClickListener(this);

        ((TextView) viewCircleImg.findViewById(R.id.txtImg)).setText(getString(R.string.ic_buy));

        contentLayout.addView(viewCircleImg);

        ImageLoader imageLoader = new ImageLoader();

        // The image key is "seller_buy_" plus the buy id, passed together with lastEditDate.
        imageLoader.loadImage(getActivity(), "seller_buy_" + sellerBuyId, imgCircle, lastEditDate);


        View customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.sellerCodeLabel);
        extEditText.setText(sellerId + "");
        contentLayout.addView(customOrderAddView);

        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.sellerNameLabel);
        extEditText.setText(sellerName + "");
        contentLayout.addView(customOrderAddView);

        // Tapping the seller name row opens that seller's screen.
        customOrderAddView.setOnClickListener(v -> openSeller(v));


        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.buyAmountLabel);
        extEditText.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(buyTotal) + "</b> " +G.getCurrency() ));
        contentLayout.addView(customOrderAddView);

        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.payAmountLabel);
        extEditText.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(payTotal) + "</b> "  + G.getCurrency()));
        contentLayout.addView(customOrderAddView);

        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.offLabel);
        extEditText.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(offsTotal) + "</b> "  + G.getCurrency()));
        contentLayout.addView(customOrderAddView);


        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);

        TextView txtDesc = (TextView) customOrderAddView.findViewById(R.id.txtDesc);

        // The product list row allows up to 30 lines and a 1000-character filter. Tapping it opens
        // the product popup with the raw list text.
        extEditText.setMaxLines(30);

        extEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        txtDesc.setText(SellerBuyStore.buyListLabel + getString(R.string.click_for_view));

        extEditText.setText(AppUtils.formatOrdersList(shoppingList) + "");

        contentLayout.addView(customOrderAddView);
        extEditText.setTextIsSelectable(false);
        customOrderAddView.setOnClickListener(v -> openAddProduct(v));
        // Reset before the cheque loop, because the field would otherwise keep the previous
        // rebuild's sum.
        receivedTotal=0;
        MyCustomFlexView exFlexLayout = new MyCustomFlexView(this);
        exFlexLayout.setDesc(getString(R.string.recived_cheques));
        exFlexLayout.hideAddLayout();
        // Cheque ids come from the buy's cheque column. Blank ids and ids with no matching cheque
        // are skipped. Each kept cheque gets a tag showing its price and status, and tapping the
        // tag opens the cheque.
        for (String id : ChequeDao.getExistingIds(cheque)) {

            if (id != null && id.length() > 0 && ChequeDao.chequeExists(id)) {
                double price=ChequeDao.getPriceByStringId(id);

                View newView = ChequeDao.createSmallTagView(this, G.getNumberFormat().format(price) + " " +
                                G.getCurrency(),
                        ChequeDao.getStatusText(ChequeDao.getPassedStatus(id)));



                newView.setOnClickListener(v -> openCheque(id, v));

                exFlexLayout.addItemView(newView);
                // cheques with status 3 are not counted in the received total
                if (ChequeDao.getPassedStatus(id)!=3){
                    // For example, cheques of 400 and 200 where the 200 has status 3 give a
                    // received total of 400.
                    receivedTotal+=price;
                }
            }

        }

        contentLayout.addView(exFlexLayout);

        // The withdrawal account row appears only when something was paid. Its label depends on
        // whether the account is of the fund type, and tapping it opens that account's details.
        if (payTotal>0) {
            customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
            txtDesc = (TextView) customOrderAddView.findViewById(R.id.txtDesc);
            long accountId = WithdrawalRepository.getFundAccIdBySellerBuy(sellerBuyId);
            extEditText.setText(FundAccountHelper.getFundAccName(accountId) + "");
            contentLayout.addView(customOrderAddView);
            customOrderAddView.setOnClickListener(v -> openWithdrawal(accountId, v));
            if (FundAccountHelper.getType(accountId) == FundAccountHelper.FUND_TYPE)
                txtDesc.setText(getString(R.string.withdrawal_from_fund));
            else
                txtDesc.setText(getString(R.string.withdrawal_from_account));

        }


        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.moreInfoLabel);
        extEditText.setText(info + "");
        contentLayout.addView(customOrderAddView);

        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.buyDateLabel);
        extEditText.setText(buyDate + "");
        contentLayout.addView(customOrderAddView);


        customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
        ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(SellerBuyStore.buyHourLabel);
        extEditText.setText(buyTime + "");
        contentLayout.addView(customOrderAddView);

        TextView finalTxt = (TextView) findViewById(R.id.txtTitleBottom);
        // Remaining amount equals buy minus pay minus offs minus received. For example, buy 1000,
        // pay 300, offs 50 and received 400 give 250.
        finalTxt.setText(getString(R.string.estimate_from_buy) + " " +
                G.getNumberFormat().format(AppUtils.addFourDecimals(buyTotal,-payTotal,-offsTotal,-receivedTotal))
                + " "  + G.getCurrency());

        // The return link row is added only when a return record exists for this buy (id greater
        // than 0).
        long backFromBuyId = BackFromSaleDb.findIdBySellerBuy(sellerBuyId);

        if (backFromBuyId > 0) {

            customOrderAddView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            extEditText = (TextView) customOrderAddView.findViewById(R.id.edt);
            ((TextView) customOrderAddView.findViewById(R.id.txtDesc)).setText(getString(R.string.back_from_buy));
            extEditText.setMaxLines(2);
            extEditText.setText(R.string.click_vire_back_from_buy);
            contentLayout.addView(customOrderAddView);

            customOrderAddView.setOnClickListener(v -> openBackFromBuy(v));

        }

        loadBuyColumns();


        // Shows who added the record, but only on a premium server and only for non-marketer
        // accounts. The "edited by" row is added only when an editor is recorded and differs from
        // the creator.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())){
            MyCustomTextView editTextAdded = new MyCustomTextView(this);

            editTextAdded.setHintAndDescText(getString(R.string.added_by_employee));

            editTextAdded.setText(insertByUser);

            contentLayout.addView(editTextAdded);

            AppUtils.applyFontsRecursive(editTextAdded);

            if (updateByUser.length() > 0 && !insertByUser.equals(updateByUser)) {

                editTextAdded = new MyCustomTextView(this);

                editTextAdded.setHintAndDescText(getString(R.string.edited_by_employee));

                editTextAdded.setText(updateByUser);

                contentLayout.addView(editTextAdded);

                AppUtils.applyFontsRecursive(editTextAdded);

            }
        }
    }

    /**
     * One extra column of seller_buy. value holds the label taken from the row with id '0', column
     * holds the column name, and editedValue holds this buy's value or null when no row matched.
     */
    static class BuyColumn {

        String value;
        String column;
        String editedValue;

    }

}
