/*
 * Shows the shop's customers in a scrollable list with their balances, and lets the user search,
 * sort and open actions for each customer. It also refreshes the data through a server sync when
 * the shop is premium and online. onResume calls loadCustomers, which checks the marketer view
 * permission and the storage permission, may start a sync, and then calls fillList with the sort
 * saved in preferences. fillList reads rows from the local database into allCustomers, works out
 * each debt, sorts when a sentinel sort was chosen, and copies the rows into visibleCustomers. The
 * adapter, the search box and the summary bar all read visibleCustomers, so every change to it is
 * followed by notifyDataSetChanged and updateSummary. Row taps, the long-press bottom sheet and
 * the sort dialog start other screens, passing the customer id and usually the name as extras.
 */
package old.adinapp.supermarket.customer.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import old.adinapp.supermarket.customer.buy.ActivityCustomerBuyList;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import old.adinapp.supermarket.customer.pay.ActivityCustomerPayList;
import old.adinapp.supermarket.report.ActivityBuyPayReport;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.account.AccountManager;

import app.main.PopupDialogs;
import app.main.SharePopup;
import app.main.PremiumStatus;
import app.main.MainDrawerActivity;

import permission.PermissionFlags;

import bottomsheet.BottomSheetBuilder;

import app.localdb.DatabaseSetup;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ShopDataSync;
import beltenor.ServerSync;

/**
 * Drawer screen whose onClick extends the base class handler. drawerLayout, used by the adapter to
 * close the right drawer, is not declared in this class.
 */
public class ActivityCustomerList extends MainDrawerActivity
{
    RecyclerView recyclerView;
    CustomerListAdapter adapter;
    EditText searchEdit;
    SwipeRefreshLayout swipeLayout;
    TextView emptyText;
    ImageView emptyImage;
    LinearLayout emptyLayout;
    /**
     * Stays true until the first window focus, so the country notice check runs once per activity
     * instance.
     */
    boolean firstFocus;
    /**
     * Holds every row read by the last fillList that the marketer permission allowed. Search and
     * the in-memory sorts work from this list, so it must be rebuilt before visibleCustomers is
     * filtered.
     */
    ArrayList<CustomerRow> allCustomers = new ArrayList<>();
    /**
     * Holds the rows the adapter shows: a subset of allCustomers in the same order. getItemCount
     * and updateSummary read it, so each change must be followed by notifyDataSetChanged.
     */
    ArrayList<CustomerRow> visibleCustomers = new ArrayList<>();
    /**
     * Static flag read by loadCustomers, which skips the reload when it is false. onViewClick
     * clears it before opening a customer, and onResume sets it back to true after its
     * loadCustomers call, so returning from that screen skips exactly one reload.
     */
    public static boolean shouldRefresh;
    /**
     * Holds the current search text. onBindViewHolder uses it to highlight names, and an empty
     * string means no filter.
     */
    String searchQuery = "";
    /**
     * Set by fillList while it handles the "lastBuy" sentinel. When true, the adapter appends the
     * last purchase line to each row.
     */
    boolean lastBuyMode = false;
    /**
     * True while a ServerSync started by loadCustomers is running. fillList then leaves the
     * refresh spinner on, and onRefreshFinished clears the flag.
     */
    boolean loading;

    private void sendSms(final CustomerRow customer, View v)
    {
        // The customer id is passed to the share popup as text together with the fixed mode value
        // 1.
        new SharePopup(this).showCustomerDebtPopup(customer.id + "", 1);
    }

