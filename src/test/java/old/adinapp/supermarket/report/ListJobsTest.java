/*
 * Tests the drawer's list popup under Robolectric. Each test installs fresh, seeds data through
 * ReportJobsTest's helpers and adds one return. It then taps a popup entry by its position, opens
 * the screen that tap started and waits until that screen's list has items. Counts are checked
 * against SQL over the same tables. A tap on a row is judged by the intent it starts: its class
 * name and its id extra. Permission flags are static, so they are reset after every test.
 */
package old.adinapp.supermarket.report;

import static old.adinapp.supermarket.report.ReportJobsTest.list;
import static old.adinapp.supermarket.report.ReportJobsTest.sum;
import static old.adinapp.supermarket.report.ReportJobsTest.toast;
import static old.adinapp.supermarket.report.ReportJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.ActivityLastChanges;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import permission.PermissionFlags;

/** The drawer's list popup: the recent changes feed and the lists of sales, purchases and returns. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /**
     * The start screen; the popup and the report are reached through its drawer, and the screens
     * they start are read from it.
     */
    Activity customers;

    @Before
    public void setUp() {
        // Fresh install and the shared seed, plus one return of product 31 from customer 11's
        // purchase 101, so the returns list has a row.
        AppStart.freshInstall();
        customers = AppStart.start();
        ReportJobsTest.seed();
        ReportJobsTest.add("back_from_sale", "back_from_sale_id", 98, "customer_id", 11, "customer_buy_id", 101,
                "product_id", 31, "count", 1, "price", 15, "date_time", ReportJobsTest.TODAY + "-11:00");
    }

    @After
    public void tearDown() {
        // workersAreRefused loads a denying set of flags; resetting them keeps that set out of
        // later tests.
        PermissionFlags.reset();
    }

    /** Drawer, list popup, then the entry at the given place (0 recent changes, 1 returns, 2 sales, 3 purchases). */
    Dialog popupEntry(int entry) {
        customers.findViewById(R.id.lytList).performClick();
        // The idle lets the popup show before it is read back as the latest dialog.
        AppStart.idle(200);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((ViewGroup) popup.findViewById(R.id.lytAll)).getChildAt(entry).performClick();
        AppStart.idle(200);
        // Returned so a test can check the popup stays open after a refused entry.
        return popup;
    }

    static Activity opened(Activity from) {
        Activity a = AppStart.open(shadowOf(from).getNextStartedActivity());
        // Waits until the list has items. It gives up quietly after 200 idle rounds, and an empty
        // list then fails in the caller's assertions.
        waitFor(() -> list(a.getWindow().getDecorView()).getAdapter().getItemCount() > 0);
        return a;
    }

    static String title(RecyclerView rows, int i) {
        // Reads an attached row view by its position, so the index must be a row that is currently
        // laid out.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString();
    }

    static Intent tapRow(Activity screen, int i) {
        list(screen.getWindow().getDecorView()).getChildAt(i).findViewById(R.id.lytRoot).performClick();
        // Null when the tap started no activity; the removal test relies on this.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Tables whose rows the recent changes feed counts; the fund_acc rows of type 1 and 2 are
     * added to the count separately below.
     */
    static final String TABLES = "customer customer_buy customer_pay seller seller_buy seller_pay product input output "
            + "cost cheque deposit withdrawal back_from_sale";

    @Test
    public void recentChangesOpenTheirScreens() {
        // Ali is the customer added last
        G.getDatabase().execSQL("UPDATE customer SET in5ert_date = ?, last_edit_date = ? WHERE customer_id = 11",
                new Object[]{System.currentTimeMillis() + 1000, System.currentTimeMillis() + 1000});
        // Customer 11 is dated one second ahead, so its add entry is first in the newest-first
        // feed.
        popupEntry(0);
        Activity feed = opened(customers);
        assertEquals(ActivityLastChanges.class, feed.getClass());
        // The feed should hold one entry per record: every row with a positive id in the listed
        // tables, plus the fund_acc rows of type 1 and 2.
        double rows = sum("SELECT COUNT(*) FROM fund_acc WHERE id > 0 AND type IN (1, 2)");
        for (String table : TABLES.split(" "))
            rows += sum("SELECT COUNT(*) FROM " + table + " WHERE id > 0");
        RecyclerView list = list(feed.getWindow().getDecorView());
        assertEquals((int) rows, list.getAdapter().getItemCount());
        // The title joins the action text and the name with " : ".
        assertEquals(feed.getString(R.string.add_new_customer) + " : علی", title(list, 0));
        Intent open = tapRow(feed, 0);
        assertEquals(ActivityViewCustomer.class.getName(), open.getComponent().getClassName());
        assertEquals(11L, open.getLongExtra("customer_id", 0));
    }

    @Test
    public void recentChangesTellEditsAndRemovals() {
        long now = System.currentTimeMillis();
        // Customer 12 is removed with an edit date two seconds ahead, and customer 11 is edited
        // one second ahead. So 12 is listed first as a removal and 11 second as an edit.
        G.getDatabase().execSQL("UPDATE customer SET remove = 1, last_edit_date = ? WHERE customer_id = 12", new Object[]{now + 2000});
        G.getDatabase().execSQL("UPDATE customer SET last_edit_date = ? WHERE customer_id = 11", new Object[]{now + 1000});
        popupEntry(0);
        Activity feed = opened(customers);
        RecyclerView list = list(feed.getWindow().getDecorView());
        assertEquals(feed.getString(R.string.remove_customer) + " : رضا", title(list, 0));
        assertEquals(feed.getString(R.string.edit_customer) + " : علی", title(list, 1));
        // a removed record has no screen to open
        assertNull(tapRow(feed, 0));
        assertEquals(ActivityViewCustomer.class.getName(), tapRow(feed, 1).getComponent().getClassName());
    }

    @Test
    public void workersAreRefused() throws Exception {
        // The marketer flag makes the account a worker; the recent changes entry then shows a
        // refusal toast, starts nothing and leaves the popup open.
        AccountManager.setMarketerFlag(customers, true);
        Dialog popup = popupEntry(0);
        assertEquals(customers.getString(R.string.no_permission), toast());
        assertNull(shadowOf(customers).getNextStartedActivity());
        assertTrue(popup.isShowing());
        // a worker without the report right is sent back from the report screen
        PermissionFlags.load(new JSONObject().put(PermissionFlags.VIEW_REPORT, 0));
        customers.findViewById(R.id.lytReport).performClick();
        AppStart.idle(300);
        // The report screen opens and finishes at once, with the refusal toast and a start of the
        // customer list.
        Activity report = AppStart.open(shadowOf(customers).getNextStartedActivity());
        assertTrue(report.isFinishing());
        assertEquals(customers.getString(R.string.no_permission), toast());
        assertEquals(ActivityCustomerList.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsOfSalesPurchasesAndReturns() {
        // Each line holds the popup position, the table_name extra, the screen a row opens, the id
        // extra key, and the newest seeded id. These are return 98; sale 103, today at 12:00,
        // ahead of 101 at 10:00 and the older 102; and purchase 61.
        Object[][] lists = {{1, "back_from_sale", ActivityBackFromSale.class, "back_from_sell_id", 98L},
                {2, "customer_buy", ActivityViewCustomerBuy.class, "customer_buy_id", 103L},
                {3, "seller_buy", ActivityViewSellerBuy.class, "seller_buy_id", 61L}};
        for (Object[] l : lists) {
            popupEntry((Integer) l[0]);
            Activity screen = opened(customers);
            assertEquals(l[1], screen.getIntent().getStringExtra("table_name"));
            // The list count must match all rows of that table with a positive id.
            assertEquals((int) sum("SELECT COUNT(*) FROM " + l[1] + " WHERE id > 0"),
                    list(screen.getWindow().getDecorView()).getAdapter().getItemCount());
            // the newest first; a tap opens its screen
            Intent open = tapRow(screen, 0);
            assertEquals(((Class<?>) l[2]).getName(), open.getComponent().getClassName());
            assertEquals(l[4], open.getLongExtra((String) l[3], 0));
        }
    }

    @Test
    public void salesListHidesRemovedCustomersAndSearches() {
        // Removing customer 12 hides sale 103, which leaves 101 and 102.
        G.getDatabase().execSQL("UPDATE customer SET remove = 1 WHERE customer_id = 12");
        popupEntry(2);
        Activity sales = opened(customers);
        RecyclerView rows = list(sales.getWindow().getDecorView());
        assertEquals(2, rows.getAdapter().getItemCount());
        ((EditText) sales.findViewById(R.id.edtSearch)).setText("500");
        AppStart.idle(200);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(title(rows, 0).startsWith("علی"));
    }
}
