/*
 * Lists what the shop's workers (marketers) have added, edited or removed, newest first. Every
 * synced row carries the user that inserted it (insert_by_user) and the user that last changed it
 * (modify_by_user). Opened from a worker's view screen with "marketer_user_name", the list holds
 * that worker's rows; opened from the worker list without it, the rows of every user other than
 * the logged-in owner. Like ActivityLastChanges, the feed is filled on a background thread on
 * each load and a row opens the matching view screen unless it was removed.
 */
package old.adinapp.supermarket.marketer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import app.account.AccountManager;
import app.main.BaseSupermarketActivity;
import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.product.output.ActivityViewOutput;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.ActivityViewSeller;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ImageLoader;
import beltenor.custom_views.MyRecyclerView;

public class ActivityViewMarketerWorks extends BaseSupermarketActivity {
    MyRecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    WorksAdapter adapter;
    /**
     * The list the adapter reads. It is only changed on the main thread: reload empties it and
     * afterLoading refills it, so it stays empty while a load is running.
     */
    ArrayList<WorkItem> items = new ArrayList<>();
    /**
     * Empty when the screen shows the work of all workers.
     */
    String marketerUserName = "";

    /**
     * One kind of record the feed reads: its table (whose id column is table + "_id"), the label
     * shown by the image, the titles of a new, an edited and a removed row, and its view screen
     * with the extra it reads the id from (none for fund_acc, opened through FundAccountHelper).
     */
    static class WorkTable {
        String table;
        int iconRes, newRes, editRes, removeRes;
        Class<? extends Activity> viewClass;
        String extraKey;

        WorkTable(String table, int iconRes, int newRes, int editRes, int removeRes, Class<? extends Activity> viewClass, String extraKey) {
            this.table = table;
            this.iconRes = iconRes;
            this.newRes = newRes;
            this.editRes = editRes;
            this.removeRes = removeRes;
            this.viewClass = viewClass;
            this.extraKey = extraKey;
        }
    }

    /**
     * Every table listed here is queried with the same WHERE clause, so each one needs the columns
     * fillItems reads: id, table + "_id", insert_by_user, modify_by_user, remove, in5ert_date and
     * last_edit_date, plus one of name, product_id, cheque_price or price. Because the final sort
     * is stable, rows with equal timestamps keep the order of this array.
     */
    static final WorkTable[] workTables = {
            new WorkTable("customer", R.string.user, R.string.add_new_customer, R.string.edit_customer, R.string.remove_customer, ActivityViewCustomer.class, "customer_id"),
            new WorkTable("customer_buy", R.string.buy2, R.string.new_customer_buy, R.string.edit_customer_buy, R.string.remove, ActivityViewCustomerBuy.class, "customer_buy_id"),
            new WorkTable("customer_pay", R.string.bank_card, R.string.new_customer_pay, R.string.edit_customer_pay, R.string.remove_customer_pay, ActivityViewCustomerPay.class, "customer_pay_id"),
            new WorkTable("seller", R.string.user, R.string.add_new_seller, R.string.edit_seller, R.string.remove_seller, ActivityViewSeller.class, "seller_id"),
            new WorkTable("seller_buy", R.string.buy2, R.string.new_seller_buy, R.string.edit_seller_buy, R.string.remove_seller_buy, ActivityViewSellerBuy.class, "seller_buy_id"),
            new WorkTable("seller_pay", R.string.bank_card, R.string.new_pay_seller, R.string.edit_seller_pay, R.string.remove_seller_pay, ActivityViewSellerPay.class, "seller_pay_id"),
            new WorkTable("product", R.string.box, R.string.new_product, R.string.edit_product, R.string.remove_product, ActivityViewProduct.class, "product_id"),
            new WorkTable("input", R.string.ic_input, R.string.new_input, R.string.edit_input, R.string.remove_input, ActivityViewInput.class, "input_id"),
            new WorkTable("output", R.string.ic_output, R.string.new_output, R.string.edit_output, R.string.remove_output, ActivityViewOutput.class, "output_id"),
            new WorkTable("cost", R.string.ic_costs, R.string.new_cost, R.string.edit_cost, R.string.remove_cost, ActivityViewCost.class, "cost_id"),
            new WorkTable("cheque", R.string.bank_card, R.string.new_cheque, R.string.edit_cheque, R.string.remove_cheque, ActivityViewCheque.class, "cheque_id"),
            new WorkTable("fund_acc", R.string.ic_fund, R.string.new_fund, R.string.edit_fund, R.string.remove_fund, null, null),
            new WorkTable("deposit", R.string.ic_deposit, R.string.new_deposit, R.string.edit_deposit, R.string.remove_deposit, ActivityViewDeposit.class, "deposit_id"),
            new WorkTable("withdrawal", R.string.ic_withdrawal, R.string.new_withdrawal, R.string.edit_withdrawal, R.string.remove_withdrawal, ActivityViewWithdrawal.class, "withdrawal_id"),
            new WorkTable("back_from_sale", R.string.ic_back_from_sell, R.string.new_back_from_sell, R.string.edit_back_from_sell, R.string.remove_back_from_sell, ActivityBackFromSale.class, "back_from_sell_id"),
    };

