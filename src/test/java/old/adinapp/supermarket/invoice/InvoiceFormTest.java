/*
 * Tests the invoice form ActivityAddInvoiceInfo as reached from the drawer, from a customer and
 * from a customer's sale, plus the checks that stop it saving. Rows go straight into the app
 * database with insert, and the form is filled through its views. save taps print and waits until
 * the saving thread either starts the next screen or shows a toast. Saved invoices are then read
 * back from the invoice table's JSON column. The static helpers are also used by
 * InvoiceOutputTest.
 */
package old.adinapp.supermarket.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import beltenor.ActivityBarCodeScaner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The invoice form (ActivityAddInvoiceInfo): from the drawer, a customer and a sale, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceFormTest {

    /**
     * The main list activity each test starts from, after setUp makes a fresh install.
     */
    Activity list;

    @Before
    public void setUp() {
        Phone.freshInstall();
        list = AppStart.start();
    }

    static TextView field(Activity a, int id) {
        return field(a.getWindow().getDecorView(), id);
    }

    static TextView field(View root, int id) {
        // Each form field is a container view whose own edt child holds the text, so the container
        // id is looked up first.
        return root.findViewById(id).findViewById(R.id.edt);
    }

    /** Taps "add product" and types into the new row, which goes on top. */
    static View addRow(Activity a, String name, String count, String price) {
        a.findViewById(R.id.addNewRow).performClick();
        // New rows are inserted at index 0, so child 0 is the row just added.
        View row = ((ViewGroup) a.findViewById(R.id.lytList)).getChildAt(0);
        ((EditText) row.findViewById(R.id.edt)).setText(name);
        ((EditText) row.findViewById(R.id.edtCount)).setText(count);
        ((EditText) row.findViewById(R.id.edtPrice)).setText(price);
        return row;
    }

    static long insert(String table, Object... nameValues) {
        ContentValues v = new ContentValues();
        // Arguments come in name, value pairs, each value stored as its string form; an odd count
        // throws when the last name has no value. Returns the new row id, or -1 on failure as
        // SQLiteDatabase.insert does.
        for (int i = 0; i < nameValues.length; i += 2)
            v.put((String) nameValues[i], String.valueOf(nameValues[i + 1]));
        return G.getDatabase().insert(table, null, v);
    }

    static String one(String sql) {
        Cursor c = G.getDatabase().rawQuery(sql, null);
        // Returns the first column of the first row, or null when the query finds no rows.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    static JSONObject savedInvoice() throws Exception {
        // Ordered by invoice_id descending, so the first row is the newest invoice; null when the
        // table is empty.
        Cursor c = G.getDatabase().rawQuery("SELECT invoice_json FROM invoice ORDER BY invoice_id DESC", null);
        JSONObject json = c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        c.close();
        return json;
    }

    /** Taps the print button and lets the saving thread finish; returns the screen opened next. */
    static Intent save(Activity form) {
        // Clearing the toast shadow first stops a toast left from an earlier step from ending the
        // wait early.
        ShadowToast.reset();
        form.findViewById(R.id.fab).performClick();
        // Either a started screen or a toast ends the wait; a refused save starts nothing, so the
        // method then returns null.
        Phone.until(() -> shadowOf(form).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(form).getNextStartedActivity();
    }

    static Activity open(Activity from, String extra, long id) {
        // The extra name says what the id is, customer_id or customer_buy_id; tests pass
        // customer_id 0 when no customer is wanted.
        return AppStart.open(new Intent(from, ActivityAddInvoiceInfo.class).putExtra(extra, id));
    }

    @Test
    public void preInvoiceFromDrawer() throws Exception {
        list.findViewById(R.id.lyt_invoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtPreInvoice).performClick();
        Activity form = AppStart.open(shadowOf(list).getNextStartedActivity());
        // Chosen from the drawer popup's pre-invoice row, the form starts with the pre-invoice
        // title.
        assertEquals("پیش‌فاکتور", field(form, R.id.invoiceTitle).getText().toString());
        field(form, R.id.customerName).setText("علی رضایی");
        field(form, R.id.sellerShopName).setText("فروشگاه نمونه");
        addRow(form, "شیر", "2", "5000");
        form.findViewById(R.id.addNewCost).performClick();
        View cost = ((ViewGroup) form.findViewById(R.id.lytOtherCosts)).getChildAt(0);
        ((EditText) cost.findViewById(R.id.edt)).setText("حمل");
        ((EditText) cost.findViewById(R.id.edtPrice)).setText("3000");
        // With tax on, the 900 in the expected sum is 9% of the 10,000 of goods alone; the 3,000
        // cost and the 1,000 off do not change it.
        field(form, R.id.offPrice).setText("1000");
        ((CompoundButton) form.findViewById(R.id.chkTax)).setChecked(true);
        // 10,000 of goods + 900 tax + 3,000 cost - 1,000 off
        assertEquals("12,900 تومان", field(form, R.id.sumAll).getText().toString());

        // the first theme, its main colour picked blue
        View theme1 = ((ViewGroup) form.findViewById(R.id.lytThemeAll)).getChildAt(1);
        // Opening the first colour picker and choosing entry 8 sets the main colour 0xFF2196F3,
        // which reaches the preview's intent and the background of its total.
        theme1.findViewById(R.id.color1).performClick();
        Phone.pickColour(8);
        ((CompoundButton) theme1.findViewById(R.id.chk)).setChecked(true);

        // The A4 preview gets paper_size 2, the theme's index 1 as theme_id and the chosen colour
        // as extras.
        Intent preview = save(form);
        assertEquals(ActivityInvoiceA4.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getIntExtra("paper_size", 0));
        assertEquals(1, preview.getIntExtra("theme_id", 0));
        assertEquals(0xFF2196F3, preview.getIntExtra("color1", 0));
        Activity a4 = AppStart.open(preview);
        AppStart.idle(500);
        assertEquals(0xFF2196F3, ((ColorDrawable) a4.findViewById(R.id.edtLastSum).getBackground()).getColor());
        assertTrue(((TextView) a4.findViewById(R.id.edtLastSum)).getText().toString().endsWith("12,900 تومان"));
        JSONObject saved = savedInvoice();
        assertEquals("علی رضایی", saved.getJSONObject("customer").getString("customer_name"));
        // Each product is saved as name, price, count and a trailing "0", with numbers as decimal
        // strings; each cost is saved as title and price.
        assertEquals("[[\"شیر\",\"5000.0\",\"2.0\",\"0\"]]", saved.getJSONArray("products").toString());
        assertEquals("[[\"حمل\",\"3000.0\"]]", saved.getJSONArray("costs").toString());
        assertEquals(1000, saved.getJSONObject("invoice").getDouble("off_price"), 0);
        // The preview's invoice_id is the highest id in the table, the invoice just saved.
        assertEquals("" + preview.getIntExtra("invoice_id", 0), one("SELECT MAX(invoice_id) FROM invoice"));
        // the next invoice starts with this seller
        assertEquals("فروشگاه نمونه", field(open(list, "customer_id", 0), R.id.sellerShopName).getText().toString());
    }

    @Test
    public void invoiceFromCustomerSale() throws Exception {
        // a customer owing 50,000 from before, then this sale: 100,000 with 20,000 paid and 5,000 off
        insert("customer", "customer_id", 7, "name", "مریم احمدی", "phone", "09120000000", "address", "شیراز",
                "buy", 150000, "pay", 20000, "offs", 5000, "remove", 0);
        // The customer's totals cover both purchases. 150,000 bought less 20,000 paid and 5,000
        // off leaves 125,000 owed, and this sale alone leaves 100,000 - 20,000 - 5,000 = 75,000,
        // so 50,000 is the earlier debt. The shopping list item is stored with a leading "0", then
        // name, count and price.
        insert("customer_buy", "customer_buy_id", 31, "customer_id", 7, "buy", 100000, "pay", 20000, "offs", 5000,
                "customer_buy_date", "1403/05/01", "customer_buy_time", "10:30", "remove", 0,
                "customer_shoping_list", "[[\"0\",\"برنج\",\"4\",\"25000\"]]");
        // Opened by the sale's id, the form takes the sale number as invoice ID and the sale's
        // paid amount.
        Activity form = open(list, "customer_buy_id", 31L);   // as the sale's view screen opens it
        assertEquals("مریم احمدی", field(form, R.id.customerName).getText().toString());
        assertEquals("09120000000", field(form, R.id.customerPhone).getText().toString());
        assertEquals("31", field(form, R.id.invoiceID).getText().toString());
        assertEquals("20,000", field(form, R.id.paid).getText().toString());
        ((CompoundButton) form.findViewById(R.id.chkPreviousDebt)).setChecked(true);
        // With previous debt on, the field shows the 50,000 worked out above, and the total adds
        // it to the sale's 75,000.
        assertEquals("50,000", field(form, R.id.previousDebt).getText().toString());
        // 100,000 - 5,000 off - 20,000 paid + 50,000 before
        assertEquals("125,000 تومان", field(form, R.id.sumAllByPreviousDebt).getText().toString());

        ((CompoundButton) form.findViewById(R.id.radioBtnMini)).setChecked(true);
        // The mini receipt leaves out the seller card.
        assertEquals(View.GONE, form.findViewById(R.id.sellerCardView).getVisibility());
        Intent receipt = save(form);
        assertEquals(ActivityInvoiceMini.class.getName(), receipt.getComponent().getClassName());
        JSONObject saved = savedInvoice().getJSONObject("invoice");
        // The saved JSON has paper_size 7 for the mini receipt; the products come from the sale's
        // list, reordered to name, price, count and "0".
        assertEquals(7, saved.getInt("paper_size"));
        assertEquals(50000, saved.getDouble("previous_debt"), 0);
        assertEquals("[[\"برنج\",\"25000.0\",\"4.0\",\"0\"]]", savedInvoice().getJSONArray("products").toString());
    }

    @Test
    public void invoiceFromCustomer() {
        insert("customer", "customer_id", 8, "name", "رضا کریمی", "phone", "09130000000", "address", "یزد",
                "code_post", "8915", "remove", 0);
        Activity form = open(list, "customer_id", 8L);   // as the customer's view screen opens it
        assertEquals("رضا کریمی", field(form, R.id.customerName).getText().toString());
        assertEquals("یزد", field(form, R.id.customerAddress).getText().toString());
        assertEquals("8915", field(form, R.id.customerPostalCode).getText().toString());
        // Opened from a customer rather than a sale, the form fills name, address and postal code
        // but leaves the invoice ID empty.
        assertEquals("", field(form, R.id.invoiceID).getText().toString());
    }

    @Test
    public void formRefusesWhatItChecks() throws Exception {
        Activity form = open(list, "customer_id", 0);
        // The first theme is checked on a new form; with none checked, saving is refused with a
        // toast.
        CompoundButton theme = ((ViewGroup) form.findViewById(R.id.lytThemeAll)).getChildAt(0).findViewById(R.id.chk);
        assertTrue(theme.isChecked());
        theme.setChecked(false);
        assertNull(save(form));
        assertEquals("قالب فاکتور را انتخاب کنید", Phone.toast());

        theme.setChecked(true);
        // A count of 0 is refused; the row is kept for the next checks.
        View row = addRow(form, "شیر", "0", "5000");
        assertNull(save(form));
        assertEquals("تعداد کالا وارد نشده است", Phone.toast());

        ((EditText) row.findViewById(R.id.edtCount)).setText("");   // an empty count is one
        // Once the count is emptied, which counts as one, a cost with a price but no title is the
        // next refusal.
        form.findViewById(R.id.addNewCost).performClick();
        View cost = ((ViewGroup) form.findViewById(R.id.lytOtherCosts)).getChildAt(0);
        ((EditText) cost.findViewById(R.id.edtPrice)).setText("3000");
        assertNull(save(form));
        assertEquals("عنوان هزینه وارد نشده است", Phone.toast());
        // None of the three refused saves wrote an invoice.
        assertEquals("0", one("SELECT COUNT(*) FROM invoice"));

        // a discount over the list sum is cut to the whole of it
        field(form, R.id.offPercent).setText("150");
        // 150% is cut to 100, and the off price becomes the whole list sum: one item of 5,000,
        // with the empty count taken as one.
        assertEquals("100", field(form, R.id.offPercent).getText().toString());
        assertEquals("5,000", field(form, R.id.offPrice).getText().toString());
    }

    /** The scanner screen reads a code off the camera and answers the row that asked for it. */
    static void scan(Activity form, View row, String code) {
        // txtBtn2 on the row starts the scanner; the started intent is kept so the result can be
        // answered against it.
        row.findViewById(R.id.txtBtn2).performClick();
        Intent toScanner = shadowOf(form).getNextStartedActivity();
        ActivityBarCodeScaner scanner = (ActivityBarCodeScaner) AppStart.open(toScanner);
        // handleResult is called as a camera read of an EAN-13 code would call it, and the scanner
        // must finish at once.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        assertTrue(scanner.isFinishing());
        // Phone.answer hands the scanner's result back to the form for that request.
        Phone.answer(form, toScanner, scanner);
    }

    @Test
    public void productsByBarcode() {
        // The camera grant lets the scanner open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        insert("product", "product_id", 5, "name", "ماست", "sell_price", 12000, "bar_code", "6260100200307", "remove", 0);
        Activity form = open(list, "customer_id", 0);
        form.findViewById(R.id.addNewRow).performClick();
        View row = ((ViewGroup) form.findViewById(R.id.lytList)).getChildAt(0);
        scan(form, row, "6260100200307");
        // A known code fills the row's name and the product's sell price, formatted as 12,000.
        assertEquals("ماست", ((TextView) row.findViewById(R.id.edt)).getText().toString());
        assertEquals("12,000", ((TextView) row.findViewById(R.id.edtPrice)).getText().toString());

        form.findViewById(R.id.addNewRow).performClick();
        View second = ((ViewGroup) form.findViewById(R.id.lytList)).getChildAt(0);
        scan(form, second, "999");
        // An unknown code shows a nothing-found toast and leaves the row's name empty.
        AppStart.idle(100);
        assertEquals("موردی پیدا نشد", Phone.toast());
        assertEquals("", ((TextView) second.findViewById(R.id.edt)).getText().toString());
    }
}
