/*
 * Records sales for a customer through the sale form and its product-list screen, then checks the
 * effects on stock, payments, cheques, returns and custom fields in the database. A sale is built
 * in a fixed order. The form is opened from the list's cart button, and the product list is filled
 * on its own screen and saved back. Off, pay, fund, date and time are then set before saving.
 * Saving touches customer_buy, the customer's buy, off and pay totals, the output rows, each
 * product's output count, and a deposit for any amount paid. sell() wraps the common path and
 * returns the new sale's id.
 */
package old.adinapp.supermarket.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import beltenor.custom_views.MyCustomEditText;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;

import org.junit.Test;

public class CustomerSaleJobsTest extends CustomerTestBase {

    /** Row i of the product-list screen. */
    static View row(Activity a, int i) {
        // The product rows are the children of the first view whose class is named TouchEndView,
        // found by walking the whole window. If no such view exists, the test fails.
        for (View v : all(a.getWindow().getDecorView()))
            if (v.getClass().getSimpleName().equals("TouchEndView"))
                return ((ViewGroup) v).getChildAt(i);
        throw new AssertionError("no product list");
    }

    /** On the product-list screen: fills row i with a product name and a count. */
    static void listRow(Activity a, int i, String name, String count) {
        View row = row(a, i);
        ((AutoCompleteTextView) row.findViewById(R.id.edt)).setText(name);
        ((EditText) row.findViewById(R.id.edtCount)).setText(count);
    }

    /** In the date and time dialog: types the parts (field id, value, ...), then confirms. */
    static void pick(Object... idValue) {
        // Arguments come as id and value pairs, so an odd count would index past the end. Each id
        // must be a MyCustomEditText in the current dialog.
        for (int i = 0; i < idValue.length; i += 2)
            ((MyCustomEditText) dialog().findViewById((Integer) idValue[i])).setText((String) idValue[i + 1]);
        inDialog(R.id.cardOk);
    }

    /** The user builds a sale's product list: taps the list field, fills rows, saves; back on the sale form. */
    void productList(Activity sale, String... nameCount) {
        tap(field(sale, R.id.edtList));
        Activity products = next();
        // Pair k goes to row k, so every row it needs must already exist on the screen.
        for (int i = 0; i < nameCount.length; i += 2)
            listRow(products, i / 2, nameCount[i], nameCount[i + 1]);
        // txtYes saves the list; back() then returns to the sale form with the total filled in.
        tap(products, R.id.txtYes);
        back();
    }

