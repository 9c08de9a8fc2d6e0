/*
 * Tests the two spreadsheet import screens reached from settings, one for customers and one for
 * products. Each test builds a real .xls with Apache POI, hands it to the screen's file picker,
 * checks the preview, confirms the save and reads the imported rows back from the database.
 * sampleLink, pick and save replay the user's steps in order: the menu's sample link, the picker,
 * then the two-tap save. pick waits until the floating button's text becomes the save icon, which
 * the tests take as the end of reading. A .xlsx file must be refused and leave the button on its
 * import icon.
 */
package old.adinapp.supermarket.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import beltenor.excel.ActivityImportCustomersFromExel;
import beltenor.excel.ActivityImportProductsFromExel;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.G;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ExcelImportTest extends AppTestBase {

    /** A sheet made in a spreadsheet program, one row an array of cells (String or Double). */
    static File sheet(String name, Object[]... rows) throws IOException {
        // A Double becomes a numeric cell and a String a text cell; a null leaves no cell at all,
        // and any other type throws ClassCastException at the String cast. The file goes into
        // G.tempDir, replacing any earlier file of the same name.
        File f = new File(G.tempDir, name);
        try (HSSFWorkbook w = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet s = w.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++)
                    if (rows[r][c] instanceof Double)
                        row.createCell(c).setCellValue((Double) rows[r][c]);
                    else if (rows[r][c] != null)
                        row.createCell(c).setCellValue((String) rows[r][c]);
            }
            // The workbook is written once, after every row is built; try-with-resources closes
            // both the workbook and the stream.
            w.write(out);
        }
        return f;
    }

    /** The import screen's button opens the file picker; the user picks this file. */
    static void pick(Activity screen, File file) {
        tap(screen, R.id.fab);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // contentEquals compares the ic_save string with the CharSequence the button holds, which
        // changes once the sheet has been read.
        waitFor(() -> screen.getString(R.string.ic_save).contentEquals(
                ((android.widget.TextView) screen.findViewById(R.id.txtFab)).getText()), 5000);
    }

    /** Save asks for a confirmation first; the second tap saves. */
    static void save(Activity screen, int endText) {
        tap(screen, R.id.fab);
        // The first tap only opens the confirmation, which is dismissed; the second tap saves, and
        // then the screen's end dialog is awaited.
        dialog().dismiss();
        tap(screen, R.id.fab);
        waitFor(() -> dialogWith(screen.getString(endText)) != null, 5000);
    }

    /** The sample-file link of the screen's menu opens the address the server gives for it. */
    static void sampleLink(Activity screen, String url) {
        tap(screen, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        // The view intent may start later, so the test waits for a started activity before taking
        // it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void importCustomers() throws IOException {
        tap(drawer(R.id.lytSetting), R.id.lytImportCustomerExcel);
        Activity screen = next();
        assertEquals(ActivityImportCustomersFromExel.class, screen.getClass());
        sampleLink(screen, "https://www.shop.example/app/supermarket/files/customers.xls");
        // The first row gives the phone as text, a buy amount of 4500 and a later cell left out by
        // null; the second gives the phone as the number 9123334455.0 and an amount of 0.
        pick(screen, sheet("customers.xls",
                new Object[]{"حسن کریمی", "09121112233", "تبریز", 4500.0, "5155", null, "همسایه"},
                new Object[]{"مریم احمدی", 9123334455.0, "قم", 0.0}));
        String shown = texts(screen.findViewById(R.id.swipe));
        // The preview must show the amount with grouping, as "4,500".
        assertTrue(shown, shown.contains("حسن کریمی") && shown.contains("09121112233") && shown.contains("4,500"));
        save(screen, R.string.import_customer_end);
        assertEquals("09121112233", db("SELECT phone FROM customer WHERE name = 'حسن کریمی'"));
        // A phone read from a numeric cell is stored without ".0" and without a leading zero.
        assertEquals("9123334455", db("SELECT phone FROM customer WHERE name = 'مریم احمدی'"));
        String id = db("SELECT customer_id FROM customer WHERE name = 'حسن کریمی'");
        assertEquals(4500, Double.parseDouble(db("SELECT buy FROM customer_buy WHERE customer_id = ? AND remove = 0", id)), 0);
        // A zero amount creates no customer_buy row at all.
        assertEquals("0", db("SELECT count(*) FROM customer_buy WHERE customer_id = (SELECT customer_id FROM customer WHERE name = 'مریم احمدی')"));
    }

    @Test
    public void importProducts() throws IOException {
        Activity screen = drawer(R.id.lytSetting);
        tap(screen, R.id.lytImportProdductExcel);
        screen = next();
        assertEquals(ActivityImportProductsFromExel.class, screen.getClass());
        sampleLink(screen, "https://www.shop.example/app/supermarket/files/products.xls");
        // The fifth cell, 95000, becomes the sell price; 12 becomes an input row, and the dashed
        // expiry date is stored with slashes.
        pick(screen, sheet("products.xls",
                new Object[]{"چای", "P12", "6260000000017", 80000.0, 95000.0, 12.0, "بسته", "1403-12-29", "ایرانی"}));
        // after reading, the date type of the expiry column is asked
        inDialog(R.id.txtYes);
        save(screen, R.string.import_product_end);
        String id = db("SELECT product_id FROM product WHERE name = 'چای'");
        assertEquals("6260000000017", db("SELECT bar_code FROM product WHERE product_id = ?", id));
        assertEquals(95000, Double.parseDouble(db("SELECT sell_price FROM product WHERE product_id = ?", id)), 0);
        assertEquals("1403/12/29", db("SELECT expiry_date FROM product WHERE product_id = ?", id));
        assertEquals(12, Double.parseDouble(db("SELECT input FROM input WHERE product_id = ? AND remove = 0", id)), 0);
    }

    @Test
    public void onlyXlsIsRead() throws IOException {
        tap(drawer(R.id.lytSetting), R.id.lytImportCustomerExcel);
        Activity screen = next();
        tap(screen, R.id.fab);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The sheet's content doesn't matter here, since the .xlsx name alone is refused.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sheet("customers.xlsx", new Object[]{"نام"}))));
        assertEquals(s(R.string.extention_not_match), toast());
        assertEquals(s(R.string.ic_import), ((android.widget.TextView) screen.findViewById(R.id.txtFab)).getText().toString());
    }
}
