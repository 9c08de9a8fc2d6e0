/*
 * Shows the past buys of one customer (or seller) whose shopping list mentions one product, and
 * hands the chosen buy's id back to whoever opened the screen. BuyListLauncher puts the customer,
 * seller and product ids into the intent, and onCreate reads them and sets up the list. onResume
 * reloads rows from the customer_buy or seller_buy table into the shared items list each time the
 * screen comes forward. BuyListAdapter draws those items; a tap closes the activity and passes the
 * buy id to the static listener held by BuyListLauncher.
 */
package old.adinapp.supermarket.back_from_sale;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.main.BaseSupermarketActivity;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyRecyclerView;

public class ActivityBuyList extends BaseSupermarketActivity {

    BuyListAdapter adapter;
    MyRecyclerView recyclerView;
    /**
     * Rows shown by the adapter. Each load method clears it, refills it and sorts it before
     * notifying the adapter, so adapter positions always index into this list.
     */
    ArrayList<BuyItem> items = new ArrayList<>();

    /**
     * Orders newest first because the arguments are swapped into Long.compare: for sortTime 5 and
     * 9 it returns Long.compare(9, 5) = 1, so the item with 9 comes before the one with 5.
     */
    private static int compareSellerBuys(BuyItem item1, BuyItem item2) {
        return Long.compare(item2.sortTime, item1.sortTime);
    }

    /**
     * Ids come from the intent extras, where 0 is the default passed to getLongExtra, so 0 means
     * the extra was absent.
     */
    long customerId;
    long sellerId;
    long productId;

