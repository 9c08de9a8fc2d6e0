/*
 * Shows four financial lists (costs, cheques, funds and bank accounts) on one drawer screen and
 * switches between them with a tab selector or a horizontal swipe. Each load method clears the
 * content area, builds a new RecyclerView and FinancialAdapter, reads rows from the local database
 * into the shared static visibleItems, copies them into allItems, shows a total where the tab has
 * one, and applies the sort stored in OptionStore for that tab. When the network is available, the
 * server is premium and the user is logged in, loadTab also runs a ServerSync and then a
 * ShopDataSync, and reloads the tab when the sync reports success. The search watcher filters
 * allItems into visibleItems, and the sort dialog reorders visibleItems and stores the choice that
 * the next load reads back.
 */
package old.adinapp.supermarket.financial;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityAddOrEditCost;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.fund_acc.account.ActivityAddOrEditAccount;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.fund.ActivityAddOrEditFund;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.seller.seller.ActivitySellerList;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.account.AccountManager;

import app.fundacc.FundAccountHelper;

import app.localdb.DatabaseSetup;

import app.main.MainDrawerActivity;
import app.main.OptionStore;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.custom_views.my_selector.MyCustomSelector;

/**
 * Uses drawerLayout and swipeEnabled, which are not declared here and so come from
 * MainDrawerActivity.
 */
public class ActivityFinancial extends MainDrawerActivity {


    /**
     * Static so the static sort handlers can reach it. Every load method replaces it with a new
     * adapter, so a sort acts on the list that was loaded last; onDestroy sets it to null only
     * while this activity's own recycler still holds it.
     */
    public static FinancialAdapter adapter;
    /**
     * allItems is the source for search. visibleItems is what the adapter shows and what the
     * sort handlers reorder; the search watcher copies that order into allItems.
     */
    public static ArrayList<FinancialItem> allItems = new ArrayList<>();
    /**
     * Both lists are static, so they outlive a single activity instance; each load method empties
     * both before it fills them again.
     */
    public static ArrayList<FinancialItem> visibleItems = new ArrayList<>();
    /**
     * onCreate sets this to false and the end of onResume sets it to true, so the first resume
     * after creation skips a reload that onCreate already did, and every later resume reloads. The
     * add buttons also set it before they open an editor.
     */
    public static boolean returningFromEditor = false;
    /**
     * Screen size in pixels, read once in onCreate, for the swipe distance thresholds in
     * dispatchTouchEvent.
     */
    int screenWidth2, screenHeight2;
    MyCustomSelector tabSelector;
    /**
     * Largest number of fund rows allowed before the add button shows a limit message instead of
     * the editor; it is compared with the number of rows currently shown.
     */
    int fundLimit = 15;
    /**
     * Same limit as fundLimit, applied to bank accounts by onAddAccountClick.
     */
    int accountLimit = 15;
    LinearLayout contentLayout;
    SwipeRefreshLayout swipeRefresh;
    EditText searchEdit;
    /**
     * True only while a ServerSync started by loadTab is running; the load methods leave the
     * refresh spinner spinning while it is set.
     */
    boolean isLoading = false;
    /**
     * Finger movement since ACTION_DOWN, measured on ACTION_MOVE and read on ACTION_UP.
     */
    float swipeDeltaX, swipeDeltaY;
    /**
     * Tab ids, which are not the selector positions: the selector holds account, fund, cheque and
     * cost at positions 0 to 3, so account is position 0 but id 3.
     */
    int tabCost = 0, tabCheque = 1, tabFund = 2, tabAccount = 3;
    /**
     * Tab whose list is loaded; loadTab, the select handlers and the search summary all depend on
     * it.
     */
    int currentTab = tabCost;
    /**
     * Sum of the amounts from the last cost, fund or account load; the search watcher shows it
     * again when the query is cleared.
     */
    double total = 0;

    /**
     * Start point, state and start time of the touch that may turn into a tab swipe.
     */
    float touchDownX2 = 0, touchDownY2 = 0;
    boolean isTouching = false;
    long touchDownTime2 = 0;