    private void openEditCustomer(final CustomerRow customer, View v)
    {
        // Edit mode is requested through the editMode extra; the id and name use the same keys as
        // the other screens opened from here.
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomer.class);
        intent.putExtra("editMode", true);
        intent.putExtra("customer_id", customer.id);
        intent.putExtra("customer_name", customer.name);
        startActivity(intent);
    }

    private void openPayList(final CustomerRow customer, View v)
    {
        Intent intent = new Intent(getActivity(), ActivityCustomerPayList.class);
        intent.putExtra("customer_id", customer.id);
        intent.putExtra("customer_name", customer.name);
        startActivity(intent);
    }

    private void openBuyList(final CustomerRow customer, View v)
    {
        Intent intent = new Intent(this, ActivityCustomerBuyList.class);
        intent.putExtra("customer_id", customer.id);
        intent.putExtra("customer_name", customer.name);
        startActivity(intent);
    }

    /**
     * createTable is called before the report screen starts, as in the other buy and pay entry
     * points here. The sheet is dismissed only after the activity is started.
     */
    private void openBuyPayReport(final CustomerRow customer, BottomSheetBuilder dialog, View v)
    {
        CustomerBuyDao.createTable();
        Intent intent = new Intent(this, ActivityBuyPayReport.class);
        intent.putExtra("customer_id", customer.id);
        startActivity(intent);
        dialog.dismiss();
    }

    private void openBackFromSale(final CustomerRow customer, BottomSheetBuilder dialog, View v)
    {
        Intent intent = new Intent(this, ActivityBackFromSale.class);
        intent.putExtra("customer_id", customer.id);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Builds the long-press bottom sheet for one customer: it shows the stored photo if there is
     * one, wires each action row to a helper here, and opens with 200 ms decelerating animations
     * in and out. Only the delete, report and back-from-sale actions receive the builder, so only
     * they dismiss the sheet themselves.
     */
    private void showCustomerMenu(final CustomerRow customer)
    {
        final BottomSheetBuilder builder = new BottomSheetBuilder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.customers_sheet, null);
        CircleImageView imgFab = (CircleImageView) view.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) view.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        // The photo path is the customer directory plus "customer_<id>.jpg". When no file exists
        // the image is set to null, so no picture is shown.
        File file = new File(G.getCustomerDir() + "customer_" + customer.id + ".jpg");
        if (file.exists())
        {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imgFab.setImageBitmap(myBitmap);
        } else
        {
            imgFab.setImageBitmap(null);
        }
        view.findViewById(R.id.lyt_add_to_cart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addToCart(customer, v);
            }
        });
        view.findViewById(R.id.lyt_new_pay).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openNewPay(customer, v);
            }
        });
        view.findViewById(R.id.lyt_delet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDeleteRequest(customer, builder, v);
            }
        });
        view.findViewById(R.id.lyt_phone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callCustomer(customer, v);
            }
        });
        view.findViewById(R.id.lyt_sms).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendSms(customer, v);
            }
        });
        view.findViewById(R.id.lyt_edit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEditCustomer(customer, v);
            }
        });
        view.findViewById(R.id.lyt_pay).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPayList(customer, v);
            }
        });
        view.findViewById(R.id.lyt_all_buyes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openBuyList(customer, v);
            }
        });
        // The report row is forced visible and the back-from-sale row forced gone here, whatever
        // the layout declares.
        view.findViewById(R.id.lyt_buy_pay_report).setVisibility(View.VISIBLE);
        view.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openBuyPayReport(customer, builder, v);
            }
        });
        view.findViewById(R.id.lyt_back_from_sell).setVisibility(View.GONE);
        view.findViewById(R.id.lyt_back_from_sell).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openBackFromSale(customer, builder, v);
            }
        });
        builder.setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        // Fonts are applied after the sheet is shown, to the inflated view and all its children.
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    private void callCustomer(CustomerRow customer, View v)
    {
        // The stored phone text is handed over unchanged; no check for an empty number is made
        // here.
        AppUtils.dialPhone(getActivity(), customer.phone);
    }

    /**
     * Marketers need the EDIT_CUSTOMER permission to delete. A marketer whose state is DENIED gets
     * a toast and the sheet stays open; anyone else gets the confirmation dialog and the sheet
     * closes.
     */
    private void onDeleteRequest(final CustomerRow customer, BottomSheetBuilder dialog, View v)
    {
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.EDIT_CUSTOMER) == PermissionFlags.DENIED)
        {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        showDeleteDialog(customer);
        dialog.dismiss();
    }

    /**
     * Comparator for the "mostDebit" sort. Its arguments go to Double.compare in reverse, so
     * larger debts come first. Example: with first 120 and second 480, Double.compare(480, 120) is
     * positive, which puts 480 ahead.
     */
    private static int compareByDebt(CustomerRow first, CustomerRow second)
    {
        return Double.compare(second.debt, first.debt);
    }

    /**
     * Uses the same reversed order for the "lastBuy" sort, so the newest parsed purchase time
     * comes first. Customers with no purchase keep lastBuyTime 0 and sort to the end.
     */
    private static int compareByLastBuy(CustomerRow first, CustomerRow second)
    {
        return Long.compare(second.lastBuyTime, first.lastBuyTime);
    }

    /**
     * Opens the new-purchase screen. When the storage check returns false, nothing opens.
     */
    private void addToCart(CustomerRow customer, View v)
    {
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
            return;
        CustomerBuyDao.createTable();
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerBuy.class);
        intent.putExtra("customer_id", customer.id);
        intent.putExtra("customer_name", customer.name);
        startActivity(intent);
    }

    /**
     * Follows the same steps as addToCart but opens the new-payment screen.
     */
    private void openNewPay(CustomerRow customer, View v)
    {
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
            return;
        CustomerBuyDao.createTable();
        Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerPay.class);
        intent.putExtra("customer_id", customer.id);
        intent.putExtra("customer_name", customer.name);
        startActivity(intent);
    }

    /**
     * Reload entry point, called from onResume and from pull-to-refresh. First the premium status
     * is checked and checkPermission is registered as its callback. Then the marketer view
     * permission and the storage permission are checked. The list is filled only after both checks
     * pass.
     */
    void loadCustomers()
    {
        // This skips the reload once after returning from ActivityViewCustomer, because
        // onViewClick cleared the flag.
        if (!shouldRefresh)
            return;
        PremiumStatus.checkPremium(false, this);
        PremiumStatus.setCallback(() -> checkPermission());
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.DENIED)
        {
            // A marketer denied VIEW_CUSTOMER returns here before any database read.
            // checkPermission is what clears the lists in this case.
            updateEmptyState();
            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);
            return;
        }
        // When storage permission is missing, this stops the spinner and returns early, and the
        // list is not filled here. onRequestPermissionsResult fills it once the permission is
        // granted.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
        {
            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);
            return;
        }
        // A server sync is tried only when the network is up, the shop is premium on the server
        // and the user is logged in. Otherwise the local database is shown at once and the spinner
        // stops.
        if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) &&
                AccountManager.isLoggedIn())
        {
            if (swipeLayout != null)
                swipeLayout.setRefreshing(true);
            // When a sync is already running, no second one starts. Instead ShopDataSync.listener
            // is set so the list is filled again when that sync reports back, and the spinner
            // stops now.
            if (!ServerSync.syncing)
            {
                serverSync = new ServerSync();
                loading = true;
                // When the new sync completes it runs syncCustomers. loading stays true until
                // onRefreshFinished.
                serverSync.setListener(() -> syncCustomers()).startSync();
            } else
            {
                ShopDataSync.listener = success -> onSyncFinished(success);
                loading = false;
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
            }
            // The local rows are shown right away in both branches, so data is visible while the
            // sync runs; the sync callbacks refill the list later.
            fillList(getSavedQuery());
        } else
        {
            fillList(getSavedQuery());
            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Second stage, run after ServerSync finishes. It starts ShopDataSync with this activity and
     * false, and routes its callback to onRefreshFinished.
     */
    private void syncCustomers()
    {
        new ShopDataSync().setCallback(userAction -> onRefreshFinished(userAction)).startSync(this, false);
    }

    /**
     * Always stops the spinner and clears loading, but refills the list only when the callback
     * reports true.
     */
    private void onRefreshFinished(boolean userAction)
    {
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
        loading = false;
        if(userAction)
        fillList(getSavedQuery());
    }

    /**
     * Used when joining a sync that was already running. Unlike onRefreshFinished, it leaves the
     * spinner and the loading flag untouched.
     */
    private void onSyncFinished(boolean userAction)
    {
        if(userAction)
        fillList(getSavedQuery());
    }

    /**
     * Rebuilds allCustomers and visibleCustomers from the database. q is either raw SQL or one of
     * the sentinels "lastBuy" and "mostDebit". The sentinels read every non-removed customer and
     * sort in memory after the loop, while SQL queries keep the order the query returns.
     */
    void fillList(final String q)
    {
        allCustomers.clear();
        visibleCustomers.clear();
        // The spinner turns on for the rebuild and turns off at the end only when no sync is
        // loading.
        swipeLayout.setRefreshing(true);
        // The add button is shown again with any fade animation cleared, since scrolling may have
        // hidden it.
        findViewById(R.id.fab).clearAnimation();
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        // This user name is compared with each row's insert_by_user column for the OWN permission
        // level.
        String myUserName = AccountManager.getUserName(getActivity());
        Cursor c;
        if (q.equals("lastBuy") || q.equals("mostDebit"))
            c = G.getDatabase().rawQuery("SELECT * FROM  customer WHERE remove = 0;", null);
        else
            c = G.getDatabase().rawQuery(q, null);
        // Ids of customers who have cheques are fetched once before the loop, so customers without
        // cheques skip the per-row pending-cheque query.
        ArrayList<Long> chequesCustomerIdsWithCheque = ChequeDao.getAllCustomerIds();
        long startTime = System.currentTimeMillis();
        // Marketer status is read once before the loop; the permission state itself is read again
        // for each row below.
        boolean isMarketer = AccountManager.isMarketer(getActivity());
        while (c.moveToNext())
        {
            CustomerRow customer = new CustomerRow();
            customer.id = AppUtils.getLongColumn(c, "customer_id");
            // Rows with id 0 are skipped, so they never appear in the list or count in the totals.
            if (customer.id == 0)
                continue;
            customer.connectToSeller = AppUtils.getLongColumn(c, "connect_to_seller");
            customer.name = AppUtils.getStringColumn(c, "name");
            customer.address = AppUtils.getStringColumn(c, "address");
            customer.phone = AppUtils.getStringColumn(c, "phone");
            customer.buyTotal = AppUtils.getDoubleColumn(c, "buy");
            customer.payTotal = AppUtils.getDoubleColumn(c, "pay");
            customer.offsTotal = AppUtils.getDoubleColumn(c, "offs");
            customer.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            // Debt is buy minus pay minus offs. Pending cheques are also subtracted when the
            // customer has any, or always when connect_to_seller is above zero, in which case the
            // linked seller's cheque-adjusted balance is subtracted too. Example with no cheques
            // and no link: buy 1000, pay 300, offs 50 gives 650. The adapter shows a negative
            // result as a customer_request amount.
            if(customer.connectToSeller>0)
                customer.debt = AppUtils.addFiveDecimals(customer.buyTotal, -customer.payTotal, -customer.offsTotal,
                        -ChequeDao.getPendingSumForCustomer(customer.id + ""),
                        -SellerDb.getChequeAdjustedBalance(customer.connectToSeller));
            else if (chequesCustomerIdsWithCheque.contains(customer.id))
                customer.debt = AppUtils.addFourDecimals(customer.buyTotal, -customer.payTotal, -customer.offsTotal, -ChequeDao.getPendingSumForCustomer(customer.id + ""));
            else
                customer.debt = AppUtils.addThreeDecimals(customer.buyTotal, -customer.payTotal, -customer.offsTotal);

            // A marketer with GRANTED sees every row. With OWN they see only rows whose
            // insert_by_user equals their own user name. With any other level they see nothing.
            // Non-marketers see every row.
            if (isMarketer)
            {
                // Rows dropped by this check still get their debt computed and, in lastBuy mode,
                // their purchases scanned below.
                if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.GRANTED)
                    allCustomers.add(customer);
                else if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.OWN &&
                        myUserName.equals(AppUtils.getStringColumn(c, "insert_by_user")))
                    allCustomers.add(customer);
            } else
                allCustomers.add(customer);
            // For the "lastBuy" sentinel, each customer's non-removed purchases are scanned in a
            // separate query to find the latest one; any other query switches lastBuyMode off.
            // Because the flag is set inside the loop, a query that returns no rows leaves it as
            // it was.
            if (q.equals("lastBuy"))
            {
                lastBuyMode = true;
                Cursor l = G.getDatabase().rawQuery("SELECT customer_buy_date , customer_buy_time FROM  customer_buy WHERE remove = 0 AND customer_id = " + customer.id, null);
                while (l.moveToNext())
                {
                    String lastBuyDateText = AppUtils.getStringColumn(l, "customer_buy_date");
                    String lastBuyTimeText = AppUtils.getStringColumn(l, "customer_buy_time");
                    // The date text and time text are joined date first before parsing, so the
                    // date digits lead the resulting number.
                    long lastBuyTime = AppUtils.parseDigitsOnlyLong(lastBuyDateText + lastBuyTimeText);
                    // The comparison is strictly greater, so among equal times the first row read
                    // keeps its text. lastBuyText stays "-" for a customer with no purchases, and
                    // the display text puts the time before the date.
                    if (lastBuyTime > customer.lastBuyTime)
                    {
                        customer.lastBuyTime = lastBuyTime;
                        customer.lastBuyText = lastBuyTimeText + " - " + lastBuyDateText;
                    }
                }
                l.close();
            }else
                lastBuyMode = false;
        }
        // Only the outer cursor is closed here; each per-customer purchase cursor is closed inside
        // the loop.
        c.close();
        Log.i("eqwfewfwefwe", "time = " + (System.currentTimeMillis() - startTime));
        // Sorting applies to allCustomers, so a later search rebuilds the visible list from it in
        // the same order.
        // compareByDebt swaps its arguments, so the largest debt comes first.
        if (q.equals("mostDebit"))
            Collections.sort(allCustomers, (p1, p2) -> compareByDebt(p1, p2));
        if (q.equals("lastBuy"))
            Collections.sort(allCustomers, (p1, p2) -> compareByLastBuy(p1, p2));
        // visibleCustomers starts as a full copy of allCustomers; a non-empty search box narrows
        // it further down.
        visibleCustomers.addAll(allCustomers);

        adapter.notifyDataSetChanged();
        updateSummary();
        // First-visit hint: when nothing is shown and the customer_list_spotlight preference is
        // still true, the keyboard is hidden and the add-button spotlight runs 500 ms later.
        // showAddCustomerSpotlight then sets the preference to false, so the hint runs once.
        if(visibleCustomers.size()==0 && G.getPrefs().getBoolean("customer_list_spotlight", true))
        {
            AppUtils.hideKeyboard(this);
            new Handler().postDelayed(() -> showAddCustomerSpotlight(), 500);
        }
        // the backup popup waits until the spotlight tours have been shown
        if (!G.getPrefs().getBoolean("customer_buy_pay_spotlight", true) &&
                (visibleCustomers.size() != 0 || !G.getPrefs().getBoolean("customer_list_spotlight", true)))
        {
            PopupDialogs.showBackupPopup(this);
        }
        // If search text is already present, the visible list is filtered again here. This filter
        // matches the text watcher, which ignores case for names and also checks address and phone.
        if (searchEdit.getText().toString().length() > 0)
        {
            // searchQuery is refreshed from the box so the adapter's highlighting matches this
            // filter.
            searchQuery = searchEdit.getText().toString();
            visibleCustomers.clear();
            for (CustomerRow customer : allCustomers)
            {
                if (customer.name.toLowerCase().contains(searchQuery.toLowerCase()) ||
                        customer.address.contains(searchQuery) || customer.phone.contains(searchQuery))
                    visibleCustomers.add(customer);
            }
            adapter.notifyDataSetChanged();
            updateSummary();
        }
        // The empty state is updated after any filtering, so a search with no matches also shows
        // the empty panel.
        updateEmptyState();
        PopupDialogs.showJoinUsPopup(this);
        // While a sync started by loadCustomers is in progress the spinner stays on;
        // onRefreshFinished turns it off.
        if(!loading)
            swipeLayout.setRefreshing(false);
    }

    /**
     * The saved sort is stored under this class's name and is either full SQL or a sentinel. The
     * default lists non-removed customers with the highest id first.
     */
    String getSavedQuery()
    {
        return G.getPrefs().getString(this.getClass().getName(),
                "select * from customer WHERE remove = 0 order by id desc ;");
    }

    /**
     * Called from onCreate and as the PremiumStatus callback. For a marketer denied VIEW_CUSTOMER
     * it empties both lists and sets the no-permission text; in every other case it changes
     * nothing.
     */
    void checkPermission()
    {
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER) == PermissionFlags.DENIED)
        {
            allCustomers.clear();
            visibleCustomers.clear();
            emptyText.setText(R.string.no_permission);
            adapter.notifyDataSetChanged();
            updateSummary();
        }
    }

    /**
     * When rows exist, the empty panel hides and the list shows. When there are none, the empty
     * panel shows the default image and text, replacing any text set earlier, and the list's
     * visibility is left as it was.
     */
    void updateEmptyState()
    {
        if (visibleCustomers.size() > 0)
        {
            emptyLayout.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
        } else
        {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyImage.setImageResource(R.drawable.circle_customer);
            emptyText.setText(R.string.customer_list_empty);
        }
    }

    /**
     * Stores SQL or a sentinel under the key getSavedQuery reads, so the chosen sort is used on
     * later loads.
     */
    void saveSortQuery(String sql)
    {
        G.getPrefs().edit().putString(this.getClass().getName(), sql).apply();
    }

    /**
     * Fills the status bar with the total debt and the count of visibleCustomers, so a search also
     * narrows the totals. The bar is hidden when the showStatusBar preference is false or no rows
     * are visible. Example: visible debts of 650 and -100 show a total of 550.
     */
    void updateSummary()
    {
        if (!G.getPrefs().getBoolean("showStatusBar", true))
        {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
            return;
        }
        TextView txtInfo = findViewById(R.id.txtInfo);
        TextView txtInfo2 = findViewById(R.id.txtInfo2);
        double sum = 0;
        for (CustomerRow customer : visibleCustomers)
        {
            sum += customer.debt;
        }
        Animation showAni = AnimationUtils.loadAnimation(getActivity(), R.anim.apear);
        long howMachCustomers = visibleCustomers.size();
        if (howMachCustomers == 0)
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
        else
            findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
        txtInfo.setText(Html.fromHtml(getString(R.string.customers_debt) + " " +
                AppUtils.formatMoneyHtml(sum) + " " + G.getCurrency()));
        txtInfo2.setText(Html.fromHtml(getString(R.string.customers_count) + " " +
                AppUtils.boldHtml(howMachCustomers + "") + " " + getString(R.string.person)));
        // Both texts replay the appear animation on every update.
        txtInfo.startAnimation(showAni);
        txtInfo2.startAnimation(showAni);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();
        // Non-premium users are limited: once allCustomers holds 5 or more rows and neither local
        // nor server premium is set, the purchase popup opens instead of the add screen. Example:
        // with 4 customers the add screen opens; with 5 the popup shows. allCustomers counts only
        // the rows this user may view.
        if (id == R.id.fab)
        {
            if (allCustomers.size() >= 5
                    && !PremiumStatus.isPremiumLocal(getActivity()) && !PremiumStatus.isPremiumServer(getActivity()))
                PopupDialogs.showBuyPopup(this);
            else if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
                startActivity(new Intent(this, ActivityAddOrEditCustomer.class));
        }
    }

    /**
     * Shows the sort picker after a storage check. The dialog is shown only if the activity is not
     * finishing, and its five choices are added to lytAll in code.
     */
    void showSortDialog()
    {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup_sort_empty, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        TextView txtTitle = (TextView) view.findViewById(R.id.txtFab);
        txtTitle.setText(getText(R.string.sort));
        LinearLayout lytAll = (LinearLayout) view.findViewById(R.id.lytAll);
        View lytMostDebit = AppUtils.addBottomSheetItem(getActivity(), lytAll, getString(R.string.most_debt),
                getString(R.string.sort_by_price));
        View lytAlphabet = AppUtils.addBottomSheetItem(getActivity(), lytAll, getString(R.string.alphabet),
                getString(R.string.sort_by_alphabet));
        View lytOldest = AppUtils.addBottomSheetItem(getActivity(), lytAll, getString(R.string.oldest_customer),
                getString(R.string.sort_by_time));
        View lytNewest = AppUtils.addBottomSheetItem(getActivity(), lytAll, getString(R.string.newest_customer),
                getString(R.string.sort_by_time2));
        View lytLastBuy = AppUtils.addBottomSheetItem(getActivity(), lytAll, getString(R.string.newest_buy),
                getString(R.string.full_cart));
        // The two sentinel choices fill the list before saving, while the SQL choices save first;
        // either way, the list and the saved sort end up with the same value.
        lytMostDebit.setOnClickListener(v -> sortByMostDebit(dialog, v));
        lytAlphabet.setOnClickListener(v -> sortByName(dialog, v));
        lytOldest.setOnClickListener(v -> sortByOldest(dialog, v));
        lytNewest.setOnClickListener(v -> sortByNewest(dialog, v));
        lytLastBuy.setOnClickListener(v -> sortByLastBuy(dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    private void sortByMostDebit(Dialog dialog, View v)
    {
        fillList("mostDebit");
        saveSortQuery("mostDebit");
        dialog.dismiss();
    }

    /**
     * The name sort is done in SQL with ORDER BY name asc, so it follows SQLite's default text
     * comparison rather than any ordering in Java.
     */
    private void sortByName(Dialog dialog, View v)
    {
        saveSortQuery("SELECT * FROM customer WHERE remove = 0 ORDER BY name asc;");
        fillList("SELECT * FROM customer WHERE remove = 0 ORDER BY name asc;");
        dialog.dismiss();
    }

    private void sortByOldest(Dialog dialog, View v)
    {
        saveSortQuery("SELECT * FROM customer WHERE remove = 0 ORDER BY id asc;");
        fillList("SELECT * FROM customer WHERE remove = 0 ORDER BY id asc;");
        dialog.dismiss();
    }

    private void sortByNewest(Dialog dialog, View v)
    {
        saveSortQuery("SELECT * FROM customer WHERE remove = 0 ORDER BY id desc;");
        fillList("SELECT * FROM customer WHERE remove = 0 ORDER BY id desc;");
        dialog.dismiss();
    }

    private void sortByLastBuy(Dialog dialog, View v)
    {
        fillList("lastBuy");
        saveSortQuery("lastBuy");
        dialog.dismiss();
    }

    /**
     * Points the spotlight at the add button with the no-customer texts, then turns off
     * customer_list_spotlight so fillList does not schedule it again.
     */
    private void showAddCustomerSpotlight()
    {
        ArrayList<AppUtils.SpotItem> items = new ArrayList<>();
        items.add(new AppUtils.SpotItem(findViewById(R.id.fab),
                getText(R.string.no_customer_title).toString(),
                getText(R.string.no_customer_desc).toString()));
        AppUtils.showSpots(this, items);
        G.getPrefs().edit().putBoolean("customer_list_spotlight", false).apply();
    }

    /**
     * Confirmation dialog for deletion, titled with the red delete label followed by the
     * customer's name. Yes deletes; No or a touch outside only dismisses.
     */
    void showDeleteDialog(final CustomerRow customer)
    {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The views are wired whether or not the dialog was shown.
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);
        txtTitle.setText(Html.fromHtml(AppUtils.redHtml(getString(R.string.delet_customer_title)) + " : " + customer.name));
        txtDesc.setText(getString(R.string.delet_customer_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));
        txtYes.setOnClickListener(v -> deleteCustomer(customer, dialog, v));
        txtNo.setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Removes the customer through CustomerData with the flag true and updates the lists and
     * totals at once. It then dismisses the dialog and rebuilds everything from the database with
     * the saved sort.
     */
    private void deleteCustomer(final CustomerRow customer, Dialog dialog, View v)
    {
        CustomerData.removeCustomer(customer.id + "", true);
        AppUtils.showToast(getString(R.string.customer_removed));
        allCustomers.remove(customer);
        visibleCustomers.remove(customer);
        adapter.notifyDataSetChanged();
        updateSummary();
        updateEmptyState();
        dialog.dismiss();
        fillList(getSavedQuery());
    }

    private static void dismissDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    /**
     * Adapter over the activity's visibleCustomers. It keeps no list of its own, so the activity
     * must call notifyDataSetChanged after every change to that list.
     */
    public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.CustomerViewHolder>
    {
        @Override
        public void onBindViewHolder(CustomerViewHolder viewHolder, int i)
        {
            // The position indexes visibleCustomers directly, so that list must not change without
            // a matching notify.
            final CustomerRow customer = visibleCustomers.get(i);
            if (searchQuery.length() == 0)
                viewHolder.nameText.setText(customer.name);
            else
            {
                // Pattern.quote and quoteReplacement make the typed text and the styled markup
                // literal, so characters such as a dot or a dollar sign are not read as regex
                // syntax. Only the first occurrence is styled.
                if (customer.name.toLowerCase().contains(searchQuery.toLowerCase()))
                    viewHolder.nameText.setText(Html.fromHtml(customer.name.replaceFirst(
                            Pattern.quote(searchQuery),
                            Matcher.quoteReplacement(AppUtils.styleHtml(searchQuery, false, true)))));
                else viewHolder.nameText.setText(customer.name);
            }
            String lastBuyString = "";
            // In lastBuy mode a doubly shrunk second line with the last purchase text is appended
            // to the balance.
            if (lastBuyMode)
                lastBuyString = "<br>" + AppUtils.smallHtml(AppUtils.smallHtml(getString(R.string.last_customer_buy) +
                        " : " + customer.lastBuyText));
            // A negative debt shows its absolute value in red under the customer_request label;
            // zero or above shows in bold under customer_all_debt. Example: a debt of -250 shows
            // 250 in red.
            if (customer.debt < 0)
            {
                String debitTxt = getString(R.string.customer_request) + ": " +
                        AppUtils.redHtml(G.getNumberFormat().format(-customer.debt)) + " " +
                        G.getCurrency() + lastBuyString;
                viewHolder.debitText.setText(Html.fromHtml(debitTxt));
            } else
            {
                String debitTxt = getString(R.string.customer_all_debt) + ": " +
                        AppUtils.boldHtml(G.getNumberFormat().format(customer.debt)) +
                        " " + G.getCurrency() + lastBuyString;
                viewHolder.debitText.setText(Html.fromHtml(debitTxt));
            }
            // The image and placeholder text are reset before loading, so a reused holder does not
            // keep the previous customer's picture.
            viewHolder.image.setImageBitmap(null);
            viewHolder.imageText.setText(getText(R.string.user));
            // The loader gets the key "customer_<id>" and lastEditDate along with the target view.
            new ImageLoader().loadImage(getActivity(), "customer_" + customer.id, viewHolder.image, customer.lastEditDate);
            // Handlers are set again on every bind because holders are reused for other customers.
            viewHolder.addToCartButton.setOnClickListener(v -> onBuyClick(customer, v));
            viewHolder.payButton.setOnClickListener(v -> onPayClick(customer, v));
            viewHolder.root.setOnClickListener(v -> onViewClick(customer, v));
            viewHolder.menuButton.setOnClickListener(v -> onMenuClick(customer, v));
            viewHolder.root.setOnLongClickListener(v -> onMenuLongClick(customer, v));
            // The buy and pay tour is tied to row 0 and runs while customer_buy_pay_spotlight is
            // still true. The right drawer is closed and the keyboard hidden so they do not cover
            // the highlighted buttons, and the tour starts 500 ms later.
            if (i == 0 && G.getPrefs().getBoolean("customer_buy_pay_spotlight", true))
            {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                AppUtils.hideKeyboard(getActivity());
                new Handler().postDelayed(() -> showSpotlight(viewHolder), 500);
            }
        }

        /**
         * Long press and the menu button open the same bottom sheet. Returning true consumes the
         * long press, so a normal click does not fire as well.
         */
        private boolean onMenuLongClick(CustomerRow customerRow, View v)
        {
            showCustomerMenu(customerRow);
            return true;
        }

        private void onMenuClick(CustomerRow customerRow, View v)
        {
            showCustomerMenu(customerRow);
        }

        /**
         * Opens the detail screen and clears shouldRefresh, so the next onResume skips
         * loadCustomers once.
         */
        private void onViewClick(CustomerRow customerRow, View v)
        {
            Intent intent = new Intent(getActivity(), ActivityViewCustomer.class);
            intent.putExtra("customer_id", customerRow.id);
            startActivity(intent);
            shouldRefresh = false;
        }

        @Override
        public CustomerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            // Rows are inflated with the RecyclerView as parent but not attached, as RecyclerView
            // requires.
            View itemView = LayoutInflater.from(ActivityCustomerList.this).
                    inflate(R.layout.customer_single, viewGroup, false);
            CustomerViewHolder customerViewHolder = new CustomerViewHolder(itemView);
            return customerViewHolder;
        }

        @Override
        public int getItemCount()
        {
            // The count follows visibleCustomers, so only the filtered rows are shown.
            return visibleCustomers.size();
        }

        /**
         * Row-level twin of openNewPay: a storage check, then createTable, then the new-payment
         * screen.
         */
        private void onPayClick(CustomerRow customerRow, View v)
        {
            if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
                return;
            CustomerBuyDao.createTable();
            Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerPay.class);
            intent.putExtra("customer_id", customerRow.id);
            intent.putExtra("customer_name", customerRow.name);
            startActivity(intent);
        }

        /**
         * Row-level twin of addToCart, opening the new-purchase screen after the same checks.
         */
        private void onBuyClick(CustomerRow customerRow, View v)
        {
            if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
                return;
            CustomerBuyDao.createTable();
            Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_id", customerRow.id);
            intent.putExtra("customer_name", customerRow.name);
            startActivity(intent);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Caches the row's views once per holder; fonts are applied at creation rather than on
         * each bind.
         */
        class CustomerViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout root;
            TextView nameText;
            TextView debitText;
            LinearLayout addToCartButton;
            LinearLayout payButton;
            CircleImageView image;
            TextView imageText;
            TextView menuButton;

            CustomerViewHolder(View itemView)
            {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                nameText = (TextView) itemView.findViewById(R.id.txtName);
                debitText = (TextView) itemView.findViewById(R.id.txtDebit);
                addToCartButton = itemView.findViewById(R.id.txtAddToCart);
                payButton = itemView.findViewById(R.id.txtPay);
                image = (CircleImageView) itemView.findViewById(R.id.img);
                imageText = (TextView) itemView.findViewById(R.id.txtImg);
                menuButton = itemView.findViewById(R.id.txtMenu);
                AppUtils.applyFontsRecursive(root);
            }
        }

        /**
         * Builds a two-step tour over the row's buy and pay buttons, then sets
         * customer_buy_pay_spotlight to false so later binds of row 0 skip it.
         */
        private void showSpotlight(CustomerViewHolder viewHolder)
        {
            ArrayList<AppUtils.SpotItem> items = new ArrayList<>();
            items.add(new AppUtils.SpotItem(viewHolder.addToCartButton,
                    getText(R.string.spot_light_customer_add_buy_title).toString(),
                    getText(R.string.spot_light_customer_add_buy_desc).toString()));
            items.add(new AppUtils.SpotItem(viewHolder.payButton,
                    getText(R.string.spot_light_customer_add_pay_title).toString(),
                    getText(R.string.spot_light_customer_add_pay_desc).toString()));
            AppUtils.showSpots(getActivity(), items);
            G.getPrefs().edit().putBoolean("customer_buy_pay_spotlight", false).apply();
        }
    }

    /**
     * Row model filled by fillList. debt is derived from the totals, lastBuyTime and lastBuyText
     * are filled only in lastBuy mode, and a connectToSeller value above zero brings a seller's
     * balance into the debt.
     */
    static class CustomerRow
    {
        String name;
        String address;
        String phone;
        long id;
        double buyTotal;
        double payTotal;
        double offsTotal;
        double debt;
        long lastBuyTime;
        /**
         * This "-" is what a customer with no purchases shows in lastBuy mode.
         */
        String lastBuyText = "-";
        long lastEditDate;
        long connectToSeller;
    }

    /**
     * Wires the views, adapter, search box, sort button, scroll-driven add button and
     * pull-to-refresh. The list is not filled here; onResume's loadCustomers does that, after
     * shouldRefresh is set to true below.
     */
    @Override
    @RequiresApi(api = 19)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        findViewById(R.id.lytLogIn).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        emptyText = (TextView) findViewById(R.id.txtNoItem);
        emptyImage = (ImageView) findViewById(R.id.imgNoItem);
        emptyLayout = (LinearLayout) findViewById(R.id.lytNoItem);
        searchEdit.setHint(getString(R.string.search_in_customers));
        firstFocus = true;
        shouldRefresh = true;
        TextView txtFab = (TextView) findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.add_user));
        Glide.get(getActivity()).clearMemory();
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new CustomerListAdapter();
        recyclerView.setAdapter(adapter);
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }

            // Filters on each edit. An empty box restores every row; otherwise name matches ignore
            // case, while address and phone must contain the text as typed. The list is cleared
            // and notified before refilling, then notified again with the result.
            @Override
            public void afterTextChanged(Editable s)
            {
                searchQuery = searchEdit.getText().toString();
                if (searchQuery.length() == 0)
                {
                    visibleCustomers.clear();
                    visibleCustomers.addAll(allCustomers);
                    adapter.notifyDataSetChanged();
                    updateSummary();
                } else
                {
                    visibleCustomers.clear();
                    adapter.notifyDataSetChanged();
                    for (CustomerRow customerRow : allCustomers)
                        if (customerRow.name.toLowerCase().contains(searchQuery.toLowerCase()) ||
                                customerRow.address.contains(searchQuery) || customerRow.phone.contains(searchQuery))
                            visibleCustomers.add(customerRow);
                    adapter.notifyDataSetChanged();
                    updateSummary();
                }
            }
        });
        TextView txtSort = (TextView) findViewById(R.id.txtSort);
        txtSort.setVisibility(View.VISIBLE);
        txtSort.setOnClickListener(v -> onSortClick(v));
        final CardView fab = (CardView) findViewById(R.id.fab);
        // Scrolling down fades the add button out and scrolling up fades it back in. The
        // visibility checks keep the animation from restarting on every scroll event.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0)
                {
                    if (fab.getVisibility() != View.GONE)
                    {
                        Animation hide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        fab.startAnimation(hide);
                        fab.setVisibility(View.GONE);
                    }
                } else if (dy < 0)
                {
                    if (fab.getVisibility() != View.VISIBLE)
                    {
                        Animation show = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        fab.startAnimation(show);
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Pull-to-refresh goes through loadCustomers, so it is also skipped while shouldRefresh is
        // false.
        swipeLayout.setOnRefreshListener(() -> loadCustomers());
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
        // The marketer view restriction is applied before the first load, and the shop code is
        // checked after it.
        checkPermission();
        AccountManager.checkShopCode(this);
    }

    private void onSortClick(View view)
    {
        showSortDialog();
    }

    /**
     * When a permission request with code 0 is granted, the database is set up and the list
     * filled. This completes the load that loadCustomers returned from when its storage check
     * failed. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0)
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                DatabaseSetup.setupDatabase(this);
                fillList(getSavedQuery());
            }
        }
    }

    /**
     * loadCustomers runs before shouldRefresh is set back to true, so a false value left by
     * onViewClick skips only this one reload. The VPN check runs only for server premium.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        loadCustomers();
        shouldRefresh = true;
        if (PremiumStatus.isPremiumServer(getActivity()))
            PopupDialogs.checkVpnConnection(this);
    }

    private void showCountryNotice()
    {
        AppUtils.requestTelegramByCountry(this, "afganestan");
    }

    /**
     * On first focus only, non-premium users whose country code is "af" see a confirmation dialog
     * while G.countryNoticePending is set. Clearing that flag stops the dialog from showing again
     * while it stays false, and confirming the dialog runs showCountryNotice.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus)
        {
            firstFocus = false;
            if (!PremiumStatus.isPremiumLocal(getActivity()) && !PremiumStatus.isPremiumServer(getActivity()) &&
                    AppUtils.getCountryCode(this).equals("af") && G.countryNoticePending)
            {
                G.countryNoticePending = false;
                PopupDialogs.showConfirmDialog(this, getString(R.string.attention) + ":",
                        getString(R.string.afghanestan), () -> showCountryNotice());
            }
        }
    }
}