    /**
     * One feed row. Its texts are built once on the background thread, so binding only sets them.
     */
    static class WorkItem {
        WorkTable workTable;
        long id;
        boolean removed;
        String title, userText, dateText;
        long timestamp;
    }

    /**
     * Newest first: b is compared before a, so a row at 200 sorts ahead of one at 100
     * (Long.compare(100, 200) is -1). Long.compare also avoids the overflow that subtracting two
     * longs could cause.
     */
    private static int compareItemsDesc(WorkItem a, WorkItem b) {
        return Long.compare(b.timestamp, a.timestamp);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        // The extra is null when the screen is opened from the worker list, and marketerUserName
        // then stays "", which selects every worker.
        String userName = getIntent().getStringExtra("marketer_user_name");
        if (userName != null)
            marketerUserName = userName;

        title = getString(R.string.marketer_works);
        if (marketerUserName.length() > 0)
            title += " : " + marketerUserName;

        swipeRefresh = findViewById(R.id.swipe);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new WorksAdapter();
        recyclerView.setAdapter(adapter);

        // Without storage permission the method returns before the refresh listener is set and
        // before reload runs, so the list stays empty and pull to refresh does nothing.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;

        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(this::reload);
        reload();
    }

    /**
     * Clearing and notifying first means the adapter never shows the previous load's rows while
     * the new ones are being read. The spinner is started here unless a swipe gesture has already
     * started it.
     */
    void reload() {
        items.clear();
        adapter.notifyDataSetChanged();
        if (swipeRefresh != null && !swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);

        // A fresh list is handed to the worker thread, so the thread never touches items, which
        // the adapter reads on the main thread.
        ArrayList<WorkItem> loaded = new ArrayList<>();
        // The owner name is read here, on the main thread, and passed into the background task.
        String ownerName = AccountManager.getUserName(this);
        // afterLoading is posted from the worker thread itself, so it runs even when the fill
        // ends before a callback could be set.
        new BackgroundTaskRunner(() -> {
            fillItems(loaded, ownerName);
            runOnUiThread(() -> afterLoading(loaded));
        }, getActivity());
    }

    /**
     * Runs on a background thread and only fills the given list; the adapter's list is replaced
     * on the main thread in afterLoading.
     */
    private void fillItems(ArrayList<WorkItem> loaded, String ownerName) {
        String where;
        String[] args;
        // With a worker name, the query keeps rows that worker inserted or last modified. Without
        // one, it keeps rows whose inserter or last modifier is a non-empty name other than the
        // owner's. Each ? appears twice in the clause, so each argument array holds the same value
        // twice.
        if (marketerUserName.length() > 0) {
            where = " WHERE id > 0 AND (insert_by_user = ? OR modify_by_user = ?)";
            args = new String[]{marketerUserName, marketerUserName};
        } else {
            where = " WHERE id > 0 AND ((insert_by_user != '' AND insert_by_user != ?)" +
                    " OR (modify_by_user != '' AND modify_by_user != ?))";
            args = new String[]{ownerName, ownerName};
        }

        for (WorkTable workTable : workTables) {
            // Only the table name is concatenated, and it comes from the fixed workTables array;
            // the user names are passed as bound arguments.
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM " + workTable.table + where, args);
            while (cursor.moveToNext()) {
                WorkItem item = new WorkItem();
                item.workTable = workTable;
                // The id comes from the table-specific column, e.g. "customer_id" for the customer
                // table. This is the value later sent to the view screen.
                item.id = AppUtils.getLongColumn(cursor, workTable.table + "_id");

                String insertBy = AppUtils.getStringColumn(cursor, "insert_by_user");
                String modifyBy = AppUtils.getStringColumn(cursor, "modify_by_user");
                String name = getRowName(cursor);
                item.removed = AppUtils.getIntColumn(cursor, "remove") == 1;
                // A row is taken as never edited when its insert and last edit date strings are
                // equal.
                boolean isNew = AppUtils.getStringColumn(cursor, "in5ert_date")
                        .equals(AppUtils.getStringColumn(cursor, "last_edit_date"));

                // Removed wins over new, and new over edited, so a row that was added and then
                // removed is titled as removed.
                if (item.removed)
                    item.title = getString(workTable.removeRes) + " : " + name;
                else if (isNew)
                    item.title = getString(workTable.newRes) + " : " + name;
                else
                    item.title = getString(workTable.editRes) + " : " + name;

                // The worker who made the last change is named, or the one who added the row.
                if (modifyBy != null && modifyBy.length() > 0 && !modifyBy.equals(insertBy))
                    item.userText = getString(R.string.edited_by_employee) + " : " + modifyBy;
                else
                    item.userText = getString(R.string.added_by_employee) + " : " + insertBy;

                // A row that is still new sorts by its insert date; edited and removed rows sort
                // by their last edit date, so the change itself sets the row's place in the feed.
                item.timestamp = isNew && !item.removed ?
                        AppUtils.getLongColumn(cursor, "in5ert_date") :
                        AppUtils.getLongColumn(cursor, "last_edit_date");
                // The relative text is fixed at load time and only changes on the next reload.
                item.dateText = AppUtils.getTimeAgo(item.timestamp);
                loaded.add(item);
            }
            cursor.close();
        }
        // One sort over the rows of all tables mixes them into a single newest-first feed.
        Collections.sort(loaded, ActivityViewMarketerWorks::compareItemsDesc);
    }

