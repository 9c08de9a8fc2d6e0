/*
 * Lists the non-removed withdrawals of one fund account, whose id comes from the "fund_acc_id"
 * extra, newest first, and opens the detail screen for a tapped row. onCreate rejects a missing
 * account id and attaches WithdrawalAdapter to the recycler. onResume calls loadItems when the
 * storage permission check passes. The adapter reads the shared items list directly, so every
 * reload must end with a change notification.
 */
package old.adinapp.supermarket.fund_acc.withdrawal;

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

import app.fundacc.FundAccountHelper;
import app.main.BaseSupermarketActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

public class ActivityWithdrawalList extends BaseSupermarketActivity
        implements View.OnClickListener {

    MyRecyclerView recyclerView;
    WithdrawalAdapter adapter;
    ArrayList<WithdrawalItem> items = new ArrayList<>();
    long fundAccId;

    /**
     * Compares b to a, so later dates sort first. For example, a=100 and b=200 gives a positive
     * result, placing b first. Equal dates return 0, and Collections.sort is stable, so ties keep
     * the query's id-descending order.
     */
    private static int compareByDateDesc(WithdrawalItem a, WithdrawalItem b) {
        return Long.compare(b.dateMillis, a.dateMillis);
    }

    //region ---------------------------------------- onClick
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // The add button adds a withdrawal from this fund or account.
                Intent i = new Intent(getActivity(), ActivityAddOrEditWithdrawal.class);
                i.putExtra("fund_acc_id", fundAccId);
                startActivity(i);

                break;
        }
    }

    //endregion


    //region ---------------------------------------- onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);

        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);
        // Only a positive account id builds the screen. Otherwise the activity finishes and
        // adapter stays null.
        if (fundAccId > 0) {

            title = " \"" + getString(R.string.withdrawal_from)
                    + " " + FundAccountHelper.getFundAccName(fundAccId) + "\"";

            recyclerView.setHasFixedSize(true);
            WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(this);

            recyclerView.setLayoutManager(llm);
            adapter = new WithdrawalAdapter();
            recyclerView.setAdapter(adapter);
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
            findViewById(R.id.fab).setOnClickListener(this);
        } else {
            AppUtils.showToastRes(R.string.not_found);
            finish();
        }
    }

    //endregion

    //region ---------------------------------------- onResume
    @Override
    protected void onResume() {
        super.onResume();
        // Items are loaded only when checkStoragePermission returns true; otherwise the list keeps
        // its earlier contents.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadItems();
        }
    }

    //endregion

    //region ---------------------------------------- loadItems
    void loadItems() {
        // The list is emptied before reloading, because loadItems runs on every onResume.
        items.clear();
        items.clear();

        // Selects this account's non-removed withdrawals, highest id first; the order is then
        // replaced by the date sort below.
        Cursor c = G.getDatabase().rawQuery("select * from withdrawal where remove = 0 AND fund_acc_id = "
                + fundAccId + " order by id desc;", null);
        while (c.moveToNext()) {
            WithdrawalItem item = new WithdrawalItem();
            item.withdrawalId = AppUtils.getLongColumn(c, "withdrawal_id");
            // Rows whose withdrawal_id reads 0 are skipped, because the detail screen rejects id
            // 0.
            if (item.withdrawalId == 0) {
                continue;
            }
            item.price = AppUtils.getDoubleColumn(c, "price");
            item.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            item.dateTime = AppUtils.getStringColumn(c, "date_time");
            // The date text is parsed once into milliseconds for sorting, and the original text is
            // kept for display.
            item.dateMillis = AppUtils.parseDigitsLong(item.dateTime);
            items.add(item);
        }
        c.close();

        // newest date first
        Collections.sort(items, (a, b) -> compareByDateDesc(a, b));
        // The whole list is redrawn because it is rebuilt from scratch.
        adapter.notifyDataSetChanged();
    }

    //endregion


    //region ---------------------------------------- WithdrawalItem
    static class WithdrawalItem {
        /**
         * Holds one row read from the withdrawal table; dateMillis exists only for sorting.
         */
        long withdrawalId;
        double price;
        String dateTime;
        long dateMillis;
        long lastEditDate;
    }

    //endregion

    //region ---------------------------------------- WithdrawalAdapter
    public class WithdrawalAdapter extends RecyclerView.Adapter<WithdrawalAdapter.WithdrawalViewHolder> {

        //region ---------------------------------------- onAttachedToRecyclerView
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        //endregion

        //region ---------------------------------------- onCreateViewHolder
        @Override
        public WithdrawalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivityWithdrawalList.this).inflate(R.layout.input_output_single, parent, false);
            WithdrawalViewHolder vh = new WithdrawalViewHolder(v);
            return vh;
        }

        //endregion

        //region ---------------------------------------- onBindViewHolder
        @Override
        public void onBindViewHolder(WithdrawalViewHolder holder, int position) {
            WithdrawalItem item = items.get(position);

            // The amount is bold through HTML, followed by the currency.
            holder.priceText.setText(Html.fromHtml(getString(R.string.widthrawal_amount) + " : <b>"
                    + G.getNumberFormat().format(item.price) + "</b> "
                    + G.getCurrency()));

            holder.dateText.setText(Html.fromHtml(getString(R.string.widthrawal_date)
                    + " : " + AppUtils.styleHtml(item.dateTime, true, false)));

            // The bitmap is cleared first, so a recycled holder does not keep the previous row's
            // picture.
            holder.image.setImageBitmap(null);
            holder.imageLabel.setText(getText(R.string.ic_output));
            ImageLoader imgLoader = new ImageLoader();
            imgLoader.loadImage(getActivity(), "withdrawal_" + item.withdrawalId, holder.image, item.lastEditDate);

            // The lambda captures this position's item, so a tap opens the withdrawal bound here.
            holder.rootLayout.setOnClickListener(v -> openWithdrawal(item, v));
        }

        //endregion

        //region ---------------------------------------- getItemCount
        @Override
        public int getItemCount() {
            return items.size();
        }

        //endregion

        //region ---------------------------------------- openWithdrawal
        private void openWithdrawal(WithdrawalItem withdrawal, View v) {
            Intent i = new Intent(getActivity(), ActivityViewWithdrawal.class);
            i.putExtra("withdrawal_id", withdrawal.withdrawalId);
            startActivity(i);
        }
        //endregion

        //region ---------------------------------------- class WithdrawalViewHolder
        class WithdrawalViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView dateText;
            TextView inputText;
            TextView amountText;
            TextView priceText;
            CircleImageView image;
            TextView imageLabel;


            WithdrawalViewHolder(View v) {
                super(v);
                rootLayout = (LinearLayout) v.findViewById(R.id.lytRoot);
                dateText = (TextView) v.findViewById(R.id.txtDate);
                inputText = (TextView) v.findViewById(R.id.txtInput);
                amountText = (TextView) v.findViewById(R.id.txtAmoung);
                priceText = (TextView) v.findViewById(R.id.txtPrice);
                image = (CircleImageView) v.findViewById(R.id.img);
                imageLabel = (TextView) v.findViewById(R.id.txtImg);


                // The amount field of the shared row layout is hidden.
                amountText.setVisibility(View.GONE);

                AppUtils.applyFontsRecursive(rootLayout);
            }
        }
        //endregion
    }
    //endregion
}
