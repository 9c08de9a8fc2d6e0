/*
 * Lists every non-removed payment made to one seller, whose id and name arrive in the launching
 * intent. Each time the screen resumes with storage permission, loadPays reads the seller_pay rows
 * into PayItem objects, sorts them newest first and tells the inner adapter to redraw. A row's
 * amount is its cash pay column plus the total of the cheques that row references. Tapping a row
 * opens ActivityViewSellerPay for that payment id, and the SMS button passes the seller and
 * payment ids to SharePopup.
 */
package old.adinapp.supermarket.seller.pay;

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

import cheque.ChequeDao;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;

import app.main.BaseSupermarketActivity;
import app.main.SharePopup;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

public class ActivitySellerPayList extends BaseSupermarketActivity {

    /**
     * Read from the seller_id extra; 0 means the extra was absent, and onCreate closes the screen
     * in that case.
     */
    long sellerId;
    String sellerName;
    MyRecyclerView recyclerView;
    SellerPayAdapter adapter;
    /**
     * The one list instance the adapter reads from; loadPays clears and refills it in place rather
     * than replacing it, so the adapter never needs a new reference.
     */
    ArrayList<PayItem> payItems = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is assigned before super.onCreate runs, so it already holds its final text
        // when the base class's onCreate executes.
        sellerName = getIntent().getStringExtra("seller_name");
        sellerId = getIntent().getLongExtra("seller_id", 0L);
        if (sellerName != null) {
            title = getString(R.string.pay_to_list) + "  \"" + sellerName + "\"";
        } else {
            title = getString(R.string.seler_pay_list);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        // A missing seller_id extra falls back to 0, so this catches launches without a seller;
        // the return keeps the recycler view and adapter from being set up at all.
        if (sellerId == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SellerPayAdapter();
        recyclerView.setAdapter(adapter);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load runs on every resume, so a payment added, edited or deleted on another screen
        // shows up on return; if the storage check fails, the list keeps what it had before, which
        // is empty on first start.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadPays();
        }
    }

