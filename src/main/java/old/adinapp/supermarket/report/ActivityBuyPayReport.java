/*
 * Shows a running ledger of buys, payments and cheques for one customer or one seller, chosen by
 * the customer_id or seller_id intent extra, over a selectable period, and exports it as text,
 * clipboard, Excel or PDF. A period handler or the two date boxes set startTime, endTime and
 * reportMode, then loadReport runs loadCustomerReport or loadSellerReport in a
 * BackgroundTaskRunner. The loader rebuilds the shared rows list from the database, sorts it by
 * timestamp, puts the opening-balance row first and fills in each row's running allDebt, and
 * ReportAdapter then renders that list. Export actions read the same rows list, either directly or
 * by reading each buy's shopping list again to total its products.
 */
package old.adinapp.supermarket.report;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;

import cheque.ChequeDao;

import app.account.AccountManager;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;

import app.main.BaseSupermarketActivity;
import app.main.PersianDate;
import app.main.PopupDialogs;
import app.main.TablePdfExporter;
import app.main.ThemeHelper;

import permission.PermissionFlags;

import beltenor.ActivityAddProductToList;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.custom_views.my_selector.MyCustomSelector;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

import app.invoice.InvoiceExcelExporter;
import app.invoice.ExcelRow;

/**
 * Receives picked dates through b and download-button taps through onClick; the report state in
 * the fields below is shared between the UI thread and the background loaders and exporters.
 */
