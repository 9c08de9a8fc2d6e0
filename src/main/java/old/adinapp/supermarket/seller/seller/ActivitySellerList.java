/*
 * Shows the sellers in a searchable, sortable list with each seller's running balance, and sends
 * taps to the buy, pay, edit, report and delete screens. reloadList runs on every resume and
 * pull-to-refresh. It may start a server sync, then calls loadSellers, which reads the seller
 * table with the SQL saved in preferences, computes each balance in Java and fills allSellers.
 * shownSellers is the filtered view of allSellers that the adapter, the info bar and the empty
 * state all read, so code that changes it follows up with adapter and info-bar refreshes. The sort
 * dialog stores its choice through saveSortQuery, so later reloads keep the same order.
 */
package old.adinapp.supermarket.seller.seller;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import permission.PermissionFlags;

import app.account.AccountManager;

import cheque.ChequeDao;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.main.MainDrawerActivity;
import app.main.PopupDialogs;
import app.main.PremiumStatus;
import app.main.SharePopup;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.report.ActivityBuyPayReport;
import old.adinapp.supermarket.seller.buy.ActivityAddOrEditSellerBuy;
import old.adinapp.supermarket.seller.buy.ActivitySellerBuyList;
import old.adinapp.supermarket.seller.pay.ActivityAddOrEditSellerPay;
import old.adinapp.supermarket.seller.pay.ActivitySellerPayList;

import app.localdb.DatabaseSetup;

import bottomsheet.BottomSheetBuilder;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.WrapContentLinearLayoutManager;

/**
 * onCreate never calls setContentView, so every view it looks up comes from the layout that
 * MainDrawerActivity.onCreate installs. drawerLayout and the base onClick also come from that
 * parent.
 */
public class ActivitySellerList extends MainDrawerActivity {

    RecyclerView recyclerView;
    SellerAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    TextView emptyText;
    ImageView emptyImage;
    LinearLayout emptyLayout;
    /**
     * True while a ServerSync started by reloadList is running. While it is set, loadSellers
     * leaves the refresh spinner on, and onSyncFinished clears it.
     */
    boolean loadingFromServer;
    /**
     * Holds every seller read by the last loadSellers call, in query order. Search filters are
     * rebuilt from it, and the five-seller free limit in onClick counts it, so a search never
     * changes that limit.
     */
    ArrayList<Seller> allSellers = new ArrayList<>();
    /**
     * The part of allSellers that matches the search text. The adapter binds it, updateInfoBar
     * sums it and updateEmptyState checks its size.
     */
    ArrayList<Seller> shownSellers = new ArrayList<>();
    /**
     * The adapter reads this to decide whether to highlight names, so it is assigned before each
     * notifyDataSetChanged that follows a search.
     */
    String searchQuery = "";
    EditText searchInput;

    private void openBuyPayReport(Seller seller, BottomSheetBuilder sheet, View view) {
        CustomerBuyDao.createTable();
        Intent intent = new Intent(this, ActivityBuyPayReport.class);
        intent.putExtra("seller_id", seller.id);
        startActivity(intent);
        sheet.dismiss();
    }

    private void sortNewToOld(Dialog dialog, View view) {
        // Each sort stores its SQL first, so a later resume or refresh that reads getSavedQuery
        // keeps this order, and then reloads at once with the same text.
        saveSortQuery("select * from seller WHERE remove = 0  order by id desc;");
        loadSellers("select * from seller WHERE remove = 0  order by id desc;");
        dialog.dismiss();
    }

    private void sortOldToNew(Dialog dialog, View view) {
        saveSortQuery("select * from seller WHERE remove = 0 order by id asc;");
        loadSellers("select * from seller WHERE remove = 0 order by id asc;");
        dialog.dismiss();
    }

    private void sortAlphabetically(Dialog dialog, View view) {
        saveSortQuery("select * from seller WHERE remove = 0 order by name asc;");
        loadSellers("select * from seller WHERE remove = 0 order by name asc;");
        dialog.dismiss();
    }

