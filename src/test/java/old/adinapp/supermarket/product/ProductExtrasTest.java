/*
 * Drives the product screens through their user-facing flows to check custom fields and stock
 * alerts. addField adds a named field of a chosen type through a form's menu popup. column looks
 * up the database column that field created. The tests then type into those fields, save, and read
 * the stored values back with SQL. They also check that a field can be renamed, hidden and
 * searched by its value. The last test turns the alert setting off and on to see which dialogs
 * appear after a save.
 */
package old.adinapp.supermarket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import org.junit.Test;

public class ProductExtrasTest extends ProductTestBase {

    /** From a form's menu, adds a custom field of the given type (a radio button of the popup); the form shows it once it has the focus again. */
    static EditText addField(Activity form, String name, int type) {
        // The form's right header button opens the menu whose add-field entry brings up the popup
        // filled below.
        tap(form, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        Dialog popup = dialog();
        ((EditText) popup.findViewById(R.id.edtFieldName).findViewById(R.id.edt)).setText(name);
        tap(popup.findViewById(type));
        tap(popup.findViewById(R.id.add));
        // The form rebuilds its custom fields only when it regains focus, so without this call the
        // new field has no EditText for field() to find by its hint.
        form.onWindowFocusChanged(true);
        AppStart.idle(100);
        return field(form, name);
    }

    /** The table's custom column whose name holds this type. */
    static String column(String table, String type) {
        // LIMIT 0 returns no rows but still reports every column name, which is all the loop
        // needs; the first name starting with the type prefix wins.
        try (Cursor c = G.getDatabase().rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            for (String n : c.getColumnNames())
                if (n.startsWith(type)) return n;
        }
        // Reached only when no column carries the prefix, so a missing custom field fails the test
        // here rather than in a later SQL error.
        throw new AssertionError("no " + type + " column in " + table);
    }

    @Test
    public void customProductBarcodeField() {
        tap(list, R.id.fab);
        Activity add = next();
        EditText box = addField(add, "بارکد جعبه", R.id.radioBtnBarCode);
        // its own scan button reads a code into it
        scan(((View) box.getParent()).findViewById(R.id.txtBtn2), "8800");
        assertEquals("8800", box.getText().toString());
        type(add, NAME, "کره");
        tap(add, R.id.fab);
        back();
        String col = column("product", "BARCODE");
        assertEquals("8800", db("SELECT " + col + " FROM product WHERE name = 'کره'"));
        ((EditText) list.findViewById(R.id.edtSearch)).setText("8800");
        assertEquals("کره;", names());
        // the field editor renames it, then hides it
        tap(list, R.id.fab);
        add = next();
        tap(add, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        Activity fields = next();
        field(fields, "بارکد جعبه").setText("بارکد کارتن");
        tap(fields, R.id.txtSave);
        inDialog(R.id.txtYes);
        // The rename is checked in the row with id 0 of the same column, so the saved label is
        // read back from there.
        assertEquals("بارکد کارتن", db("SELECT " + col + " FROM product WHERE id = 0"));
        back();
        tap(add, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        fields = next();
        // The second button of the field row, once confirmed, hides the field; afterwards no
        // EditText on a fresh form may carry its label as a hint.
        tap(fields.findViewById(R.id.txtBtn2));
        inDialog(R.id.txtYes);
        back();
        back();
        tap(list, R.id.fab);
        for (View v : all(next().findViewById(R.id.lytAll)))
            assertTrue(!(v instanceof EditText) || !"بارکد کارتن".equals(String.valueOf(((EditText) v).getHint())));
    }

    @Test
    public void customInputAndOutputFields() {
        long id = addProduct("4", "عسل", "10", "300000", "350000");
        tap(rows().get(0).findViewById(R.id.txtInput));
        Activity in = next();
        tap(in, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        // The barcode type is offered on the product form but not on the stock-input form's popup.
        assertTrue(dialog().findViewById(R.id.radioBtnBarCode).getVisibility() != View.VISIBLE);
        dialog().dismiss();
        addField(in, "شماره فاکتور", R.id.radioBtnString).setText("ف-12");
        type(in, StockJobsTest.IN_AMOUNT, "2");
        tap(in, R.id.fab);
        back();
        assertEquals("ف-12", db("SELECT " + column("input", "TEXT") + " FROM input WHERE product_id = ? AND input = 2", id));
        tap(rows().get(0).findViewById(R.id.txtOutput));
        Activity out = next();
        addField(out, "کرایه", R.id.radioBtnPrice).setText("5000");
        type(out, StockJobsTest.OUT_AMOUNT, "1");
        tap(out, R.id.fab);
        back();
        // Price fields are stored as numbers, so the value is compared numerically with a delta of
        // 0.
        assertEquals(5000, num("SELECT " + column("output", "PRICE") + " FROM output WHERE product_id = ?", id), 0);
    }

    @Test
    public void lowStockAndExpiryAlerts() {
        // a new run of the app: no alert shown yet
        G.retryCount = 0;
        G.connectTimeout = 0;
        // the settings switch is off: no alerts
        app.main.OptionStore.writeBoolean(app.main.OptionStore.showProductInventoryExpireAlarmKey, false);
        tap(list, R.id.fab);
        Activity add = next();
        // soon is a year-month-day number; for example 14020310 splits below into year 1402, month
        // 3 and day 10.
        int soon = beltenor.AppUtils.addDaysToPersianDate(beltenor.AppUtils.getPersianDateString(), 3);
        // Stock 4 is below its alert level of 5, and an expiry 3 days away is within the 7-day
        // alert, so both alerts are due once the setting allows them.
        type(add, NAME, "پنیر", STOCK, "4", BUY, "1000", STOCK_ALERT, "5", EXPIRE_ALERT, "7");
        pickDate(add, soon / 10000, soon / 100 % 100, soon % 100);
        tap(add, R.id.fab);
        back();
        AppStart.idle(500);
        assertTrue(!s(R.string.products_inventory_low_title).equals(inDialogText(R.id.txtTitle)));
        app.main.OptionStore.writeBoolean(app.main.OptionStore.showProductInventoryExpireAlarmKey, true);
        // Opening the add form and coming back returns to the list again, which is where the
        // alerts are checked.
        tap(list, R.id.fab);
        next();
        back();
        AppStart.idle(500);
        assertEquals(s(R.string.products_inventory_low_title), inDialogText(R.id.txtTitle));
        // Confirming the low-stock title shows the list of low products; confirming that list
        // leads to the expiry dialog.
        inDialog(R.id.txtYes);
        assertTrue(texts(dialog().findViewById(R.id.lytAll)).contains("پنیر"));
        inDialog(R.id.txtYes);
        AppStart.idle(500);
        assertEquals(s(R.string.product_expire_soon_title), inDialogText(R.id.txtTitle));
    }
}
