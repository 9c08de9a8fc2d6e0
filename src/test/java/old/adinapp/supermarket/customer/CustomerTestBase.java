package old.adinapp.supermarket.customer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.AppTestBase;

/** The customer list as the launcher opens it and the taps and reads the customer tests share (a tap reaches the nearest parent that handles it, and texts are waited for). */
public abstract class CustomerTestBase extends AppTestBase {

    /** Taps a view, or (as a finger does) the nearest parent that handles the tap. */
    protected static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        AppStart.idle(200);
    }

    protected static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** Taps a view of the latest dialog or sheet. */
    protected static void inDialog(int id) {
        tap(dialog().findViewById(id));
    }

    /** The field a form shows with a hint that starts with this text. */
    static TextView byHint(Activity a, String hint) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getHint() != null && ((TextView) v).getHint().toString().startsWith(hint))
                return (TextView) v;
        throw new AssertionError("no field " + hint);
    }

    /** The first shown text view holding this text. */
    protected static TextView text(View root, String text) {
        // lists fill on the app's own threads: give them a few seconds
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; AppStart.idle(100)) {
            layout(root);
            for (View v : all(root))
                if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
                    return (TextView) v;
        }
        throw new AssertionError("no text " + text + " in\n" + AppStart.dump(root, ""));
    }

    /** Lets the app's threads work until the condition holds (or a few seconds pass). */
    static boolean await(java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; AppStart.idle(100))
            if (done.getAsBoolean())
                return true;
        return false;
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    protected static void tapText(View root, String text) {
        tap(text(root, text));
    }

    /** The user adds a customer: the list's add button, the form, save; back on the list. Returns its id. */
    long addCustomer(String name, String debt, String phone) {
        tap(list, R.id.fab);
        Activity add = next();
        field(add, R.id.txtName).setText(name);
        field(add, R.id.txtAllBuy).setText(debt);
        field(add, R.id.txtPhone).setText(phone);
        tap(add, R.id.fab);
        back();
        return Long.parseLong(db("SELECT customer_id FROM customer WHERE name = ? AND remove = 0", name));
    }

    /** A product in stock, as the product and stock-in screens leave it. Returns its id. */
    static long product(String name, double sellPrice, double stock) {
        insert("product", "name", name, "sell_price", sellPrice, "buy_price", sellPrice / 2, "input", stock);
        long id = Long.parseLong(db("SELECT product_id FROM product WHERE name = ?", name));
        insert("input", "product_id", id, "input", stock, "buy_price", sellPrice / 2);
        return id;
    }

    /** Taps a button of a customer's row in the list (add to cart, pay, menu). */
    void rowButton(String name, int button) {
        View row = text(list.findViewById(R.id.recycler_view), name);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            row = (View) row.getParent();
        tap(row.findViewById(button));
    }

    /** A customer's history as the sale, payment and cheque screens leave it. */
    static void history(long id) {
        insert("customer_buy", "customer_id", id, "buy", 2000, "offs", 100, "customer_buy_date", "1403/02/05", "customer_buy_time", "10:00");
        insert("customer_pay", "customer_id", id, "pay", 400, "customer_pay_date", "1403/03/01", "customer_pay_time", "11:00");
        insert("cheque", "customer_id", id, "cheque_price", 300, "is_passed", 1, "type", 1);
        old.adinapp.supermarket.customer.customer.CustomerData.updateCustomerTotals(id);
    }
}
