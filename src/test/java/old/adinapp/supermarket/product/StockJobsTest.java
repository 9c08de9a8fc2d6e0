/*
 * Tests the stock-in and stock-out flows and the product chart, using helpers from
 * ProductTestBase. Before each test one product is added and its id is kept for the SQL checks;
 * the numbers the tests check show its stock starts at 10 in and 0 out. Each flow opens a form
 * from the first product row and is refused on an empty amount. It then saves and checks the
 * toast, the input or output and price columns in the product table, and the row text. The list
 * helpers find the RecyclerView on the top screen, then open or count its rows for the edit and
 * delete steps.
 */
package old.adinapp.supermarket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import org.junit.Before;
import org.junit.Test;

public class StockJobsTest extends ProductTestBase {

    /**
     * Keys passed to type and field to reach the amount and price inputs; each price key joins two
     * resource strings, so it follows both.
     */
    static final String IN_AMOUNT = s(R.string.amount_of_input), IN_PRICE = s(R.string.buy_price) + s(R.string.price_of_each2),
            OUT_AMOUNT = s(R.string.output_output), OUT_PRICE = s(R.string.sell_price) + s(R.string.price_of_each2);
    /**
     * Row id returned by addProduct, bound into every SQL check below.
     */
    long id;

    @Before
    public void product() {
        // Runs before each test, so each one starts with this product: 5 more in gives 15, and 3
        // out leaves 7, so it starts at 10 in.
        id = addProduct("5", "روغن", "10", "80000", "95000");
    }

    /** Ticks the form's "update the product's price" box. */
    static void updatePrice(Activity form) {
        // The box is found by its label inside lytAll and cast, so the labelled view must be a
        // CompoundButton.
        CompoundButton box = (CompoundButton) text(form.findViewById(R.id.lytAll), s(R.string.update_product_price));
        tap(box);
        // The box must start unticked, because a tap on a ticked box would untick it and fail this
        // check.
        assertTrue(box.isChecked());
    }

    /** The rows of the input or output list on top. */
    ViewGroup listRows() {
        layout(top().findViewById(R.id.recycler_view));
        // Walks every view under the list container and returns the first RecyclerView, so the
        // list is found even when recycler_view wraps it.
        for (android.view.View v : all(top().findViewById(R.id.recycler_view)))
            if (v instanceof androidx.recyclerview.widget.RecyclerView)
                return (ViewGroup) v;
        // A missing list fails as an assertion instead of as a null pointer later.
        throw new AssertionError("no list");
    }

    /** Opens the first row of the input or output list on top. */
    Activity firstRow() {
        // Needs at least one row; with none, getChildAt returns null and findViewById throws.
        tap(listRows().getChildAt(0).findViewById(R.id.lytRoot));
        return next();
    }

    int rowCount() {
        // Counts the row views attached to the list, which equals the entry count only while every
        // entry is laid out.
        return listRows().getChildCount();
    }