    /**
     * Lets the view tree handle the event first; if a handler sets swipeEnabled, or the right
     * drawer is open, the event counts as consumed and no swipe is checked. On ACTION_UP within
     * 1000 ms, a vertical move over a fifth of the screen height cancels the swipe and a
     * horizontal move over a quarter of the width changes tab. With a width of 1080 the threshold
     * is 270 px, so a finger going from x 800 to 400 (delta -400) moves the selector to the next
     * position.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Reset before dispatch so only a handler that runs during this event can set it.
        swipeEnabled = false;
        super.dispatchTouchEvent(ev);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            return true;
        }
        if (swipeEnabled) return true;

        //manual horizontal swipe between tabs
        switch (ev.getAction()) {

            // Deltas are only measured after an ACTION_DOWN has set isTouching; otherwise they
            // stay at zero and no swipe can fire.
            case MotionEvent.ACTION_MOVE: {
                if (isTouching) {
                    swipeDeltaX = ev.getX() - touchDownX2;
                    swipeDeltaY = ev.getY() - touchDownY2;
                } else {
                    swipeDeltaX = 0;
                    swipeDeltaY = 0;
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                touchDownX2 = ev.getX();
                touchDownY2 = ev.getY();
                isTouching = true;
                swipeDeltaX = 0;
                swipeDeltaY = 0;
                touchDownTime2 = System.currentTimeMillis();
            }
            break;

            case MotionEvent.ACTION_UP: {

                // An up event with more than one pointer is ignored, and the touch state is left
                // as it is.
                if (ev.getPointerCount() > 1) return false;
                isTouching = false;
                touchDownX2 = 0;
                touchDownY2 = 0;
                // Time in milliseconds since ACTION_DOWN; slower gestures over 1000 ms are not
                // treated as swipes.
                long x = System.currentTimeMillis() - touchDownTime2;
                if (x < 1000) {

                    // Integer division: with a height of 1920 the limit is 384 px, so a mostly
                    // vertical drag such as a scroll is not read as a tab change.
                    if (Math.abs(swipeDeltaY) > (screenHeight2 / 5)) {
                        return false;
                    }
                    if (Math.abs(swipeDeltaX) > (screenWidth2 / 4)) {
                        // A right swipe goes to the previous selector position; at position 0
                        // there is nothing before it, so swipeToScreen(true) is called instead.
                        if (swipeDeltaX > 0) {
                            if (tabSelector.getCurrentSelectedItem() == 0) {
                                swipeToScreen(true);
                                return true;
                            } else
                                tabSelector.setSelection(tabSelector.getCurrentSelectedItem() - 1);
                        } else if (swipeDeltaX < 0) {

                            // A left swipe goes to the next position; at the last one
                            // swipeToScreen(false) is called instead.
                            if (tabSelector.getCurrentSelectedItem() == tabSelector.getItemCount() - 1) {
                                swipeToScreen(false);
                                return true;
                            } else
                                tabSelector.setSelection(tabSelector.getCurrentSelectedItem() + 1);
                        }
                        // Cleared so a later up event without a new move does not reuse this
                        // distance.
                        swipeDeltaX = 0;
                        return true;
                    }
                }
            }
            break;

        }
        return false;

    }

    /**
     * Checks the marketer permission, replaces the action bar with the search bar, reads the
     * screen size, builds the four selector items, loads the cost tab and attaches the search
     * watcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stops the first onResume from reloading a list that onCreate is about to load.
        returningFromEditor = false;

        //hide the info layout
        findViewById(R.id.lytInfo).setVisibility(View.GONE);

        // A marketer without the VIEW_FINANCIAL permission is sent to a list screen chosen from
        // G.currentActivity (products, sellers, or customers otherwise), shown a toast, and this
        // activity finishes before any view is set up.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {
                if (G.currentActivity instanceof ActivityListProduct) {
                    startActivity(new Intent(this, ActivityListProduct.class));
                } else if (G.currentActivity instanceof ActivitySellerList) {
                    startActivity(new Intent(this, ActivitySellerList.class));
                } else
                    startActivity(new Intent(this, ActivityCustomerList.class));

                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }

        // The action bar's own views are dropped and the search bar is inserted at index 0; its
        // txtBack view becomes the drawer toggle.
        LinearLayout actionBar = findViewById(R.id.actionBar);
        actionBar.removeAllViews();
        actionBar.addView((ViewGroup) getLayoutInflater().inflate(R.layout.search_bar, null), 0);

        TextView txtMenu = findViewById(R.id.txtBack);
        txtMenu.setText(R.string.menu);
        searchEdit = findViewById(R.id.edtSearch);
        txtMenu.setOnClickListener(this::onMenuClick);

        contentLayout = findViewById(R.id.lytRoot);
        swipeRefresh = findViewById(R.id.swipe);
        //Screen Size
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth2 = metrics.widthPixels;
        screenHeight2 = metrics.heightPixels;

        ((TextView) findViewById(R.id.txtFab)).setText(R.string.plus2);
        findViewById(R.id.txtSort).setOnClickListener(this::onSortClick);
        findViewById(R.id.txtSort).setVisibility(View.VISIBLE);

        findViewById(R.id.lytDate).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        // FundAccountHelper.insertPrimaryFund runs before the first list is read from fund_acc.
        tabSelector = findViewById(R.id.my_custom_seletor);
        FundAccountHelper.insertPrimaryFund();

        // Added in this order, the items sit at positions 0 to 3 as account, fund, cheque and
        // cost; the sort dialog and swipe logic use these positions, not the tab ids.
        tabSelector.addItem(getString(R.string.bank_account)).setAction(this::selectAccountTab);
        tabSelector.addItem(getString(R.string.fund)).setAction(this::selectFundTab);
        tabSelector.addItem(getString(R.string.cheque)).setAction(this::selectChequeTab);
        tabSelector.addItem(getString(R.string.costs)).setAction(this::selectCostTab);
        tabSelector.setSelectionLast(false);

        // Pull-to-refresh goes through loadTab, so it can start a server sync when the conditions
        // hold.
        swipeRefresh.setOnRefreshListener(this::reloadCurrentTab);

        // Loads the cost list, the last selector item, directly.
        loadTab(tabCost);

        // Filters the loaded rows on each edit; beforeTextChanged and onTextChanged do nothing.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Lowercased and with digits passed through AppUtils.toEnglishDigits, so typed
                // digits match the stored text after the same conversion.
                String txt = AppUtils.toEnglishDigits(searchEdit.getText().toString().toLowerCase());
                // While visibleItems holds every row, it has the chosen sort, so allItems takes
                // that order before the list is rebuilt from it.
                if (visibleItems.size() == allItems.size()) {
                    allItems.clear();
                    allItems.addAll(visibleItems);
                }
                // An empty query shows all rows again and restores the summary from total; the
                // cheque tab has no summary, so none is shown for it.
                if (txt.length() == 0) {
                    visibleItems.clear();
                    visibleItems.addAll(allItems);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    if (currentTab == tabCost)
                        showSummary(getString(R.string.cost_sum) +
                                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());
                    else if (currentTab == tabFund)
                        showSummary(getString(R.string.fund_sum) +
                                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());
                    else if (currentTab == tabAccount)
                        showSummary(getString(R.string.account_sum) +
                                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());
                    return;
                }
                // The list is emptied and redrawn before the loop so no stale row stays on screen
                // while it is refilled.
                visibleItems.clear();
                adapter.notifyDataSetChanged();
                double sum = 0;
                for (FinancialItem item : allItems) {
                    if (AppUtils.toEnglishDigits(Html.fromHtml(item.title).toString()).toLowerCase().contains(txt)
                            || AppUtils.toEnglishDigits(Html.fromHtml(item.line2).toString()).replace(",","").contains(txt)
                            || AppUtils.toEnglishDigits(Html.fromHtml(item.line3).toString()).replace(",","").contains(txt)
                            || AppUtils.toEnglishDigits(Html.fromHtml(item.line4).toString()).replace(",","").contains(txt)
                            || AppUtils.toEnglishDigits(item.details).toLowerCase().contains(txt)) {
                        visibleItems.add(item);
                        sum = AppUtils.addDecimals(sum, item.amount);
                    }
                }
                adapter.notifyDataSetChanged();
                // The summary shows the sum of the matched rows only; with no match it is removed.
                if (visibleItems.size() > 0) {
                    if (currentTab == tabCost)
                        showSummary(getString(R.string.cost_sum) +
                                " : " + G.getNumberFormat().format(sum) + " " + G.getCurrency());
                    else if (currentTab == tabFund)
                        showSummary(getString(R.string.fund_sum) +
                                " : " + G.getNumberFormat().format(sum) + " " + G.getCurrency());
                    else if (currentTab == tabAccount)
                        showSummary(getString(R.string.account_sum) +
                                " : " + G.getNumberFormat().format(sum) + " " + G.getCurrency());
                } else {
                    showSummary("");
                }
            }
        });

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * If request code 0 comes back granted, the database is set up and the current tab is loaded
     * again; on denial nothing changes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DatabaseSetup.setupDatabase(this);
                loadTab(currentTab);
            }
        }
    }

    /**
     * Repeats the marketer permission check each time the activity comes back, then reloads the
     * list if this is not the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {
                if (G.currentActivity instanceof ActivityListProduct) {
                    startActivity(new Intent(this, ActivityListProduct.class));
                } else if (G.currentActivity instanceof ActivitySellerList) {
                    startActivity(new Intent(this, ActivitySellerList.class));
                } else
                    startActivity(new Intent(this, ActivityCustomerList.class));

                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }

        if (returningFromEditor) {
            String filter = searchEdit.getText().toString();
            // With a non-empty query the reload is skipped, since a load clears the search text
            // and the filtered view would be lost.
            if (filter == null || filter.length() == 0)
                loadTab(currentTab);
        }
        returningFromEditor = true;

    }

    /**
     * Because the list fields are static, another instance may own them by now; they are cleared
     * only when the recycler in this activity's layout still uses the static adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null && contentLayout != null) {
            View child = contentLayout.findViewById(R.id.recycler_v);
            if (child instanceof RecyclerView && ((RecyclerView) child).getAdapter() == adapter) {
                adapter = null;
                visibleItems.clear();
                allItems.clear();
            }
        }
    }

    /**
     * currentTab is set first so that, when the storage permission is missing,
     * onRequestPermissionsResult later reloads the right tab.
     */
    void loadTab(final int tab) {

        currentTab = tab;

        // Without storage permission the spinner is stopped and nothing is read.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            return;
        }

