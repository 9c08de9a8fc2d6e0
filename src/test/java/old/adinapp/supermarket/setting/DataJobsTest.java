/*
 * Drives the settings screen's data jobs end to end and checks what each leaves in the database,
 * the files, the toasts, the dialogs and the started intents. The jobs are backup and share,
 * restore, database check, price raise, closing the financial year, and removal of local, server
 * and history data. Helper methods seed rows through RecordWriter the way the forms do, writing
 * parent totals and child rows separately so a test can break the totals and see whether a job
 * rebuilds them. Each test opens settings from the drawer, taps a control, waits for the job's
 * closing dialog or toast, then queries with db(). The server tests first post rows to the backend
 * so the shop has remote data to drop or keep.
 */
package old.adinapp.supermarket.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import app.account.AccountManager;
import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.main.PremiumStatus;
import beltenor.custom_views.MyCustomEditText;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class DataJobsTest extends AppTestBase {

    /**
     * Info text that closing the year is expected to write on each carried-over row; the closing
     * test finds the new rows by it.
     */
    static final String OPENING = "از بابت اول دوره";

    /**
     * Each call opens a new settings activity through the drawer item, so a test that has gone
     * back must call it again instead of reusing the old one.
     */
    Activity settings() {
        return drawer(R.id.lytSetting);
    }

    /** A row as the app's forms leave it; returns its global id. */
    static long row(String table, String... kv) {
        // kv holds name, value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException
        // on kv[i + 1].
        ArrayList<NameValueItem> v = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2)
            v.add(new NameValueItem(kv[i], kv[i + 1]));
        RecordWriter.insertRecord(table, v, true);
        // The global id is read from the <table>_id column of the row with the highest local id,
        // so this expects the insert just made to be the newest row of that table.
        return Long.parseLong(db("SELECT " + table + "_id FROM " + table + " ORDER BY id DESC LIMIT 1"));
    }

    /** A customer who bought 500 and paid 200 (totals as the sale and payment screens keep them). */
    static long customerOwing300() {
        // The parent row keeps the totals buy 500 and pay 200 itself, and the sale and payment
        // rows repeat them, so totals and rows agree until a test changes one side.
        long id = row("customer", "name", "مشتری بدهکار", "buy", "500", "pay", "200");
        row("customer_buy", "customer_id", "" + id, "buy", "500");
        row("customer_pay", "customer_id", "" + id, "pay", "200");
        return id;
    }

    static File backupFile() {
        // Returns the first .sm file listed, or null when there is none or the folder can't be
        // listed; listing order is not fixed, so tests expect at most one backup to exist.
        File[] f = new File(G.docDir).listFiles((d, n) -> n.endsWith(".sm"));
        return f == null || f.length == 0 ? null : f[0];
    }

    @Test
    public void backupToFileAndShare() throws Exception {
        customerOwing300();
        Activity set = settings();
        tap(set, R.id.lytExport);
        // The share dialog marks the end of the export, so the archive is only opened once it
        // shows, with up to 5000 ms to wait.
        waitFor(() -> dialogWith(s(R.string.share_backup_file)) != null, 5000);
        try (ZipFile zip = new ZipFile(backupFile())) {
            // The database entry is looked up under this exact path inside the zip, leading slash
            // included.
            assertTrue(zip.getEntry("/SuperMarket/DB/db.sqlite") != null);
        }
        tap(dialogWith(s(R.string.share_backup_file)).findViewById(R.id.txtYes));
        // The started activity is a chooser that wraps the real send intent in EXTRA_INTENT, so
        // the send intent is read out of it.
        Intent send = shadowOf(set).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must come through the app's own provider authority, the package name plus
        // ".provider", and must point at the backup file's name.
        assertEquals(set.getPackageName() + ".provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(backupFile().getName()));
    }

    @Test
    public void restoreFromBackup() {
        customerOwing300();
        Activity set = settings();
        tap(set, R.id.lytExport);
        // Both are awaited because the import below needs the backup file to exist on disk.
        waitFor(() -> backupFile() != null && dialogWith(s(R.string.share_backup_file)) != null, 5000);
        // The customer row is deleted outright, so only a real restore from the backup can bring
        // it back.
        G.getDatabase().execSQL("DELETE FROM customer WHERE name = 'مشتری بدهکار'");
        tap(set, R.id.lytImport);
        // Import starts a picker for a result with fileRequestCode; the test answers it with the
        // backup's file URI as if the user had chosen it.
        ShadowActivity.IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(ActivitySetting.fileRequestCode, pick.requestCode);
        shadowOf(set).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backupFile())));
        waitFor(() -> s(R.string.data_saved_sucsesful).equals(toast()), 5000);
        // remove = 0 requires the restored row to be live, not a soft-deleted copy.
        assertEquals("1", db("SELECT count(*) FROM customer WHERE name = 'مشتری بدهکار' AND remove = 0"));
        // the data folder it replaced was kept aside; the user removes it
        File old = G.dataDir;
        assertTrue(old.exists());
        // Yes in the removal dialog deletes the kept folder and confirms it with a toast.
        tap(dialogWith(s(R.string.remove_previos_data)).findViewById(R.id.txtYes));
        assertEquals(s(R.string.remove_is_succsessful), toast());
        assertFalse(old.exists());
    }

    @Test
    public void restoreRules() {
        Activity set = settings();
        // only .sm files are taken
        File other = new File(G.tempDir, "data.zip");
        G.getDatabase();
        tap(set, R.id.lytImport);
        ShadowActivity.IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
        try {
            // An empty file is enough, since the rejection expected here comes from the .zip name
            // alone.
            other.createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(set).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertTrue(dialogWith(s(R.string.extention_not_match)) != null);
        tap(set, R.id.txtBack);
        back();
        // workers can neither back up nor restore
        post("login/action.php", "action", "add_user", "userName", "owner_r", "pass", "secret1", "name", "فروشگاه", "email", "");
        post("actions.php", "action", "updateMarketer", "userName", "owner_r", "password", "secret1", "marketer_id", "0",
                "marketer_name", "کارمند", "marketer_username", "worker_r", "marketer_pass", "wpass1", "permitions", "{}");
        logInAs("worker_r", "wpass1");
        assertTrue(AccountManager.isMarketer(list));
        set = settings();
        // Clearing the queued intents lets the null check below prove that the import tap itself
        // started nothing.
        shadowOf(set).clearNextStartedActivities();
        tap(set, R.id.lytImport);
        assertEquals(s(R.string.no_permission), toast());
        assertEquals(null, shadowOf(set).getNextStartedActivityForResult());
        tap(set, R.id.lytExport);
        // A worker's export shows nothing to wait for, so the test idles 500 ms and then expects
        // no backup file.
        AppStart.idle(500);
        assertEquals(null, backupFile());
    }

    @Test
    public void dailyBackupReminderForSilver() {
        logIn("shop_silver", "secret1");
        AppStart.idle(500);
        // The reminder is expected for the local premium level; both spotlight prefs are switched
        // off before returning to the list, where the reminder is checked.
        PremiumStatus.setLocalPremium(list);
        G.getPrefs().edit().putBoolean("customer_buy_pay_spotlight", false).putBoolean("customer_list_spotlight", false).commit();
        settings();
        // Coming back from settings to the list is what shows the reminder.
        back();
        Dialog reminder = dialogWith(s(R.string.you_have_silver_subscribe_get_back_up_file));
        tap(reminder.findViewById(R.id.txtYes));
        waitFor(() -> backupFile() != null && dialogWith(s(R.string.share_backup_file)) != null, 5000);
        // once a day
        dialogWith(s(R.string.share_backup_file)).dismiss();
        settings();
        back();
        assertEquals(null, dialogWith(s(R.string.you_have_silver_subscribe_get_back_up_file)));
    }

    @Test
    public void checkDatabaseRepairsTotals() {
        long customer = customerOwing300();
        long seller = row("seller", "name", "فروشنده", "buy", "0");
        row("seller_buy", "seller_id", "" + seller, "buy", "800");
        long product = row("product", "name", "برنج", "input", "0");
        row("input", "product_id", "" + product, "input", "7");
        // Only the customer's totals are zeroed; the seller and the product were created with 0
        // totals but have child rows. The check must rebuild all of them from their rows: 500 buy,
        // 200 pay, 800 seller buy and 7 input.
        G.getDatabase().execSQL("UPDATE customer SET buy = 0, pay = 0 WHERE customer_id = " + customer);
        tap(settings(), R.id.lytCheckDB);
        waitFor(() -> s(R.string.done).equals(toast()), 5000);
        // Values are read as text and parsed with zero tolerance, so both "500" and "500.0" pass.
        assertEquals(500, Double.parseDouble(db("SELECT buy FROM customer WHERE customer_id = ?", customer)), 0);
        assertEquals(200, Double.parseDouble(db("SELECT pay FROM customer WHERE customer_id = ?", customer)), 0);
        assertEquals(800, Double.parseDouble(db("SELECT buy FROM seller WHERE seller_id = ?", seller)), 0);
        assertEquals(7, Double.parseDouble(db("SELECT input FROM product WHERE product_id = ?", product)), 0);
    }

    /** The price-raise popup: percent and digits to round, then submit. */
    static void raise(Activity set, String percent, String round) {
        tap(set, R.id.ltrIncreaseProductPrice);
        // The popup is the current dialog; each field is a MyCustomEditText, so the text goes to
        // its inner EditText.
        View popup = dialog().getWindow().getDecorView();
        ((MyCustomEditText) popup.findViewById(R.id.edtPercent)).getEditText().setText(percent);
        ((MyCustomEditText) popup.findViewById(R.id.edtRound)).getEditText().setText(round);
        tap(popup.findViewById(R.id.txtYes));
    }

    @Test
    public void raiseSellPrices() {
        long rice = row("product", "name", "برنج", "sell_price", "1234");
        long free = row("product", "name", "نمونه", "sell_price", "0");
        Activity set = settings();
        raise(set, "10", "2");
        waitFor(() -> dialogWith(s(R.string.process_finish)) != null, 5000);
        // 1234 + 10% = 1357.4, its last two digits zeroed
        assertEquals(1350, Double.parseDouble(db("SELECT sell_price FROM product WHERE product_id = ?", rice)), 0);
        // A zero price stays zero, since 0 plus 10% is 0 whatever the rounding.
        assertEquals(0, Double.parseDouble(db("SELECT sell_price FROM product WHERE product_id = ?", free)), 0);
    }

    @Test
    public void raisePriceRules() {
        long rice = row("product", "name", "برنج", "sell_price", "1000");
        Activity set = settings();
        // 600 percent is refused with the under-500 message and 0 percent is refused as missing
        // values; neither changes the 1000 price.
        raise(set, "600", "0");
        assertEquals(s(R.string.percent_under_500), toast());
        raise(set, "0", "0");
        assertEquals(s(R.string.please_enter_values), toast());
        assertEquals(1000, Double.parseDouble(db("SELECT sell_price FROM product WHERE product_id = ?", rice)), 0);
    }

    @Test
    public void closeFinancialYear() {
        logIn("shop_year", "secret1");
        long customer = customerOwing300();
        long product = row("product", "name", "برنج", "input", "10", "output", "3");
        row("input", "product_id", "" + product, "input", "10");
        row("output", "product_id", "" + product, "output_count", "3");
        // The fund has a 300 withdrawal and no deposits, so its balance is -300 when the year is
        // closed.
        long fund = row("fund_acc", "type", "1", "name", "صندوق دوم");
        row("withdrawal", "fund_acc_id", "" + fund, "price", "300");
        Activity set = settings();
        tap(set, R.id.txtCloseYear);
        inDialog(R.id.txtYes);
        waitFor(() -> dialogWith(s(R.string.process_finish)) != null, 15000);
        // The customer owed 500 - 200 = 300, so all sales and payments collapse into one live
        // opening sale of 300 and no live payment; the stock of 10 in minus 3 out becomes one
        // opening input of 7.
        assertEquals("1", db("SELECT count(*) FROM customer_buy WHERE remove = 0"));
        assertEquals(300, Double.parseDouble(db("SELECT buy FROM customer_buy WHERE remove = 0 AND info = ? AND customer_id = ?", OPENING, customer)), 0);
        assertEquals("0", db("SELECT count(*) FROM customer_pay WHERE remove = 0"));
        assertEquals(7, Double.parseDouble(db("SELECT input FROM input WHERE remove = 0 AND info = ?", OPENING)), 0);
        // an overdrawn fund carries its 300 over as a withdrawal
        assertEquals(300, Double.parseDouble(db("SELECT price FROM withdrawal WHERE remove = 0 AND info = ? AND fund_acc_id = ?", OPENING, fund)), 0);
        // the totals follow the rows that are left
        assertEquals(300, Double.parseDouble(db("SELECT buy FROM customer WHERE customer_id = ?", customer)), 0);
        assertEquals(0, Double.parseDouble(db("SELECT pay FROM customer WHERE customer_id = ?", customer)), 0);
        assertEquals(7, Double.parseDouble(db("SELECT input FROM product WHERE product_id = ?", product)), 0);
    }

    @Test
    public void removeLocalData() {
        logIn("shop_local", "secret1");
        customerOwing300();
        Activity set = settings();
        tap(set, R.id.txtRemoveLocalDate);
        inDialog(R.id.txtYes);
        waitFor(() -> dialogWith(s(R.string.prosess_succsess)) != null, 10000);
        // No remove filter is used here, so the customer row must be gone entirely, not just
        // flagged as removed.
        assertEquals("0", db("SELECT count(*) FROM customer WHERE name = 'مشتری بدهکار'"));
    }

    /** A customer and a sale on the shop's server, as another phone of the shop sent them. */
    static void onServer(String shopCode, String user) {
        // Puts a customer with global id 777 and a sale of 90 with id 778 in the shop's server
        // data, using the password shared by every test account.
        post("API.php", "work", "add_date_to_server", "username", user, "password", "secret1", "shop_code", shopCode,
                "tb_name", "customer", "customer_id", "777", "name", "مشتری سرور");
        post("API.php", "work", "add_date_to_server", "username", user, "password", "secret1", "shop_code", shopCode,
                "tb_name", "customer_buy", "customer_buy_id", "778", "customer_id", "777", "buy", "90");
    }

    static String onServerNow(String shopCode, String user) {
        // An empty lastSyncDate asks for all of the shop's server data; the raw response body is
        // returned for the callers to search.
        return post("API2.php", "work", "add_date_to_device", "username", user, "password", "secret1", "shop_code", shopCode,
                "lastSyncDate", "");
    }

    @Test
    public void removeLocalAndServerData() {
        logIn("shop_gold", "secret1");
        AppStart.idle(500);
        // Server removal is tested on an account given the server premium level.
        PremiumStatus.setServerPremium(list);
        String shop = AccountManager.getStoreCode(list);
        onServer(shop, "shop_gold");
        customerOwing300();
        Activity set = settings();
        tap(set, R.id.txtRemoveServerDate);
        inDialog(R.id.txtYes);
        waitFor(() -> dialogWith(s(R.string.prosess_succsess)) != null, 15000);
        // Neither the server dump (no id 777) nor the local table may still hold the customers.
        assertFalse(onServerNow(shop, "shop_gold").contains("777"));
        assertEquals("0", db("SELECT count(*) FROM customer WHERE name = 'مشتری بدهکار'"));
    }

    @Test
    public void removeAllHistory() {
        logIn("shop_hist", "secret1");
        String shop = AccountManager.getStoreCode(list);
        onServer(shop, "shop_hist");
        long customer = customerOwing300();
        Activity set = settings();
        tap(set, R.id.txtRemoveAllHistory);
        inDialog(R.id.txtYes);
        waitFor(() -> dialogWith(s(R.string.prosess_succsess)) != null, 15000);
        String server = onServerNow(shop, "shop_hist");
        assertTrue(server.contains("مشتری سرور"));
        assertFalse(server.contains("778"));
        assertEquals("0", db("SELECT count(*) FROM customer_buy"));
        assertEquals("1", db("SELECT count(*) FROM customer WHERE customer_id = ?", customer));
        assertEquals(0, Double.parseDouble(db("SELECT buy FROM customer WHERE customer_id = ?", customer)), 0);
    }
}
