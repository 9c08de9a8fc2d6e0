/*
 * Robolectric tests of the workers (marketers) an owner creates: adding, editing and viewing them,
 * their activity feed, the worker-count limit with its refused purchase, and a worker logging in
 * with its own data folder and rights. Each test starts from freshStart with owner_w registered on
 * the server. openWorkers logs in, sets the server paid flag and walks the account menu to the
 * workers list. Workers are created either through the form or straight through the server's
 * updateMarketer action, and the results are read back with post or from the screens.
 */
package old.adinapp.supermarket.login;

import static old.adinapp.supermarket.login.AccountJobsTest.account;
import static old.adinapp.supermarket.login.AccountJobsTest.latestDialogView;
import static old.adinapp.supermarket.login.AccountJobsTest.logIn;
import static old.adinapp.supermarket.login.AccountJobsTest.next;
import static old.adinapp.supermarket.AppTestBase.post;
import static old.adinapp.supermarket.login.AccountJobsTest.tap;
import static old.adinapp.supermarket.login.AccountJobsTest.texts;
import static old.adinapp.supermarket.login.AccountJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.marketer.ActivityAddOrEditMarketer;
import old.adinapp.supermarket.marketer.ActivityMarketerList;
import old.adinapp.supermarket.marketer.ActivityViewMarketer;
import old.adinapp.supermarket.marketer.ActivityViewMarketerWorks;
import old.adinapp.supermarket.marketer.buy.ActivityBuyMarketer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountManager;
import app.main.PremiumStatus;
import beltenor.custom_views.MyCustomEditText;
import permission.PermissionFlags;

@RunWith(RobolectricTestRunner.class)
public class WorkerJobsTest {

    Activity list;

    @Before
    public void setUp() {
        list = AccountJobsTest.freshStart();
        // Only registers the owner; tests log in later through openWorkers or logIn, so workers
        // can be seeded on the server first.
        account("owner_w", "secret1", "");
    }

    @After
    public void tearDown() {
        backend.BackendServer.stop();
    }

    /**
     * These forms use MyCustomEditText with an inner EditText rather than the included R.id.edt
     * rows that AccountJobsTest.type fills, hence this separate helper.
     */
    static void type(Activity a, int id, String text) {
        ((MyCustomEditText) a.findViewById(id)).getEditText().setText(text);
    }

    /** The owner's account screen, its menu (gold plan set by the test after the plan check) and the workers list. */
    Activity openWorkers() {
        logIn(list, "owner_w", "secret1");
        list.findViewById(R.id.lytLogIn).performClick();
        Activity view = next(list);
        AppStart.idle(800);
        PremiumStatus.setServerPremium(view);
        view.findViewById(R.id.txtRight).performClick();
        // The manage-workers entry is found in the menu dialog by its text.
        tap(latestDialogView(), view.getString(R.string.manage_workers));
        Activity workers = next(view);
        assertEquals(ActivityMarketerList.class, workers.getClass());
        AppStart.idle(800);
        return workers;
    }

