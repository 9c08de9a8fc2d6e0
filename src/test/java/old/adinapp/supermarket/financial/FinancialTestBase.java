package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.syrozo.FundAccountHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's path into the financial screen and the taps and reads the financial tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class FinancialTestBase {

    /** The screens the user has open, top last; going back resumes the one below. */
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void freshInstall() {
        AppStart.freshInstall();
        // the picker lists are cached in statics, which outlive one test's install
        beltenor.my_selector.SelectorData.clearAll();
    }

    @After
    public void closeScreens() {
        while (!screens.isEmpty())
            screens.pop().pause().stop().destroy();
    }

    /** Launcher, then the drawer's financial item: the screen every financial job starts from. */
    ActivityFinancial openFinancial() {
        Activity list = AppStart.start();
        list.findViewById(R.id.lytFinancial).performClick();
        ActivityFinancial financial = (ActivityFinancial) open(shadowOf(list).getNextStartedActivity());
        AppStart.idle(300);
        return financial;
    }

    /** Taps a tab of a selector (accounts, funds, cheques, costs on the financial screen). */
    static void tab(Activity a, int selectorId, int index) {
        ((ViewGroup) a.findViewById(selectorId).findViewById(R.id.lytAll)).getChildAt(index).performClick();
        AppStart.idle(200);
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) {
        assertNotNull("no screen was started", intent);
        if (!screens.isEmpty())
            screens.peek().pause();
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().visible();
            screens.push(c);
            AppStart.idle(200);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen the top screen (or a dialog on it) started last. */
    Activity next() {
        return open(shadowOf(top()).getNextStartedActivity());
    }

    Activity top() {
        return screens.peek().get();
    }

    /** The top screen has finished: drop it and resume the one below, as Android does. */
    Activity back() {
        screens.pop().pause().stop().destroy();
        screens.peek().resume();
        AppStart.idle(300);
        return top();
    }

    static void tap(View v) {
        v.performClick();
        AppStart.idle(200);
    }

    /** The EditText (R.id.edt) of a form row, found by the hint the screen gave it. */
    static EditText field(View root, String hint) {
        for (View v : all(root))
            if (v.getId() == R.id.edt && v instanceof EditText
                    && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint()))
                return (EditText) v;
        throw new AssertionError("no field " + hint);
    }

    static EditText field(Activity a, int hintRes) {
        return field(a.getWindow().getDecorView(), a.getString(hintRes));
    }

    /** The first view showing this text (a sheet row, a dialog button, a list row). */
    static TextView text(View root, String text) {
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
                return (TextView) v;
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
                return (TextView) v;
        throw new AssertionError("no text " + text + " in\n" + AppStart.dump(root, ""));
    }

    /** Clicks the view showing this text, or the nearest clickable parent of it. */
    static void tapText(View root, String text) {
        tapUp(text(root, text));
    }

    /** Clicks the form row whose text field has this hint (a picker row, a date row). */
    static void tapHint(Activity a, int hintRes) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getHint() != null
                    && a.getString(hintRes).contentEquals(((TextView) v).getHint())) {
                tapUp(v);
                return;
            }
        throw new AssertionError("no row " + a.getString(hintRes));
    }

    private static void tapUp(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        tap(v);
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

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps a row of the open sheet or popup by its label. */
    static void choose(int labelRes) {
        tapText(dialog().getWindow().getDecorView(), s(labelRes));
    }

    static void dialogShows(int textRes) {
        text(dialog().getWindow().getDecorView(), s(textRes));
    }

    /** The balance line at the foot of a view screen. */
    static String footer(Activity a) {
        return ((TextView) a.findViewById(R.id.txtTitleBottom)).getText().toString();
    }

    /** Presses yes on the latest confirmation popup. */
    static void yes() {
        tap(dialog().findViewById(R.id.txtYes));
    }

    /** The text of the latest toast (the app shows its own toast view). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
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

    static double dbNum(String sql, Object... args) {
        String v = db(sql, args);
        return v.isEmpty() || v.equals("null") ? 0 : Double.parseDouble(v);
    }

    /** A fund (type 1) or bank account (type 2) the user made earlier, with its opening deposit. */
    static String newFundAcc(String name, int type, double opening) {
        insert("fund_acc", "name", name, "type", "" + type, "deposit", "" + opening);
        String id = FundAccountHelper.getLastSyroZoId();
        if (opening > 0)
            insert("deposit", "fund_acc_id", id, "price", "" + opening, "date_time", "1402/01/01 - 10:00");
        return id;
    }

    /** The screen the last tap started, and the fund or account id it was given. */
    static void started(Activity from, Class<?> screen, String fundAccId) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(fundAccId, "" + i.getLongExtra("fund_acc_id", 0));
    }

    /** The list row (card) showing this text. */
    static View row(View list, String text) {
        View v = text(list, text);
        while (v.getId() != R.id.lytRoot)
            v = (View) v.getParent();
        return v;
    }

    /** A row written the way the app writes its rows (column, value, column, value ...). */
    static void insert(String table, String... pairs) {
        ArrayList<NameValueItem> v = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            v.add(new NameValueItem(pairs[i], pairs[i + 1]));
        RecordWriter.insertRecord(table, v, true);
    }

    /** A customer or seller (table "customer" / "seller") the user added earlier. */
    static String newPerson(String table, String name) {
        insert(table, "name", name);
        return db("select " + table + "_id from " + table + " where name = ?", name);
    }

    static double fundDeposit(String id) {
        return dbNum("select deposit from fund_acc where fund_acc_id = ?", id);
    }

    static double fundWithdrawal(String id) {
        return dbNum("select withdrawal from fund_acc where fund_acc_id = ?", id);
    }

    static String s(int res) {
        return G.getAppContext().getString(res);
    }
}