    private void sortByMostDebit(Dialog dialog, View view) {
        // The debt sort stores a marker string instead of SQL. loadSellers recognises it and sorts
        // in memory, because balance only exists after the Java computation.
        loadSellers("mostDebit");
        saveSortQuery("mostDebit");
        dialog.dismiss();
    }

    private void removeSeller(Seller seller, Dialog dialog, View view) {
        // The same objects are removed from both lists so the row disappears at once, before
        // reloadList re-reads the table.
        SellerDb.deleteSeller(seller.id + "", true);
        AppUtils.showToastRes(R.string.seller_removed);
        allSellers.remove(seller);
        shownSellers.remove(seller);
        adapter.notifyDataSetChanged();
        updateInfoBar();
        updateEmptyState();
        dialog.dismiss();
        // A full reload also re-checks permissions and may start a server sync, under the same
        // conditions as a resume.
        reloadList();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onSyncFinished(boolean loaded) {
        // ShopDataSync calls this when it ends. The flag is cleared first so that the loadSellers
        // below may stop the spinner. When loaded is false, the list keeps the local rows that
        // reloadList loaded earlier.
        loadingFromServer = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (loaded) {
            loadSellers(getSavedQuery());
        }
    }

    private void startSync() {
        // This is the second stage of the sync chain: the ServerSync listener set in reloadList
        // calls it, and the ShopDataSync started here reports back through onSyncFinished.
        new ShopDataSync().setCallback(this::onSyncFinished).startSync(getActivity(), false);
    }

    private void reloadIfChanged(boolean changed) {
        // Registered on ShopDataSync when a sync is already running, so the list reloads only if
        // that sync reports a change.
        if (changed) {
            loadSellers(getSavedQuery());
        }
    }

    private void onSortClicked(View view) {
        showSortDialog();
    }

    private void onRefreshed() {
        reloadList();
    }

    private void showSpotlight() {
        ArrayList<AppUtils.SpotItem> targets = new ArrayList<>();
        targets.add(new AppUtils.SpotItem(findViewById(R.id.fab), getText(R.string.no_seller_title).toString(), getText(R.string.no_seller_desc).toString()));
        AppUtils.showSpots(this, targets);
        // Clearing the flag means the empty-list guide appears only once; loadSellers checks the
        // flag before it schedules this method.
        G.getPrefs().edit().putBoolean("seller_list_spotlight", false).apply();
    }

    private static int compareByDebtDesc(Seller a, Seller b) {
        // The arguments are swapped, so a higher balance comes first: balances 300, -50 and 120
        // sort as 300, 120, -50.
        return Double.compare(b.balance, a.balance);
    }

    private void openAddBuy(Seller seller, View view) {
        // The add-buy screen opens only when the storage check passes; otherwise nothing is
        // started from this tap.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent intent = new Intent(this, ActivityAddOrEditSellerBuy.class);
            intent.putExtra("seller_id", seller.id);
            intent.putExtra("seller_name", seller.name);
            startActivity(intent);
        }
    }