    @Test
    public void recordSale() {
        long id = addCustomer("امیر", "", "0912");
        // Tea is priced at 50 and sugar at 20, which is the price the row below changes.
        long tea = product("چای", 50, 10), sugar = product("قند", 20, 5);
        insert("fund_acc", "type", 1, "name", "صندوق دوم");
        String fund = db("SELECT fund_acc_id FROM fund_acc WHERE name = 'صندوق دوم'");
        rowButton("امیر", R.id.txtAddToCart);
        Activity sale = next();
        assertEquals(ActivityAddOrEditCustomerBuy.class, sale.getClass());
        tap(field(sale, R.id.edtList));
        Activity products = next();
        listRow(products, 0, "چای", "3");
        // the second row's product from the product picker, at a new price kept for the product
        View row = row(products, 1);
        tap(row.findViewById(R.id.txtBtn3));
        tapText(next().getWindow().getDecorView(), "قند");
        back();
        ((EditText) row.findViewById(R.id.edtCount)).setText("2");
        ((EditText) row.findViewById(R.id.edtPrice)).setText("25");
        // Changing the price shows chkUpdatePrice; checking it writes 25 back to the product's
        // sell_price.
        assertTrue(row.findViewById(R.id.chkUpdatePrice).isShown());
        ((android.widget.CompoundButton) row.findViewById(R.id.chkUpdatePrice)).setChecked(true);
        // The total is 3 × 50 + 2 × 25 = 200.
        assertTrue(texts(products.findViewById(R.id.txtPriceAll)).contains("200"));
        tap(products, R.id.txtYes);
        back();
        assertEquals("200", field(sale, R.id.edtBuy).getText().toString());
        // 10 percent of 200 fills the off amount with 20.
        field(sale, R.id.offPercent).setText("10");
        assertEquals("20", field(sale, R.id.edtOff).getText().toString());
        field(sale, R.id.edtPay).setText("100");
        tap(sale, R.id.edtFund);
        tapText(next().getWindow().getDecorView(), "صندوق دوم");
        back();
        tap(sale, R.id.edtDate);
        // The date and time parts are typed without leading zeros; they are stored padded as
        // 1403/05/10 and 09:30.
        pick(R.id.year, "1403", R.id.mounth, "5", R.id.day, "10");
        tap(sale, R.id.edtTime);
        pick(R.id.edtHour, "9", R.id.edtMinutes, "30");
        tap(sale, R.id.fab);
        assertEquals(s(R.string.new_buy_added), toast());
        assertTrue(sale.isFinishing());
        back();
        assertEquals("200|20|100", db("SELECT buy||'|'||offs||'|'||pay FROM customer WHERE customer_id = ?", id));
        assertEquals(25, num("SELECT sell_price FROM product WHERE product_id = ?", sugar), 0);
        String buyId = db("SELECT customer_buy_id FROM customer_buy WHERE customer_id = ? AND buy = 200", id);
        // The shopping list is stored as text that holds each product id in double quotes.
        assertTrue(db("SELECT customer_shoping_list FROM customer_buy WHERE customer_buy_id = ?", buyId).contains("\"" + tea + "\""));
        assertEquals("1403/05/10|09:30", db("SELECT customer_buy_date||'|'||customer_buy_time FROM customer_buy WHERE customer_buy_id = ?", buyId));
        assertEquals("100|1403/05/10", db("SELECT pay||'|'||customer_pay_date FROM customer_pay WHERE customer_buy_id = ?", buyId));
        // Selling 3 and 2 raises each product's output count by that amount and writes one output
        // row per product.
        assertEquals("3|2", db("SELECT (SELECT output FROM product WHERE product_id = ?1)||'|'||(SELECT output FROM product WHERE product_id = ?2)", tea, sugar));
        assertEquals(2, num("SELECT count(*) FROM output WHERE customer_buy_id = ?", buyId), 0);
        assertEquals(fund + "|100", db("SELECT fund_acc_id||'|'||price FROM deposit WHERE customer_buy_id = ?", buyId));
        assertEquals(100, num("SELECT deposit FROM fund_acc WHERE fund_acc_id = ?", fund), 0);
        // The list shows the 80 still owed: 200 - 20 off - 100 paid.
        assertTrue(texts(list.findViewById(R.id.recycler_view)).contains("80"));
    }

    /** A sale as the user records it from the list's cart button: products, payment, save. Returns its id. */
    String sell(String customer, String pay, String... nameCount) {
        rowButton(customer, R.id.txtAddToCart);
        Activity sale = next();
        productList(sale, nameCount);
        field(sale, R.id.edtPay).setText(pay);
        tap(sale, R.id.fab);
        back();
        // The newest live sale by id is taken to be the one just saved.
        return db("SELECT customer_buy_id FROM customer_buy WHERE remove = 0 ORDER BY id DESC LIMIT 1");
    }

