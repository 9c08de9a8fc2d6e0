package old.adinapp.supermarket.sync;

import static old.adinapp.supermarket.login.AccountJobsTest.account;
import static old.adinapp.supermarket.login.AccountJobsTest.logIn;
import static old.adinapp.supermarket.login.AccountJobsTest.next;
import static old.adinapp.supermarket.login.AccountJobsTest.one;
import static old.adinapp.supermarket.AppTestBase.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.login.AccountJobsTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountManager;
import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.main.PremiumStatus;
import beltenor.ServerSync;

/**
 * The gold plan's sync between two installs of the app: one install uploads, then a new install
 * (another data folder) logs in to the same account and downloads. The gold flags are set by the
 * test after the plan check (the stand-in answers free); the sync runs from the financial list,
 * whose load and pull-to-refresh send and fetch without asking for the plan again.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    static final String USER = "shop_sync", PASS = "secret1";

    @After
    public void tearDown() {
        backend.BackendServer.stop();
    }

    /** A new install: the app's start and login as the shop (signed up on the first install). */
    static Activity install() {
        Activity list = AccountJobsTest.freshStart();
        account(USER, PASS, "");
        logIn(list, USER, PASS);
        return list;
    }

    /** The gold flags, then the financial list from the drawer; its load syncs. */
    static Activity financial(Activity list) {
        PremiumStatus.setServerPremium(list);
        list.findViewById(R.id.lytFinancial).performClick();
        Activity financial = next(list);
        assertEquals(ActivityFinancial.class, financial.getClass());
        waitForSync();
        return financial;
    }

    /** Runs the app until a sync has ended: the fetch applied and every row's send answered. */
    static void waitForSync() {
        AppStart.idle(500);
        for (int i = 0; i < 150 && (ServerSync.syncing || unsent() > 0); i++)
            AppStart.idle(100);
        assertTrue("sync did not end", !ServerSync.syncing && unsent() == 0);
    }

    static int unsent() {
        int n = 0;
        for (String table : ServerSync.getTableNames())
            n += Integer.parseInt(one("SELECT count(*) FROM " + table + " WHERE id > 0 AND is_send_to_server != 1"));
        return n;
    }

    /** What the server now holds for the shop, as any install of it downloads it. */
    static JSONObject serverRows() throws Exception {
        return new JSONObject(post("API2.php", "work", "add_date_to_device", "username", USER, "password", PASS,
                "shop_code", AccountManager.getStoreCode(G.getAppContext()), "lastSyncDate", "2019-01-20 20:00:00"));
    }

    static String field(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.edt)).getText().toString();
    }

    @Test
    public void syncBetweenTwoInstalls() throws Exception {
        // the first install: a customer added on its form, a product, a sale with a part paid
        Activity list = install();
        list.findViewById(R.id.fab).performClick();
        Activity add = next(list);
        ((TextView) add.findViewById(R.id.txtName).findViewById(R.id.edt)).setText("رضا کریمی");
        ((TextView) add.findViewById(R.id.txtPhone).findViewById(R.id.edt)).setText("09121112233");
        add.findViewById(R.id.fab).performClick();
        AppStart.idle(300);
        String customer = one("SELECT customer_id FROM customer WHERE name = 'رضا کریمی'");
        ArrayList<NameValueItem> product = new ArrayList<>();
        product.add(new NameValueItem("name", "چای"));
        product.add(new NameValueItem("sell_price", "50"));
        RecordWriter.insertRecord("product", product, true);
        Intent saleAsk = new Intent(list, old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy.class)
                .putExtra("customer_id", Long.parseLong(customer)).putExtra("customer_name", "رضا کریمی");
        Activity sale = AppStart.open(saleAsk);
        ((TextView) sale.findViewById(R.id.edtBuy).findViewById(R.id.edt)).setText("500");
        ((TextView) sale.findViewById(R.id.edtPay).findViewById(R.id.edt)).setText("200");
        sale.findViewById(R.id.fab).performClick();
        AppStart.idle(300);
        assertEquals("1", one("SELECT count(*) FROM customer_pay WHERE customer_id = " + customer + " AND pay = 200"));
        // the customer's picture, where the customer form keeps it
        new File(G.getCustomerDir()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(G.getCustomerDir() + "customer_" + customer + ".jpg")) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        financial(list);
        JSONObject held = serverRows();
        assertEquals("رضا کریمی", held.getJSONArray("customer_tb").getJSONObject(0).getString("customer_name"));
        assertEquals(1, held.getJSONArray("customer_buy_tb").length());
        assertEquals(1, held.getJSONArray("product_tb").length());

        // the second install: same account, another data folder; its first sync fetches everything
        String shop = AccountManager.getStoreCode(list);
        list = install();
        assertEquals("0", one("SELECT count(*) FROM customer WHERE customer_id = " + customer));
        Activity financial = financial(list);
        assertEquals(shop, AccountManager.getStoreCode(list));
        assertEquals("رضا کریمی|09121112233|500|200", one("SELECT name||'|'||phone||'|'||buy||'|'||pay FROM customer WHERE customer_id = " + customer));
        assertEquals("500", one("SELECT buy FROM customer_buy WHERE customer_id = " + customer + " AND remove = 0"));
        assertEquals("200", one("SELECT pay FROM customer_pay WHERE customer_id = " + customer + " AND remove = 0"));
        assertEquals("چای", one("SELECT name FROM product WHERE remove = 0"));

        // the picture comes from the server when the customer is opened
        AppStart.open(new Intent(list, ActivityViewCustomer.class).putExtra("customer_id", Long.parseLong(customer)));
        for (int i = 0; i < 50 && !new File(G.getCustomerDir() + "customer_" + customer + ".jpg").exists(); i++)
            AppStart.idle(100);
        assertTrue(new File(G.getCustomerDir() + "customer_" + customer + ".jpg").exists());

        // an edit and a removal made here go up on the list's pull-to-refresh
        ArrayList<NameValueItem> phone = new ArrayList<>();
        phone.add(new NameValueItem("phone", "09350000000"));
        RecordWriter.updateRecordById("customer", phone, new NameValueItem("customer_id", customer), true);
        String pay = one("SELECT customer_pay_id FROM customer_pay WHERE customer_id = " + customer);
        RecordWriter.markRemovedById("customer_pay", new NameValueItem("customer_pay_id", pay), true);
        SwipeRefreshLayout swipe = financial.findViewById(R.id.swipe);
        refresh(swipe);
        held = serverRows();
        assertEquals("09350000000", held.getJSONArray("customer_tb").getJSONObject(0).getString("customer_phone"));
        assertEquals("1", held.getJSONArray("customer_pay_tb").getJSONObject(0).getString("remove"));

        // and what another install changes comes down on the next pull-to-refresh
        AppStart.idle(1100);
        post("API.php", "work", "add_date_to_server", "username", USER, "password", PASS, "shop_code", shop,
                "tb_name", "customer", "action", "upd4te", "customer_id", customer, "name", "رضا کریمی نژاد",
                "last_edit_date", "" + System.currentTimeMillis());
        refresh(swipe);
        assertEquals("رضا کریمی نژاد", one("SELECT name FROM customer WHERE customer_id = " + customer));
    }

    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        waitForSync();
    }
}
