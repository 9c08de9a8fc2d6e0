/*
 * Shows the payments recorded for one customer, whose id comes from the intent's "customer_id"
 * extra, as a numbered list. onCreate sets the title, closes the screen when the id is missing and
 * wires the adapter. onResume reloads through loadPays whenever the storage permission check
 * passes, so coming back from a payment's detail screen refreshes the list. loadPays rebuilds the
 * shared pays list from customer_pay rows not flagged as removed, adds cheque totals to each
 * amount, sorts newest first and notifies the adapter, which reads pays directly when binding.
 * Tapping a row opens that payment; the SMS label opens a share popup.
 */
package old.adinapp.supermarket.customer.pay;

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

public class ActivityCustomerPayList extends BaseSupermarketActivity {

    MyRecyclerView recyclerView;
    CustomerPayAdapter adapter;
    long customerId;
    String customerName;

    ArrayList<PayRecord> pays = new ArrayList<>();

    /**
     * Orders newer records first because b is compared against a: with a.dateTimeMillis 200 and
     * b.dateTimeMillis 100, Long.compare(100, 200) is -1, so a sorts ahead of b.
     */
    private static int compareByDateTimeDesc(PayRecord a, PayRecord b) {
        return Long.compare(b.dateTimeMillis, a.dateTimeMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title is assigned before super.onCreate runs; when the "customer_name" extra is
        // absent the generic list title is used instead.
        if ((customerName = getIntent().getStringExtra("customer_name")) != null)
            title = getString(R.string.payes_of) + " \"" + customerName + "\"";
        else
            title = getString(R.string.payes_list);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        // نیاز به شناسه مشتری برای نمایش پرداخت‌های آن
        customerId = getIntent().getLongExtra("customer_id", 0);
        // getLongExtra returns the default 0 when the extra is absent, so a missing id shows a
        // toast and finishes before any list view is set up.
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CustomerPayAdapter();
        recyclerView.setAdapter(adapter);

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Payments are loaded only when the storage permission check returns true; otherwise the
        // list keeps whatever it last held, which is empty on first start.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            loadPays();
    }

    /**
     * One display row; dateTimeMillis is derived in loadPays from the date and time strings rather
     * than read from a column.
     */
    static class PayRecord {
        long id;
        String time, date;
        double amount;
        long dateTimeMillis;
        long lastEditDate;
    }

    void loadPays() {

        // Clearing first keeps each reload from onResume from appending duplicate rows.
        pays.clear();

        // customerId is a long, so only digits are concatenated into the query. The SQL ordering
        // by id matters only as the tie-breaker for the sort below.
        String query = "select * from customer_pay WHERE customer_id = " + customerId + " AND  remove = 0 ORDER BY id desc;";

        Cursor c = G.getDatabase().rawQuery(query, null);
        while (c.moveToNext()) {
            PayRecord p = new PayRecord();
            p.id = AppUtils.getLongColumn(c, "customer_pay_id");
            p.time = AppUtils.getStringColumn(c, "customer_pay_time");
            p.date = AppUtils.getStringColumn(c, "customer_pay_date");
            // مبلغ = ستون pay به‌علاوه جمع مبلغ چک‌ها
            p.amount = AppUtils.getDoubleColumn(c, "pay")
                    + ChequeDao.getTotalPrice(AppUtils.getStringColumn(c, "cheque"));
            // Date then time are joined and parsed into one number, so the date weighs more than
            // the time when both strings have fixed widths.
            p.dateTimeMillis = AppUtils.parseDigitsLong(p.date + p.time);
            p.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            pays.add(p);
        }
        c.close();

        // Collections.sort is stable, so payments with the same date and time keep the
        // newest-id-first order from the query.
        Collections.sort(pays, (p1, p2) -> compareByDateTimeDesc(p1, p2));

        // A full refresh is used because the list was rebuilt in place.
        adapter.notifyDataSetChanged();
    }

    public class CustomerPayAdapter extends RecyclerView.Adapter<CustomerPayAdapter.PayViewHolder> {


        class PayViewHolder extends RecyclerView.ViewHolder {

            TextView dateText, payText, imageText, shareText, rowText, smsText;
            CircleImageView image;
            LinearLayout rootLayout;

            PayViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.lytRoot);
                dateText = view.findViewById(R.id.txtDate);
                payText = view.findViewById(R.id.txtPay);
                image = view.findViewById(R.id.img);
                imageText = view.findViewById(R.id.txtImg);
                shareText = view.findViewById(R.id.txtShare);
                smsText = view.findViewById(R.id.txtSms);
                rowText = view.findViewById(R.id.txtRow);
                // The row number is always visible in this list.
                rowText.setVisibility(View.VISIBLE);


                AppUtils.applyFontsRecursive(rootLayout);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view = LayoutInflater.from(ActivityCustomerPayList.this).inflate(R.layout.customer_pay_list_single, viewGroup, false);
            return new PayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PayViewHolder holder, int position) {

            PayRecord pay = pays.get(position);
            // Row numbers are 1-based display positions, so the newest payment shows 1.
            holder.rowText.setText(String.valueOf(position+1));

            // نمایش مبلغ پرداخت
            holder.payText.setText(Html.fromHtml(getString(R.string.pay) + ": <b>"
                    + G.getNumberFormat().format(pay.amount)
                    + "</b> " + G.getCurrency()));

            // نمایش تاریخ/ساعت
            if (pay.date.length() > 0) {
                holder.dateText.setText(getString(R.string.date) + ": " + AppUtils.toPersianDigits(pay.date) + " " +
                        getString(R.string.hour) + " : " + AppUtils.toPersianDigits(pay.time));
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            // تصویر (اختیاری)
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.bank_card));
            // The bitmap was cleared just above because holders are reused; the image is looked up
            // by "customer_pay_" plus the payment id, for example customer_pay_42, and
            // lastEditDate is passed along with it.
            new ImageLoader().loadImage(getActivity(), "customer_pay_" + pay.id, holder.image, pay.lastEditDate);

            // کلیک برای مشاهده پرداخت
            holder.rootLayout.setOnClickListener(view -> openPayView(pay, view));

            // اشتراک‌گذاری پنهان است؛ ارسال پیامک
            holder.shareText.setVisibility(View.GONE);
            holder.smsText.setOnClickListener(view -> sendPayBySms(pay, view));

        }

        private void sendPayBySms(PayRecord pay, View view) {

            // Both ids are passed as decimal strings.
            new SharePopup(getActivity()).showCustomerPayPopup(customerId + "", pay.id+"", 1);

        }


        private void openPayView(PayRecord pay, View view) {
            Intent i = new Intent(getActivity(), ActivityViewCustomerPay.class);
            // The detail screen receives only the payment id.
            i.putExtra("customer_pay_id", pay.id);
            startActivity(i);
        }

        @Override
        public int getItemCount() {
            // The count reads pays directly, so pays must change only together with a
            // notifyDataSetChanged call.
            return pays.size();
        }
    }
}
