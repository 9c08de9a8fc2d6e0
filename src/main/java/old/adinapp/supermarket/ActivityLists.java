/*
 * Shows a searchable, newest-first list of one of three record kinds, chosen by the "table_name"
 * extra: customer purchases, seller purchases or returns. reloadList clears the lists and runs
 * loadItems on a background thread through BackgroundTaskRunner. Its callback, updateListUi,
 * copies the loaded rows into items, which the adapter shows, and into items2s, the full set that
 * the search watcher filters back into items. Tapping a row opens the detail screen for its kind,
 * and on purchase rows the subtitle opens a product-list popup. Setting the static refreshOnResume
 * flag makes the next onResume reload.
 */
package old.adinapp.supermarket;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.back_from_sale.ActivityBackFromBuy;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.main.BaseSupermarketActivity;

import beltenor.ActivityAddProductToList;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ImageLoader;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

public class ActivityLists extends BaseSupermarketActivity {
    /**
     * Static, so it is shared by all instances; onResume reloads when it is true and then resets
     * it to false.
     */
    public static boolean refreshOnResume = false;

    EditText searchInput;
    MyRecyclerView recyclerView;
    SwipeRefreshLayout swipeLayout;
    ItemAdapter adapter;
    String tableName, imagePathPrefix, imageNamePrefix, iconText;
    /**
     * items is what the adapter binds, and items2s holds every loaded row so the search can
     * restore or filter from it.
     */
    ArrayList<ListItem> items = new ArrayList<>();
    ArrayList<ListItem> items2s = new ArrayList<>();
    /**
     * Sorted rows built by the last finished background load; updateListUi copies them into items
     * and items2s on the UI thread.
     */
    private volatile ArrayList<ListItem> loadedItems;

    /**
     * Opens a product-list popup for the purchase whose id is passed as text.
     */
    private void addCustomerBuyProduct(ListItem item, View view) {
        ActivityAddProductToList.showProductListPopup(this, CustomerBuyDao.getShoppingList(item.id + ""));
    }

    private void addSellerBuyProduct(ListItem item, View view) {
        ActivityAddProductToList.showProductListPopup(this, SellerBuyStore.getShoppingList(item.id + ""));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycle_view_by_search_view);
        title = null;
        // The switch below requires this extra; a missing value throws NullPointerException. An
        // unlisted name sets no hint, and loadItems then builds no rows and leaves the image
        // prefixes null.
        tableName = getIntent().getStringExtra("table_name");
        searchInput = findViewById(R.id.edtSearch);

        switch (tableName) {
            case "seller_buy":
                searchInput.setHint(R.string.search_sellers_buy);
                break;
            case "customer_buy":
                searchInput.setHint(R.string.search_customers_buy);
                break;
            case "back_from_sale":
                searchInput.setHint(getString(R.string.search_back_product_list));
                break;
        }

        swipeLayout = findViewById(R.id.swipe);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // Without storage permission onCreate stops here, so no first load, refresh listener or
        // search watcher is set up.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            return;
        swipeLayout.setEnabled(true);
        swipeLayout.setOnRefreshListener(this::reloadList);

        reloadList();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = searchInput.getText().toString() + "";