    static String title() {
        return ((android.widget.TextView) dialog().findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void saleRules() {
        long id = addCustomer("لیلا", "", "");
        // The product is priced at 100, and asking for 3 of it brings up the no-inventory
        // question.
        product("برنج", 100, 2);
        rowButton("لیلا", R.id.txtAddToCart);
        Activity sale = next();
        // more than the stock: the list asks before it saves
        tap(field(sale, R.id.edtList));
        Activity products = next();
        listRow(products, 0, "برنج", "3");
        tap(products, R.id.txtYes);
        assertEquals(s(R.string.no_inventory), title());
        assertFalse(products.isFinishing());
        // Answering Yes accepts the shortage and saves the list, giving 3 × 100 = 300.
        inDialog(R.id.txtYes);
        back();
        assertEquals("300", field(sale, R.id.edtBuy).getText().toString());
        // an off over the whole buy is cut to the buy
        field(sale, R.id.offPercent).setText("150");
        // The off becomes 300 and the percent field is cut back to 100.
        assertEquals("300|100", field(sale, R.id.edtOff).getText() + "|" + field(sale, R.id.offPercent).getText());
        field(sale, R.id.offPercent).setText("0");
        // a cheque received with the sale
        tap(sale.findViewById(R.id.edtCheque).findViewById(R.id.lytAdd));
        Activity cheque = next();
        field(cheque, R.id.price).setText("400");
        tap(cheque, R.id.fab);
        back();
        String chequeId = db("SELECT cheque_id FROM cheque WHERE cheque_price = 400");
        // 300 less a cheque of 400 leaves the customer owed: the sale asks first
        tap(sale, R.id.fab);
        assertEquals(s(R.string.minesValue_title), title());
        // No saves nothing. Yes then saves the sale with the cheque stored as its id plus #, and
        // the cheque is tied to the customer.
        inDialog(R.id.txtNo);
        assertEquals("0", db("SELECT count(*) FROM customer_buy WHERE customer_id = ?", id));
        tap(sale, R.id.fab);
        inDialog(R.id.txtYes);
        assertTrue(sale.isFinishing());
        assertEquals(chequeId + "#|" + id + "|0", db("SELECT b.cheque||'|'||c.customer_id||'|'||c.remove FROM customer_buy b, cheque c"
                + " WHERE b.customer_id = ? AND c.cheque_id = ?", id, chequeId));
    }

    @Test
    public void listViewEditAndDeleteSales() {
        long id = addCustomer("بهار", "", "");
        long tea = product("چای", 50, 10);
        // Three teas are sold at 50 each, 150 in all, with nothing paid.
        String buy = sell("بهار", "", "چای", "3");
        tapText(list.findViewById(R.id.recycler_view), "بهار");
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_view_all_buy);
        Activity sales = next();
        String shown = texts(sales.getWindow().getDecorView());
        assertTrue(shown, shown.contains("چای") && shown.contains("150"));
        tap(sales.findViewById(R.id.recycler_view).findViewById(R.id.txtSms));
        assertTrue(texts(dialog().findViewById(R.id.edt)).contains("150"));
        dialog().dismiss();
        tapText(sales.findViewById(R.id.recycler_view), "چای");
        Activity sale = next();
        assertTrue(texts(sale.getWindow().getDecorView()).contains("150"));
        // Tapping a product line in the sale's view opens a popup about that product.
        tapText(sale.findViewById(R.id.lytAll), "چای");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("چای"));
        dialog().dismiss();
        tap(sale, R.id.fab);
        Activity edit = next();
        assertEquals("150", field(edit, R.id.edtBuy).getText().toString());
        // Cutting the count to 2 gives 100. The product's output and its single live output row
        // both become 2, and the deposit becomes 60.
        productList(edit, "چای", "2");
        field(edit, R.id.edtPay).setText("60");
        tap(edit, R.id.fab);
        back();
        assertEquals("100|60|2|2", db("SELECT buy||'|'||pay||'|'||(SELECT output FROM product WHERE product_id = ?1)||'|'"
                + "||(SELECT output_count FROM output WHERE product_id = ?1 AND remove = 0) FROM customer WHERE customer_id = ?2", tea, id));
        assertEquals("60", db("SELECT price FROM deposit WHERE customer_buy_id = ? AND remove = 0", buy));
        tap(sale, R.id.txtRight);
        // Deleting sets remove = 1 on the sale, brings the customer's totals and the product's
        // output back to 0, and leaves no live deposit.
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertTrue(sale.isFinishing());
        assertEquals("1|0|0|0", db("SELECT (SELECT remove FROM customer_buy WHERE customer_buy_id = ?1)||'|'||buy||'|'||pay||'|'"
                + "||(SELECT output FROM product WHERE product_id = ?2) FROM customer WHERE customer_id = ?3", buy, tea, id));
        assertEquals("0", db("SELECT count(*) FROM deposit WHERE customer_buy_id = ? AND remove = 0", buy));
        back();
        assertFalse(texts(sales.getWindow().getDecorView()).contains("چای"));
    }