    @Test
    public void stockIn() {
        // Opens the input form from the first product row; the form is filled with the product's
        // name.
        tap(rows().get(0).findViewById(R.id.txtInput));
        Activity in = next();
        assertEquals("روغن", field(in, NAME).getText().toString());
        tap(in, R.id.fab);
        // An empty amount is refused with a toast and nothing is saved.
        assertEquals(s(R.string.amount_of_product_cant_empty), toast());
        type(in, IN_AMOUNT, "5", IN_PRICE, "85000");
        updatePrice(in);
        tap(in, R.id.fab);
        assertEquals(s(R.string.new_input_inserted), toast());
        back();
        // 10 + 5 = 15 in, and the ticked box made 85000 the stored buy price.
        assertEquals(15, num("SELECT input FROM product WHERE product_id = ?", id), 0);
        assertEquals(85000, num("SELECT buy_price FROM product WHERE product_id = ?", id), 0);
        assertTrue(texts(rows().get(0)).contains("15"));
        rowMenu(0);
        inDialog(R.id.lyt_all_input);
        next();
        // Two entries: this one and one holding the starting 10. Deleting this one below leaves 1
        // entry and input back at 10.
        assertEquals(2, rowCount());
        Activity view = firstRow();
        assertTrue(texts(view.findViewById(R.id.lytAll)).contains("85,000"));
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        Activity edit = next();
        assertEquals("5", field(edit, IN_AMOUNT).getText().toString());
        // Changing the amount from 5 to 7 moves input from 15 to 17, by the difference.
        type(edit, IN_AMOUNT, "7");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.input_edited), toast());
        back();
        assertEquals(17, num("SELECT input FROM product WHERE product_id = ?", id), 0);
        tap(view, R.id.txtRight);
        // Delete asks first; yes removes the entry and takes its 7 back off: 17 - 7 = 10.
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.input_removed), toast());
        back();
        assertEquals(1, rowCount());
        back();
        assertEquals(10, num("SELECT input FROM product WHERE product_id = ?", id), 0);
    }

    @Test
    public void stockOut() {
        tap(rows().get(0).findViewById(R.id.txtOutput));
        Activity out = next();
        // The output form starts with the product's sell price, shown with a thousands separator.
        assertEquals("95,000", field(out, OUT_PRICE).getText().toString());
        tap(out, R.id.fab);
        assertEquals(s(R.string.amount_of_product_cant_empty), toast());
        type(out, OUT_AMOUNT, "3", OUT_PRICE, "99000");
        updatePrice(out);
        tap(out, R.id.fab);
        assertEquals(s(R.string.new_output_added), toast());
        back();
        // 3 out, and the ticked box stored 99000; the row now shows 10 - 3 = 7 left.
        assertEquals(3, num("SELECT output FROM product WHERE product_id = ?", id), 0);
        assertEquals(99000, num("SELECT sell_price FROM product WHERE product_id = ?", id), 0);
        assertTrue(texts(rows().get(0)).contains("7"));
        // the product's view shows what came in and went out
        tap(rows().get(0).findViewById(R.id.lytRoot));
        Activity product = next();
        String shown = texts(product.findViewById(R.id.lytAll));
        // The shown text is the failure message, so a miss prints what the screen held.
        assertTrue(shown, shown.contains("10 عدد") && shown.contains("3 عدد"));
        tap(product, R.id.txtRight);
        inDialog(R.id.lyt_view_all_output);
        next();
        assertEquals(1, rowCount());
        Activity view = firstRow();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        Activity edit = next();
        // 10 more than the stock left: the app asks first
        type(edit, OUT_AMOUNT, "13");
        tap(edit, R.id.fab);
        // Yes in this dialog saves anyway, so output becomes 13 although only 10 came in.
        assertEquals(s(R.string.product_no_inventory_title), inDialogText(R.id.txtTitle));
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.output_edited), toast());
        back();
        assertEquals(13, num("SELECT output FROM product WHERE product_id = ?", id), 0);
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.output_removed), toast());
        back();
        // Deleting the only output leaves an empty list and output back at 0.
        assertEquals(0, rowCount());
        assertEquals(0, num("SELECT output FROM product WHERE product_id = ?", id), 0);
    }

    @Test
    public void productChart() {
        tap(rows().get(0).findViewById(R.id.txtOutput));
        Activity out = next();
        // 4 out, saved without ticking the price box.
        type(out, OUT_AMOUNT, "4");
        tap(out, R.id.fab);
        back();
        tap(rows().get(0).findViewById(R.id.lytRoot));
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_chart);
        Activity chart = next();
        assertTrue(((TextView) chart.findViewById(R.id.txtTitle)).getText().toString().contains("روغن"));
        java.util.List<lecho.lib.hellocharts.model.Line> lines = ((lecho.lib.hellocharts.view.LineChartView) chart.findViewById(R.id.chart_top)).getLineChartData().getLines();
        // Three lines on the top chart; only the third, the stock line, is read.
        assertEquals(3, lines.size());
        // 10 in, 4 out: the stock line ends at 6
        java.util.List<lecho.lib.hellocharts.model.PointValue> stock = lines.get(2).getValues();
        assertEquals(6, stock.get(stock.size() - 1).getY(), 0.01);
    }
}