                // An empty query restores the full unfiltered set.
                if (search.length() == 0) {
                    items.clear();
                    items.addAll(items2s);

                    adapter.notifyDataSetChanged();
                } else {
                    items.clear();
                    adapter.notifyDataSetChanged();

                    // Matching checks the id as decimal text, the title case-insensitively, and
                    // the subtitle and info as typed. For example, "12" matches id 312 and any
                    // title containing "12".
                    for (ListItem item : items2s) {
                        if ((item.id + "").contains(search) ||
                                item.title.toLowerCase().contains(search.toLowerCase()) ||
                                item.subtitle.contains(search) ||
                                item.info.contains(search))
                            items.add(item);
                    }

                    adapter.notifyDataSetChanged();
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshOnResume) {
            reloadList();
        }
        refreshOnResume = false;
    }

    /**
     * The lists are emptied and the adapter told before loading starts, so no stale rows bind
     * while the background work runs. The recycler stays hidden until updateListUi shows it.
     */
    void reloadList() {
        items2s.clear();
        items.clear();
        adapter.notifyDataSetChanged();
        if (swipeLayout != null && !swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }
        recyclerView.setVisibility(View.GONE);
        Runnable process = () -> {
            loadItems();
        };
        // updateListUi runs as the completion callback of the background task.
        new BackgroundTaskRunner(process, this).setCallback(this::updateListUi);
    }

    /**
     * Runs on a background thread via BackgroundTaskRunner. It also sets the image prefixes and
     * icon text that onBindViewHolder reads, so those are ready only after loading. Rows are
     * collected into local lists and handed to the UI thread through loadedItems.
     */
    private void loadItems() {
        // These locals shadow the fields, so this method does not modify the lists the adapter
        // reads while it runs.
        ArrayList<ListItem> items = new ArrayList<>();
        ArrayList<ListItem> items2s = new ArrayList<>();
        Cursor c;
        switch (tableName) {
            case "customer_buy":
                imagePathPrefix = G.getCustomerDir() + "customer_buy_";
                imageNamePrefix = "customer_buy_";
                iconText = getString(R.string.ic_buy);
                // Only rows with remove = 0 are read, and rows whose customer no longer exists are
                // skipped.
                c = G.getDatabase().rawQuery("SELECT * FROM " + tableName + "  WHERE remove = 0 ", null);
                while (c.moveToNext()) {
                    ListItem item = new ListItem();
                    long customer_id = AppUtils.getLongColumn(c, "customer_id");
                    if (!CustomerData.customerExists(customer_id + ""))
                        continue;
                    item.id = AppUtils.getLongColumn(c, "customer_buy_id");
                    // The title is the customer name, then " | ", then the formatted amount and
                    // the currency.
                    item.title = CustomerData.getCustomerName(customer_id) + "  |  " + G.getNumberFormat().format(AppUtils.getDoubleColumn(c, "buy")) + " " + G.getCurrency();
                    item.dateText = AppUtils.getStringColumn(c, "customer_buy_date") + " - " + AppUtils.getStringColumn(c, "customer_buy_time");
                    // dateMillis is taken from the digits of dateText by parseDigitsLong. It
                    // serves only as the sort key and as an argument to ImageLoader.
                    item.dateMillis = AppUtils.parseDigitsLong(item.dateText);
                    // Only purchase rows get a click action; return rows leave it null, and
                    // onBindViewHolder then hides their subtitle.
                    item.clickAction = v -> addCustomerBuyProduct(item, v);
                    item.subtitle = getString(R.string.buy_list);
                    item.info = AppUtils.getStringColumn(c, "info");

                    items.add(item);
                }
                c.close();
                items2s.addAll(items);
                break;

            case "seller_buy":
                imagePathPrefix = G.getSellerDir() + "seller_buy_";
                imageNamePrefix = "seller_buy_";
                iconText = getString(R.string.ic_buy);

                c = G.getDatabase().rawQuery("SELECT * FROM " + tableName + "  WHERE remove = 0 ", null);
                while (c.moveToNext()) {
                    ListItem item = new ListItem();
                    long seller_id = AppUtils.getLongColumn(c, "seller_id");
                    if (!SellerDb.sellerExists(seller_id + ""))
                        continue;
                    item.id = AppUtils.getLongColumn(c, "seller_buy_id");
                    // Same shape as the customer branch, built from the seller tables and names.
                    item.title = SellerDb.getSellerName(seller_id) + "  |  " + G.getNumberFormat().format(AppUtils.getDoubleColumn(c, "buy")) + " " + G.getCurrency();
                    item.dateText = AppUtils.getStringColumn(c, "seller_buy_date") + " - " + AppUtils.getStringColumn(c, "seller_buy_time");
                    item.dateMillis = AppUtils.parseDigitsLong(item.dateText);
                    item.clickAction = v -> addSellerBuyProduct(item, v);
                    item.subtitle = getString(R.string.buy_list);
                    item.info = AppUtils.getStringColumn(c, "info");

                    items.add(item);
                }
                c.close();
                items2s.addAll(items);
                break;

            case "back_from_sale":

                items.clear();
                // Both extras default to 0. customer_buy_id wins when both are positive, and when
                // neither is positive every return is listed.
                long customer_buy_id = getIntent().getLongExtra("customer_buy_id", 0);
                long seller_buy_id = getIntent().getLongExtra("seller_buy_id", 0);

                if (customer_buy_id > 0) {
                    imagePathPrefix = G.getDefDir() + "back_from_sale_";
                    imageNamePrefix = "back_from_sale_";
                    iconText = getString(R.string.ic_back_from_sell);

                    c = G.getDatabase().rawQuery("SELECT * FROM " + tableName + "  WHERE id > 0 AND customer_buy_id = " + customer_buy_id + " and remove = 0 ", null);
                    while (c.moveToNext()) {
                        ListItem item = new ListItem();
                        item.id = AppUtils.getLongColumn(c, "back_from_sale_id");
                        item.title = getString(R.string.back_from_sell) + " - " + CustomerData.getCustomerName(AppUtils.getLongColumn(c, "customer_id")) + "\n" + ProductUtils.getProductName(AppUtils.getLongColumn(c, "product_id"));
                        item.dateText = AppUtils.getStringColumn(c, "date_time");
                        item.dateMillis = AppUtils.parseDigitsLong(item.dateText);
                        item.info = AppUtils.getStringColumn(c, "info");

                        items.add(item);
                    }

                    c.close();
                } else if (seller_buy_id > 0) {

                    imagePathPrefix = G.getDefDir() + "back_from_sale_";
                    imageNamePrefix = "back_from_sale_";
                    iconText = getString(R.string.ic_back_from_sell);

                    c = G.getDatabase().rawQuery("SELECT * FROM " + tableName + "  WHERE id > 0 AND seller_buy_id = " + seller_buy_id + " and remove = 0 ", null);
                    while (c.moveToNext()) {
                        ListItem item = new ListItem();
                        item.id = AppUtils.getLongColumn(c, "back_from_sale_id");
                        item.title = getString(R.string.back_from_buy) + " - " + SellerDb.getSellerName(AppUtils.getLongColumn(c, "seller_id")) + "\n" + ProductUtils.getProductName(AppUtils.getLongColumn(c, "product_id"));
                        item.dateText = AppUtils.getStringColumn(c, "date_time");
                        item.dateMillis = AppUtils.parseDigitsLong(item.dateText);
                        item.info = AppUtils.getStringColumn(c, "info");

                        items.add(item);
                    }
                    c.close();
                } else {

                    imagePathPrefix = G.getDefDir() + "back_from_sale_";
                    imageNamePrefix = "back_from_sale_";
                    iconText = getString(R.string.ic_back_from_sell);

                    c = G.getDatabase().rawQuery("SELECT * FROM " + tableName + "  WHERE id > 0 AND remove = 0 ", null);
                    while (c.moveToNext()) {
                        ListItem item = new ListItem();
                        // The wording depends on which party id is positive. If neither is, the
                        // title stays "" and openItem treats the row as a return from a purchase.
                        if (AppUtils.getLongColumn(c, "customer_id") > 0) {
                            item.title = getString(R.string.back_from_sell) + " - " + CustomerData.getCustomerName(AppUtils.getLongColumn(c, "customer_id")) + "\n" + ProductUtils.getProductName(AppUtils.getLongColumn(c, "product_id"));
                        } else if (AppUtils.getLongColumn(c, "seller_id") > 0) {
                            item.title = getString(R.string.back_from_buy) + " - " + SellerDb.getSellerName(AppUtils.getLongColumn(c, "seller_id")) + "\n" + ProductUtils.getProductName(AppUtils.getLongColumn(c, "product_id"));
                        }

                        item.id = AppUtils.getLongColumn(c, "back_from_sale_id");
                        item.dateText = AppUtils.getStringColumn(c, "date_time");
                        item.dateMillis = AppUtils.parseDigitsLong(item.dateText);
                        item.info = AppUtils.getStringColumn(c, "info");

                        items.add(item);
                    }
                    c.close();
                }
                items2s.addAll(items);
                break;
        }

        // newest first
        Collections.sort(items, (i1, i2) -> Long.compare(i2.dateMillis, i1.dateMillis));
        // The volatile field hands the finished list to the UI thread. It is assigned only after
        // sorting, so updateListUi sees the complete, ordered list; for dates 20 and 10 the row
        // with 20 comes first.
        loadedItems = items;
    }

    private void updateListUi() {
        if (swipeLayout != null && swipeLayout != null)
            swipeLayout.setRefreshing(false);

        // Read once into a local so both copies come from the same list. If no load has finished
        // yet, the lists stay empty as reloadList left them.
        ArrayList<ListItem> loaded = loadedItems;
        if (loaded != null) {
            // Copying into two separate lists lets the search clear and refill items while items2s
            // keeps every row.
            items.clear();
            items.addAll(loaded);
            items2s.clear();
            items2s.addAll(loaded);
        }

        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Row model. Its strings start empty, so rows that skip a field still bind and search against
     * "".
     */
    static class ListItem {
        long id, dateMillis;
        String title = "";
        String dateText = "";
        String subtitle = "";
        String info = "";
        View.OnClickListener clickAction;
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView titleView, dateView, subtitleView, iconView;
            CircleImageView itemImage;

            ItemViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.lytRoot);
                titleView = view.findViewById(R.id.txtTitle);
                dateView = view.findViewById(R.id.txtDate);
                subtitleView = view.findViewById(R.id.txt2);
                itemImage = view.findViewById(R.id.img);
                iconView = view.findViewById(R.id.txtImg);

                // Fonts are applied once per holder, since the holder is reused for many rows.
                AppUtils.applyFontsRecursive(rootLayout);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivityLists.this).inflate(R.layout.single_last_change, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Binding reads the shared iconText and image prefixes, which loadItems sets during
            // loading.
            final ListItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.dateView.setText(item.dateText);
            if (item.clickAction == null)
                holder.subtitleView.setVisibility(View.GONE);
            else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.subtitle);
                holder.subtitleView.setOnClickListener(item.clickAction);
            }

            // The old bitmap is cleared first, so a recycled holder does not show the previous
            // row's image while ImageLoader works.
            holder.itemImage.setImageBitmap(null);
            holder.iconView.setText(iconText);

            // The image name is the prefix plus the id; for example, "customer_buy_" with id 42
            // gives "customer_buy_42".
            new ImageLoader().loadImage(ActivityLists.this, imageNamePrefix + item.id, holder.itemImage, item.dateMillis);

            holder.rootLayout.setOnClickListener(view -> openItem(item, view));
        }

        /**
         * Purchase rows open their detail screen by id. Return rows are routed by whether their
         * title contains the sale-return wording, and each target screen expects its own extra
         * name.
         */
        private void openItem(ListItem item, View view) {
            Intent intent;
            switch (tableName) {

                case "customer_buy":
                    intent = new Intent(ActivityLists.this, ActivityViewCustomerBuy.class);
                    intent.putExtra("customer_buy_id", item.id);
                    ActivityLists.this.startActivity(intent);
                    break;

                case "seller_buy":
                    intent = new Intent(ActivityLists.this, ActivityViewSellerBuy.class);
                    intent.putExtra("seller_buy_id", item.id);
                    ActivityLists.this.startActivity(intent);
                    break;
                case "back_from_sale":
                    if (item.title != null && item.title.contains(getString(R.string.back_from_sell))) {
                        intent = new Intent(ActivityLists.this, ActivityBackFromSale.class);
                        intent.putExtra("back_from_sell_id", item.id);
                        ActivityLists.this.startActivity(intent);
                    } else {
                        intent = new Intent(ActivityLists.this, ActivityBackFromBuy.class);
                        intent.putExtra("back_from_buy_id", item.id);
                        ActivityLists.this.startActivity(intent);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

}
