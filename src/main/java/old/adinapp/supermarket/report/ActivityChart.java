/*
 * Shows a ranked horizontal bar chart for one of six reports: products by output or input count,
 * and sellers or customers by pay or buy amount. onCreate reads the report key and an optional
 * date range from the intent, shows a wait dialog, and hands loadChartData to BackgroundTaskRunner
 * with updateChart as its callback. loadChartData reads the matching table, sums amounts per id
 * into entries, sorts them largest first and copies them into items. updateChart turns the largest
 * amount into a pixels-per-unit scale for the adapter. Each row opens a popup that can open the
 * item's detail screen or remove the row from the displayed list.
 */
package old.adinapp.supermarket.report;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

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
import beltenor.BackgroundTaskRunner;

public class ActivityChart extends BaseSupermarketActivity {

    /**
     * Report key from the intent; loadChartData's switch matches it exactly, and an unknown key
     * leaves the chart empty with no title set.
     */
    String query;
    /**
     * Inclusive bounds compared against each row's parsed date column; both default to 0 when the
     * intent omits them.
     */
    long startDate,endDate;
    /**
     * Set in onCreate only when both bounds are positive, so one missing bound turns off date
     * filtering entirely.
     */
    boolean useDateFilter;
    /**
     * Shown in onCreate before loading starts and dismissed at the end of updateChart.
     */
    Dialog progressDialog;

    RecyclerView recyclerView;
    int chartWidth;
    /**
     * Pixels per unit of amount, so a row's bar width is barScale times its amount; it keeps its
     * previous value, initially 0, when there are no items or the top amount is not positive.
     */
    float barScale;
    ChartAdapter adapter;
    /**
     * Rows the adapter displays; hideFromChart removes from this list only, so hidden rows stay in
     * entries until loadChartData clears both lists.
     */
    ArrayList<ChartEntry> items = new ArrayList<>();
    /**
     * Working list where loadChartData sums rows per id; findEntryIndex searches this list, not
     * items.
     */
    ArrayList<ChartEntry> entries = new ArrayList<>();
    TextView xAxisLabel, yAxisLabel;

    /**
     * Opens the product detail screen for the id captured when the row's entry was built; the view
     * argument is not read.
     */
    private void openOutputProduct(long productId,View view){
        ProductUtils.openProductDetail(getActivity(),productId);
    }

    /**
     * Adds one output row's output_count to its product's total. It must run while the cursor is
     * on that row, which holds because loadChartData calls it inside the loop. A new entry is
     * built on every call but kept only for the first row of a product; for a later row the
     * existing entry is updated and the new entry, including its listener, is dropped.
     */
    private void addProductOutput(long productId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = productId;
        entry.clickListener = view -> openOutputProduct(productId, view);
        double value = AppUtils.getDoubleColumn(cursor, "output_count");
        int index = findEntryIndex(productId);

        // First row for this product: the entry starts with this row's value, and its label is the
        // formatted number plus the suffix from ProductUtils.getUnitOrDefault.
        if (index == -1) {
            entry.title = ProductUtils.getProductName(productId);
            entry.amount = value;
            entry.valueText = G.getNumberFormat().format(value) + " " +
                    ProductUtils.getUnitOrDefault(""+productId,getString(R.string.number));
            entries.add(entry);
        } else {
            // Repeated product: the amount accumulates and the label is rebuilt from the new
            // total, e.g. rows of 3 and 5 give an amount of 8 and a label starting with 8.
            entries.get(index).amount += value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +
                    ProductUtils.getUnitOrDefault(""+productId,getString(R.string.number));
        }
    }

    private void openInputProduct(long productId,View view){
        ProductUtils.openProductDetail(getActivity(),productId);
    }

    /**
     * Same accumulation as addProductOutput, but it reads the input table's input column, so rows
     * for one product are summed from a different source.
     */
    private void addProductInput(long productId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = productId;
        entry.clickListener = view -> openInputProduct(productId, view);
        double value = AppUtils.getDoubleColumn(cursor, "input");
        int index = findEntryIndex(productId);

        if (index == -1) {
            entry.title = ProductUtils.getProductName(productId);
            entry.amount = value;
            entry.valueText = G.getNumberFormat().format(value) + " " +
                    ProductUtils.getUnitOrDefault(""+productId,getString(R.string.number));
            entries.add(entry);
        } else {
            entries.get(index).amount += value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +
                    ProductUtils.getUnitOrDefault(""+productId,getString(R.string.number));
        }
    }

