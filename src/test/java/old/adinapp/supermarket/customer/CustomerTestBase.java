package old.adinapp.supermarket.customer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.localdb.RecordWriter;
import app.main.NameValueItem;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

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

/** The customer list as the launcher opens it, the screens the user opens from it, and the taps and reads the customer tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class CustomerTestBase {

    /** The customer list (started by the launcher), under the screens opened since, top first. */
    Activity list;
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Instrumentation inst = InstrumentationRegistry.getInstrumentation();

    @Before
    public void startApp() throws Exception {
        System.setProperty("supermarket.backend", backend.BackendServer.start(0));
        AppStart.freshInstall();
        // the launcher, then the screen it opens: the customer list
        Context ctx = RuntimeEnvironment.getApplication();
        Activity splash = AppStart.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            AppStart.idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        list = AppStart.open(next);
        AppStart.idle(200);
    }

    @After
    public void stopApp() {
        while (!screens.isEmpty())
            screens.pop().pause().stop().destroy();
        backend.BackendServer.stop();
    }

    Activity top() {
        return screens.isEmpty() ? list : screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) {
        assertNotNull("no screen was started", intent);
        if (screens.isEmpty())
            inst.callActivityOnPause(list);
        else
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

    /** Opens the screen the top screen (or a dialog or sheet on it) started last. */
    Activity next() {
        AppStart.idle(100);
        return open(shadowOf(top()).getNextStartedActivity());
    }

    /** The top screen is gone: its result (if it was started for one) goes to the screen below, which resumes. */
    Activity back() {
        Activity gone = top();
        ShadowActivity sg = shadowOf(gone);
        screens.pop().pause().stop().destroy();
        Activity below = top();
        if (sg.getResultIntent() != null || sg.getResultCode() != Activity.RESULT_CANCELED)
            shadowOf(below).receiveResult(gone.getIntent(), sg.getResultCode(), sg.getResultIntent());
        if (screens.isEmpty())
            inst.callActivityOnResume(list);
        else
            screens.peek().resume();
        AppStart.idle(300);
        return below;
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

    /** The text field of a form row (an include of custom_edit_text). */
    static EditText field(Activity a, int rowId) {
        return a.findViewById(rowId).findViewById(R.id.edt);
    }

    /** The text field a form shows with this hint. */
    static EditText byHint(Activity a, String hint) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof EditText && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint()))
                return (EditText) v;
        throw new AssertionError("no field " + hint);
    }

    /** The first shown text view holding this text. */
    static TextView text(View root, String text) {
        layout(root);
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
                return (TextView) v;
        throw new AssertionError("no text " + text + " in\n" + AppStart.dump(root, ""));
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    static void tapText(View root, String text) {
        View v = text(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        tap(v);
    }

    /** All texts shown under root, one a line. */
    static String texts(View root) {
        layout(root);
        StringBuilder sb = new StringBuilder();
        for (View v : all(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
                sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** Lays a screen out on a tall window, so that every list row is made. */
    static void layout(View root) {
        root = root.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int k = 0; k < g.getChildCount(); k++)
                    out.add(g.getChildAt(k));
            }
        return out;
    }

    /** The app's toasts carry their own view; its text. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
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

    static String s(int res) {
        return G.getAppContext().getString(res);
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

    /** A product in stock (what the product screens leave behind). Returns its id. */
    static long product(String name, double sellPrice, double stock) {
        ArrayList<NameValueItem> v = new ArrayList<>();
        v.add(new NameValueItem("name", name));
        v.add(new NameValueItem("sell_price", "" + sellPrice));
        v.add(new NameValueItem("buy_price", "" + sellPrice / 2));
        v.add(new NameValueItem("input", "" + stock));
        RecordWriter.insertRecord("product", v, true);
        return Long.parseLong(db("SELECT product_id FROM product WHERE name = ?", name));
    }
}
