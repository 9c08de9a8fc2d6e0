package old.adinapp.supermarket.seller;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayDeque;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The seller list as the drawer opens it from the first screen, the screens opened from it, and the taps the seller tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class SellerTestBase {

    /** Screens opened since the start, top first; the seller list is at the bottom. */
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    Activity list;

    @Before
    public void openSellers() throws Exception {
        System.setProperty("supermarket.backend", backend.BackendServer.start(0));
        AppStart.freshInstall();
        Activity customers = startToCustomers();
        tap(customers, R.id.lytSellers);
        list = open(shadowOf(customers).getNextStartedActivity());
    }

    /** The launcher and the screens it opens, up to the first real screen (the customer list). */
    static Activity startToCustomers() {
        Context ctx = RuntimeEnvironment.getApplication();
        Activity a = AppStart.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        for (int wait = 0; !(a instanceof ActivityCustomerList) && wait < 100; wait++) {
            AppStart.idle(100);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null)
                a = AppStart.open(next);
        }
        return a;
    }

    @After
    public void closeAll() {
        while (!screens.isEmpty())
            screens.pop().pause().stop().destroy();
        backend.BackendServer.stop();
    }

    Activity top() {
        return screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) {
        assertNotNull("no screen was started", intent);
        if (!screens.isEmpty())
            screens.peek().pause();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(cls, intent).setup().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        AppStart.idle(200);
        return top();
    }

    /** Opens the screen the top screen (or a dialog on it) started last. */
    Activity next() {
        AppStart.idle(100);
        return open(shadowOf(top()).getNextStartedActivity());
    }

    /** The top screen is gone; its result goes to the screen below, which resumes. */
    Activity back() {
        Activity gone = top();
        ShadowActivity sg = shadowOf(gone);
        screens.pop().pause().stop().destroy();
        if (sg.getResultCode() == Activity.RESULT_OK)
            shadowOf(top()).receiveResult(gone.getIntent(), sg.getResultCode(), sg.getResultIntent());
        screens.peek().resume();
        AppStart.idle(300);
        return top();
    }

    static void tap(View v) {
        v.performClick();
        AppStart.idle(200);
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps a view of the latest dialog or sheet. */
    static void inDialog(int id) {
        tap(dialog().findViewById(id));
    }

    static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** The text field of a form row. */
    static EditText field(View form, int rowId) {
        return form.findViewById(rowId).findViewById(R.id.edt);
    }

    static EditText field(Activity a, int rowId) {
        return field(a.getWindow().getDecorView(), rowId);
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

    static void tapText(View root, String text) {
        View v = textView(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        tap(v);
    }

    /** All texts shown under root, one a line. */
    static String texts(View root) {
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

    /** The app's toasts carry their own view; its text. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    static String s(int res) {
        return G.getAppContext().getString(res);
    }

    /** One value from the database, as text ("" when no row). */
    static String db(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        try (Cursor c = G.getDatabase().rawQuery(sql, a)) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        }
    }

    static double num(String sql, Object... args) {
        String v = db(sql, args);
        return v.isEmpty() || v.equals("null") ? 0 : Double.parseDouble(v);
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
        app.syrozo.FundAccountHelper.insertPrimaryFund();
    }
}