    /**
     * Opens the seller view for the id captured in the entry; the view argument is not read.
     */
    private void openSellerFromPay(long sellerId,View view){
        SellerDb.openSellerView(getActivity(),sellerId);
    }

    /**
     * Sums seller_pay rows per seller. The label is the formatted total followed by
     * G.getCurrency() instead of a product unit suffix.
     */
    private void addSellerPay(long sellerId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = sellerId;
        entry.clickListener = view -> openSellerFromPay(sellerId, view);
        double value =  AppUtils.getDoubleColumn(cursor, "pay");
        int index = findEntryIndex(sellerId);

        if(index == -1){
            entry.title = SellerDb.getSellerName(sellerId);
            entry.amount =  value;
            entry.valueText = G.getNumberFormat().format(value) + " " +G.getCurrency();
            entries.add(entry);
        }else{
            entries.get(index).amount +=  value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +G.getCurrency();
        }
    }

    private void openSellerFromBuy(long sellerId,View view){
        SellerDb.openSellerView(getActivity(),sellerId);
    }

    /**
     * Sums seller_buy rows per seller, using the same first-or-repeat logic and currency label as
     * addSellerPay.
     */
    private void addSellerBuy(long sellerId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = sellerId;
        entry.clickListener = view -> openSellerFromBuy(sellerId, view);
        double value =  AppUtils.getDoubleColumn(cursor, "buy");
        int index = findEntryIndex(sellerId);

        if(index == -1){
            entry.title = SellerDb.getSellerName(sellerId);
            entry.amount =  value;
            entry.valueText = G.getNumberFormat().format(value) + " " +G.getCurrency();
            entries.add(entry);
        }else{
            entries.get(index).amount +=  value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +G.getCurrency();
        }
    }

    private void openCustomerFromPay(long customerId,View view){
        CustomerData.openCustomerView(getActivity(),customerId);
    }

    /**
     * Sums customer_pay rows per customer and labels the total with the currency; the entry's
     * listener opens the customer view.
     */
    private void addCustomerPay(long customerId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = customerId;
        entry.clickListener = view -> openCustomerFromPay(customerId, view);
        double value =  AppUtils.getDoubleColumn(cursor, "pay");
        int index = findEntryIndex(customerId);

        if(index == -1){
            entry.title = CustomerData.getCustomerName(customerId);
            entry.amount =  value;
            entry.valueText = G.getNumberFormat().format(value) + " " +G.getCurrency();
            entries.add(entry);
        }else{
            entries.get(index).amount +=  value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +G.getCurrency();
        }
    }

    private void openCustomerFromBuy(long customerId,View view){
        CustomerData.openCustomerView(getActivity(),customerId);
    }

    /**
     * Sums customer_buy rows per customer, following the same pattern as addCustomerPay but
     * reading the buy column.
     */
    private void addCustomerBuy(long customerId,Cursor cursor){
        ChartEntry entry = new ChartEntry();
        entry.id = customerId;
        entry.clickListener = view -> openCustomerFromBuy(customerId, view);
        double value =  AppUtils.getDoubleColumn(cursor, "buy");
        int index = findEntryIndex(customerId);

        if(index == -1){
            entry.title = CustomerData.getCustomerName(customerId);
            entry.amount =  value;
            entry.valueText = G.getNumberFormat().format(value) + " " +G.getCurrency();
            entries.add(entry);
        }else{
            entries.get(index).amount +=  value;
            entries.get(index).valueText = G.getNumberFormat().format(entries.get(index).amount) + " " +G.getCurrency();
        }
    }