    private static int compareCustomerBuys(BuyItem item1, BuyItem item2) {
        return Long.compare(item2.sortTime, item1.sortTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        title = getString(R.string.select_buy_list);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        customerId = getIntent().getLongExtra("customer_id", 0);
        sellerId = getIntent().getLongExtra("seller_id", 0);
        productId = getIntent().getLongExtra("product_id", 0);
        // A customer or seller id is required. Without one the screen shows a toast and closes before any
        // views or adapter are set up, and the return keeps the rest of onCreate from running on a
        // finishing activity.
        if (customerId == 0 && sellerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            ActivityBuyList.this.finish();
            return;
        }
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager horizontalLayoutManagaer = new WrapContentLinearLayoutManager(ActivityBuyList.this);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);
        adapter = new BuyListAdapter();
        recyclerView.setAdapter(adapter);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens in onResume rather than onCreate, so the list is rebuilt whenever the
        // screen returns, and only after the storage permission check passes.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            if (customerId > 0) {
                loadCustomerBuys();
            } else if (sellerId > 0) {
                loadSellerBuys();
            }
        }
    }

    /**
     * Rebuilds items from customer_buy rows that are not removed and belong to customerId, which
     * is a long joined straight into the SQL. Each kept row gets its balance and sort key, then
     * the list is sorted and the adapter refreshed.
     */
    void loadCustomerBuys() {
        items.clear();
        String sql = "select * from customer_buy" +
                " WHERE " + " remove = 0 AND " +
                "customer_id = " + customerId +
                " ORDER BY id desc;";


        final Cursor cursor = G.getDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            BuyItem item = new BuyItem();
            // Both filter tests below are plain substring checks on the stored list text, so id 5
            // also matches text containing 15; requiring the product name as well narrows the
            // match.
            item.shoppingList = AppUtils.getStringColumn(cursor, "customer_shoping_list");
            // only buys whose list holds both the product id and the product name
            if (!item.shoppingList.contains(productId + "")
                    || !item.shoppingList.contains(ProductUtils.getProductName(productId))) continue;

            item.buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            item.date = AppUtils.getStringColumn(cursor, "customer_buy_date");
            item.time = AppUtils.getStringColumn(cursor, "customer_buy_time");
            item.buyAmount = AppUtils.getDoubleColumn(cursor, "buy");
            item.payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            item.offAmount = AppUtils.getDoubleColumn(cursor, "offs");
            item.lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            // Cheque payments are stored as a text column and totalled by ChequeDao, then
            // subtracted like cash.
            double chequeAmount = ChequeDao.getTotalPrice(AppUtils.getStringColumn(cursor, "cheque"));
            // Balance is what is still owed on this buy: buy minus pay minus discount minus
            // cheques. For buy 1000, pay 600, offs 100 and cheques 200 it is 100. A negative value
            // means more was paid than bought.
            item.balance = AppUtils.addFourDecimals(item.buyAmount, -item.payAmount, -item.offAmount, -chequeAmount);

            // The sort key is the date followed by the time, turned into a long by
            // AppUtils.parseDigitsLong. Collections.sort is stable, so buys with equal keys keep
            // the query's id-descending order.
            item.sortTime = AppUtils.parseDigitsLong(item.date + item.time);

            items.add(item);
        }
        cursor.close();
        Collections.sort(items, (item1, item2) -> compareCustomerBuys(item1, item2));
        adapter.notifyDataSetChanged();
        // The empty message is set only when no row passed the filter. It names the product and
        // the customer so the user can see which search came back empty.
        if (items.size() == 0) {
            recyclerView.setEmptyText(getString(
                    R.string.buy_product) + " " +
                    ProductUtils.getProductName(productId) + " " +
                    getString(R.string.for_customer) + " " +
                    CustomerData.getCustomerName(customerId) +
                    " " + getString(R.string.not_found));
        }
    }

    /**
     * Seller counterpart of loadCustomerBuys. It applies the same filter, balance and sort, but
     * reads from seller_buy using seller_-prefixed column names and builds an empty message that
     * names the seller.
     */
    void loadSellerBuys() {

        items.clear();
        String sql = "select * from seller_buy" +
                " WHERE " + " remove = 0 AND " +
                "seller_id = " + sellerId +
                " ORDER BY id desc;";


        final Cursor cursor = G.getDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            BuyItem item = new BuyItem();
            item.shoppingList = AppUtils.getStringColumn(cursor, "seller_shoping_list");
            if (!item.shoppingList.contains(productId + "")
                    || !item.shoppingList.contains(ProductUtils.getProductName(productId)))
                continue;

            item.buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
            item.date = AppUtils.getStringColumn(cursor, "seller_buy_date");
            item.time = AppUtils.getStringColumn(cursor, "seller_buy_time");
            item.buyAmount = AppUtils.getDoubleColumn(cursor, "buy");
            item.payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            item.offAmount = AppUtils.getDoubleColumn(cursor, "offs");
            item.lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            double chequeAmount = ChequeDao.getTotalPrice(AppUtils.getStringColumn(cursor, "cheque"));
            item.balance = AppUtils.addFourDecimals(item.buyAmount, -item.payAmount, -item.offAmount, -chequeAmount);

            item.sortTime = AppUtils.parseDigitsLong(item.date + item.time);
            items.add(item);
        }
        cursor.close();
        Collections.sort(items, (item1, item2) -> compareSellerBuys(item1, item2));
        adapter.notifyDataSetChanged();
        if (items.size() == 0) {
            recyclerView.setEmptyText(getString(
                    R.string.buy_product) + " " +
                    ProductUtils.getProductName(productId) + " " +
                    getString(R.string.from_seller) + " " +
                    SellerDb.getSellerName(sellerId) +
                    " " + getString(R.string.not_found));
        }
    }

    /**
     * One buy row as shown in the list. buyId is what a tap reports, sortTime orders the list, and
     * lastEditDate is passed to the image loader.
     */
    static class BuyItem {
        long buyId;
        String shoppingList;
        String date;
        String time;
        double buyAmount;
        double payAmount;
        double offAmount;
        double balance;
        long sortTime;
        long lastEditDate;
    }

    /**
     * Binds items to back_from_sale_single rows. It reads the outer activity's items list, so it
     * must be notified after every reload.
     */
    public class BuyListAdapter extends RecyclerView.Adapter<BuyListAdapter.BuyViewHolder> {

        class BuyViewHolder extends RecyclerView.ViewHolder {
            TextView shopListText;
            TextView imageText;
            TextView debitText;
            TextView dateText;
            CircleImageView image;
            LinearLayout root;

            BuyViewHolder(View v) {
                super(v);
                root = (LinearLayout) v.findViewById(R.id.lytRoot);
                shopListText = (TextView) v.findViewById(R.id.txtShopList);
                debitText = (TextView) v.findViewById(R.id.txtDebit);
                dateText = (TextView) v.findViewById(R.id.txtDate);
                image = (CircleImageView) v.findViewById(R.id.img);
                imageText = (TextView) v.findViewById(R.id.txtImg);
                AppUtils.applyFontsRecursive(root);

            }
        }


        /**
         * Closes the list first and then reports the id. When no listener has been set, a tap only
         * closes the screen.
         */
        private void selectBuy(BuyItem buyItem, View view) {
            ActivityBuyList.this.finish();
            if (BuyListLauncher.listener != null) {
                BuyListLauncher.listener.onBuySelected(buyItem.buyId);
            }
        }

        @Override
        public void onBindViewHolder(BuyViewHolder holder, int position) {

            final BuyItem buyItem = items.get(position);


            holder.shopListText.setText(AppUtils.formatOrdersList(buyItem.shoppingList));

            // An empty date hides the date line instead of showing labels with nothing after them.
            if (buyItem.date.length() > 0) {
                holder.dateText.setText(getString(R.string.date) + " : " + AppUtils.toPersianDigits(buyItem.date) + " " + getString(R.string.hour) + " : " + AppUtils.toPersianDigits(buyItem.time));
                holder.dateText.setVisibility(View.VISIBLE);
            } else holder.dateText.setVisibility(View.GONE);

            // A negative balance is shown in red as the customer's credit, with the sign flipped
            // so the number is positive: a balance of -250 shows 250. Zero and positive balances
            // are shown as debit to the shop.
            if (buyItem.balance < 0) {
                holder.debitText.setText(Html.fromHtml(getString(R.string.talabe_moshtari) + "<font color='#EE2222'>" + "<b>" + G.getNumberFormat().format(-buyItem.balance) + "</b></font> " + G.getCurrency()));
            } else {
                holder.debitText.setText(Html.fromHtml(getString(R.string.debit_from_this_shop) + " : <b>" + G.getNumberFormat().format(buyItem.balance) + "</b> " + G.getCurrency()));
            }

            // Rows are recycled, so the old bitmap is cleared before the new load; otherwise a
            // previous buy's picture could show until loading ends.
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.ic_buy));
            ImageLoader imageLoader = new ImageLoader();
            // The image is looked up by the key "customer_buy_" plus the buy id, with lastEditDate
            // passed along to the loader.
            imageLoader.loadImage(getActivity(), "customer_buy_" + buyItem.buyId, holder.image, buyItem.lastEditDate);

            // The click handler captures this row's item, so a recycled view reports the buy it
            // was last bound to.
            holder.root.setOnClickListener(view -> selectBuy(buyItem, view));
        }

        @Override
        public BuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivityBuyList.this)
                    .inflate(R.layout.back_from_sale_single, parent, false);
            BuyViewHolder vh = new BuyViewHolder(v);
            return vh;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
