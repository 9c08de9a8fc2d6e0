/*
 * Builds the store's report screen: a period selector, a row of report tabs, and customer and
 * product filters feed per-topic summaries that are computed from direct SQLite queries. A
 * calculate press starts a background run. The run calls one builder per selected tab, or all five
 * for the combined tab, and each builder fills a table of labelled rows and hands its view to the
 * UI thread. Builders read the shared range fields (fromMillis/toMillis for insert-time filters,
 * startDate/endDate for stored day numbers) and the static selection lists and checkboxes. A view
 * reaches the screen only if the same run, tab and period are still current. Rows link to a
 * details screen, a chart screen, or an Excel/PDF export that completes in onResume.
 */
package old.adinapp.supermarket.report;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.invoice.ExcelRow;
import app.invoice.InvoiceExcelExporter;
import app.main.MainDrawerActivity;
import app.main.PopupDialogs;
import app.main.TablePdfExporter;
import app.main.ThemeHelper;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.ActivitySellerList;
import old.adinapp.supermarket.seller.seller.SellerDb;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.FifoProfitCalculator;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTabView;
import beltenor.custom_views.my_selector.MyCustomSelector;
import beltenor.my_selector.SelectLauncher;

/**
 * Screen that owns the period, tab and filter state, runs the report builders and takes part in
 * the export round trip through the static export fields.
 */
