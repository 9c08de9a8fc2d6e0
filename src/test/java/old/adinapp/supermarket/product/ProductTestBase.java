package old.adinapp.supermarket.product;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The product list as the drawer opens it, the screens opened from it, and the taps and reads the product tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProductTestBase {

    /** Open screens, top first; the product list at the bottom. */
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    Activity list;

    @Before
    public void startApp() throws Exception {
        System.setProperty("supermarket.backend", backend.BackendServer.start(0));
        AppStart.freshInstall();
        // the phone's storage is where G fixed its folders (in the first test of the run)
        ShadowEnvironment.setExternalStorageDirectory(new java.io.File(G.rootDir).getParentFile().toPath());
        Activity customers = AppStart.start();
        customers.findViewById(R.id.lytInventory).performClick();
        list = open(shadowOf(customers).getNextStartedActivity());
    }

    @After
    public void stopApp() {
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

    /** Opens the screen the top screen (or a dialog or sheet on it) started last. */
    Activity next() {
        AppStart.idle(100);
        return open(shadowOf(top()).getNextStartedActivity());
    }

    /** The top screen is gone: its result goes to the screen below, which resumes. */
    Activity back() {
        Activity gone = top();
        ShadowActivity sg = shadowOf(gone);
        screens.pop().pause().stop().destroy();
        if (sg.getResultIntent() != null || sg.getResultCode() != Activity.RESULT_CANCELED)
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

    /** The text of a view of the latest dialog ("" when it has none). */
    static String inDialogText(int id) {
        View v = dialog().findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Taps a view of the latest dialog or sheet. */
    static void inDialog(int id) {
        tap(dialog().findViewById(id));
    }

    /** The form field whose hint is this label. */
    static EditText field(Activity a, String hint) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof EditText && ((EditText) v).getHint() != null && hint.equals(((EditText) v).getHint().toString()))
                return (EditText) v;
        throw new AssertionError("no field " + hint + " in\n" + AppStart.dump(a.getWindow().getDecorView(), ""));
    }

    /** Types into the fields named by their labels: label, text, label, text... */
    static void type(Activity a, String... labelsAndTexts) {
        for (int i = 0; i < labelsAndTexts.length; i += 2)
            field(a, labelsAndTexts[i]).setText(labelsAndTexts[i + 1]);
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

    /** The rows of the product list, as their name lines. */
    List<View> rows() {
        layout(list.findViewById(R.id.recycler_view));
        ViewGroup rv = list.findViewById(R.id.recycler_view);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(rv.getChildAt(i));
        return out;
    }

    /** The row sheet of the product at this list position. */
    void rowMenu(int position) {
        tap(rows().get(position).findViewById(R.id.txtMenu2));
    }

    /** The product names as the list shows them, in order. */
    String names() {
        StringBuilder sb = new StringBuilder();
        for (View row : rows()) {
            String t = ((TextView) row.findViewById(R.id.txtName)).getText().toString();
            sb.append(t.substring(t.indexOf(':') + 2)).append(';');
        }
        return sb.toString();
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

    static final String CODE = s(R.string.product_code), NAME = s(R.string.product_name),
            STOCK = s(R.string.first_inventory), UNIT = s(R.string.count_unit),
            BUY = s(R.string.buy_price) + s(R.string.each_one), SELL = s(R.string.sell_price) + s(R.string.each_one),
            BARCODE = s(R.string.barcode), INFO = s(R.string.more_info),
            EXPIRE_ALERT = s(R.string.if_expire_date_less_alert_me), STOCK_ALERT = s(R.string.if_inventory_less_alert_me);

    /** The user picks a date in the form's date field (the date picker dialog). */
    static void pickDate(Activity form, int year, int month, int day) {
        for (View v : all(form.findViewById(R.id.lytAll)))
            if (v instanceof beltenor.custom_views.MyCustomDateView) tap(v);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.year)).setText("" + year);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.mounth)).setText("" + month);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.day)).setText("" + day);
        inDialog(R.id.cardOk);
    }

    /** The user allows the camera and taps a scan button; the scanner reads the code and closes. */
    void scan(View button, String code) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(button);
        ((beltenor.ActivityBarCodeScaner) next()).handleResult(new com.google.zxing.Result(code, null, null, com.google.zxing.BarcodeFormat.EAN_13));
        back();
    }

    /** The user adds a product from the list's add button; back on the list. Returns its id. */
    long addProduct(String code, String name, String stock, String buy, String sell) {
        tap(list, R.id.fab);
        Activity add = next();
        type(add, CODE, code, NAME, name, STOCK, stock, UNIT, "عدد", BUY, buy, SELL, sell);
        tap(add, R.id.fab);
        back();
        return Long.parseLong(db("SELECT product_id FROM product WHERE name = ? AND remove = 0", name));
    }
}