    private void openAddPay(Seller seller, View view) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent intent = new Intent(this, ActivityAddOrEditSellerPay.class);
            intent.putExtra("seller_id", seller.id);
            intent.putExtra("seller_name", seller.name);
            startActivity(intent);
        }
    }

    /**
     * A marketer needs the ADD_EDIT_SELLER flag granted before the delete dialog can open. Otherwise the
     * sheet stays open and only a toast is shown.
     */
    private void confirmDelete(Seller seller, BottomSheetBuilder sheet, View view) {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) != PermissionFlags.GRANTED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        showDeleteDialog(seller);
        sheet.dismiss();
    }

    private void callSeller(Seller seller, View view) {
        AppUtils.dialPhone(this, seller.phone);
    }

    private void smsSeller(Seller seller, View view) {
        new SharePopup(this).showSellerDebtPopup(seller.id + "", 1);
    }

    private void openEditSeller(Seller seller, View view) {
        Intent intent = new Intent(this, ActivityAddOrEditSeller.class);
        intent.putExtra("editMode", true);
        intent.putExtra("seller_id", seller.id);
        startActivity(intent);
    }

    private void openSellerPays(Seller seller, View view) {
        Intent intent = new Intent(this, ActivitySellerPayList.class);
        intent.putExtra("seller_id", seller.id);
        intent.putExtra("seller_name", seller.name);
        startActivity(intent);
    }

    private void openSellerBuys(Seller seller, View view) {
        Intent intent = new Intent(this, ActivitySellerBuyList.class);
        intent.putExtra("seller_id", seller.id);
        intent.putExtra("seller_name", seller.name);
        startActivity(intent);
    }

    /**
     * This runs on every resume and pull-to-refresh. A marketer whose SELLER flag is DENIED
     * stops here with the list left as it is and the spinner off. Without storage permission,
     * nothing loads and the spinner is stopped.
     */
    void reloadList() {
        // The premium check runs before anything else and registers onPermissionDenied as its
        // callback, so that callback can empty the lists independently of the loading below.
        PremiumStatus.checkPremium(false, this);
        PremiumStatus.setCallback(this::onPermissionDenied);
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {
            updateEmptyState();
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            // Server sync needs network, a premium-server account and a login. If any of these is
            // missing, only local rows are loaded.
            if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
                swipeRefresh.setRefreshing(true);
                // ServerSync.syncing is a static flag. When a sync is already in progress, no
                // second one starts; the screen hooks ShopDataSync.listener instead and stops its
                // own spinner.
                if (!ServerSync.syncing) {
                    loadingFromServer = true;
                    ServerSync serverSync = new ServerSync();
                    serverSync.setListener(() -> ActivitySellerList.this.startSync());
                    serverSync.startSync();
                } else {
                    loadingFromServer = false;
                    ShopDataSync.listener = this::reloadIfChanged;
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
                // Local rows load right away in both branches, so the list is filled while the
                // sync runs. The spinner stays on because loadingFromServer was set above.
                loadSellers(getSavedQuery());
            } else {
                swipeRefresh.setRefreshing(false);
                loadSellers(getSavedQuery());
            }
        } else if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    void loadSellers(String sql) {
        Cursor cursor;
        // Both lists are rebuilt from scratch on every call. The sql argument is either a full
        // SELECT on seller or the mostDebit marker.
        allSellers.clear();
        shownSellers.clear();
        // The scroll listener may have faded the fab out. Clearing any running animation and
        // forcing it visible keeps the add button reachable after a reload.
        findViewById(R.id.fab).clearAnimation();
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        // "mostDebit" is a sort marker, not a query: load all and sort by balance afterwards
        if (sql.equals("mostDebit")) {
            cursor = G.getDatabase().rawQuery("SELECT * FROM  seller WHERE remove = 0;", null);
        } else {
            cursor = G.getDatabase().rawQuery(sql, null);
        }
        // Fetched once before the loop, so each row tests membership in memory and no extra query
        // runs per row.
        ArrayList<Long> chequeSellerIds = ChequeDao.getAllSellerIds();
        while (cursor.moveToNext()) {
            Seller seller = new Seller();
            seller.id = AppUtils.getLongColumn(cursor, "seller_id");
            // Rows whose seller_id column reads 0 are skipped and never reach either list.
            if (seller.id == 0) continue;
            seller.name = AppUtils.getStringColumn(cursor, "name");
            seller.address = AppUtils.getStringColumn(cursor, "address");
            seller.phone = AppUtils.getStringColumn(cursor, "phone");
            seller.buyTotal = AppUtils.getDoubleColumn(cursor, "buy");
            seller.payTotal = AppUtils.getDoubleColumn(cursor, "pay");
            seller.offsTotal = AppUtils.getDoubleColumn(cursor, "offs");
            seller.lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            // The deductions passed with buy depend on the seller's links. A plain seller gets buy
            // minus pay minus offs: 1000, 400 and 50 give 550. A seller with cheques also loses
            // the pending cheque sum: 100 more gives 450. A linked customer (customerId above 0)
            // also subtracts that customer's balance with cheques: 200 more gives 250. customerId
            // is assigned inside the condition, so it keeps the lookup result even when that
            // result is not positive.
            if ((seller.customerId = CustomerData.getCustomerConnectedToSeller(seller.id)) > 0) {
                seller.balance = AppUtils.addFiveDecimals(seller.buyTotal, -seller.payTotal, -seller.offsTotal, -ChequeDao.getPendingSumForSeller("" + seller.id), -CustomerData.getBalanceWithCheques(seller.customerId));
            } else if (chequeSellerIds.contains(seller.id)) {
                seller.balance = AppUtils.addFourDecimals(seller.buyTotal, -seller.payTotal, -seller.offsTotal, -ChequeDao.getPendingSumForSeller("" + seller.id));
            } else {
                seller.balance = AppUtils.addThreeDecimals(seller.buyTotal, -seller.payTotal, -seller.offsTotal);
            }
            // A marketer without the SELLER grant loads no sellers at all, so the list, info bar
            // and fab limit all see zero.
            if (AccountManager.isMarketer(getActivity())) {
                if (PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.GRANTED) {
                    allSellers.add(seller);
                }
            } else {
                allSellers.add(seller);
            }
        }
        cursor.close();
        // arrayList is the same list as shownSellers, so the debt sort reorders only shownSellers.
        // allSellers keeps query order, and search results built from it follow that order.
        ArrayList<Seller> arrayList = shownSellers;
        arrayList.addAll(allSellers);
        if (sql.equals("mostDebit")) {
            Collections.sort(arrayList, (a, b) -> compareByDebtDesc(a, b));
        }
        adapter.notifyDataSetChanged();
        updateInfoBar();
        // An empty list with the flag still set hides the keyboard and schedules the fab spotlight
        // 500 ms later.
        if (shownSellers.size() == 0 && G.getPrefs().getBoolean("seller_list_spotlight", true)) {
            AppUtils.hideKeyboard(this);
            new Handler().postDelayed(this::showSpotlight, 500);
        }
        // Reapplies any text still in the search box, so a reload keeps the current filter. Name
        // matching ignores case, but address and phone must contain the text exactly: a search for
        // ali matches the name Ali but not the address Ali St.
        if (searchInput.getText().toString().length() > 0) {
            searchQuery = searchInput.getText().toString();
            shownSellers.clear();
            for (Seller seller : allSellers) {
                if (seller.name.toLowerCase().contains(searchQuery.toLowerCase()) || seller.address.contains(searchQuery) || seller.phone.contains(searchQuery)) {
                    shownSellers.add(seller);
                }
            }

            adapter.notifyDataSetChanged();
            updateInfoBar();
        }
        updateEmptyState();
        // Leaves the spinner running while a server sync started by reloadList is pending;
        // onSyncFinished stops it later.
        if (!loadingFromServer) {
            swipeRefresh.setRefreshing(false);
        }
    }

    void saveSortQuery(String value) {
        // The preference key is the class name, so each screen class keeps its own sort.
        // getSavedQuery reads the same key and falls back to newest first.
        G.getPrefs().edit().putString(getClass().getName(), value).apply();
    }

    void showSellerActions(Seller seller) {
        BottomSheetBuilder sheet = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.customers_sheet, null);
        CircleImageView img = view.findViewById(R.id.imgFab);
        ((TextView) view.findViewById(R.id.txtFab)).setText(getText(R.string.user));
        // The avatar is decoded on the calling thread from seller_<id>.jpg in the seller
        // directory. A missing file clears the image, so a recycled sheet view shows no old
        // picture.
        File file = new File(G.getSellerDir() + "seller_" + seller.id + ".jpg");
        if (file.exists()) {
            img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            img.setImageBitmap(null);
        }
        view.findViewById(R.id.lyt_add_to_cart).setOnClickListener(v -> ActivitySellerList.this.openAddBuy(seller, v));
        view.findViewById(R.id.lyt_new_pay).setOnClickListener(v -> ActivitySellerList.this.openAddPay(seller, v));
        ((TextView) view.findViewById(R.id.txtDelet)).setText(R.string.remove_seller);
        view.findViewById(R.id.lyt_delet).setOnClickListener(v -> ActivitySellerList.this.confirmDelete(seller, sheet, v));
        view.findViewById(R.id.lyt_phone).setVisibility(View.GONE);
        view.findViewById(R.id.lyt_phone).setOnClickListener(v -> ActivitySellerList.this.callSeller(seller, v));
        view.findViewById(R.id.lyt_sms).setOnClickListener(v -> ActivitySellerList.this.smsSeller(seller, v));
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> ActivitySellerList.this.openEditSeller(seller, v));
        view.findViewById(R.id.lyt_pay).setOnClickListener(v -> ActivitySellerList.this.openSellerPays(seller, v));
        view.findViewById(R.id.lyt_all_buyes).setOnClickListener(v -> ActivitySellerList.this.openSellerBuys(seller, v));
        view.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(v -> ActivitySellerList.this.openBuyPayReport(seller, sheet, v));
        sheet.setStyle(2).setContentView(view).setHeight(-2).setCancelable(true).setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    void showSortDialog() {
        // Without storage permission the dialog is not built at all.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = layoutInflater.inflate(R.layout.popup_sort, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // Showing is skipped while the activity is finishing; the views are still filled and wired
        // below either way.
        if (!isFinishing()) {
            dialog.show();
        }
        ((TextView) dialogView.findViewById(R.id.txtFab)).setText(getText(R.string.sort));
        TextView txtNewToOld = (TextView) dialogView.findViewById(R.id.txtNewToOld);
        TextView txtOldToNew = (TextView) dialogView.findViewById(R.id.txtOldToNew);
        TextView txtAlphabet = (TextView) dialogView.findViewById(R.id.txtAlphabet);
        TextView txtDebit = (TextView) dialogView.findViewById(R.id.txtDebit);
        txtNewToOld.setText(R.string.newest_seller);
        txtOldToNew.setText(R.string.oldest_seller);
        txtAlphabet.setText(R.string.alphabet);
        txtDebit.setText(R.string.most_debt);
        dialogView.findViewById(R.id.lytNewToOld).setOnClickListener(v -> ActivitySellerList.this.sortNewToOld(dialog, v));
        dialogView.findViewById(R.id.lytOldToNew).setOnClickListener(v -> ActivitySellerList.this.sortOldToNew(dialog, v));
        dialogView.findViewById(R.id.lytAlphabet).setOnClickListener(v -> ActivitySellerList.this.sortAlphabetically(dialog, v));
        dialogView.findViewById(R.id.lytDebit).setOnClickListener(v -> ActivitySellerList.this.sortByMostDebit(dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    void updateInfoBar() {
        // When the showStatusBar preference is false (it defaults to true), the bar is hidden and
        // nothing is computed.
        if (!G.getPrefs().getBoolean("showStatusBar", true)) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
            return;
        }
        TextView txtInfo = findViewById(R.id.txtInfo);
        TextView txtInfo2 = findViewById(R.id.txtInfo2);
        double sum = 0.0;
        // Sums only the shown, filtered sellers, so the totals follow the search: two matches with
        // balances 550 and -50 show a total of 500 and a count of 2.
        for (Seller seller : shownSellers) {
            sum += seller.balance;
        }
        long sellerCount = shownSellers.size();
        // A zero count hides the bar, but the texts below are still set, so it is ready when
        // sellers appear.
        if (sellerCount == 0) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
        }
        txtInfo.setText(Html.fromHtml(getString(R.string.sellers_request) + " " + AppUtils.formatMoneyHtml(sum) + " " + G.getCurrency()));
        txtInfo2.setText(Html.fromHtml(getString(R.string.seller_count) + " " + AppUtils.boldHtml(sellerCount + "") + " " + getString(R.string.person)));
        Animation animationLoad = AnimationUtils.loadAnimation(getActivity(), R.anim.apear);
        txtInfo.startAnimation(animationLoad);
        txtInfo2.startAnimation(animationLoad);
    }

    void updateEmptyState() {
        // The texts are reset only when the list is empty. That also replaces any no-permission
        // text that onPermissionDenied set earlier.
        if (shownSellers.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            return;
        }
        emptyLayout.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(R.drawable.circle_seller);
        emptyText.setText(R.string.seller_list_empty);
    }

    /**
     * This is the premium-check callback. For a marketer with SELLER denied, it empties both
     * lists and shows the no-permission text in the empty state instead of the usual message.
     */
    void onPermissionDenied() {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {
            allSellers.clear();
            shownSellers.clear();
            emptyText.setText(R.string.no_permission);
            adapter.notifyDataSetChanged();
            updateInfoBar();
        }
    }

    void showDeleteDialog(Seller seller) {
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        txtTitle.setText(Html.fromHtml(AppUtils.redHtml(getString(R.string.delet_seller_title)) + " : " + seller.name));
        txtDesc.setText(getString(R.string.delet_seller_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));
        txtYes.setOnClickListener(v -> ActivitySellerList.this.removeSeller(seller, dialog, v));
        txtNo.setOnClickListener(v -> dismissDialog(dialog, v));
    }

    String getSavedQuery() {
        // The default is the newest-first query, so a fresh install lists the most recently added
        // sellers at the top.
        return G.getPrefs().getString(getClass().getName(), "select * from seller WHERE remove = 0 order by id desc;");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.fab) {
            // Free users are limited to five sellers: with 5 loaded and neither premium check
            // passing, the buy popup opens instead of the add screen; with 4 loaded, the add
            // screen opens if storage permission is granted.
            if (allSellers.size() >= 5 && !PremiumStatus.isPremiumLocal(getActivity()) && !PremiumStatus.isPremiumServer(getActivity())) {
                PopupDialogs.showBuyPopup(this);
            } else if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
                startActivity(new Intent(this, ActivityAddOrEditSeller.class));
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        recyclerView = findViewById(R.id.recycler_view);
        // The activity itself is the fab's click listener; onClick tells it apart by view id.
        findViewById(R.id.fab).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.edtSearch);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        emptyText = (TextView) findViewById(R.id.txtNoItem);
        emptyImage = (ImageView) findViewById(R.id.imgNoItem);
        emptyLayout = (LinearLayout) findViewById(R.id.lytNoItem);
        searchInput.setHint(R.string.search_in_sellers);
        ((TextView) findViewById(R.id.txtFab)).setText(getText(R.string.add_user));
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        SellerAdapter sellerAdapter = new SellerAdapter();
        adapter = sellerAdapter;
        recyclerView.setAdapter(sellerAdapter);
        // Filters from allSellers on every edit, and empty text restores the full list.
        // searchQuery is set before any notify, so onBindViewHolder highlights with the current
        // text.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                searchQuery = searchInput.getText().toString();
                if (searchQuery.length() == 0) {
                    shownSellers.clear();
                    shownSellers.addAll(allSellers);
                    adapter.notifyDataSetChanged();
                    updateInfoBar();
                    return;
                }
                shownSellers.clear();
                adapter.notifyDataSetChanged();
                for (Seller seller : allSellers) {
                    if (seller.name.toLowerCase().contains(searchQuery.toLowerCase()) || seller.address.contains(searchQuery) || seller.phone.contains(searchQuery)) {
                        shownSellers.add(seller);
                    }
                }

                adapter.notifyDataSetChanged();
                updateInfoBar();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
        });
        TextView txtSort = (TextView) findViewById(R.id.txtSort);
        txtSort.setVisibility(View.VISIBLE);
        txtSort.setOnClickListener(v -> ActivitySellerList.this.onSortClicked(v));
        swipeRefresh.setOnRefreshListener(() -> ActivitySellerList.this.onRefreshed());
        CardView fab = findViewById(R.id.fab);
        // Scrolling down (positive dy) fades the fab out, and scrolling up fades it back in. The
        // visibility checks stop the animation from restarting on every scroll event.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int i, int dy) {
                super.onScrolled(recyclerView, i, dy);
                if (dy > 0) {
                    if (fab.getVisibility() != View.GONE) {
                        Animation animationLoad = AnimationUtils.loadAnimation(ActivitySellerList.this, R.anim.fade_out);
                    fab.startAnimation(animationLoad);
                        fab.setVisibility(View.GONE);
                    }
                } else if (dy < 0 && fab.getVisibility() != View.VISIBLE) {
                    Animation animationLoad2 = AnimationUtils.loadAnimation(ActivitySellerList.this, R.anim.fade_in);
                fab.startAnimation(animationLoad2);
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strArr, @NonNull int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Request code 0 with a first result of 0 means the permission was granted. In that case
        // the database is set up and the list loads from local data.
        if (i == 0 && iArr.length > 0 && iArr[0] == 0) {
            DatabaseSetup.setupDatabase(this);
            loadSellers(getSavedQuery());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadList();
    }

    /**
     * This is a plain row holder filled by loadSellers. It does not override equals, so the list
     * removals in removeSeller match by object identity.
     */
    static class Seller {
        long customerId;
        long id;
        long lastEditDate;
        String address;
        String name;
        String phone;
        double balance;
        double buyTotal;
        double offsTotal;
        double payTotal;
    }

    /**
     * Binds shownSellers directly, with no copy of its own, so every change to that list needs a
     * notify call before rows update.
     */
    public class SellerAdapter extends RecyclerView.Adapter<SellerAdapter.SellerViewHolder> {

        @Override
        public int getItemCount() {
            return shownSellers.size();
        }

        @Override
        public void onBindViewHolder(SellerViewHolder holder, int position) {
            Seller seller = shownSellers.get(position);
            // The red wrap replaces only the first occurrence that matches case exactly. A name
            // that matches only when lowercased passes the check but is shown unchanged.
            // Pattern.quote and Matcher.quoteReplacement make regex symbols and dollar signs in
            // the search text literal.
            if (searchQuery.length() == 0) {
                holder.txtName.setText(seller.name);
            } else if (seller.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                holder.txtName.setText(Html.fromHtml(seller.name.replaceFirst(Pattern.quote(searchQuery), Matcher.quoteReplacement("<font color='#EE0000'>" + searchQuery + "</font>"))));
            } else {
                holder.txtName.setText(seller.name);
            }
            // A negative balance is shown negated and in red under the debt label: -250 prints
            // 250. Zero or a positive balance is shown plain under the request label.
            if (seller.balance < 0.0) {
                holder.txtDebit.setText(Html.fromHtml(getString(R.string.all_seller_debt) + " : <font color='#EE2222'><b>" + G.getNumberFormat().format(-seller.balance) + "</b></font> " + G.getCurrency()));
            } else {
                holder.txtDebit.setText(Html.fromHtml(getString(R.string.all_seller_request) + " : <b>" + G.getNumberFormat().format(seller.balance) + "</b> " + G.getCurrency()));
            }
            holder.lytPay.setOnClickListener(v -> SellerAdapter.this.openPayDirect(seller, v));
            // The image is cleared first because holders are recycled, so another seller's photo
            // does not stay visible while the loader works. lastEditDate goes to the loader
            // together with the seller_<id> key.
            holder.img.setImageBitmap(null);
                    holder.txtImg.setText(getText(R.string.user));
                    new ImageLoader().loadImage(ActivitySellerList.this, "seller_" + seller.id, holder.img, seller.lastEditDate);
                    holder.lytAddToCart.setOnClickListener(v -> SellerAdapter.this.openBuy(seller, v));
                    holder.lytPay.setOnClickListener(v -> SellerAdapter.this.openPay(seller, v));
                    holder.txtMenu.setOnClickListener(v -> SellerAdapter.this.showActions(seller, v));
                    holder.lytRoot.setOnClickListener(v -> SellerAdapter.this.openView(seller, v));
                    holder.lytRoot.setOnLongClickListener((View view) -> SellerAdapter.this.showActionsOnLongClick(seller, view));
                    // Only the first row triggers this, and only until showBuyPaySpotlight clears
                    // the flag. The drawer is closed and the keyboard hidden first, then the guide
                    // runs 500 ms later against this holder's buy and pay buttons.
                    if (position == 0 && G.getPrefs().getBoolean("seller_buy_pay_spotlight", true)) {
                        if (drawerLayout.isDrawerOpen(5)) {
                            drawerLayout.closeDrawer(5);
                        }
                        AppUtils.hideKeyboard(ActivitySellerList.this);
                        new Handler().postDelayed(() -> SellerAdapter.this.showBuyPaySpotlight(holder), 500);
                    }
        }

        private void openPayDirect(Seller seller, View view) {
            Intent intent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerPay.class);
            intent.putExtra("seller_id", seller.id);
            intent.putExtra("seller_name", seller.name);
            startActivity(intent);
        }

        private void openBuy(Seller seller, View view) {
            if (AppUtils.checkStoragePermission(ActivitySellerList.this, AppUtils.storageRequestCode)) {
                CustomerBuyDao.createTable();
                Intent intent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerBuy.class);
                intent.putExtra("seller_id", seller.id);
                intent.putExtra("seller_name", seller.name);
                startActivity(intent);
            }
        }

        private void openPay(Seller seller, View view) {
            if (AppUtils.checkStoragePermission(ActivitySellerList.this, AppUtils.storageRequestCode)) {
                CustomerBuyDao.createTable();
                Intent intent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerPay.class);
                intent.putExtra("seller_id", seller.id);
                intent.putExtra("seller_name", seller.name);
                startActivity(intent);
            }
        }

        private void showActions(Seller seller, View view) {
            ActivitySellerList.this.showSellerActions(seller);
        }

        private void openView(Seller seller, View view) {
            Intent intent = new Intent(ActivitySellerList.this, ActivityViewSeller.class);
            intent.putExtra("seller_id", seller.id);
            startActivity(intent);
        }

        private boolean showActionsOnLongClick(Seller seller, View view) {
            ActivitySellerList.this.showSellerActions(seller);
            // Returning true marks the long click as consumed, so the root's normal click does not
            // also open the seller view.
            return true;
        }

        private void showBuyPaySpotlight(SellerViewHolder holder) {
            ArrayList<AppUtils.SpotItem> targets = new ArrayList<>();
            targets.add(new AppUtils.SpotItem(holder.lytAddToCart, getText(R.string.spot_light_seller_add_buy_title).toString(), getText(R.string.spot_light_seller_add_buy_desc).toString()));
            targets.add(new AppUtils.SpotItem(holder.lytPay, getText(R.string.spot_light_seller_add_pay_title).toString(), getText(R.string.spot_light_seller_add_pay_desc).toString()));
            AppUtils.showSpots(ActivitySellerList.this, targets);
            G.getPrefs().edit().putBoolean("seller_buy_pay_spotlight", false).apply();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public SellerViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View cusomerView = LayoutInflater.from(ActivitySellerList.this).inflate(R.layout.customer_single, viewGroup, false);
            return new SellerViewHolder(cusomerView);
        }

        class SellerViewHolder extends RecyclerView.ViewHolder {
            /**
             * Field initializers run after super(itemView) has set itemView, so these lookups see
             * the inflated row.
             */
            LinearLayout lytRoot = itemView.findViewById(R.id.lytRoot);
            TextView txtName = itemView.findViewById(R.id.txtName);
            TextView txtDebit = itemView.findViewById(R.id.txtDebit);
            LinearLayout lytAddToCart = itemView.findViewById(R.id.txtAddToCart);
            LinearLayout lytPay = itemView.findViewById(R.id.txtPay);
            CircleImageView img = itemView.findViewById(R.id.img);
            TextView txtImg = itemView.findViewById(R.id.txtImg);
            TextView txtMenu = itemView.findViewById(R.id.txtMenu);

            SellerViewHolder(View itemView) {
                super(itemView);
                AppUtils.applyFontsRecursive((ViewGroup) lytRoot);
            }
        }
    }
}
