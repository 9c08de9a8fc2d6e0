package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.AppTestBase;

import app.fundacc.FundAccountHelper;

/** The user's path into the financial screen and the taps and reads the financial tests share. */
public abstract class FinancialTestBase extends AppTestBase {

    /** The drawer's financial item: the screen every financial job starts from. */
    ActivityFinancial openFinancial() {
        ActivityFinancial financial = (ActivityFinancial) drawer(R.id.lytFinancial);
        AppStart.idle(300);
        return financial;
    }

    /** Taps a tab of a selector (accounts, funds, cheques, costs on the financial screen). */
    static void tab(Activity a, int selectorId, int index) {
        ((ViewGroup) a.findViewById(selectorId).findViewById(R.id.lytAll)).getChildAt(index).performClick();
        AppStart.idle(200);
    }

    /** The EditText (R.id.edt) of a form row, found by the hint the screen gave it. */
    protected static EditText field(View root, String hint) {
        for (View v : all(root))
            if (v.getId() == R.id.edt && v instanceof EditText
                    && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint()))
                return (EditText) v;
        throw new AssertionError("no field " + hint);
    }

    protected static EditText field(Activity a, int hintRes) {
        return field(a.getWindow().getDecorView(), a.getString(hintRes));
    }

    /** The first view showing this text (a sheet row, a dialog button, a list row). */
    protected static TextView text(View root, String text) {
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
                return (TextView) v;
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
                return (TextView) v;
        throw new AssertionError("no text " + text + " in\n" + AppStart.dump(root, ""));
    }

    /** Clicks the view showing this text, or the nearest clickable parent of it. */
    protected static void tapText(View root, String text) {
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

    /** A fund (type 1) or bank account (type 2) the user made earlier, with its opening deposit. */
    static String newFundAcc(String name, int type, double opening) {
        insert("fund_acc", "name", name, "type", "" + type, "deposit", "" + opening);
        String id = FundAccountHelper.getLastFundAccId();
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

    /** A customer or seller (table "customer" / "seller") the user added earlier. */
    static String newPerson(String table, String name) {
        insert(table, "name", name);
        return db("select " + table + "_id from " + table + " where name = ?", name);
    }

    static double fundDeposit(String id) {
        return num("select deposit from fund_acc where fund_acc_id = ?", id);
    }

    static double fundWithdrawal(String id) {
        return num("select withdrawal from fund_acc where fund_acc_id = ?", id);
    }
}
