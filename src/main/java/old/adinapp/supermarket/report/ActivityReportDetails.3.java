/*
 * Shows a scrolling list of report entries and opens a detail screen for the entry that is tapped.
 * onCreate reads the query and date range from the launching Intent and takes the customer and
 * product selections from static fields of ActivityReport. It then shows a wait dialog and hands
 * showMessage to a BackgroundTaskRunner with refreshList as the callback. The adapter reads the
 * shared costEntries list directly, and loadColumns fills the columns list and the header cells of
 * an export row from one table.
 */
package old.adinapp.supermarket.report;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.main.BaseSupermarketActivity;
import app.localdb.HiddenColumnsTable;
import invoice.ExcelRow;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.BackgroundTaskRunner;

public class ActivityReportDetails extends BaseSupermarketActivity {

    DetailsAdapter adapter;
    MyRecyclerView recyclerView;
    String query;
    ArrayList<ExcelRow> exportRows;
    long rangeStart;
    long endDate;
    long fromMillis;
    long newToDate;
    boolean hasData;
    /**
     * Backing list for the adapter, which keeps no copy of its own, so every bound row comes from
     * here.
     */
    ArrayList<CostEntry> costEntries = new ArrayList<>();
    boolean exportToExcel = false;
    boolean allCustomers = true;
    boolean allProducts = true;
    public ArrayList<Long> selectedIds;
    public ArrayList<Long> excludedIds;
    /**
     * Cleared and refilled on each loadColumns call, one entry per matching database column.
     */
    ArrayList<ExtraColumn> columns = new ArrayList<ExtraColumn>();
    Dialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        exportRows = new ArrayList<>();
        recyclerView = (MyRecyclerView) this.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DetailsAdapter();
        recyclerView.setAdapter(adapter);
        exportToExcel = getIntent().getBooleanExtra("exportExcel", false);
        query = getIntent().getStringExtra("query");
        rangeStart = getIntent().getLongExtra("startDate", 0L);
        endDate = getIntent().getLongExtra("endDate", 0L);
        fromMillis = getIntent().getLongExtra("fromMillis", 0L);
        newToDate = getIntent().getLongExtra("toMillis", 0L);
        // True only when both startDate and endDate extras are positive, since a missing extra
        // reads as 0.
        hasData = rangeStart > 0 && endDate > 0;
        // the table name is the part of the query before an optional '@'
        String table = query;
        if (query.contains("@")) {
            // For example, a query of "sales@5" gives the table "sales", and a query with no '@'
            // is used whole as the table name.
            table = query.substring(0, query.indexOf("@"));
        }
        // These static fields may be null, so the defaults of true stay in place when a checkbox
        // is absent.
        if (ActivityReport.customersCheck != null) {
            allCustomers = ActivityReport.customersCheck.isChecked();
        }
        if (ActivityReport.productsCheck != null) {
            allProducts = ActivityReport.productsCheck.isChecked();
        }
        // Plain assignment, so this field and the static field refer to the same list object; only
        // a null falls back to a new empty list.
        selectedIds = ActivityReport.selectedCustomerIds;
        if (selectedIds == null) selectedIds = new ArrayList<>();
        excludedIds = ActivityReport.selectedProductIds;
        if (excludedIds == null) excludedIds = new ArrayList<>();
        this.findViewById(R.id.lyt).setVisibility(View.GONE);
        loadingDialog = AppUtils.showWaitDialog(this);
        // A lambda may capture only an effectively final local, and table can be reassigned above,
        // so its value is copied here first.
        String finalTable = table;
        new BackgroundTaskRunner(() -> showMessage(finalTable), getActivity()).setCallback(() -> refreshList());
    }

    // reads the titles of the extra text, barcode, phone and price columns from the row with id 0
    void loadColumns(String tname, ExcelRow row) {
        columns.clear();
        // The table name is wrapped by quoteIdentifier, while the id value is a fixed literal.
        Cursor cursor = G.getDatabase().rawQuery("select * from " + quoteIdentifier(tname) + " where id = '0';", null);
        String[] columnNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String cname : columnNames) {
                // Only columns whose names start with one of these four prefixes become extra
                // columns. Each title also goes into the export row's cells, in cursor column
                // order.
                if (cname.startsWith("TEXT") || cname.startsWith("BARCODE") || cname.startsWith("PHONE") || cname.startsWith("PRICE")) {
                    if (HiddenColumnsTable.loadHiddenColumns().contains(cname)) {
                        cursor.close();
                        return;
                    }
                    ExtraColumn ec = new ExtraColumn();
                    ec.title = AppUtils.getStringColumn(cursor, cname);
                    ec.column = cname;
                    columns.add(ec);
                    row.cells.add(ec.title);
                }
            }
        }
        cursor.close();
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so my"tab becomes "my""tab"
     * and the name reads as one identifier in SQL.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsViewHolder> {


        @Override
        public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityReportDetails.this);
            View view = inflater.inflate(R.layout.report_details_single, parent, false);
            return new DetailsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DetailsViewHolder viewHolder, int position) {
            final CostEntry entry = costEntries.get(position);
            // Title, amount and date are parsed as HTML, while description3 below is set as plain
            // text.
            viewHolder.titleView.setText(Html.fromHtml(entry.title));
            viewHolder.descriptionView.setText(Html.fromHtml(entry.amountText));
            viewHolder.description2View.setText(Html.fromHtml(entry.dateText));
            // The third line is made visible only when there is text for it.
            if (entry.description3 != null && entry.description3.length() > 0){
                viewHolder.description3View.setVisibility(View.VISIBLE);
                viewHolder.description3View.setText(entry.description3);
            }
            // Clears any bitmap left from the entry this recycled holder last showed, before the
            // new image is requested.
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imageLabelView.setText(entry.actionLabel);
            // The image key is "product_" followed by the entry id, and the entry's date is passed
            // along with it.
            new ImageLoader().loadImage(getActivity(), "product_" + entry.id, viewHolder.imageView, entry.date);
            viewHolder.root.setOnClickListener(view -> openDetail(entry, view));
        }

        /**
         * Each entry carries its own target screen and extra key, so different entries can open
         * different activities with their long id.
         */
        private void openDetail(CostEntry entry, View v) {
            Intent intent = new Intent(getActivity(), entry.targetClass);
            intent.putExtra(entry.idKey, entry.id);
            ActivityReportDetails.this.startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return costEntries.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }


        class DetailsViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView titleView;
            TextView descriptionView;
            TextView description2View;
            TextView description3View;
            TextView imageLabelView;
            CircleImageView imageView;

            DetailsViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                descriptionView = (TextView) itemView.findViewById(R.id.txtDesc);
                description2View = (TextView) itemView.findViewById(R.id.txtDesc2);
                description3View = (TextView) itemView.findViewById(R.id.txtDesc3);
                imageLabelView = (TextView) itemView.findViewById(R.id.txtImg);
                imageView = (CircleImageView) itemView.findViewById(R.id.img);
                // Applies fonts once per holder to the whole inflated row, not on every bind.
                AppUtils.applyFontsRecursive(root);
            }
        }
    }

    /**
     * One row of the list, where title, amountText and dateText default to empty strings so the
     * HTML calls in onBindViewHolder get no null from them.
     */
    static class CostEntry {
        long id;
        long code;
        long date;
        String title = "";
        String amountText = "";
        String dateText = "";
        String iconPath;
        String description3 = "";
        String actionLabel;
        Class targetClass;
        String idKey;
        String idPrefix;
    }

    /**
     * Pairs a database column name with the title read for it from the row whose id is 0.
     */
    static class ExtraColumn {
        String title;
        String column;
    }

}
