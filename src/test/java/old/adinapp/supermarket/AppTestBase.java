package old.adinapp.supermarket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ir.adinapp.supermarket.old.R;
import app.localdb.RecordWriter;
import app.main.NameValueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new install started from the launcher (the customer list), the screens opened from it, and the taps and reads the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Activity list;
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Instrumentation inst = InstrumentationRegistry.getInstrumentation();

    @Before
    public void startApp() throws Exception {
        System.setProperty("supermarket.backend", backend.BackendServer.start(0));
        AppStart.freshInstall();
        list = AppStart.start();
        AppStart.idle(200);
    }

    @After
    public void stopApp() {
        while (!screens.isEmpty())
            screens.pop().pause().stop().destroy();
        backend.BackendServer.stop();
    }

    protected Activity top() {
        return screens.isEmpty() ? list : screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent) {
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

    /** Opens the screen the top screen (or a dialog on it) started last. */
    protected Activity next() {
        AppStart.idle(100);
        return open(shadowOf(top()).getNextStartedActivity());
    }

    /** The top screen is gone: its result goes to the screen below, which resumes. */
    protected Activity back() {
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

    /** Taps a drawer row of the customer list and opens the screen it starts. */
    protected Activity drawer(int rowId) {
        tap(list, rowId);
        return next();
    }

    protected static void tap(View v) {
        v.performClick();
        AppStart.idle(200);
    }

    protected static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    protected static void inDialog(int id) {
        tap(dialog().findViewById(id));
    }

    /** The text field of a form row (an include of custom_edit_text). */
    protected static EditText field(View root, int rowId) {
        return root.findViewById(rowId).findViewById(R.id.edt);
    }

    protected static EditText field(Activity a, int rowId) {
        return field(a.getWindow().getDecorView(), rowId);
    }

    /** The first shown text view holding this text. */
    protected static TextView text(View root, String text) {
        layout(root);
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
                return (TextView) v;
        throw new AssertionError("no text " + text + " in\n" + AppStart.dump(root, ""));
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    protected static void tapText(View root, String text) {
        View v = text(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        tap(v);
    }

    /** All texts shown under root, one a line. */
    protected static String texts(View root) {
        layout(root);
        StringBuilder sb = new StringBuilder();
        for (View v : all(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
                sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    protected static void layout(View root) {
        root = root.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 8000);
    }

    protected static List<View> all(View root) {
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
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** One value from the database, as text ("" when no row). */
    protected static String db(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        try (Cursor c = G.getDatabase().rawQuery(sql, a)) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        }
    }

    protected static double num(String sql, Object... args) {
        String v = db(sql, args);
        return v.isEmpty() || v.equals("null") ? 0 : Double.parseDouble(v);
    }

    /** A row as the app's own writer puts it in (what the other screens leave behind). */
    protected static void insert(String table, Object... pairs) {
        ArrayList<NameValueItem> v = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            v.add(new NameValueItem((String) pairs[i], String.valueOf(pairs[i + 1])));
        RecordWriter.insertRecord(table, v, true);
    }

    /** The user picks a picture in the gallery and the crop screen crops it. */
    protected static void pickPhoto(Activity a) throws Exception {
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

    /** Lets the app work until done holds (or fails after millis). */
    protected static void waitFor(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            AppStart.idle(100);
        assertTrue("timed out; last dialog:\n" + (ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())) + "toast " + toast(), done.getAsBoolean());
    }

    /** The shown dialog holding this text. */
    protected static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
                return d;
        return null;
    }

    /** What another phone sends to the stand-in (form fields as name, value pairs). */
    public static String post(String path, String... kv) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                body.append(i == 0 ? "" : "&").append(kv[i]).append("=").append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("supermarket.backend") + "/app/supermarket/" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of the running backend stand-in's data, where its staff act. */
    public static Object onServer(String name) {
        try {
            Field running = backend.BackendServer.class.getDeclaredField("running");
            running.setAccessible(true);
            Object server = running.get(null);
            return serverField(server, name).get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of one of the stand-in's records (they are not public), open to read or change. */
    public static Field serverField(Object record, String name) throws ReflectiveOperationException {
        Field f = record.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A shop owner signed up on another phone logs in here, on the login screen the drawer opens. */
    protected void logIn(String user, String pass) {
        post("login/action.php", "action", "add_user", "userName", user, "pass", pass, "name", "فروشگاه " + user, "email", "");
        logInAs(user, pass);
    }

    protected void logInAs(String user, String pass) {
        tap(list, R.id.lytLogIn);
        inDialog(R.id.lytLogIn);
        Activity login = next();
        field(login, R.id.edtUserName).setText(user);
        field(login, R.id.edtPassword).setText(pass);
        login.findViewById(R.id.btnLogIn).performClick();
        for (int i = 0; i < 100 && !login.isFinishing(); i++)
            AppStart.idle(100);
        back();
    }

    protected static String s(int res) {
        return G.getAppContext().getString(res);
    }
}