    /**
     * Rebuilds payItems from the database on the calling thread and then refreshes the adapter
     * once; the query already orders by id descending, and the sort below reorders by date and
     * time.
     */
    void loadPays() {
        payItems.clear();
        String q = "select * from seller_pay WHERE remove = 0 AND seller_id = " + sellerId + " ORDER BY id desc;";
        Cursor c = G.getDatabase().rawQuery(q, null);
        while (c.moveToNext()) {
            PayItem item = new PayItem();
            item.id = AppUtils.getLongColumn(c, "seller_pay_id");
            item.date = AppUtils.getStringColumn(c, "seller_pay_date");
            item.time = AppUtils.getStringColumn(c, "seller_pay_time");
            item.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            // The shown amount combines cash and cheques, e.g. a pay value of 150000 with
            // referenced cheques totalling 350000 gives a row showing 500000.
            item.amount = AppUtils.getDoubleColumn(c, "pay") + ChequeDao.getTotalPrice(AppUtils.getStringColumn(c, "cheque"));
            // A numeric sort key derived from the date string followed by the time string, so the
            // date dominates and the time breaks ties within a day.
            item.timestamp = AppUtils.parseDigitsLong(item.date + item.time);
            payItems.add(item);
        }
        c.close();
        // Compares b to a, so larger keys (later payments) come first; the sort is stable, so rows
        // with equal keys keep the id-descending order from the query.
        Collections.sort(payItems, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        adapter.notifyDataSetChanged();

    }

    /**
     * Binds payItems to rows of the customer_pay_list_single layout; it reads the outer activity's
     * list and seller id directly, so it only works as an inner class of this activity.
     */
    public class SellerPayAdapter extends RecyclerView.Adapter<SellerPayAdapter.PayViewHolder> {

        @Override
        public void onBindViewHolder(final PayViewHolder holder, int position) {

            final PayItem item = payItems.get(position);
            // Row numbers are 1-based display counters taken from the position, not database ids.
            holder.rowNumberView.setText(String.valueOf(position + 1));
            holder.payView.setText(Html.fromHtml(getString(R.string.pay) + " : " + "<b>" + G.getNumberFormat().format(item.amount) + "</b>" + " " + G.getCurrency()));
            // Rows with an empty date string hide the whole date line instead of showing blank
            // labels.
            if (item.date.length() > 0) {
                holder.dateView.setText(getString(R.string.date) + " : " + AppUtils.toPersianDigits(item.date) + getString(R.string.hour) + " : " + AppUtils.toPersianDigits(item.time));
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }
            // A recycled holder may still show the previous row's picture, so it is cleared before
            // this row's image is requested.
            holder.imageView.setImageBitmap(null);
            holder.imageLabel.setText(getText(R.string.bank_card));
            // The image is looked up by the key "seller_pay_" plus the payment id, with the row's
            // last edit date passed alongside.
            new ImageLoader().loadImage(ActivitySellerPayList.this, "seller_pay_" + item.id, holder.imageView, item.lastEditDate);


            holder.rootLayout.setOnClickListener((view) -> {
                openPayDetail(item, view);
            });
            // The share button is always hidden in this list, so its listener is wired but cannot
            // be tapped.
            holder.shareButton.setVisibility(View.GONE);
            holder.shareButton.setOnClickListener((view) -> {
                shareReceipt(item, view);
            });
            holder.smsButton.setOnClickListener((view) -> {
                sendSms(item, view);
            });
        }

        private void openPayDetail(PayItem item, View view) {
            Intent intent = new Intent(getActivity(), ActivityViewSellerPay.class);
            intent.putExtra("seller_pay_id", item.id);
            startActivity(intent);
        }

        private void sendSms(PayItem item, View view) {
            SharePopup smsSender = new SharePopup(getActivity());
            // Both the SMS and share actions call the same popup with the same ids; the third
            // argument, 1 here and 2 in shareReceipt, is the only difference.
            smsSender.showSellerPayPopup(sellerId + "", item.id + "", 1);
        }

        private void shareReceipt(PayItem item, View view) {
            SharePopup smsSender = new SharePopup(getActivity());
            smsSender.showSellerPayPopup(sellerId + "", item.id + "", 2);
        }

        @Override
        public int getItemCount() {
            return payItems.size();
        }

        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(ActivitySellerPayList.this);
            View listItem = layoutInflater.inflate(R.layout.customer_pay_list_single, parent, false);
            PayViewHolder holder = new PayViewHolder(listItem);
            return holder;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Caches the row's child views once per inflated layout so binding does not repeat
         * findViewById.
         */
        class PayViewHolder extends RecyclerView.ViewHolder {
            TextView dateView, payView, smsButton, shareButton;
            CircleImageView imageView;
            TextView imageLabel;
            TextView rowNumberView;
            LinearLayout rootLayout;

            PayViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.lytRoot);
                dateView = itemView.findViewById(R.id.txtDate);
                payView = itemView.findViewById(R.id.txtPay);
                imageView = itemView.findViewById(R.id.img);
                imageLabel = itemView.findViewById(R.id.txtImg);
                smsButton = itemView.findViewById(R.id.txtSms);
                shareButton = itemView.findViewById(R.id.txtShare);
                rowNumberView = itemView.findViewById(R.id.txtRow);
                // The row-number view is forced visible here, so this list always shows it
                // whatever the layout's default is.
                rowNumberView.setVisibility(View.VISIBLE);
                AppUtils.applyFontsRecursive(rootLayout);
            }
        }
    }

    /**
     * One displayed payment: timestamp is only a sort key, and amount already includes the cheque
     * total.
     */
    static class PayItem {
        long id;
        String date, time;
        long timestamp;
        long lastEditDate;
        double amount;
    }
}
