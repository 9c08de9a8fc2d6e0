/*
 * Collects cost records for a report screen, either as formatted on-screen entries or as rows for
 * a spreadsheet export. addCostRow picks the path from exportToExcel: export rows go to
 * exportRows, and display entries go to costEntries. refreshList then dismisses the loading
 * dialog, attaches the adapter and reveals the layout. The comparators all order entries by code,
 * largest first.
 *
 * Shows a scrolling list of report entries and opens a detail screen for the entry that is tapped.
 * onCreate reads the query and date range from the launching Intent and takes the customer and
 * product selections from static fields of ActivityReport. It then shows a wait dialog and hands
 * showMessage to a BackgroundTaskRunner with refreshList as the callback. The adapter reads the
 * shared costEntries list directly, so the list gets it only once the entries are built, and
 * loadColumns fills the columns list and the header cells of an export row from one table.
 *
 * Builds one of about thirty supermarket reports from the app's SQLite tables, chosen by a string
 * key passed to buildReport. Each report queries one table, or a list of product ids, and drops
 * soft-deleted rows. It then applies the customer or product selection and, for dated records, the
 * inclusive rangeStart..endDate window. Matching rows become either HTML-styled CostEntry items
 * for the on-screen list or plain ExcelRow cells for a spreadsheet. In list mode the entries stay
 * in costEntries, sometimes sorted, with title set for the screen. In export mode the rows and a
 * file name are written into static fields of ActivityReport and the activity finishes. The filter
 * fields must be set before buildReport runs: exportToExcel, hasData, the date bounds and the id
 * lists.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import app.fundacc.FundAccountHelper;

import app.invoice.ExcelRow;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import app.main.BaseSupermarketActivity;
import app.localdb.HiddenColumnsTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.product.category.CategoryDao;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.product.output.ActivityViewOutput;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.ActivityViewSeller;
import old.adinapp.supermarket.seller.seller.SellerDb;

import beltenor.AppUtils;
import beltenor.FifoProfitCalculator;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.ImageLoader;
import beltenor.BackgroundTaskRunner;

/**
 * Holds the report filters and both output lists as instance fields. buildReport only ever appends
 * to costEntries and never clears it. A second call on the same instance therefore adds a second
 * copy of every entry to the on-screen list. Export mode clears exportRows at the start of each
 * report, so exported spreadsheets do not accumulate this way.
 */
public class ActivityReportDetails extends BaseSupermarketActivity {
    /**
     * Inclusive upper bound of the report window. It is compared with the number parsed from each
     * row's date string. A row whose date number is greater than this value counts as out of
     * range, and hasData then decides whether that row is dropped or kept.
     */
    long endDate;
    /**
     * Lower bound on in5ert_date for the customer, product, seller, fund and account list reports.
     * When this or newToDate is zero or negative, those reports query the whole table and use
     * their plain title instead of the new-items title.
     */
    long fromMillis;
    /**
     * Upper bound paired with fromMillis in the SQL "between" clause. Because between is inclusive
     * on both ends, a record inserted exactly at either bound is included in the new-items lists.
     */
    long newToDate;
    /**
     * For the single-record reports this holds the report key, an '@' and an id. The key and '@'
     * are stripped and the remainder is parsed as a long. For example, "seller_most_pay@7" yields
     * seller id 7.
     */
    String query;
    Dialog loadingDialog;
    /**
     * Customer ids that pass the customer filter when allCustomers is false. The customer_debt,
     * customer_list, customer_buy, customer_off and customer_pay reports call contains on it
     * directly, so it must be non-null whenever allCustomers is false.
     */
    public ArrayList<Long> selectedIds;
    /**
     * When allProducts is false, a row passes the product filter only if its product id is
     * contained in this list. The output, input, goods_by_no_inventory, product_list and
     * goods_by_inventory reports read it. Like selectedIds, it must be non-null whenever the
     * product filter is active.
     */
    public ArrayList<Long> excludedIds;
    long customerId, productId;
    DetailsAdapter adapter;
    MyRecyclerView recyclerView;
    /**
     * Acts as the switch for date filtering. When true, rows whose date number lies outside
     * rangeStart..endDate are dropped. When false, such rows are emitted as well, so the window
     * filters nothing. Several undated reports skip every row while it is true, including the
     * stock, capital and debt summaries.
     */
    boolean hasData;
    /**
     * Spreadsheet rows for export, header row first. Each exporting report clears this list but
     * never creates it, so a list instance must already be assigned before buildReport runs with
     * exportToExcel set.
     */
    ArrayList<ExcelRow> exportRows;
    /**
     * Inclusive lower bound of the report window, compared with date numbers parsed from each row.
     * Together with endDate it also sets how many days of a cost are charged in the costs report.
     */
    long rangeStart;
    /**
     * Display entries gathered in list mode. Some reports re-sort them with a comparator before
     * returning. Nothing in buildReport removes entries from this list.
     * It is also the backing list for the adapter, which keeps no copy of its own, so every bound
     * row comes from here.
     */
    ArrayList<CostEntry> costEntries = new ArrayList<>();
    /**
     * Concatenated unchanged after "ORDER By id" in most queries, so it must be a valid SQL sort
     * direction. The default DESC lists the newest ids first. The new_benefit, costs, allBenefit
     * and new_all_fund queries do not use it.
     */
    String sortOrder = "DESC";
    /**
     * Text placed between the name part and the amount part of a single description. The output,
     * input, capital and allBenefit reports use it to fit two label-value pairs on one line.
     * addCostRow places it between the from-date and to-date parts of subDetail.
     */
    String separator = "  |  ";
    /**
     * Chooses the output of every report that supports export. When false, the report fills
     * costEntries and breaks out of the switch. When true, it fills exportRows, hands them to
     * ActivityReport and finishes the activity.
     * addCostRow likewise fills exportRows or costEntries; the other list is left untouched.
     */
    boolean exportToExcel = false;
    /**
     * When true the customer filter is off, and selectedIds is never consulted. The new_benefit
     * report also reads this flag, but filters through ActivityReport.selectedCustomerIds rather
     * than selectedIds.
     */
    boolean allCustomers = true;
    /**
     * When true the product filter is off. The new_benefit report checks this flag but takes its
     * id list from ActivityReport.selectedProductIds. The new_all_fund and
     * capital_based_on_sales_price reports use ActivityReport.productsCheck instead.
     */
    boolean allProducts = true;
    /**
     * Extra spreadsheet columns. For every entry, a data row appends one cell after its fixed
     * cells, read from the cursor column named by that entry's column field. All rows of one
     * report share this list, so the extra cells appear in the same order in every row.
     * Cleared and refilled on each loadColumns call, one entry per matching database column.
     */
    ArrayList<ExtraColumn> columns = new ArrayList<>();

    /**
     * One line of the on-screen report. description, detail and subDetail carry label-value text
     * whose values are wrapped by AppUtils.boldHtml. Each report sets id, idPrefix, iconPath,
     * targetClass, idKey and actionLabel together, pointing the entry at its record and at a view
     * screen.
     * addCostRow sets these navigation fields together too. The text fields default to empty
     * strings, so the HTML calls in onBindViewHolder get no null from them.
     */
    static class CostEntry {
        /**
         * Key of the record the entry represents. Depending on the report this is a
         * customer_buy_id, output_id, product_id, cheque_id, fund_acc_id and so on.
         */
        long id;
        /**
         * Number parsed from the row's date string joined to its time string, or from a cheque's
         * received_date. Only dated reports set it, such as customer_debt, output, input and the
         * buy, pay and discount lists. Elsewhere it stays 0.
         */
        long code;
        /**
         * Copied from the row's last_edit_date column wherever a report reads it. Several branches
         * never set it and leave 0, including the out-of-range branch of customer_debt, the
         * mostInputProduct report and most single-record lists.
         */
        long date;
        /**
         * Prefix string stored beside id, such as customer_buy_, product_ or withdrawal_. The
         * cheque, new_benefit and fund reports all set fund_acc_.
         */
        String idPrefix;
        String iconPath;
        /**
         * View activity class chosen per report, for example ActivityViewCustomerBuy for purchase
         * rows or ActivityViewProduct for product rows.
         */
        Class targetClass;
        /**
         * Key name stored with the entry. It is usually the id column of the report's table.
         * account_list sets account_id even though it reads the id from fund_acc_id.
         */
        String idKey;
        /**
         * Label text taken from a string resource chosen per report, for example full_cart, box,
         * bank_card or ic_output.
         */
        String actionLabel;
        /**
         * The text fields start as empty strings rather than null. Reports that never assign
         * detail, subDetail or extraText therefore still leave a string in those fields.
         */
        String description = "";
        String detail = "";
        String subDetail = "";
        /**
         * Filled only by the customer_buy and seller_buy reports. It holds the formatted shopping
         * list under a buy_list label, and only when that list is non-null and non-empty.
         */
        String extraText = "";
    }

    /**
     * Pairs a header title with a cursor column name. Rows in the export-capable list reports read
     * these pairs through columns to append extra cells after their fixed cells.
     * loadColumns reads the title for each column from the row whose id is 0.
     */
    static class ExtraColumn {
        String title;
        String column;
    }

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
                        continue;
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


    /**
     * Passes the query straight on to buildReport.
     */
    private void showMessage(String query) {
        buildReport(query);
    }

