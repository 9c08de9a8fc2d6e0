/*
 * Shows the purchases recorded from one seller, whose id arrives in the seller_id extra, as a
 * scrollable list. Each time the screen resumes and the storage permission check passes, loadBuys
 * reads that seller's rows from seller_buy. It turns each row into a BuyRecord with its
 * outstanding balance and a date-time sort key, sorts the records newest first and refreshes the
 * adapter. BuyListAdapter renders each record with its row number, item list, date, amounts and
 * image. A tap opens the detail screen, and the SMS button opens a share popup.
 */
package old.adinapp.supermarket.seller.buy;

import android.content.Intent;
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

import app.main.BaseSupermarketActivity;
import app.main.SharePopup;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

public class ActivitySellerBuyList extends BaseSupermarketActivity {

    MyRecyclerView recyclerView;
    BuyListAdapter adapter;
    String sellerName;
    long sellerId;
    /**
     * Filled by loadBuys and read by the adapter by position; it is rebuilt in full on every load.
     */
    ArrayList<BuyRecord> buys = new ArrayList<>();

    /**
     * One seller_buy row prepared for display; balance is derived in loadBuys rather than read
     * from a column.
     */
    static class BuyRecord {
        long buyId;
        String shoppingList;
        String date;
        String time;
        double buyAmount;
        double payAmount;
        double discountAmount;
        double balance;
        long timestamp; // For sorting
        long lastEditDate; // For image loading
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sellerName = getIntent().getStringExtra("seller_name");
        if (sellerName != null) {
            title = getString(R.string.list_buy_from) + " " + "\"" + sellerName + "\"";
        } else {
            title = getString(R.string.buyed_product_list);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        
        // 0 is the default when the extra is missing, and it ends the screen with a toast; the
        // return keeps the list from being set up.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        if (sellerId == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }

        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new BuyListAdapter();
        recyclerView.setAdapter(adapter);

        // Fonts are applied to the views present now; rows inflated later get theirs in
        // BuyViewHolder.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made in the detail screen; if the permission
        // check returns false, the list keeps what it last showed.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadBuys();
        }
    }

    void loadBuys() {
        buys.clear();
        // Only rows for this seller with remove equal to 0 are read; sellerId is a long, so the
        // concatenation adds only digits.
        String sql = "select * from seller_buy where remove = 0 AND seller_id = " + sellerId + " ORDER BY id desc;";
        Cursor results = G.getDatabase().rawQuery(sql, null);

        while (results.moveToNext()) {
            BuyRecord buy = new BuyRecord();
            buy.buyId = AppUtils.getLongColumn(results, "seller_buy_id");
            buy.shoppingList = AppUtils.getStringColumn(results, "seller_shoping_list");
            buy.date = AppUtils.getStringColumn(results, "seller_buy_date");
            buy.time = AppUtils.getStringColumn(results, "seller_buy_time");
            buy.buyAmount = AppUtils.getDoubleColumn(results, "buy");
            buy.payAmount = AppUtils.getDoubleColumn(results, "pay");
            buy.discountAmount = AppUtils.getDoubleColumn(results, "offs");
            buy.lastEditDate = AppUtils.getLongColumn(results, "last_edit_date");

            // Balance after payments, discounts and cheques
            String chequeJson = AppUtils.getStringColumn(results, "cheque");
            double chequesTotal = ChequeDao.getTotalPrice(chequeJson);
            // balance = buy - pay - offs - cheques; for example 1000 bought, 600 paid, 50 discount
            // and 200 in cheques gives 150, while paying 1200 instead gives -250.
            buy.balance = AppUtils.addFourDecimals(buy.buyAmount, -buy.payAmount, -buy.discountAmount, -chequesTotal);

            // The sort key is whatever AppUtils.parseDigitsLong returns for the date text followed
            // by the time text.
            buy.timestamp = AppUtils.parseDigitsLong(buy.date + buy.time);
            buys.add(buy);
        }
        results.close();

        // Sort by time desc (newest first)
        Collections.sort(buys, (a, b) -> compareByTimeDesc(a, b));
        // Collections.sort is stable, so records with equal keys keep the id-descending order from
        // the query.
        adapter.notifyDataSetChanged();
    }

    public class BuyListAdapter extends RecyclerView.Adapter<BuyListAdapter.BuyViewHolder> {

        class BuyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            TextView shopList;
            TextView debitText;
            TextView dateText;
            CircleImageView image;
            TextView imageLabel;
            TextView smsButton;
            TextView shareButton;
            TextView rowNumber;

            BuyViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                shopList = itemView.findViewById(R.id.txtShopList);
                debitText = itemView.findViewById(R.id.txtDebit);
                dateText = itemView.findViewById(R.id.txtDate);
                image = itemView.findViewById(R.id.img);
                imageLabel = itemView.findViewById(R.id.txtImg);
                smsButton = itemView.findViewById(R.id.txtSms);
                shareButton = itemView.findViewById(R.id.txtShare);
                rowNumber = itemView.findViewById(R.id.txtRow);
                rowNumber.setVisibility(View.VISIBLE);
                AppUtils.applyFontsRecursive(root);
            }
        }

        @Override
        public BuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivitySellerBuyList.this)
                    .inflate(R.layout.customer_buy_list_single, parent, false);
            BuyListAdapter.BuyViewHolder vh = new BuyListAdapter.BuyViewHolder(v);
            return vh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(BuyViewHolder holder, int position) {
            // Row numbers start at 1 and follow the sorted order, not the buy id.
            BuyRecord buy = buys.get(position);

            // Set row number
            holder.rowNumber.setText(String.valueOf(position + 1));

            // Set shopping list
            holder.shopList.setText(AppUtils.formatNumbersList(buy.shoppingList));

            // Set date and time
            if (buy.date.length() > 0) {
                // The date line is shown only for a non-empty date; visibility is set on every
                // bind because the holder may have shown another record before.
                holder.dateText.setText(
                        getString(R.string.date) + " : " + AppUtils.toPersianDigits(buy.date)
                                + getString(R.string.hour) + " : " + AppUtils.toPersianDigits(buy.time));
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            // Build finance text based on balance
            String finTxt = getString(R.string.buy_amount) + " : " +
                    AppUtils.boldHtml(G.getNumberFormat().format(buy.buyAmount)) + " " +
                    G.getCurrency() + "<br>";

            // A negative balance is shown as a positive amount under my_request_from_this_buy, so
            // -250 reads 250; zero and above go under seller_request_from_this_buy, and the two
            // branches pass different last flags to styleHtml.
            if (buy.balance < 0) {
                // Seller owes customer
                finTxt += getString(R.string.my_request_from_this_buy) + " : " +
                        AppUtils.styleHtml(G.getNumberFormat().format(-buy.balance), true, true) +
                        " " + G.getCurrency();
                holder.debitText.setText(Html.fromHtml(finTxt));
            } else {
                // Customer owes seller
                finTxt += getString(R.string.seller_request_from_this_buy) + " : " +
                        AppUtils.styleHtml(G.getNumberFormat().format(buy.balance), true, false) +
                        " " + G.getCurrency();
                holder.debitText.setText(Html.fromHtml(finTxt));
            }

            // Load image
            holder.image.setImageBitmap(null);
            holder.imageLabel.setText(getText(R.string.ic_buy));
            // The bitmap is cleared above because holders are reused and would otherwise show the
            // previous record's image until this load completes; the key is seller_buy_ plus the
            // buy id, passed with lastEditDate.
            new ImageLoader().loadImage(getActivity(), "seller_buy_" + buy.buyId, holder.image, buy.lastEditDate);

            // Set listeners
            holder.root.setOnClickListener(v -> openBuyDetails(buy, v));
            // The share button stays hidden; the SMS button opens the same popup as sharing would,
            // with mode 1 instead of 2.
            holder.shareButton.setVisibility(View.GONE);
            holder.shareButton.setOnClickListener(v -> shareBuy(buy, v));
            holder.smsButton.setOnClickListener(v -> smsBuy(buy, v));
        }

        private void smsBuy(BuyRecord buy, View v) {
            new SharePopup(getActivity()).showSellerBuyPopup(sellerId + "", buy.buyId + "", 1);
        }

        private void shareBuy(BuyRecord buy, View v) {
            new SharePopup(getActivity()).showSellerBuyPopup(sellerId + "", buy.buyId + "", 2);
        }

        /**
         * Only the buy id is passed, under the seller_buy_id extra.
         */
        private void openBuyDetails(BuyRecord buy, View v) {
            Intent intent = new Intent(getActivity(), ActivityViewSellerBuy.class);
            intent.putExtra("seller_buy_id", buy.buyId);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return buys.size();
        }
    }

    /**
     * Long.compare with b before a gives newest first without the overflow a subtraction could
     * cause; for keys 5 and 9 it returns a positive value, so 9 comes first.
     */
    private static int compareByTimeDesc(BuyRecord a, BuyRecord b) {
        return Long.compare(b.timestamp, a.timestamp);
    }
}