    @Test
    public void addEditAndViewWorkers() throws Exception {
        Activity workers = openWorkers();
        workers.findViewById(R.id.fab).performClick();
        Activity add = next(workers);
        assertEquals(ActivityAddOrEditMarketer.class, add.getClass());
        type(add, R.id.edtName, "کارمند یک");
        type(add, R.id.edtUserName, "worker_1");
        type(add, R.id.edtPass, "wpass1");
        type(add, R.id.edtInfo, "صندوق");
        ((com.rey.material.widget.CheckBox) add.findViewById(R.id.chkAddCustomer)).setChecked(true);
        add.findViewById(R.id.fab).performClick();
        AppStart.idle(800);
        assertTrue(add.isFinishing());
        assertEquals(add.getString(R.string.data_send_succesful), toast());

        // back on the list, the worker is there; its row opens the worker's screen
        workers = AppStart.open(new Intent(workers, ActivityMarketerList.class));
        AppStart.idle(800);
        RecyclerView rows = workers.findViewById(R.id.recycler_v);
        assertEquals(1, rows.getAdapter().getItemCount());
        // A RecyclerView creates no child rows until it is measured and laid out; without these
        // calls getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertTrue(texts(rows).contains("worker_1"));
        rows.getChildAt(0).findViewById(R.id.lytRoot).performClick();
        Activity view = next(workers);
        assertEquals(ActivityViewMarketer.class, view.getClass());
        AppStart.idle(800);
        assertEquals("کارمند یک", ((MyCustomEditText) view.findViewById(R.id.edtName)).getText());
        assertTrue(texts(view.findViewById(R.id.lyt1)).contains(view.getString(R.string.add_customer)));

        // edit: the form comes filled from the server, the changed name is stored there
        view.findViewById(R.id.fab).performClick();
        Activity edit = next(view);
        AppStart.idle(800);
        assertEquals("worker_1", ((MyCustomEditText) edit.findViewById(R.id.edtUserName)).getText());
        assertTrue(((com.rey.material.widget.CheckBox) edit.findViewById(R.id.chkAddCustomer)).isChecked());
        type(edit, R.id.edtName, "کارمند ارشد");
        edit.findViewById(R.id.fab).performClick();
        AppStart.idle(800);
        assertTrue(edit.isFinishing());
        // readMyMarketer returns the owner's workers; the new name only has to appear somewhere in
        // the reply.
        String stored = post("actions.php", "action", "readMyMarketer", "userName", "owner_w", "password", "secret1");
        assertTrue(stored, stored.contains("کارمند ارشد"));

        // the worker's activity, from the worker screen's menu: what the worker added (synced from its phone)
        java.util.ArrayList<app.main.NameValueItem> row = new java.util.ArrayList<>();
        row.add(new app.main.NameValueItem("name", "مشتری کارمند"));
        row.add(new app.main.NameValueItem("insert_by_user", "worker_1"));
        app.localdb.RecordWriter.insertRecord("customer", row, false);
        view.findViewById(R.id.txtRight).performClick();
        tap(latestDialogView(), view.getString(R.string.marketer_works));
        // The feed screen's intent carries the worker's user name under marketer_user_name; the
        // feed is opened on its own and laid out before its rows are read.
        Intent works = shadowOf(view).getNextStartedActivity();
        assertEquals(ActivityViewMarketerWorks.class.getName(), works.getComponent().getClassName());
        assertEquals("worker_1", works.getStringExtra("marketer_user_name"));
        View feed = AppStart.open(works).findViewById(R.id.recycler_view);
        AppStart.idle(500);
        feed.measure(0, 0);
        feed.layout(0, 0, 1000, 2000);
        // Each feed row joins the add-customer label, a spaced colon and the customer's name.
        assertTrue(texts(feed).contains(view.getString(R.string.add_new_customer) + " : مشتری کارمند"));

        // a user name already taken and a short password are refused
        workers.findViewById(R.id.fab).performClick();
        Activity again = next(workers);
        type(again, R.id.edtName, "کارمند دو");
        // owner_w is the owner's own user name and so already taken; that refusal needs the
        // server, while the short password is refused at once.
        type(again, R.id.edtUserName, "owner_w");
        type(again, R.id.edtPass, "wpass2");
        again.findViewById(R.id.fab).performClick();
        AppStart.idle(800);
        assertEquals(again.getString(R.string.user_name_is_taken), toast());
        type(again, R.id.edtPass, "123");
        again.findViewById(R.id.fab).performClick();
        assertEquals(again.getString(R.string.password_uo_5), toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void editShowsRightsStoredWithoutEveryKey() throws Exception {
        // Seeds a worker whose rights JSON holds only the seller key, with marketer_id 0 as used
        // for new workers; the edit form must still open with seller checked.
        post("actions.php", "action", "updateMarketer", "userName", "owner_w", "password", "secret1", "marketer_id", "0",
                "marketer_name", "کارمند", "marketer_username", "worker_8", "marketer_pass", "wpass8", "permitions", "{\"seller\":1}");
        Activity workers = openWorkers();
        RecyclerView rows = workers.findViewById(R.id.recycler_v);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).findViewById(R.id.lytRoot).performClick();
        Activity view = next(workers);
        AppStart.idle(800);
        view.findViewById(R.id.fab).performClick();
        Activity edit = next(view);
        AppStart.idle(800);
        assertTrue(((com.rey.material.widget.CheckBox) edit.findViewById(R.id.chkSeller)).isChecked());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void slotLimitOffersBuyWhichIsRefused() throws Exception {
        // Two seeded workers fill the owner's allowed count, which the server reports as max 2, so
        // the add button shows the limit dialog.
        for (int i = 1; i <= 2; i++)
            post("actions.php", "action", "updateMarketer", "userName", "owner_w", "password", "secret1", "marketer_id", "0",
                    "marketer_name", "کارمند " + i, "marketer_username", "worker_" + i, "marketer_pass", "wpass1", "permitions", "{}");
        Activity workers = openWorkers();
        workers.findViewById(R.id.fab).performClick();
        View popup = latestDialogView();
        assertTrue(texts(popup).contains(workers.getString(R.string.marketer_limitation)));
        popup.findViewById(R.id.txtYes).performClick();
        Activity buy = next(workers);
        assertEquals(ActivityBuyMarketer.class, buy.getClass());
        AppStart.idle(800);
        ((TextView) buy.findViewById(R.id.edtCount)).setText("3");
        TextView price = buy.findViewById(R.id.txtPrice);
        assertTrue(price.getText().toString(), price.getText().toString().contains("150,000"));
        price.performClick();
        AppStart.idle(800);
        assertTrue(toast(), toast().contains("پرداخت"));
        PremiumStatus.checkPremium(false, buy);
        AppStart.idle(800);
        // After the refused payment, the plan check clears the server paid flag set by
        // openWorkers, and the server's max stays 2.
        assertFalse(PremiumStatus.isPremiumServer(buy));
        assertEquals("2", new JSONObject(post("actions.php", "action", "readMyMarketer", "userName", "owner_w",
                "password", "secret1")).optString("max"));
    }

    @Test
    public void workerLogsInWithOwnFolderAndRights() throws Exception {
        // worker_9 may not view customers but may sell.
        post("actions.php", "action", "updateMarketer", "userName", "owner_w", "password", "secret1", "marketer_id", "0",
                "marketer_name", "کارمند", "marketer_username", "worker_9", "marketer_pass", "wpass9",
                "permitions", "{\"view_customer\":0,\"seller\":1}");
        // A customer in the owner's database, used to show that the worker's folder is separate.
        G.getDatabase().execSQL("INSERT INTO customer (customer_id, name, remove) VALUES (21, 'مشتری صاحب', 0)");
        Activity login = logIn(list, "worker_9", "wpass9");
        assertTrue(login.isFinishing());
        assertTrue(AccountManager.isMarketer(login));
        assertEquals("worker_9", AccountManager.getUserName(login));
        // A worker takes its owner's store code, read here from the owner's account record.
        assertEquals(new JSONObject(post("login/action.php", "action", "readMyAccount", "userName", "owner_w",
                "password", "secret1")).getString("shop_code"), AccountManager.getStoreCode(login));
        assertTrue(G.getDbDir().contains("/user/worker_9/"));
        assertEquals("0", AccountJobsTest.one("SELECT count(*) FROM customer WHERE customer_id = 21"));

        // what the paid plan's check hands a worker: the gold flag and the rights its owner chose
        PremiumStatus.setServerPremium(login);
        // Loads the rights of marketer_id 1, the only worker seeded in this test, from its
        // permitions JSON string.
        PermissionFlags.load(new JSONObject(new JSONObject(post("actions.php", "action", "readMarketer", "userName", "owner_w",
                "password", "secret1", "marketer_id", "1")).getString("permitions")));
        Activity customers = AppStart.open(new Intent(login, list.getClass()));
        AppStart.idle(800);
        // Without view_customer the customer list shows the no-permission text in place of items,
        // and the account view's fab answers with the same toast.
        assertEquals(customers.getString(R.string.no_permission), ((TextView) customers.findViewById(R.id.txtNoItem)).getText().toString());
        customers.findViewById(R.id.lytLogIn).performClick();
        Activity account = next(customers);
        account.findViewById(R.id.fab).performClick();
        assertEquals(account.getString(R.string.no_permission), toast());
    }
}