        // The local list is always loaded straight away below, in both branches; a sync path only
        // adds a second load after the sync succeeds.
        if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {

            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(true);

            // If no sync is running, a ServerSync is started and, when it finishes, a ShopDataSync
            // for this tab. If one is already running, the tab reloads through the sync listener when
            // it completes.
            if (!ServerSync.syncing) {

                // isLoading keeps the spinner running through the immediate load until
                // onTabLoadDialogResult clears it.
                isLoading = true;
                ServerSync sync = new ServerSync();
                sync.setListener(() -> showTabLoadDialog(tab)).startSync();

            } else {
                // ShopDataSync.listener is a single static slot, so only the tab requested last is
                // reloaded when the running sync ends.
                ShopDataSync.listener = success -> onTabLoadResult(tab, success);
                isLoading = false;
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
            }

            if (tab == tabCost)
                loadCosts();
            else if (tab == tabCheque)
                loadCheques();
            else if (tab == tabFund) {
                loadFunds();
            } else if (tab == tabAccount) {
                loadAccounts();
            }

        } else {

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            if (tab == tabCost)
                loadCosts();
            else if (tab == tabCheque)
                loadCheques();
            else if (tab == tabFund) {
                loadFunds();
            } else if (tab == tabAccount) {
                loadAccounts();
            }

        }
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    /**
     * Pull-to-refresh target; keeps the tab that is currently shown.
     */
    private void reloadCurrentTab() {
        loadTab(currentTab);
    }

    /**
     * Runs after ServerSync finishes and starts a ShopDataSync whose callback reloads the given
     * tab.
     */
    private void showTabLoadDialog(final int tab) {

        new ShopDataSync()
                .setCallback(success -> onTabLoadDialogResult(tab, success))
                .startSync(getActivity(), false);

    }

