package old.adinapp.supermarket.customer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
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
        // G keeps its preferences in a static too: a fresh install starts with none
        G.getPrefs().edit().clear().commit();
        AppStart.freshInstall();
        // the launcher, then the screen it opens: the customer list
        Context ctx = RuntimeEnvironment.getApplication();
        Activity splash = AppStart.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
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
        G.getPrefs().edit().clear().commit();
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

    /** Taps a view, or (as a finger does) the nearest parent that handles the tap. */
    static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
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

    /** The field a form shows with a hint that starts with this text. */
    static TextView byHint(Activity a, String hint) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getHint() != null && ((TextView) v).getHint().toString().startsWith(hint))
                return (TextView) v;
        throw new AssertionError("no field " + hint);
    }

    /** The first shown text view holding this text. */
    static TextView text(View root, String text) {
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
    static void tapText(View root, String text) {
        tap(text(root, text));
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

    /** A product in stock, as the product and stock-in screens leave it. Returns its id. */
    static long product(String name, double sellPrice, double stock) {
        insert("product", "name", name, "sell_price", sellPrice, "buy_price", sellPrice / 2, "input", stock);
        long id = Long.parseLong(db("SELECT product_id FROM product WHERE name = ?", name));
        insert("input", "product_id", id, "input", stock, "buy_price", sellPrice / 2);
        return id;
    }

    /** A row as the app's own writer puts it in (what the other screens leave behind). */
    static void insert(String table, Object... pairs) {
        ArrayList<NameValueItem> v = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            v.add(new NameValueItem((String) pairs[i], String.valueOf(pairs[i + 1])));
        RecordWriter.insertRecord(table, v, true);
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

    /** The user picks a picture in the gallery and the crop screen crops it. */
    static void pickPhoto(Activity a) throws Exception {
        tap(a, R.id.img);
        inDialog(R.id.lytGalery);
        ShadowActivity sa = shadowOf(a);
        Intent gallery = sa.getNextStartedActivityForResult().intent;
        File pic = new File(G.tempDir, "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        sa.receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("picturePath", pic.getPath()));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(ucrop.CropActivity.class,
                new Intent(crop).setClass(a, ucrop.CropActivity.class)).setup().get();
        sa.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

}