    @Test
    public void returnGoodsFromSale() {
        long id = addCustomer("ژاله", "", "");
        long tea = product("چای", 50, 10);
        String buy = sell("ژاله", "", "چای", "4");
        // the sale as its list opens it
        Activity sale = open(new Intent(list, ActivityViewCustomerBuy.class).putExtra("customer_buy_id", Long.parseLong(buy)));
        tap(sale, R.id.txtRight);
        inDialog(R.id.lyt_back_from_sell);
        Activity back = next();
        // The product and count fields are found by their hints, and the count starts at the 4
        // sold.
        tap(byHint(back, s(R.string.select_product)));
        tapText(next().getWindow().getDecorView(), "چای");
        back();
        EditText count = (EditText) byHint(back, s(R.string.back_product_2));
        assertEquals("4", count.getText().toString());
        // A return larger than the count sold is refused with a message in the dialog.
        count.setText("5");
        tap(back, R.id.fab);
        assertEquals(s(R.string.back_amount_more_them_buy_amount), ((android.widget.TextView) dialog().findViewById(R.id.txtDesc)).getText().toString());
        // Returning 1 at 50 cuts both the sale and the customer's buy from 200 to 150, and the
        // product's output from 4 to 3.
        count.setText("1");
        tap(back, R.id.fab);
        assertEquals(s(R.string.info_saved), toast());
        assertEquals("1|50", db("SELECT count||'|'||price FROM back_from_sale WHERE customer_buy_id = ?", buy));
        String totals = "SELECT b.buy||'|'||c.buy||'|'||p.output FROM customer_buy b, customer c, product p"
                + " WHERE b.customer_buy_id = ? AND c.customer_id = ? AND p.product_id = ?";
        assertEquals("150|150|3", db(totals, buy, id, tea));
        // the sale shows its return; removing the return gives the goods and the amount back to the sale
        back();
        tapText(sale.findViewById(R.id.lytAll), s(R.string.click_to_view_bach_from_sell));
        tapText(next().getWindow().getDecorView(), "چای");
        Activity shown = next();
        // In the opened return, the menu row lyt_edit followed by Yes removes the return and
        // restores 200 and 4.
        tap(shown, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.back_from_sell_removed), toast());
        assertEquals("200|200|4", db(totals, buy, id, tea));
    }

    /** On a sale or payment form: the menu's add-field popup, then the new field shows on the form. */
    static void addField(Activity form, String label) {
        // The field is added as a price-type field. The focus call comes before the form's new
        // field is looked up by its hint.
        tap(form, R.id.txtRight);
        inDialog(R.id.lyt_add_field);
        ((EditText) dialog().findViewById(R.id.edtFieldName).findViewById(R.id.edt)).setText(label);
        ((android.widget.RadioButton) dialog().findViewById(R.id.radioBtnPrice)).setChecked(true);
        inDialog(R.id.add);
        form.onWindowFocusChanged(true);
    }

    /** The menu's field editor: renames the only custom field and saves. */
    void renameField(Activity form, String label) {
        tap(form, R.id.txtRight);
        inDialog(R.id.lyt_edit);
        // Only the first edt under lytAll is renamed, which is why the form must have a single
        // custom field.
        Activity labels = next();
        ((EditText) labels.findViewById(R.id.lytAll).findViewById(R.id.edt)).setText(label);
        tap(labels, R.id.txtSave);
        inDialog(R.id.txtYes);
        assertTrue(labels.isFinishing());
        back();
    }

    @Test
    public void customFieldsOfSalesAndPayments() {
        long id = addCustomer("کیان", "", "");
        rowButton("کیان", R.id.txtAddToCart);
        Activity sale = next();
        // The 20 typed into the new field goes into a new last column of customer_buy. Its label,
        // after the rename, goes into that same column in row id 0.
        addField(sale, "هزینه ارسال");
        field(sale, R.id.edtBuy).setText("100");
        ((EditText) byHint(sale, "هزینه ارسال")).setText("20");
        renameField(sale, "کرایه");
        tap(sale, R.id.fab);
        back();
        String col = db("SELECT name FROM pragma_table_info('customer_buy') ORDER BY cid DESC LIMIT 1");
        assertEquals("20|کرایه", db("SELECT (SELECT \"" + col + "\" FROM customer_buy WHERE customer_id = ?)||'|'||\"" + col
                + "\" FROM customer_buy WHERE id = 0", id));
        rowButton("کیان", R.id.txtPay);
        Activity pay = next();
        // The payment form works the same way: the value goes into a new last column of
        // customer_pay, and the renamed label goes into row id 0.
        addField(pay, "شماره پیگیری");
        field(pay, R.id.edtPay).setText("50");
        ((EditText) byHint(pay, "شماره پیگیری")).setText("7788");
        renameField(pay, "کد رهگیری");
        tap(pay, R.id.fab);
        back();
        col = db("SELECT name FROM pragma_table_info('customer_pay') ORDER BY cid DESC LIMIT 1");
        assertEquals("7788|کد رهگیری", db("SELECT (SELECT \"" + col + "\" FROM customer_pay WHERE customer_id = ?)||'|'||\"" + col
                + "\" FROM customer_pay WHERE id = 0", id));
    }
}
