/*
 * Robolectric tests for the seller list and the screens it opens, covering saved rows, toasts,
 * intents and list order. Each test begins on the list the base class opens, adds sellers through
 * the form, then taps through menus and dialogs. customField adds a text field through a form's
 * menu and renames it in the field editor. customColumn and fieldTitle find that field's TEXT
 * column and read the title stored in the table's row id 0. The report test shadows PDF output and
 * idles the app so the export files exist before the doc folder is listed.
 */
package old.adinapp.supermarket.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.main.PremiumStatus;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.invoice.ShadowPdfDocument;
import old.adinapp.supermarket.seller.seller.ActivityAddOrEditSeller;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sellers: add, list, search, sort, view, call and SMS, edit, delete, custom fields, ledger report, chart. */
public class SellersTest extends SellerTestBase {

    /**
     * Name shown on the list row at pos, laid out by row().
     */
    String name(int pos) {
        return text(row(list, pos), R.id.txtName);
    }

    @Test
    public void addSellerFromTheList() {
        tap(list, R.id.fab);
        Activity form = next();
        field(form, R.id.txtName).setText("Ali");
        field(form, R.id.txtAllBuy).setText("1000");
        field(form, R.id.txtPhone).setText("09121234567");
        tap(form, R.id.fab);
        assertEquals(s(R.string.new_seller_added), toast());
        assertTrue(form.isFinishing());
        back();
        // The opening debt of 1000 becomes the seller's buy total and a first seller_buy row.
        String id = db("SELECT seller_id FROM seller WHERE name = 'Ali' AND remove = 0");
        assertEquals(1000, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        assertEquals("09121234567", db("SELECT phone FROM seller WHERE seller_id = ?", id));
        // the opening debt is kept as a first purchase
        assertEquals(1000, num("SELECT buy FROM seller_buy WHERE seller_id = ?", id), 0);
        assertEquals("Ali", name(0));
        // The list shows the debt with grouping, as "1,000".
        assertTrue(text(row(list, 0), R.id.txtDebit).contains(s(R.string.all_seller_request) + " : 1,000"));
    }

    @Test
    public void aSellerNeedsANameAndTheFreePlanStopsAtFive() {
        tap(list, R.id.fab);
        Activity form = next();
        // A blank name is refused with a toast; the form stays open and no seller row exists.
        tap(form, R.id.fab);
        assertEquals(s(R.string.seller_name_not_inserted), toast());
        assertFalse(form.isFinishing());
        back();
        assertEquals("", db("SELECT name FROM seller WHERE id > 0"));
        // Five sellers fill the free plan; the sixth add starts no activity and shows the login
        // dialog instead.
        for (int i = 1; i <= 5; i++)
            addSeller("S" + i, "", "");
        tap(list, R.id.fab);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(dialogTexts().contains(s(R.string.please_login_title)));
        // the paid plan lifts the limit
        PremiumStatus.setLocalPremium(list);
        tap(list, R.id.fab);
        assertEquals(ActivityAddOrEditSeller.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listSearchAndSortSellers() {
        addSeller("Zed", "50", "");
        addSeller("Amy", "900", "");
        addSeller("Bob", "300", "0935");
        // With no sort chosen, the last added comes first: Bob, Amy, Zed; the info line counts 3.
        assertEquals("Bob", name(0));
        assertEquals("Zed", name(2));
        assertTrue(text(list, R.id.txtInfo2).contains("3"));
        EditText search = list.findViewById(R.id.edtSearch);
        // The search matches names regardless of case, "am" finding only Amy, and matches phone
        // numbers, "0935" finding Bob.
        search.setText("am");
        assertEquals(1, rows(list));
        assertEquals("Amy", name(0));
        search.setText("0935");
        assertEquals("Bob", name(0));
        search.setText("");
        tap(list, R.id.txtSort);
        // Alphabetical order gives Amy, Bob, Zed.
        inDialog(R.id.lytAlphabet);
        assertEquals("Amy", name(0));
        assertEquals("Zed", name(2));
        tap(list, R.id.txtSort);
        // Debit order puts the largest debt first: Amy 900, Bob 300, Zed 50.
        inDialog(R.id.lytDebit);
        assertEquals("Amy", name(0));
        assertEquals("Bob", name(1));
        // the chosen order stays when the user comes back to the list
        tap(row(list, 2).findViewById(R.id.lytRoot));
        next();
        back();
        assertEquals("Amy", name(0));
        assertEquals("Zed", name(2));
    }

    @Test
    public void viewSellerThenCallAndSms() {
        long id = addSeller("Ali", "1000", "09121234567");
        // a customer linked to this seller, as the customer's link action leaves it
        ArrayList<NameValueItem> c = new ArrayList<>();
        // Writes the customer row directly and links it to this seller, so the view has a customer
        // to list.
        c.add(new NameValueItem("name", "Sara"));
        RecordWriter.insertRecord("customer", c, true);
        CustomerData.setConnectedSeller(Long.parseLong(db("SELECT customer_id FROM customer WHERE name = 'Sara'")), id);
        // A 300 cheque payment leaves 1000 − 300 = 700 owed, the figure in the footer.
        payByCheque("300");
        tap(row(list, 0).findViewById(R.id.lytRoot));
        Activity view = next();
        String t = texts(view);
        // texts() ends each text with a newline, so this checks the id stands as its own text.
        assertTrue(t.contains(id + "\n"));
        assertTrue(t.contains("Ali\n"));
        assertTrue(t.contains("Sara\n"));
        assertTrue(t, t.contains("1,000 " + G.getCurrency()));
        assertTrue(t, t.contains("300 " + G.getCurrency()));
        assertEquals(s(R.string.all_seller_request) + " 700 " + G.getCurrency(), text(view, R.id.txtTitleBottom));
        // Both the dial and SMS icons sit on the phone number's row.
        View phone = phoneRow(view, "09121234567");
        tap(phone.findViewById(R.id.txtIcon));
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09121234567", call.getDataString());
        tap(phone.findViewById(R.id.txtIcon2));
        Intent sms = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:09121234567", sms.getDataString());
        // Tapping the linked customer's name opens that customer's view.
        tapText(view, "Sara");
        assertEquals(ActivityViewCustomer.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks up from the text showing the phone until it reaches a view that contains txtIcon2.
     */
    static View phoneRow(Activity a, String phone) {
        View v = textView(a.getWindow().getDecorView(), phone);
        while (v.findViewById(R.id.txtIcon2) == null)
            v = (View) v.getParent();
        return v;
    }

    @Test
    public void editThenDeleteSeller() {
        long id = addSeller("Ali", "1000", "");
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_edit);
        Activity form = next();
        assertEquals("Ali", field(form, R.id.txtName).getText().toString());
        // The opening debt field is hidden when editing, so the buy total stays at 1000.
        assertEquals(View.GONE, form.findViewById(R.id.txtAllBuy).getVisibility());
        field(form, R.id.txtName).setText("Ali Reza");
        field(form, R.id.txtAddress).setText("Tehran");
        tap(form, R.id.fab);
        assertEquals(s(R.string.seller_edited), toast());
        back();
        assertEquals("Ali Reza", name(0));
        assertEquals("Tehran", db("SELECT address FROM seller WHERE seller_id = ?", id));
        assertEquals(1000, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.seller_removed), toast());
        assertEquals(0, rows(list));
        // Deleting only marks the seller removed, and its purchases are marked removed too.
        assertEquals("1", db("SELECT remove FROM seller WHERE seller_id = ?", id));
        assertEquals("1", db("SELECT remove FROM seller_buy WHERE seller_id = ?", id));
    }

    @Test
    public void editOpenedWithoutStorageAccessSavesOnceGranted() {
        long id = addSeller("Ali", "", "");
        // Storage is denied while the form opens and granted before saving; the edit must still
        // save.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_edit);
        Activity form = next();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        field(form, R.id.txtName).setText("Ali Reza");
        tap(form, R.id.fab);
        assertEquals(s(R.string.seller_edited), toast());
        assertEquals("Ali Reza", db("SELECT name FROM seller WHERE seller_id = ?", id));
    }

    /** The form's menu: add a text field with this title, then rename it in the field editor; returns the form's new row. */
    View customField(Activity form, String title, String renamed) {
        tap(form, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        View popup = dialog().getWindow().getDecorView();
        field(popup, R.id.edtFieldName).setText(title);
        check(popup, R.id.radioBtnString);
        tap(popup.findViewById(R.id.add));
        // The form's window focus change is fired before its last row is read, where the new field
        // is expected.
        form.onWindowFocusChanged(true);
        ViewGroup fields = form.findViewById(R.id.lytAll);
        View row = fields.getChildAt(fields.getChildCount() - 1);
        // The new field's title is shown as its hint.
        assertEquals(title, ((EditText) row.findViewById(R.id.edt)).getHint().toString());
        tap(form, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        Activity editor = next();
        // The editor lists the title as text, so it is found by that text and renamed in place.
        textView(editor.getWindow().getDecorView(), title).setText(renamed);
        tap(editor, R.id.txtSave);
        inDialog(R.id.txtYes);
        assertTrue(editor.isFinishing());
        back();
        return row;
    }

    /** The custom (TEXT...) column of the table, as row 0 titles it. */
    static String customColumn(String table) {
        // Row id 0 holds each custom column's title; the first column whose name starts with TEXT
        // is taken, else null; the cursor closes on exit.
        try (Cursor c = G.getDatabase().rawQuery("SELECT * FROM " + table + " WHERE id = 0", null)) {
            for (String col : c.getColumnNames())
                if (col.startsWith("TEXT"))
                    return col;
        }
        return null;
    }

    /**
     * The field's title, as saved in row 0 of that table.
     */
    static String fieldTitle(String table) {
        return db("SELECT " + customColumn(table) + " FROM " + table + " WHERE id = 0");
    }

    @Test
    public void customSellerBuyAndPayFields() {
        addSeller("Ali", "", "");
        tap(list, R.id.fab);
        Activity form = next();
        View email = customField(form, "Email", "Mail");
        assertEquals("Mail", fieldTitle("seller"));
        field(form, R.id.txtName).setText("Bob");
        ((EditText) email.findViewById(R.id.edt)).setText("bob@shop");
        tap(form, R.id.fab);
        back();
        // The value typed into the custom field is stored in that TEXT column of Bob's row.
        assertEquals("bob@shop", db("SELECT " + customColumn("seller") + " FROM seller WHERE name = 'Bob'"));
        // Row 1 is Ali, since Bob, added later, now heads the list.
        tap(row(list, 1).findViewById(R.id.txtAddToCart));
        customField(next(), "Invoice no", "Bill no");
        assertEquals("Bill no", fieldTitle("seller_buy"));
        back();
        tap(row(list, 1).findViewById(R.id.txtPay));
        customField(next(), "Bank", "Branch");
        assertEquals("Branch", fieldTitle("seller_pay"));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void sellerLedgerReportSharesExportsAndSendsTheDebt() {
        primaryFund();
        addSeller("Ali", "1000", "0912");
        tap(row(list, 0).findViewById(R.id.txtPay));
        Activity pay = next();
        field(pay, R.id.edtPay).setText("200");
        tap(pay, R.id.fab);
        inDialog(R.id.txtYes);
        back();
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_buy_pay_report);
        Activity report = next();
        AppStart.idle(500);
        // Two rows, the 1000 opening purchase and the 200 payment, leave 800 owed.
        assertEquals(2, rows(report));
        assertTrue(texts(report).contains("800"));
        tap(report, R.id.fab);
        inDialog(R.id.txtShare);
        AppStart.idle(500);
        // The share starts a chooser; the text intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ali"));
        tap(report, R.id.fab);
        inDialog(R.id.lytExcel);
        inDialog(R.id.txtYes);
        AppStart.idle(1000);
        tap(report, R.id.fab);
        inDialog(R.id.lytPdf);
        inDialog(R.id.txtYes);
        AppStart.idle(1500);
        // The Excel and PDF exports are expected as files in G.docDir.
        String[] files = new File(G.docDir).list();
        assertTrue(String.join(",", files).contains(".xls"));
        assertTrue(String.join(",", files).contains(".pdf"));
        back();
        // the seller's debt text, sent by SMS from the list
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_sms);
        // The SMS text quotes the 800 still owed.
        assertTrue(dialogTexts().contains(s(R.string.all_my_debt) + " : 800"));
        inDialog(R.id.txtYes);
        inDialog(R.id.lytGalery);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals("smsto:0912", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(s(R.string.all_my_debt)));
    }

    @Test
    public void sellerHistoryChart() {
        addSeller("Ali", "1000", "");
        tap(row(list, 0).findViewById(R.id.lytRoot));
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_chart);
        Activity chart = next();
        assertTrue(text(chart, R.id.txtTitle).contains("Ali"));
        lecho.lib.hellocharts.model.LineChartData data = ((lecho.lib.hellocharts.view.LineChartView) chart.findViewById(R.id.chart_top)).getLineChartData();
        // The chart has three lines; the first point of the first line is the 1000 opening
        // purchase.
        assertEquals(3, data.getLines().size());
        assertEquals(1000, data.getLines().get(0).getValues().get(0).getY(), 0);
    }
}
