package old.adinapp.supermarket.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.File;

import app.main.PremiumStatus;
import ir.adinapp.supermarket.old.R;
import lecho.lib.hellocharts.view.LineChartView;
import old.adinapp.supermarket.ActivityChart;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityAddOrEditCustomer;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.customer.ActivityEditField;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomerJobsTest extends CustomerTestBase {

    /** Opens the row menu (sheet) of a customer in the list. */
    void rowMenu(String name) {
        rowButton(name, R.id.txtMenu);
    }

    /** Tapping a customer's row opens its view screen. */
    Activity view(String name) {
        // Taps the name text inside the recycler; the tests below take the activity that next()
        // returns as the customer's view screen.
        tapText(list.findViewById(R.id.recycler_view), name);
        return next();
    }

    @Test
    public void addCustomer() throws Exception {
        // Fills every field of the add form and saves, then checks the customer row, its opening
        // buy in customer_buy, and the photo saved as customer_<id>.jpg.
        tap(list, R.id.fab);
        Activity add = next();
        assertEquals(ActivityAddOrEditCustomer.class, add.getClass());
        field(add, R.id.txtName).setText("علی رضایی");
        field(add, R.id.txtAllBuy).setText("1500");
        field(add, R.id.txtPhone).setText("09121234567");
        field(add, R.id.txtAddress).setText("تهران");
        field(add, R.id.txtCodePost).setText("12345");
        field(add, R.id.txtInfo).setText("مشتری ثابت");
        pickPhoto(add);
        tap(add, R.id.fab);
        // A successful save shows this toast and finishes the form.
        assertEquals(s(R.string.new_customer_added), toast());
        assertTrue(add.isFinishing());
        String id = db("SELECT customer_id FROM customer WHERE name = 'علی رضایی'");
        // The SQL joins the columns with | so that one db() call compares them all; the 1500 typed
        // into txtAllBuy lands in the buy column.
        assertEquals("09121234567|تهران|12345|مشتری ثابت|1500", db("SELECT phone||'|'||address||'|'||code_post||'|'||info||'|'||buy"
                + " FROM customer WHERE customer_id = ?", id));
        // The starting balance is also written as its own customer_buy row, so it counts in the
        // customer's history.
        assertEquals(1500, num("SELECT buy FROM customer_buy WHERE customer_id = ?", id), 0);
        assertTrue(new File(G.getCustomerDir() + "customer_" + id + ".jpg").length() > 0);
        // Back on the list, the new name must appear among the recycler's texts.
        back();
        assertTrue(texts(list.findViewById(R.id.recycler_view)).contains("علی رضایی"));
    }

    @Test
    public void addCustomerRules() {
        tap(list, R.id.fab);
        Activity add = next();
        // Saving an empty form is refused: the toast reports the missing name, the form stays
        // open, and no customer row exists apart from row 0.
        tap(add, R.id.fab);
        assertEquals(s(R.string.customer_name_not_inserted), toast());
        assertFalse(add.isFinishing());
        assertEquals("0", db("SELECT count(*) FROM customer WHERE id > 0"));
        back();
        // Five customers fill the plan, so the next tap on fab starts no activity and opens a
        // popup instead.
        for (int i = 1; i <= 5; i++)
            addCustomer("مشتری " + i, "", "");
        // the free plan's limit: the buy popup, which first asks a user who is not logged in to log in
        tap(list, R.id.fab);
        assertNull(shadowOf(list).getNextStartedActivity());
        text(dialog().getWindow().getDecorView(), s(R.string.please_login_title));
        // Once login credentials are stored in the shared prefs, the popup moves on to the upgrade
        // offer; after local premium is set, the add form opens again.
        G.getPrefs().edit().putString("LogedUserName", "shop").putString("LogedPassword", "secret").commit();
        tap(list, R.id.fab);
        assertNull(shadowOf(list).getNextStartedActivity());
        text(dialog().getWindow().getDecorView(), s(R.string.increase_accessablity));
        PremiumStatus.setLocalPremium(list);
        tap(list, R.id.fab);
        assertEquals(ActivityAddOrEditCustomer.class, next().getClass());
    }

    @Test
    public void listSearchAndSort() {
        // Three customers are added in this order with debts 300, 100 and 900. Two of them get an
        // extra zero-amount buy with different dates, so the last-buy sort has dates to compare.
        addCustomer("بهرام", "300", "0911");
        long arash = addCustomer("آرش", "100", "0922");
        long kaveh = addCustomer("کاوه", "900", "0933");
        insert("customer_buy", "customer_id", arash, "buy", 0, "customer_buy_date", "1499/01/01", "customer_buy_time", "10:00");
        insert("customer_buy", "customer_id", kaveh, "buy", 0, "customer_buy_date", "1450/01/01", "customer_buy_time", "10:00");
        // The default order puts the most recently added customer first, the same order as the
        // newest sort below.
        assertEquals("کاوه;آرش;بهرام;", rows());
        ((EditText) list.findViewById(R.id.edtSearch)).setText("0922");
        // Searching for 0922 matches a phone number; the next search matches a name by its leading
        // letters. Clearing the field restores all rows.
        assertEquals("آرش;", rows());
        ((EditText) list.findViewById(R.id.edtSearch)).setText("بهر");
        assertEquals("بهرام;", rows());
        ((EditText) list.findViewById(R.id.edtSearch)).setText("");
        // most debt, alphabet, oldest, newest, last buy
        String[] orders = {"کاوه;بهرام;آرش;", "آرش;بهرام;کاوه;", "بهرام;آرش;کاوه;", "کاوه;آرش;بهرام;", "آرش;کاوه;بهرام;"};
        // Each pass opens the sort dialog and taps its i-th row, so the orders array must follow
        // the dialog's row order. For example, most debt gives 900, 300, 100, and last buy puts
        // the customer with the 1499 date before the one with 1450.
        for (int i = 0; i < orders.length; i++) {
            tap(list, R.id.txtSort);
            LinearLayout all = dialog().findViewById(R.id.lytAll);
            tap(all.getChildAt(i).findViewById(R.id.lyt));
            assertEquals("sort " + i, orders[i], rows());
        }
    }

    @Test
    public void editCustomer() {
        // The edit form opens filled from the stored row, and saving updates the same customer_id
        // instead of adding a row.
        long id = addCustomer("رضا", "", "0912");
        rowMenu("رضا");
        inDialog(R.id.lyt_edit);
        Activity edit = next();
        assertEquals("0912", field(edit, R.id.txtPhone).getText().toString());
        field(edit, R.id.txtPhone).setText("0935");
        field(edit, R.id.txtAddress).setText("شیراز");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.customer_edited), toast());
        assertEquals("رضا|0935|شیراز", db("SELECT name||'|'||phone||'|'||address FROM customer WHERE customer_id = ?", id));
        back();
        // edited from its view screen's menu: back on the list, the row has the new name
        viewMenu(view("رضا"), R.id.lyt_edit);
        // After renaming from the view screen's menu, two backs return to the list, where the row
        // shows the new name.
        edit = next();
        field(edit, R.id.txtName).setText("رضا کریمی");
        tap(edit, R.id.fab);
        back();
        back();
        assertEquals("رضا کریمی;", rows());
        rowMenu("رضا");
        inDialog(R.id.lyt_edit);
        edit = next();
        edit.onWindowFocusChanged(true);
        field(edit, R.id.txtName).setText("");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.customer_name_not_inserted), toast());
        // With unsaved changes, back does not close the form; it asks whether to save. Answering
        // No closes the form and leaves the stored name as it was.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals(s(R.string.save_befor_exis_title), ((android.widget.TextView) dialog().findViewById(R.id.txtTitle)).getText().toString());
        inDialog(R.id.txtNo);
        assertTrue(edit.isFinishing());
        assertEquals("رضا کریمی", db("SELECT name FROM customer WHERE customer_id = ?", id));
    }

    @Test
    public void editOpenedWithoutStorageAccessSavesOnceGranted() {
        // Storage permission is denied while the edit form opens and granted only afterwards. The
        // form must still load the phone and save the change.
        long id = addCustomer("رضا", "", "0912");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu("رضا");
        inDialog(R.id.lyt_edit);
        Activity edit = next();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("0912", field(edit, R.id.txtPhone).getText().toString());
        field(edit, R.id.txtPhone).setText("0935");
        tap(edit, R.id.fab);
        assertEquals("0935", db("SELECT phone FROM customer WHERE customer_id = ?", id));
    }

    @Test
    public void deleteCustomer() {
        // The first customer starts with a 700 buy, so a customer_buy row exists to check.
        // Deleting sets remove = 1 on both that row and the customer, and the row leaves the list.
        long id = addCustomer("حسن", "700", "");
        addCustomer("حمید", "", "");
        rowMenu("حسن");
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.customer_removed), toast());
        assertEquals("1|1", db("SELECT c.remove||'|'||b.remove FROM customer c, customer_buy b WHERE c.customer_id = ? AND b.customer_id = c.customer_id", id));
        assertEquals("حمید;", rows());
        // deleted from its view screen: back on the list, the row is gone
        viewMenu(view("حمید"), R.id.lyt_delet);
        inDialog(R.id.txtYes);
        back();
        assertEquals("", rows());
    }

    @Test
    public void viewCustomer() {
        // The 3,000 checked below is the 1000 opening buy typed here plus the 2000 buy that
        // history() adds, as the chart test's figures also show.
        long id = addCustomer("مریم", "1000", "0915");
        history(id);
        // addColumn appends a TEXT column, and its real name is read back as the table's last
        // column so a value can be written straight into it.
        CustomerData.addColumn("TEXT", "ایمیل");
        String col = db("SELECT name FROM pragma_table_info('customer') ORDER BY cid DESC LIMIT 1");
        G.getDatabase().execSQL("UPDATE customer SET \"" + col + "\" = 'm@x.ir' WHERE customer_id = " + id);
        Activity view = view("مریم");
        assertEquals(ActivityViewCustomer.class, view.getClass());
        String shown = texts(view.getWindow().getDecorView());
        for (String t : new String[]{"3,000", "400", "100", "0915", "300", "ایمیل", "m@x.ir"})
            assertTrue(t + " in\n" + shown, shown.contains(t));
        // balance: 3000 bought - 400 paid - 100 off - 300 in a waiting cheque
        assertTrue(((android.widget.TextView) view.findViewById(R.id.txtTitleBottom)).getText().toString().contains("2,200"));
    }

    /** The view screen's menu sheet, then one of its rows. */
    static void viewMenu(Activity view, int row) {
        // txtRight on the view screen opens its menu sheet, and row is the id of a row inside that
        // sheet.
        tap(view, R.id.txtRight);
        inDialog(row);
    }

    @Test
    public void callSmsAndShareDebt() {
        // One customer has a phone and one has none. Dialing needs a number; without one only a
        // toast shows and no activity starts.
        addCustomer("نادر", "1500", "09121112233");
        addCustomer("بی‌شماره", "", "");
        rowMenu("نادر");
        inDialog(R.id.lyt_phone);
        Intent call = shadowOf(list).getNextStartedActivity();
        // Calling uses ACTION_DIAL with a tel: URI, which opens the dialer with the number filled
        // in and does not place the call.
        assertEquals(Intent.ACTION_DIAL + " tel:09121112233", call.getAction() + " " + call.getData());
        rowMenu("بی‌شماره");
        inDialog(R.id.lyt_phone);
        assertEquals(s(R.string.number_not_insert), toast());
        assertNull(shadowOf(list).getNextStartedActivity());
        Activity view = view("نادر");
        viewMenu(view, R.id.lyt_sms);
        Intent sms = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:09121112233", sms.getAction() + " " + sms.getData());
        back();
        rowMenu("نادر");
        inDialog(R.id.lyt_sms);
        // The list's SMS option first shows an editable debt message holding the 1,500 balance.
        // After Yes, lytGalery sends the message as an SMS with sms_body, and lytCamera hands it
        // to a share chooser.
        String debt = ((android.widget.TextView) dialog().findViewById(R.id.edt)).getText().toString();
        assertTrue(debt, debt.contains(s(R.string.all_your_debt)) && debt.contains("1,500"));
        inDialog(R.id.txtYes);
        inDialog(R.id.lytGalery);
        sms = shadowOf(list).getNextStartedActivity();
        assertEquals("smsto:09121112233", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains(s(R.string.all_your_debt)));
        rowMenu("نادر");
        inDialog(R.id.lyt_sms);
        inDialog(R.id.txtYes);
        inDialog(R.id.lytCamera);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the text is read from
        // that inner intent.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(s(R.string.all_your_debt)));
    }

    @Test
    public void customFields() {
        tap(list, R.id.fab);
        Activity add = next();
        tap(add, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        EditText name = dialog().findViewById(R.id.edtFieldName).findViewById(R.id.edt);
        // Adding a field with an empty name is refused as too short, and the popup stays open for
        // another try.
        inDialog(R.id.add);
        assertEquals(s(R.string.inserted_name_is_short), toast());
        // a barcode field is offered for products only
        assertFalse(dialog().findViewById(R.id.radioBtnBarCode).isShown());
        name.setText("ایمیل");
        ((RadioButton) dialog().findViewById(R.id.radioBtnString)).setChecked(true);
        inDialog(R.id.add);
        assertEquals(s(R.string.new_field_add), toast());
        // Focus is handed back to the form, after which the new field is found by its hint.
        add.onWindowFocusChanged(true);
        String col = db("SELECT name FROM pragma_table_info('customer') ORDER BY cid DESC LIMIT 1");
        // The new column's name starts with its type, TEXT for a string field.
        assertTrue(col.startsWith("TEXT"));
        field(add, R.id.txtName).setText("سارا");
        byHint(add, "ایمیل").setText("s@x.ir");
        tap(add, R.id.fab);
        assertEquals("s@x.ir", db("SELECT \"" + col + "\" FROM customer WHERE name = 'سارا'"));
        back();
        // A fresh add form is opened so that its field editor lists the field just created.
        tap(list, R.id.fab);
        add = next();
        tap(add, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        Activity labels = next();
        assertEquals(ActivityEditField.class, labels.getClass());
        EditText label = labels.findViewById(R.id.lytAll).findViewById(R.id.edt);
        assertEquals("ایمیل", label.getText().toString());
        // An empty label is refused only after the confirming Yes. A non-empty label finishes the
        // editor and is stored under the column in row id 0.
        label.setText("");
        tap(labels, R.id.txtSave);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.field_name_cant_be_empty), toast());
        label.setText("پست الکترونیک");
        tap(labels, R.id.txtSave);
        inDialog(R.id.txtYes);
        assertTrue(labels.isFinishing());
        assertEquals("پست الکترونیک", db("SELECT \"" + col + "\" FROM customer WHERE id = 0"));
    }

    @Test
    public void linkToSellerAndUnlink() {
        // Linking goes through the view menu, a Yes, and a seller picked on the next screen. The
        // customer's connect_to_seller then holds the seller id, and the view shows the seller's
        // name.
        insert("seller", "name", "پخش البرز");
        long seller = Long.parseLong(db("SELECT seller_id FROM seller WHERE name = 'پخش البرز'"));
        long id = addCustomer("کامران", "", "");
        addCustomer("شهره", "", "");
        Activity view = view("کامران");
        viewMenu(view, R.id.lyt_connect_seller);
        inDialog(R.id.txtYes);
        tapText(next().getWindow().getDecorView(), "پخش البرز");
        back();
        assertEquals("" + seller, db("SELECT connect_to_seller FROM customer WHERE customer_id = ?", id));
        assertTrue(texts(view.getWindow().getDecorView()).contains("پخش البرز"));
        back();
        // A seller already linked to one customer cannot take a second one; picking it again only
        // shows a toast.
        view = view("شهره");
        viewMenu(view, R.id.lyt_connect_seller);
        inDialog(R.id.txtYes);
        tapText(next().getWindow().getDecorView(), "پخش البرز");
        back();
        assertEquals(s(R.string.customer_connect_to_other_seller), toast());
        back();
        view = view("کامران");
        // On a customer who is already linked, the same menu row unlinks at once with no dialog
        // and sets connect_to_seller back to 0.
        viewMenu(view, R.id.lyt_connect_seller);
        assertEquals("0", db("SELECT connect_to_seller FROM customer WHERE customer_id = ?", id));
        assertFalse(texts(view.getWindow().getDecorView()).contains("پخش البرز"));
    }

    @Test
    public void deleteHistory() {
        // The 900 opening buy plus the buy from history() give two live customer_buy rows.
        long id = addCustomer("فرهاد", "900", "");
        history(id);
        Activity view = view("فرهاد");
        // (the plan check the list sent on its return has been answered by now)
        AppStart.idle(1500);
        // on the gold plan the server removes it first; the server refuses a shop that is not this account's
        PremiumStatus.setServerPremium(view);
        viewMenu(view, R.id.lyt_delet_history);
        inDialog(R.id.txtYes);
        // The error toast arrives later, so the test waits for it; both buy rows stay live.
        assertTrue(await(() -> s(R.string.server_error).equals(toast())));
        assertEquals("2", db("SELECT count(*) FROM customer_buy WHERE customer_id = ? AND remove = 0", id));
        // With both premium marks cleared, the history is removed locally. Every buy and pay row
        // gets remove = 1, and the customer's buy, pay and off totals drop to 0.
        PremiumStatus.clearServerPremium(view);
        PremiumStatus.clearLocalPremium(view);
        viewMenu(view, R.id.lyt_delet_history);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.customer_history_removed), toast());
        assertEquals("0|0", db("SELECT count(*)||'|'||(SELECT count(*) FROM customer_pay WHERE customer_id = ?1 AND remove = 0)"
                + " FROM customer_buy WHERE customer_id = ?1 AND remove = 0", id));
        assertEquals("0|0|0", db("SELECT buy||'|'||pay||'|'||offs FROM customer WHERE customer_id = ?", id));
        // back on the list, only the cheque's 300 is left, as the customer's credit
        back();
        String row = texts(list.findViewById(R.id.recycler_view));
        assertTrue(row, row.contains(s(R.string.customer_request) + ": 300 "));
    }

    @Test
    public void customerChart() {
        long id = addCustomer("پریا", "", "");
        history(id);
        Activity view = view("پریا");
        viewMenu(view, R.id.lyt_chart);
        Activity chart = next();
        assertEquals(ActivityChart.class, chart.getClass());
        assertTrue(((android.widget.TextView) chart.findViewById(R.id.txtTitle)).getText().toString().contains("پریا"));
        java.util.List<lecho.lib.hellocharts.model.Line> lines = ((LineChartView) chart.findViewById(R.id.chart_top)).getLineChartData().getLines();
        assertEquals(3, lines.size());
        // buys 1900 (2000 less 100 off), then a pay of 400: the debt line ends at 1500
        java.util.List<lecho.lib.hellocharts.model.PointValue> debt = lines.get(2).getValues();
        assertEquals(1500, debt.get(debt.size() - 1).getY(), 0.01);
    }

    /** Names of the customer list's rows as shown, in order. */
    String rows() {
        // The window is laid out first so that the recycler's children match the data after the
        // latest change.
        layout(list.getWindow().getDecorView());
        StringBuilder sb = new StringBuilder();
        // Names are collected in the order all() walks the tree, and the order checks in the tests
        // rely on that order.
        for (android.view.View v : all(list.findViewById(R.id.recycler_view)))
            if (v.getId() == R.id.txtName)
                sb.append(((android.widget.TextView) v).getText()).append(';');
        return sb.toString();
    }
}
