/*
 * Lists the non-removed deposits of one fund or account, newest first, and opens
 * ActivityViewDeposit for a tapped row. onCreate reads fund_acc_id, checks the marketer permission
 * and attaches the adapter. onResume reloads the list each time the screen comes back, so changes
 * made on other screens appear. The adapter reads the activity's shared deposits list directly, so
 * loadDeposits must refill that list before it notifies the adapter.
 */
package old.adinapp.supermarket.fund_acc.deposit;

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

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.main.BaseSupermarketActivity;
import old.adinapp.supermarket.G;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

public class ActivityDepositList extends BaseSupermarketActivity implements View.OnClickListener {
    MyRecyclerView recyclerView;
    DepositAdapter adapter;
    /**
     * Shared with DepositAdapter and refilled in place by loadDeposits, never replaced by a new
     * list.
     */
    ArrayList<DepositItem> deposits = new ArrayList<>();
    long fundAccId;

    /**
     * One deposit row; dateMillis is a sort key built from the digits of dateTime.
     */
    static class DepositItem {
        long depositId;
        double price;
        String dateTime;
        long dateMillis;
        long lastEditDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        recyclerView = findViewById(R.id.recycler_view);
        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);

        // The title is built before the permission check, so it is set even when the screen then
        // closes.
        title = getString(R.string.payes_of) + " \"" + FundAccountHelper.getFundAccName(fundAccId) + "\"";
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager rvLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(rvLayoutManager);
        adapter = new DepositAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the storage permission check fails, the list keeps whatever it showed before.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            loadDeposits();
    }

    void loadDeposits() {
        deposits.clear();
        // Rows come in newest-id-first order and are then sorted again by date below.
        Cursor c = G.getDatabase().rawQuery("select * from deposit where remove = 0 AND fund_acc_id = " + fundAccId + " order by id desc;", null);
        while (c.moveToNext()) {
            DepositItem item = new DepositItem();
            item.depositId = AppUtils.getLongColumn(c, "deposit_id");
            // Rows with deposit_id 0 are skipped, so every listed item can open its detail screen.
            if (item.depositId == 0) continue;
            item.price = AppUtils.getDoubleColumn(c, "price");
            item.dateTime = AppUtils.getStringColumn(c, "date_time");
            item.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            item.dateMillis = AppUtils.parseDigitsLong(item.dateTime);
            deposits.add(item);
        }
        c.close();

        // Collections.sort is stable, so deposits with equal date keys keep the id-descending
        // order of the query.
        Collections.sort(deposits, (a, b) -> Long.compare(b.dateMillis, a.dateMillis));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // The add button adds a deposit to this fund or account.
                Intent intent = new Intent(getActivity(), ActivityAddOrEditDeposit.class);
                intent.putExtra("fund_acc_id", fundAccId);
                startActivity(intent);
                break;
        }
    }


    public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

        @Override
        public DepositViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(ActivityDepositList.this)
                    .inflate(R.layout.input_output_single, viewGroup, false);
            return new DepositViewHolder(view);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class DepositViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView dateText, inputText, amountText, priceText, imageText;
            CircleImageView imageView;

            DepositViewHolder(View inflate) {
                super(inflate);

                rootLayout = inflate.findViewById(R.id.lytRoot);
                dateText = inflate.findViewById(R.id.txtDate);
                inputText = inflate.findViewById(R.id.txtInput);
                amountText = inflate.findViewById(R.id.txtAmoung);
                priceText = inflate.findViewById(R.id.txtPrice);
                imageView = inflate.findViewById(R.id.img);
                imageText = inflate.findViewById(R.id.txtImg);

                // Deposit rows have no quantity, so the amount line of the shared layout is
                // hidden.
                amountText.setVisibility(View.GONE);

                AppUtils.applyFontsRecursive(rootLayout);

            }
        }

        @Override
        public void onBindViewHolder(DepositViewHolder holder, int pos) {
            DepositItem item = deposits.get(pos);

            holder.priceText.setText(Html.fromHtml(ActivityDepositList.this.getString(R.string.deposit_amoung) + ": <b>" +
                    G.getNumberFormat().format(item.price) + "</b> " + G.getCurrency()));

            holder.dateText.setText(Html.fromHtml(ActivityDepositList.this.getString(R.string.deposit_date) + ": " + AppUtils.styleHtml(item.dateTime, true, false)));

            // Clears the recycled holder's old picture first, so it does not show the previous
            // row's image while the new one loads.
            holder.imageView.setImageBitmap(null);
            holder.imageText.setText(ActivityDepositList.this.getText(R.string.ic_input));

            ImageLoader imageLoader = new ImageLoader();
            imageLoader.loadImage(ActivityDepositList.this.getActivity(), "deposit_" + item.depositId, holder.imageView, item.lastEditDate);

            // The listener holds the item bound at this moment, so a tap opens the deposit shown
            // in that row.
            holder.rootLayout.setOnClickListener(v -> openDepositDetail(item, v));
        }

        private void openDepositDetail(DepositItem item, View v) {
            Intent intent = new Intent(getActivity(), ActivityViewDeposit.class);
            intent.putExtra("deposit_id", item.depositId);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return deposits.size();
        }
    }
}