public class ActivityBuyPayReport extends BaseSupermarketActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    ProgressBar progressBar;
    /**
     * A value of 0 means no id was passed. When customerId is above 0 it takes precedence over
     * sellerId in loadReport, openDetail, the export titles and the file names.
     */
    long customerId = 0, sellerId = 0;
    /**
     * Cleared and refilled by each load and read by the adapter and every export; when a TYPE_DEBT
     * opening row is present, the loaders always move it to index 0.
     */
    ArrayList<RowItem> rows = new ArrayList<>();
    // Rows being built by the running loader; handed to rows on the UI thread when it ends.
    ArrayList<RowItem> loadRows = new ArrayList<>();
    ReportAdapter adapter;
    MyRecyclerView recyclerView;
    LinearLayout dateLayout;
    /**
     * Period bounds as numbers parsed from date strings; both 0 means no bound, and the loaders
     * filter only when both are above 0.
     */
    long startTime = 0, endTime = 0;
    PersianCalendar persianCalendar;
    /**
     * activeDateField is whichever of fromEdit or toEdit the last opened picker belongs to, so b
     * knows which box gets the picked date.
     */
    TextView fromEdit, toEdit, activeDateField;
    View fromView, toView;
    MyCustomSelector periodSelector;

    /**
     * reportMode records the last applied period; each preset handler returns early when it
     * already matches, and MODE_ALL is the only mode in which the loaders add no opening-balance
     * row.
     */
    final int MODE_ALL = 1, MODE_TODAY = 2, MODE_LAST_WEEK = 3, MODE_LAST_MONTH = 4, MODE_CUSTOM = 5;
    int reportMode;

    /**
     * Row kinds stored in RowItem.type; they decide the card layout in the adapter, the screen
     * opened by openDetail and the labels in every export.
     */
    int TYPE_BUY = 0, TYPE_PAY = 1, TYPE_DEBT = 2, TYPE_CHEQUE = 3;
    BackgroundTaskRunner backgroundTask;
    /**
     * shareText is written by prepareShareText on a background task and read by shareOrSaveText in
     * its callback; separator is a fixed run of repeated characters placed between entries of the
     * text exports.
     */
    String shareText, separator = "\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640";
    boolean firstLaunch = true;

    /**
     * Action codes passed to runExport; copyText and excelFileName are written by buildReportData
     * in the background and read by performExport afterwards.
     */
    final int ACTION_COPY = 1, ACTION_SHARE = 2, ACTION_EXCEL = 3, ACTION_PDF = 4;
    String copyText = "";
    String excelFileName = "";
    /**
     * productTotals holds one ProductSum per product id and fee pair and is rebuilt on each
     * runExport; usedChequeIds holds the ids of cheques already counted inside a buy or pay row
     * during the current load.
     */
    ArrayList<ProductSum> productTotals;
    ArrayList<Long> usedChequeIds;
    /**
     * Wait dialog opened by runExport; performExport dismisses it, or for the Excel action hands
     * it on to the exporter still open.
     */
    Dialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_pay_report);

        // Both default to 0 when the extra is absent; with both at 0 loadReport finds no loader to
        // run.
        customerId = getIntent().getLongExtra("customer_id", 0);
        sellerId = getIntent().getLongExtra("seller_id", 0);

        // permission

        if (AccountManager.isMarketer(getActivity())) {

            // customer link
            if (customerId > 0) {
                // Marketer accounts need the customer permission to be exactly GRANTED; any other
                // status shows a toast and closes the screen before any view is looked up.
                int status = PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY);

                if (status != PermissionFlags.GRANTED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }

            }


            // seller link

            else if (sellerId > 0) {
                // For seller links only an explicit DENIED status closes the screen, so statuses
                // other than GRANTED and DENIED still open the report.
                int status = PermissionFlags.getPermissionState(PermissionFlags.SELLER);

                if (status == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }

        }

        // Created before any load can start, because both loaders clear this list and fill it
        // again.
        usedChequeIds = new ArrayList<>();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dateLayout = (LinearLayout) findViewById(R.id.lytDate);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);

        persianCalendar = new PersianCalendar();

        ((TextView) findViewById(R.id.txtFab)).setText(R.string.download);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);

        if (firstLaunch) {
            firstLaunch = false;
            // Shows a one-time hint dialog when this customer is linked to a seller, or when this
            // seller is linked to a customer.
            if (CustomerData.getConnectedSeller(customerId) > 0) {
                runOnUiThread(this::showCustomerConnectHint);
            }
            if (CustomerData.getCustomerConnectedToSeller(sellerId) > 0) {
                runOnUiThread(this::showSellerConnectHint);
            }
        }


        // The adapter reads the activity's rows list directly, so after changing it the loaders
        // only need to call notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        periodSelector = (MyCustomSelector) findViewById(R.id.my_custom_seletor);
        // Each period label is followed by the handler for that period; those handlers, together
        // with applyDateRange, are the code that sets reportMode, startTime and endTime and starts
        // a load.
        periodSelector.addItem(getString(R.string.period)).setAction(this::setPeriodAll);
        periodSelector.addItem(getString(R.string.last_mouth)).setAction(this::setPeriodLastMonth);
        periodSelector.addItem(getString(R.string.last_week)).setAction(this::setPeriodLastWeek);
        periodSelector.addItem(getString(R.string.today)).setAction(this::setPeriodToday);
        periodSelector.addItem(getString(R.string.from_first_to_end)).setAction(this::setPeriodFromFirst);
        periodSelector.setSelectionLast(false);

        fromView = findViewById(R.id.from);
        fromEdit = (TextView) fromView.findViewById(R.id.edt);
        fromEdit.setTextIsSelectable(false);
        ((TextView) fromView.findViewById(R.id.txtDesc)).setText(getString(R.string.from_date));
        // Tapping either date box opens a Persian date picker and marks that box as the target for
        // the date that comes back.
        fromView.setOnClickListener(this::pickFromDate);

        toView = findViewById(R.id.to);
        toEdit = (TextView) toView.findViewById(R.id.edt);
        toEdit.setTextIsSelectable(false);
        ((TextView) toView.findViewById(R.id.txtDesc)).setText(getString(R.string.to_date));
        toView.setOnClickListener(this::pickToDate);


        // In the dark theme the whole area and both date captions get the invoiceMorInfoBg color.
        if (ThemeHelper.isDarkTheme()) {
            findViewById(R.id.lytAll).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            toView.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            fromView.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
        }


    }

    /**
     * Writes the picked date into the box that opened the picker. Once both boxes hold more than
     * one character it tries applyDateRange, which then applies its own stricter five-character
     * check before parsing.
     */
    @Override
    public void onDateSet(DatePickerDialog datePicker, String date) {

        if (activeDateField != null) {
            activeDateField.setText(date);
        }

        if (fromEdit != null && fromEdit.getText().toString().length() > 1) {
            if (toEdit != null && toEdit.getText().toString().length() > 1) {
                applyDateRange();
            }

        }


    }

    /**
     * Binds one RowItem per card from the shared rows list. The branch for row.type sets the
     * visibility of all five optional texts, so a recycled holder does not keep fields shown for a
     * row of another type.
     */
    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.RowViewHolder> {
        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            RowItem row = rows.get(position);

            // A negative debtFromBuy is shown as its absolute value in red under the request
            // label, and zero or more in bold under the debt label; buy rows replace this text
            // further down and other types hide debitText.
            if (row.debtFromBuy < 0) {
                String str = "<font color='#EE2222'><b>" + G.getNumberFormat().format(-row.debtFromBuy) + "</b></font> ";
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_all_request) + ": " + str + G.getCurrency()));
            } else {
                String str = "<b>" + G.getNumberFormat().format(row.debtFromBuy) + "</b> ";
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_all_debt) + ": " + str + G.getCurrency()));
            }

            holder.dateText.setText(Html.fromHtml(row.dateText));

            if (row.type == TYPE_BUY) {
                holder.titleText.setText(R.string.buy);
                holder.buyText.setVisibility(View.VISIBLE);
                holder.payText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.VISIBLE);
                holder.debitAllText.setVisibility(View.VISIBLE);

                holder.buyText.setText(Html.fromHtml(getString(R.string.buy_amount) + ":\u200c " + AppUtils.boldHtml(G.getNumberFormat().format(row.buyAmount)) + " " + G.getCurrency()));
                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.allDebt)) + " " + G.getCurrency()));

                // A list string longer than three characters counts as non-empty; tapping the
                // button shows its products through addToCart.
                if (row.shoppingList.length() > 3) {
                    holder.listButton.setVisibility(View.VISIBLE);
                    holder.listButton.setText(R.string.buy_list_click_to_show);
                    holder.listButton.setOnClickListener(v -> addToCart(row, v));
                } else {
                    holder.listButton.setText(R.string.buy_list_empty);
                    holder.listButton.setVisibility(View.GONE);
                }

                // Buy cards show this buy's own balance, buyAmount minus payAmount minus
                // offAmount, where payAmount already includes the counted cheques.
                holder.debitText.setText(Html.fromHtml(getString(R.string.debt_from_this_buy) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.debtFromBuy)) + " " + G.getCurrency()));


                // Payment and discount share one line on buy cards, and allDebt is the running
                // balance after this row.
                holder.payText.setText(Html.fromHtml(getString(R.string.pay) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.payAmount)) + " " + G.getCurrency() +
                        "   |   " + getString(R.string.off) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.offAmount)) + " " + G.getCurrency()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.allDebt)) + " " + G.getCurrency()));

            } else if (row.type == TYPE_PAY) {
                holder.titleText.setText(getString(R.string.pay));
                holder.buyText.setVisibility(View.GONE);
                holder.payText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.GONE);
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.listButton.setVisibility(View.GONE);

                holder.payText.setText(Html.fromHtml(getString(R.string.pay) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.payAmount)) + " " + G.getCurrency()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.allDebt)) + " " + G.getCurrency()));
            } else if (row.type == TYPE_DEBT) {
                holder.titleText.setText(getString(R.string.debt));
                holder.debitAllText.setText(Html.fromHtml(getString(R.string.debt_until_date) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.allDebt)) + " " + G.getCurrency()));
                holder.dateText.setText(Html.fromHtml(row.dateText));
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.payText.setVisibility(View.GONE);
                holder.debitText.setVisibility(View.GONE);
                holder.listButton.setVisibility(View.GONE);
                holder.buyText.setVisibility(View.GONE);
            } else if (row.type == TYPE_CHEQUE) {
                holder.titleText.setText(getString(R.string.cheque));
                holder.payText.setText(Html.fromHtml(getString(R.string.cheque_price) + ": " + AppUtils.boldHtml(G.getNumberFormat().format(row.payAmount)) + " " + G.getCurrency()));
                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(row.allDebt)) + " " + G.getCurrency()));
                holder.dateText.setText(Html.fromHtml(row.dateText));
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.payText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.GONE);
                holder.listButton.setVisibility(View.GONE);
                holder.buyText.setVisibility(View.GONE);
            }

            // Cheque rows get the icon text the card layout starts with.
            if (row.type == TYPE_BUY) {
                holder.iconText.setText(getString(R.string.add_to_cart));
            } else if (row.type == TYPE_PAY) {
                holder.iconText.setText(getString(R.string.bank_card));
            } else if (row.type == TYPE_DEBT) {
                holder.iconText.setText(getString(R.string.book));
            } else if (row.type == TYPE_CHEQUE) {
                holder.iconText.setText(holder.defaultIconText);
            }


            // A highlight background marks the main figure of each type; the pay and debt branches
            // set backgrounds on only some of the fields.
            if (row.type == TYPE_BUY) {
                holder.buyText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.payText.setBackgroundResource(0);
                holder.debitText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.debitAllText.setBackgroundResource(0);
                holder.listButton.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            } else if (row.type == TYPE_PAY) {
                holder.buyText.setBackgroundResource(0);
                holder.payText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.debitAllText.setBackgroundResource(0);
            } else if (row.type == TYPE_DEBT) {
                holder.debitAllText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            }

            // Tapping the card opens the stored entry behind the row.
            holder.root.setOnClickListener(v -> openDetail(row, v));

        }

        private void addToCart(RowItem row, View v) {
            // Passes this row's stored shoppingList string to the product list popup.
            ActivityAddProductToList.showProductListPopup(getActivity(), row.shoppingList);
        }

        private void openDetail(RowItem row, View v) {
            // Id 0 marks the opening-balance row, which has no stored entry to open.
            if (row.id == 0) {
                return;
            }

            Intent intent = null;
            // Customer screens are used whenever customerId is set, and seller screens otherwise.
            // A type with no branch leaves intent null, so nothing is started.
            if (customerId > 0) {
                if (row.type == TYPE_BUY) {
                    intent = new Intent(getActivity(), ActivityViewCustomerBuy.class);
                    intent.putExtra("customer_buy_id", row.id);
                } else if (row.type == TYPE_PAY) {
                    intent = new Intent(getActivity(), ActivityViewCustomerPay.class);
                    intent.putExtra("customer_pay_id", row.id);
                } else if (row.type == TYPE_CHEQUE) {
                    intent = new Intent(getActivity(), ActivityViewCheque.class);
                    intent.putExtra("cheque_id", row.id);
                }
            } else {

                if (row.type == TYPE_BUY) {
                    intent = new Intent(getActivity(), ActivityViewSellerBuy.class);
                    intent.putExtra("seller_buy_id", row.id);
                } else if (row.type == TYPE_PAY) {
                    intent = new Intent(getActivity(), ActivityViewSellerPay.class);
                    intent.putExtra("seller_pay_id", row.id);
                } else if (row.type == TYPE_CHEQUE) {
                    intent = new Intent(getActivity(), ActivityViewCheque.class);
                    intent.putExtra("cheque_id", row.id);
                }

            }

            if (intent != null) {
                startActivity(intent);
            }
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, since the RecyclerView attaches the view itself.
            View v = LayoutInflater.from(ActivityBuyPayReport.this).inflate(R.layout.pay_buy_report_single, parent, false);
            return new RowViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }


        /**
         * Looks up every card view once and applies the app fonts to the whole card.
         */
        class RowViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            TextView buyText, payText, debitText, debitAllText, listButton, dateText, titleText, iconText;
            CharSequence defaultIconText;

            RowViewHolder(View v) {
                super(v);

                root = (LinearLayout) v.findViewById(R.id.lytRoot);
                buyText = (TextView) v.findViewById(R.id.txtBuy);
                payText = (TextView) v.findViewById(R.id.txtPayOff);
                debitText = (TextView) v.findViewById(R.id.txtDebit);
                debitAllText = (TextView) v.findViewById(R.id.txtDebitAll);
                listButton = (TextView) v.findViewById(R.id.txtList);
                dateText = (TextView) v.findViewById(R.id.txtDate);
                titleText = (TextView) v.findViewById(R.id.txtTitle);
                iconText = (TextView) v.findViewById(R.id.txtImg);
                defaultIconText = iconText.getText();

                AppUtils.applyFontsRecursive(root);
            }
        }

    }

    /**
     * One report line. buyAmount, payAmount and offAmount move the running balance; debtFromBuy is
     * filled only for buys; allDebt is the balance after this row, or the carried-in balance for a
     * debt row. timestamp is parseDigitsLong of dateText and is the sort key, and it stays 0 for
     * the debt row.
     */
    static class RowItem {
        long id;
        String name, shoppingList;
        String dateText, info = "";
        long timestamp;
        double buyAmount, payAmount, offAmount, debtFromBuy, allDebt;
        int type;
    }

    /**
     * Shows the progress bar and starts the loader for whichever id is set, customer first;
     * hideProgress is given to the task as its callback. When neither id is above 0 the method
     * returns before any task is created.
     */
    void loadReport() {
        progressBar.setVisibility(View.VISIBLE);

        Runnable runnable = null;

        if (customerId > 0) {
            runnable = this::loadCustomerReport;
        } else if (sellerId > 0) {
            runnable = this::loadSellerReport;
        }

        if (runnable == null) return;

        backgroundTask = new BackgroundTaskRunner(runnable, getActivity());
        backgroundTask.setCallback(this::hideProgress);

    }

    /**
     * Switches to the custom range: cancels any running load, empties the list, clears both bounds
     * and shows the date boxes. No load starts here; the next one begins when both dates are
     * picked and applyDateRange accepts them. Because reportMode becomes MODE_CUSTOM, any preset
     * chosen afterwards passes its early-return check.
     */
    private void setPeriodAll() {
        if (backgroundTask != null) backgroundTask.cancel();
        progressBar.setVisibility(View.GONE);

        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.VISIBLE);
        startTime = 0;
        endTime = 0;
        dateLayout.setVisibility(View.VISIBLE);
        reportMode = MODE_CUSTOM;

        findViewById(R.id.chkCustomers).setVisibility(View.GONE);
        findViewById(R.id.chkProducts).setVisibility(View.GONE);
    }

    private void setPeriodLastMonth() {
        // Returns early when last month is already shown, so choosing it again does not reload.
        if (reportMode == MODE_LAST_MONTH) return;

        if (backgroundTask != null) backgroundTask.cancel();

        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // endTime is today's date number and startTime the date 30 days earlier, both in the same
        // form as the dates parsed from the tables, so the loaders can compare them.
        endTime = AppUtils.getPersianDateNumber();
        startTime = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 30);

        reportMode = MODE_LAST_MONTH;
        loadReport();
    }

    private void setPeriodLastWeek() {
        if (reportMode == MODE_LAST_WEEK) return;

        if (backgroundTask != null) backgroundTask.cancel();

        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        endTime = AppUtils.getPersianDateNumber();
        // Same as the month handler with a 7-day window.
        startTime = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 7);

        reportMode = MODE_LAST_WEEK;
        loadReport();
    }

    private void setPeriodToday() {
        if (reportMode == MODE_TODAY) return;

        if (backgroundTask != null) backgroundTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // startTime and endTime are the same day number, so only entries whose date column parses
        // to today pass the inclusive range check in the loaders.
        startTime = AppUtils.getPersianDateNumber();
        endTime = AppUtils.getPersianDateNumber();

        reportMode = MODE_TODAY;
        loadReport();
    }

    private void setPeriodFromFirst() {
        if (reportMode == MODE_ALL) return;

        if (backgroundTask != null) backgroundTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // Both bounds at 0 turn off date filtering, and MODE_ALL also drops the opening-balance
        // row, so the running balance starts from 0 at the earliest entry.
        startTime = 0;
        endTime = 0;

        reportMode = MODE_ALL;
        loadReport();
    }


    private void pickFromDate(View v) {
        // The picker is built for this activity, which gets the result in onDateSet, and starts at today's
        // Persian year, month and day from persianCalendar. activeDateField is set right after
        // show, before any date can be picked.
        DatePickerDialog dpd =
                DatePickerDialog.newInstance(
                        this,
                        persianCalendar.getPersianYear(),
                        persianCalendar.getPersianMonth(),
                        persianCalendar.getPersianDay()
                );
        dpd.show(getFragmentManager(), "Datepickerdialog");

        activeDateField = fromEdit;
    }

    private void pickToDate(View v) {
        DatePickerDialog dpd =
                DatePickerDialog.newInstance(
                        this,
                        persianCalendar.getPersianYear(),
                        persianCalendar.getPersianMonth(),
                        persianCalendar.getPersianDay()
                );
        dpd.show(getFragmentManager(), "Datepickerdialog");

        activeDateField = toEdit;
    }

    void applyDateRange() {
        // Both boxes need at least five characters before parseDigitsLong turns them into the day
        // numbers the loaders compare.
        if (toEdit.getText().toString().length() < 5) return;
        if (fromEdit.getText().toString().length() < 5) return;

        startTime = AppUtils.parseDigitsLong(fromEdit.getText().toString());
        endTime = AppUtils.parseDigitsLong(toEdit.getText().toString());

        // An end before the start shows a toast and starts no load, so the list keeps its current
        // contents.
        if (endTime < startTime) {
            AppUtils.showToastRes(R.string.start_date_befor_end_date_alert);
            return;
        }

        // Every accepted range reloads, even when it is the same range as before.
        reportMode = MODE_CUSTOM;
        loadReport();

    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    //____________________________________________________________ load customer data

    synchronized void loadCustomerReport() {
        // Runs on the background task. Filtering applies only when both bounds are above 0; with
        // either one at 0 every row is kept.
        boolean betweenTwoDate = (startTime > 0 && endTime > 0);

        // usedChequeIds must be empty before the buy and pay loops fill it again, and the posted
        // refresh shows the emptied list while the queries run.
        loadRows = new ArrayList<>();
        usedChequeIds.clear();
        runOnUiThread(() -> {
            rows.clear();
            refreshList();
        });

        setTitle(getString(R.string.buy_pay_report) + " '" + CustomerData.getCustomerName(customerId) + "'");

        double allDebt = 0.0;
        RowItem befoeDateRow = null;

        // Outside MODE_ALL, the balance before startTime becomes the starting allDebt and is shown
        // as an opening TYPE_DEBT row with id 0.
        if (reportMode != MODE_ALL) {
            allDebt = CustomerData.getBalanceBeforeDate(customerId, startTime);

            befoeDateRow = new RowItem();
            befoeDateRow.id = 0;
            befoeDateRow.allDebt = allDebt;
            befoeDateRow.dateText = AppUtils.formatCompactDate(startTime);
            befoeDateRow.type = TYPE_DEBT;
            loadRows.add(befoeDateRow);
        }


        // Adds every buy whose date column, parsed to a day number, lies in the inclusive range
        // from startTime to endTime; rows with id 0 are skipped. The Runnable runs at once on this
        // thread, so the cursor it reads still points at the current row.
        Cursor buyCursor = G.getDatabase().rawQuery("SELECT * FROM  customer_buy WHERE remove = 0" + " AND customer_id = " + customerId, null);
        while (buyCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(buyCursor, "customer_buy_id");
            if (id == 0) {
                continue;
            }

            long time = AppUtils.parseDigitsLong(AppUtils.getStringColumn(buyCursor, "customer_buy_date"));

            Runnable runnable = () -> addBuyRow(id, buyCursor);

            if (betweenTwoDate) {
                if (endTime >= time && startTime <= time)
                    runnable.run();
            } else {
                runnable.run();
            }
        }
        buyCursor.close();


        Cursor customerPayCursor = G.getDatabase().rawQuery("SELECT * FROM  customer_pay WHERE remove = 0" + " AND customer_id = " + customerId, null);
        while (customerPayCursor.moveToNext()) {

            long id = AppUtils.getLongColumn(customerPayCursor, "customer_pay_id");
            if (id == 0) continue;

            long buyId = AppUtils.getLongColumn(customerPayCursor, "customer_buy_id");
            // Payments tied to a buy through customer_buy_id are left out, so only standalone
            // payments become pay rows.
            if (buyId > 0) continue;

            long time = AppUtils.parseDigitsLong(AppUtils.getStringColumn(customerPayCursor, "customer_pay_date"));

            Runnable runnable = () -> addCustomerPayRow(customerPayCursor);

            if (betweenTwoDate) {
                if (endTime >= time && startTime <= time)
                    runnable.run();
            } else {
                runnable.run();
            }
        }
        customerPayCursor.close();

        // This loop must come after the buy and pay loops: they record in usedChequeIds every
        // cheque they counted, and those cheques are skipped here so their price does not reach
        // the balance twice.
        Cursor chequeCursor = G.getDatabase().rawQuery("SELECT * FROM  cheque WHERE remove = 0" + " AND customer_id = " + customerId, null);
        while (chequeCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(chequeCursor, "cheque_id");
            if (id == 0) continue;

            if (usedChequeIds.contains(AppUtils.getLongColumn(chequeCursor, "cheque_id"))) continue;

            long time = AppUtils.parseDigitsLong(AppUtils.getStringColumn(chequeCursor, "received_date"));

            Runnable runnable = () -> addCustomerChequeRow(chequeCursor);

            if (betweenTwoDate) {
                if (endTime >= time && startTime <= time)
                    runnable.run();
            } else {
                runnable.run();
            }
        }
        chequeCursor.close();


        // Sorts by timestamp. The opening row keeps timestamp 0, and the swap then puts it at
        // index 0 wherever the sort left it.
        Collections.sort(loadRows, ActivityBuyPayReport::compareCustomerRows);

        if (befoeDateRow != null) {
            Collections.swap(loadRows, loadRows.indexOf(befoeDateRow), 0);
        }

        // Walks the rows in order, adding buys and subtracting payments and discounts, so each row
        // gets the balance after it. Example: an opening balance of 500, then a buy of 1000 with
        // pay 300 and off 50 gives 1150, then a payment of 400 gives 750. The opening row keeps
        // its carried-in value.
        for (RowItem row : loadRows) {
            if (row.type != TYPE_DEBT) {
                allDebt = AppUtils.addFourDecimals(allDebt, row.buyAmount, -row.payAmount, -row.offAmount);
                row.allDebt = allDebt;
            }
        }

        ArrayList<RowItem> loaded = loadRows;
        runOnUiThread(() -> {
            rows.clear();
            rows.addAll(loaded);
            refreshListAfterCustomer();
        });

    }

    /**
     * Builds a buy row from the cursor's current row. Every cheque listed in its cheque column
     * goes into usedChequeIds, and each cheque with a status other than 3 adds its price to
     * payAmount. Example: pay 300 plus one counted cheque of 200 gives payAmount 500; with buy
     * 1000 and off 50, debtFromBuy is 1000 - 500 - 50 = 450.
     */
    private void addBuyRow(long id, Cursor cursor) {
        RowItem r = new RowItem();
        r.id = id;
        r.name = AppUtils.getStringColumn(cursor, "name");
        r.dateText = AppUtils.getStringColumn(cursor, "customer_buy_date") + " - " + AppUtils.getStringColumn(cursor, "customer_buy_time");
        r.shoppingList = AppUtils.getStringColumn(cursor, "customer_shoping_list");
        r.buyAmount = (AppUtils.getDoubleColumn(cursor, "buy"));
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "pay"));
        r.offAmount = (AppUtils.getDoubleColumn(cursor, "offs"));
        r.info = AppUtils.getStringColumn(cursor, "info");
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);

        ArrayList<String> chequeArray = ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"));

        for (String cheque : chequeArray) {
            usedChequeIds.add(AppUtils.parseLongSafe(cheque));

            // cheques with status 3 are not counted as paid
            if (ChequeDao.getPassedStatus(cheque) != 3) {
                double price = ChequeDao.getPriceByStringId(cheque);
                r.payAmount += price;
            }
        }
        // The note counts every listed cheque, whether or not its price was added.
        if (chequeArray.size() > 0) {
            r.info += " - " + getString(R.string.pay_whit) + " " + chequeArray.size() + " " + getString(R.string.cheque);
        }

        r.debtFromBuy = AppUtils.addThreeDecimals(r.buyAmount, -r.payAmount, -r.offAmount);

        r.type = TYPE_BUY;
        loadRows.add(r);
    }

    /**
     * Pay rows carry only payAmount, raised by the price of each counted cheque; buyAmount and
     * offAmount stay 0, so in the running balance a pay row only subtracts.
     */
    private void addCustomerPayRow(Cursor cursor) {
        RowItem r = new RowItem();
        r.id = AppUtils.getIntColumn(cursor, "customer_pay_id");
        r.name = AppUtils.getStringColumn(cursor, "name");
        r.dateText = AppUtils.getStringColumn(cursor, "customer_pay_date") + " - " + AppUtils.getStringColumn(cursor, "customer_pay_time");
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "pay"));
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);
        r.info = AppUtils.getStringColumn(cursor, "info");
        r.type = TYPE_PAY;

        ArrayList<String> chequeArray = ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"));

        for (String cheque : chequeArray) {
            usedChequeIds.add(AppUtils.parseLongSafe(cheque));

            if (ChequeDao.getPassedStatus(cheque) != 3) {
                double price = ChequeDao.getPriceByStringId(cheque);
                r.payAmount += price;
            }
        }
        if (chequeArray.size() > 0){
            r.info += " - " + getString(R.string.pay_whit) + " " + chequeArray.size() + " " + getString(R.string.cheque);
        }

        loadRows.add(r);
    }

    /**
     * Standalone cheque row: name from payer_name, dateText from received_date and the due date
     * stored in info. The full cheque_price goes to payAmount, with no status check.
     */
    private void addCustomerChequeRow(Cursor cursor) {
        RowItem r = new RowItem();
        r.id = AppUtils.getIntColumn(cursor, "cheque_id");
        r.name = AppUtils.getStringColumn(cursor, "payer_name");
        r.dateText = AppUtils.getStringColumn(cursor, "received_date");
        r.info = AppUtils.getStringColumn(cursor, "due_date");
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "cheque_price"));
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);
        r.type = TYPE_CHEQUE;
        loadRows.add(r);
    }

    /**
     * Orders by timestamp ascending; Collections.sort is stable, so rows with equal timestamps
     * keep their load order of buys, then payments, then cheques.
     */
    private static int compareCustomerRows(RowItem a, RowItem b) {
        return Long.compare(a.timestamp, b.timestamp);
    }

    private void refreshList() {
        // Called through runOnUiThread, because the loader itself runs on a background task.
        adapter.notifyDataSetChanged();
    }

    private void refreshListAfterCustomer() {
        adapter.notifyDataSetChanged();
    }

    //____________________________________________________________ load seller data

    synchronized void loadSellerReport() {
        // Same flow as loadCustomerReport over the seller tables. The difference is that the
        // opening balance also returns the ids of the cheques already counted in it, and the
        // cheque loop skips those.
        boolean betweenTwoDate = (startTime > 0 && endTime > 0);

        loadRows = new ArrayList<>();
        usedChequeIds.clear();
        runOnUiThread(() -> {
            rows.clear();
            refreshListAfterSeller();
        });

        double allDebt = 0.0;
        RowItem befoeDateRow = null;
        ArrayList<Long> existingCheques = new ArrayList<>();

        if (sellerId > 0) {
            setTitle(getString(R.string.buy_pay_report) + " '" + SellerDb.getSellerName(sellerId) + "'");

            if (reportMode != MODE_ALL) {
                // pair.first is the balance before startTime as a Double and pair.second is a
                // collection of cheque ids; the casts depend on that shape.
                Pair pair = SellerDb.getBalanceBeforeDate(sellerId, startTime);
                allDebt = (Double) pair.first;
                existingCheques.addAll((Collection) pair.second);

                befoeDateRow = new RowItem();
                befoeDateRow.id = 0;
                befoeDateRow.allDebt = allDebt;
                befoeDateRow.dateText = AppUtils.formatCompactDate(startTime);
                befoeDateRow.type = TYPE_DEBT;
                loadRows.add(befoeDateRow);
            }


            // Buys are read only inside the sellerId check, while the payment and cheque queries
            // below run in any case; loadReport only calls this method when sellerId is above 0.
            Cursor buyCursor = G.getDatabase().rawQuery("SELECT * FROM  seller_buy WHERE remove = 0" + " AND seller_id = " + sellerId, null);
            while (buyCursor.moveToNext()) {
                long id = AppUtils.getLongColumn(buyCursor, "seller_buy_id");
                if (id == 0) continue;

                long time = AppUtils.parseDigitsLong(AppUtils.getStringColumn(buyCursor, "seller_buy_date"));

                Runnable runnable = () -> addSellerBuyRow(id, buyCursor);

                if (betweenTwoDate) {
                    if (endTime >= time && startTime <= time)
                        runnable.run();
                } else {
                    runnable.run();
                }
            }
            buyCursor.close();
        }


        Cursor sellerPayCursor = G.getDatabase().rawQuery("SELECT * FROM  seller_pay WHERE remove = 0" + " AND seller_id = " + sellerId, null);
        while (sellerPayCursor.moveToNext()) {

            long id = AppUtils.getLongColumn(sellerPayCursor, "seller_pay_id");
            if (id == 0) continue;

            long buyId = AppUtils.getLongColumn(sellerPayCursor, "seller_buy_id");
            // Payments tied to a seller buy are left out, as on the customer side.
            if (buyId > 0) continue;

            long time = AppUtils.parseDigitsLong(AppUtils.getStringColumn(sellerPayCursor, "seller_pay_date"));

            Runnable runnable = () -> addSellerPayRow(sellerPayCursor);

            if (betweenTwoDate) {
                if (endTime >= time && startTime <= time)
                    runnable.run();
            } else {
                runnable.run();
            }
        }
        sellerPayCursor.close();

        Cursor chequeCursor = G.getDatabase().rawQuery("SELECT * FROM  cheque WHERE remove = 0" + " AND seller_id = " + sellerId, null);
        while (chequeCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(chequeCursor, "cheque_id");
            if (id == 0) continue;

            if (usedChequeIds.contains(AppUtils.getLongColumn(chequeCursor, "cheque_id"))) continue;
            // Skips cheques counted in the opening balance as well as those counted in this load's
            // buys and payments.
            if (existingCheques.contains(AppUtils.getLongColumn(chequeCursor, "cheque_id"))) continue;

            long time = AppUtils.parseTimeLong(AppUtils.getStringColumn(chequeCursor, "received_date"));

            // a cheque linked to both a customer and a seller is dated by its last edit
            long customerId = AppUtils.getLongColumn(chequeCursor, "customer_id");
            // The local customerId above shadows the field inside this loop. For a linked cheque,
            // last_edit_date is formatted with slashes, and characters 0-4, 5-7 and 8-10 become
            // the year, month and day of a PersianDate whose text is parsed back to a number. Any
            // parse failure keeps the received_date value.
            long sellerConnected = AppUtils.getLongColumn(chequeCursor, "seller_id");
            if (customerId > 0 && sellerConnected > 0) {
                String editDateStr = AppUtils.formatDate(AppUtils.parseLongSafe(AppUtils.getStringColumn(chequeCursor, "last_edit_date")));
                try {
                    PersianDate persianDate = new PersianDate();
                    persianDate.setDate(Integer.parseInt(editDateStr.substring(0, 4)), Integer.parseInt(editDateStr.substring(5, 7)), Integer.parseInt(editDateStr.substring(8, 10)));
                    time = AppUtils.parseDigitsLong(persianDate.toString());
                } catch (Exception e) {
                }
            }

            Runnable runnable = () -> addSellerChequeRow(chequeCursor);

            if (betweenTwoDate) {
                if (endTime >= time && startTime <= time)
                    runnable.run();
            } else {
                runnable.run();
            }
        }
        chequeCursor.close();


        // Stable timestamp sort, after which the opening row is swapped to index 0 as on the
        // customer side.
        Collections.sort(loadRows, ActivityBuyPayReport::compareSellerRows);

        if (befoeDateRow != null) {
            Collections.swap(loadRows, loadRows.indexOf(befoeDateRow), 0);
        }

        // Running balance, computed as in loadCustomerReport.
        for (RowItem row : loadRows) {
            if (row.type != TYPE_DEBT) {
                allDebt = AppUtils.addFourDecimals(allDebt, row.buyAmount, -row.payAmount, -row.offAmount);
                row.allDebt = allDebt;
            }
        }

        ArrayList<RowItem> loaded = loadRows;
        runOnUiThread(() -> {
            rows.clear();
            rows.addAll(loaded);
            refreshListAfterCheques();
        });

    }

    /**
     * Mirrors addBuyRow with the seller columns; cheques are recorded and counted in the same way.
     */
    private void addSellerBuyRow(long id, Cursor cursor) {
        RowItem r = new RowItem();
        r.id = id;
        r.name = AppUtils.getStringColumn(cursor, "name");
        r.dateText = AppUtils.getStringColumn(cursor, "seller_buy_date") + " - " + AppUtils.getStringColumn(cursor, "seller_buy_time");
        r.shoppingList = AppUtils.getStringColumn(cursor, "seller_shoping_list");
        r.buyAmount = (AppUtils.getDoubleColumn(cursor, "buy"));
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "pay"));
        r.offAmount = (AppUtils.getDoubleColumn(cursor, "offs"));
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);
        r.info = AppUtils.getStringColumn(cursor, "info");

        ArrayList<String> chequeArray = ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"));

        for (String cheque : chequeArray) {
            usedChequeIds.add(AppUtils.parseLongSafe(cheque));

            if (ChequeDao.getPassedStatus(cheque) != 3) {
                double price = ChequeDao.getPriceByStringId(cheque);
                r.payAmount += price;
            }
        }

        if (chequeArray.size() > 0) {
            r.info += " - " + getString(R.string.pay_whit) + " " + chequeArray.size() + " " + getString(R.string.cheque);
        }

        r.debtFromBuy = AppUtils.addThreeDecimals(r.buyAmount, -r.payAmount, -r.offAmount);

        r.type = TYPE_BUY;
        loadRows.add(r);
    }

    /**
     * Mirrors addCustomerPayRow with the seller columns.
     */
    private void addSellerPayRow(Cursor cursor) {
        RowItem r = new RowItem();
        r.id = AppUtils.getIntColumn(cursor, "seller_pay_id");
        r.name = AppUtils.getStringColumn(cursor, "name");
        r.dateText = AppUtils.getStringColumn(cursor, "seller_pay_date") + " - " + AppUtils.getStringColumn(cursor, "seller_pay_time");
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "pay"));
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);
        r.info = AppUtils.getStringColumn(cursor, "info");
        r.type = TYPE_PAY;

        ArrayList<String> chequeArray = ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"));

        for (String cheque : chequeArray) {
            usedChequeIds.add(AppUtils.parseLongSafe(cheque));

            if (ChequeDao.getPassedStatus(cheque) != 3) {
                double price = ChequeDao.getPriceByStringId(cheque);
                r.payAmount += price;
            }
        }

        if (chequeArray.size() > 0) {
            r.info += " - " + getString(R.string.pay_whit) + " " + chequeArray.size() + " " + getString(R.string.cheque);
        }

        loadRows.add(r);
    }

    /**
     * Mirrors addCustomerChequeRow, except that the name comes from receiver_name.
     */
    private void addSellerChequeRow(Cursor cursor) {
        RowItem r = new RowItem();
        r.id = AppUtils.getIntColumn(cursor, "cheque_id");
        r.name = AppUtils.getStringColumn(cursor, "receiver_name");
        r.dateText = AppUtils.getStringColumn(cursor, "received_date");
        r.info = AppUtils.getStringColumn(cursor, "due_date");
        r.payAmount = (AppUtils.getDoubleColumn(cursor, "cheque_price"));
        r.timestamp = AppUtils.parseDigitsLong(r.dateText);
        r.type = TYPE_CHEQUE;
        loadRows.add(r);
    }

    /**
     * Ascending timestamp order, as for customer rows.
     */
    private static int compareSellerRows(RowItem a, RowItem b) {
        return Long.compare(a.timestamp, b.timestamp);
    }

    private void refreshListAfterSeller() {
        adapter.notifyDataSetChanged();
    }

    private void refreshListAfterCheques() {
        adapter.notifyDataSetChanged();
    }

    //____________________________________________________________ export data

    @Override
    public void onClick(View v) {
        // Only the download button is routed here, and it opens the export dialog.
        if (v.getId() == R.id.fab) {
            showExportDialog();
        }
    }


    /**
     * List actions close the dialog and pass the faNum box to runExport, where it arrives as
     * addList and chooses Persian or English digits for the copied or shared text.
     */
    private void shareListClick(Dialog dlg, CheckBox fa, View v) {
        dlg.dismiss();
        runExport(ACTION_SHARE, fa.isChecked());
    }

    private void copyListClick(Dialog dlg, CheckBox fa, View v) {
        dlg.dismiss();
        runExport(ACTION_COPY, fa.isChecked());
    }

    /**
     * The Excel list action leaves the dialog open; the exporter receives the wait dialog instead.
     */
    private void exportExcelListClick(CheckBox fa, View v) {
        runExport(ACTION_EXCEL, fa.isChecked());
    }

    /**
     * Text actions pass chk as the include-list flag and faNum as the digit choice to
     * prepareAndShare; the copy argument is the only difference from copyTextClick.
     */
    private void shareTextClick(Dialog d, CheckBox chk, CheckBox faNum, View v) {
        d.dismiss();
        prepareAndShare(chk.isChecked(), false, faNum.isChecked());
    }

    private void copyTextClick(Dialog d, CheckBox chk, CheckBox faNum, View v) {
        d.dismiss();
        prepareAndShare(chk.isChecked(), true, faNum.isChecked());
    }

    private void exportPdfListClick(CheckBox fa, Dialog d, View v) {
        // Runs the product-list export as PDF and then closes the dialog.
        runExport(ACTION_PDF, fa.isChecked());
        d.dismiss();
    }

    /**
     * Builds the full ledger table on the UI thread, with chk deciding the extra list column, and
     * writes a PDF whose name is built from docDir and a Persian timestamp and whose title
     * includes the customer or seller name. The dialog closes as soon as the export call returns.
     */
    private void exportPdfClick(CheckBox fa, Dialog d, View v) {
        String fileName = G.docDir + "pdf_" + AppUtils.getPersianTimestamp() + ".pdf";
        String title = customerId > 0 ? CustomerData.getCustomerName(customerId) : SellerDb.getSellerName(sellerId);

        TablePdfExporter.getInstance().export(
                this,
                buildExportRows(fa.isChecked()),
                fileName,
                getString(R.string.buy_pay_report) + " " + title,
                true,
                new TablePdfExporter.ExportCallback() {
                    @Override
                    public void onSuccess(File file) {
                        PopupDialogs.showFileSavedPopup(getActivity(), fileName);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        AppUtils.showToast(getString(R.string.error_string));
                    }
                }
        );

        d.dismiss();
    }

    void showExportDialog() {

        // The dialog does not open for an empty list, so every export starts from at least one
        // row.
        if (rows != null && rows.size() == 0) {
            AppUtils.showToastRes(R.string.list_empty);
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View popupView = layoutInflater.inflate(R.layout.export_report_popup, null);
        d.setContentView(popupView);
        d.setCanceledOnTouchOutside(true);

        AppUtils.applyFontsRecursive((ViewGroup) popupView);

        // chk adds the shopping list to the full-ledger exports; faNum chooses the digit script,
        // and the list exports pass it on as their addList argument.
        CheckBox chk = (CheckBox) popupView.findViewById(R.id.chk);
        CheckBox faNum = (CheckBox) popupView.findViewById(R.id.faNum);

        // The dialog is not shown once the activity is finishing.
        if (!isFinishing()) d.show();

        popupView.findViewById(R.id.txtShareList).setOnClickListener(v -> shareListClick(d, faNum, v));
        popupView.findViewById(R.id.txtCopyList).setOnClickListener(v -> copyListClick(d, faNum, v));
        popupView.findViewById(R.id.lytExcelList).setOnClickListener(v -> exportExcelListClick(faNum, v));
        popupView.findViewById(R.id.txtShare).setOnClickListener(v -> shareTextClick(d, chk, faNum, v));
        popupView.findViewById(R.id.txtCopy).setOnClickListener(v -> copyTextClick(d, chk, faNum, v));
        popupView.findViewById(R.id.lytPdfList).setOnClickListener(v -> exportPdfListClick(faNum, d, v));
        popupView.findViewById(R.id.lytPdf).setOnClickListener(v -> exportPdfClick(chk, d, v));
        popupView.findViewById(R.id.lytExcel).setOnClickListener(v -> exportExcel(chk, d, v));
    }

    /**
     * Builds the text on a background task and shares or copies it in the callback; shareText is
     * reset first and carries the result between the two steps.
     */
    private void prepareAndShare(boolean addList, boolean copy, boolean faNum) {

        shareText = "";

        Runnable r = () -> prepareShareText(addList, faNum);

        new BackgroundTaskRunner(r, getActivity()).setCallback(() -> shareOrSaveText(copy));
    }

    private void shareOrSaveText(boolean copy) {
        // copy puts the text on the clipboard; otherwise a plain-text ACTION_SEND chooser opens
        // with the report subject.
        if (copy) {
            AppUtils.copyToClipboard(getActivity(), shareText);
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.buy_sell_report));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
    }

    void prepareShareText(boolean addList, boolean faNum) {
        shareText = buildShareText(addList);

        // Converts every digit in the finished text, amounts and dates alike, to Persian or
        // English digits.
        if (faNum)
            shareText = AppUtils.toPersianDigits(shareText);
        else
            shareText = AppUtils.toEnglishDigits(shareText);

    }

    /**
     * Starts with a header naming the customer or seller when the name is non-empty, then writes
     * one block per row in list order, each closed by separator. The dash between date and time is
     * replaced by the hour label.
     */
    String buildShareText(boolean addList) {
        String message = "";

        if (customerId > 0) {
            message = message + getString(R.string.buy_pay_customer_report);

            String customerName = CustomerData.getCustomerName(customerId);
            if (customerName.length() > 0) {
                message += " (" + customerName + ")" + " ";
            }

        } else {
            message = message + getString(R.string.buy_pay_seller_report);

            String sellerName = SellerDb.getSellerName(sellerId);
            if (sellerName.length() > 0) {
                message += " (" + sellerName + ")" + " ";
            }

        }

        message += "\n";
        message += separator;
        message += "\n";

        for (RowItem r : rows) {
            if (r.type == TYPE_BUY) {
                message += getString(R.string.buy_in_date) + "  " + r.dateText.replace("-", getString(R.string.hour));
                message += "\n";

                message += getString(R.string.buy) + ":  " + G.getNumberFormat().format(r.buyAmount) + " " + G.getCurrency();
                message += "\n";
                message += getString(R.string.pay) + ":  " + G.getNumberFormat().format(r.payAmount) + " " + G.getCurrency();
                message += "\n";
                message += getString(R.string.off) + ":  " + G.getNumberFormat().format(r.offAmount) + " " + G.getCurrency();
                message += "\n";

                if (r.info != null && r.info.length() > 0) {
                    message += r.info;
                    message += "\n";
                }

                message += getString(R.string.debt_from_this_buy) + ":  " + G.getNumberFormat().format(r.debtFromBuy) + " " + G.getCurrency();
                message += "\n";
                message += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(r.allDebt) + " " + G.getCurrency();


                // The shopping list is added only when addList is set and the list string is
                // longer than two characters.
                if (addList && r.shoppingList.length() > 2) {
                    message += "\n";
                    message += getString(R.string.buy_list) + ":  ";
                    message += "\n";

                    message += AppUtils.formatNumbersList(r.shoppingList);
                }

                message += "\n";
                message += separator;
                message += "\n";

            } else if (r.type == TYPE_PAY) {
                message += getString(R.string.pay_date) + ":  " + r.dateText.replace("-", getString(R.string.hour));
                message += "\n";
                message += getString(R.string.amount) + ":  " + G.getNumberFormat().format(r.payAmount);
                message += "\n";

                if (r.info != null && r.info.length() > 0) {
                    message += r.info;
                    message += "\n";
                }

                message += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(r.allDebt) + " " + G.getCurrency();


                message += "\n";
                message += separator;
                message += "\n";
            } else if (r.type == TYPE_CHEQUE) {
                message += getString(R.string.cheque_pay_date) + ":  " + r.dateText.replace("-", getString(R.string.hour));
                message += "\n";
                // The cheque due date and price are read again from ChequeDao by row id instead of
                // being taken from the row's info and payAmount.
                message += getString(R.string.due_date) + ":  " + ChequeDao.getDueDate(r.id);
                message += "\n";
                message += getString(R.string.amount) + ":  " + ChequeDao.getPrice(r.id);
                message += "\n";

                message += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(r.allDebt) + " " + G.getCurrency();

                message += "\n";
                message += separator;
                message += "\n";
            } else if (r.type == TYPE_DEBT) {
                message += getString(R.string.all_debt_until) + " " + r.dateText.replace("-", getString(R.string.hour));
                message += "\n";
                message += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(r.allDebt) + " " + G.getCurrency();
                message += "\n";

                message += separator;
                message += "\n";
            }

        }

        return message;
    }

    void runExport(int type, boolean addList) {
        // Shows the wait dialog, then buildReportData fills a fresh ExcelRow list and copyText or
        // excelFileName in the background, and performExport gets that list in the callback. The
        // local rows shadows the report field.
        progressDialog = AppUtils.showWaitDialog(this);

        final ArrayList<ExcelRow> rows = new ArrayList<>();

        Runnable r = () -> buildReportData(type, addList, rows);

        new BackgroundTaskRunner(r, getActivity()).setCallback(() -> performExport(type, rows));

    }

    private void performExport(int type, ArrayList<ExcelRow> rows) {

        // Copy and share use copyText. Excel passes the table, the file name and the still-open
        // wait dialog to the exporter. PDF dismisses the dialog and writes the product table to a
        // file named from docDir and a Persian timestamp.
        if (type == ACTION_COPY) {
            AppUtils.dismissDialog(progressDialog);
            AppUtils.copyToClipboard(getActivity(), copyText);
            AppUtils.showToastRes(R.string.copied);
        } else if (type == ACTION_SHARE) {
            AppUtils.dismissDialog(progressDialog);
            AppUtils.shareText(getActivity(), copyText);
        } else if (type == ACTION_EXCEL) {
            InvoiceExcelExporter.showExportDialog(getActivity(), rows, excelFileName, progressDialog);
        } else if (type == ACTION_PDF) {
            AppUtils.dismissDialog(progressDialog);

            String fileName = G.docDir + "pdf_" + AppUtils.getPersianTimestamp() + ".pdf";
            String title = customerId > 0 ? CustomerData.getCustomerName(customerId) : SellerDb.getSellerName(sellerId);
            String subtitle = getString(R.string.buy_pay_report) + " " + title;

            TablePdfExporter.getInstance().export(
                    this,
                    rows,
                    fileName,
                    subtitle,
                    false,
                    new TablePdfExporter.ExportCallback() {
                        @Override
                        public void onSuccess(File file) {
                            PopupDialogs.showFileSavedPopup(getActivity(), fileName);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            AppUtils.showToast(getString(R.string.error_string));
                        }
                    }
            );
        }

    }

    /**
     * Totals products across the buy rows of the current list, then formats them as text for copy
     * and share or as a table for Excel and PDF. Each buy's shopping list is read again from
     * CustomerBuyDao or SellerBuyStore by id, as a JSON array of cart rows with product id, name,
     * amount and fee at indexes 0 to 3.
     */
    void buildReportData(int type, boolean addList, ArrayList<ExcelRow> rows) {

        // sum up the products of all buy rows, per product and fee
        productTotals = new ArrayList<>();
        for (RowItem row : this.rows) {
            if (row.type != TYPE_BUY) continue;

            String shoppingList = "";

            if (customerId > 0) {
                shoppingList = CustomerBuyDao.getShoppingList(row.id + "");
            } else if (sellerId > 0) {
                shoppingList = SellerBuyStore.getShoppingList(row.id + "");
            }

            // Null lists, and lists of two characters or fewer, are skipped.
            if (shoppingList == null || shoppingList.length() <= 2) continue;

            try {
                JSONArray shopList = new JSONArray(shoppingList);
                for (int i = 0; i < shopList.length(); i++) {
                    try {
                        JSONArray cartRow = shopList.getJSONArray(i);
                        long productId = AppUtils.getLongFromArray(cartRow, 0);
                        String productName = AppUtils.getTrimmedString(cartRow, 1);
                        double amount = AppUtils.getDoubleFromArray(cartRow, 2);
                        double fee = AppUtils.getDoubleFromArray(cartRow, 3);

                        // A product id seen before is merged only when its fee also matches;
                        // otherwise it gets a new entry. Example: product 7 with amount 2 at fee
                        // 10, then amount 3 at fee 10, gives one entry of 5; a later amount 1 at
                        // fee 12 adds a second entry for product 7.
                        int index = findProductIndex(cartRow);
                        if (index >= 0) {
                            index = findProductIndexWithPrice(cartRow);

                            if (index >= 0) {
                                productTotals.get(index).quantity += amount;
                            } else {
                                productTotals.add(new ProductSum(productName, productId, amount, fee));
                            }

                        } else {
                            productTotals.add(new ProductSum(productName, productId, amount, fee));
                        }

                    } catch (JSONException e) {
                        // A malformed cart row is reported and skipped, while a malformed whole
                        // list skips only that buy.
                        AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // Sorting by product id keeps the entries of one product together, and because the sort is
        // stable, the fees of one product keep the order in which they were first seen.
        Collections.sort(productTotals, ActivityBuyPayReport::compareProductTotals);

        double sum = 0;
        double buyAmount = 0;

        if (type == ACTION_COPY || type == ACTION_SHARE) {

            if (customerId > 0) {
                copyText = getString(R.string.buy_list_of) + " " + CustomerData.getCustomerName(customerId);
            } else {
                copyText = getString(R.string.buy_list_from) + " " + SellerDb.getSellerName(sellerId);
            }

            copyText += "\n";
            copyText += separator;
            copyText += "\n";
            // The from and to dates come from the first and last rows of the list; when an opening
            // row is present, the from date is its formatted startTime.
            copyText += getString(R.string.from_date) + ": " + this.rows.get(0).dateText.replace("-", getString(R.string.hour) + ": ");
            copyText += "\n";
            copyText += getString(R.string.to_date) + ": " + this.rows.get(this.rows.size() - 1).dateText.replace("-", getString(R.string.hour) + ": ");
            copyText += "\n";
            copyText += separator;
            copyText += "\n";

            int index = 1;

            for (ProductSum item : productTotals) {
                copyText += (index + ".  " + ProductUtils.getProductName(item.productId) + " - " + G.getNumberFormat().format(item.quantity) + " " + ProductUtils.getUnit(item.productId + "") +
                        " - " + getString(R.string.fee) + " : " + G.getNumberFormat().format(item.unitFee) + " " + G.getCurrency());
                copyText += "\n";

                // buyAmount totals quantity times fee; for the entries above that is 5 × 10 + 1 ×
                // 12 = 62.
                buyAmount += item.quantity * item.unitFee;
                index++;
            }

            copyText += separator;
            copyText += "\n";
            copyText += getString(R.string.all_buy_amount) + ": " + G.getNumberFormat().format(buyAmount) + " " + G.getCurrency();

            // Here addList carries the faNum box, so it chooses the digit script and adds nothing
            // to the text.
            if (addList)
                copyText = AppUtils.toPersianDigits(copyText);
            else
                copyText = AppUtils.toEnglishDigits(copyText);

        } else {

            // Table layout: one header row, one row per entry with quantity, fee and their
            // product, and a sum row only when there are at least two entries.
            ExcelRow header = new ExcelRow();
            header.cells.add(getString(R.string.product_name));
            header.cells.add(getString(R.string.numbers));
            header.cells.add(getString(R.string.fee) + " (" + G.getCurrency() + ")");
            header.cells.add(getString(R.string.row_sum) + " (" + G.getCurrency() + ")");
            rows.add(header);

            for (ProductSum item : productTotals) {
                ExcelRow array = new ExcelRow();

                String name = ProductUtils.getProductName(item.productId);
                // Falls back to the name stored in the cart when the repository returns an empty
                // name.
                if (name.length() < 1)
                    name = item.productName;

                array.cells.add("" + name);
                array.cells.add("" + item.quantity);
                array.cells.add("" + item.unitFee);
                array.cells.add("" + (item.quantity * item.unitFee));

                // sum adds quantities across all entries whatever their unit, and the sum row
                // leaves the fee cell empty.
                sum += item.quantity;
                buyAmount += item.quantity * item.unitFee;
                rows.add(array);
            }

            if (productTotals.size() > 1) {
                ExcelRow array = new ExcelRow();
                array.cells.add(getString(R.string.sum));
                array.cells.add("" + sum);
                array.cells.add("");
                array.cells.add("" + buyAmount);

                rows.add(array);
            }


            if (customerId > 0) {
                // The file name carries the customer or seller name and a Persian timestamp.
                excelFileName = getString(R.string.customer_buy_list) + "_(" + CustomerData.getCustomerName(customerId) + ")" + AppUtils.getPersianTimestamp() + ".xls";
            } else {
                excelFileName = getString(R.string.buy_list_from) + "_(" + SellerDb.getSellerName(sellerId) + ")" + AppUtils.getPersianTimestamp() + ".xls";
            }
        }

    }

    /**
     * Builds the full ledger table on the UI thread and opens the column selection dialog with no
     * wait dialog; pnc decides whether the extra shopping-list column is included.
     */
    void exportExcel(CheckBox pnc, Dialog d, View v) {
        String fileName;

        if (customerId > 0)
            fileName = getString(R.string.customer_report) + "_" + AppUtils.getPersianTimestamp() + ".xls";
        else
            fileName = getString(R.string.seller_report) + "_" + AppUtils.getPersianTimestamp() + ".xls";

        ArrayList<ExcelRow> rows = buildExportRows(pnc.isChecked());

        InvoiceExcelExporter.showColumnSelectionDialog(getActivity(), rows, fileName, null);
        d.dismiss();
    }

    /**
     * One header row, then one row per report line with the columns in the same order: type, date,
     * buy, pay, off, this buy's debt, running debt, formatted order list and info, plus one more
     * list column when addList is set. Amounts are written by plain string conversion of the
     * doubles, not with the display number format.
     */
    ArrayList<ExcelRow> buildExportRows(boolean addList) {
        final ArrayList<ExcelRow> rows = new ArrayList<>();

        ExcelRow firstRow = new ExcelRow();
        firstRow.cells.add(getString(R.string.row_type));
        firstRow.cells.add(getString(R.string.date_and_time));
        firstRow.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrency() + ")");
        firstRow.cells.add(getString(R.string.pay_amount2) + "\n (" + G.getCurrency() + ")");
        firstRow.cells.add(getString(R.string.off_amount) + "\n (" + G.getCurrency() + ")");
        firstRow.cells.add(getString(R.string.debt_from_this_buy) + "\n (" + G.getCurrency() + ")");
        firstRow.cells.add(getString(R.string.all_debt) + "\n (" + G.getCurrency() + ")");
        firstRow.cells.add(getString(R.string.buy_list));
        firstRow.cells.add(getString(R.string.more_info));

        if (addList)
            firstRow.cells.add(getString(R.string.buy_list));

        rows.add(firstRow);


        for (RowItem item : this.rows) {
            ExcelRow array = new ExcelRow();

            // Each of the four types adds exactly one label, so each row has the same number of
            // cells as the header.
            if (item.type == TYPE_BUY)
                array.cells.add(getString(R.string.buy));
            else if (item.type == TYPE_PAY)
                array.cells.add(getString(R.string.pay));
            else if (item.type == TYPE_CHEQUE)
                array.cells.add(getString(R.string.cheque));
            else if (item.type == TYPE_DEBT)
                array.cells.add(getString(R.string.debt_until_date));

            array.cells.add("" + item.dateText);

            array.cells.add("" + item.buyAmount);
            array.cells.add("" + item.payAmount);
            array.cells.add("" + item.offAmount);
            array.cells.add("" + item.debtFromBuy);
            array.cells.add("" + item.allDebt);
            array.cells.add("" + AppUtils.formatOrdersList(item.shoppingList));
            array.cells.add("" + item.info);
            if (addList)
                array.cells.add("" + AppUtils.formatNumbersList(item.shoppingList));

            rows.add(array);
        }
        return rows;
    }

    private void showCustomerConnectHint() {
        // Shown once from onCreate when the customer is linked to a seller.
        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention), getString(R.string.customer_seller_connect_desc));
    }

    private void showSellerConnectHint() {
        // Shown once from onCreate when the seller is linked to a customer.
        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention), getString(R.string.seller_customer_connect_desc));
    }


    /**
     * Aggregate for one product id and one fee. Only quantity changes after creation, and
     * productName is the name from the cart, used when the repository has none.
     */
    static class ProductSum {
        String productName;
        long productId;
        double quantity, unitFee;

        ProductSum(String productName, long productId, double quantity, double unitFee) {
            this.productName = productName;
            this.productId = productId;
            this.quantity = quantity;
            this.unitFee = unitFee;
        }
    }

    /**
     * Returns the first entry with the cart row's product id, or -1; buildReportData uses it only
     * to decide whether the fee-matching search is needed.
     */
    int findProductIndex(JSONArray cartRow) {
        long productId = AppUtils.getLongFromArray(cartRow, 0);

        for (int i = 0; i < productTotals.size(); i++) {
            if (productTotals.get(i).productId == productId)
                return i;
        }

        return -1;
    }

    /**
     * Matches on both id and exact double equality of fee. On an empty list it returns 0, but its
     * caller reaches it only after findProductIndex has found an entry, so the list is never empty
     * there.
     */
    int findProductIndexWithPrice(JSONArray cartRow) {
        if (productTotals.size() == 0) return 0;

        long productId = AppUtils.getLongFromArray(cartRow, 0);
        double fee = AppUtils.getDoubleFromArray(cartRow, 3);

        for (int i = 0; i < productTotals.size(); i++) {
            if (productTotals.get(i).productId == productId && productTotals.get(i).unitFee == fee)
                return i;
        }

        return -1;
    }

    /**
     * Ascending product id order, which keeps all fee entries of one product together.
     */
    private static int compareProductTotals(ProductSum x, ProductSum y) {
        return Long.compare(x.productId, y.productId);
    }

}