public class ActivityReport extends MainDrawerActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Checked means every customer or product counts; unchecked means only the ids in the matching
     * selected list count. Builders read these directly, so their state at run time decides the
     * filter.
     */
    static CheckBox productsCheck, customersCheck;
    /**
     * Product ids picked through the product chip view; consulted only while productsCheck is
     * unchecked. Recreated empty in each onCreate.
     */
    public static ArrayList<Long> selectedProductIds;
    /**
     * Customer ids picked through the customer chip view; consulted only while customersCheck is
     * unchecked. Recreated empty in each onCreate.
     */
    public static ArrayList<Long> selectedCustomerIds;
    /**
     * fromMillis/toMillis bound the insert-time filters and are both zero for the all-time period.
     * Builders treat "both positive" as range mode. startDate/endDate are inclusive day numbers
     * compared against stored dates.
     */
    long fromMillis = 0, toMillis = 0, startDate = 0, endDate = 0;
    ProgressBar progressBar;
    MyCustomSelector periodSelector;
    MyCustomTabView tabView;
    MyCustomFlexView customersFlex, productsFlex;
    Button calculateButton;
    LinearLayout dateLayout, contentLayout;
    SwipeRefreshLayout swipeRefresh;
    PersianCalendar calendar;
    TextView fromDateView, toDateView, pickerTarget;
    View toDateRow, fromDateRow;
    int bgLightColor, bgVeryLightColor;
    /**
     * The run started by the last calculate press; it is cancelled before any new run, period
     * change or tab change.
     */
    BackgroundTaskRunner reportTask;
    /** Thread of the run started by the last calculate press; views built by any other run are dropped. */
    volatile Thread reportThread;
    /**
     * Period code last applied: 1 all-time, 2 today, 3 last week, 4 last month, 5 custom range.
     * These codes differ from the selector positions that are passed as periodPosition.
     */
    int currentPeriod, screenWidth3, screenHeight3;
    /**
     * Set by the export dialog choice and read in onResume to decide between the PDF and the Excel
     * path.
     */
    boolean exportAsPdf;
    final int
            customerTabIndex = 1,
            sellerTabIndex = 2,
            storeTabIndex = 3,
            financialTabIndex = 4,
            benefitTabIndex = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both permission blocks here and in onResume run after super.onCreate, so the inherited
        // layout (progress bar, tabs, selector) already exists when the views are looked up below.
        super.onCreate(savedInstanceState);

        findViewById(R.id.lytInfo).setVisibility(View.GONE);

        // A marketer account whose report permission is denied is sent back to a list screen and
        // this screen finishes. The return matters because none of the views below are wired on
        // this path.
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_REPORT) == PermissionFlags.DENIED) {
            // The target list depends on the type of G.currentActivity; anything other than the
            // product or seller list falls back to the customer list.
            if (G.currentActivity instanceof ActivityListProduct)
                startActivity(new Intent(this, ActivityListProduct.class));
            else if (G.currentActivity instanceof ActivitySellerList)
                startActivity(new Intent(this, ActivitySellerList.class));
            else
                startActivity(new Intent(this, ActivityCustomerList.class));

            AppUtils.showToastRes( R.string.no_permission);
            finish();
            return;
        }

        progressBar = findViewById(R.id.progressBar);
        dateLayout = findViewById(R.id.lytDate);
        contentLayout = findViewById(R.id.lytAll2);
        tabView = findViewById(R.id.tabView);
        periodSelector = findViewById(R.id.my_custom_seletor);
        ( (TextView) findViewById(R.id.txtTitle) ).setText( R.string.reports );
        // Today's Persian date, used only as the initial day both date pickers open on.
        calendar = new PersianCalendar();
        // Replaces any static export list left from an earlier instance, so onResume starts with
        // an empty, non-null list.
        pendingExportItems = new ArrayList<ExcelRow>();
        dateLayout.setVisibility(View.GONE);
        findViewById(R.id.fab).setVisibility(View.GONE);
        swipeRefresh = findViewById(R.id.swipe);
        // Pull-to-refresh stays disabled; horizontal swipes are handled in dispatchTouchEvent
        // instead.
        swipeRefresh.setEnabled(false);
        calculateButton = findViewById(R.id.btnCalculate);
        customersFlex = findViewById(R.id.flexCustomers);
        productsFlex = findViewById(R.id.flexProducts);
        customersCheck = findViewById(R.id.chkCustomers);
        productsCheck = findViewById(R.id.chkProducts);
        progressBar.setVisibility(View.INVISIBLE);
        customersCheck.setVisibility(View.GONE);
        productsCheck.setVisibility(View.GONE);

        // Checking "all customers" hides the chip picker because the selection is ignored in that
        // state. Either change clears the shown report so figures from the old filter never stay
        // on screen.
        customersCheck.setOnCheckedChangeListener((cb, isChecked) -> {
            if (isChecked)
                customersFlex.setVisibility(View.GONE);
            else
                customersFlex.setVisibility(View.VISIBLE);

            calculateButton.setVisibility(View.VISIBLE);
            contentLayout.removeAllViews();
        });

        // Same rule as the customer checkbox, applied to products and the product chip view.
        productsCheck.setOnCheckedChangeListener((cb, isChecked) -> {
            if (isChecked)
                productsFlex.setVisibility(View.GONE);
            else
                productsFlex.setVisibility(View.VISIBLE);

            calculateButton.setVisibility(View.VISIBLE);
            contentLayout.removeAllViews();
        });

        calculateButton.setVisibility(View.VISIBLE);
        // Temporary listener: applyTabState replaces it with the one that actually starts a run.
        // The first window focus calls applyTabState, so a normal press reaches the real listener.
        calculateButton.setOnClickListener(v -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), tabView.getSelectedId());
        });

        // Fresh selection lists; they are static, so earlier contents would otherwise leak into a
        // new screen.
        selectedProductIds = new ArrayList<>();
        selectedCustomerIds = new ArrayList<>();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full display size, used in dispatchTouchEvent for the swipe thresholds: a quarter of the
        // width and a fifth of the height.
        screenWidth3 = displayMetrics.widthPixels;
        screenHeight3 = displayMetrics.heightPixels;

        periodSelector.setVisibility(View.VISIBLE);
        tabView.setVisibility(View.VISIBLE);

        // The order of these five items fixes the selector positions used everywhere else: 0
        // custom range, 1 last month, 2 last week, 3 today, 4 all-time. Reordering them breaks the
        // itemId checks and the chart info switch.
        periodSelector.addItem(getString(R.string.period)).setAction(this::selectDateRangePeriod);
        periodSelector.addItem(getString(R.string.last_mouth)).setAction(this::selectLastMonth);
        periodSelector.addItem(getString(R.string.last_week)).setAction(this::selectLastWeek);
        periodSelector.addItem(getString(R.string.today)).setAction(this::selectToday);
        periodSelector.addItem(getString(R.string.from_first_to_end)).setAction(this::selectAllTimePeriod);

        fromDateRow = findViewById(R.id.from);
        fromDateView = fromDateRow.findViewById(R.id.edt);

        if (ThemeHelper.isDarkTheme())
            fromDateRow.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));

        fromDateView.setTextIsSelectable(false);
        TextView fromDateHint = fromDateRow.findViewById(R.id.txtDesc);

        fromDateHint.setText(getString(R.string.from_date));

        // Opens the Persian date picker on today's date and records which field should receive the
        // result; onDateSet writes into pickerTarget.
        fromDateRow.setOnClickListener(view -> {
            DatePickerDialog.newInstance(this, calendar.getPersianYear(), calendar.getPersianMonth(), calendar.getPersianDay())
                    .show(getFragmentManager(), "Datepickerdialog");
            pickerTarget = fromDateView;
        });

        toDateRow = findViewById(R.id.to);
        if (ThemeHelper.isDarkTheme())
            toDateRow.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));

        toDateView = toDateRow.findViewById(R.id.edt);
        toDateView.setTextIsSelectable(false);
        TextView toDateHint = toDateRow.findViewById(R.id.txtDesc);
        toDateHint.setText(getString(R.string.to_date));

        // Mirror of the from-date row: the picked date goes into toDateView.
        toDateRow.setOnClickListener(view -> {
            DatePickerDialog.newInstance(this, calendar.getPersianYear(), calendar.getPersianMonth(), calendar.getPersianDay())
                    .show(getFragmentManager(), "Datepickerdialog");
            pickerTarget = toDateView;
        });

        // Tab ids 1 to 6 must match the constants used in applyTabState's switches. Every tab
        // routes to applyTabState with the current selector position.
        tabView.addTab(customerTabId, getString(R.string.customer)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        tabView.addTab(sellerTabId, getString(R.string.seller)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        tabView.addTab(storeTabId, getString(R.string.store)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        tabView.addTab(financialTabId, getString(R.string.finantial)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        tabView.addTab(benefitTabId, getString(R.string.benefit)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        tabView.addTab(allTabId, getString(R.string.all)).setOnTabSelectedListener((view, id) -> {
            applyTabState(periodSelector.getCurrentSelectedItem(), id);
        });

        // In the dark theme the filter headers and the benefit block get the darker info
        // background; the light theme only recolours the two filter headers.
        if (ThemeHelper.isDarkTheme()) {
            productsFlex.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            customersFlex.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            findViewById(R.id.lytBenefit).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
        } else {
            customersFlex.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));
            productsFlex.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));
        }
        productsFlex.hideAddLayout();
        customersFlex.hideAddLayout();

        // Applies the app font to the whole window once all views are set up. Report views added
        // later get the same call in their attach methods.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        // The permission redirect repeats on every resume, so the check also applies when the user
        // comes back to this screen.
        super.onResume();

        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_REPORT) == PermissionFlags.DENIED) {
            if (G.currentActivity instanceof ActivityListProduct)
                startActivity(new Intent(this, ActivityListProduct.class));
            else if (G.currentActivity instanceof ActivitySellerList)
                startActivity(new Intent(this, ActivitySellerList.class));
            else
                startActivity(new Intent(this, ActivityCustomerList.class));

            AppUtils.showToastRes( R.string.no_permission);
            finish();
            return;
        }

        // The static export list is non-empty only after another screen has filled it. The export
        // runs here, once, when this screen is visible again.
        if (pendingExportItems != null && pendingExportItems.size() > 0) {
            if (!exportAsPdf) {
                // With no base name the file is named excel_ plus a Persian timestamp; otherwise
                // the timestamp and extension are appended to the existing static name.
                if (exportFileName == null || exportFileName.length() < 1)
                    exportFileName = "excel_" + AppUtils.getPersianTimestamp() + ".xls";
                else
                    exportFileName += "_" + AppUtils.getPersianTimestamp() + ".xls";

                InvoiceExcelExporter.showColumnSelectionDialog(this, pendingExportItems, exportFileName, null);
            } else {
                // The PDF path ignores any preset name and always writes under G.docDir with a
                // pdf_ prefix and timestamp. The report row title stored in pdfSubtitle is passed
                // as the subtitle.
                exportFileName = G.docDir + "pdf_" + AppUtils.getPersianTimestamp() + ".pdf";
                TablePdfExporter.getInstance().export(this,
                        pendingExportItems,
                        exportFileName,
                        "" + pdfSubtitle,
                        true,
                        new TablePdfExporter.ExportCallback() {
                            @Override
                            public void onSuccess(File file) {
                                // The popup reads the static exportFileName when the callback
                                // fires, not a captured copy.
                                PopupDialogs.showFileSavedPopup(ActivityReport.this, exportFileName);
                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            }

            // Clearing the list keeps the next resume from exporting the same rows again.
            pendingExportItems = null;
        }
    }

    /**
     * Ensures the first-focus setup below runs only once per instance.
     */
    boolean focusHandled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Window focus is the first point where the custom selector and tab view accept a
        // selection, so the initial report state is set here rather than in onCreate.
        if (!focusHandled && hasFocus) {
            focusHandled = true;
            // Moves to the last selector item (all-time, position 4) and then selects the customer
            // tab. The explicit applyTabState call installs the calculate listener for that pair.
            periodSelector.setSelectionLast(false);
            tabView.setSelecte(customerTabId);
            applyTabState(periodSelector.getCurrentSelectedItem(), customerTabId);
        }
    }

    /**
     * These ids are switch case labels, so they must stay final with constant initializers. Their
     * values must match the ids given to tabView.addTab.
     */
    final int
            customerTabId = 1,
            sellerTabId = 2,
            storeTabId = 3,
            financialTabId = 4,
            benefitTabId = 5,
            allTabId = 6;

    /**
     * Prepares the screen for a tab/period pair and installs the calculate listener that captures
     * both values, so a press computes exactly the pair from the last call. Nothing is computed
     * until calculate is pressed.
     */
    void applyTabState(int periodPosition, int selectedTabId) {
        // Without storage permission the method stops before changing any view or cancelling the
        // running task, and the old calculate listener stays in place.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) return;

        // Hides old results and cancels the running run, so figures for a previous tab or period
        // cannot stay visible.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        calculateButton.setVisibility(View.VISIBLE);

        if (reportTask != null)
            reportTask.cancel();

        // The chip views open their pickers on click; the listeners are reinstalled on each call.
        productsFlex.setOnClickListener(v -> openProductPicker(v));
        customersFlex.setOnClickListener(v -> openCustomerPicker(v));

        switch (selectedTabId) {
            // The customer tab offers only the customer filter. The chip view is shown only while
            // "all customers" is unchecked.
            case customerTabId:
                productsCheck.setVisibility(View.GONE);
                customersCheck.setVisibility(View.VISIBLE);

                if (!customersCheck.isChecked())
                    customersFlex.setVisibility(View.VISIBLE);

                productsFlex.setVisibility(View.GONE);
                break;

            // The store tab offers only the product filter, with the same unchecked-shows-chips
            // rule.
            case storeTabId:
                customersCheck.setVisibility(View.GONE);
                productsCheck.setVisibility(View.VISIBLE);

                if (!productsCheck.isChecked())
                    productsFlex.setVisibility(View.VISIBLE);

                customersFlex.setVisibility(View.GONE);
                break;

            // The combined tab always reports on every customer and product. Setting both checks
            // fires their listeners, which clear the content and show the calculate button.
            case allTabId:
                customersCheck.setChecked(true);
                productsCheck.setChecked(true);
                customersFlex.setVisibility(View.GONE);
                productsFlex.setVisibility(View.GONE);
                customersCheck.setVisibility(View.GONE);
                productsCheck.setVisibility(View.GONE);
                break;

            // Benefit offers both filters, since buildBenefitReport can restrict by product and by
            // customer.
            case benefitTabId:
                customersCheck.setVisibility(View.VISIBLE);
                productsCheck.setVisibility(View.VISIBLE);

                if (!customersCheck.isChecked()) customersFlex.setVisibility(View.VISIBLE);
                if (!productsCheck.isChecked()) productsFlex.setVisibility(View.VISIBLE);
                break;

            // Seller and financial reports take no customer or product filter, so all filter
            // controls are hidden.
            case sellerTabId:
            case financialTabId:
                customersFlex.setVisibility(View.GONE);
                productsFlex.setVisibility(View.GONE);
                customersCheck.setVisibility(View.GONE);
                productsCheck.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Each press cancels the previous run. Nulling reportThread at once makes postReportView
        // drop any view the old run still posts, even before the new run records its own thread.
        calculateButton.setOnClickListener(view -> {
            if (reportTask != null)
                reportTask.cancel();
            reportThread = null;
            progressBar.setVisibility(View.VISIBLE);
            // Clearing here, and again in addCustomerView, keeps results from different presses
            // from mixing.
            contentLayout.removeAllViews();

            reportTask = new BackgroundTaskRunner(() -> {
                // Recorded inside the task, so it is the thread that runs the builders, and the
                // one postReportView compares against.
                reportThread = Thread.currentThread();
                switch (selectedTabId) {
                    case customerTabId:
                        buildCustomerReport(periodPosition);
                        break;

                    case sellerTabId:
                        buildSellerReport(periodPosition);
                        break;

                    case storeTabId:
                        buildInventoryReport(periodPosition);
                        break;

                    case financialTabId:
                        buildFinancialReport(periodPosition);
                        break;

                    // Five builders run one after another in a single run. Each posts its own
                    // view, so sections appear in this order: customer, seller, inventory,
                    // financial, benefit.
                    case allTabId:
                        buildCustomerReport(periodPosition);
                        buildSellerReport(periodPosition);
                        buildInventoryReport(periodPosition);
                        buildFinancialReport(periodPosition);
                        buildBenefitReport(periodPosition);
                        break;

                    case benefitTabId:
                        buildBenefitReport(periodPosition);
                        break;

                }
            }, this);

            // Runs after the builders; it hides the spinner that the customer and seller attach
            // methods set visible again, shows the content and reapplies fonts.
            reportTask.setCallback(() -> {
                progressBar.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
            });
        });
    }

    /**
     * All-time: zero range fields switch every builder out of range mode. Position 4 matches the
     * selector item, so the attach checks accept the result.
     */
    void selectAllTimePeriod() {
        if (reportTask != null) reportTask.cancel();

        // Returns before clearing when all-time is already the applied period, so reselecting it
        // keeps the current result.
        if (currentPeriod == 1) return;
        contentLayout.removeAllViews();

        dateLayout.setVisibility(View.GONE);
        fromMillis = 0;
        toMillis = 0;
        startDate = 0;
        endDate = 0;
        currentPeriod = 1;

        applyTabState(4, tabView.getSelectedId());
    }

    /**
     * Custom range: the range is reset to zero and rebuilt only from whatever the two date fields
     * already hold. It has no early return, so reselecting always clears and recomputes.
     */
    void selectDateRangePeriod() {
        if (reportTask != null) reportTask.cancel();

        contentLayout.removeAllViews();
        dateLayout.setVisibility(View.VISIBLE);
        fromMillis = 0;
        toMillis = 0;
        startDate = 0;
        endDate = 0;
        currentPeriod = 5;
        progressBar.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.VISIBLE);

        // If either field holds fewer than 5 characters, applyCustomDateRange stops early and the
        // range stays at zero.
        applyCustomDateRange();
    }

    /**
     * Last month: reselecting the same period (code 4) is a no-op. currentPeriod is set only after
     * applyTabState, so the check reads the previous value.
     */
    void selectLastMonth() {
        if (reportTask != null) reportTask.cancel();

        if (currentPeriod == 4) return;
        contentLayout.removeAllViews();
        dateLayout.setVisibility(View.GONE);

        // one day and thirty days in milliseconds
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDateString()) + 86400000L;
        // The millis window spans 30 days and ends one day after the start value for today. For
        // example, if today's start were T, insert-time filters would cover T-29 days up to T+1
        // day.
        fromMillis = toMillis - 2592000000L;

        // The day-number range runs from 30 days before today through today, both ends inclusive,
        // for the stored-date filters.
        endDate = AppUtils.getPersianDateNumber();
        startDate = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 30);

        applyTabState(1, tabView.getSelectedId());
        currentPeriod = 4;
    }

    /**
     * Last week: same scheme as last month, with code 3 and selector position 2.
     */
    void selectLastWeek() {
        if (reportTask != null) reportTask.cancel();

        if (currentPeriod == 3) return;
        contentLayout.removeAllViews();
        dateLayout.setVisibility(View.GONE);

        // one day and seven days in milliseconds
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDateString()) + 86400000L;
        // 604800000 is 7 × 86400000, so the millis window is the 7 days ending one day after
        // today's start value.
        fromMillis = toMillis - 604800000L;

        endDate = AppUtils.getPersianDateNumber();
        startDate = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 7);

        applyTabState(2, tabView.getSelectedId());
        currentPeriod = 3;
    }

    /**
     * Today: one day of millis, and a day-number range whose start and end are both today's
     * number. Code 2, selector position 3.
     */
    void selectToday() {
        if (reportTask != null) reportTask.cancel();

        if (currentPeriod == 2) return;
        contentLayout.removeAllViews();
        dateLayout.setVisibility(View.GONE);
        fromMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDateString());
        toMillis = fromMillis + 86400000L;

        startDate = AppUtils.getPersianDateNumber();
        endDate = AppUtils.getPersianDateNumber();

        applyTabState(3, tabView.getSelectedId());
        currentPeriod = 2;
    }

    /**
     * Writes the picked date into whichever field was tapped last. Recalculation waits until both
     * fields hold more than one character.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, String date) {
        if (pickerTarget != null)
            pickerTarget.setText(date);
        if (fromDateView == null || fromDateView.getText().toString().length() <= 1) return;
        if (toDateView == null || toDateView.getText().toString().length() <= 1) return;

        applyCustomDateRange();
    }

    /**
     * Turns the two date texts into both range forms. The to-date gets one extra day of millis so
     * rows inserted during that day still fall inside.
     */
    void applyCustomDateRange() {
        contentLayout.removeAllViews();
        // Fewer than 5 characters in either field means no usable date, and the content stays
        // cleared.
        if (fromDateView.getText().toString().length() < 5) return;
        if (toDateView.getText().toString().length() < 5) return;

        fromMillis = AppUtils.persianDateToMillis(fromDateView.getText().toString());
        toMillis = AppUtils.persianDateToMillis(toDateView.getText().toString()) + 86400000L;
        // The same texts reduced to their digits become the inclusive day numbers compared against
        // stored dates.
        startDate = AppUtils.parseDigitsLong(fromDateView.getText().toString());
        endDate = AppUtils.parseDigitsLong(toDateView.getText().toString());

        // A reversed range shows a toast and stops. The range fields already hold the reversed
        // values, but applyTabState is not called.
        if (endDate < startDate) {
            AppUtils.showToastRes( R.string.start_date_befor_end_date_alert);
            return;
        }

        // Position 0 is the custom-range selector item, which the attach checks compare against.
        applyTabState(0, tabView.getSelectedId());
    }

    /**
     * Gesture state for period swipes: the down position and time, and the deltas since the down
     * event.
     */
    float swipeDeltaX, swipeDeltaY;
    float touchDownX3, touchDownY3;
    boolean touching2;
    long touchDownTime3;

    /**
     * Handles horizontal swipes that step through the period selector on top of normal dispatch.
     * The inherited flag is reset at the start of each event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        swipeEnabled = false;
        // On the custom-range item, rightward moves are consumed before children see them. This
        // keeps the date rows from reacting to a swipe toward the previous item.
        if (periodSelector.getCurrentSelectedItem() == 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                if (event.getX() - touchDownX3 > 0)
                    return true;
        }

        // Children always get the event first; the swipe logic only reads coordinates and does not
        // block them, except for the early return above.
        super.dispatchTouchEvent(event);

        // While the drawer is open on the right side, swipes do not change the period.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT))
            return false;

        // If the inherited swipe flag is set after dispatch, the event counts as handled and no
        // period change follows.
        if (swipeEnabled) return true;

        switch (event.getAction()) {
            // Records the start of a possible swipe; the time bounds the gesture to under one
            // second.
            case MotionEvent.ACTION_DOWN:
                touchDownX3 = event.getX();
                touchDownY3 = event.getY();
                touching2 = true;
                swipeDeltaX = swipeDeltaY = 0;
                touchDownTime3 = System.currentTimeMillis();
                break;

            // The deltas are tracked only between a down and an up.
            case MotionEvent.ACTION_MOVE:
                if (touching2) {
                    swipeDeltaX = event.getX() - touchDownX3;
                    swipeDeltaY = event.getY() - touchDownY3;
                } else {
                    swipeDeltaX = swipeDeltaY = 0;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Multi-pointer gestures never change the period.
                if (event.getPointerCount() > 1) return false;
                touching2 = false;
                touchDownX3 = touchDownY3 = 0;
                // Example on a 1080×1920 screen: a swipe faster than 1 s with |dx| over 270 and
                // |dy| not above 384 steps the selector. A rightward swipe moves to the previous
                // item; a leftward swipe moves to the next.
                if (System.currentTimeMillis() - touchDownTime3 < 1000) {
                    // A mainly vertical gesture, more than a fifth of the screen height, is
                    // treated as a scroll and ignored.
                    if (Math.abs(swipeDeltaY) > screenHeight3 / 5) return false;
                    if (Math.abs(swipeDeltaX) > screenWidth3 / 4) {
                        if (swipeDeltaX > 0)
                            periodSelector.setSelection(periodSelector.getCurrentSelectedItem() - 1);
                        else if (swipeDeltaX < 0) {
                            // A leftward swipe on the last item (all-time) hands over to the
                            // inherited swipeToScreen instead of moving past the end.
                            if (periodSelector.getCurrentSelectedItem() == 4) {
                                swipeEnabled = true;
                                swipeToScreen(false);
                                return true;
                            }
                            periodSelector.setSelection(periodSelector.getCurrentSelectedItem() + 1);
                        }
                        swipeDeltaX = 0;
                        return true;
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Customer section: counts customers, sums buys, payments, cheques and discounts in range,
     * derives debts in all-time mode, and finds the top buyer and payer. Runs on the report thread
     * and posts its view through postReportView.
     */
    synchronized void buildCustomerReport(int itemId) {
        View singleReport = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
        TableLayout table = singleReport.findViewById(R.id.table);
        TextView reportTitle = singleReport.findViewById(R.id.txtTitle);
        String dbQuery;
        reportTitle.setText(R.string.customers_report);
        // Range mode only when both millis bounds are positive; the all-time period and an
        // unfilled custom range both compute lifetime totals.
        boolean customAlert = toMillis > 0 && fromMillis > 0;
        double buySum = 0, paySum = 0;

        Cursor cursor;

        // With "all customers" checked, the count and top-customer rows are shown. Otherwise each
        // loop keeps only rows of ids in selectedCustomerIds.
        boolean canShow = customersCheck.isChecked();

        if (canShow) {
            // Range mode counts only customers whose in5ert_date falls between the millis bounds,
            // so the label switches to "new customers".
            dbQuery = "SELECT id FROM customer where remove = 0 AND id > 0";
            if (customAlert)
                dbQuery += " AND in5ert_date between " + fromMillis + " AND " + toMillis;

            cursor = G.getDatabase().rawQuery(dbQuery, null);

            if (customAlert)
                addReportRow(table,
                        getString(R.string.new_customers_count),
                        AppUtils.formatMoneyHtml(cursor.getCount()) + " " + getString(R.string.person) + " "
                        , "customer_list");
            else
                addReportRow(table,
                        getString(R.string.customers_count),
                        AppUtils.formatMoneyHtml(cursor.getCount()) + " " + getString(R.string.person) + " "
                        , "customer_list");
            cursor.close();
        }

        // The field is reset on each call. The buy loop below accumulates into it and the discount
        // row reads it.
        customerOffsTotal = 0;


        cursor = G.getDatabase().rawQuery("SELECT customer_id,pay,buy,offs,customer_buy_date FROM customer_buy where remove = 0 AND id > 0", null);
        while (cursor.moveToNext()) {
            long customerId = AppUtils.getLongColumn(cursor, "customer_id");
            // Each customer-based loop applies the same selection rule: skip ids not in the
            // selected list unless every customer counts.
            if (!canShow && !selectedCustomerIds.contains(customerId)) continue;

            // Stored purchase dates are reduced to their digits and compared as numbers with the
            // inclusive startDate/endDate range.
            long day = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_buy_date"));
            double buyAmount = AppUtils.getDoubleColumn(cursor, "buy");
            double offAmount = AppUtils.getDoubleColumn(cursor, "offs");

            // Rows of customers for which CustomerData.customerExists is false are ignored. In
            // range mode only dates inside the range count; in all-time mode every row counts.
            if (CustomerData.customerExists("" + customerId)) {
                if (customAlert && endDate >= day && startDate <= day) {
                    buySum += buyAmount;
                    customerOffsTotal += offAmount;
                } else if (!customAlert) {
                    buySum += buyAmount;
                    customerOffsTotal += offAmount;
                }
            }
        }
        cursor.close();

        // Payments use the same existence and date rules as purchases.
        cursor = G.getDatabase().rawQuery("SELECT customer_id,pay,customer_pay_date FROM customer_pay where remove = 0 AND id > 0", null);
        while (cursor.moveToNext()) {
            long customerId = AppUtils.getLongColumn(cursor, "customer_id");
            if (!canShow && !selectedCustomerIds.contains(customerId)) continue;

            long day = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_pay_date"));
            double payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            if (CustomerData.customerExists("" + customerId)) {
                if (customAlert && endDate >= day && startDate <= day)
                    paySum += payAmount;
                else if (!customAlert)
                    paySum += payAmount;
            }
        }
        cursor.close();

        cursor = G.getDatabase()
                .rawQuery("SELECT is_passed,cheque_price,received_date,customer_id,type FROM cheque where remove = 0 AND id > 0", null);

        while (cursor.moveToNext()) {
            // Cheques with is_passed 3 are left out of payments. Unassigned cheques (customer_id
            // 0) are skipped before the existence check.
            if (AppUtils.getIntColumn(cursor, "is_passed") == 3) continue;
            long customerId = AppUtils.getLongColumn(cursor, "customer_id");
            if (!canShow && !selectedCustomerIds.contains(customerId)) continue;
            if (customerId == 0 || !CustomerData.customerExists("" + customerId)) continue;

            // Only the part of received_date before the first dash is used as the cheque's day
            // number.
            long chequeDay = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "received_date").split("-")[0]);
            double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");

            // Cheque amounts are added to the payment total, so the payment row covers cash and
            // cheques together.
            if ((customAlert && endDate >= chequeDay && startDate <= chequeDay) || !customAlert)
                paySum += chequePrice;

        }
        cursor.close();

        // Each figure row carries a key; ActivityReportDetails and the export use the key to show
        // or export the underlying rows.
        addReportRow(table, getString(R.string.sum_buyes), AppUtils.formatMoneyHtml(buySum) + " " + G.getCurrency(), "customer_buy");
        addReportRow(table, getString(R.string.sum_payes), AppUtils.formatMoneyHtml(paySum) + " " + G.getCurrency(), "customer_pay");
        addReportRow(table, getString(R.string.sum_offes), AppUtils.formatMoneyHtml(customerOffsTotal) + " " + G.getCurrency(), "customer_off");

        double sumDebtsRequest = 0, sumDebtsLinked = 0;

        // Outstanding debt is only meaningful over the whole history, so it is shown only in
        // all-time mode. Example: buys 10000, payments 6000, discounts 500 give 3500.
        if (!customAlert) {
            sumDebtsRequest = AppUtils.addThreeDecimals(buySum, -paySum, -customerOffsTotal);
            addReportRow(table, getString(R.string.sum_debts_request), AppUtils.formatMoneyHtml(sumDebtsRequest) + " " + G.getCurrency(), "");
        }

        // Per-customer pass over stored totals for debtor counting and top-customer search. These
        // use the customer row's own buy/pay/offs, not the date-filtered sums above.
        cursor = G.getDatabase().rawQuery("SELECT connect_to_seller , remove , customer_id , buy , pay , offs , id FROM customer where remove = 0 AND id > 0", null);

        double cheqBalance, rowBuyValue, rowPayValue, rowOffValue, totalUserDebt, maxBuyValue = 0, maxPayValue = 0;
        int creditorCount = 0;
        long maxBuyUserId = 0, maxPayUserId = 0, customerId, sellerId;
        String maxBuyUserName = "", maxPayUserName = "";

        while (cursor.moveToNext()) {
            if (AppUtils.getIntColumn(cursor, "remove") == 1) continue;
            customerId = AppUtils.getLongColumn(cursor, "customer_id");
            if (!canShow && !selectedCustomerIds.contains(customerId)) continue;

            rowBuyValue = AppUtils.getDoubleColumn(cursor, "buy");
            rowPayValue = AppUtils.getDoubleColumn(cursor, "pay");
            rowOffValue = AppUtils.getDoubleColumn(cursor, "offs");
            // Pending cheques reduce what the customer still owes.
            cheqBalance = ChequeDao.getPendingSumForCustomer("" + customerId);
            sellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");

            // A customer not linked to a seller owes buy − pay − offs − pending cheques. Example:
            // 1000 − 400 − 50 − 200 = 350, which is positive, so the customer counts.
            if (sellerId == 0) {
                totalUserDebt = AppUtils.addFourDecimals(rowBuyValue, -rowPayValue, -rowOffValue, -cheqBalance);
                if (totalUserDebt > 0) creditorCount++;
            } else {
                // For a customer linked to a seller, the seller's cheque-adjusted balance is also
                // subtracted and added to the linked total. That total is later subtracted once
                // more from the overall debt.
                double sellerCheqBalance = SellerDb.getChequeAdjustedBalance(sellerId);
                sumDebtsLinked = AppUtils.addDecimals(sumDebtsLinked, sellerCheqBalance);
                totalUserDebt = AppUtils.addFiveDecimals(rowBuyValue, -rowPayValue, -rowOffValue, -cheqBalance, -sellerCheqBalance);
                if (totalUserDebt > 0) creditorCount++;
            }

            // Per-customer buy and pay inside the day-number range. Strict comparisons below keep
            // the first customer found when two are tied.
            double[] buyPayInRange = CustomerData.getBuyAndPayInRange("" + customerId, startDate, endDate);

            double buyInRange = buyPayInRange[0];
            double payInRange = buyPayInRange[1];

            if (buyInRange > maxBuyValue) {
                maxBuyValue = buyInRange;
                maxBuyUserName = CustomerData.getCustomerName(customerId);
                maxBuyUserId = customerId;

            }
            if (payInRange > maxPayValue) {
                maxPayValue = payInRange;
                maxPayUserName = CustomerData.getCustomerName(customerId);
                maxPayUserId = customerId;

            }
        }
        cursor.close();

        // The "with links" row appears only when some linked balance exists, and shows overall
        // debt minus the summed linked balances.
        if (!customAlert && sumDebtsLinked != 0)
            addReportRow(table, getString(R.string.sum_debts_with_links), AppUtils.formatMoneyHtml(AppUtils.addDecimals(sumDebtsRequest, -sumDebtsLinked)) + " " + G.getCurrency(), "");

        // Top-buyer and top-payer rows need both "all customers" and a positive maximum. The
        // customer id is appended after "@" for the chart link.
        if (canShow && maxBuyValue > 0)
            addReportRow(table, getString(R.string.most_buy_without_offs),
                    AppUtils.formatMoneyHtml(maxBuyValue) + " " + G.getCurrency() + "<br>" + getString(R.string.by) + " : " + maxBuyUserName
                    , "customer_most_buy@" + maxBuyUserId);

        if (canShow && maxPayValue > 0)
            addReportRow(table, getString(R.string.most_pay),
                    AppUtils.formatMoneyHtml(maxPayValue) + " " + G.getCurrency() + "<br>" + getString(R.string.by) + " : " + maxPayUserName
                    , "customer_most_pay@" + maxPayUserId);

        // The debtor count reflects current balances, so like the debt row it is shown only in
        // all-time mode.
        if (canShow && !customAlert) {
            addReportRow(table,
                    getString(R.string.customer_count_by_debt),
                    AppUtils.formatMoneyHtml(creditorCount) + " " + getString(R.string.person) + " "
                    , "customer_by_debt");
        }

        // Hands the finished view to the UI thread, tagged with the selector position this run was
        // started for.
        postReportView(() -> addCustomerView(itemId, singleReport));
    }

    /**
     * Inventory section: product count, quantities and values moved in and out, stock levels, top
     * products, and expiring or low-stock counts.
     */
    void buildInventoryReport(int itemId) {
        View singleReport = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
        TableLayout table = singleReport.findViewById(R.id.table);
        TextView reportTitle = singleReport.findViewById(R.id.txtTitle);
        String sqlQuery;
        long productCount;
        reportTitle.setText(R.string.inventory_report);
        boolean customAlert = toMillis > 0 && fromMillis > 0;
        double inputValue = 0, inputAmount = 0, outputValue = 0, outputAmount = 0;
        Cursor cursor;

        // "All products" enables the count and top-product rows. Otherwise only selected product
        // ids count, and the product count stays 0.
        boolean canShow = productsCheck.isChecked();

        if (canShow) {
            sqlQuery = "SELECT id FROM product where remove = 0 AND id > 0";
            if (customAlert)
                sqlQuery += " AND in5ert_date between " + fromMillis + " AND " + toMillis;
            cursor = G.getDatabase().rawQuery(sqlQuery, null);
            productCount = cursor.getCount();
            cursor.close();
        } else {
            productCount = 0;
        }

        // Input rows of products that exist add their quantity to inputAmount and quantity ×
        // buy_price to inputValue. Example: 3 units at 20 add 3 and 60.
        cursor = G.getDatabase().rawQuery("SELECT product_id,buy_price,input,input_date FROM input where remove = 0 AND id > 0", null);

        double rowAmount, rowPrice;
        long timestamp, productId;
        while (cursor.moveToNext()) {
            productId = AppUtils.getLongColumn(cursor, "product_id");
            if (!canShow && !selectedProductIds.contains(productId)) continue;
            if (!ProductUtils.hasProduct("" + productId)) continue;

            timestamp = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "input_date"));
            rowPrice = AppUtils.getDoubleColumn(cursor, "buy_price");
            rowAmount = AppUtils.getDoubleColumn(cursor, "input");

            if ((customAlert && endDate >= timestamp && startDate <= timestamp) || !customAlert) {
                inputAmount += rowAmount;
                inputValue += rowAmount * rowPrice;
            }
        }
        cursor.close();

        // Output rows mirror the input loop, using output_count and sell_price for the sold value.
        cursor = G.getDatabase().rawQuery("SELECT product_id,sell_price,output_count,output_date FROM output where remove = 0 AND id > 0", null);

        while (cursor.moveToNext()) {
            productId = AppUtils.getLongColumn(cursor, "product_id");
            if (!canShow && !selectedProductIds.contains(productId)) continue;
            if (!ProductUtils.hasProduct("" + productId)) continue;

            timestamp = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "output_date"));
            rowPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
            rowAmount = AppUtils.getDoubleColumn(cursor, "output_count");

            if ((customAlert && endDate >= timestamp && startDate <= timestamp) || !customAlert) {
                outputAmount += rowAmount;
                outputValue += rowAmount * rowPrice;
            }
        }
        cursor.close();

        cursor = G.getDatabase()
                .rawQuery("SELECT product_id , input , output , id FROM product where remove = 0 AND id > 0", null);

        double stockValue, availableGoodsSum = 0, mostInputAmount = 0, mostOutputAmount = 0;
        int availableGoodsCount = 0, outOfStockCount = 0;
        long maxInputProductId = 0, maxOutputProductId = 0;

        // Stock is each product's lifetime input minus output, regardless of the selected period.
        while (cursor.moveToNext()) {
            productId = AppUtils.getLongColumn(cursor, "product_id");
            if (!canShow && !selectedProductIds.contains(productId)) continue;

            stockValue = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "input"), -AppUtils.getDoubleColumn(cursor, "output"));
            // Positive stock adds to the available total and count, and exactly zero counts as out
            // of stock. Negative stock falls into neither group.
            if (stockValue > 0) {
                availableGoodsSum += stockValue;
                availableGoodsCount++;
            } else if (stockValue == 0) {
                outOfStockCount++;
            }

            // Per-product input and output totals inside the day-number range decide the
            // most-input and most-output product; ties keep the earlier product.
            double[] inputOutputTotals = ProductUtils.getInputOutputTotalsInRange("" + productId, startDate, endDate);

            double sum1, sum2;
            sum1 = inputOutputTotals[0];
            sum2 = inputOutputTotals[1];

            if (sum1 > mostInputAmount) {
                maxInputProductId = productId;
                mostInputAmount = sum1;
            }

            if (sum2 > mostOutputAmount) {
                maxOutputProductId = productId;
                mostOutputAmount = sum2;
            }
        }
        cursor.close();

        // Same count, labelled as all products in all-time mode or as new products in range mode.
        if (!customAlert)
            addReportRow(table,
                    getString(R.string.product_count_by_type),
                    AppUtils.formatMoneyHtml(productCount) + " " + getString(R.string.unit) + " ",
                    "product_list");
        else
            addReportRow(table,
                    getString(R.string.new_product_count),
                    AppUtils.formatMoneyHtml(productCount) + " " + getString(R.string.unit) + " ",
                    "product_list");

        addReportRow(table, getString(R.string.input_amount), AppUtils.formatMoneyHtml(inputAmount) + " " + getString(R.string.unit) + " ", "input");
        addReportRow(table, getString(R.string.output_amount), AppUtils.formatMoneyHtml(outputAmount) + " " + getString(R.string.unit) + " ", "output");

        // Stock rows depend on current levels, so they appear only in all-time mode.
        if (!customAlert) {
            addReportRow(table, getString(R.string.sum_all_inventory_whitout_kasri), AppUtils.formatMoneyHtml(availableGoodsSum) + " " + getString(R.string.unit) + " ", "");
            addReportRow(table, getString(R.string.product_count_by_inventory), AppUtils.formatMoneyHtml(availableGoodsCount) + " " + getString(R.string.unit) + " ", "goods_by_inventory");
            addReportRow(table, getString(R.string.product_count_no_inventory), AppUtils.formatMoneyHtml(outOfStockCount) + " " + getString(R.string.unit) + " ", "goods_by_no_inventory");
        }

        addReportRow(table, getString(R.string.all_payed_money_buy_product_no_offs), AppUtils.formatMoneyHtml(inputValue) + " " + G.getCurrency(), "");
        addReportRow(table, getString(R.string.all_recived_money_sell_product_no_offs), AppUtils.formatMoneyHtml(outputValue) + " " + G.getCurrency(), "");

        if (canShow && mostInputAmount > 0)
            addReportRow(table, getString(R.string.most_input),
                    AppUtils.formatMoneyHtml(mostInputAmount) + " " + ProductUtils.getUnit("" + maxInputProductId) + "<br> " + getString(R.string.forr) + " : "
                            + ProductUtils.getProductName(maxInputProductId), "mostInputProduct@" + maxInputProductId);

        if (canShow && mostOutputAmount > 0)
            addReportRow(table, getString(R.string.most_output),
                    AppUtils.formatMoneyHtml(mostOutputAmount) + " " + ProductUtils.getUnit("" + maxOutputProductId) + "<br> " + getString(R.string.forr) + " : "
                            + ProductUtils.getProductName(maxOutputProductId), "mostOutputProduct@" + maxOutputProductId);

        // Expiring-soon and low-inventory counts appear only for all products in all-time mode;
        // each row shows just the size of the returned id list.
        if (canShow && !customAlert) {
            ArrayList<Long> expiredProductIds = ProductUtils.getExpiringProductIds();
            addReportRow(table,
                    getString(R.string.product_by_expire_soon),
                    AppUtils.formatMoneyHtml(expiredProductIds.size()) + " " + getString(R.string.unit),
                    "product_by_expire_soon");

            ArrayList<Long> lowInventoryProductIds = ProductUtils.getLowInventoryProductIds();

            addReportRow(table,
                    getString(R.string.products_by_low_inventory),
                    AppUtils.formatMoneyHtml(lowInventoryProductIds.size()) + " " + getString(R.string.unit),
                    "product_by_low_inventory");

        }

        postReportView(() -> addInventoryView(itemId, singleReport));
    }

    /**
     * Profit section: FIFO profit of sales, discounts, costs and net profit, plus inventory value
     * at buy and sell price in all-time mode. Output dates here are read with parseTimeLong
     * instead of parseDigitsLong.
     */
    synchronized void buildBenefitReport(int itemId) {
        long started = System.currentTimeMillis();

        View singleReport = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
        TableLayout table = singleReport.findViewById(R.id.table);
        TextView reportTitle = singleReport.findViewById(R.id.txtTitle);
        reportTitle.setText(R.string.benefit);
        long productId, customerId, timestamp;
        boolean customAlert = toMillis > 0 && fromMillis > 0;
        // The field is reset on each call and the profit loops below accumulate into it.
        benefitTotal = 0;

        FifoProfitCalculator fifoProfitCalculator = new FifoProfitCalculator();

        //FIFO  CALCULATING BENEFIT FOR PRODUCT report
        if (customersCheck.isChecked() && productsCheck.isChecked()) {
            // With both "all" boxes checked, every output row of an existing product inside the
            // range is collected, and its FIFO profit is summed afterwards.
            ArrayList<Long> outputIds = new ArrayList<>();

            // Ordered by product, so FifoProfitCalculator receives each product's outputs
            // together.
            Cursor cursor = G.getDatabase().rawQuery("SELECT output_id , output_date , product_id FROM output where remove = 0 order by product_id", null);

            while (cursor.moveToNext()) {
                productId = AppUtils.getLongColumn(cursor, "product_id");
                if (!ProductUtils.hasProduct("" + productId)) continue;

                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "output_date"));

                if (customAlert && endDate >= timestamp && startDate <= timestamp)
                    outputIds.add(AppUtils.getLongColumn(cursor, "output_id"));
                else if (!customAlert)
                    outputIds.add(AppUtils.getLongColumn(cursor, "output_id"));
            }
            cursor.close();

            // Ids are collected first and the cursor is closed before the per-output profit calls
            // run.
            for (long outputId : outputIds)
                benefitTotal += fifoProfitCalculator.computeOutputProfit(outputId);
        } else {
            ArrayList<Long> outputIds = new ArrayList<>();
            long customerBuyId;

            // Filtered path: products must be selected unless all count; customers are resolved
            // through the output's customer_buy_id.
            boolean allCustomers = customersCheck.isChecked();
            boolean allProducts = productsCheck.isChecked();

            Cursor cursor = G.getDatabase().rawQuery("SELECT output_id , customer_buy_id , product_id , output_date FROM output where remove = 0 order by product_id", null);
            while (cursor.moveToNext()) {
                productId = AppUtils.getLongColumn(cursor, "product_id");
                if (!ProductUtils.hasProduct("" + productId)) continue;

                if (!allProducts && !selectedProductIds.contains(productId)) continue;

                customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                customerId = CustomerBuyDao.getCustomerId(customerBuyId);
                // An output whose resolved customer no longer exists is skipped. A positive
                // customer id outside the selection is skipped unless every customer counts.
                if (customerId > 0 && !CustomerData.customerExists("" + customerId)) continue;
                if (customerId > 0 && !allCustomers && !selectedCustomerIds.contains(customerId)) continue;
                // Outputs with no customer (id 0) are kept only when every customer counts.
                // Example: with a customer selection active, a walk-in sale is left out.
                if (!allCustomers && customerId == 0) continue;

                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "output_date"));

                if (customAlert && endDate >= timestamp && startDate <= timestamp)
                    outputIds.add(AppUtils.getLongColumn(cursor, "output_id"));
                else if (!customAlert)
                    outputIds.add(AppUtils.getLongColumn(cursor, "output_id"));
            }
            cursor.close();

            for (long outputId : outputIds)
                benefitTotal += fifoProfitCalculator.computeOutputProfit(outputId);
        }

        addReportRow(table, getString(R.string.sell_benefit), AppUtils.formatMoneyHtml(benefitTotal) + " " + G.getCurrency(), "new_benefit");


        // Discounts are summed from customer purchases using the customer rule only; the product
        // selection does not affect this figure.
        boolean canCalc = customersCheck.isChecked();

        Cursor cursor = G.getDatabase().rawQuery("SELECT customer_id,pay,buy,offs,customer_buy_date FROM customer_buy where remove = 0 AND id > 0", null);

        double offsSum = 0;
        double offAmount;

        while (cursor.moveToNext()) {
            timestamp = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_buy_date"));
            offAmount = AppUtils.getDoubleColumn(cursor, "offs");
            customerId = AppUtils.getLongColumn(cursor, "customer_id");

            // A purchase counts if every customer is included or its customer is selected, and
            // then only if the customer exists and the date is in range.
            if (canCalc || selectedCustomerIds.contains(customerId)) {
                if (CustomerData.customerExists("" + customerId) && ((customAlert && endDate >= timestamp && startDate <= timestamp) || !customAlert))
                    offsSum += offAmount;
            }
        }
        cursor.close();

        addReportRow(table, getString(R.string.all_offs), AppUtils.formatMoneyHtml(offsSum) + " " + G.getCurrency(), "");

        // Costs are computed even when not shown, and use the same range fields as the rest of the
        // report.
        double generalCostSum = calculateCostsTotal(customAlert);

        // Costs and net profit are shown only with both "all" boxes checked. Example: profit 5000,
        // discounts 300, costs 1200 give 3500.
        if (customersCheck.isChecked() && productsCheck.isChecked()) {
            addReportRow(table,
                    getString(R.string.costs),
                    AppUtils.formatMoneyHtml(generalCostSum) + " " + G.getCurrency(),
                    "");

            addReportRow(table,
                    getString(R.string.benefit_no_costs_offs),
                    AppUtils.formatMoneyHtml(AppUtils.addThreeDecimals(benefitTotal, -offsSum, -generalCostSum)) + " " + G.getCurrency(),
                    "");
        }

        // The two inventory-value rows depend on current stock, so they appear only in all-time
        // mode.
        if (!customAlert) {
            ArrayList<Long> productIds = new ArrayList<>();

            canCalc = productsCheck.isChecked();

            // This list includes removed=0 product rows without the id > 0 filter used by the
            // stock loop below.
            cursor = G.getDatabase().rawQuery("SELECT product_id FROM product where remove = 0 ", null);

            while (cursor.moveToNext()) {
                productId = AppUtils.getLongColumn(cursor, "product_id");

                if (canCalc)
                    productIds.add(productId);
                else if (selectedProductIds.contains(productId))
                    productIds.add(productId);
            }
            cursor.close();

            double fifoBuyTotal = 0;

            // Sums computeProductProfit over the chosen products and shows it as the inventory
            // value at buy price.
            for (long prodId : productIds)
                fifoBuyTotal += fifoProfitCalculator.computeProductProfit(prodId);

            addReportRow(table, getString(R.string.inventory_fund_buy_price), AppUtils.formatMoneyHtml(fifoBuyTotal) + " " + G.getCurrency(), "new_all_fund");

            double availableStockSum = 0, stockAmount;

            // Values positive stock at each product's sell price. Example: 4 units in stock at 25
            // add 100. Zero or negative stock adds nothing.
            cursor = G.getDatabase().rawQuery("SELECT product_id , input , output , id FROM product where remove = 0 AND id > 0", null);

            while (cursor.moveToNext()) {
                productId = AppUtils.getLongColumn(cursor, "product_id");

                if (canCalc || selectedProductIds.contains(productId)) {
                    stockAmount = AppUtils.getDoubleColumn(cursor, "input") - AppUtils.getDoubleColumn(cursor, "output");
                    if (stockAmount > 0)
                        availableStockSum = AppUtils.addDecimals(availableStockSum, ProductUtils.getSellPrice("" + productId) * stockAmount);
                }
            }
            cursor.close();

            addReportRow(table, getString(R.string.inventory_fund_by_sell_price), AppUtils.formatMoneyHtml(availableStockSum) + " " + G.getCurrency(), "capital_based_on_sales_price");
        }

        postReportView(() -> addBenefitView(itemId, singleReport));

        // Logs the builder's elapsed milliseconds.
        Log.i("wrgwegwegwe", "" + (System.currentTimeMillis() - started));
    }

    /**
     * Seller section: seller count, purchases, payments and cheques, debts including balances of
     * linked customers, and top sellers. It has no selection filter.
     */
    void buildSellerReport(int itemId) {
        View singleReport = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
        TableLayout table = singleReport.findViewById(R.id.table);
        TextView reportTitle = singleReport.findViewById(R.id.txtTitle);
        String dbQuery;
        reportTitle.setText(R.string.sellers_report);
        boolean customAlert = toMillis > 0 && fromMillis > 0;
        double sumOfBuys = 0, sumOfPayments = 0;

        Cursor cursor;

        // Range mode counts sellers inserted between the millis bounds, mirroring the customer
        // count.
        dbQuery = "SELECT id FROM seller where remove = 0 AND id > 0";
        if (customAlert)
            dbQuery += " AND in5ert_date between " + fromMillis + " AND " + toMillis;

        cursor = G.getDatabase().rawQuery(dbQuery, null);

        if (customAlert)
            addReportRow(table,
                    getString(R.string.new_seller_count),
                    AppUtils.formatMoneyHtml(cursor.getCount()) + " " + getString(R.string.person) + " "
                    , "seller_list");
        else
            addReportRow(table,
                    getString(R.string.seller_count),
                    AppUtils.formatMoneyHtml(cursor.getCount()) + " " + getString(R.string.person) + " "
                    , "seller_list");
        cursor.close();

        double offAmount = 0;
        // Purchases from existing sellers add to the buy and discount totals when their digit date
        // is in range, or always in all-time mode.
        cursor = G.getDatabase().rawQuery("SELECT seller_id,buy,pay,offs,seller_buy_date FROM seller_buy where remove = 0 AND id > 0", null);
        while (cursor.moveToNext()) {
            long day = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
            double buyAmount = AppUtils.getDoubleColumn(cursor, "buy");
            double payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            double rowOffAmount = AppUtils.getDoubleColumn(cursor, "offs");
            long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
            double total = AppUtils.addThreeDecimals(buyAmount, -payAmount, -rowOffAmount);
            if (SellerDb.sellerExists("" + sellerId)) {
                if (customAlert && endDate >= day && startDate <= day) {
                    sumOfBuys += buyAmount;
                    offAmount += rowOffAmount;
                } else if (!customAlert) {
                    sumOfBuys += buyAmount;
                    offAmount += rowOffAmount;
                }
            }
        }
        cursor.close();

        // Payments to existing sellers count under the same date rule.
        cursor = G.getDatabase().rawQuery("SELECT seller_id,pay,seller_pay_date FROM seller_pay where remove = 0 AND id > 0", null);
        while (cursor.moveToNext()) {
            long day = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_pay_date"));
            double amount = AppUtils.getDoubleColumn(cursor, "pay");
            if (!SellerDb.sellerExists("" + AppUtils.getLongColumn(cursor, "seller_id"))) continue;
            if ((customAlert && endDate >= day && startDate <= day) || !customAlert)
                sumOfPayments += amount;
        }
        cursor.close();

        cursor = G.getDatabase()
                .rawQuery("SELECT is_passed,cheque_price,received_date,seller_id,type FROM cheque where remove = 0 AND id > 0", null);

        // Cheques with is_passed 3 are excluded. The remaining cheques of existing sellers count
        // as payments when their received day is in range.
        while (cursor.moveToNext()) {
            if (AppUtils.getIntColumn(cursor, "is_passed") == 3) continue;
            long chequeDay = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "received_date").split("-")[0]);
            long chequeSellerId = AppUtils.getLongColumn(cursor, "seller_id");
            double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");

            if (SellerDb.sellerExists("" + chequeSellerId)) {
                if ((customAlert && endDate >= chequeDay && startDate <= chequeDay) || !customAlert)
                    sumOfPayments += chequePrice;
            }
        }
        cursor.close();

        addReportRow(table, getString(R.string.sum_buyes), AppUtils.formatMoneyHtml(sumOfBuys) + " " + G.getCurrency(), "seller_buy");
        addReportRow(table, getString(R.string.sum_payes), AppUtils.formatMoneyHtml(sumOfPayments) + " " + G.getCurrency(), "seller_pay");
        addReportRow(table, getString(R.string.sum_offes), AppUtils.formatMoneyHtml(offAmount) + " " + G.getCurrency(), "seller_off");

        double totalDebt = 0;

        // Total debt to sellers, buys − payments − discounts, is shown only in all-time mode.
        if (!customAlert) {
            totalDebt = AppUtils.addThreeDecimals(sumOfBuys, -sumOfPayments, -offAmount);

            addReportRow(table, getString(R.string.sum_debts_debt), AppUtils.formatMoneyHtml(totalDebt) + " " + G.getCurrency(), "");

        }

        // Per-seller pass over stored totals for the debtor count and top-seller search.
        cursor = G.getDatabase().rawQuery("SELECT seller_id , buy , pay , offs , id FROM seller where remove = 0 AND id > 0", null);

        long connectedCustomerId;
        double chequePendingSum, buyInRange, payInRange, maxBuyValue = 0, maxPayValue = 0, accountSum = 0;

        int debtorCount = 0;
        long bestMaxBuyId = 0, bestPayId = 0;
        String bestMaxBuyName = "", bestPayName = "";

        while (cursor.moveToNext()) {
            long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
            double buyAmount = AppUtils.getDoubleColumn(cursor, "buy");
            double payAmount = AppUtils.getDoubleColumn(cursor, "pay");
            double currentOffAmount = AppUtils.getDoubleColumn(cursor, "offs");

            chequePendingSum = ChequeDao.getPendingSumForSeller("" + sellerId);

            // A seller with no linked customer is counted when buy − pay − offs − pending cheques
            // is positive.
            connectedCustomerId = CustomerData.getCustomerConnectedToSeller(sellerId);
            if (connectedCustomerId == 0) {
                if (AppUtils.addFourDecimals(buyAmount, -payAmount, -currentOffAmount, -chequePendingSum) > 0) debtorCount++;
            } else {
                // For a seller linked to a customer, that customer's balance with cheques is also
                // subtracted and added to accountSum.
                double customerAccTotal = CustomerData.getBalanceWithCheques(connectedCustomerId);
                accountSum = AppUtils.addDecimals(accountSum, customerAccTotal);
                if (AppUtils.addFiveDecimals(buyAmount, -payAmount, -currentOffAmount, -chequePendingSum, -customerAccTotal) > 0)
                    debtorCount++;
            }

            // Per-seller buy and pay inside the day-number range; strict comparisons keep the
            // first seller when two are tied.
            double[] valuesInRange = SellerDb.getTotalsInPeriod("" + sellerId, startDate, endDate);

            buyInRange = valuesInRange[0];
            payInRange = valuesInRange[1];

            if (buyInRange > maxBuyValue) {
                maxBuyValue = buyInRange;
                bestMaxBuyName = SellerDb.getSellerName(sellerId);
                bestMaxBuyId = sellerId;

            }
            if (payInRange > maxPayValue) {
                maxPayValue = payInRange;
                bestPayName = SellerDb.getSellerName(sellerId);
                bestPayId = sellerId;
            }
        }
        cursor.close();

        // Shown only in all-time mode and only when some linked balance exists: overall debt minus
        // the linked customers' balances.
        if (!customAlert && accountSum != 0)
            addReportRow(table, getString(R.string.sum_debts_with_links), AppUtils.formatMoneyHtml(AppUtils.addDecimals(totalDebt, -accountSum)) + " " + G.getCurrency(), "");

        // Unlike the customer section, top-seller rows need only a positive maximum.
        if (maxBuyValue > 0)
            addReportRow(table, getString(R.string.most_buy_without_offs),
                    AppUtils.formatMoneyHtml(maxBuyValue) + " " + G.getCurrency() + "<br>" + getString(R.string.from) + " : " + bestMaxBuyName
                    , "seller_most_buy@" + bestMaxBuyId);

        if (maxPayValue > 0)
            addReportRow(table, getString(R.string.most_pay),
                    AppUtils.formatMoneyHtml(maxPayValue) + " " + G.getCurrency() + "<br>" + getString(R.string.to2) + " : " + bestPayName
                    , "seller_most_pay@" + bestPayId);

        if (!customAlert)
            addReportRow(table, getString(R.string.seller_count_by_debt), AppUtils.formatMoneyHtml(debtorCount) + " " + getString(R.string.person) + " ", "seller_by_debt");

        postReportView(() -> addSellerView(itemId, singleReport));
    }

    /**
     * Financial section: counts of funds, accounts and cheques, deposits and withdrawals split by
     * fund or account type, costs, and cheque totals.
     */
    void buildFinancialReport(int itemId) {
        View singleReport = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
        TableLayout table = singleReport.findViewById(R.id.table);
        TextView reportTitle = singleReport.findViewById(R.id.txtTitle);
        String dbQuery;
        long numberOfFunds, timestamp, numberOfAccounts;

        reportTitle.setText(R.string.finantial_reposrt);
        boolean customAlert = toMillis > 0 && fromMillis > 0;
        double costSum = 0;

        Cursor cursor;

        if (!customAlert)
            dbQuery = "SELECT id FROM fund_acc where remove = 0 AND type = " + FundAccountHelper.FUND_TYPE + " AND id > 0";
        else
            dbQuery = "SELECT id FROM fund_acc where remove = 0 AND type = " + FundAccountHelper.FUND_TYPE + " AND id > 0 AND in5ert_date between " + fromMillis + " AND " + toMillis;
        // The fund and account counts use in5ert_date against the millis bounds in range mode,
        // like the other "new" counts.
        cursor = G.getDatabase().rawQuery(dbQuery, null);
        numberOfFunds = cursor.getCount();
        cursor.close();

        if (!customAlert)
            dbQuery = "SELECT id FROM fund_acc where remove = 0 AND type = " + FundAccountHelper.ACCOUNT_TYPE + " AND id > 0";
        else
            dbQuery = "SELECT id FROM fund_acc where remove = 0 AND type = " + FundAccountHelper.ACCOUNT_TYPE + " AND id > 0 AND in5ert_date between " + fromMillis + " AND " + toMillis;
        cursor = G.getDatabase().rawQuery(dbQuery, null);
        numberOfAccounts = cursor.getCount();
        cursor.close();

        // Deposits count only for fund_acc rows that FundAccountHelper.isActive accepts, and the
        // account's type decides which total they join. Other types are ignored.
        cursor = G.getDatabase().rawQuery("SELECT fund_acc_id,price,date_time FROM deposit where remove = 0 AND id > 0", null);

        long accountId, type;
        double depositFundSum = 0, depositAccountSum = 0, amount;

        while (cursor.moveToNext()) {
            accountId = AppUtils.getLongColumn(cursor, "fund_acc_id");
            if (!FundAccountHelper.isActive(accountId)) continue;

            type = FundAccountHelper.getType(accountId);
            // The date is parsed with parseTimeLong and then compared with the inclusive
            // day-number range.
            if (type == FundAccountHelper.FUND_TYPE) {
                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                amount = AppUtils.getDoubleColumn(cursor, "price");

                if (customAlert && endDate >= timestamp && startDate <= timestamp)
                    depositFundSum = AppUtils.addDecimals(depositFundSum, amount);
                else if (!customAlert)
                    depositFundSum = AppUtils.addDecimals(depositFundSum, amount);
            } else if (type == FundAccountHelper.ACCOUNT_TYPE) {
                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                amount = AppUtils.getDoubleColumn(cursor, "price");

                if (customAlert && endDate >= timestamp && startDate <= timestamp)
                    depositAccountSum = AppUtils.addDecimals(depositAccountSum, amount);
                else if (!customAlert)
                    depositAccountSum = AppUtils.addDecimals(depositAccountSum, amount);
            }
        }
        cursor.close();

        // Withdrawals follow the same active check, type split and date rule as deposits.
        cursor = G.getDatabase().rawQuery("SELECT fund_acc_id,price,date_time FROM withdrawal where remove = 0 AND id > 0", null);

        double supportFundSum = 0, supportAccountSum = 0;

        while (cursor.moveToNext()) {
            accountId = AppUtils.getLongColumn(cursor, "fund_acc_id");
            if (!FundAccountHelper.isActive(accountId)) continue;

            type = FundAccountHelper.getType(accountId);
            if (type == FundAccountHelper.FUND_TYPE) {
                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                amount = AppUtils.getDoubleColumn(cursor, "price");

                if ((customAlert && endDate >= timestamp && startDate <= timestamp) || !customAlert)
                    supportFundSum += amount;
            } else if (type == FundAccountHelper.ACCOUNT_TYPE) {
                timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                amount = AppUtils.getDoubleColumn(cursor, "price");

                if ((customAlert && endDate >= timestamp && startDate <= timestamp) || !customAlert)
                    supportAccountSum += amount;
            }
        }
        cursor.close();

        // The same cost total as the benefit section, for the same range.
        costSum = calculateCostsTotal(customAlert);

        if (!customAlert)
            dbQuery = "SELECT id FROM cheque where remove = 0 AND type = 1 AND id > 0";
        else
            dbQuery = "SELECT id FROM cheque where remove = 0 AND type = 1 AND id > 0 AND in5ert_date between " + fromMillis + " AND " + toMillis;
        // Cheque counts filter by in5ert_date in range mode, while the value sums below filter by
        // received_date.
        cursor = G.getDatabase().rawQuery(dbQuery, null);
        long inputChequesCount = cursor.getCount();
        cursor.close();

        if (!customAlert)
            dbQuery = "SELECT id FROM cheque where remove = 0 AND type = 2 AND id > 0";
        else
            dbQuery = "SELECT id FROM cheque where remove = 0 AND type = 2 AND id > 0 AND in5ert_date between " + fromMillis + " AND " + toMillis;
        cursor = G.getDatabase().rawQuery(dbQuery, null);
        long outputChequesCount = cursor.getCount();
        cursor.close();

        cursor = G.getDatabase()
                .rawQuery("SELECT cheque_id,type,cheque_price,received_date FROM cheque where remove = 0 AND id > 0", null);

        // cheque type 2 is paid, type 1 is received
        double outputChequeValueSum = 0, inputChequeValueSum = 0;
        // No is_passed filter is applied here, so every cheque of type 1 or 2 with a received date
        // in range adds to its total. Other types are ignored.
        while (cursor.moveToNext()) {
            timestamp = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "received_date"));
            amount = AppUtils.getDoubleColumn(cursor, "cheque_price");
            type = AppUtils.getIntColumn(cursor, "type");

            if ((customAlert && endDate >= timestamp && startDate <= timestamp)) {
                if (type == 2) {
                    outputChequeValueSum = AppUtils.addDecimals(outputChequeValueSum, amount);
                } else if (type == 1)
                    inputChequeValueSum = AppUtils.addDecimals(inputChequeValueSum, amount);
            } else if (!customAlert) {
                if (type == 2) {
                    outputChequeValueSum = AppUtils.addDecimals(outputChequeValueSum, amount);
                } else if (type == 1)
                    inputChequeValueSum = AppUtils.addDecimals(inputChequeValueSum, amount);
            }
        }
        cursor.close();

        // Row labels switch between totals and "new" counts, following the range mode used in the
        // queries.
        if (!customAlert) {
            addReportRow(table,
                    getString(R.string.fund_count),
                    AppUtils.formatMoneyHtml(numberOfFunds) + " " + getString(R.string.number) + " "
                    , "fund_list");

            addReportRow(table,
                    getString(R.string.account_count),
                    AppUtils.formatMoneyHtml(numberOfAccounts) + " " + getString(R.string.number) + " "
                    , "account_list");
        } else {
            addReportRow(table,
                    getString(R.string.new_fund_count),
                    AppUtils.formatMoneyHtml(numberOfFunds) + " " + getString(R.string.number) + " "
                    , "fund_list");

            addReportRow(table,
                    getString(R.string.new_acc_count),
                    AppUtils.formatMoneyHtml(numberOfAccounts) + " " + getString(R.string.number) + " "
                    , "account_list");
        }

        addReportRow(table, getString(R.string.amount_deposit_to_fund), AppUtils.formatMoneyHtml(depositFundSum) + " " + G.getCurrency(), "deposit_to_fund");
        addReportRow(table, getString(R.string.amount_deposit_to_acc), AppUtils.formatMoneyHtml(depositAccountSum) + " " + G.getCurrency(), "deposit_to_account");
        addReportRow(table, getString(R.string.amount_withdrawal_fund), AppUtils.formatMoneyHtml(supportFundSum) + " " + G.getCurrency(), "withdrawal_from_fund");
        addReportRow(table, getString(R.string.amount_withdrawal_acc), AppUtils.formatMoneyHtml(supportAccountSum) + " " + G.getCurrency(), "withdrawal_from_account");

        addReportRow(table, getString(R.string.costs), AppUtils.formatMoneyHtml(costSum) + " " + G.getCurrency(), "costs");

        addReportRow(table, getString(R.string.number_of_recived_cheques), AppUtils.formatMoneyHtml(inputChequesCount) + " " + getString(R.string.item) + " ", "income_cheque_num");
        addReportRow(table, getString(R.string.number_of_payed_cheques), AppUtils.formatMoneyHtml(outputChequesCount) + " " + getString(R.string.item) + " ", "out_cheque_num");
        addReportRow(table, getString(R.string.amount_recived_cheques), AppUtils.formatMoneyHtml(inputChequeValueSum) + " " + G.getCurrency(), "");
        addReportRow(table, getString(R.string.amount_payed_cheques), AppUtils.formatMoneyHtml(outputChequeValueSum) + " " + G.getCurrency(), "");

        // The financial view is posted with the selector position of this run.
        postReportView(() -> addFinancialView(itemId, singleReport));
    }

    /**
     * Posts a builder's view to the UI thread, dropping it when a later calculate press has started
     * another run since this builder's run began.
     */
    private void postReportView(Runnable attach) {
        // Captured on the builder thread, because inside the posted runnable currentThread would
        // be the UI thread.
        Thread builder = Thread.currentThread();
        runOnUiThread(() -> {
            // The check runs on the UI thread at attach time, so a press that lands between
            // posting and running still drops the stale view.
            if (builder == reportThread)
                attach.run();
        });
    }

    /**
     * Attaches the customer view only if the customer or combined tab and the run's selector
     * position are still current.
     */
    private void addCustomerView(int itemId, View view) {
        if (tabView.getSelectedId() == allTabId || tabView.getSelectedId() == customerTabId)
            if (periodSelector.getCurrentSelectedItem() == itemId) {
                // Clearing here drops anything left over before the first section of a run is
                // attached; it is also the first section in the combined tab.
                contentLayout.removeAllViews();

                AppUtils.applyFontsRecursive((ViewGroup) view);

                contentLayout.addView(view);
                // Turns the spinner back on; the run's completion callback hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Like the other attach methods, this one checks both the tab and the period.
     */
    private void addBenefitView(int itemId, View view) {
        // This first condition only guards the log line that follows it.
        if (tabView.getSelectedId() == allTabId || tabView.getSelectedId() == benefitTabId)
            Log.i("cwecwev4verv", "myCustomSelector.getCurrentSelectedItem() = " + periodSelector.getCurrentSelectedItem());

        Log.i("cwecwev4verv", "id = " + itemId);

        // Benefit is the last section of the combined tab, so it only appends and never clears.
        if ((tabView.getSelectedId() == allTabId || tabView.getSelectedId() == benefitTabId)
                && periodSelector.getCurrentSelectedItem() == itemId) {
            AppUtils.applyFontsRecursive((ViewGroup) view);
            contentLayout.addView(view);
        }
    }

    /**
     * Appends without clearing, so in the combined tab it follows the customer and seller views.
     */
    private void addInventoryView(int itemId, View view) {
        if (tabView.getSelectedId() == allTabId || tabView.getSelectedId() == storeTabId)
            if (periodSelector.getCurrentSelectedItem() == itemId) {
                AppUtils.applyFontsRecursive((ViewGroup) view);
                contentLayout.addView(view);
            }
    }

    /**
     * Appends after the customer view and shows the spinner again, like addCustomerView.
     */
    private void addSellerView(int itemId, View view) {
        if (tabView.getSelectedId() == allTabId || tabView.getSelectedId() == sellerTabId)
            if (periodSelector.getCurrentSelectedItem() == itemId) {
                AppUtils.applyFontsRecursive((ViewGroup) view);
                contentLayout.addView(view);
                progressBar.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Appends the financial view under the same tab and period check.
     */
    private void addFinancialView(int itemId, View view) {
        if (tabView.getSelectedId() == allTabId || tabView.getSelectedId() == financialTabId)
            if (periodSelector.getCurrentSelectedItem() == itemId) {
                AppUtils.applyFontsRecursive((ViewGroup) view);
                contentLayout.addView(view);
            }
    }

    /**
     * Builds one table row with a title and an HTML-rendered value. A non-empty key enables the
     * details and export actions, and keys of "most" rows turn export into a chart link.
     */
    void addReportRow(TableLayout table, String title, String summary, String reportKey) {
        TableRow reportRow = (TableRow) getLayoutInflater().inflate(R.layout.single_report_row, null);
        TextView txtTitle = reportRow.findViewById(R.id.txtTitle);
        TextView txtDetails = reportRow.findViewById(R.id.txtDetails);
        TextView txtExport = reportRow.findViewById(R.id.txtExport);
        TextView txtValue = reportRow.findViewById(R.id.txtDesc);

        txtTitle.setText(title);
        txtValue.setText(Html.fromHtml(summary));

        Drawable lastBg;

        // Both colours are read on every call; only the last row's background decides which one
        // this row gets.
        bgLightColor = ContextCompat.getColor(this, R.color.bgLight);
        bgVeryLightColor = ContextCompat.getColor(this, R.color.bgVeryLight);

        int lastBgId;
        lastBgId = 0;

        // Only a plain colour background is recognised. Any other background leaves lastBgId at 0.
        if (table.getChildCount() > 0) {
            lastBg = (Drawable) table.getChildAt(table.getChildCount() - 1).getBackground();
            if (lastBg instanceof ColorDrawable)
                lastBgId = ((ColorDrawable) lastBg).getColor();
        }

        // Alternates stripes: after a very-light row comes a light row, and otherwise a very-light
        // one, so the first row of a table is very light.
        if (lastBgId == bgVeryLightColor)
            reportRow.setBackgroundColor(bgLightColor);
        else
            reportRow.setBackgroundColor(bgVeryLightColor);

        // Long press copies "title : summary" with the summary still in its HTML form.
        reportRow.setOnLongClickListener(view -> {
            AppUtils.copyToClipboard(ActivityReport.this, title + " : " + summary);
            AppUtils.showToastRes( R.string.item_copied);
            // Returning false leaves the long click unconsumed.
            return false;
        });

        // An empty key means the figure has no underlying list, so both actions are hidden and
        // their space kept with INVISIBLE.
        if (reportKey != null && reportKey.length() >= 1) {

            txtExport.setVisibility(View.VISIBLE);
            txtDetails.setVisibility(View.VISIBLE);

            // The range fields are read when clicked, not when the row is built, so a period
            // change in between passes the new range.
            txtDetails.setOnClickListener(view -> {
                Intent intent = new Intent(ActivityReport.this, ActivityReportDetails.class);
                intent.putExtra("query", reportKey);
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("toMillis", toMillis);
                intent.putExtra("fromMillis", fromMillis);
                startActivity(intent);
            });

            // The row title becomes the PDF subtitle before the export dialog opens.
            txtExport.setOnClickListener(view -> {
                pdfSubtitle = title;
                showExportDialog(reportKey);
            });
        } else {
            txtDetails.setVisibility(View.INVISIBLE);
            txtExport.setVisibility(View.INVISIBLE);
        }

        // Rows whose key names a top customer, seller or product get a chart link instead of
        // export. reportKey must not be null here, since contains is called on it.
        if (reportKey.contains("customer_most_buy") || reportKey.contains("customer_most_pay") ||
                reportKey.contains("seller_most_buy") || reportKey.contains("seller_most_pay") ||
                reportKey.contains("mostInputProduct") || reportKey.contains("mostOutputProduct")) {
            txtExport.setText(getString(R.string.chart));

            txtExport.setOnClickListener(view -> {
                String info = "";

                // Builds the chart's caption from the current selector position, using the same
                // 0–4 order set in onCreate.
                switch (periodSelector.getCurrentSelectedItem()) {
                    case 0:
                        info = getString(R.string.fromDate) + "  " + AppUtils.boldHtml(fromDateView.getText().toString()) + "  " + getString(R.string.to) + "  " + AppUtils.boldHtml(toDateView.getText().toString());
                        break;

                    case 2:
                        String currentDateSeven = AppUtils.getPersianDateString();
                        currentDateSeven = "" + AppUtils.subtractDaysFromPersianDate(currentDateSeven, 7);
                        // Slices the subtracted date into year/month/day with "/" separators,
                        // which needs at least 8 characters in that value.
                        currentDateSeven = currentDateSeven.subSequence(0, 4) + "/" + (currentDateSeven).subSequence(4, 6) + "/" + (currentDateSeven).subSequence(6, 8);
                        info = getString(R.string.fromDate) + "  " + AppUtils.boldHtml(currentDateSeven) + "  " + getString(R.string.to) + "  " +
                                AppUtils.boldHtml(AppUtils.getPersianDateString());
                        break;

                    case 3:
                        info = getString(R.string.fromDate) + " " + AppUtils.boldHtml(AppUtils.getPersianDateString()) + "  " + getString(R.string.to) + "  " +
                                AppUtils.boldHtml(AppUtils.getPersianDateString());
                        break;

                    case 1:
                        String currentDateMonth = AppUtils.getPersianDateString();
                        currentDateMonth = "" + AppUtils.subtractDaysFromPersianDate(currentDateMonth, 30);
                        currentDateMonth = (currentDateMonth).subSequence(0, 4) + "/" + (currentDateMonth).subSequence(4, 6) + "/" + (currentDateMonth).subSequence(6, 8);
                        info = getString(R.string.fromDate) + "  " + AppUtils.boldHtml(currentDateMonth) + "  " + getString(R.string.to) + "  " + AppUtils.boldHtml(AppUtils.getPersianDateString());
                        break;

                    case 4:
                        info = getString(R.string.from_first_to_end);
                        break;
                }

                Intent intent = new Intent(this, ActivityChart.class);
                // The "@id" suffix is stripped, so the chart gets only the key's type name
                // together with the day-number range.
                intent.putExtra("query", reportKey.split("@")[0]);
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("info", info);
                startActivity(intent);
            });
        }

        // The row is appended last, after its background is chosen from the previous last row.
        table.addView(reportRow);
    }

    /**
     * Adds one chip to the given chip view. Tapping the chip opens the product or customer;
     * tapping its icon removes it from both the view and the selection list.
     */
    void addFlexItem(MyCustomFlexView flexItem, long id) {
        if (flexItem == productsFlex) {
            View tagView = ChequeDao.createTagView(this, ProductUtils.getProductName(id));

            tagView.setOnClickListener(v -> openProductView(id, v));
            flexItem.addItemView(tagView);

            tagView.findViewById(R.id.txtIcon).setOnClickListener(v -> removeProductChip(flexItem, tagView, id, v));
            AppUtils.applyFontsRecursive((ViewGroup) tagView);
            return;
        }

        if (flexItem == customersFlex) {
            View tagView = ChequeDao.createTagView(this, CustomerData.getCustomerName(id));

            tagView.setOnClickListener(v -> openCustomerView(id, v));
            flexItem.addItemView(tagView);

            tagView.findViewById(R.id.txtIcon).setOnClickListener(v -> removeCustomerChip(flexItem, tagView, id, v));
            AppUtils.applyFontsRecursive((ViewGroup) tagView);
        }
    }

    /**
     * Removing a chip also removes the id from the selection and clears the report, so no figure
     * from the old selection stays visible.
     */
    private void removeCustomerChip(MyCustomFlexView flexItem, View tagView, long id, View v) {
        flexItem.removeItemView(tagView);
        // Long.valueOf forces List.remove(Object); passing the long as-is would call remove(int)
        // and delete by index.
        selectedCustomerIds.remove(Long.valueOf(id));
        contentLayout.removeAllViews();
    }

    private void openCustomerView(long id, View v) {
        Intent i = new Intent(this, ActivityViewCustomer.class);
        i.putExtra("customer_id", id);
        startActivity(i);
    }

    /**
     * Opens a multi-select list seeded with the current selection. The result replaces the list
     * and rebuilds every chip in the returned order.
     */
    private void openCustomerPicker(View v) {
        new SelectLauncher().openMultiSelectList(this, "customer", selectedCustomerIds).setMultiListener(list -> {
            selectedCustomerIds.clear();
            selectedCustomerIds.addAll(list);
            customersFlex.resetView();
            contentLayout.removeAllViews();
            for (long id : selectedCustomerIds)
                addFlexItem(customersFlex, id);
        });
    }

    /**
     * Product counterpart of openCustomerPicker: the selection is replaced, chips are rebuilt and
     * the report is cleared.
     */
    private void openProductPicker(View v) {
        new SelectLauncher().openMultiSelectList(this, "product", selectedProductIds).setMultiListener(list -> {
            selectedProductIds.clear();
            selectedProductIds.addAll(list);
            productsFlex.resetView();
            contentLayout.removeAllViews();
            for (long id : selectedProductIds)
                addFlexItem(productsFlex, id);
        });
    }

    private void removeProductChip(MyCustomFlexView flexItem, View tagView, long id, View v) {
        flexItem.removeItemView(tagView);
        // Long.valueOf is needed here for the same remove(Object) reason as in removeCustomerChip.
        selectedProductIds.remove(Long.valueOf(id));
        contentLayout.removeAllViews();
    }

    private void openProductView(long id, View v) {
        Intent i = new Intent(this, ActivityViewProduct.class);
        i.putExtra("product_id", id);
        startActivity(i);
    }

    /**
     * Title of the row whose export was last requested; onResume uses it as the PDF subtitle.
     */
    String pdfSubtitle = "";


    /**
     * Sums cost rows, spreading each cost that has a date span over its days and counting only the
     * share that falls in the period. Costs without a span count by their add date. The span
     * length used is daysBetweenPersianDates(from, to) + 1.
     */
    double calculateCostsTotal(boolean customAlert) {
        double totalCost = 0;
        Cursor cursor = G.getDatabase().rawQuery("SELECT cost_id , price , from_date , to_date , add_date FROM cost where remove = 0 AND id > 0", null);

        long persianFromStartTime, persianToDateTime, addDate;
        double costPrice;
        while (cursor.moveToNext()) {
            costPrice = AppUtils.getDoubleColumn(cursor, "price");
            // Zero-price costs cannot change the total and are skipped first.
            if (costPrice == 0) continue;
            persianFromStartTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "from_date"));
            persianToDateTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "to_date"));

            if (customAlert) {

                // Both span ends at 2 or more mark a spread cost; otherwise the cost is treated as
                // a single entry dated by add_date.
                if (persianFromStartTime >= 2 && persianToDateTime >= 2) {
                    // When the selected range is the single day on which the cost starts, only
                    // that one day's share of the cost price is counted.
                    if (startDate == endDate && startDate <= persianFromStartTime && endDate >= persianFromStartTime) {
                        costPrice = costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);
                    } else if (persianFromStartTime == persianToDateTime && startDate <= persianFromStartTime && endDate >= persianFromStartTime) {
                    } else if (persianFromStartTime <= endDate && persianToDateTime >= startDate) {

                        // If the range ends on the cost's first day, only that one day's share
                        // counts; for a 10-day cost of 3000 that is 300.
                        if (persianFromStartTime == endDate) //add day cost * finall/total day.
                        {
                            costPrice = costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);

                        } else if (startDate <= persianFromStartTime &&
                                endDate < persianToDateTime) {

                            // If the range starts on or before the cost start and ends before the
                            // cost end, the days from the cost start to the range end count.
                            // Example: 3 of 10 days of 3000 give 900.
                            costPrice = (AppUtils.daysBetweenPersianDates(persianFromStartTime, endDate) + 1) * costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);

                        } else if (!(startDate <= persianFromStartTime && //selected date is all over cost date entry
                                endDate >= persianToDateTime) && !(startDate == persianFromStartTime && //selected date is entry price
                                endDate == persianToDateTime)) {
                            // This branch is reached only when the range neither covers the whole
                            // span nor equals it exactly. In both of those cases the full price
                            // stays unchanged.
                            if (startDate >= persianFromStartTime && endDate >= persianToDateTime) {
                                // The range starts inside the span and runs past its end, so the
                                // days from the range start to the cost end count. Example: 4 of
                                // 10 days of 3000 give 1200.
                                costPrice = (AppUtils.daysBetweenPersianDates(startDate, persianToDateTime) + 1) * costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);
                            } else if (startDate >= persianFromStartTime && endDate <= persianToDateTime) {
                                // The range lies inside the span, so only its own days count.
                                // Example: 2 of 10 days of 3000 give 600.
                                costPrice = (AppUtils.daysBetweenPersianDates(startDate, endDate) + 1) * costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);
                            } else continue;
                        }

                    } else continue;

                } else {
                    // Undated costs count in full when the number before the dash in add_date lies
                    // in the inclusive range.
                    addDate = AppUtils.parseLongBeforeDash(AppUtils.getStringColumn(cursor, "add_date"));
                    if (startDate <= addDate && endDate >= addDate) {
                    } else continue;
                }
            } else {
                // no date entered.here all costs of one must taken truly.
                if (persianFromStartTime >= 2 && persianToDateTime >= 2) {
                    // In all-time mode spread costs are measured against today's day number, so
                    // future portions are left out.
                    long date = AppUtils.getPersianDateNumber();
                    // A cost that has not started yet adds nothing.
                    if (persianFromStartTime > date) {
                        continue;
                    } else if (persianFromStartTime == date) {
                        // A cost starting today adds one day's share.
                        costPrice = costPrice / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);
                    } else if (persianFromStartTime < date && persianToDateTime > date) {
                        // A running cost adds price × days(from, today) / span. Example: 3000 over
                        // a span counted as 10, with 4 as the days value, adds 1200. The numerator
                        // has no +1, unlike the span.
                        costPrice = (costPrice * (AppUtils.daysBetweenPersianDates(persianFromStartTime, date))) / (AppUtils.daysBetweenPersianDates(persianFromStartTime, persianToDateTime) + 1);
                    } else if (persianFromStartTime < date && persianToDateTime <= date) {
                    } else continue;

                }
            }
            // Whatever survives the branches, whether full price or a prorated share, is added
            // here.
            totalCost += costPrice;
        }
        cursor.close();
        return totalCost;
    }

    /**
     * Opens the details screen in export mode for the row's key and range. exportAsPdf=false makes
     * onResume take the Excel path when the rows come back.
     */
    private void exportExcelAndClose(String query, Dialog dialog, View view) {
        exportAsPdf = false;
        Intent intent = new Intent(this, ActivityReportDetails.class);
        intent.putExtra("exportExcel", true);
        intent.putExtra("query", query);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("toMillis", toMillis);
        intent.putExtra("fromMillis", fromMillis);
        startActivity(intent);

        dialog.dismiss();
    }

    /**
     * Same request as the Excel variant; only the flag differs, and onResume then writes a PDF
     * instead.
     */
    private void exportPdfAndClose(String query, Dialog dialog, View view) {
        exportAsPdf = true;

        Intent intent = new Intent(this, ActivityReportDetails.class);
        intent.putExtra("exportExcel", true);
        intent.putExtra("query", query);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("toMillis", toMillis);
        intent.putExtra("fromMillis", fromMillis);
        startActivity(intent);

        dialog.dismiss();
    }

    /**
     * Static base name for the Excel file; onResume appends a timestamp or builds a default name.
     */
    public static String exportFileName;
    /**
     * Static and public, so other classes can fill it. onResume exports it when it is non-empty
     * and then sets it to null.
     */
    public static ArrayList<ExcelRow> pendingExportItems;

    /**
     * Shows a two-choice popup (Excel or PDF) for the row's key, reusing a generic list layout
     * with its third and fourth entries hidden.
     */
    void showExportDialog(String query) {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View view = inflater.inflate(R.layout.popup_item_list, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is shown only while the activity is not finishing; the views are wired either
        // way.
        if (!ActivityReport.this.isFinishing()) dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) view);

        view.findViewById(R.id.lyt3).setVisibility(View.GONE);
        view.findViewById(R.id.lyt4).setVisibility(View.GONE);

        TextView txtFab = view.findViewById(R.id.txtFab);
        TextView txt1 = view.findViewById(R.id.txt1);
        TextView txtIcon1 = view.findViewById(R.id.txtIcon1);
        TextView txt2 = view.findViewById(R.id.txt2);
        TextView txtIcon2 = view.findViewById(R.id.txtIcon2);

        txtFab.setText(getString(R.string.download));
        txt1.setText(getString(R.string.excel_file));

        txt2.setText(getString(R.string.pdf_file));

        txtIcon1.setText(getString(R.string.ic_excel));
        txtIcon2.setText(getString(R.string.ic_pdf));

        // Each choice sets the export flag, starts the details screen and dismisses the dialog.
        view.findViewById(R.id.lyt1).setOnClickListener(view1 -> {
            exportExcelAndClose(query, dialog, view1);
        });

        view.findViewById(R.id.lyt2).setOnClickListener(view1 -> {
            exportPdfAndClose(query, dialog, view1);
        });
    }

    /**
     * Customer discount total, reset and filled by buildCustomerReport.
     */
    double customerOffsTotal;
    /**
     * FIFO profit total, reset and filled by buildBenefitReport.
     */
    double benefitTotal;
}