    /**
     * Stops the spinner and clears isLoading before reloading, so the load method also turns its
     * own spinner off. On failure the list loaded earlier in loadTab stays.
     */
    private void onTabLoadDialogResult(final int tab, final boolean success) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        isLoading = false;
        if (success) {

            if (tab == tabCost)
                loadCosts();
            else if (tab == tabCheque)
                loadCheques();
            else if (tab == tabFund) {
                loadFunds();
            } else if (tab == tabAccount) {
                loadAccounts();
            }
        }
    }

    /**
     * Only clears isLoading and reloads on success; the spinner was already stopped when this
     * listener was set in loadTab.
     */
    private void onTabLoadResult(final int tab, final boolean success) {
        isLoading = false;
        if (success) {

            if (tab == tabCost)
                loadCosts();
            else if (tab == tabCheque)
                loadCheques();
            else if (tab == tabFund) {
                loadFunds();
            } else if (tab == tabAccount) {
                loadAccounts();
            }
        }
    }

    /**
     * Rebuilds the fund list from fund_acc rows of the fund type and shows the total balance.
     */
    void loadFunds() {

        // Returns before anything is cleared, so the current list stays when permission is
        // missing.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        // Views and both lists are cleared before the search text, so a watcher run caused by
        // setText finds empty lists and shows no stale rows.
        contentLayout.removeAllViews();
        visibleItems.clear();
        allItems.clear();
        searchEdit.setText("");
        searchEdit.setHint(R.string.search_in_funds);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);

        // A new recycler and adapter per load; the adapter reads the static visibleItems directly.
        MyRecyclerView recyclerView = new MyRecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new FinancialAdapter();
        recyclerView.setAdapter(adapter);

        contentLayout.addView(recyclerView);

        // Reset here because the fund rows below add into it.
        total = 0;

        // Id of the default fund, falling back to 1; the matching row gets the def_fund suffix on
        // its title.
        long defaultFundId = OptionStore.readLong(OptionStore.fundDefKey, 1);

        // Only rows not marked removed, newest id first.
        String sql = "select * from fund_acc WHERE remove = 0 AND type = "+FundAccountHelper.FUND_TYPE+"  order by id desc;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        FinancialItem item;
        while (cursor.moveToNext()) {

            long id = AppUtils.getLongColumn(cursor, "fund_acc_id");
            // Rows whose fund_acc_id reads as 0 are skipped and never listed.
            if (id == 0) continue;

            double deposit = AppUtils.getDoubleColumn(cursor, "deposit");
            double withdrawal = AppUtils.getDoubleColumn(cursor, "withdrawal");

            item = new FinancialItem();
            item.title = getString(R.string.fund_name) + " : \u200c" + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "name"));
            item.line2 = getString(R.string.all_deposits) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(deposit)) + " " + G.getCurrency();
            item.line3 = getString(R.string.all_withdrawals) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(withdrawal)) + " " + G.getCurrency();
            // Balance is deposit minus withdrawal through AppUtils.addDecimals. For deposit 500
            // and withdrawal 800 it is -300, shown as a deficit of 300 with AppUtils.styleHtml,
            // while amount and total still take -300.
            double balance = AppUtils.addDecimals(deposit, -withdrawal);
            if (balance >= 0)
                item.line4 = getString(R.string.fund_balance) + " : " +
                        AppUtils.boldHtml(G.getNumberFormat().format(balance)) + " " + G.getCurrency();
            else
                item.line4 = getString(R.string.fund_deficit) + " : " +
                        AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(balance)),
                                true, true) + " " + G.getCurrency();
            // The item's amount and the running total use the same balance, so the summary equals
            // the sum of the listed balances.
            total = AppUtils.addDecimals(total, item.amount = AppUtils.addDecimals(deposit, -withdrawal));
            item.typeName = ActivityViewFund.class.getSimpleName();
            item.itemId = id;
            // Plain text that search matches on: info, the owner's name looked up from owner_name,
            // and the account, card, shaba and branch fields.
            item.details = AppUtils.getStringColumn(cursor, "info") + " " +
                    FundAccountHelper.getFundAccName(AppUtils.getLongColumn(cursor, "owner_name")) + " " +
                    AppUtils.getStringColumn(cursor, "account_number") + " " +
                    AppUtils.getStringColumn(cursor, "card_number") + " " +
                    AppUtils.getStringColumn(cursor, "shaba_number") + " " +
                    AppUtils.getStringColumn(cursor, "bank_branch");

            if (id == defaultFundId)
                item.title += getString(R.string.def_fund);

            // The menu icon opens the fund menu; a tap on the card is handled by the adapter's
            // openItemDetail.
            item.onClickListener = v -> this.onFundItemClick(id, v);
            visibleItems.add(item);
        }
        cursor.close();

        // allItems gets the query order, newest id first, before the sort below; the search
        // watcher copies the sorted order over it later.
        allItems.addAll(visibleItems);

        showSummary(getString(R.string.fund_sum) +
                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());

        findViewById(R.id.fab).setOnClickListener(this::onAddFundClick);

        // Fund sorting has no new_to_old case, so the stored default also falls to the default
        // branch and the list comes out by balance, largest first. Collections.sort is stable, so
        // equal balances keep newest id first.
        String sort = OptionStore.readString("lastSortFund", "new_to_old");
        switch (sort) {
            case "most_to_least":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
            case "least_to_most":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
                break;
            default:
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
        }

        adapter.notifyDataSetChanged();

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

        // While a ServerSync runs, the spinner stays on until onTabLoadDialogResult.
        if (!isLoading) {
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Opens the fund options menu for the row's id.
     */
    private void onFundItemClick(long id, View v) {
        ActivityViewFund.showFundMenu(this, id);
    }

    /**
     * Shows the editor only below fundLimit rows; otherwise the limit message is shown, with its
     * placeholder character replaced by the limit number.
     */
    private void onAddFundClick(View view) {

        if (visibleItems.size() < fundLimit) {
            returningFromEditor = true;
            Intent intent = new Intent(getActivity(), ActivityAddOrEditFund.class);
            startActivity(intent);
        } else
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.fund_limit),
                    getString(R.string.fund_limit_desc).replace("\u066a", "" + fundLimit));
    }

    /**
     * Same steps as loadFunds for rows of the account type, with a full-size recycler and fonts
     * applied to the recycler only.
     */
    void loadAccounts() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        contentLayout.removeAllViews();
        visibleItems.clear();
        allItems.clear();
        searchEdit.setText("");
        searchEdit.setHint(R.string.search_in_bank_accounts);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);

        MyRecyclerView recyclerView = new MyRecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new FinancialAdapter();
        recyclerView.setAdapter(adapter);

        contentLayout.addView(recyclerView);

        total = 0;

        // Reads the same key as the fund list, falling back to 0; since rows with id 0 are
        // skipped, no account gets the default suffix while the key is unset.
        long defaultFundId = OptionStore.readLong(OptionStore.fundDefKey, 0);

        // Only account rows not marked removed, newest id first.
        String sql = "select * from fund_acc WHERE remove = 0 AND type = "+FundAccountHelper.ACCOUNT_TYPE+" order by id desc;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        FinancialItem item;

        while (cursor.moveToNext()) {

            long id = AppUtils.getLongColumn(cursor, "fund_acc_id");
            if (id == 0) continue;

            double deposit = AppUtils.getDoubleColumn(cursor, "deposit");
            double withdrawal = AppUtils.getDoubleColumn(cursor, "withdrawal");

            item = new FinancialItem();
            item.title = getString(R.string.account_title) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "name"));
            item.line2 = getString(R.string.all_deposits) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(deposit)) + " " + G.getCurrency();
            item.line3 = getString(R.string.all_withdrawals) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(withdrawal)) + " " + G.getCurrency();
            // Negative balances are shown as a deficit of their absolute value, just as in
            // loadFunds.
            double balance = AppUtils.addDecimals(deposit, -withdrawal);
            if (balance >= 0)
                item.line4 = getString(R.string.account_balance) + " : " +
                        AppUtils.boldHtml(G.getNumberFormat().format(balance)) + " " + G.getCurrency();
            else
                item.line4 = getString(R.string.account_deficit) + " : " +
                        AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(balance)), true, true)
                        + " " + G.getCurrency();
            // Amount and total both take the signed balance, so a deficit lowers the account sum.
            total = AppUtils.addDecimals(total, item.amount = AppUtils.addDecimals(deposit, -withdrawal));
            item.typeName = ActivityViewBankAccount.class.getSimpleName();
            item.itemId = id;
            item.details = AppUtils.getStringColumn(cursor, "info") + " " +
                    FundAccountHelper.getFundAccName(AppUtils.getLongColumn(cursor, "owner_name")) + " " +
                    AppUtils.getStringColumn(cursor, "account_number") + " " +
                    AppUtils.getStringColumn(cursor, "card_number") + " " +
                    AppUtils.getStringColumn(cursor, "shaba_number") + " " +
                    AppUtils.getStringColumn(cursor, "bank_branch");

            if (id == defaultFundId)
                item.title += getString(R.string.def_fund);

            item.onClickListener = v -> this.onAccountItemClick(id, v);
            visibleItems.add(item);
        }
        cursor.close();

        // Query order is stored before the sort below, as in loadFunds.
        allItems.addAll(visibleItems);

        showSummary(getString(R.string.account_sum) +
                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());

        findViewById(R.id.fab).setOnClickListener(this::onAddAccountClick);

        // As with funds, new_to_old has no case here and falls to the default, sorting by balance,
        // largest first.
        String sort = OptionStore.readString("lastSortAccount", "new_to_old");
        switch (sort) {
            case "most_to_least":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
            case "least_to_most":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
                break;
            default:
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
        }

        adapter.notifyDataSetChanged();

        AppUtils.applyFontsRecursive(recyclerView);

        if (!isLoading) {
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Opens the account options sheet for the row's id.
     */
    private void onAccountItemClick(long id, View v) {
        ActivityViewBankAccount.showOptionsSheet(this, id);
    }

    /**
     * Gates the account editor on accountLimit, like onAddAccountClick's fund counterpart.
     */
    private void onAddAccountClick(View view) {

        if (visibleItems.size() < accountLimit) {
            returningFromEditor = true;
            Intent intent = new Intent(this, ActivityAddOrEditAccount.class);
            startActivity(intent);
        } else
            PopupDialogs.showMessageDialog(this, getString(R.string.account_limit),
                    getString(R.string.account_limit_desc).replace("\u066a", "" + accountLimit));
    }

    /**
     * Toggles the drawer on the right edge, the same side dispatchTouchEvent checks.
     */
    private void onMenuClick(View view) {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
            drawerLayout.closeDrawer(Gravity.RIGHT);
        else
            drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Sort button action set in onCreate.
     */
    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * Builds a sort dialog whose rows depend on the selector position: account and fund get only
     * the amount rows, while cheque and cost also get both date rows. Each row's parent view calls
     * a static handler that sorts visibleItems, redraws, dismisses the dialog and stores the
     * choice.
     */
    private void showSortDialog() {

        // No dialog without storage permission, the same gate the load methods use.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View layout = inflater.inflate(R.layout.popup_sort, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Not shown while the activity is finishing; the views are still filled in below.
        if (!isFinishing())
            dialog.show();

        ((TextView) layout.findViewById(R.id.txtFab)).setText(getText(R.string.sort));

        TextView newToOldText = layout.findViewById(R.id.txtNewToOld);
        TextView oldToNewText = layout.findViewById(R.id.txtOldToNew);
        TextView alphabetText = layout.findViewById(R.id.txtAlphabet);
        TextView debitText = layout.findViewById(R.id.txtDebit);
        TextView icon1Text = layout.findViewById(R.id.txtIcon1);
        TextView icon2Text = layout.findViewById(R.id.txtIcon2);
        TextView icon3Text = layout.findViewById(R.id.txtIcon3);
        TextView icon4Text = layout.findViewById(R.id.txtIcon4);

        // Icons 1 and 3 mark ascending rows, icons 2 and 4 descending ones.
        icon1Text.setText(getString(R.string.icon_least_to_most));
        icon3Text.setText(getString(R.string.icon_least_to_most));
        icon2Text.setText(getString(R.string.icon_most_to_least));
        icon4Text.setText(getString(R.string.icon_most_to_least));

        // Switches on the selector position, not on currentTab; position 0 is account and 3 is
        // cost.
        switch (tabSelector.getCurrentSelectedItem()) {

            case 0: {
                // Funds and accounts have no date sort, so both date rows are hidden.
                layout.findViewById(R.id.lytOldToNew).setVisibility(View.GONE);
                layout.findViewById(R.id.lytNewToOld).setVisibility(View.GONE);
                alphabetText.setText(getString(R.string.account_most_to_least));
                debitText.setText(getString(R.string.account_least_to_most));
                ((View) alphabetText.getParent()).setOnClickListener(v ->
                        onAccountMostToLeastClick(dialog, v));
                ((View) debitText.getParent()).setOnClickListener(v ->
                        onAccountLeastToMostClick(dialog, v));
            }
            break;

            case 1: {
                layout.findViewById(R.id.lytOldToNew).setVisibility(View.GONE);
                layout.findViewById(R.id.lytNewToOld).setVisibility(View.GONE);
                alphabetText.setText(getString(R.string.fund_most_to_least));
                debitText.setText(getString(R.string.fund_least_to_most));
                ((View) alphabetText.getParent()).setOnClickListener(v ->
                        onFundMostToLeastClick(dialog, v));
                ((View) debitText.getParent()).setOnClickListener(v ->
                        onFundLeastToMostClick(dialog, v));
            }
            break;

            case 2: {
                newToOldText.setText(getString(R.string.cheque_new_to_old));
                oldToNewText.setText(getString(R.string.cheque_old_to_new));
                alphabetText.setText(getString(R.string.cheque_most_to_least));
                debitText.setText(getString(R.string.cheque_least_to_most));
                ((View) newToOldText.getParent()).setOnClickListener(v ->
                        onChequeNewToOldClick(dialog, v));
                ((View) oldToNewText.getParent()).setOnClickListener(v ->
                        onChequeOldToNewClick(dialog, v));
                ((View) alphabetText.getParent()).setOnClickListener(v ->
                        onChequeMostToLeastClick(dialog, v));
                ((View) debitText.getParent()).setOnClickListener(v ->
                        onChequeLeastToMostClick(dialog, v));
            }
            break;

            case 3: {
                newToOldText.setText(getString(R.string.cost_new_to_old));
                oldToNewText.setText(getString(R.string.cost_old_to_new));
                alphabetText.setText(getString(R.string.cost_most_to_least));
                debitText.setText(getString(R.string.cost_least_to_most));
                ((View) newToOldText.getParent()).setOnClickListener(v ->
                        onCostNewToOldClick(dialog, v));
                ((View) oldToNewText.getParent()).setOnClickListener(v ->
                        onCostOldToNewClick(dialog, v));
                ((View) alphabetText.getParent()).setOnClickListener(v ->
                        onCostMostToLeastClick(dialog, v));
                ((View) debitText.getParent()).setOnClickListener(v ->
                        onCostLeastToMostClick(dialog, v));
            }
            break;
        }
        AppUtils.applyFontsRecursive((ViewGroup) layout);
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>ACCOUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private void selectAccountTab() {
        // Loads straight from the database without loadTab, so a tab change never starts a server
        // sync.
        currentTab = tabAccount;
        loadAccounts();
    }

    /**
     * Returns when adapter is null, as after onDestroy, before touching the list; the stored key
     * is read back by loadAccounts.
     */
    private static void onAccountMostToLeastClick(final Dialog dialog, View v) {

        if (adapter == null) return;
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortAccount", "most_to_least");
    }

    /**
     * Ascending by balance, so the largest deficit comes first.
     */
    private static void onAccountLeastToMostClick(final Dialog dialog, View v) {
        if (adapter == null) return;
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortAccount", "least_to_most");
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>FUND>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private void selectFundTab() {
        // Like selectAccountTab, loads from the database without a sync.
        currentTab = tabFund;
        loadFunds();
    }

    /**
     * Stores most_to_least under lastSortFund, which loadFunds reads on the next load.
     */
    private static void onFundMostToLeastClick(final Dialog dialog, View v) {

        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortFund", "most_to_least");
    }

    /**
     * Ascending balance; stored as least_to_most for loadFunds.
     */
    private static void onFundLeastToMostClick(final Dialog dialog, View v) {

        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortFund", "least_to_most");
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>CHEQUE>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private void selectChequeTab() {
        // Loads cheques directly, with no sync.
        currentTab = tabCheque;
        loadCheques();
    }

    /**
     * Sorts by dateMillis ascending, so the smallest due date value comes first; loadCheques maps
     * the stored new_to_old to the same ascending order.
     */
    private static void onChequeNewToOldClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Long.compare(o1.dateMillis, o2.dateMillis));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCheque", "new_to_old");
    }

    /**
     * Largest dateMillis first, matching loadCheques's old_to_new case.
     */
    private static void onChequeOldToNewClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCheque", "old_to_new");

    }

    /**
     * Cheque price, largest first.
     */
    private static void onChequeMostToLeastClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCheque", "most_to_least");
    }

    /**
     * Cheque price, smallest first.
     */
    private static void onChequeLeastToMostClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCheque", "least_to_most");
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>COST>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private void selectCostTab() {
        // Loads costs directly, with no sync.
        currentTab = tabCost;
        loadCosts();
    }

    /**
     * Largest dateMillis first, the same order loadCosts uses for new_to_old and for an unknown
     * key.
     */
    private static void onCostNewToOldClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCost", "new_to_old");
    }

    /**
     * Smallest dateMillis first, matching loadCosts's old_to_new case.
     */
    private static void onCostOldToNewClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Long.compare(o1.dateMillis, o2.dateMillis));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCost", "old_to_new");
    }

    /**
     * Cost price, largest first.
     */
    private static void onCostMostToLeastClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCost", "most_to_least");
    }

    /**
     * Cost price, smallest first.
     */
    private static void onCostLeastToMostClick(final Dialog dialog, View v) {
        Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        OptionStore.writeString("lastSortCost", "least_to_most");
    }

    /**
     * Rebuilds the cheque list; unlike the other tabs it keeps no total and calls no showSummary,
     * and removeAllViews drops any earlier summary.
     */
    void loadCheques() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        contentLayout.removeAllViews();
        visibleItems.clear();
        allItems.clear();
        searchEdit.setText("");
        searchEdit.setHint(R.string.search_in_cheques);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);

        MyRecyclerView recyclerView = new MyRecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new FinancialAdapter();
        recyclerView.setAdapter(adapter);

        contentLayout.addView(recyclerView);

        // Cheques not marked removed, newest id first.
        String sql = "select * from cheque WHERE remove = 0  order by id desc;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        FinancialItem item;
        Log.i("wqefrdqf3f3", "cursor = " + cursor.getCount());
        while (cursor.moveToNext()) {

            long chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            // Skips rows whose cheque_id reads as 0, and below, rows tied to a customer or seller
            // id that no longer exists; an id of 0 means no link and is kept.
            if (chequeId == 0) continue;

            long customerId = AppUtils.getLongColumn(cursor, "customer_id");
            if (customerId > 0 && !CustomerData.customerExists(customerId + "")) {
                continue;
            }

            long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
            if (sellerId > 0 && !SellerDb.sellerExists(sellerId + "")) {
                continue;
            }

            // Type 1 marks the cheque as incoming: the adapter colors it with the primary color
            // and, with a seller set, the title gets the assigned seller name.
            long type = AppUtils.getIntColumn(cursor, "type");

            item = new FinancialItem();
            long passStatus = AppUtils.getIntColumn(cursor, "is_passed");

            item.title = getString(R.string.payer) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "payer_name"));
            if (type == 1 && sellerId > 0)
                item.title += AppUtils.smallHtml(" (" + getString(R.string.assigned_to) + " : "
                        + SellerDb.getSellerName(sellerId) + ")");

            item.line2 = getString(R.string.reciver) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "receiver_name"));
            item.line3 = getString(R.string.amount) + " : " +
                    AppUtils.boldHtml(G.getNumberFormat().format(AppUtils.getDoubleColumn(cursor, "cheque_price")))
                    + " " + G.getCurrency();
            // The due date is shown as stored text; dateMillis holds whatever
            // AppUtils.parseDigitsLong makes of the same text, and the date sorts compare those
            // values.
            item.line4 = getString(R.string.due_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "due_date"));
            item.amount = AppUtils.getDoubleColumn(cursor, "cheque_price");
            item.dateMillis = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "due_date"));
            item.typeName = ActivityViewCheque.class.getSimpleName();
            item.itemId = chequeId;
            item.isIncoming = (type == 1);
            // Search text: info, cheque number and bank name.
            item.details = AppUtils.getStringColumn(cursor, "info") + " " +
                    AppUtils.getStringColumn(cursor, "cheque_number") + " " +
                    AppUtils.getStringColumn(cursor, "bank_name") + " " +
                    AppUtils.getStringColumn(cursor, "cheque_number");

            // is_passed values 2, 1 and 3 pick a status icon string; any other value leaves
            // statusIcon at 0, and the adapter then clears the icon text.
            if (passStatus == 2)
                item.statusIcon = R.string.tick;
            else if (passStatus == 1)
                item.statusIcon = R.string.pass_later2;
            else if (passStatus == 3)
                item.statusIcon = R.string.ic_not_passed;

            // The menu icon opens the cheque options sheet; a tap on the card opens the cheque
            // view.
            item.onClickListener = v -> this.onChequeItemClick(chequeId, v);
            visibleItems.add(item);
        }
        cursor.close();
        allItems.addAll(visibleItems);

        findViewById(R.id.fab).setOnClickListener(this::onAddChequeClick);

        // Unlike funds and accounts, every stored key has its own case; the default branch is only
        // reached by an unknown value.
        String sort = OptionStore.readString("lastSortCheque", "new_to_old");
        switch (sort) {
            case "new_to_old":
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o1.dateMillis, o2.dateMillis));
                break;
            case "most_to_least":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
            case "old_to_new":
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
                break;
            case "least_to_most":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
                break;
            default:
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
                break;
        }

        Log.i("wqefrdqf3f3", "arrayToShow = " + visibleItems.size());
        adapter.notifyDataSetChanged();

        AppUtils.applyFontsRecursive(recyclerView);

        // Spinner stays on while a ServerSync is running.
        if (!isLoading) {
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Opens the options sheet for the cheque id.
     */
    private void onChequeItemClick(long itemId, View v) {
        ActivityViewCheque.showOptionsSheet(this, itemId);
    }

    /**
     * Cheques have no count limit, so the editor always opens.
     */
    private void onAddChequeClick(View view) {
        returningFromEditor = true;
        Intent intent = new Intent(this, ActivityAddOrEditCheque.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the cost list and shows the sum of all cost prices.
     */
    void loadCosts() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        contentLayout.removeAllViews();
        visibleItems.clear();
        allItems.clear();
        searchEdit.setText("");
        searchEdit.setHint(R.string.search_in_costs);

        swipeRefresh.setRefreshing(true);

        // Reset here because the cost prices below add into it.
        total = 0;

        MyRecyclerView recyclerView = new MyRecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new FinancialAdapter();
        recyclerView.setAdapter(adapter);

        contentLayout.addView(recyclerView);

        // The query has no ORDER BY, so the rows come in whatever order the database returns
        // until the sort below.
        String sql = "select * from cost WHERE remove = 0 ";

        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        FinancialItem item;
        while (cursor.moveToNext()) {

            long id = AppUtils.getLongColumn(cursor, "cost_id");
            if (id == 0)
                continue;

            double price = AppUtils.getDoubleColumn(cursor, "price");
            // Every listed cost adds its price, so the summary is the sum of all rows shown.
            total = AppUtils.addDecimals(total, price);

            item = new FinancialItem();
            item.title = getString(R.string.cost_title) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "name"));
            item.line2 = getString(R.string.cost_price) + " : " +
                    AppUtils.boldHtml(G.getNumberFormat().format(price))
                    + " " + G.getCurrency();
            item.line3 = getString(R.string.from_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "from_date"));
            item.line4 = getString(R.string.to_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "to_date"));
            // dateMillis comes from from_date, or from add_date when from_date is empty, so every
            // cost still has a value for the date sorts.
            if (AppUtils.getStringColumn(cursor, "from_date").length() > 0)
                item.dateMillis = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "from_date"));
            else
                item.dateMillis = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "add_date"));
            item.amount = price;
            item.typeName = ActivityViewCost.class.getSimpleName();
            item.itemId = id;
            // Search text: info, the name of the fund or account paid from, and the price as Java
            // prints a double, so 1500 gives 1500.0 and the query 1500 matches it.
            item.details = AppUtils.getStringColumn(cursor, "info") + " " +
                    FundAccountHelper.getFundAccName(AppUtils.getLongColumn(cursor, "pay_from_id")) + " " +
                    price;

            item.onClickListener = v -> this.onCostItemClick(id, v);
            visibleItems.add(item);
        }
        cursor.close();
        allItems.addAll(visibleItems);

        showSummary(getString(R.string.cost_sum) +
                " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());

        findViewById(R.id.fab).setOnClickListener(this::onAddCostClick);

        // With no stored key the list is sorted newest first by dateMillis.
        String sort = OptionStore.readString("lastSortCost", "new_to_old");
        switch (sort) {
            case "new_to_old":
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
                break;
            case "most_to_least":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o2.amount, o1.amount));
                break;
            case "old_to_new":
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o1.dateMillis, o2.dateMillis));
                break;
            case "least_to_most":
                Collections.sort(visibleItems, (o1, o2) -> Double.compare(o1.amount, o2.amount));
                break;
            default:
                Collections.sort(visibleItems, (o1, o2) -> Long.compare(o2.dateMillis, o1.dateMillis));
                break;
        }

        adapter.notifyDataSetChanged();

        AppUtils.applyFontsRecursive(recyclerView);

        if (!isLoading) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Opens the cost options for the row's id.
     */
    private void onCostItemClick(long costId, View v) {

        ActivityViewCost.showCostOptions(this, costId);
    }

    /**
     * Costs have no count limit; the flag makes the next resume reload the list.
     */
    private void onAddCostClick(View view) {
        returningFromEditor = true;
        Intent intent = new Intent(this, ActivityAddOrEditCost.class);
        startActivity(intent);
    }

    /**
     * The summary is always a TextView at index 0 above the recycler; an existing one is removed
     * first, and empty text only removes it. Example: a second call replaces the first summary
     * instead of stacking two.
     */
    void showSummary(String text) {
        if (contentLayout.getChildCount() > 0 && contentLayout.getChildAt(0) instanceof TextView)
            contentLayout.removeViewAt(0);

        if (text.length() > 0) {
            TextView textView = AppUtils.createTextView(getActivity(), text, ContextCompat.getColor(getActivity(), R.color.textDark), getResources().getDimension(R.dimen._10sdp));
            textView.setGravity(Gravity.CENTER);
            contentLayout.addView(textView, 0);
        }
    }

    /**
     * Reads the static visibleItems directly, so every change to that list must be followed by
     * notifyDataSetChanged, as the load, sort and search code do.
     */
    public class FinancialAdapter extends RecyclerView.Adapter<FinancialAdapter.ItemHolder> {

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {

            final FinancialItem item = visibleItems.get(position);

            holder.payerText.setText(Html.fromHtml(item.title));
            holder.receiverText.setText(Html.fromHtml(item.line2));
            holder.priceText.setText(Html.fromHtml(item.line3));
            holder.dueDateText.setText(Html.fromHtml(item.line4));

            // Only cheques of type 1 set isIncoming; every cost, fund and account row gets the
            // attention color.
            if (item.isIncoming)
                holder.colorBar.setBackgroundColor(ContextCompat.getColor(ActivityFinancial.this, R.color.colorPrimary));
            else
                holder.colorBar.setBackgroundColor(ContextCompat.getColor(ActivityFinancial.this, R.color.colorAttention));


            // Cleared when statusIcon is 0 because holders are reused and could otherwise keep
            // another row's icon.
            if (item.statusIcon > 0)
                holder.colorBar.setText(getText(item.statusIcon));
            else
                holder.colorBar.setText("");


            // A card tap opens the detail screen; the menu icon runs the listener the load method
            // stored in the item.
            holder.card.setOnClickListener(view -> openItemDetail(item, view));

            holder.menuText.setOnClickListener(item.onClickListener);


        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(ActivityFinancial.this).
                    inflate(R.layout.cheque_view_single,
                            parent, false);
            return new ItemHolder(v);
        }

        @Override
        public int getItemCount() {
            // Filtered count while a search is active, so positions always index visibleItems.
            return visibleItems.size();
        }

        /**
         * Chooses the detail activity by comparing typeName with simple class names; cheques and
         * costs pass their own id extras, and funds and accounts both pass fund_acc_id. A typeName
         * matching none opens nothing.
         */
        private void openItemDetail(FinancialItem item, View v) {

            if (item.typeName.equals(ActivityViewCheque.class.getSimpleName())) {
                Intent intent = new Intent(ActivityFinancial.this, ActivityViewCheque.class);
                intent.putExtra("cheque_id", item.itemId);
                startActivity(intent);
            } else if (item.typeName.equals(ActivityViewCost.class.getSimpleName())) {
                Intent intent = new Intent(ActivityFinancial.this, ActivityViewCost.class);
                intent.putExtra("cost_id", item.itemId);
                startActivity(intent);
            } else if (item.typeName.equals(ActivityViewFund.class.getSimpleName())) {
                Intent intent = new Intent(ActivityFinancial.this, ActivityViewFund.class);
                intent.putExtra("fund_acc_id", item.itemId);
                startActivity(intent);
            } else if (item.typeName.equals(ActivityViewBankAccount.class.getSimpleName())) {
                Intent intent = new Intent(ActivityFinancial.this, ActivityViewBankAccount.class);
                intent.putExtra("fund_acc_id", item.itemId);
                startActivity(intent);
            }

        }

        /**
         * Finds the row views once; the menu icon is made visible for every row.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            TextView payerText, receiverText, priceText, dueDateText,
                    colorBar, menuText;

            CardView card;


            ItemHolder(View v) {
                super(v);

                card = v.findViewById(R.id.lytRoot);

                payerText = (TextView) v.findViewById(R.id.txtPayerName);
                receiverText = (TextView) v.findViewById(R.id.txtRecevierName);
                priceText = (TextView) v.findViewById(R.id.txtPrice);
                dueDateText = (TextView) v.findViewById(R.id.txtDueDate);
                colorBar = (TextView) v.findViewById(R.id.txtColor);
                menuText = (TextView) v.findViewById(R.id.txtMenu);
                menuText.setVisibility(View.VISIBLE);
                AppUtils.applyFontsRecursive(card);
            }
        }

    }

    public static class FinancialItem {

        public String title;
        String line2, line3, line4;
        String typeName;
        String details;
        public long itemId;
        double amount;
        long dateMillis;
        View.OnClickListener onClickListener;
        int statusIcon;
        boolean isIncoming;


    }

}
