/*
 * Lists the non-removed outputs of one product, ordered newest first, and opens an output's detail
 * screen when its row is tapped. onCreate reads the product id and name from the intent, closes
 * the screen for marketers denied inventory viewing, and sets up the RecyclerView with
 * OutputAdapter. On each resume, once storage permission is granted, loadOutputs rereads the
 * output table into allOutputs, sorts it and copies it into shownOutputs, the list the adapter
 * binds.
 */
package old.adinapp.supermarket.product.output;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;

import permission.PermissionFlags;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

public class ActivityListOutput extends BaseSupermarketActivity {
    MyRecyclerView recyclerView;
    OutputAdapter adapter;
    /**
     * Every loaded record, sorted by compareByDate; shownOutputs is filled from it and is what the
     * adapter reads.
     */
    ArrayList<OutputRecord> allOutputs = new ArrayList<>();
    ArrayList<OutputRecord> shownOutputs = new ArrayList<>();
    long productId;
    String productName;
    /**
     * Unit of the product, read once in onCreate and appended to every amount line.
     */
    String unitName = "";

    /**
     * Arguments are swapped to sort descending: a=5, b=9 gives Long.compare(9, 5) = 1, so a is
     * placed after b.
     */
    private static int compareByDate(OutputRecord a, OutputRecord b) {
        return Long.compare(b.dateTimeMillis, a.dateTimeMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        // Marketers without the inventory permission get a toast and the screen closes.
        // ActivityListProduct.ready is cleared before finishing.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                ActivityListProduct.ready = false;
                finish();
                return;
            }
        }
        recyclerView = findViewById(R.id.recycler_view);
        // A missing extra yields 0, which the query then matches as product_id = 0.
        long productId = getIntent().getLongExtra("product_id", 0);
        this.productId = productId;
        productName = getIntent().getStringExtra("product_name");
        title = getString(R.string.output_of) + " \"" + productName + "\"";
        unitName = ProductUtils.getUnit("" + productId);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // adapter
        adapter = new OutputAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the detail screen;
        // nothing is loaded unless the check returns true.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadOutputs();
        }
    }

    void loadOutputs() {
        // Both lists are cleared first so repeated resumes do not duplicate records.
        allOutputs.clear();
        shownOutputs.clear();
        Cursor cursor = G.getDatabase().rawQuery("select * from output WHERE " +
                "remove = 0 AND product_id = " + productId + " order by id desc;", null);
        while (cursor.moveToNext()) {
            OutputRecord record = new OutputRecord();
            record.outputId = AppUtils.getLongColumn(cursor, "output_id");
            // Rows with output_id 0 are skipped and never listed.
            if (record.outputId == 0) continue;
            record.price = AppUtils.getDoubleColumn(cursor, "sell_price");
            record.count = AppUtils.getDoubleColumn(cursor, "output_count");
            record.date = AppUtils.getStringColumn(cursor, "output_date");
            record.time = AppUtils.getStringColumn(cursor, "output_time");
            record.lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            // The date and time strings are joined and turned into one number by parseDigitsLong;
            // compareByDate orders records by that number.
            record.dateTimeMillis = AppUtils.parseDigitsLong(record.date + record.time);
            allOutputs.add(record);
        }
        cursor.close();
        // Collections.sort is stable, so records with equal values keep the id-descending order of
        // the query.
        Collections.sort(allOutputs, (o1, o2) -> compareByDate(o1, o2));
        shownOutputs.addAll(allOutputs);
        // One full refresh, since the whole list may have changed.
        adapter.notifyDataSetChanged();

    }

    /**
     * One row of the output table as the list shows it.
     */
    static class OutputRecord {
        long outputId;
        String date;
        String time;
        long dateTimeMillis;
        long lastEditDate;
        double count = 0;
        double price = 0;
    }

    public class OutputAdapter extends RecyclerView.Adapter<OutputAdapter.OutputViewHolder> {

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }


        class OutputViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView dateView;
            TextView priceView;
            TextView inputView;
            TextView amountView;
            CircleImageView imageView;
            TextView imageTextView;

            OutputViewHolder(@NonNull View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                dateView = itemView.findViewById(R.id.txtDate);
                priceView = itemView.findViewById(R.id.txtPrice);
                inputView = itemView.findViewById(R.id.txtInput);
                amountView = itemView.findViewById(R.id.txtAmoung);
                imageView = itemView.findViewById(R.id.img);
                imageTextView = itemView.findViewById(R.id.txtImg);
                AppUtils.applyFontsRecursive(root);
            }
        }

        @NonNull
        @Override
        public OutputViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivityListOutput.this).inflate(R.layout.input_output_single, parent, false);
            return new OutputViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OutputViewHolder holder, int position) {
            OutputRecord record = shownOutputs.get(position);
            // Price, amount and date lines are built as HTML so the values render bold or styled;
            // the price uses the shared number format and currency.
            holder.priceView.setText(Html.fromHtml(getString(R.string.output_price) + " : <b>" + G.getNumberFormat().format(record.price) + "</b> " + G.getCurrency()));
            holder.amountView.setText(Html.fromHtml(getString(R.string.amount_output) + " : <b>" + G.getNumberFormat().format(record.count) + "</b> " + unitName));
            holder.dateView.setText(Html.fromHtml(getString(R.string.output_date) + " : " + AppUtils.styleHtml(record.date, true, false) + " " + getString(R.string.hour) + " : " + AppUtils.styleHtml(record.time, true, false)));

            // A recycled holder may still show an earlier record's image, so it is cleared before
            // the new load starts.
            holder.imageView.setImageBitmap(null);
            holder.imageTextView.setText(getText(R.string.ic_output));

            ImageLoader loader = new ImageLoader();
            // The image is looked up by the key output_ plus the output id, with lastEditDate
            // passed along to the loader.
            loader.loadImage(getActivity(), "output_" + record.outputId, holder.imageView, record.lastEditDate);

            holder.root.setOnClickListener(view -> openOutput(record, view));
        }

        private void openOutput(OutputRecord record, View view) {
            // The detail screen gets the output id to load and the product name that was passed
            // into this screen.
            Intent intent = new Intent(ActivityListOutput.this.getActivity(), ActivityViewOutput.class);
            intent.putExtra("output_id", record.outputId);
            intent.putExtra("product_name", productName);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            // Counts shownOutputs, the same list onBindViewHolder indexes.
            return shownOutputs.size();
        }
    }
}
