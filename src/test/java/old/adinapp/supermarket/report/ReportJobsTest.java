/*
 * Robolectric tests of the report screen, plus static helpers that ListJobsTest also uses. setUp
 * installs fresh and seeds a small fixed data set whose totals the assertions trace. It then opens
 * the report with the intent from the drawer tap, through an ActivityController, so tests can
 * pause and resume it. A test picks a tab, period or filter by tapping its text and presses
 * calculate. It waits for the progress bar to hide, then reads the rows as "title = value" lines.
 * Details, export and chart links start further screens that are opened through next; expected
 * numbers are written out from the seed or taken from SQL over it.
 */
package old.adinapp.supermarket.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import beltenor.AppUtils;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.invoice.ShadowPdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The report screen from the drawer: its sections, periods and filters, the details, exports and the bar chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ReportJobsTest {

    /**
     * Read once when the class loads. It is stored as is in date columns, joined with a time for
     * date_time and received_date, and stripped of slashes for a cost's add_date.
     */
    static final String TODAY = AppUtils.getPersianDateString();

    /**
     * The controller drives the report's lifecycle (focus, pause, resume); report is the activity
     * it built, and its fields are read directly.
     */
    ActivityController<ActivityReport> screen;
    ActivityReport report;

    @Before
    public void setUp() {
        AppStart.freshInstall();
        Activity customers = AppStart.start();
        seed();
        customers.findViewById(R.id.lytReport).performClick();
        AppStart.idle(300);
        // Built from the intent that the drawer tap started, so the report gets the same extras
        // the app passes.
        screen = Robolectric.buildActivity(ActivityReport.class, shadowOf(customers).getNextStartedActivity()).setup().visible();
        report = screen.get();
        // the window gets its focus: the screen selects "all time" and the customer tab
        screen.windowFocusChanged(true);
        AppStart.idle(300);
    }

    /**
     * Inserts one row: remove 0 and insert and edit times of now first, then each value stored as
     * its String.valueOf text. A later pair for the same column replaces the earlier one, an odd
     * count of arguments throws ArrayIndexOutOfBoundsException, and a failed insert (-1) fails the
     * assertion.
     */
    static void add(String table, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put("remove", 0);
        v.put("in5ert_date", System.currentTimeMillis());
        v.put("last_edit_date", System.currentTimeMillis());
        for (int i = 0; i < columnsAndValues.length; i += 2)
            v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        assertTrue(G.getDatabase().insert(table, null, v) > 0);
    }

    /** Two customers (one old purchase), two products, one seller, a fund, a bank account, a cost and two cheques. */
    static void seed() {
        // Customer 11's buy of 700 equals its purchases 101 (500, today) and 102 (200, an old
        // date); customer 12's 200 is purchase 103, today.
        add("customer", "customer_id", 11, "name", "علی", "buy", 700, "pay", 300, "offs", 50);
        add("customer", "customer_id", 12, "name", "رضا", "buy", 200, "pay", 0, "offs", 0);
        add("customer_buy", "customer_buy_id", 101, "customer_id", 11, "name", "علی", "buy", 500, "pay", 300, "offs", 50,
                "customer_buy_date", TODAY, "customer_buy_time", "10:00");
        add("customer_buy", "customer_buy_id", 102, "customer_id", 11, "name", "علی", "buy", 200, "pay", 0, "offs", 0,
                "customer_buy_date", "1390/01/05", "customer_buy_time", "11:00");
        add("customer_buy", "customer_buy_id", 103, "customer_id", 12, "name", "رضا", "buy", 200, "pay", 0, "offs", 0,
                "customer_buy_date", TODAY, "customer_buy_time", "12:00");
        add("customer_pay", "customer_pay_id", 201, "customer_id", 11, "customer_buy_id", 101, "name", "علی", "pay", 300,
                "customer_pay_date", TODAY, "customer_pay_time", "10:00");
        // Product 31: 10 in and 4 out leaves 6, below its alert of 10, and it expires today.
        // Product 32: 5 in and 5 out leaves none.
        add("product", "product_id", 31, "name", "شیر", "input", 10, "output", 4, "unit", "عدد", "buy_price", 10,
                "sell_price", 15, "inventory_alert", 10, "expiry_date", TODAY, "expiry_date_alert_count", 5);
        add("product", "product_id", 32, "name", "نان", "input", 5, "output", 5, "unit", "عدد", "buy_price", 2, "sell_price", 3);
        add("input", "input_id", 41, "product_id", 31, "input", 10, "buy_price", 10, "input_date", TODAY, "input_time", "08:00");
        add("input", "input_id", 42, "product_id", 32, "input", 5, "buy_price", 2, "input_date", TODAY, "input_time", "08:00");
        // 4 + 5 = 9 units out. At buy prices of 10 and 2, the sale profit is 4 x 5 + 5 x 1 = 25.
        add("output", "output_id", 51, "product_id", 31, "customer_buy_id", 101, "output_count", 4, "sell_price", 15,
                "output_date", TODAY, "output_time", "10:00");
        add("output", "output_id", 52, "product_id", 32, "customer_buy_id", 103, "output_count", 5, "sell_price", 3,
                "output_date", TODAY, "output_time", "12:00");
        add("seller", "seller_id", 21, "name", "پخش", "buy", 1000, "pay", 400, "offs", 20);
        add("seller_buy", "seller_buy_id", 61, "seller_id", 21, "name", "پخش", "buy", 1000, "pay", 400, "offs", 20,
                "seller_buy_date", TODAY, "seller_buy_time", "09:00");
        add("seller_pay", "seller_pay_id", 71, "seller_id", 21, "seller_buy_id", 61, "name", "پخش", "pay", 400,
                "seller_pay_date", TODAY, "seller_pay_time", "09:00");
        // One type 2 and one type 1 fund_acc row, each with a deposit and a withdrawal matching
        // its totals; the fund deposit total checked below is the type 1 row's 500.
        add("fund_acc", "fund_acc_id", 81, "type", 2, "name", "ملت", "deposit", 900, "withdrawal", 100);
        add("fund_acc", "fund_acc_id", 82, "type", 1, "name", "دخل", "deposit", 500, "withdrawal", 50);
        add("deposit", "deposit_id", 91, "fund_acc_id", 81, "price", 900, "date_time", TODAY + "-10:00");
        add("deposit", "deposit_id", 92, "fund_acc_id", 82, "price", 500, "date_time", TODAY + "-10:00");
        add("withdrawal", "withdrawal_id", 93, "fund_acc_id", 81, "price", 100, "date_time", TODAY + "-10:00");
        add("withdrawal", "withdrawal_id", 94, "fund_acc_id", 82, "price", 50, "date_time", TODAY + "-10:00");
        // A one-off cost of 250 with empty from and to dates.
        add("cost", "cost_id", 95, "name", "اجاره", "price", 250, "from_date", "", "to_date", "",
                "add_date", TODAY.replace("/", "") + "-1000");
        // A type 1 cheque from customer 11 and a type 2 cheque to seller 21; the customer payment
        // total counts the 150 along with the 300 paid.
        add("cheque", "cheque_id", 96, "customer_id", 11, "type", 1, "cheque_price", 150, "received_date", TODAY + " - 10:00", "is_passed", 0);
        add("cheque", "cheque_id", 97, "seller_id", 21, "type", 2, "cheque_price", 100, "received_date", TODAY + " - 10:00", "is_passed", 0);
    }

    static double sum(String sql) {
        try (Cursor c = G.getDatabase().rawQuery(sql, null)) {
            // The first column of the first row as a double, or 0 when the query yields no row.
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    static String money(double amount) {
        // Builds amounts the way the assertions expect the report to print them: the formatted
        // number, a space, then the currency.
        return G.getNumberFormat().format(amount) + " " + G.getCurrency();
    }

    /** Every view of the type in the tree, in drawing order. */
    static <T extends View> ArrayList<T> all(View v, Class<T> type, ArrayList<T> found) {
        // Preorder walk: a view is added before its children, so first returns the outermost
        // match, earliest in drawing order.
        if (type.isInstance(v))
            found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    static <T extends View> T first(View v, Class<T> type) {
        ArrayList<T> found = all(v, type, new ArrayList<>());
        // Null when the tree has no view of that type.
        return found.isEmpty() ? null : found.get(0);
    }

    static RecyclerView list(View v) {
        return first(v, RecyclerView.class);
    }

    /** The first text view whose text (or first line) is the text. */
    static View find(View v, String text) {
        for (TextView t : all(v, TextView.class, new ArrayList<>()))
            if ((t.getText() + "\n").startsWith(text + "\n"))
                return t;
        return null;
    }

    /** Taps the view showing the text (or the first clickable view around it). */
    static void tap(View root, String text) {
        View v = find(root, text);
        // Climbs parents until one has a click listener; a text that is not found gives null here
        // and a NullPointerException.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        AppStart.idle(200);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) {
        // Up to 200 rounds of 100 ms idle. On timeout it returns quietly, and the next assertion
        // reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            AppStart.idle(100);
    }

    /** Opens the screen the last tap started and waits for its wait dialog to close. */
    static Activity next(Activity from) {
        // The idle comes first so that the tap's start is recorded before it is read.
        AppStart.idle(100);
        Intent i = shadowOf(from).getNextStartedActivity();
        Activity a = AppStart.open(i);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text view with id text inside the toast's view; null when no toast has been
        // shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    void calculate() {
        report.findViewById(R.id.btnCalculate).performClick();
        // Calculation counts as done once the progress bar is no longer visible.
        waitFor(() -> report.progressBar.getVisibility() != View.VISIBLE);
    }

    /** The report rows on screen, "title = value" a line. */
    String table() {
        StringBuilder sb = new StringBuilder();
        for (TableRow row : rows())
            sb.append(text(row, R.id.txtTitle)).append(" = ").append(text(row, R.id.txtDesc)).append('\n');
        return sb.toString();
    }

    ArrayList<TableRow> rows() {
        // Only TableRows under lytAll2 count as report rows.
        return all(report.findViewById(R.id.lytAll2), TableRow.class, new ArrayList<>());
    }

    View row(String title) {
        // The row is the title text's direct parent, so the title must match a row's whole text or
        // its first line.
        return (View) find(report.findViewById(R.id.lytAll2), title).getParent();
    }

    /** Picks a date in the date dialog the row opens; null keeps the day it shows (today). */
    void pickDate(int rowId, Integer year) {
        report.findViewById(rowId).performClick();
        AppStart.idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (year != null)
            first(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(year);
        // The positive button confirms the shown or changed date.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(200);
    }

    @Test
    public void reportShowsEverySection() {
        // Item 4 is the period the screen selects when the window gets focus.
        assertEquals(4, report.periodSelector.getCurrentSelectedItem());
        tap(report.tabView, "همه");
        calculate();
        String t = table();
        // customers, sellers, inventory, financial and benefit, all time
        assertTrue(t, t.contains("جمع خریدها = " + money(sum("SELECT SUM(buy) FROM customer_buy WHERE remove = 0"))));
        // Payments: 300 paid plus the 150 type 1 cheque gives 450.
        assertTrue(t, t.contains("جمع پرداخت‌ها = " + money(sum("SELECT SUM(pay) FROM customer_pay")
                + sum("SELECT SUM(cheque_price) FROM cheque WHERE type = 1"))));
        assertTrue(t, t.contains("جمع خریدها = " + money(sum("SELECT SUM(buy) FROM seller_buy"))));
        // 4 of product 31 plus 5 of product 32 gives 9 units.
        assertTrue(t, t.contains("مقدار خروجی = 9 واحد"));
        assertTrue(t, t.contains("کل مبلغ خرید کالا بدون تخفیف = " + money(sum("SELECT SUM(input * buy_price) FROM input"))));
        // Only the type 1 fund's deposit of 500 is counted.
        assertTrue(t, t.contains("مبلغ واریز به صندوق‌ها = " + money(500)));
        assertTrue(t, t.contains("هزینه‌ها = " + money(250)));
        // FIFO: milk 4 x (15 - 10) + bread 5 x (3 - 2)
        assertTrue(t, t.contains("سود فروش = " + money(25)));
        // stock left: 6 milk bought at 10, sold at 15
        assertTrue(t, t.contains("سرمایه انبار با قیمت خرید = " + money(60)));
        // 6 left x sell price 15 gives 90; at buy price 10 the same 6 give 60.
        assertTrue(t, t.contains("سرمایه انبار با قیمت فروش = " + money(90)));
    }

    @Test
    public void periodsAndDatesLimitTheTotals() {
        // The date ten days back comes as digits that the regex splits 4-2-2 into the slash form
        // that TODAY uses.
        String tenDaysAgo = ("" + AppUtils.subtractDaysFromPersianDate(TODAY, 10)).replaceAll("(....)(..)(..)", "$1/$2/$3");
        add("customer_buy", "customer_buy_id", 104, "customer_id", 12, "name", "رضا", "buy", 100,
                "customer_buy_date", tenDaysAgo, "customer_buy_time", "09:00");
        report.customersCheck.setChecked(true);
        // Buy totals per period: today is 500 + 200 = 700. A week leaves out the 100 from ten days
        // ago. A month adds it, for 800. All time also adds old purchase 102, for 1,000.
        String[][] periods = {{"امروز", "700"}, {"هفته گذشته", "700"}, {"ماه گذشته", "800"}, {"از ابتدا تا انتها", "1,000"}};
        for (String[] period : periods) {
            tap(report.periodSelector, period[0]);
            calculate();
            assertTrue(period[0] + table(), table().contains("جمع خریدها = " + period[1] + " " + G.getCurrency()));
        }
        // last month charges a running cost, begun 40 days ago and ending in 20, only a share of its price
        String fortyDaysAgo = "" + AppUtils.subtractDaysFromPersianDate(TODAY, 40);
        add("cost", "cost_id", 99, "name", "انبار", "price", 6000, "from_date", fortyDaysAgo,
                "to_date", AppUtils.addDaysToPersianDate(TODAY, 20), "add_date", fortyDaysAgo + "-1000");
        tap(report.tabView, "همه");
        tap(report.periodSelector, "ماه گذشته");
        calculate();
        java.util.regex.Matcher costs = java.util.regex.Pattern.compile("هزینه‌ها = ([\\d,]+)").matcher(table());
        assertTrue(table(), costs.find());
        // Only part of the 6000 falls in the month, so the cost shown must be below it.
        assertTrue(table(), Double.parseDouble(costs.group(1).replace(",", "")) < 6000);
        // a custom range from the date dialogs: today to today
        tap(report.periodSelector, "بازه زمانی");
        // Confirming both dialogs unchanged gives a range of today to today, which holds 700.
        pickDate(R.id.from, null);
        pickDate(R.id.to, null);
        calculate();
        assertTrue(table(), table().contains("جمع خریدها = " + money(700)));
        // an end before the start is refused
        pickDate(R.id.to, 1390);
        assertEquals(report.getString(R.string.start_date_befor_end_date_alert), toast());
        assertEquals(0, report.contentLayout.getChildCount());
    }

    @Test
    public void pickedCustomersAndProductsFilterTheReport() {
        // nobody picked and "all" unchecked: nothing counted
        calculate();
        // With nobody picked and customersCheck unchecked, the buy total is 0.
        assertTrue(table().contains("جمع خریدها = " + money(0)));
        report.findViewById(R.id.flexCustomers).performClick();
        Activity picker = next(report);
        // The picker opens in multi-select mode; one tap picks customer 12 and closes it.
        assertEquals(true, picker.getIntent().getBooleanExtra("multiSelect", false));
        tap(picker.getWindow().getDecorView(), "رضا");
        assertTrue(picker.isFinishing());
        // Pause and resume run the report's resume step after the picker closes and before the
        // next calculation.
        screen.pause().resume();
        calculate();
        // Only customer 12's purchases count: 200.
        assertTrue(table(), table().contains("جمع خریدها = " + money(sum("SELECT SUM(buy) FROM customer_buy WHERE customer_id = 12"))));
        tap(report.tabView, "انبار");
        report.findViewById(R.id.flexProducts).performClick();
        picker = next(report);
        tap(picker.getWindow().getDecorView(), "شیر");
        screen.pause().resume();
        calculate();
        // Product 31 alone: 10 in and 4 out.
        assertTrue(table(), table().contains("مقدار ورود کالا = 10 واحد"));
        assertTrue(table().contains("مقدار خروجی = 4 واحد"));
    }

    @Test
    public void detailsListTheRowsOfAReportLine() {
        report.customersCheck.setChecked(true);
        tap(report.periodSelector, "امروز");
        calculate();
        // Today with all customers checked, so the buy total's details list today's purchases.
        row("جمع خریدها").findViewById(R.id.txtDetails).performClick();
        Activity details = next(report);
        assertEquals(report.getString(R.string.customer_buy_list), ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView rows = list(details.getWindow().getDecorView());
        // Two purchases are dated today: 101 and 103.
        assertEquals((int) sum("SELECT COUNT(*) FROM customer_buy WHERE customer_buy_date = '" + TODAY + "'"), rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        // The first row is purchase 103 (200, at 12:00), and a tap on it opens that purchase.
        assertTrue(((TextView) first.findViewById(R.id.txtDesc)).getText().toString().contains(money(200)));
        first.findViewById(R.id.lytRoot).performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityViewCustomerBuy.class.getName(), open.getComponent().getClassName());
        assertEquals(103L, open.getLongExtra("customer_buy_id", 0));
    }

    @Test
    public void everyDetailsLinkListsItsRows() {
        Map<String, Integer> expected = new HashMap<>();
        // Expected item count for each details query key over all time; for example,
        // customer_buy=3 is the three seeded purchases.
        for (String pair : ("customer_list=2 customer_buy=3 customer_pay=2 customer_off=1 customer_most_buy=2 customer_most_pay=1 "
                + "customer_by_debt=2 seller_list=1 seller_buy=1 seller_pay=2 seller_off=1 seller_most_buy=1 seller_most_pay=1 "
                + "seller_by_debt=1 product_list=2 input=2 output=2 goods_by_inventory=1 goods_by_no_inventory=1 "
                + "mostInputProduct=1 mostOutputProduct=1 product_by_expire_soon=1 product_by_low_inventory=1 fund_list=1 "
                + "account_list=1 deposit_to_fund=1 deposit_to_account=1 withdrawal_from_fund=1 withdrawal_from_account=1 "
                + "costs=1 income_cheque_num=1 out_cheque_num=1 new_benefit=2 new_all_fund=2 capital_based_on_sales_price=1").split(" "))
            expected.put(pair.split("=")[0], Integer.valueOf(pair.split("=")[1]));
        // with the primary fund when the install made one
        expected.put("fund_list", (int) sum("SELECT COUNT(*) FROM fund_acc WHERE id > 0 AND type = 1"));
        tap(report.tabView, "همه");
        calculate();
        for (TableRow row : rows()) {
            // Each visible details link is opened. Its key is the query extra up to "@" and is
            // removed from the map, so a repeated or unknown key gets null and fails the count
            // check.
            if (row.findViewById(R.id.txtDetails).getVisibility() != View.VISIBLE)
                continue;
            row.findViewById(R.id.txtDetails).performClick();
            Activity details = next(report);
            String key = details.getIntent().getStringExtra("query").split("@")[0];
            Integer count = expected.remove(key);
            assertEquals(key, count, (Integer) list(details.getWindow().getDecorView()).getAdapter().getItemCount());
        }
        // Any key left in the map was never reached by a link.
        assertTrue("not reached: " + expected, expected.isEmpty());
    }

    /** Export dialog choice, then the details screen builds the rows and the report writes the file on return. */
    File export(String rowTitle, int choice) {
        // The choice decides the format: lyt1 gives xls and any other choice gives pdf, which also
        // sets the extension searched for below.
        row(rowTitle).findViewById(R.id.txtExport).performClick();
        AppStart.idle(200);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Activity details = next(report);
        // The details screen builds the rows and finishes at once.
        assertTrue(details.isFinishing());
        screen.pause().resume();
        AppStart.idle(200);
        // Yes confirms the write; the long idle gives the report time to save the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();
        AppStart.idle(1500);
        // The first matching file in docDir, or null when there is none or the folder cannot be
        // listed.
        File[] files = new File(G.docDir).listFiles((dir, name) -> name.endsWith(choice == R.id.lyt1 ? ".xls" : ".pdf"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void exportToExcelAndPdf() throws Exception {
        // the phone's storage is where the app made its folders (G keeps them for the whole run)
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(G.externalStorageDir));
        report.customersCheck.setChecked(true);
        calculate();
        File xls = export("جمع خریدها", R.id.lyt1);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(report.getString(R.string.buy_code), sheet.getRow(0).getCell(0).getStringCellValue());
            // One header row plus one row per purchase with a positive id; the row for purchase
            // 101 holds 500 in its third cell.
            assertEquals(1 + (int) sum("SELECT COUNT(*) FROM customer_buy WHERE id > 0"), sheet.getPhysicalNumberOfRows());
            for (int r = 1; r < sheet.getPhysicalNumberOfRows(); r++)
                if (sheet.getRow(r).getCell(0).getStringCellValue().equals("101"))
                    assertEquals("500", sheet.getRow(r).getCell(2).getStringCellValue());
        }
        // the saved dialog shares the file through the app's file provider
        ShadowDialog.getLatestDialog().findViewById(R.id.lytPng).performClick();
        // lytPng starts a chooser; the send intent inside it carries the xls as its stream,
        // matched here by file name.
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(xls.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        File pdf = export("جمع پرداخت‌ها", R.id.lyt2);
        // A written PDF starts with the "%PDF" bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF"));
        // No in the saved dialog opens the pdf with a view intent of type application/pdf.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtNo).performClick();
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
    }

    /** The bank account list: a row opens that account, and the export puts each number in its own column. */
    @Test
    public void accountListOpensAndExportsEachAccount() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(G.externalStorageDir));
        // Card and account numbers with dashes must come out unchanged as text.
        G.getDatabase().execSQL("UPDATE fund_acc SET card_number = '6037-9911-2233-4455', account_number = '1020304050' WHERE fund_acc_id = 81");
        tap(report.tabView, "همه");
        calculate();
        row(report.getString(R.string.account_count)).findViewById(R.id.txtDetails).performClick();
        Activity details = next(report);
        list(details.getWindow().getDecorView()).getChildAt(0).findViewById(R.id.lytRoot).performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityViewBankAccount.class.getName(), open.getComponent().getClassName());
        assertEquals(81L, open.getLongExtra("fund_acc_id", 0));
        File xls = export(report.getString(R.string.account_count), R.id.lyt1);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 1 is the first data row; columns 6 and 7 hold the card and account numbers.
            assertEquals("6037-9911-2233-4455", sheet.getRow(1).getCell(6).getStringCellValue());
            assertEquals("1020304050", sheet.getRow(1).getCell(7).getStringCellValue());
        }
    }

    @Test
    public void exportOfAnEmptyListWritesNoFile() {
        tap(report.tabView, "فروشنده");
        // Zero discounts leave the seller discount list empty, so the export writes no file and
        // shows the no_item_found toast.
        G.getDatabase().execSQL("UPDATE seller_buy SET offs = 0");
        calculate();
        assertNull(export("جمع تخفیف‌ها", R.id.lyt1));
        assertEquals(report.getString(R.string.no_item_found), toast());
    }

    @Test
    public void rankedBarCharts() {
        tap(report.tabView, "همه");
        calculate();
        int charts = 0;
        for (TableRow row : rows()) {
            // Only rows whose export link shows the chart text open a bar chart.
            if (!text(row, R.id.txtExport).equals(report.getString(R.string.chart)))
                continue;
            row.findViewById(R.id.txtExport).performClick();
            Activity chart = next(report);
            RecyclerView bars = list(chart.getWindow().getDecorView());
            // the top bar is the one the report names as the most
            String most = text(row, R.id.txtDesc);
            // The top bar's title and value must both appear in the row's description.
            assertTrue(most, most.contains(text(bars.getChildAt(0), R.id.txtValue)) && most.contains(text(bars.getChildAt(0), R.id.txtTitle)));
            // Post-increment: only the first chart, customers by buy, runs the detailed checks
            // below.
            if (charts++ > 0)
                continue;
            // customers by buy: Ali's two purchases, then Reza
            assertEquals(2, bars.getAdapter().getItemCount());
            assertEquals("رضا", text(bars.getChildAt(1), R.id.txtTitle));
            // Customer 12's 200 is second, after customer 11's 700.
            assertEquals(money(200), text(bars.getChildAt(1), R.id.txtValue));
            // A tap on a bar opens a dialog, and its view option opens customer 11.
            bars.getChildAt(0).performClick();
            AppStart.idle(200);
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), report.getString(R.string.view));
            Intent open = shadowOf(chart).getNextStartedActivity();
            assertEquals(ActivityViewCustomer.class.getName(), open.getComponent().getClassName());
            assertEquals(11L, open.getLongExtra("customer_id", 0));
            bars.getChildAt(0).performClick();
            AppStart.idle(200);
            // Hiding the bar drops it from the list and closes the dialog.
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), report.getString(R.string.hide_from_chart));
            assertEquals(1, bars.getAdapter().getItemCount());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // products by input and output, customers and sellers by buy and pay
        assertEquals(6, charts);
    }
}
