package old.adinapp.supermarket.seller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;

import org.junit.Before;

/** The seller list as the drawer opens it from the first screen, and the taps the seller tests share. */
public abstract class SellerTestBase extends AppTestBase {

    @Before
    public void openSellers() {
        list = drawer(R.id.lytSellers);
    }

    static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    static void check(View root, int id) {
        ((Checkable) root.findViewById(id)).setChecked(true);
    }

    /** Row pos of the screen's list, laid out. */
    static View row(Activity a, int pos) {
        View inner = a.findViewById(R.id.recycler_v);
        RecyclerView rv = (RecyclerView) (inner != null ? inner : a.findViewById(R.id.recycler_view));
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static int rows(Activity a) {
        View inner = a.findViewById(R.id.recycler_v);
        return ((RecyclerView) (inner != null ? inner : a.findViewById(R.id.recycler_view))).getAdapter().getItemCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The first shown text view under root holding exactly this text. */
    static TextView textView(View root, String text) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) root).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Taps the text, or its nearest parent that takes taps. */
    static void tapText(Activity a, String text) {
        tapText(a.getWindow().getDecorView(), text);
    }

    protected static void tapText(View root, String text) {
        View v = textView(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        tap(v);
    }

    /** All texts shown under root, one a line. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE)
            sb.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The user adds a seller from the list's add button; back on the list. Returns its id. */
    long addSeller(String name, String debt, String phone) {
        tap(list, R.id.fab);
        Activity form = next();
        field(form, R.id.txtName).setText(name);
        field(form, R.id.txtAllBuy).setText(debt);
        field(form, R.id.txtPhone).setText(phone);
        tap(form, R.id.fab);
        back();
        return Long.parseLong(db("SELECT seller_id FROM seller WHERE name = ? AND remove = 0", name));
    }

    /**
     * From the list row's buy button: a purchase whose list (picked on the product-list screen) is a new
     * product bought count times at price, with pay paid from the default fund; the form stays open.
     */
    Activity buyForm(int listRow, String product, String count, String price, String pay) {
        tap(row(list, listRow).findViewById(R.id.txtAddToCart));
        Activity buy = next();
        tap(field(buy, R.id.edtList));
        Activity products = next();
        ViewGroup lines = (ViewGroup) ((ViewGroup) products.findViewById(R.id.lytAll)).getChildAt(0);
        View line = lines.getChildAt(0);
        ((EditText) line.findViewById(R.id.edt)).setText(product);
        ((EditText) line.findViewById(R.id.edtCount)).setText(count);
        ((EditText) line.findViewById(R.id.edtPrice)).setText(price);
        check(line, R.id.chk);
        tap(products, R.id.txtYes);
        back();
        field(buy, R.id.edtPay).setText(pay);
        return buy;
    }

    /** The form's paid-cheques add button: a new cheque of this price, returned to the form. */
    void addCheque(Activity form, String price) {
        tap(form.findViewById(R.id.edtCheque).findViewById(R.id.lytAdd));
        Activity cheque = next();
        field(cheque, R.id.price).setText(price);
        tap(cheque, R.id.fab);
        back();
    }

    /** A payment by one cheque from the list row's pay button; back on the list. */
    void payByCheque(String price) {
        tap(row(list, 0).findViewById(R.id.txtPay));
        Activity pay = next();
        addCheque(pay, price);
        tap(pay, R.id.fab);
        back();
    }

    /** The primary fund, made when the financial screen first opens. */
    static void primaryFund() {
        app.fundacc.FundAccountHelper.insertPrimaryFund();
    }
}