    /**
     * Closes the loading dialog before redrawing, so the list is revealed only after the dialog is
     * gone.
     */
    private void refreshList() {
        AppUtils.dismissDialog(loadingDialog);
        setTitle(title);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.lyt).setVisibility(View.VISIBLE);
    }


    /**
     * Orders by code, descending: with codes 5 and 9 it returns a positive value, so 9 sorts
     * before 5.
     */
    private static int sortByCount(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByAmount(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByTotal(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByDate(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByCategory(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByBranch(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByItem(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByVendor(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByPeriod(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByStatus(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortBySellerBuy(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByGroup(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByRank(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    void addCostRow(long id, String name, double amount, String fromDate, String toDate, String saveDate, String branch) {
        // exportRows must already be non-null here; onCreate creates it.
        // Each row gets six cells in a fixed order: name, amount, fromDate, toDate, saveDate,
        // branch.
        if (exportToExcel) {
            ExcelRow row = new ExcelRow();
            row.cells.add(name);
            row.cells.add("" + AppUtils.formatDouble(amount));
            row.cells.add(fromDate);
            row.cells.add("" + toDate);
            row.cells.add("" + saveDate);
            row.cells.add("" + branch);
            exportRows.add(row);
        } else {
            CostEntry entry = new CostEntry();
            entry.id = id;
            entry.description = getString(R.string.cost_title) + " : " + AppUtils.boldHtml(name);
            // Formats the amount with G's decimal format and appends the currency name.
            entry.detail = getString(R.string.amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(amount) + " " + G.getCurrency());
            // Only when both dates are empty does the entry show the save date. If just one is
            // empty, the range form is still used with one blank side. fromDate and toDate must be
            // non-null on this path.
            if (fromDate.length() == 0 && toDate.length() == 0)
                entry.subDetail = getString(R.string.save_date) + " : " + AppUtils.boldHtml(saveDate);
            else
                entry.subDetail = getString(R.string.from_date) + " : " + AppUtils.boldHtml(fromDate) + separator + getString(R.string.to_date) + " : " + AppUtils.boldHtml(toDate);
            entry.idPrefix = "cost_";
            entry.iconPath = G.getCostDir();
            entry.targetClass = ActivityViewCost.class;
            entry.idKey = "cost_id";
            entry.actionLabel = getString(R.string.ic_costs);
            costEntries.add(entry);
        }
    }


    /**
     * Dispatches on key to a single report. Each case sets title, reads its data, closes its
     * cursor, and then either breaks out in list mode or publishes exportRows and finishes in
     * export mode. The six single-record cases (mostInputProduct, mostOutputProduct, the
     * seller_most and customer_most pairs) have no export path. They always produce display
     * entries and break. An unknown key falls to default and changes nothing.
     */
    void buildReport(String key) {
        switch (key) {
            // Lists customer purchases that still carry a debt. The debt is computed per purchase
            // from that purchase's own buy, pay and offs columns, minus the cheques attached to
            // it.
            case "customer_debt": {
                // The header row is built and added before any cursor read. An export with no
                // qualifying rows therefore still produces a sheet containing only the header.
                // Clearing first drops rows left over from an earlier export.
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.buyer_name));
                    // The currency name is placed on a second line of the header cell, in
                    // parentheses, so the amount cells below can hold plain numbers.
                    headerRow.cells.add(getString(R.string.debt_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.customer_buy_debt);
                // Soft-deleted purchases are excluded in SQL, and id > 0 skips rows with a zero or
                // negative id. sortOrder sets the id direction, which is the order entries arrive
                // in before the final sort.
                String buyDebtQuery = "SELECT * FROM customer_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(buyDebtQuery, null);
                while (cursor.moveToNext()) {
                    // Repeats the soft-delete test in Java. It is redundant here because the query
                    // already excludes removed rows. In reports whose query omits the remove
                    // condition, this test is the only soft-delete filter.
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                        // Customer filter. When allCustomers is false, a purchase goes on only if
                        // its customer_id appears in selectedIds.
                        if (allCustomers || selectedIds.contains(customerId)) {
                            long buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                            // Date number used for the range test, parsed with
                            // AppUtils.parseDigitsLong from the purchase's customer_buy_date
                            // string.
                            long buyDateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                            double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                            double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                            double offSum = AppUtils.getDoubleColumn(cursor, "offs");
                            String buyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");
                            String buyTime = AppUtils.getStringColumn(cursor, "customer_buy_time");
                            double chequeSum = 0.0;
                            // Totals the prices of the cheque ids in the purchase's cheque column
                            // that ChequeDao still finds. A cheque with passed status 3 adds
                            // nothing, and neither does a zero price.
                            for (String chequeId : ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"))) {
                                // rejected cheques (status 3) do not reduce the debt
                                if (ChequeDao.getPassedStatus(chequeId) != 3) {
                                    double chequePrice = ChequeDao.getPriceByStringId(chequeId);
                                    if (chequePrice != 0.0) {
                                        chequeSum += chequePrice;
                                    }
                                }
                            }
                            // Purchases whose customer CustomerData no longer finds are skipped
                            // entirely, whatever their date.
                            if (CustomerData.customerExists("" + customerId)) {
                                String customerName = CustomerData.getCustomerName(customerId);
                                // Remaining debt is buy minus pay, offs and cheques. For example,
                                // 1000 - 300 - 100 - 200 = 400. A result of zero or less means the
                                // purchase is settled, and it is skipped before any range test.
                                double totalDebt = AppUtils.addFourDecimals(buySum, -paySum, -offSum, -chequeSum);
                                if (totalDebt <= 0.0) {
                                    continue;
                                }
                                // A purchase inside the window is always emitted. One outside the
                                // window is kept only while hasData is false, which is how
                                // switching hasData off lists every indebted purchase; an export
                                // writes it through the same row as one inside.
                                if (rangeStart <= buyDateNumber && endDate >= buyDateNumber || exportToExcel && !hasData) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = buyId;
                                        item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                                        item.detail = getString(R.string.buy_debt_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.buy_date) + " : " + buyTime + " - " + buyDate;
                                        item.idPrefix = "customer_buy_";
                                        item.iconPath = G.getCustomerDir();
                                        item.targetClass = ActivityViewCustomerBuy.class;
                                        item.idKey = "customer_buy_id";
                                        item.actionLabel = getString(R.string.full_cart);
                                        // Concatenates the date and time strings before parsing
                                        // them into one number. When both strings have fixed
                                        // widths, this number orders purchases by date first and
                                        // by time second.
                                        item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                        // Takes last_edit_date from the current cursor row. It
                                        // must be read before moveToNext advances the cursor.
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        // Spreadsheet cells hold plain text without the HTML
                                        // bolding used in display entries. The debt is formatted
                                        // with the app's number format rather than
                                        // AppUtils.formatDouble.
                                        row.cells.add("" + buyId);
                                        row.cells.add(customerName);
                                        row.cells.add(G.getNumberFormat().format(totalDebt));
                                        row.cells.add(AppUtils.formatOrdersList(AppUtils.getStringColumn(cursor, "customer_shoping_list")));
                                        row.cells.add(buyDate);
                                        row.cells.add(buyTime);
                                        exportRows.add(row);
                                    }
                                } else if (!hasData) {
                                    CostEntry item = new CostEntry();
                                    item.id = buyId;
                                    item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                                    item.detail = getString(R.string.buy_debt_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.buy_date) + " : " + buyTime + " - " + buyDate;
                                    item.idPrefix = "customer_buy_";
                                    item.iconPath = G.getCustomerDir();
                                    item.targetClass = ActivityViewCustomerBuy.class;
                                    item.idKey = "customer_buy_id";
                                    item.actionLabel = getString(R.string.full_cart);
                                    item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                    costEntries.add(item);
                                }
                            }
                        }
                    }
                }
                // Closes the cursor in both modes before sorting or publishing, so it is released
                // before finish() is called.
                cursor.close();
                if (!exportToExcel) {
                    // Only list mode sorts, here with sortByPeriod. Exported rows keep the SQL id
                    // order set by sortOrder.
                    Collections.sort(costEntries, (o1, o2) -> sortByPeriod(o1, o2));
                    break;
                }
                // Export hand-off. The rows and a file name go into static fields of
                // ActivityReport, finish() closes this screen, and return leaves buildReport
                // without breaking out of the switch.
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customers_debt);
                finish();
                return;
            }
            // Lists customers, optionally only those inserted within fromMillis..newToDate. In
            // export mode each row also carries totals of purchases, payments including pending
            // cheques, discounts and the resulting debt.
            case "customer_list": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.customer_code));
                    headerRow.cells.add(getString(R.string.customer_name));
                    headerRow.cells.add(getString(R.string.sum_buyes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_payes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_offes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_debts) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.phone_number));
                    headerRow.cells.add(getString(R.string.address));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Receives the table name and the header row. Data rows below append one cell
                    // per entry in columns, each read from the cursor column named by that entry.
                    loadColumns("customer", headerRow);
                    exportRows.add(headerRow);
                }
                String customerListQuery;
                // If either bound is zero or negative, the full customer list is used. Otherwise
                // the query keeps only customers whose in5ert_date lies between fromMillis and
                // newToDate, and the title changes to the new-customers label.
                if (fromMillis <= 0L || newToDate <= 0L) {
                    title = getString(R.string.customers_list);
                    customerListQuery = "SELECT * FROM customer where remove = 0 AND id > 0";
                } else {
                    title = getString(R.string.new_customers_list);
                    // The bounds are inserted as long literals. SQL between makes both ends
                    // inclusive.
                    customerListQuery = "SELECT * FROM customer where remove = 0 AND id > 0 AND in5ert_date between " + fromMillis + " AND "
                            + newToDate;
                }
                Cursor cursor = G.getDatabase().rawQuery(customerListQuery, null);
                while (cursor.moveToNext()) {
                    long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                    // Combines the customer filter with the remove check. This report has no
                    // date-range test and never consults hasData.
                    if ((allCustomers || selectedIds.contains(customerId)) && AppUtils.getIntColumn(cursor, "remove") != 1) {
                        if (!exportToExcel) {
                            String customerName = AppUtils.getStringColumn(cursor, "name");
                            CostEntry item = new CostEntry();
                            item.id = customerId;
                            item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                            item.idPrefix = "customer_";
                            item.iconPath = G.getCustomerDir();
                            item.targetClass = ActivityViewCustomer.class;
                            item.idKey = "customer_id";
                            item.actionLabel = getString(R.string.user);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            // List mode needs only the customer's name and edit date, so continue
                            // skips the totals computed below.
                            continue;
                        }
                        double sumBuy = AppUtils.getDoubleColumn(cursor, "buy");
                        // paid sum includes the customer's pending cheques
                        double sumPay = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "pay"), ChequeDao.getPendingSumForCustomer("" + customerId));
                        double sumOffs = AppUtils.getDoubleColumn(cursor, "offs");
                        ExcelRow row = new ExcelRow();
                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_id"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                        row.cells.add("" + sumBuy);
                        row.cells.add("" + sumPay);
                        row.cells.add("" + sumOffs);
                        // Debt is buy minus pay minus offs, with pay already including pending
                        // cheques. For example, 5000 - (2000 + 500) - 300 = 2200. The value is
                        // written even when it is zero or negative.
                        row.cells.add("" + AppUtils.addThreeDecimals(sumBuy, -sumPay, -sumOffs));
                        row.cells.add(AppUtils.getStringColumn(cursor, "phone"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "address"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                        // Appends the extra cells in the same order as columns, keeping every data
                        // row aligned with the others.
                        for (ExtraColumn column : columns) {
                            row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                        }
                        exportRows.add(row);
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customers);
                finish();
                return;
            }
            // Lists cheques of type 2 under the payed_cheques title, each with a status label.
            // Export adds the cheque number, both dates, bank and info.
            case "out_cheque_num": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.payed_cheque_code));
                    headerRow.cells.add(getString(R.string.reciver));
                    headerRow.cells.add(getString(R.string.cheque_price));
                    headerRow.cells.add(getString(R.string.cheque_number));
                    headerRow.cells.add(getString(R.string.cheque_pay_date));
                    headerRow.cells.add(getString(R.string.due_date));
                    headerRow.cells.add(getString(R.string.status));
                    headerRow.cells.add(getString(R.string.bank));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.payed_cheques);
                // Filters by type 2 and remove = 0 in SQL. The in-loop remove check repeats the
                // second filter.
                String payedChequeQuery = "SELECT * FROM cheque where id > 0 AND type = 2 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(payedChequeQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
                        double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
                        int chequeStatus = AppUtils.getIntColumn(cursor, "is_passed");
                        String receivedDate = AppUtils.getStringColumn(cursor, "received_date");
                        String dueDate = AppUtils.getStringColumn(cursor, "due_date");
                        String receiverName = AppUtils.getStringColumn(cursor, "receiver_name");
                        String chequeNumber = AppUtils.getStringColumn(cursor, "cheque_number");
                        String info = AppUtils.getStringColumn(cursor, "info");
                        String bankName = AppUtils.getStringColumn(cursor, "bank_name");
                        // The range test for this report uses received_date parsed by
                        // AppUtils.parseTimeLong, whereas purchase reports parse with
                        // parseDigitsLong.
                        long receivedNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "received_date"));
                        String statusLabel;
                        // Maps is_passed to a label: 1 gives waiting, 2 passed and 3 not passed.
                        // Any other value gives an empty label, which is then bolded as empty
                        // text.
                        if (chequeStatus == 1) {
                            statusLabel = getString(R.string.cheque_waiting);
                        } else if (chequeStatus == 2) {
                            statusLabel = getString(R.string.cheque_passed);
                        } else if (chequeStatus == 3) {
                            statusLabel = getString(R.string.cheque_not_passed);
                        } else {
                            statusLabel = "";
                        }
                        // An out-of-range cheque is emitted only while hasData is false. An
                        // in-range cheque is always emitted. Both branches build identical entries
                        // and rows.
                        if (rangeStart > receivedNumber || endDate < receivedNumber) {
                            if (!hasData) {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = chequeId;
                                    item.description = getString(R.string.reciver) + " : " + AppUtils.boldHtml(receiverName);
                                    item.detail = getString(R.string.cheque_price) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.status) + " : " + AppUtils.boldHtml(statusLabel);
                                    item.idPrefix = "fund_acc_";
                                    item.iconPath = G.getChequeDir();
                                    item.targetClass = ActivityViewCheque.class;
                                    item.idKey = "cheque_id";
                                    item.actionLabel = getString(R.string.box);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + chequeId);
                                    row.cells.add(receiverName);
                                    // Spreadsheet amounts go through AppUtils.formatDouble, while
                                    // display entries use the app's number format with the
                                    // currency name.
                                    row.cells.add("" + AppUtils.formatDouble(chequePrice));
                                    row.cells.add(chequeNumber);
                                    row.cells.add("" + receivedDate);
                                    row.cells.add("" + dueDate);
                                    row.cells.add(statusLabel);
                                    row.cells.add(bankName);
                                    row.cells.add(info);
                                    exportRows.add(row);
                                }
                            }
                        } else {
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = chequeId;
                                item.description = getString(R.string.reciver) + " : " + AppUtils.boldHtml(receiverName);
                                item.detail = getString(R.string.cheque_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.status) + " : " + AppUtils.boldHtml(statusLabel);
                                item.idPrefix = "fund_acc_";
                                item.iconPath = G.getChequeDir();
                                item.targetClass = ActivityViewCheque.class;
                                item.idKey = "cheque_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            } else {
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + chequeId);
                                row.cells.add(receiverName);
                                row.cells.add("" + AppUtils.formatDouble(chequePrice));
                                row.cells.add(chequeNumber);
                                row.cells.add("" + receivedDate);
                                row.cells.add("" + dueDate);
                                row.cells.add(statusLabel);
                                row.cells.add(bankName);
                                row.cells.add(info);
                                exportRows.add(row);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.payed_cheques);
                finish();
                return;
            }
            // Values current stock at each product's average buy price as given by
            // ProductUtils. The report has one entry per product with positive stock and no
            // date filter.
            case "capital_based_on_purchase_price": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory));
                    headerRow.cells.add(getString(R.string.buy_price_avrage));
                    headerRow.cells.add(getString(R.string.fund2));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.inventory_fund_avrage_buy_price);
                String productQuery = "SELECT * FROM product where id > 0 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(productQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        String productName = AppUtils.getStringColumn(cursor, "name");
                        // Stock is the product row's input total minus its output total,
                        // subtracted with AppUtils.addDecimals. For example, 20 in and 8 out leave
                        // 12.
                        double stock = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "input"), -AppUtils.getDoubleColumn(cursor, "output"));
                        // Fetched for every product before the stock test, including products that
                        // are then skipped.
                        double avgBuy = ProductUtils.getAverageBuyPrice("" + productId);
                        // Zero or negative stock is skipped. While hasData is true every product
                        // is skipped, because this report has no dates to test.
                        if (!(stock > 0.0) || hasData) {
                            continue;
                        }
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = productId;
                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                    + getString(R.string.inventory) + " : "
                                    + AppUtils.boldHtml(G.getNumberFormat().format(stock) + " " + ProductUtils.getUnit("" + productId));
                            item.detail = getString(R.string.buy_price_avrage) + " : "
                                    + AppUtils.boldHtml(G.getNumberFormat().format(avgBuy) + " " + G.getCurrency());
                            // Capital is the average buy price times stock. For example, 2500 * 12
                            // = 30000 in the display currency.
                            item.subDetail = getString(R.string.fund2) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(avgBuy * stock) + " " + G.getCurrency());
                            item.idPrefix = "product_";
                            item.iconPath = G.getInventoryDir();
                            item.targetClass = ActivityViewProduct.class;
                            item.idKey = "product_id";
                            item.actionLabel = getString(R.string.box);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            continue;
                        }
                        ExcelRow row = new ExcelRow();
                        // The export uses the product_code column as the first cell, whereas
                        // display entries keep the product_id as their id.
                        row.cells.add("" + AppUtils.getStringColumn(cursor, "product_code"));
                        row.cells.add(productName);
                        row.cells.add("" + AppUtils.formatDouble(stock));
                        row.cells.add("" + AppUtils.formatDouble(avgBuy));
                        row.cells.add("" + AppUtils.formatDouble(avgBuy * stock));
                        exportRows.add(row);
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.inventory_fund);
                finish();
                return;
            }
            // Lists deposits whose fund_acc_id points at a record whose type is not
            // FundAccountHelper.FUND_TYPE, under the deposit-to-account title.
            case "deposit_to_account": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.deposit_code));
                    headerRow.cells.add(getString(R.string.deposit_to_account));
                    headerRow.cells.add(getString(R.string.deposit_amoung));
                    headerRow.cells.add(getString(R.string.deposit_date_time));
                    headerRow.cells.add(getString(R.string.deposit_reson));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.deposit_to_account_list);
                // Deposits without a fund_acc_id link (zero or negative) are excluded in SQL,
                // along with removed and non-positive ids.
                String depositAccQuery = "SELECT * FROM deposit where id > 0 AND fund_acc_id > 0 AND remove = 0  ORDER By id "
                        + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(depositAccQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        // The date number for the range test comes from the date_time column,
                        // parsed with AppUtils.parseTimeLong.
                        long dateNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                        long fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        // FundAccountHelper.getType is called once per deposit. Only records whose
                        // type differs from FUND_TYPE continue.
                        if (FundAccountHelper.getType(fundAccId) != FundAccountHelper.FUND_TYPE) {
                            long depositId = AppUtils.getLongColumn(cursor, "deposit_id");
                            double price = AppUtils.getDoubleColumn(cursor, "price");
                            long customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                            String dateTime = AppUtils.getStringColumn(cursor, "date_time");
                            String info = AppUtils.getStringColumn(cursor, "info");
                            String reason;
                            // A positive customer_buy_id marks the deposit as coming from a
                            // customer purchase and fills the reason cell. Otherwise the cell is
                            // empty.
                            if (customerBuyId <= 0L) {
                                reason = "";
                            } else {
                                reason = getString(R.string.customer_buy);
                            }
                            // An out-of-range deposit is emitted only while hasData is false. An
                            // in-range deposit is always emitted, and both branches produce the
                            // same entry or row.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (!hasData) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = depositId;
                                        // The fund or account name is not bolded here, unlike the
                                        // amount and date that follow.
                                        item.description = getString(R.string.deposit_to) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                        item.detail = getString(R.string.deposit_amoung) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.deposit_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                        item.idPrefix = "deposit_";
                                        item.iconPath = G.getFundDir();
                                        item.targetClass = ActivityViewDeposit.class;
                                        item.idKey = "deposit_id";
                                        item.actionLabel = getString(R.string.ic_deposit);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + depositId);
                                        row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                        row.cells.add("" + AppUtils.formatDouble(price));
                                        row.cells.add("" + dateTime);
                                        row.cells.add("" + reason);
                                        row.cells.add("" + info);
                                        exportRows.add(row);
                                    }
                                }
                            } else {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = depositId;
                                    item.description = getString(R.string.deposit_to) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                    item.detail = getString(R.string.deposit_amoung) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.deposit_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                    item.idPrefix = "deposit_";
                                    item.iconPath = G.getFundDir();
                                    item.targetClass = ActivityViewDeposit.class;
                                    item.idKey = "deposit_id";
                                    item.actionLabel = getString(R.string.ic_deposit);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + depositId);
                                    row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                    row.cells.add("" + AppUtils.formatDouble(price));
                                    row.cells.add("" + dateTime);
                                    row.cells.add("" + reason);
                                    row.cells.add("" + info);
                                    exportRows.add(row);
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.deposit_to_account_list);
                finish();
                return;
            }
            // Customer-level debt summary taken from the running totals on the customer row. Only
            // customers with a positive debt are listed.
            case "customer_by_debt": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.customer_code));
                    headerRow.cells.add(getString(R.string.customer_name));
                    headerRow.cells.add(getString(R.string.debt_amount) + " (" + G.getCurrency() + ")");
                    exportRows.add(headerRow);
                }
                title = getString(R.string.customers_by_debt_list);
                String debtQuery = "SELECT * FROM customer where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(debtQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                        double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                        double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                        double offsSum = AppUtils.getDoubleColumn(cursor, "offs");
                        // Pending cheques for this customer, from ChequeDao, count as already
                        // paid and reduce the debt.
                        double pendingSum = ChequeDao.getPendingSumForCustomer("" + customerId);
                        String customerName = AppUtils.getStringColumn(cursor, "name");
                        // A customer linked to a seller through connect_to_seller has a non-zero
                        // id here, which triggers the five-term formula below.
                        long connectedSellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");
                        double totalDebt;
                        // For a linked customer, the seller's cheque-adjusted balance from
                        // SellerDb is also subtracted. For example, 1000 - 400 - 100 - 200 - 150 =
                        // 150 is listed. With a seller balance of 300 the result is 0, and the
                        // customer is dropped.
                        if (connectedSellerId != 0L) {
                            totalDebt = AppUtils.addFiveDecimals(buySum, -paySum, -offsSum, -pendingSum, -SellerDb.getChequeAdjustedBalance(connectedSellerId));
                        } else {
                            totalDebt = AppUtils.addFourDecimals(buySum, -paySum, -offsSum, -pendingSum);
                        }
                        // Skips customers CustomerData no longer finds and debts of zero or less.
                        // Every row is also skipped while hasData is true.
                        if (!CustomerData.customerExists("" + customerId) || !(totalDebt > 0.0) || hasData) {
                            continue;
                        }
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = customerId;
                            item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                            item.detail = getString(R.string.debt_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                            item.idPrefix = "customer_";
                            item.iconPath = G.getCustomerDir();
                            item.targetClass = ActivityViewCustomer.class;
                            item.idKey = "customer_id";
                            item.actionLabel = getString(R.string.user);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            continue;
                        }
                        ExcelRow row = new ExcelRow();
                        row.cells.add("" + customerId);
                        row.cells.add(customerName);
                        // Export writes the debt with the app's number format, so the cell text
                        // may include grouping separators.
                        row.cells.add(G.getNumberFormat().format(totalDebt));
                        exportRows.add(row);
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customers_debt);
                finish();
                return;
            }
            // Mirror of customer_by_debt for sellers. The seller-row totals are reduced by pending
            // cheques given to the seller and, when a customer is linked, by that customer's
            // balance.
            case "seller_by_debt": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.seller_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.debt_amount) + " (" + G.getCurrency() + ")");
                    exportRows.add(headerRow);
                }
                title = getString(R.string.seller_by_request);
                String sellerReqQuery = "SELECT * FROM seller where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerReqQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                        double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                        double offsSum = AppUtils.getDoubleColumn(cursor, "offs");
                        String sellerName = AppUtils.getStringColumn(cursor, "name");
                        // Pending cheques for the seller are counted as paid, just as pending
                        // customer cheques are in customer_by_debt.
                        double pendingSum = ChequeDao.getPendingSumForSeller("" + sellerId);
                        // CustomerData looks up a customer connected to this seller, and 0 means
                        // none. The link is looked up from the seller side here, while
                        // customer_by_debt reads connect_to_seller directly.
                        long connectedCustomerId = CustomerData.getCustomerConnectedToSeller(sellerId);
                        double totalDebt;
                        if (connectedCustomerId != 0L) {
                            // With a linked customer, that customer's balance including cheques is
                            // subtracted as a fifth term. For example, 2000 - 500 - 0 - 300 - 400
                            // = 800.
                            totalDebt = AppUtils.addFiveDecimals(buySum, -paySum, -offsSum, -pendingSum, -CustomerData.getBalanceWithCheques(connectedCustomerId));
                        } else {
                            totalDebt = AppUtils.addFourDecimals(buySum, -paySum, -offsSum, -pendingSum);
                        }
                        // Emits only sellers SellerDb still finds that have a positive debt, and
                        // only while hasData is false.
                        if (SellerDb.sellerExists("" + sellerId) && totalDebt > 0.0 && !hasData) {
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = sellerId;
                                item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                item.detail = getString(R.string.debt_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                                item.idPrefix = "seller_";
                                item.iconPath = G.getCustomerDir();
                                item.targetClass = ActivityViewSeller.class;
                                item.idKey = "seller_id";
                                item.actionLabel = getString(R.string.user);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            } else {
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + sellerId);
                                row.cells.add(sellerName);
                                row.cells.add(G.getNumberFormat().format(totalDebt));
                                exportRows.add(row);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.seller_by_request);
                finish();
                return;
            }
            // Lists the input rows of one product taken from query. It has no export path and
            // always breaks at the end.
            case "mostInputProduct": {
                // Removes the "mostInputProduct@" prefix and parses the rest with
                // AppUtils.parseLongSafe. For example, "mostInputProduct@42" becomes product id
                // 42.
                long productId = AppUtils.parseLongSafe(query.replace("mostInputProduct@", ""));
                title = getString(R.string.most_input_product);
                // The query has no remove condition, so the in-loop remove check is the only
                // soft-delete filter. The product id is concatenated as a number.
                String inputQuery = "SELECT * FROM input where product_id = " + productId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(inputQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "input_date"));
                        long inputId = AppUtils.getLongColumn(cursor, "input_id");
                        double inputCount = AppUtils.getDoubleColumn(cursor, "input");
                        double buyPrice = AppUtils.getDoubleColumn(cursor, "buy_price");
                        // The product name is looked up again for every input row, even though the
                        // product stays the same across the loop.
                        String productName = ProductUtils.getProductName(productId);
                        // Only inputs with a positive quantity are listed, whatever their date.
                        if (inputCount > 0.0) {
                            // An in-range input is always listed. An out-of-range one is listed
                            // only while hasData is false. Neither branch sets code or date.
                            if (rangeStart <= dateNumber && endDate >= dateNumber) {
                                CostEntry item = new CostEntry();
                                item.id = inputId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                item.detail = getString(R.string.input_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(inputCount) + " " + ProductUtils.getUnit("" + productId));
                                item.subDetail = getString(R.string.input_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buyPrice) + " " + G.getCurrency());
                                item.idPrefix = "input_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewInput.class;
                                item.idKey = "input_id";
                                item.actionLabel = getString(R.string.ic_input);
                                costEntries.add(item);
                            } else if (!hasData) {
                                CostEntry item = new CostEntry();
                                item.id = inputId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                item.detail = getString(R.string.input_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(inputCount) + " " + ProductUtils.getUnit("" + productId));
                                item.subDetail = getString(R.string.input_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buyPrice) + " " + G.getCurrency());
                                item.idPrefix = "input_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewInput.class;
                                item.idKey = "input_id";
                                item.actionLabel = getString(R.string.ic_input);
                                costEntries.add(item);
                            }
                        }
                    }
                }
                cursor.close();
                break;
            }
            // Lists stock outputs with product, quantity, price and date. The export adds current
            // stock, info and the extra columns, and the display list is re-sorted by sortByTotal.
            case "output": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.output_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.output_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.numbers));
                    headerRow.cells.add(getString(R.string.unit));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    headerRow.cells.add(getString(R.string.current_inventory));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the output table's extra columns on the header row. Data rows
                    // below append one cell per entry in columns in the same order.
                    loadColumns("output", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.products_output);
                // Selects all ids above zero with no remove condition. The Java remove check below
                // is therefore the only soft-delete filter.
                String outputListQuery = "SELECT * FROM output where id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(outputListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        // With allProducts false, an output passes only if its product id is in
                        // excludedIds.
                        if (allProducts || excludedIds.contains(productId)) {
                            long outputId = AppUtils.getLongColumn(cursor, "output_id");
                            double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
                            double outputCount = AppUtils.getDoubleColumn(cursor, "output_count");
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "output_date"));
                            String productName = ProductUtils.getProductName(productId);
                            String outputDate = AppUtils.getStringColumn(cursor, "output_date");
                            String outputTime = AppUtils.getStringColumn(cursor, "output_time");
                            String unit = ProductUtils.getUnit("" + productId);
                            // Outputs of products that ProductUtils no longer has, and
                            // outputs with zero or negative quantity, are skipped before the range
                            // test.
                            if (!ProductUtils.hasProduct("" + productId) || !(outputCount > 0.0)) {
                                continue;
                            }
                            // Outside the window the output is skipped while hasData is true, and
                            // otherwise emitted in the current mode. Inside the window the code
                            // further down emits it with no hasData test.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (hasData) {
                                    continue;
                                }
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = outputId;
                                    item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                            + getString(R.string.output_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + ProductUtils.getUnit("" + productId));
                                    item.detail = getString(R.string.output_price) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.output_date) + " : " + AppUtils.boldHtml(outputTime + " - " + outputDate);
                                    item.idPrefix = "output_";
                                    item.iconPath = G.getInventoryDir();
                                    item.targetClass = ActivityViewOutput.class;
                                    item.idKey = "output_id";
                                    item.actionLabel = getString(R.string.ic_output);
                                    // Same date-then-time number as in the purchase reports, built
                                    // from output_date and output_time.
                                    item.code = AppUtils.parseDigitsLong(outputDate + outputTime);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + outputId);
                                row.cells.add(productName);
                                row.cells.add("" + AppUtils.formatDouble(sellPrice));
                                row.cells.add("" + outputCount);
                                row.cells.add("" + unit);
                                row.cells.add(outputDate);
                                row.cells.add(outputTime);
                                // Current stock comes from ProductUtils at the moment of
                                // export, not as of the output's date. Every output of one product
                                // therefore shows the same value.
                                row.cells.add("" + ProductUtils.getStock("" + productId));
                                row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                                for (ExtraColumn column : columns) {
                                    row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                }
                                exportRows.add(row);
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = outputId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                        + getString(R.string.output_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + unit);
                                item.detail = getString(R.string.output_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.output_date) + " : " + AppUtils.boldHtml(outputTime + " - " + outputDate);
                                item.idPrefix = "output_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewOutput.class;
                                item.idKey = "output_id";
                                item.actionLabel = getString(R.string.ic_output);
                                item.code = AppUtils.parseDigitsLong(outputDate + outputTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + outputId);
                            row.cells.add(productName);
                            row.cells.add("" + AppUtils.formatDouble(sellPrice));
                            row.cells.add("" + outputCount);
                            row.cells.add("" + unit);
                            row.cells.add(outputDate);
                            row.cells.add(outputTime);
                            row.cells.add("" + ProductUtils.getStock("" + productId));
                            row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                            for (ExtraColumn column : columns) {
                                row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                            }
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // List-mode entries are re-sorted with sortByTotal after the cursor closes.
                    // Exported rows keep the SQL id order.
                    Collections.sort(costEntries, (o1, o2) -> sortByTotal(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.ic_output);
                finish();
                return;
            }
            // Per-sale profit computed with FifoProfitCalculator. Product and customer filtering
            // use the static selections in ActivityReport rather than selectedIds and excludedIds.
            case "new_benefit": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.output_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.output_amount));
                    headerRow.cells.add(getString(R.string.unit));
                    headerRow.cells.add(getString(R.string.sell_price));
                    headerRow.cells.add(getString(R.string.benefit));
                    headerRow.cells.add(getString(R.string.customer_name));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.sell_benefit);
                Cursor cursor = G.getDatabase()
                        .rawQuery("SELECT * FROM output where id > 0 and remove = 0  order by product_id", null);
                while (cursor.moveToNext()) {
                    long productId = AppUtils.getLongColumn(cursor, "product_id");
                    if (ProductUtils.hasProduct("" + productId)) {
                        long outputId = AppUtils.getLongColumn(cursor, "output_id");
                        // The customer is resolved through the output's customer_buy_id. A result
                        // of 0 or less is treated as a sale without a known customer.
                        long customerId = CustomerBuyDao.getCustomerId(AppUtils.getLongColumn(cursor, "customer_buy_id"));
                        // Sales without a customer go on. Sales whose customer CustomerData no
                        // longer finds are dropped.
                        if (customerId <= 0L || CustomerData.customerExists("" + customerId)) {
                            String productName = ProductUtils.getProductName(productId);
                            String customerName = CustomerData.getCustomerName(customerId);
                            double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
                            double outputCount = AppUtils.getDoubleColumn(cursor, "output_count");
                            String unit = ProductUtils.getUnit("" + AppUtils.getLongColumn(cursor, "product_id"));
                            String outputDate = AppUtils.getStringColumn(cursor, "output_date");
                            String outputTime = AppUtils.getStringColumn(cursor, "output_time");
                            // A new calculator is created for each output.
                            // computeOutputProfit(outputId) gives that single output's profit, and
                            // a negative value means a loss.
                            FifoProfitCalculator calculator = new FifoProfitCalculator();
                            double benefit = calculator.computeOutputProfit(outputId);
                            // The date number comes from output_date via AppUtils.parseTimeLong,
                            // unlike the output report, which uses parseDigitsLong on the same
                            // column.
                            long dateNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "output_date"));
                            // With product filtering on, ActivityReport.selectedProductIds decides
                            // which products pass. If that list is null, every row is skipped.
                            if (!allProducts) {
                                ArrayList<Long> productIds = ActivityReport.selectedProductIds;
                                if (productIds == null || !productIds.contains(productId)) {
                                    continue;
                                }
                            }
                            // The customer filter applies only to sales with a positive customer
                            // id and uses ActivityReport.selectedCustomerIds. A null list again
                            // skips every such row.
                            if (customerId > 0L && !allCustomers) {
                                ArrayList<Long> customerIds = ActivityReport.selectedCustomerIds;
                                if (customerIds == null || !customerIds.contains(customerId)) {
                                    continue;
                                }
                            }
                            // With allCustomers false, sales whose customer id is exactly 0 are
                            // left out. With allCustomers true every remaining sale goes on to the
                            // range test.
                            if (allCustomers || customerId != 0L) {
                                if (rangeStart > dateNumber || endDate < dateNumber) {
                                    if (!hasData) {
                                        if (!exportToExcel) {
                                            CostEntry item = new CostEntry();
                                            item.id = outputId;
                                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                            item.detail = getString(R.string.output_price) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency()) + "  |  "
                                                    + getString(R.string.numbers) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + unit);
                                            item.subDetail = getString(R.string.output_benefit) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(benefit))
                                                    + " " + G.getCurrency();
                                            // A benefit that is not greater than or equal to zero
                                            // is shown with the output_lose label. Its absolute
                                            // value is styled through AppUtils.styleHtml.
                                            // Otherwise the value appears bold under
                                            // output_benefit.
                                            if (!(benefit >= 0.0)) {
                                                item.subDetail = getString(R.string.output_lose) + " : "
                                                        + AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(benefit)), true, true) + " " + G.getCurrency();
                                            } else {
                                                item.subDetail = getString(R.string.output_benefit) + " : "
                                                        + AppUtils.boldHtml(G.getNumberFormat().format(benefit)) + " " + G.getCurrency();
                                            }
                                            item.idPrefix = "fund_acc_";
                                            item.iconPath = G.getInventoryDir();
                                            item.targetClass = ActivityViewOutput.class;
                                            item.idKey = "output_id";
                                            item.actionLabel = getString(R.string.ic_output);
                                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                            costEntries.add(item);
                                        } else {
                                            ExcelRow row = new ExcelRow();
                                            row.cells.add("" + outputId);
                                            row.cells.add(productName);
                                            row.cells.add("" + outputCount);
                                            row.cells.add("" + unit);
                                            row.cells.add("" + sellPrice);
                                            // Export writes price, count and benefit as raw double
                                            // strings, without AppUtils.formatDouble, and adds the
                                            // customer name, date and time.
                                            row.cells.add("" + benefit);
                                            row.cells.add(customerName);
                                            row.cells.add(outputDate);
                                            row.cells.add(outputTime);
                                            exportRows.add(row);
                                        }
                                    }
                                } else {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = outputId;
                                        item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                        item.detail = getString(R.string.output_price) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency()) + "  |  "
                                                + getString(R.string.numbers) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + unit);
                                        item.subDetail = getString(R.string.output_benefit) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(benefit))
                                                + " " + G.getCurrency();
                                        if (!(benefit >= 0.0)) {
                                            item.subDetail = getString(R.string.output_lose) + " : "
                                                    + AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(benefit)), true, true) + " " + G.getCurrency();
                                        } else {
                                            item.subDetail = getString(R.string.output_benefit) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(benefit)) + " " + G.getCurrency();
                                        }
                                        item.idPrefix = "fund_acc_";
                                        item.iconPath = G.getInventoryDir();
                                        item.targetClass = ActivityViewOutput.class;
                                        item.idKey = "output_id";
                                        item.actionLabel = getString(R.string.ic_output);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + outputId);
                                        row.cells.add(productName);
                                        row.cells.add("" + outputCount);
                                        row.cells.add("" + unit);
                                        row.cells.add("" + sellPrice);
                                        row.cells.add("" + benefit);
                                        row.cells.add(customerName);
                                        row.cells.add(outputDate);
                                        row.cells.add(outputTime);
                                        exportRows.add(row);
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.sell_benefit);
                finish();
                return;
            }
            // Lists withdrawals from fund_acc records whose type is not
            // FundAccountHelper.ACCOUNT_TYPE, each with a reason taken from the links stored on
            // the withdrawal.
            case "withdrawal_from_fund": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.withdrawal_code));
                    headerRow.cells.add(getString(R.string.withdrawal_from_fund));
                    headerRow.cells.add(getString(R.string.widthrawal_amount));
                    headerRow.cells.add(getString(R.string.withdrawal_date_time));
                    headerRow.cells.add(getString(R.string.withdrawal_reson));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.withdrawals_from_funds);
                // Withdrawals with no positive fund_acc_id are excluded in SQL, so every row here
                // has a fund or account to name.
                String withdrawalFundQuery = "SELECT * FROM withdrawal where id > 0 AND fund_acc_id > 0 AND remove = 0  ORDER By id "
                        + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(withdrawalFundQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        // The range date is parsed from date_time with AppUtils.parseTimeLong, as
                        // in the deposit reports.
                        long dateNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                        long fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        if (FundAccountHelper.getType(fundAccId) != FundAccountHelper.ACCOUNT_TYPE) {
                            long withdrawalId = AppUtils.getLongColumn(cursor, "withdrawal_id");
                            double price = AppUtils.getDoubleColumn(cursor, "price");
                            long sellerPayId = AppUtils.getLongColumn(cursor, "seller_pay_id");
                            long sellerBuyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                            long costId = AppUtils.getLongColumn(cursor, "cost_id");
                            String dateTime = AppUtils.getStringColumn(cursor, "date_time");
                            String info = AppUtils.getStringColumn(cursor, "info");
                            String reason;
                            // The reason comes from the first positive link, checked in the order
                            // seller_buy_id, seller_pay_id, cost_id. With none of them set, the
                            // reason cell is empty.
                            if (sellerBuyId > 0L) {
                                reason = getString(R.string.buy_from_seller);
                            } else if (sellerPayId > 0L) {
                                reason = getString(R.string.pay_to_seller);
                            } else if (costId > 0L) {
                                reason = getString(R.string.pay_cost);
                            } else {
                                reason = "";
                            }
                            // An out-of-range withdrawal is emitted only while hasData is false.
                            // An in-range one always is. The two branches are otherwise identical.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (!hasData) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = withdrawalId;
                                        item.description = getString(R.string.withdrawal_from) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                        item.detail = getString(R.string.widthrawal_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.withdrawal_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                        item.idPrefix = "withdrawal_";
                                        item.iconPath = G.getFundDir();
                                        item.targetClass = ActivityViewWithdrawal.class;
                                        item.idKey = "withdrawal_id";
                                        item.actionLabel = getString(R.string.ic_withdrawal);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + withdrawalId);
                                        row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                        row.cells.add("" + AppUtils.formatDouble(price));
                                        row.cells.add("" + dateTime);
                                        row.cells.add("" + reason);
                                        row.cells.add("" + info);
                                        exportRows.add(row);
                                    }
                                }
                            } else {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = withdrawalId;
                                    item.description = getString(R.string.withdrawal_from) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                    item.detail = getString(R.string.widthrawal_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.withdrawal_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                    item.idPrefix = "withdrawal_";
                                    item.iconPath = G.getFundDir();
                                    item.targetClass = ActivityViewWithdrawal.class;
                                    item.idKey = "withdrawal_id";
                                    item.actionLabel = getString(R.string.ic_withdrawal);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + withdrawalId);
                                    row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                    row.cells.add("" + AppUtils.formatDouble(price));
                                    row.cells.add("" + dateTime);
                                    row.cells.add("" + reason);
                                    row.cells.add("" + info);
                                    exportRows.add(row);
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.withdrawals_from_funds);
                finish();
                return;
            }
            // Lists the purchases from one seller parsed out of query. It has no export path and
            // ends with break.
            case "seller_most_buy": {
                // Strips the "seller_most_buy@" prefix and parses the remaining text as the seller
                // id. Text that is not numeric is handled by parseLongSafe.
                long sellerId = AppUtils.parseLongSafe(query.replace("seller_most_buy@", ""));
                title = getString(R.string.seller_most_buy);
                // No remove condition appears in SQL, so the Java check inside the loop is the
                // only soft-delete filter.
                String sellerMostBuyQuery = "SELECT * FROM seller_buy where seller_id = " + sellerId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerMostBuyQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                        double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                        // The seller's name is looked up again for every purchase row.
                        String sellerName = SellerDb.getSellerName(sellerId);
                        // An out-of-range purchase is added only while hasData is false. In-range
                        // purchases are always added, and neither branch sets code or date.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (!hasData) {
                                CostEntry item = new CostEntry();
                                item.id = buyId;
                                item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                item.detail = getString(R.string.buy_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                // The date line shows time then date, read straight from the
                                // cursor rather than from stored locals.
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor,
                                        "seller_buy_time") + " - " + AppUtils.getStringColumn(cursor, "seller_buy_date"));
                                item.idPrefix = "seller_buy_";
                                item.iconPath = G.getSellerDir();
                                item.targetClass = ActivityViewSellerBuy.class;
                                item.idKey = "seller_buy_id";
                                item.actionLabel = getString(R.string.full_cart);
                                costEntries.add(item);
                            }
                        } else {
                            CostEntry item = new CostEntry();
                            item.id = buyId;
                            item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                            item.detail = getString(R.string.buy_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "seller_buy_time")
                                    + " - " + AppUtils.getStringColumn(cursor, "seller_buy_date"));
                            item.idPrefix = "seller_buy_";
                            item.iconPath = G.getSellerDir();
                            item.targetClass = ActivityViewSellerBuy.class;
                            item.idKey = "seller_buy_id";
                            item.actionLabel = getString(R.string.full_cart);
                            costEntries.add(item);
                        }
                    }
                }
                cursor.close();
                break;
            }
            // Lists the payments made to one seller parsed out of query. It has no export path.
            case "seller_most_pay": {
                // Strips the "seller_pay@"-style key prefix "seller_most_pay@" and parses the id
                // that remains.
                long sellerId = AppUtils.parseLongSafe(query.replace("seller_most_pay@", ""));
                title = getString(R.string.seller_most_pay);
                String sellerMostPayQuery = "SELECT * FROM seller_pay where seller_id = " + sellerId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerMostPayQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long payId = AppUtils.getLongColumn(cursor, "seller_pay_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_pay_date"));
                        double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                        String sellerName = SellerDb.getSellerName(sellerId);
                        // An out-of-range payment is added only while hasData is false. Only that
                        // branch records last_edit_date; the in-range branch leaves date at 0.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (!hasData) {
                                CostEntry item = new CostEntry();
                                item.id = payId;
                                item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                item.detail = getString(R.string.pay_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor,
                                        "seller_pay_time") + " - " + AppUtils.getStringColumn(cursor, "seller_pay_date"));
                                item.idPrefix = "seller_pay_";
                                item.iconPath = G.getSellerDir();
                                item.targetClass = ActivityViewSellerPay.class;
                                item.idKey = "seller_pay_id";
                                item.actionLabel = getString(R.string.bank_card);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            }
                        } else {
                            CostEntry item = new CostEntry();
                            item.id = payId;
                            item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                            item.detail = getString(R.string.pay_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "seller_pay_time")
                                    + " - " + AppUtils.getStringColumn(cursor, "seller_pay_date"));
                            item.idPrefix = "seller_pay_";
                            item.iconPath = G.getSellerDir();
                            item.targetClass = ActivityViewSellerPay.class;
                            item.idKey = "seller_pay_id";
                            item.actionLabel = getString(R.string.bank_card);
                            costEntries.add(item);
                        }
                    }
                }
                cursor.close();
                break;
            }
            // Iterates the ids returned by ProductUtils.getExpiringProductIds instead of a
            // cursor. Each field comes from a separate repository call per product.
            case "product_by_expire_soon": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory));
                    headerRow.cells.add(getString(R.string.count_unit));
                    headerRow.cells.add(getString(R.string.expire_date));
                    headerRow.cells.add(getString(R.string.buy_price));
                    headerRow.cells.add(getString(R.string.sell_price));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.product_by_expire_soon);
                ArrayList<Long> expiringIds = ProductUtils.getExpiringProductIds();
                // Fallback unit label for products with an empty unit, fetched once before the
                // loop.
                String defaultUnit = getString(R.string.unit);
                for (long productId : expiringIds) {
                    String productName = ProductUtils.getProductName(productId);
                    String productCode = ProductUtils.getProductCode(productId);
                    String expireDate = ProductUtils.getExpiryDate(productId);
                    double buyPrice = ProductUtils.getBuyPrice("" + productId);
                    double sellPrice = ProductUtils.getSellPrice("" + productId);
                    double stock = ProductUtils.getStock("" + productId);
                    String info = ProductUtils.getProductInfo(productId);
                    String unit = ProductUtils.getUnit("" + productId);
                    // There is no date test here. While hasData is true every product is skipped,
                    // and the export holds only the header.
                    if (!hasData) {
                        if (!exportToExcel) {
                            // The default unit is substituted only in list mode. Exported rows
                            // keep the stored unit, even when it is empty.
                            if (unit.length() < 1) {
                                unit = defaultUnit;
                            }
                            CostEntry item = new CostEntry();
                            item.id = productId;
                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                            item.detail = getString(R.string.expire_date) + " : " + AppUtils.boldHtml(expireDate);
                            item.subDetail = getString(R.string.inventory) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(stock) + " " + unit);
                            item.idPrefix = "product_";
                            item.iconPath = G.getInventoryDir();
                            item.targetClass = ActivityViewProduct.class;
                            item.idKey = "product_id";
                            item.actionLabel = getString(R.string.box);
                            costEntries.add(item);
                        } else {
                            ExcelRow row = new ExcelRow();
                            row.cells.add(productCode);
                            row.cells.add(productName);
                            row.cells.add("" + stock);
                            row.cells.add("" + unit);
                            row.cells.add(expireDate);
                            row.cells.add("" + buyPrice);
                            row.cells.add("" + sellPrice);
                            row.cells.add(info);
                            exportRows.add(row);
                        }
                    }
                }
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.product_by_expire_soon);
                finish();
                return;
            }
            // Lists the products returned by ProductUtils.getLowInventoryProductIds, which
            // decides what counts as low stock. The loop only formats each product for display or
            // export.
            case "product_by_low_inventory": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory));
                    headerRow.cells.add(getString(R.string.count_unit));
                    headerRow.cells.add(getString(R.string.buy_price));
                    headerRow.cells.add(getString(R.string.sell_price));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.products_by_low_inventory);
                ArrayList<Long> lowStockIds = ProductUtils.getLowInventoryProductIds();
                String defaultUnit = getString(R.string.unit);
                for (long productId : lowStockIds) {
                    String productName = ProductUtils.getProductName(productId);
                    String productCode = ProductUtils.getProductCode(productId);
                    double buyPrice = ProductUtils.getBuyPrice("" + productId);
                    double sellPrice = ProductUtils.getSellPrice("" + productId);
                    double stock = ProductUtils.getStock("" + productId);
                    String info = ProductUtils.getProductInfo(productId);
                    String unit = ProductUtils.getUnit("" + productId);
                    // As in the expiry report, a true hasData skips every product, because no date
                    // applies.
                    if (!hasData) {
                        if (!exportToExcel) {
                            // Empty units fall back to the generic unit label on screen only. The
                            // export cell keeps the stored value.
                            if (unit.length() < 1) {
                                unit = defaultUnit;
                            }
                            CostEntry item = new CostEntry();
                            item.id = productId;
                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                            item.detail = getString(R.string.inventory) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(stock) + " " + unit);
                            item.idPrefix = "product_";
                            item.iconPath = G.getInventoryDir();
                            item.targetClass = ActivityViewProduct.class;
                            item.idKey = "product_id";
                            item.actionLabel = getString(R.string.box);
                            costEntries.add(item);
                        } else {
                            ExcelRow row = new ExcelRow();
                            row.cells.add(productCode);
                            row.cells.add(productName);
                            row.cells.add("" + stock);
                            row.cells.add("" + unit);
                            row.cells.add("" + buyPrice);
                            row.cells.add("" + sellPrice);
                            row.cells.add(info);
                            exportRows.add(row);
                        }
                    }
                }
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.products_by_low_inventory);
                finish();
                return;
            }
            // Lists funds of FundAccountHelper.FUND_TYPE, optionally only those inserted within
            // fromMillis..newToDate. There is no date-number or hasData test.
            case "fund_list": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.fund_code));
                    headerRow.cells.add(getString(R.string.fund_name));
                    headerRow.cells.add(getString(R.string.all_deposits));
                    headerRow.cells.add(getString(R.string.all_withdrawals));
                    headerRow.cells.add(getString(R.string.inventory));
                    exportRows.add(headerRow);
                }
                String fundListQuery;
                // Either bound at zero or below selects every fund. Otherwise in5ert_date must lie
                // between the two bounds, and the title changes to new_funds.
                if (fromMillis <= 0L || newToDate <= 0L) {
                    title = getString(R.string.funds);
                    fundListQuery = "SELECT * FROM fund_acc where remove = 0 AND id > 0 AND type = " + FundAccountHelper.FUND_TYPE;
                } else {
                    title = getString(R.string.new_funds);
                    fundListQuery = "SELECT * FROM fund_acc where remove = 0 AND id > 0 AND type = " + FundAccountHelper.FUND_TYPE
                            + " AND in5ert_date between " + fromMillis + " AND " + newToDate;
                }
                Cursor cursor = G.getDatabase().rawQuery(fundListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long fundId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        String fundName = AppUtils.getStringColumn(cursor, "name");
                        double deposits = AppUtils.getDoubleColumn(cursor, "deposit");
                        double withdrawals = AppUtils.getDoubleColumn(cursor, "withdrawal");
                        // Balance is total deposits minus total withdrawals from the fund row. For
                        // example, 8000 - 4500 = 3500.
                        double balance = AppUtils.addDecimals(deposits, -withdrawals);
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = fundId;
                            item.description = getString(R.string.fund_name) + " : " + AppUtils.boldHtml(fundName);
                            item.detail = getString(R.string.fund_balance) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(balance) + " " + G.getCurrency());
                            item.idPrefix = "fund_acc_";
                            item.iconPath = G.getFundDir();
                            item.targetClass = ActivityViewFund.class;
                            item.idKey = "fund_acc_id";
                            item.actionLabel = getString(R.string.box);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                        } else {
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + fundId);
                            row.cells.add(fundName);
                            row.cells.add("" + AppUtils.formatDouble(deposits));
                            row.cells.add("" + AppUtils.formatDouble(withdrawals));
                            row.cells.add("" + AppUtils.formatDouble(balance));
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.funds);
                finish();
                return;
            }
            // Reports each cost record's amount through addCostRow, either in full or prorated by
            // days. The amount passed depends on hasData and on how the cost's period relates to
            // today or to the report window.
            case "costs": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.cost_title));
                    headerRow.cells.add(getString(R.string.amount));
                    headerRow.cells.add(getString(R.string.from_date));
                    headerRow.cells.add(getString(R.string.to_date));
                    headerRow.cells.add(getString(R.string.save_date));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.cost);
                // Selects only the columns used below, so last_edit_date is not available. remove
                // = 0 is the only soft-delete filter.
                Cursor cursor = G.getDatabase()
                        .rawQuery("SELECT cost_id , name , price , from_date , to_date , add_date , info FROM cost where remove = 0 AND id > 0",
                        null);
                while (cursor.moveToNext()) {
                    long costId = AppUtils.getLongColumn(cursor, "cost_id");
                    double price = AppUtils.getDoubleColumn(cursor, "price");
                    String costName = AppUtils.getStringColumn(cursor, "name");
                    String fromDate = AppUtils.getStringColumn(cursor, "from_date");
                    String toDate = AppUtils.getStringColumn(cursor, "to_date");
                    String addedDate = AppUtils.getStringColumn(cursor, "add_date");
                    String info = AppUtils.getStringColumn(cursor, "info");
                    // from_date and to_date become date numbers. A value below 2 in either is
                    // treated as having no period.
                    long fromNumber = AppUtils.parseDigitsLong(fromDate);
                    long toNumber = AppUtils.parseDigitsLong(toDate);
                    // With hasData false, the cost share is measured up to today. With hasData
                    // true, it is measured against rangeStart..endDate.
                    if (!hasData) {
                        // costs are spread by day up to today
                        if (fromNumber < 2L || toNumber < 2L) {
                            // A cost without a usable period is reported at its full price,
                            // whatever today's date.
                            addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                        } else {
                            // today comes from AppUtils.getPersianDateNumber. It is compared with
                            // the period bounds as plain numbers, so all three must share one
                            // format.
                            long today = AppUtils.getPersianDateNumber();
                            // A period that starts after today contributes nothing yet, and the
                            // cost is left out.
                            if (fromNumber > today) {
                                continue;
                            }
                            // A period starting today contributes one day's share, the price
                            // divided by the period's length in days. For example, 3000 over a
                            // 30-day period gives 100.
                            if (fromNumber == today) {
                                // daysBetweenPersianDates plus one counts both ends of the period.
                                // The result is held in a double so the division is not truncated.
                                double daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                addCostRow(costId, costName, price / daysCount, fromDate, toDate, addedDate, info);
                            } else if (fromNumber >= today || toNumber <= today) {
                                if (fromNumber < today && toNumber <= today) {
                                    addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                                }
                            } else {
                                // The period is still running. It is charged passedDays * price /
                                // daysCount, where passedDays is the number of days from
                                // fromNumber to today. For example, 10 passed days over 30
                                // days at 3000 gives 1000.
                                long daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                double passedDays = AppUtils.daysBetweenPersianDates(fromNumber, today);
                                addCostRow(costId, costName, passedDays * price / daysCount, fromDate, toDate, addedDate, info);
                            }
                        }
                    } else if (fromNumber < 2L || toNumber < 2L) {
                        // no cost period; the save date decides
                        long addedNumber = AppUtils.parseLongBeforeDash(AppUtils.getStringColumn(cursor, "add_date"));
                        // Without a period, the save date decides. It is parsed with
                        // AppUtils.parseLongBeforeDash, and the full price counts only when that date
                        // lies within rangeStart..endDate inclusive.
                        if (rangeStart <= addedNumber && endDate >= addedNumber) {
                            addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                        }
                    } else {
                        // the share of the cost period that falls inside the report range
                        long start = rangeStart;
                        // Local copies of the window bounds used by the case analysis below. The
                        // day counts further on still read rangeStart and endDate directly.
                        long end = endDate;
                        // A one-day window that sits exactly on the period's first day skips this
                        // block. It reaches the final else, which reports one day's share.
                        if (start != end || start > fromNumber || end < fromNumber) {
                            // A one-day period (fromNumber equals toNumber) that falls inside the
                            // window reaches the else below and takes its full price.
                            if (fromNumber != toNumber || start > fromNumber || end < fromNumber) {
                                // When the period and the window do not overlap, nothing is
                                // reported for this cost.
                                if (fromNumber > end || toNumber < start) {
                                    continue;
                                }
                                // When the window ends exactly on the period's first day, the else
                                // below charges a single day's share: price divided by the
                                // period's length in days.
                                if (fromNumber != end) {
                                    // A window that starts on or before the period start but ends
                                    // before the period end falls to the else below. It is charged
                                    // the days from fromNumber to endDate, inclusive.
                                    if (start > fromNumber || end >= toNumber) {
                                        // A window that starts no later than the period and ends
                                        // no earlier than it covers the whole period. The else
                                        // below reports the full price.
                                        if (start > fromNumber || end < toNumber) {
                                            // A window exactly equal to the period also reports
                                            // the full price, through the else below.
                                            if (start != fromNumber || end != toNumber) {
                                                // A window that starts after the period start and
                                                // ends on or after the period end falls to the else
                                                // below. It is charged the days from rangeStart to
                                                // toNumber, inclusive.
                                                if (start < fromNumber || end < toNumber) {
                                                    // Only a window lying wholly inside the period
                                                    // reaches this prorated case. Any other combination
                                                    // adds nothing.
                                                    if (start >= fromNumber && end <= toNumber) {
                                                        // The period length counts both ends, the same way
                                                        // as in the other prorated branches.
                                                        long daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                                        // The charged days run from rangeStart to endDate, inclusive. For
                                                        // example, 10 of 30 days at 3000 gives 1000.
                                                        double effectiveDays = AppUtils.daysBetweenPersianDates(rangeStart, endDate) + 1L;
                                                        addCostRow(costId, costName, effectiveDays * price / daysCount, fromDate, toDate, addedDate, info);
                                                    }
                                                } else {
                                                    long daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                                    // The charged days run from the window start to the
                                                    // period end, inclusive. For example, 6 of 30 days
                                                    // at 3000 gives 600.
                                                    double effectiveDays = AppUtils.daysBetweenPersianDates(rangeStart, toNumber) + 1L;
                                                    addCostRow(costId, costName, effectiveDays * price / daysCount, fromDate, toDate, addedDate, info);
                                                }
                                            } else {
                                                addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                                            }
                                        } else {
                                            addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                                        }
                                    } else {
                                        long daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                        // The charged days run from the period start to the window
                                        // end, inclusive. For example, 5 of 30 days at 3000 gives
                                        // 500.
                                        double effectiveDays = AppUtils.daysBetweenPersianDates(fromNumber, endDate) + 1L;
                                        addCostRow(costId, costName, effectiveDays * price / daysCount, fromDate, toDate, addedDate, info);
                                    }
                                } else {
                                    double daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                                    // One day's share of the price, matching the case where the
                                    // window ends on the period's first day.
                                    addCostRow(costId, costName, price / daysCount, fromDate, toDate, addedDate, info);
                                }
                            } else {
                                addCostRow(costId, costName, price, fromDate, toDate, addedDate, info);
                            }
                        } else {
                            double daysCount = AppUtils.daysBetweenPersianDates(fromNumber, toNumber) + 1L;
                            addCostRow(costId, costName, price / daysCount, fromDate, toDate, addedDate, info);
                        }
                    }
                }
                // Unlike the other list reports, costs are not sorted. In list mode costEntries
                // keeps whatever addCostRow appended.
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.cost);
                finish();
                return;
            }
            // Lists stock inputs with product, quantity, buy price and date. The export adds
            // current stock, info and the extra columns, and the display list is re-sorted by
            // sortByAmount.
            case "input": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.input_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.buy_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.numbers));
                    headerRow.cells.add(getString(R.string.unit));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    headerRow.cells.add(getString(R.string.current_inventory));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the input table's extra columns on the header row. Data rows
                    // append one cell per entry in columns in the same order.
                    loadColumns("input", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.products_input);
                // There is no remove condition in SQL, so the Java remove check that follows is
                // the only soft-delete filter for inputs.
                String inputListQuery = "SELECT * FROM input where id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(inputListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        // When allProducts is false, only inputs of products listed in excludedIds
                        // continue.
                        if (allProducts || excludedIds.contains(productId)) {
                            long inputId = AppUtils.getLongColumn(cursor, "input_id");
                            double inputCount = AppUtils.getDoubleColumn(cursor, "input");
                            double buyPrice = AppUtils.getDoubleColumn(cursor, "buy_price");
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "input_date"));
                            String productName = ProductUtils.getProductName(productId);
                            String inputDate = AppUtils.getStringColumn(cursor, "input_date");
                            String inputTime = AppUtils.getStringColumn(cursor, "input_time");
                            String unit = ProductUtils.getUnit("" + productId);
                            // Inputs of products that ProductUtils no longer has, and inputs
                            // with zero or negative quantity, are skipped before the range test.
                            if (!ProductUtils.hasProduct("" + productId) || !(inputCount > 0.0)) {
                                continue;
                            }
                            // An out-of-range input is skipped while hasData is true and otherwise
                            // emitted. In-range inputs are always emitted.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (hasData) {
                                    continue;
                                }
                                // The export row carries current stock from ProductUtils at
                                // export time, then info and the extra columns.
                                if (exportToExcel) {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + inputId);
                                    row.cells.add(productName);
                                    row.cells.add("" + AppUtils.formatDouble(buyPrice));
                                    row.cells.add("" + inputCount);
                                    row.cells.add("" + unit);
                                    row.cells.add(inputDate);
                                    row.cells.add(inputTime);
                                    row.cells.add("" + ProductUtils.getStock("" + productId));
                                    row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                                    for (ExtraColumn column : columns) {
                                        row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                    }
                                    exportRows.add(row);
                                    continue;
                                }
                                CostEntry item = new CostEntry();
                                item.id = inputId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                        + getString(R.string.input_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(inputCount) + " " + ProductUtils.getUnit("" + productId));
                                item.detail = getString(R.string.input_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buyPrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.input_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "input_time") + " - "
                                        + AppUtils.getStringColumn(cursor, "input_date"));
                                item.idPrefix = "input_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewInput.class;
                                item.idKey = "input_id";
                                item.actionLabel = getString(R.string.ic_input);
                                // The date-then-time number built from input_date and input_time,
                                // as in the output report.
                                item.code = AppUtils.parseDigitsLong(inputDate + inputTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            } else {
                                if (exportToExcel) {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + inputId);
                                    row.cells.add(productName);
                                    row.cells.add("" + AppUtils.formatDouble(buyPrice));
                                    row.cells.add("" + inputCount);
                                    row.cells.add("" + unit);
                                    row.cells.add(inputDate);
                                    row.cells.add(inputTime);
                                    row.cells.add("" + ProductUtils.getStock("" + productId));
                                    row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                                    for (ExtraColumn column : columns) {
                                        row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                    }
                                    exportRows.add(row);
                                    continue;
                                }
                                CostEntry item = new CostEntry();
                                item.id = inputId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                        + getString(R.string.input_amount) + " :  "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(inputCount) + " " + unit);
                                item.detail = getString(R.string.input_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buyPrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.input_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "input_time")
                                        + " - " + AppUtils.getStringColumn(cursor, "input_date"));
                                item.idPrefix = "input_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewInput.class;
                                item.idKey = "input_id";
                                item.actionLabel = getString(R.string.ic_input);
                                item.code = AppUtils.parseDigitsLong(inputDate + inputTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // List-mode entries are re-sorted with sortByAmount. The spreadsheet keeps the
                    // query's id order.
                    Collections.sort(costEntries, (o1, o2) -> sortByAmount(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.ic_input);
                finish();
                return;
            }
            // Values the stock of each product with FifoProfitCalculator.computeProductProfit.
            // Product filtering follows ActivityReport.productsCheck rather than allProducts.
            case "new_all_fund": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory_fund_buy_price));
                    exportRows.add(headerRow);
                }
                // When ActivityReport.productsCheck is missing, every product counts as selected.
                // Otherwise its checked state decides whether the selection list applies.
                CompoundButton productsCheck = ActivityReport.productsCheck;
                boolean allChecked;
                if (productsCheck == null) {
                    allChecked = true;
                } else {
                    allChecked = productsCheck.isChecked();
                }
                title = getString(R.string.inventory_fund_buy_price);
                Cursor cursor = G.getDatabase()
                        .rawQuery("SELECT product_id,name,product_code FROM product where remove = 0 ", null);
                // One calculator serves every product in this report, whereas new_benefit creates
                // a new one for each output.
                FifoProfitCalculator calculator = new FifoProfitCalculator();
                while (cursor.moveToNext()) {
                    long productId = AppUtils.getLongColumn(cursor, "product_id");
                    if (ProductUtils.hasProduct("" + productId)) {
                        if (!allChecked) {
                            ArrayList<Long> productIds = ActivityReport.selectedProductIds;
                            // While filtering, a null ActivityReport.selectedProductIds skips
                            // every product.
                            if (productIds == null || !productIds.contains(productId)) {
                                continue;
                            }
                        }
                        String productName = AppUtils.getStringColumn(cursor, "name");
                        String productCode = AppUtils.getStringColumn(cursor, "product_code");
                        double totalValue = calculator.computeProductProfit(productId);
                        // While hasData is true every product is skipped and the export holds only
                        // its header.
                        if (!hasData) {
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = productId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                item.detail = getString(R.string.product_code) + " : " + AppUtils.boldHtml(productCode);
                                item.subDetail = getString(R.string.inventory_fund) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(totalValue) + " " + G.getCurrency());
                                item.idPrefix = "product_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewProduct.class;
                                item.idKey = "product_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            } else {
                                ExcelRow row = new ExcelRow();
                                row.cells.add(productCode);
                                row.cells.add(productName);
                                row.cells.add("" + totalValue);
                                exportRows.add(row);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.inventory_fund_buy_price);
                finish();
                return;
            }
            // Lists purchases from sellers with amount, date and shopping list. The export adds
            // paid amount, discount and the extra columns, and the display list is re-sorted by
            // sortBySellerBuy.
            case "seller_buy": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.payed_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.off) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    // Registers the seller_buy table's extra columns on the header row, so each
                    // data row can append matching cells.
                    loadColumns("seller_buy", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.seller_buy_list);
                String sellerBuyListQuery = "SELECT * FROM seller_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerBuyListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                        double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        String buyDate = AppUtils.getStringColumn(cursor, "seller_buy_date");
                        String buyTime = AppUtils.getStringColumn(cursor, "seller_buy_time");
                        // The stored shopping list is reformatted with AppUtils.formatNumbersList,
                        // once for both the display text and the export cell.
                        String shoppingList = AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "seller_shoping_list"));
                        String sellerName = SellerDb.getSellerName(sellerId);
                        // Purchases whose seller SellerDb no longer finds, and purchases whose
                        // total is not positive, are dropped before the range test.
                        if (SellerDb.sellerExists("" + sellerId) && buySum > 0.0) {
                            // An in-range purchase is always emitted. An out-of-range one is
                            // emitted below only while hasData is false.
                            if (rangeStart <= dateNumber && endDate >= dateNumber) {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = buyId;
                                    item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                    item.detail = getString(R.string.buy_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                    // The shopping list is attached as extraText only when it has
                                    // content, with the buy_list label on its own line.
                                    if (shoppingList != null && shoppingList.length() > 0) {
                                        item.extraText = getString(R.string.buy_list) + " : \n" + shoppingList;
                                    }
                                    item.idPrefix = "seller_";
                                    item.iconPath = G.getSellerDir();
                                    item.targetClass = ActivityViewSellerBuy.class;
                                    item.idKey = "seller_buy_id";
                                    item.actionLabel = getString(R.string.full_cart);
                                    item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                // The export reads the id, amounts, date and time straight from
                                // the cursor columns rather than from the locals above.
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_id"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                                row.cells.add(shoppingList);
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_time"));
                                for (ExtraColumn column : columns) {
                                    row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                }
                                exportRows.add(row);
                                continue;
                            }
                            if (!hasData) {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = buyId;
                                    item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                    item.detail = getString(R.string.buy_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                    if (shoppingList != null && shoppingList.length() > 0) {
                                        item.extraText = getString(R.string.buy_list) + " : \n" + shoppingList;
                                    }
                                    item.idPrefix = "seller_";
                                    item.iconPath = G.getSellerDir();
                                    item.targetClass = ActivityViewSellerBuy.class;
                                    item.idKey = "seller_buy_id";
                                    item.actionLabel = getString(R.string.full_cart);
                                    item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_id"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                                row.cells.add(shoppingList);
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_time"));
                                for (ExtraColumn column : columns) {
                                    row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                }
                                exportRows.add(row);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // List-mode entries are re-sorted with sortBySellerBuy once the cursor is
                    // closed.
                    Collections.sort(costEntries, (o1, o2) -> sortBySellerBuy(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.sellers_buy);
                finish();
                return;
            }
            // Lists seller purchases that carry a discount, showing the discount amount. The
            // display list is re-sorted by sortByRank, and the export has no extra columns.
            case "seller_off": {
                title = getString(R.string.seller_off_list);
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.payed_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.off) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    exportRows.add(headerRow);
                }
                String sellerOffQuery = "SELECT * FROM seller_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerOffQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                        double offSum = AppUtils.getDoubleColumn(cursor, "offs");
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        String buyDate = AppUtils.getStringColumn(cursor, "seller_buy_date");
                        String buyTime = AppUtils.getStringColumn(cursor, "seller_buy_time");
                        String sellerName = SellerDb.getSellerName(sellerId);
                        // Purchases from sellers SellerDb no longer finds, and purchases whose
                        // offs total is not positive, are skipped.
                        if (!SellerDb.sellerExists("" + sellerId) || !(offSum > 0.0)) {
                            continue;
                        }
                        // An out-of-range purchase is dropped while hasData is true and otherwise
                        // emitted. In-range purchases are always emitted.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (hasData) {
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = buyId;
                                item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                item.detail = getString(R.string.off_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(offSum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                item.idPrefix = "seller_buy_";
                                item.iconPath = G.getSellerDir();
                                item.targetClass = ActivityViewSellerBuy.class;
                                item.idKey = "seller_buy_id";
                                item.actionLabel = getString(R.string.ic_off);
                                item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_id"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                            // The shopping list is formatted with AppUtils.formatNumbersList here,
                            // directly from the cursor.
                            row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "seller_shoping_list")));
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_time"));
                            exportRows.add(row);
                            continue;
                        }
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = buyId;
                            item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                            item.detail = getString(R.string.off_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(offSum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                            item.idPrefix = "seller_buy_";
                            item.iconPath = G.getSellerDir();
                            item.targetClass = ActivityViewSellerBuy.class;
                            item.idKey = "seller_buy_id";
                            item.actionLabel = getString(R.string.ic_off);
                            item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            continue;
                        }
                        ExcelRow row = new ExcelRow();
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_id"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                        row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "seller_shoping_list")));
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_buy_time"));
                        exportRows.add(row);
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByRank.
                    Collections.sort(costEntries, (o1, o2) -> sortByRank(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.seller_off);
                finish();
                return;
            }
            // Merges two sources into one list: seller_pay rows first, then cheques of known
            // sellers that are not rejected and not zero. Both kinds share costEntries or
            // exportRows, and the display list is re-sorted at the end.
            case "seller_pay": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.pay_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.pay_amount2) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.pay_method));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the seller_pay table's extra columns on the header row. Cheque
                    // rows added later do not append them.
                    loadColumns("seller_pay", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.seller_pay_list);
                String sellerPayQuery = "SELECT * FROM seller_pay where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerPayQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long payId = AppUtils.getLongColumn(cursor, "seller_pay_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_pay_date"));
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                        String payDate = AppUtils.getStringColumn(cursor, "seller_pay_date");
                        String payTime = AppUtils.getStringColumn(cursor, "seller_pay_time");
                        String sellerName = SellerDb.getSellerName(sellerId);
                        // Payments to sellers SellerDb no longer finds, and payments that are not
                        // positive, are skipped.
                        if (!SellerDb.sellerExists("" + sellerId) || !(paySum > 0.0)) {
                            continue;
                        }
                        // An out-of-range payment is dropped while hasData is true. An in-range
                        // one is always emitted, and only the out-of-range entry records
                        // last_edit_date.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (hasData) {
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = payId;
                                item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                item.detail = getString(R.string.pay_amount2) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(payTime + " - " + payDate);
                                item.idPrefix = "seller_pay_";
                                item.iconPath = G.getSellerDir();
                                item.targetClass = ActivityViewSellerPay.class;
                                item.idKey = "seller_pay_id";
                                item.actionLabel = getString(R.string.bank_card);
                                item.code = AppUtils.parseDigitsLong(payDate + payTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_id"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "method"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_time"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                            for (ExtraColumn column : columns) {
                                row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                            }
                            exportRows.add(row);
                            continue;
                        }
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = payId;
                            item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                            item.detail = getString(R.string.pay_amount2) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(payTime + " - " + payDate);
                            item.idPrefix = "seller_pay_";
                            item.iconPath = G.getSellerDir();
                            item.targetClass = ActivityViewSellerPay.class;
                            item.idKey = "seller_pay_id";
                            item.actionLabel = getString(R.string.bank_card);
                            item.code = AppUtils.parseDigitsLong(payDate + payTime);
                            costEntries.add(item);
                            continue;
                        }
                        ExcelRow row = new ExcelRow();
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_id"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "method"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_date"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_pay_time"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                        for (ExtraColumn column : columns) {
                            row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                        }
                        exportRows.add(row);
                    }
                }
                cursor.close();
                // Second pass, over the cheque table. It has no type condition and no seller
                // selection. A cheque is kept only if its seller_id resolves to a known seller.
                String sellerChequeQuery = "SELECT * FROM cheque where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor chequeCursor = G.getDatabase().rawQuery(sellerChequeQuery, null);
                while (chequeCursor.moveToNext()) {
                    if (AppUtils.getIntColumn(chequeCursor, "remove") != 1) {
                        double chequePrice = AppUtils.getDoubleColumn(chequeCursor, "cheque_price");
                        int chequeStatus = AppUtils.getIntColumn(chequeCursor, "is_passed");
                        // Cheques with status 3, zero-priced cheques and cheques without a known
                        // seller are left out.
                        if (SellerDb.sellerExists("" + AppUtils.getLongColumn(chequeCursor, "seller_id")) && chequeStatus != 3 && chequePrice != 0.0) {
                            long chequeId = AppUtils.getLongColumn(chequeCursor, "cheque_id");
                            String receivedDate = AppUtils.getStringColumn(chequeCursor, "received_date");
                            // received_date is split on '-'. The first part gives the date number
                            // for the range test, and the second fills the hour cell in the
                            // export. The stored value must therefore contain at least one '-'.
                            String[] parts = receivedDate.split("-");
                            long dateNumber = AppUtils.parseDigitsLong(parts[0]);
                            long chequeCode = AppUtils.getLongColumn(chequeCursor, "cheque_id");
                            String receiverName = AppUtils.getStringColumn(chequeCursor, "receiver_name");
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (hasData) {
                                    continue;
                                }
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = chequeId;
                                    item.description = getString(R.string.cheque_reciver_name) + " : " + AppUtils.boldHtml(receiverName);
                                    item.detail = getString(R.string.pay_amount2) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(receivedDate);
                                    item.idPrefix = "cheque_";
                                    item.iconPath = G.getChequeDir();
                                    item.targetClass = ActivityViewCheque.class;
                                    item.idKey = "cheque_id";
                                    item.actionLabel = getString(R.string.bank_card);
                                    // The cheque's code number is parsed from the whole
                                    // received_date string, not only its first part.
                                    item.code = AppUtils.parseDigitsLong(receivedDate);
                                    item.date = AppUtils.getLongColumn(chequeCursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + chequeCode);
                                row.cells.add(receiverName);
                                row.cells.add("" + chequePrice);
                                // In the export, a cheque shows its due date, prefixed with the
                                // cheque_to_date label, in the column that payments use for their
                                // method.
                                row.cells.add(getString(R.string.cheque_to_date) + " : " + AppUtils.getStringColumn(chequeCursor, "due_date"));
                                row.cells.add(parts[0]);
                                row.cells.add(parts[1]);
                                row.cells.add(AppUtils.getStringColumn(chequeCursor, "info"));
                                exportRows.add(row);
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = chequeId;
                                item.description = getString(R.string.cheque_reciver_name) + " : " + AppUtils.boldHtml(receiverName);
                                item.detail = getString(R.string.pay_amount2) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(receivedDate);
                                item.idPrefix = "cheque_";
                                item.iconPath = G.getChequeDir();
                                item.targetClass = ActivityViewCheque.class;
                                item.idKey = "cheque_id";
                                item.actionLabel = getString(R.string.bank_card);
                                item.code = AppUtils.parseDigitsLong(receivedDate);
                                item.date = AppUtils.getLongColumn(chequeCursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + chequeCode);
                            row.cells.add(receiverName);
                            row.cells.add("" + chequePrice);
                            row.cells.add(getString(R.string.cheque_to_date) + " : " + AppUtils.getStringColumn(chequeCursor, "due_date"));
                            row.cells.add(parts[0]);
                            row.cells.add(parts[1]);
                            row.cells.add(AppUtils.getStringColumn(chequeCursor, "info"));
                            exportRows.add(row);
                        }
                    }
                }
                chequeCursor.close();
                if (!exportToExcel) {
                    // The merged payments and cheques are re-sorted together with sortByGroup.
                    Collections.sort(costEntries, (o1, o2) -> sortByGroup(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.seller_pay);
                finish();
                return;
            }
            // Lists products whose computed stock is exactly zero. It has no date filter and the
            // display list is re-sorted by sortByCategory.
            case "goods_by_no_inventory": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.product_no_inventory);
                String zeroStockQuery = "SELECT * FROM product where id > 0 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(zeroStockQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        // With allProducts false, only products whose id is in excludedIds are
                        // examined.
                        if (allProducts || excludedIds.contains(productId)) {
                            String productName = AppUtils.getStringColumn(cursor, "name");
                            double stock = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "input"), -AppUtils.getDoubleColumn(cursor, "output"));
                            // Only stock exactly equal to zero passes, so negative stock is
                            // excluded. Every product is skipped while hasData is true.
                            if (stock != 0.0 || hasData) {
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = productId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                // Shows a formatted zero with the product's unit, since the filter
                                // above guarantees the stock is zero.
                                item.detail = getString(R.string.inventory) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(0L) + " " + ProductUtils.getUnit("" + productId));
                                item.idPrefix = "product_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewProduct.class;
                                item.idKey = "product_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + AppUtils.getStringColumn(cursor, "product_code"));
                            row.cells.add(productName);
                            row.cells.add("" + AppUtils.formatDouble(stock));
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByCategory.
                    Collections.sort(costEntries, (o1, o2) -> sortByCategory(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.product_no_inventory);
                finish();
                return;
            }
            // Lists the purchases of one customer parsed out of query. It has no export path.
            case "customer_most_buy": {
                // Strips "customer_most_buy@" and parses the remaining text as the customer id.
                long customerId = AppUtils.parseLongSafe(query.replace("customer_most_buy@", ""));
                title = getString(R.string.customer_most_buy);
                String customerBuyQuery = "SELECT * FROM customer_buy where customer_id = " + customerId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(customerBuyQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                        double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                        String customerName = CustomerData.getCustomerName(customerId);
                        String buyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");
                        String buyTime = AppUtils.getStringColumn(cursor, "customer_buy_time");
                        // An out-of-range purchase is listed only while hasData is false. In-range
                        // purchases are always listed, and neither branch sets date.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (!hasData) {
                                CostEntry item = new CostEntry();
                                item.id = buyId;
                                item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                                item.detail = getString(R.string.buy_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor,
                                        "customer_buy_time") + " - " + AppUtils.getStringColumn(cursor, "customer_buy_date"));
                                item.idPrefix = "customer_buy_";
                                item.iconPath = G.getCustomerDir();
                                item.targetClass = ActivityViewCustomerBuy.class;
                                item.idKey = "customer_buy_id";
                                item.actionLabel = getString(R.string.full_cart);
                                item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                costEntries.add(item);
                            }
                        } else {
                            CostEntry item = new CostEntry();
                            item.id = buyId;
                            item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                            item.detail = getString(R.string.buy_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "customer_buy_time")
                                    + " - " + AppUtils.getStringColumn(cursor, "customer_buy_date"));
                            item.idPrefix = "customer_buy_";
                            item.iconPath = G.getCustomerDir();
                            item.targetClass = ActivityViewCustomerBuy.class;
                            item.idKey = "customer_buy_id";
                            item.actionLabel = getString(R.string.full_cart);
                            item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                            costEntries.add(item);
                        }
                    }
                }
                cursor.close();
                // Of the single-record reports, only this one sorts its entries, using
                // sortByStatus.
                Collections.sort(costEntries, (o1, o2) -> sortByStatus(o1, o2));
                break;
            }
            // Lists the payments of one customer parsed out of query, with no export path and no
            // sorting.
            case "customer_most_pay": {
                long customerId = AppUtils.parseLongSafe(query.replace("customer_most_pay@", ""));
                title = getString(R.string.customer_most_pay);
                String customerPayQuery = "SELECT * FROM customer_pay where customer_id = " + customerId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(customerPayQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long payId = AppUtils.getLongColumn(cursor, "customer_pay_id");
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_pay_date"));
                        double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                        String customerName = CustomerData.getCustomerName(customerId);
                        // An out-of-range payment is listed only while hasData is false. Neither
                        // branch sets code or date.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (!hasData) {
                                CostEntry item = new CostEntry();
                                item.id = payId;
                                item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                                item.detail = getString(R.string.pay_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor,
                                        "customer_pay_time") + " - " + AppUtils.getStringColumn(cursor, "customer_pay_date"));
                                item.idPrefix = "customer_pay_";
                                item.iconPath = G.getCustomerDir();
                                item.targetClass = ActivityViewCustomerPay.class;
                                item.idKey = "customer_pay_id";
                                item.actionLabel = getString(R.string.bank_card);
                                costEntries.add(item);
                            }
                        } else {
                            CostEntry item = new CostEntry();
                            item.id = payId;
                            item.description = getString(R.string.customer_name) + " : " + AppUtils.boldHtml(customerName);
                            item.detail = getString(R.string.pay_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                            item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(AppUtils.getStringColumn(cursor, "customer_pay_time")
                                    + " - " + AppUtils.getStringColumn(cursor, "customer_pay_date"));
                            item.idPrefix = "customer_pay_";
                            item.iconPath = G.getCustomerDir();
                            item.targetClass = ActivityViewCustomerPay.class;
                            item.idKey = "customer_pay_id";
                            item.actionLabel = getString(R.string.bank_card);
                            costEntries.add(item);
                        }
                    }
                }
                cursor.close();
                break;
            }
            // Lists customer purchases with amount, date and shopping list. The export adds paid
            // amount, discount and the extra columns, and the display list is re-sorted by
            // sortByBranch.
            case "customer_buy": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.buyer_name));
                    headerRow.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.payed_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.off) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    // Registers the customer_buy table's extra columns on the header row.
                    loadColumns("customer_buy", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.customer_buy_list);
                String customerBuyListQuery = "SELECT * FROM customer_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(customerBuyListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                        // With allCustomers false, only purchases of customers in selectedIds
                        // continue.
                        if (allCustomers || selectedIds.contains(customerId)) {
                            long buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                            double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                            String buyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");
                            String buyTime = AppUtils.getStringColumn(cursor, "customer_buy_time");
                            // Customer shopping lists are formatted with
                            // AppUtils.formatOrdersList. The seller and discount reports use
                            // formatNumbersList instead.
                            String shoppingList = AppUtils.formatOrdersList(AppUtils.getStringColumn(cursor, "customer_shoping_list"));
                            String customerName = CustomerData.getCustomerName(customerId);
                            long dateNumber = AppUtils.parseDigitsLong(buyDate);
                            // Purchases whose customer CustomerData no longer finds, and purchases
                            // whose total is not positive, are dropped before the range test.
                            if (!CustomerData.customerExists("" + customerId) || !(buySum > 0.0)) {
                                continue;
                            }
                            // An out-of-range purchase is dropped while hasData is true. An
                            // in-range one is emitted below with no hasData test.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (hasData) {
                                    continue;
                                }
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = buyId;
                                    item.description = getString(R.string.buyer_name) + " : " + AppUtils.boldHtml(customerName);
                                    item.detail = getString(R.string.buy_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                    if (shoppingList != null && shoppingList.length() > 0) {
                                        item.extraText = getString(R.string.buy_list) + " : \n" + shoppingList;
                                    }
                                    item.idPrefix = "customer_";
                                    item.iconPath = G.getCustomerDir();
                                    item.targetClass = ActivityViewCustomerBuy.class;
                                    item.idKey = "customer_buy_id";
                                    item.actionLabel = getString(R.string.full_cart);
                                    item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_id"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                                row.cells.add(shoppingList);
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_time"));
                                for (ExtraColumn column : columns) {
                                    row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                }
                                exportRows.add(row);
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = buyId;
                                item.description = getString(R.string.buyer_name) + " : " + AppUtils.boldHtml(customerName);
                                item.detail = getString(R.string.buy_amount) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(buySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                if (shoppingList != null && shoppingList.length() > 0) {
                                    item.extraText = getString(R.string.buy_list) + " : \n" + shoppingList;
                                }
                                item.idPrefix = "customer_";
                                item.iconPath = G.getCustomerDir();
                                item.targetClass = ActivityViewCustomerBuy.class;
                                item.idKey = "customer_buy_id";
                                item.actionLabel = getString(R.string.full_cart);
                                item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_id"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                            row.cells.add(shoppingList);
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_time"));
                            for (ExtraColumn column : columns) {
                                row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                            }
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByBranch.
                    Collections.sort(costEntries, (o1, o2) -> sortByBranch(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customer_buyes);
                finish();
                return;
            }
            // Lists customer purchases that carry a discount, showing the discount amount. The
            // display list is re-sorted by sortByVendor, and the export has no extra columns.
            case "customer_off": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.buyer_name));
                    headerRow.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.payed_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.off) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.customer_offs_list);
                String offListQuery = "SELECT * FROM customer_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(offListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                        // Customer filter through selectedIds when allCustomers is false.
                        if (allCustomers || selectedIds.contains(customerId)) {
                            long buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                            double offSum = AppUtils.getDoubleColumn(cursor, "offs");
                            String buyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");
                            String buyTime = AppUtils.getStringColumn(cursor, "customer_buy_time");
                            String customerName = CustomerData.getCustomerName(customerId);
                            // Only purchases of customers that still exist and whose offs total is
                            // positive are considered.
                            if (CustomerData.customerExists("" + customerId) && offSum > 0.0) {
                                // An in-range purchase is always emitted. An out-of-range one is
                                // emitted only while hasData is false, through the else-if below.
                                if (rangeStart <= dateNumber && endDate >= dateNumber) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = buyId;
                                        item.description = getString(R.string.buyer_name) + " : " + AppUtils.boldHtml(customerName);
                                        item.detail = getString(R.string.off_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(offSum) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                        item.idPrefix = "customer_buy_";
                                        item.iconPath = G.getCustomerDir();
                                        item.targetClass = ActivityViewCustomerBuy.class;
                                        item.idKey = "customer_buy_id";
                                        item.actionLabel = getString(R.string.ic_off);
                                        item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_id"));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                                        row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "customer_shoping_list")));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_time"));
                                        exportRows.add(row);
                                    }
                                } else if (!hasData) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = buyId;
                                        item.description = getString(R.string.buyer_name) + " : " + AppUtils.boldHtml(customerName);
                                        item.detail = getString(R.string.off_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(offSum) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                        item.idPrefix = "customer_buy_";
                                        item.iconPath = G.getCustomerDir();
                                        item.targetClass = ActivityViewCustomerBuy.class;
                                        item.idKey = "customer_buy_id";
                                        item.actionLabel = getString(R.string.ic_off);
                                        item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_id"));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                        row.cells.add("" + AppUtils.getDoubleColumn(cursor, "offs"));
                                        row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "customer_shoping_list")));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_date"));
                                        row.cells.add(AppUtils.getStringColumn(cursor, "customer_buy_time"));
                                        exportRows.add(row);
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByVendor.
                    Collections.sort(costEntries, (o1, o2) -> sortByVendor(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customer_offs);
                finish();
                return;
            }
            // Merges customer_pay rows and then received cheques into one list. The cheque pass is
            // limited to type 1 and follows the same customer filter, and the merged display list
            // is re-sorted by sortByItem.
            case "customer_pay": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.pay_code));
                    headerRow.cells.add(getString(R.string.payer_name));
                    headerRow.cells.add(getString(R.string.pay_amount2) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.pay_method));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the customer_pay table's extra columns on the header row. Cheque
                    // rows appended later carry none.
                    loadColumns("customer_pay", headerRow);
                    exportRows.add(headerRow);
                }
                title = getString(R.string.customer_payes_list);
                String customerPayListQuery = "SELECT * FROM customer_pay where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(customerPayListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long customerId = AppUtils.getLongColumn(cursor, "customer_id");
                        if (allCustomers || selectedIds.contains(customerId)) {
                            long payId = AppUtils.getLongColumn(cursor, "customer_pay_id");
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "customer_pay_date"));
                            double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                            String payDate = AppUtils.getStringColumn(cursor, "customer_pay_date");
                            String payTime = AppUtils.getStringColumn(cursor, "customer_pay_time");
                            String customerName = CustomerData.getCustomerName(customerId);
                            // Payments of customers CustomerData no longer finds, and payments
                            // that are not positive, are skipped.
                            if (!CustomerData.customerExists("" + customerId) || !(paySum > 0.0)) {
                                continue;
                            }
                            // An out-of-range payment is dropped while hasData is true. An
                            // in-range payment is always emitted.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (hasData) {
                                    continue;
                                }
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = payId;
                                    item.description = getString(R.string.payer_name) + " : " + AppUtils.boldHtml(customerName);
                                    item.detail = getString(R.string.pay_amount2) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(payTime + " - " + payDate);
                                    item.idPrefix = "customer_pay_";
                                    item.iconPath = G.getCustomerDir();
                                    item.targetClass = ActivityViewCustomerPay.class;
                                    item.idKey = "customer_pay_id";
                                    item.actionLabel = getString(R.string.bank_card);
                                    item.code = AppUtils.parseDigitsLong(payDate + payTime);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_id"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                                row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "method"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_date"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_time"));
                                row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                                for (ExtraColumn column : columns) {
                                    row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                                }
                                exportRows.add(row);
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = payId;
                                item.description = getString(R.string.payer_name) + " : " + AppUtils.boldHtml(customerName);
                                item.detail = getString(R.string.pay_amount2) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(paySum) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(payTime + " - " + payDate);
                                item.idPrefix = "customer_pay_";
                                item.iconPath = G.getCustomerDir();
                                item.targetClass = ActivityViewCustomerPay.class;
                                item.idKey = "customer_pay_id";
                                item.actionLabel = getString(R.string.bank_card);
                                item.code = AppUtils.parseDigitsLong(payDate + payTime);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_id"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "pay"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "method"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "customer_pay_time"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                            for (ExtraColumn column : columns) {
                                row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                            }
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                // Second pass, over all cheques. The type, status, price and customer tests below
                // decide which of them join the payment list.
                String customerChequeQuery = "SELECT * FROM cheque where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor chequeCursor = G.getDatabase().rawQuery(customerChequeQuery, null);
                while (chequeCursor.moveToNext()) {
                    if (AppUtils.getIntColumn(chequeCursor, "remove") != 1) {
                        double chequePrice = AppUtils.getDoubleColumn(chequeCursor, "cheque_price");
                        int chequeStatus = AppUtils.getIntColumn(chequeCursor, "is_passed");
                        long customerId = AppUtils.getLongColumn(chequeCursor, "customer_id");
                        // A cheque passes only when CustomerData still finds its customer and,
                        // while filtering, that customer is in selectedIds.
                        if (CustomerData.customerExists("" + customerId) && (allCustomers || selectedIds.contains(customerId))) {
                            int chequeType = AppUtils.getIntColumn(chequeCursor, "type");
                            // Only type 1 cheques with a status other than 3 and a non-zero price
                            // are added.
                            if (chequeStatus != 3 && chequeType == 1 && chequePrice != 0.0) {
                                long chequeId = AppUtils.getLongColumn(chequeCursor, "cheque_id");
                                String receivedDate = AppUtils.getStringColumn(chequeCursor, "received_date");
                                // received_date is split on '-'. The first part drives the range
                                // test and the second fills the hour cell in the export, so at
                                // least one '-' is required.
                                String[] parts = receivedDate.split("-");
                                long dateNumber = AppUtils.parseDigitsLong(parts[0]);
                                long chequeCode = AppUtils.getLongColumn(chequeCursor, "cheque_id");
                                String payerName = AppUtils.getStringColumn(chequeCursor, "payer_name");
                                if (rangeStart > dateNumber || endDate < dateNumber) {
                                    if (hasData) {
                                        continue;
                                    }
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = chequeId;
                                        item.description = getString(R.string.cheque_payer_name) + " : " + AppUtils.boldHtml(payerName);
                                        item.detail = getString(R.string.pay_amount2) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(receivedDate);
                                        item.idPrefix = "cheque_";
                                        item.iconPath = G.getChequeDir();
                                        item.targetClass = ActivityViewCheque.class;
                                        item.idKey = "cheque_id";
                                        item.actionLabel = getString(R.string.bank_card);
                                        item.code = AppUtils.parseDigitsLong(receivedDate);
                                        item.date = AppUtils.getLongColumn(chequeCursor, "last_edit_date");
                                        costEntries.add(item);
                                        continue;
                                    }
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + chequeCode);
                                    row.cells.add(payerName);
                                    row.cells.add("" + chequePrice);
                                    // The due date, prefixed with the cheque_to_date label,
                                    // occupies the pay-method column of the export.
                                    row.cells.add(getString(R.string.cheque_to_date) + " : "
                                            + AppUtils.getStringColumn(chequeCursor, "due_date"));
                                    row.cells.add(parts[0]);
                                    row.cells.add(parts[1]);
                                    row.cells.add(AppUtils.getStringColumn(chequeCursor, "info"));
                                    exportRows.add(row);
                                    continue;
                                }
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = chequeId;
                                    item.description = getString(R.string.cheque_payer_name) + " : " + AppUtils.boldHtml(payerName);
                                    item.detail = getString(R.string.pay_amount2) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.pay_date) + " : " + AppUtils.boldHtml(receivedDate);
                                    item.idPrefix = "cheque_";
                                    item.iconPath = G.getChequeDir();
                                    item.targetClass = ActivityViewCheque.class;
                                    item.idKey = "cheque_id";
                                    item.actionLabel = getString(R.string.bank_card);
                                    item.code = AppUtils.parseDigitsLong(receivedDate);
                                    item.date = AppUtils.getLongColumn(chequeCursor, "last_edit_date");
                                    costEntries.add(item);
                                    continue;
                                }
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + chequeCode);
                                row.cells.add(payerName);
                                row.cells.add("" + chequePrice);
                                row.cells.add(getString(R.string.cheque_to_date) + " : " + AppUtils.getStringColumn(chequeCursor, "due_date"));
                                row.cells.add(parts[0]);
                                row.cells.add(parts[1]);
                                row.cells.add(AppUtils.getStringColumn(chequeCursor, "info"));
                                exportRows.add(row);
                            }
                        }
                    }
                }
                chequeCursor.close();
                if (!exportToExcel) {
                    // Payments and cheques are re-sorted together with sortByItem.
                    Collections.sort(costEntries, (o1, o2) -> sortByItem(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.customer_payes);
                finish();
                return;
            }
            // Lists products, optionally only those inserted within fromMillis..newToDate, showing
            // group and name. The export carries totals, stock, prices, barcode, expiry, info and
            // extra columns.
            case "product_list": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_group));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.input_sum));
                    headerRow.cells.add(getString(R.string.output_sum));
                    headerRow.cells.add(getString(R.string.count_inventory));
                    headerRow.cells.add(getString(R.string.count_unit));
                    headerRow.cells.add(getString(R.string.buy_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sell_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.barcode));
                    headerRow.cells.add(getString(R.string.expire_date));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the product table's extra columns on the header row.
                    loadColumns("product", headerRow);
                    exportRows.add(headerRow);
                }
                String productListQuery;
                // A zero or negative bound selects all products. Otherwise in5ert_date must lie
                // between the bounds, and the new-products title applies.
                if (fromMillis <= 0L || newToDate <= 0L) {
                    title = getString(R.string.product_list);
                    productListQuery = "SELECT * FROM product where remove = 0 AND id > 0";
                } else {
                    title = getString(R.string.new_product_list);
                    productListQuery = "SELECT * FROM product where remove = 0 AND id > 0 AND in5ert_date between " + fromMillis + " AND "
                            + newToDate;
                }
                Cursor cursor = G.getDatabase().rawQuery(productListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        if (allProducts || excludedIds.contains(productId)) {
                            String productName = AppUtils.getStringColumn(cursor, "name");
                            // The group is read from the gruop column. A value containing "&&"
                            // holds two category parts that CategoryDao extracts separately.
                            String productGroup = AppUtils.getStringColumn(cursor, "gruop");
                            if (productGroup == null || !productGroup.contains("&&")) {
                                // A missing group becomes an empty string, so the bolded label
                                // still shows text.
                                if (productGroup == null) {
                                    productGroup = "";
                                }
                            } else {
                                // The two parts are shown as "first > second".
                                productGroup = CategoryDao.extractType1Name(productGroup) + " > "
                                        + CategoryDao.extractType2Name(productGroup);
                                // When the second part is empty the string ends with " > ", and
                                // that separator is removed. For example, a first part of "Dairy"
                                // with an empty second part gives "Dairy".
                                if (productGroup.endsWith(" > ")) {
                                    productGroup = productGroup.replace(" > ", "");
                                }
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = productId;
                                item.description = getString(R.string.product_group) + " : " + AppUtils.boldHtml(productGroup);
                                item.detail = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                item.idPrefix = "product_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewProduct.class;
                                item.idKey = "product_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "product_code"));
                            row.cells.add(productGroup);
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "input"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "output"));
                            // Stock comes from ProductUtils, while input and output totals
                            // come from the cursor row.
                            row.cells.add("" + ProductUtils.getStock("" + AppUtils.getLongColumn(cursor, "product_id")));
                            row.cells.add(AppUtils.getStringColumn(cursor, "unit"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy_price"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "sell_price"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "bar_code"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "expiry_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                            for (ExtraColumn column : columns) {
                                row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                            }
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.products);
                finish();
                return;
            }
            // Lists accounts of FundAccountHelper.ACCOUNT_TYPE, optionally only those inserted
            // within fromMillis..newToDate, with their balance. The export adds owner, card, sheba
            // and branch fields.
            case "account_list": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.account_code));
                    headerRow.cells.add(getString(R.string.account_title));
                    headerRow.cells.add(getString(R.string.account_owner_name));
                    headerRow.cells.add(getString(R.string.all_deposits));
                    headerRow.cells.add(getString(R.string.all_withdrawals));
                    headerRow.cells.add(getString(R.string.balance));
                    headerRow.cells.add(getString(R.string.card_number));
                    headerRow.cells.add(getString(R.string.account_number));
                    headerRow.cells.add(getString(R.string.sheba_number));
                    headerRow.cells.add(getString(R.string.bank_branch));
                    exportRows.add(headerRow);
                }
                String accListQuery;
                // Either bound at zero or below selects every account. Otherwise only accounts
                // whose in5ert_date lies between the bounds are listed, under new_accounts.
                if (fromMillis <= 0L || newToDate <= 0L) {
                    title = getString(R.string.accounts);
                    accListQuery = "SELECT * FROM fund_acc where remove = 0 AND id > 0 AND type = " + FundAccountHelper.ACCOUNT_TYPE;
                } else {
                    title = getString(R.string.new_accounts);
                    accListQuery = "SELECT * FROM fund_acc where remove = 0 AND id > 0 AND type = " + FundAccountHelper.ACCOUNT_TYPE
                            + " AND in5ert_date between " + fromMillis + " AND " + newToDate;
                }
                Cursor cursor = G.getDatabase().rawQuery(accListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long accountId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        String accountTitle = AppUtils.getStringColumn(cursor, "name");
                        String ownerName = AppUtils.getStringColumn(cursor, "owner_name");
                        double deposits = AppUtils.getDoubleColumn(cursor, "deposit");
                        double withdrawals = AppUtils.getDoubleColumn(cursor, "withdrawal");
                        // Balance is total deposits minus total withdrawals. For example, 12000 -
                        // 9500 = 2500.
                        double balance = AppUtils.addDecimals(deposits, -withdrawals);
                        String cardNumber = AppUtils.getStringColumn(cursor, "card_number");
                        String accountNumber = AppUtils.getStringColumn(cursor, "account_number");
                        String shebaNumber = AppUtils.getStringColumn(cursor, "shaba_number");
                        String branch = AppUtils.getStringColumn(cursor, "bank_branch");
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = accountId;
                            item.description = getString(R.string.account_title) + " : " + AppUtils.boldHtml(accountTitle);
                            item.detail = getString(R.string.account_balance) + " : "
                                    + AppUtils.boldHtml(G.getNumberFormat().format(balance) + " " + G.getCurrency());
                            item.idPrefix = "fund_acc_";
                            item.iconPath = G.getFundDir();
                            item.targetClass = ActivityViewBankAccount.class;
                            item.idKey = "fund_acc_id";
                            item.actionLabel = getString(R.string.ic_account);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                        } else {
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + accountId);
                            row.cells.add(accountTitle);
                            row.cells.add(ownerName);
                            row.cells.add("" + AppUtils.formatDouble(deposits));
                            row.cells.add("" + AppUtils.formatDouble(withdrawals));
                            row.cells.add("" + AppUtils.formatDouble(balance));
                            row.cells.add(cardNumber);
                            row.cells.add(accountNumber);
                            row.cells.add(shebaNumber);
                            row.cells.add(branch);
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.accounts);
                finish();
                return;
            }
            // Per-sale margin measured against each product's current average buy price, not
            // against FIFO cost. Each output shows the per-unit difference and the total for its
            // quantity.
            case "allBenefit": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.benefit_per_unit));
                    headerRow.cells.add(getString(R.string.ic_output));
                    headerRow.cells.add(getString(R.string.output_benefit));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.sell_benefit_by_avrage_buy_price);
                Cursor cursor = G.getDatabase()
                        .rawQuery("SELECT output_id,product_id,sell_price,output_count,output_date FROM output where remove = 0 AND id > 0",
                        null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        // Outputs of products that ProductUtils no longer has are skipped.
                        if (ProductUtils.hasProduct("" + productId)) {
                            long outputId = AppUtils.getLongColumn(cursor, "output_id");
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "output_date"));
                            // The average buy price is fetched for every output row, even when
                            // rows repeat the same product.
                            double avgBuy = ProductUtils.getAverageBuyPrice("" + productId);
                            double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
                            double outAmount = AppUtils.getDoubleColumn(cursor, "output_count");
                            String productName = ProductUtils.getProductName(productId);
                            // An out-of-range output is emitted only while hasData is false. An
                            // in-range output is always emitted, and both branches compute the
                            // same values.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (!hasData) {
                                    // diff is the sell price minus the average buy price per unit,
                                    // and the total is diff times the quantity sold. For example,
                                    // (120 - 150) * 4 = -120.
                                    double diff = AppUtils.addDecimals(sellPrice, -avgBuy);
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = outputId;
                                        item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                                + getString(R.string.sell_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(outAmount) + " " + ProductUtils.getUnit("" + productId));
                                        // A diff that is not zero or positive uses the loss labels
                                        // and AppUtils.styleHtml. Unlike new_benefit, the signed
                                        // value is shown rather than its absolute value.
                                        if (!(diff >= 0.0)) {
                                            item.detail = getString(R.string.lose_per_unit) + " : "
                                                    + AppUtils.boldHtml(AppUtils.styleHtml(G.getNumberFormat().format(diff), true, true) + " " + G.getCurrency());
                                            item.subDetail = getString(R.string.output_lose) + " : " + AppUtils.boldHtml(AppUtils.styleHtml(G.getNumberFormat()
                                                    .format(diff * outAmount), true, true) + " " + G.getCurrency());
                                        } else {
                                            item.detail = getString(R.string.benefit_per_unit) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(diff) + " " + G.getCurrency());
                                            item.subDetail = getString(R.string.output_benefit) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(diff * outAmount) + " " + G.getCurrency());
                                        }
                                        item.idPrefix = "output_";
                                        item.iconPath = G.getInventoryDir();
                                        item.targetClass = ActivityViewOutput.class;
                                        item.idKey = "output_id";
                                        item.actionLabel = getString(R.string.ic_output);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        // The export's first cell is the product id, so several
                                        // outputs of one product share the same code cell.
                                        row.cells.add("" + productId);
                                        row.cells.add(productName);
                                        row.cells.add("" + AppUtils.formatDouble(diff));
                                        row.cells.add("" + AppUtils.formatDouble(outAmount));
                                        row.cells.add("" + AppUtils.formatDouble(diff * outAmount));
                                        exportRows.add(row);
                                    }
                                }
                            } else {
                                double diff = AppUtils.addDecimals(sellPrice, -avgBuy);
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = outputId;
                                    item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                            + getString(R.string.sell_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(outAmount) + " " + ProductUtils.getUnit("" + productId));
                                    if (!(diff >= 0.0)) {
                                        item.detail = getString(R.string.lose_per_unit) + " : "
                                                + AppUtils.boldHtml(AppUtils.styleHtml(G.getNumberFormat().format(diff), true, true) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.output_lose) + " : "
                                                + AppUtils.boldHtml(AppUtils.styleHtml(G.getNumberFormat().format(diff * outAmount), true, true) + " " + G.getCurrency());
                                    } else {
                                        item.detail = getString(R.string.benefit_per_unit) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(diff) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.output_benefit) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(diff * outAmount) + " " + G.getCurrency());
                                    }
                                    item.idPrefix = "output_";
                                    item.iconPath = G.getInventoryDir();
                                    item.targetClass = ActivityViewOutput.class;
                                    item.idKey = "output_id";
                                    item.actionLabel = getString(R.string.ic_output);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + productId);
                                    row.cells.add(productName);
                                    row.cells.add("" + AppUtils.formatDouble(diff));
                                    row.cells.add("" + AppUtils.formatDouble(outAmount));
                                    row.cells.add("" + AppUtils.formatDouble(diff * outAmount));
                                    exportRows.add(row);
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.benefit);
                finish();
                return;
            }
            // Lists seller purchases that still carry a debt, computed per purchase from its buy,
            // pay and offs columns minus its attached cheques. The display list is re-sorted by
            // sortByCount.
            case "seller_debt": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.buy_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.debt_amount) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.buy_list));
                    headerRow.cells.add(getString(R.string.date));
                    headerRow.cells.add(getString(R.string.hour));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.seller_buy_debt);
                String sellerBuyDebtQuery = "SELECT * FROM seller_buy where remove = 0 AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellerBuyDebtQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        // Purchases from sellers SellerDb no longer finds are skipped before any
                        // amounts are read.
                        if (SellerDb.sellerExists("" + sellerId)) {
                            long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
                            double buySum = AppUtils.getDoubleColumn(cursor, "buy");
                            double paySum = AppUtils.getDoubleColumn(cursor, "pay");
                            double offSum = AppUtils.getDoubleColumn(cursor, "offs");
                            String buyDate = AppUtils.getStringColumn(cursor, "seller_buy_date");
                            String buyTime = AppUtils.getStringColumn(cursor, "seller_buy_time");
                            double chequeSum = 0.0;
                            // Totals the prices of the attached cheques ChequeDao still finds,
                            // leaving out those with passed status 3 and those priced at zero.
                            for (String chequeId : ChequeDao.getExistingIds(AppUtils.getStringColumn(cursor, "cheque"))) {
                                // rejected cheques (status 3) do not reduce the debt
                                if (ChequeDao.getPassedStatus(chequeId) != 3) {
                                    double chequePrice = ChequeDao.getPriceByStringId(chequeId);
                                    if (chequePrice != 0.0) {
                                        chequeSum += chequePrice;
                                    }
                                }
                            }
                            String sellerName = SellerDb.getSellerName(sellerId);
                            // Debt is buy minus pay, offs and cheques. For example, 1500 - 500 - 0
                            // - 700 = 300 is listed, while a settled purchase at zero or below is
                            // skipped.
                            double totalDebt = AppUtils.addFourDecimals(buySum, -paySum, -offSum, -chequeSum);
                            if (!(totalDebt <= 0.0)) {
                                // An out-of-range purchase is emitted only while hasData is false.
                                // An in-range one is always emitted, in the mode exportToExcel
                                // selects.
                                if (rangeStart > dateNumber || endDate < dateNumber) {
                                    if (!hasData) {
                                        if (!exportToExcel) {
                                            CostEntry item = new CostEntry();
                                            item.id = buyId;
                                            item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                            item.detail = getString(R.string.buy_debt_amount) + " : "
                                                    + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                                            item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                            item.idPrefix = "seller_buy_";
                                            item.iconPath = G.getSellerDir();
                                            item.targetClass = ActivityViewSellerBuy.class;
                                            item.idKey = "seller_buy_id";
                                            item.actionLabel = getString(R.string.full_cart);
                                            item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                            costEntries.add(item);
                                        } else {
                                            ExcelRow row = new ExcelRow();
                                            row.cells.add("" + buyId);
                                            row.cells.add(sellerName);
                                            row.cells.add("" + AppUtils.formatDouble(totalDebt));
                                            row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "seller_shoping_list")));
                                            row.cells.add(buyDate);
                                            row.cells.add(buyTime);
                                            exportRows.add(row);
                                        }
                                    }
                                } else {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = buyId;
                                        item.description = getString(R.string.seller_name) + " : " + AppUtils.boldHtml(sellerName);
                                        item.detail = getString(R.string.buy_debt_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(totalDebt) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.buy_date) + " : " + AppUtils.boldHtml(buyTime + " - " + buyDate);
                                        item.idPrefix = "seller_buy_";
                                        item.iconPath = G.getSellerDir();
                                        item.targetClass = ActivityViewSellerBuy.class;
                                        item.idKey = "seller_buy_id";
                                        item.actionLabel = getString(R.string.full_cart);
                                        item.code = AppUtils.parseDigitsLong(buyDate + buyTime);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + buyId);
                                        row.cells.add(sellerName);
                                        row.cells.add("" + AppUtils.formatDouble(totalDebt));
                                        row.cells.add(AppUtils.formatNumbersList(AppUtils.getStringColumn(cursor, "seller_shoping_list")));
                                        row.cells.add(buyDate);
                                        row.cells.add(buyTime);
                                        exportRows.add(row);
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByCount.
                    Collections.sort(costEntries, (o1, o2) -> sortByCount(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.seller_buy_debt);
                finish();
                return;
            }
            // Lists sellers, optionally only those inserted within fromMillis..newToDate. In
            // export mode each row carries purchase, payment and discount totals and the resulting
            // debt.
            case "seller_list": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.seller_code));
                    headerRow.cells.add(getString(R.string.seller_name));
                    headerRow.cells.add(getString(R.string.sum_buyes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_payes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_offes) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sum_debts));
                    headerRow.cells.add(getString(R.string.phone_number));
                    headerRow.cells.add(getString(R.string.address));
                    headerRow.cells.add(getString(R.string.more_info));
                    // Registers the seller table's extra columns on the header row.
                    loadColumns("seller", headerRow);
                    exportRows.add(headerRow);
                }
                String sellerListQuery;
                // A zero or negative bound selects every seller. Otherwise in5ert_date must lie
                // between the bounds, under the new-sellers title.
                if (fromMillis <= 0L || newToDate <= 0L) {
                    title = getString(R.string.sellers_list);
                    sellerListQuery = "SELECT * FROM seller where remove = 0 AND id > 0";
                } else {
                    title = getString(R.string.new_seller_list);
                    sellerListQuery = "SELECT * FROM seller where remove = 0 AND id > 0 AND in5ert_date between " + fromMillis + " AND "
                            + newToDate;
                }
                Cursor cursor = G.getDatabase().rawQuery(sellerListQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        // List mode reads only id, name and edit date, then continue skips the
                        // totals. This report has no seller selection and no hasData test.
                        if (!exportToExcel) {
                            long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                            String sellerName = AppUtils.getStringColumn(cursor, "name");
                            CostEntry item = new CostEntry();
                            item.id = sellerId;
                            item.description = getString(R.string.seller_name) + ": " + AppUtils.boldHtml(sellerName);
                            item.idPrefix = "seller_";
                            item.iconPath = G.getSellerDir();
                            item.targetClass = ActivityViewSeller.class;
                            item.idKey = "seller_id";
                            item.actionLabel = getString(R.string.user);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            continue;
                        }
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        double sumBuy = AppUtils.getDoubleColumn(cursor, "buy");
                        // paid sum includes the pending cheques given to the seller
                        double sumPay = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "pay"), ChequeDao.getPendingSumForSeller("" + sellerId));
                        double sumOffs = AppUtils.getDoubleColumn(cursor, "offs");
                        ExcelRow row = new ExcelRow();
                        row.cells.add(AppUtils.getStringColumn(cursor, "seller_id"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                        row.cells.add("" + sumBuy);
                        row.cells.add("" + sumPay);
                        row.cells.add("" + sumOffs);
                        // Debt is buy minus pay minus offs, with pay including pending cheques to
                        // the seller. For example, 4000 - (1000 + 600) - 200 = 2200.
                        row.cells.add("" + AppUtils.addThreeDecimals(sumBuy, -sumPay, -sumOffs));
                        row.cells.add(AppUtils.getStringColumn(cursor, "phone"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "address"));
                        row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                        for (ExtraColumn column : columns) {
                            row.cells.add(AppUtils.getStringColumn(cursor, column.column));
                        }
                        exportRows.add(row);
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.sellers);
                finish();
                return;
            }
            // Lists withdrawals from fund_acc records whose type is not
            // FundAccountHelper.FUND_TYPE, each with the same reason logic as
            // withdrawal_from_fund.
            case "withdrawal_from_account": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.withdrawal_code));
                    headerRow.cells.add(getString(R.string.withdrawal_from_account));
                    headerRow.cells.add(getString(R.string.widthrawal_amount));
                    headerRow.cells.add(getString(R.string.withdrawal_date_time));
                    headerRow.cells.add(getString(R.string.withdrawal_reson));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.withdrawals_from_accounts);
                String withdrawalAccQuery = "SELECT * FROM withdrawal where id > 0 AND fund_acc_id > 0 AND remove = 0  ORDER By id "
                        + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(withdrawalAccQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long dateNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                        long fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        // The type test inverts the one in withdrawal_from_fund, so a record of
                        // either of the two types appears in only one of the two reports.
                        if (FundAccountHelper.getType(fundAccId) != FundAccountHelper.FUND_TYPE) {
                            long withdrawalId = AppUtils.getLongColumn(cursor, "withdrawal_id");
                            double price = AppUtils.getDoubleColumn(cursor, "price");
                            long sellerPayId = AppUtils.getLongColumn(cursor, "seller_pay_id");
                            long sellerBuyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
                            long costId = AppUtils.getLongColumn(cursor, "cost_id");
                            String dateTime = AppUtils.getStringColumn(cursor, "date_time");
                            String info = AppUtils.getStringColumn(cursor, "info");
                            String reason;
                            // The reason comes from the first positive link, checked in the order
                            // seller_buy_id, seller_pay_id, cost_id. With none set, the reason
                            // cell stays empty.
                            if (sellerBuyId > 0L) {
                                reason = getString(R.string.buy_from_seller);
                            } else if (sellerPayId > 0L) {
                                reason = getString(R.string.pay_to_seller);
                            } else if (costId > 0L) {
                                reason = getString(R.string.pay_cost);
                            } else {
                                reason = "";
                            }
                            // An out-of-range withdrawal is emitted only while hasData is false.
                            // An in-range withdrawal is always emitted.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (!hasData) {
                                    if (!exportToExcel) {
                                        CostEntry item = new CostEntry();
                                        item.id = withdrawalId;
                                        item.description = getString(R.string.withdrawal_from) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                        item.detail = getString(R.string.widthrawal_amount) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.withdrawal_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                        item.idPrefix = "withdrawal_";
                                        item.iconPath = G.getFundDir();
                                        item.targetClass = ActivityViewWithdrawal.class;
                                        item.idKey = "withdrawal_id";
                                        item.actionLabel = getString(R.string.ic_withdrawal);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    } else {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + withdrawalId);
                                        row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                        row.cells.add("" + AppUtils.formatDouble(price));
                                        row.cells.add("" + dateTime);
                                        row.cells.add("" + reason);
                                        row.cells.add("" + info);
                                        exportRows.add(row);
                                    }
                                }
                            } else {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = withdrawalId;
                                    item.description = getString(R.string.withdrawal_from) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                    item.detail = getString(R.string.widthrawal_amount) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.withdrawal_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                    item.idPrefix = "withdrawal_";
                                    item.iconPath = G.getFundDir();
                                    item.targetClass = ActivityViewWithdrawal.class;
                                    item.idKey = "withdrawal_id";
                                    item.actionLabel = getString(R.string.ic_withdrawal);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + withdrawalId);
                                    row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                    row.cells.add("" + AppUtils.formatDouble(price));
                                    row.cells.add("" + dateTime);
                                    row.cells.add("" + reason);
                                    row.cells.add("" + info);
                                    exportRows.add(row);
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.withdrawals_from_accounts);
                finish();
                return;
            }
            // Lists cheques of type 1, received from payers, with status labels. The export adds
            // the seller named by the cheque's seller_id in the assigned_to column.
            case "income_cheque_num": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.income_cheque_code));
                    headerRow.cells.add(getString(R.string.payer));
                    headerRow.cells.add(getString(R.string.cheque_price));
                    headerRow.cells.add(getString(R.string.cheque_number));
                    headerRow.cells.add(getString(R.string.recive_date));
                    headerRow.cells.add(getString(R.string.due_date));
                    headerRow.cells.add(getString(R.string.status));
                    headerRow.cells.add(getString(R.string.assigned_to));
                    headerRow.cells.add(getString(R.string.bank));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.incoming_cheques);
                String incomeChequeQuery = "SELECT * FROM cheque where id > 0 AND type = 1 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(incomeChequeQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
                        long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
                        double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
                        int chequeStatus = AppUtils.getIntColumn(cursor, "is_passed");
                        String receivedDate = AppUtils.getStringColumn(cursor, "received_date");
                        String dueDate = AppUtils.getStringColumn(cursor, "due_date");
                        String payerName = AppUtils.getStringColumn(cursor, "payer_name");
                        String chequeNumber = AppUtils.getStringColumn(cursor, "cheque_number");
                        String info = AppUtils.getStringColumn(cursor, "info");
                        String bankName = AppUtils.getStringColumn(cursor, "bank_name");
                        // The range date is received_date parsed with AppUtils.parseTimeLong, as
                        // in the outgoing cheque report.
                        long receivedNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "received_date"));
                        String statusLabel;
                        // Statuses map as in the outgoing report, except that status 2 uses the
                        // R.string.passed label. Unknown values give an empty label.
                        if (chequeStatus == 1) {
                            statusLabel = getString(R.string.cheque_waiting);
                        } else if (chequeStatus == 2) {
                            statusLabel = getString(R.string.passed);
                        } else if (chequeStatus == 3) {
                            statusLabel = getString(R.string.cheque_not_passed);
                        } else {
                            statusLabel = "";
                        }
                        // An out-of-range cheque is emitted only while hasData is false. An
                        // in-range cheque is always emitted.
                        if (rangeStart > receivedNumber || endDate < receivedNumber) {
                            if (!hasData) {
                                if (exportToExcel) {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + chequeId);
                                    row.cells.add(payerName);
                                    row.cells.add("" + AppUtils.formatDouble(chequePrice));
                                    row.cells.add(chequeNumber);
                                    row.cells.add("" + receivedDate);
                                    row.cells.add("" + dueDate);
                                    row.cells.add(statusLabel);
                                    // The assigned_to cell holds the name SellerDb returns for the
                                    // cheque's seller_id.
                                    row.cells.add(SellerDb.getSellerName(sellerId));
                                    row.cells.add(bankName);
                                    row.cells.add(info);
                                    exportRows.add(row);
                                } else {
                                    CostEntry item = new CostEntry();
                                    item.id = chequeId;
                                    item.description = getString(R.string.payer) + " : " + AppUtils.boldHtml(payerName);
                                    item.detail = getString(R.string.cheque_price) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.status) + " : " + AppUtils.boldHtml(statusLabel);
                                    item.idPrefix = "fund_acc_";
                                    item.iconPath = G.getChequeDir();
                                    item.targetClass = ActivityViewCheque.class;
                                    item.idKey = "cheque_id";
                                    item.actionLabel = getString(R.string.box);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                }
                            }
                        } else {
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = chequeId;
                                item.description = getString(R.string.payer) + " : " + AppUtils.boldHtml(payerName);
                                item.detail = getString(R.string.cheque_price) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(chequePrice) + " " + G.getCurrency());
                                item.subDetail = getString(R.string.status) + " : " + AppUtils.boldHtml(statusLabel);
                                item.idPrefix = "fund_acc_";
                                item.iconPath = G.getChequeDir();
                                item.targetClass = ActivityViewCheque.class;
                                item.idKey = "cheque_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                            } else {
                                ExcelRow row = new ExcelRow();
                                row.cells.add("" + chequeId);
                                row.cells.add(payerName);
                                row.cells.add("" + AppUtils.formatDouble(chequePrice));
                                row.cells.add(chequeNumber);
                                row.cells.add("" + receivedDate);
                                row.cells.add("" + dueDate);
                                row.cells.add(statusLabel);
                                row.cells.add(SellerDb.getSellerName(sellerId));
                                row.cells.add(bankName);
                                row.cells.add(info);
                                exportRows.add(row);
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.recived_cheques);
                finish();
                return;
            }
            // Lists deposits whose fund_acc_id points at a record whose type is not
            // FundAccountHelper.ACCOUNT_TYPE, with the reason logic of deposit_to_account.
            case "deposit_to_fund": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.deposit_code));
                    headerRow.cells.add(getString(R.string.deposit_to_fund));
                    headerRow.cells.add(getString(R.string.deposit_amoung));
                    headerRow.cells.add(getString(R.string.deposit_date_time));
                    headerRow.cells.add(getString(R.string.deposit_reson));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.deposit_to_fund);
                String depositFundQuery = "SELECT * FROM deposit where id > 0 AND fund_acc_id > 0 AND remove = 0  ORDER By id "
                        + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(depositFundQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");
                        // This type test inverts the one in deposit_to_account, so a deposit to
                        // either type shows in only one of the two reports.
                        if (FundAccountHelper.getType(fundAccId) != FundAccountHelper.ACCOUNT_TYPE) {
                            long dateNumber = AppUtils.parseTimeLong(AppUtils.getStringColumn(cursor, "date_time"));
                            long depositId = AppUtils.getLongColumn(cursor, "deposit_id");
                            double price = AppUtils.getDoubleColumn(cursor, "price");
                            long customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
                            String dateTime = AppUtils.getStringColumn(cursor, "date_time");
                            String info = AppUtils.getStringColumn(cursor, "info");
                            String reason;
                            // A positive customer_buy_id labels the deposit as a customer
                            // purchase. Otherwise the reason cell is empty.
                            if (customerBuyId <= 0L) {
                                reason = "";
                            } else {
                                reason = getString(R.string.customer_buy);
                            }
                            // An out-of-range deposit is emitted only while hasData is false. An
                            // in-range deposit is always emitted.
                            if (rangeStart > dateNumber || endDate < dateNumber) {
                                if (!hasData) {
                                    if (exportToExcel) {
                                        ExcelRow row = new ExcelRow();
                                        row.cells.add("" + depositId);
                                        row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                        row.cells.add("" + AppUtils.formatDouble(price));
                                        row.cells.add("" + dateTime);
                                        row.cells.add("" + reason);
                                        row.cells.add("" + info);
                                        exportRows.add(row);
                                    } else {
                                        CostEntry item = new CostEntry();
                                        item.id = depositId;
                                        item.description = getString(R.string.deposit_to) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                        item.detail = getString(R.string.deposit_amoung) + " : "
                                                + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                        item.subDetail = getString(R.string.deposit_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                        item.idPrefix = "deposit_";
                                        item.iconPath = G.getFundDir();
                                        item.targetClass = ActivityViewDeposit.class;
                                        item.idKey = "deposit_id";
                                        item.actionLabel = getString(R.string.ic_deposit);
                                        item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                        costEntries.add(item);
                                    }
                                }
                            } else {
                                if (!exportToExcel) {
                                    CostEntry item = new CostEntry();
                                    item.id = depositId;
                                    item.description = getString(R.string.deposit_to) + " : " + FundAccountHelper.getFundAccName(fundAccId);
                                    item.detail = getString(R.string.deposit_amoung) + " : "
                                            + AppUtils.boldHtml(G.getNumberFormat().format(price) + " " + G.getCurrency());
                                    item.subDetail = getString(R.string.deposit_date_time) + " : " + AppUtils.boldHtml(dateTime);
                                    item.idPrefix = "deposit_";
                                    item.iconPath = G.getFundDir();
                                    item.targetClass = ActivityViewDeposit.class;
                                    item.idKey = "deposit_id";
                                    item.actionLabel = getString(R.string.ic_deposit);
                                    item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                    costEntries.add(item);
                                } else {
                                    ExcelRow row = new ExcelRow();
                                    row.cells.add("" + depositId);
                                    row.cells.add(FundAccountHelper.getFundAccName(fundAccId));
                                    row.cells.add("" + AppUtils.formatDouble(price));
                                    row.cells.add("" + dateTime);
                                    row.cells.add("" + reason);
                                    row.cells.add("" + info);
                                    exportRows.add(row);
                                }
                            }
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.deposit_to_fund);
                finish();
                return;
            }
            // Lists products with positive computed stock. The export carries full product
            // details, and the display list is re-sorted by sortByDate.
            case "goods_by_inventory": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.input_sum));
                    headerRow.cells.add(getString(R.string.output_sum));
                    headerRow.cells.add(getString(R.string.count_inventory));
                    headerRow.cells.add(getString(R.string.count_unit));
                    headerRow.cells.add(getString(R.string.buy_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.sell_price) + "\n (" + G.getCurrency() + ")");
                    headerRow.cells.add(getString(R.string.barcode));
                    headerRow.cells.add(getString(R.string.expire_date));
                    headerRow.cells.add(getString(R.string.more_info));
                    exportRows.add(headerRow);
                }
                title = getString(R.string.product_by_inventory);
                String productByStockQuery = "SELECT * FROM product where id > 0 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(productByStockQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        // With allProducts false, only products whose id is in excludedIds are
                        // examined.
                        if (allProducts || excludedIds.contains(productId)) {
                            String productName = AppUtils.getStringColumn(cursor, "name");
                            double stock = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor, "input"), -AppUtils.getDoubleColumn(cursor, "output"));
                            // Zero or negative stock is skipped, and every product is skipped
                            // while hasData is true.
                            if (!(stock > 0.0) || hasData) {
                                continue;
                            }
                            if (!exportToExcel) {
                                CostEntry item = new CostEntry();
                                item.id = productId;
                                item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                                item.detail = getString(R.string.inventory_balance) + " : "
                                        + AppUtils.boldHtml(G.getNumberFormat().format(stock) + " " + ProductUtils.getUnit("" + productId));
                                item.idPrefix = "product_";
                                item.iconPath = G.getInventoryDir();
                                item.targetClass = ActivityViewProduct.class;
                                item.idKey = "product_id";
                                item.actionLabel = getString(R.string.box);
                                item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                                costEntries.add(item);
                                continue;
                            }
                            ExcelRow row = new ExcelRow();
                            row.cells.add(AppUtils.getStringColumn(cursor, "product_code"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "name"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "input"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "output"));
                            // The export's stock cell comes from ProductUtils, while the
                            // input and output cells come from the cursor.
                            row.cells.add("" + ProductUtils.getStock("" + AppUtils.getLongColumn(cursor, "product_id")));
                            row.cells.add(AppUtils.getStringColumn(cursor, "unit"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "buy_price"));
                            row.cells.add("" + AppUtils.getDoubleColumn(cursor, "sell_price"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "bar_code"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "expiry_date"));
                            row.cells.add(AppUtils.getStringColumn(cursor, "info"));
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    // Display entries are re-sorted with sortByDate.
                    Collections.sort(costEntries, (o1, o2) -> sortByDate(o1, o2));
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.product_by_inventory);
                finish();
                return;
            }
            // Values positive stock at each product's own sell_price. Product filtering follows
            // ActivityReport.productsCheck, as in new_all_fund.
            case "capital_based_on_sales_price": {
                if (exportToExcel) {
                    exportRows.clear();
                    ExcelRow headerRow = new ExcelRow();
                    headerRow.cells.add(getString(R.string.product_code));
                    headerRow.cells.add(getString(R.string.product_name));
                    headerRow.cells.add(getString(R.string.inventory));
                    headerRow.cells.add(getString(R.string.sell_price));
                    headerRow.cells.add(getString(R.string.fund2));
                    exportRows.add(headerRow);
                }
                // A missing productsCheck counts as all products checked. Otherwise its state
                // decides whether selectedProductIds applies.
                CompoundButton productsCheck = ActivityReport.productsCheck;
                boolean allChecked;
                if (productsCheck == null) {
                    allChecked = true;
                } else {
                    allChecked = productsCheck.isChecked();
                }
                title = getString(R.string.inventory_fund_sell_price);
                String sellPriceQuery = "SELECT * FROM product where id > 0 AND remove = 0  ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(sellPriceQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long productId = AppUtils.getLongColumn(cursor, "product_id");
                        if (!allChecked) {
                            ArrayList<Long> productIds = ActivityReport.selectedProductIds;
                            // While filtering, a null ActivityReport.selectedProductIds skips
                            // every product.
                            if (productIds == null || !productIds.contains(productId)) {
                                continue;
                            }
                        }
                        String productName = AppUtils.getStringColumn(cursor, "name");
                        double inSum = AppUtils.getDoubleColumn(cursor, "input");
                        double outSum = AppUtils.getDoubleColumn(cursor, "output");
                        double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
                        // Stock is the input total minus the output total. For example, 30 in and
                        // 18 out leave 12.
                        double stock = AppUtils.addDecimals(inSum, -outSum);
                        // Zero or negative stock is skipped, as is every product while hasData is
                        // true.
                        if (!(stock > 0.0) || hasData) {
                            continue;
                        }
                        if (!exportToExcel) {
                            CostEntry item = new CostEntry();
                            item.id = productId;
                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName) + separator
                                    + getString(R.string.inventory) + " : "
                                    + AppUtils.boldHtml(G.getNumberFormat().format(stock) + " " + ProductUtils.getUnit("" + productId));
                            item.detail = getString(R.string.sell_price) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
                            // Capital at sell price is sell_price times stock. For example, 4000 *
                            // 12 = 48000.
                            item.subDetail = getString(R.string.fund2) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice * stock) + " " + G.getCurrency());
                            item.idPrefix = "product_";
                            item.iconPath = G.getInventoryDir();
                            item.targetClass = ActivityViewProduct.class;
                            item.idKey = "product_id";
                            item.actionLabel = getString(R.string.box);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                        } else {
                            ExcelRow row = new ExcelRow();
                            row.cells.add("" + AppUtils.getStringColumn(cursor, "product_code"));
                            row.cells.add(productName);
                            row.cells.add("" + AppUtils.formatDouble(stock));
                            row.cells.add("" + AppUtils.formatDouble(sellPrice));
                            row.cells.add("" + AppUtils.formatDouble(sellPrice * stock));
                            exportRows.add(row);
                        }
                    }
                }
                cursor.close();
                if (!exportToExcel) {
                    break;
                }
                ActivityReport.pendingExportItems = exportRows;
                ActivityReport.exportFileName = getString(R.string.inventory_fund);
                finish();
                return;
            }
            // Lists the output rows of one product parsed out of query. It has no export path and
            // always breaks.
            case "mostOutputProduct": {
                // Strips "mostOutputProduct@" and parses the remaining text as the product id.
                long productId = AppUtils.parseLongSafe(query.replace("mostOutputProduct@", ""));
                title = getString(R.string.most_output_product);
                // There is no remove condition in SQL, so the in-loop remove check is the only
                // soft-delete filter here.
                String outputQuery = "SELECT * FROM output where product_id = " + productId + " AND id > 0 ORDER By id " + sortOrder;
                Cursor cursor = G.getDatabase().rawQuery(outputQuery, null);
                while (cursor.moveToNext()) {
                    if (AppUtils.getIntColumn(cursor, "remove") != 1) {
                        long dateNumber = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "output_date"));
                        long outputId = AppUtils.getLongColumn(cursor, "output_id");
                        double outputCount = AppUtils.getDoubleColumn(cursor, "output_count");
                        double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
                        String productName = ProductUtils.getProductName(productId);
                        // Outputs with zero or negative quantity are skipped before the range
                        // test.
                        if (!(outputCount > 0.0)) {
                            continue;
                        }
                        // An out-of-range output is skipped while hasData is true and otherwise
                        // listed with its edit date.
                        if (rangeStart > dateNumber || endDate < dateNumber) {
                            if (hasData) {
                                continue;
                            }
                            CostEntry item = new CostEntry();
                            item.id = outputId;
                            item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                            item.detail = getString(R.string.output_amount) + " : "
                                    + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + ProductUtils.getUnit("" + productId));
                            item.subDetail = getString(R.string.output_price) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
                            item.idPrefix = "output_";
                            item.iconPath = G.getInventoryDir();
                            item.targetClass = ActivityViewOutput.class;
                            item.idKey = "output_id";
                            item.actionLabel = getString(R.string.ic_output);
                            item.date = AppUtils.getLongColumn(cursor, "last_edit_date");
                            costEntries.add(item);
                            continue;
                        }
                        // An in-range output is always listed. Unlike the branch above, it leaves
                        // date at 0.
                        CostEntry item = new CostEntry();
                        item.id = outputId;
                        item.description = getString(R.string.product_name) + " : " + AppUtils.boldHtml(productName);
                        item.detail = getString(R.string.output_amount) + " : "
                                + AppUtils.boldHtml(G.getNumberFormat().format(outputCount) + " " + ProductUtils.getUnit("" + productId));
                        item.subDetail = getString(R.string.output_price) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
                        item.idPrefix = "output_";
                        item.iconPath = G.getInventoryDir();
                        item.targetClass = ActivityViewOutput.class;
                        item.idKey = "output_id";
                        item.actionLabel = getString(R.string.ic_output);
                        costEntries.add(item);
                    }
                }
                cursor.close();
                break;
            }
            // An unrecognized key adds no entries or rows, leaves title unchanged and keeps the
            // activity open.
            default:
                break;
        }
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
            // description, detail and subDetail are parsed as HTML, while extraText below is set as
            // plain text.
            viewHolder.titleView.setText(Html.fromHtml(entry.description));
            viewHolder.descriptionView.setText(Html.fromHtml(entry.detail));
            viewHolder.description2View.setText(Html.fromHtml(entry.subDetail));
            // The third line is made visible only when there is text for it.
            if (entry.extraText != null && entry.extraText.length() > 0){
                viewHolder.description3View.setVisibility(View.VISIBLE);
                viewHolder.description3View.setText(entry.extraText);
            } else {
                viewHolder.description3View.setVisibility(View.GONE);
            }
            // Clears any bitmap left from the entry this recycled holder last showed, before the
            // new image is requested.
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imageLabelView.setText(entry.actionLabel);
            // The image key is the entry's idPrefix followed by the entry id, and the entry's date is
            // passed along with it.
            new ImageLoader().loadImage(getActivity(), entry.idPrefix + entry.id, viewHolder.imageView, entry.date);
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
}