    /**
     * The row's own name, the name of its product, or its amount, whichever the table has.
     */
    private String getRowName(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, so the checks pick the first of these
        // columns the table has. A table with both name and product_id shows its name.
        if (cursor.getColumnIndex("name") >= 0)
            return AppUtils.getStringColumn(cursor, "name");
        if (cursor.getColumnIndex("product_id") >= 0)
            return ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
        // Tables with neither a name nor a product show their amount, formatted with the app's
        // number format and currency; the cheque table's amount is in cheque_price.
        String priceColumn = cursor.getColumnIndex("cheque_price") >= 0 ? "cheque_price" : "price";
        return G.getNumberFormat().format(AppUtils.getDoubleColumn(cursor, priceColumn)) + " " + G.getCurrency();
    }

    /**
     * Runs on the main thread. It stops the spinner, replaces the list contents and shows a toast
     * when no row matched.
     */
    private void afterLoading(ArrayList<WorkItem> loaded) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        items.clear();
        items.addAll(loaded);
        adapter.notifyDataSetChanged();
        if (items.isEmpty())
            AppUtils.showToastRes(R.string.not_found);
    }

    /**
     * Removed rows open nothing. Rows of a table with no view class (fund_acc) go through
     * FundAccountHelper; all other rows pass their id under the table's own extra key.
     */
    private void openItem(WorkItem item, View v) {
        if (item.removed)
            return;
        if (item.workTable.viewClass == null) {
            FundAccountHelper.openDetails(getActivity(), item.id);
            return;
        }
        Intent intent = new Intent(getActivity(), item.workTable.viewClass);
        intent.putExtra(item.workTable.extraKey, item.id);
        startActivity(intent);
    }

    /**
     * The adapter reads the outer items list directly and keeps no copy of it.
     */
    public class WorksAdapter extends RecyclerView.Adapter<WorksAdapter.WorkViewHolder> {

        class WorkViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView title, user, date;
            CircleImageView image;
            TextView imageLabel;

            WorkViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                title = itemView.findViewById(R.id.txtTitle);
                user = itemView.findViewById(R.id.txt2);
                date = itemView.findViewById(R.id.txtDate);
                image = itemView.findViewById(R.id.img);
                imageLabel = itemView.findViewById(R.id.txtImg);
                // Fonts are applied once, when a row view is created, and not on every bind.
                AppUtils.applyFontsRecursive(root);
            }
        }

        @Override
        public void onBindViewHolder(final WorkViewHolder holder, int position) {
            WorkItem item = items.get(position);
            holder.title.setText(item.title);
            holder.user.setText(item.userText);
            holder.date.setText(item.dateText);
            holder.imageLabel.setText(item.workTable.iconRes);
            // The image is cleared first so that a recycled row does not show the previous row's
            // image while the new one loads.
            holder.image.setImageBitmap(null);
            // The image key is the table name and row id joined by "_", e.g. "product_42"; the
            // row's timestamp is passed along with it.
            new ImageLoader().loadImage(getActivity(), item.workTable.table + "_" + item.id, holder.image, item.timestamp);
            // The listener is set again on each bind because a holder is reused for different
            // items.
            holder.root.setOnClickListener(v -> openItem(item, v));
        }

        @Override
        public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivityViewMarketerWorks.this)
                    .inflate(R.layout.single_last_change, parent, false);
            return new WorkViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