    /**
     * Runs as the loader's callback and measures the list width at that moment. For example, a
     * width of 1000 px and a top amount of 250 give a scale of 4, so an amount of 100 draws a 400
     * px bar.
     */
    private void updateChart(){
        chartWidth = recyclerView.getWidth();
        // items is sorted largest first, so element 0 holds the maximum. Skipping an empty list or
        // a non-positive maximum avoids dividing by zero or getting a negative scale.
        if(items.size() > 0){
            double maxAmount = items.get(0).amount;
            if(maxAmount > 0){
                barScale = (float) (chartWidth / maxAmount);
            }
        }
        // The adapter is attached only here, after the lists are filled, so the list shows nothing
        // until loading finishes.
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Rebuilds the chart data from scratch. Clearing both lists first keeps totals from a previous
     * load from adding to the new ones.
     */
    void loadChartData(){
        entries.clear();
        items.clear();

         // Each case sets the heading, runs a query that skips rows with remove set and id not
         // above 0, filters rows, and passes each remaining row to its add method.
         switch (query){
            case "mostOutputProduct":
                title = getString(R.string.most_output_product);

                // The SQL filters only on id and remove. Date filtering happens row by row in Java
                // because the date column is read as a string and parsed.
                Cursor outputCursor = G.getDatabase().rawQuery("SELECT output_id,product_id,output_count,output_date FROM output  WHERE id > 0 AND remove = 0 ",null);
                while (outputCursor.moveToNext()){
                    long productId = AppUtils.getLongColumn(outputCursor, "product_id");

                    // Rows whose product no longer exists are skipped, so deleted products never
                    // get a bar.
                    if(!ProductUtils.hasProduct(productId+""))
                        continue;

                    // Wraps the add call so both the filtered and unfiltered branches share it. It
                    // runs immediately, while the cursor is still on this row.
                    Runnable addItem = () -> {
                        addProductOutput(productId, outputCursor);
                    };
                    if(useDateFilter) {
                        // Date strings are reduced to a long by parseDigitsLong and compared
                        // inclusively, so a row exactly equal to endDate is kept.
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(outputCursor, "output_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }

                }
                // Closed only after the loop ends, because the add methods read columns through
                // this same cursor.
                outputCursor.close();
                break;

            case "mostInputProduct":
                title = getString(R.string.most_input_product);
                Cursor inputCursor = G.getDatabase().rawQuery("SELECT input_id,product_id,input,input_date FROM input  WHERE id > 0 AND remove = 0 ",null);
                while (inputCursor.moveToNext()){
                    long productId = AppUtils.getLongColumn(inputCursor, "product_id");

                    if(!ProductUtils.hasProduct(productId+""))
                        continue;

                    Runnable addItem = () -> {
                        addProductInput(productId, inputCursor);
                    };
                    if(useDateFilter) {
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(inputCursor, "input_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }

                }
                inputCursor.close();
                break;

            case "seller_most_pay":
                title = getString(R.string.most_pay_seller);
                Cursor sellerPayCursor = G.getDatabase().rawQuery("SELECT seller_pay_id,seller_id,pay,seller_pay_date FROM seller_pay  WHERE id > 0 AND remove = 0 ",null);
                while (sellerPayCursor.moveToNext()){
                    long sellerId = AppUtils.getLongColumn(sellerPayCursor, "seller_id");

                    // Seller rows whose seller no longer exists are skipped; sellerExists takes
                    // the id as a string.
                    if(!SellerDb.sellerExists(sellerId+""))
                        continue;

                    Runnable addItem = () -> {
                        addSellerPay(sellerId, sellerPayCursor);
                    };
                    if(useDateFilter) {
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(sellerPayCursor, "seller_pay_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }
                }
                sellerPayCursor.close();
                break;

            case "seller_most_buy":
                title = getString(R.string.most_buy_seller);
                Cursor sellerBuyCursor = G.getDatabase().rawQuery("SELECT seller_buy_id,seller_id,buy,seller_buy_date FROM seller_buy  WHERE id > 0 AND remove = 0 ",null);
                while (sellerBuyCursor.moveToNext()){
                    long sellerId = AppUtils.getLongColumn(sellerBuyCursor, "seller_id");

                    if(!SellerDb.sellerExists(sellerId+""))
                        continue;

                    Runnable addItem = () -> {
                        addSellerBuy(sellerId, sellerBuyCursor);
                    };
                    if(useDateFilter) {
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(sellerBuyCursor, "seller_buy_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }
                }
                sellerBuyCursor.close();
                break;

            case "customer_most_pay":
                title = getString(R.string.most_pay_customer);
                Cursor customerPayCursor = G.getDatabase().rawQuery("SELECT customer_pay_id,customer_id,pay,customer_pay_date FROM customer_pay  WHERE id > 0 AND remove = 0 ",null);
                while (customerPayCursor.moveToNext()){
                    long customerId = AppUtils.getLongColumn(customerPayCursor, "customer_id");

                    // Customer rows whose customer no longer exists are skipped before any date
                    // check.
                    if(!CustomerData.customerExists(customerId+""))
                        continue;

                    Runnable addItem = () -> {
                        addCustomerPay(customerId, customerPayCursor);
                    };
                    if(useDateFilter) {
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(customerPayCursor, "customer_pay_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }
                }
                customerPayCursor.close();
                break;

            case "customer_most_buy":
                title = getString(R.string.most_buy_customer);
                Cursor customerBuyCursor = G.getDatabase().rawQuery("SELECT customer_buy_id,customer_id,buy,customer_buy_date FROM customer_buy  WHERE id > 0 AND remove = 0 ",null);
                while (customerBuyCursor.moveToNext()){
                    long customerId = AppUtils.getLongColumn(customerBuyCursor, "customer_id");

                    if(!CustomerData.customerExists(customerId+""))
                        continue;

                    Runnable addItem = () -> {
                        addCustomerBuy(customerId, customerBuyCursor);
                    };
                    if(useDateFilter) {
                        long outputDate = AppUtils.parseDigitsLong(AppUtils.getStringColumn(customerBuyCursor, "customer_buy_date"));
                        if (outputDate >= startDate && outputDate <= endDate) {
                            addItem.run();
                        }
                    } else {
                        addItem.run();
                    }
                }
                customerBuyCursor.close();
                break;
        }
        // Sorts by amount in descending order. Collections.sort is stable, so equal totals keep
        // the order in which their ids first appeared.
        Collections.sort(entries, (o1, o2) -> Double.compare(o2.amount, o1.amount));
        // items receives the same entry objects as entries, not copies, so an amount changed
        // through one list shows in the other.
        items.addAll(entries);
    }

    /**
     * Adapter projects a list of ChartEntry objects into horizontal bar chart items.
     */
    public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {
       
        @Override
        public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivityChart.this).inflate(R.layout.list_chart_single, parent, false);
            ChartViewHolder holder = new ChartViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ChartViewHolder holder, final int position) {
            // position is the adapter position at bind time and indexes straight into items.
            final ChartEntry item = items.get(position);
            holder.titleView.setText(item.title);
            holder.valueView.setText(item.valueText);

            ViewGroup.LayoutParams params = holder.barView.getLayoutParams();
            // Truncates to whole pixels; for example, a scale of 4 and an amount of 37.5 give 150
            // px.
            params.width = (int) (barScale * item.amount);
            holder.barView.setLayoutParams(params);

            // Looks up the entry's current index in items at click time, so a hide that has not
            // yet been followed by a rebind cannot point the popup at another row.
            holder.root.setOnClickListener(v -> onItemClick(holder, items.indexOf(item), v));
        }

        /**
         * Opens the popup anchored to the row's root view; that view is the one later faded out if
         * the row is hidden.
         */
        private void onItemClick(ChartViewHolder holder, int position, View view) {
            if (position < 0) return;
            showItemPopup(holder.root, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

          class ChartViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView titleView;
            TextView valueView;
            /**
             * A TextView whose width is set to form the bar; onBindViewHolder overwrites its
             * layout width on every bind.
             */
            TextView barView;

            ChartViewHolder(View v) {
                super(v);
                root = v.findViewById(R.id.lytRoot);
                titleView = v.findViewById(R.id.txtTitle);
                valueView = v.findViewById(R.id.txtValue);
                barView = v.findViewById(R.id.txtChart);
                AppUtils.applyFontsRecursive( root);
            }

        }
    }

    /** Model for each chart row, with the listener that opens its details. */
    static class ChartEntry {
        long id;
        String title;
        String valueText;
        /**
         * Running total for this id; it drives both the sort order and the bar width.
         */
        double amount;
        /**
         * Opens the detail screen for this id; it is attached to the popup's view button only when
         * it is not null.
         */
        View.OnClickListener clickListener;
    }

    /**
     * Linear scan comparing ids by value. It returns the list index of the first match, or -1 when
     * the id has not been added yet, which the add methods treat as a new entry.
     */
    int findEntryIndex(long id) {
        for (ChartEntry entry : entries) {
            if (id == entry.id) {
                return entries.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * Builds a title-less dialog with a transparent background. It then adds a view row and a hide
     * row to its container, reading entry and position at the moment of the click.
     */
    void showItemPopup(View view, final int position) {
        final ChartEntry entry = items.get(position);
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View popupView = layoutInflater.inflate(R.layout.popup_empty, null);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; the rows below are still
        // inflated and added either way.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
        TextView modeTxt = popupView.findViewById(R.id.txtFab);
        modeTxt.setText(getActivity().getString(R.string.chart));
        LinearLayout lytAll = popupView.findViewById(R.id.lytAll);


        View btnView = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txt = btnView.findViewById(R.id.txt);
        TextView txtIcon = btnView.findViewById(R.id.txtIcon);
        txt.setText(getActivity().getString(R.string.view));
        txtIcon.setText(getActivity().getString(R.string.ic_view));
        lytAll.addView(btnView);
        // Reuses the entry's own listener, so the view row opens the product, seller or customer
        // screen without knowing which report this is.
        if (entry.clickListener != null) {
            btnView.setOnClickListener(entry.clickListener);
        }


        View btnHide = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txtHide = btnHide.findViewById(R.id.txt);
        TextView txtHideIcon = btnHide.findViewById(R.id.txtIcon);
        txtHide.setText(getActivity().getString(R.string.hide_from_chart));
        txtHideIcon.setText(getActivity().getString(R.string.ic_hide));
        lytAll.addView(btnHide);
        // Passes the row view so hideFromChart can fade it out, and passes the dialog so it can be
        // closed.
        btnHide.setOnClickListener(v -> hideFromChart(position,view,dialog,v));

        AppUtils.applyFontsRecursive((ViewGroup) popupView);

    }

    /**
     * Removes the row from items, rescales the remaining bars, fades out the row view and closes
     * the popup. entries is not changed, so a later loadChartData brings the row back.
     */
    private void hideFromChart(final int position,View view,Dialog dialog,View v){
        items.remove(position);
        chartWidth = recyclerView.getWidth();
        // Rescales from the new first item. With items of 250 and 100 at 1000 px, hiding the first
        // changes the scale from 4 to 10, so the 100 bar fills the width.
        if(items.size() > 0){
            double maxAmount = items.get(0).amount;
            if(maxAmount > 0){
                barScale = (float) (chartWidth / maxAmount);
            }
        }

        // fade_out with fill-after keeps the row invisible once the animation ends, until the
        // adapter rebinds it.
        Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        myAnim.setFillAfter(true);
        myAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Tells the adapter about the removal only after the fade ends, so the row stays
                // in place during the animation.
                adapter.notifyItemRemoved(position);
                // After 460 ms, a full refresh rebinds every row, so bar widths pick up the new
                // barScale and click positions match items again.
                new Handler().postDelayed(this::notifyAdapterChanged,460);
            }

            private void notifyAdapterChanged() {
                adapter.notifyDataSetChanged();
            }
        });
        // Animates the row view passed in from showItemPopup.
        view.startAnimation(myAnim);
        // Closes the dialog right away without waiting for the animation to finish.
        dialog.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_chart);

        // Reads the report key; the dates are read with a default of 0, which turns date filtering
        // off.
        query = getIntent().getStringExtra("query");
        startDate = getIntent().getLongExtra("startDate",0);
        endDate = getIntent().getLongExtra("endDate",0);
        // Optional HTML text that, when present, is rendered into the x-axis label.
        String info = getIntent().getStringExtra("info");

        useDateFilter = startDate > 0 && endDate > 0;

        // Without a report key there is nothing to load, so the activity shows an error toast and
        // closes before any views are set up.
        if(query == null){
            AppUtils.showToastRes(R.string.error_try_again);
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        xAxisLabel = findViewById(R.id.txtX);
        yAxisLabel = findViewById(R.id.txtY);
        if(info != null)
            xAxisLabel.setText(Html.fromHtml(info));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChartAdapter();

        // The wait dialog stays open until updateChart dismisses it after loading finishes.
        progressDialog = AppUtils.showWaitDialog(this);

        // loadChartData is the work and updateChart is the callback. updateChart reads items, so
        // it relies on loadChartData having filled them first.
        new BackgroundTaskRunner(this::loadChartData, getActivity()).setCallback(this::updateChart);
    }
}
