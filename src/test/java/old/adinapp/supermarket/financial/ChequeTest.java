/*
 * Runs cheques end to end through the financial screen's cheques tab and the cheque form and view.
 * Cheques are typed in and saved, found again in the list by a name, opened, edited, moved between
 * statuses and deleted. After each step the cheque row is read back from the database, along with
 * the deposit or withdrawal rows that passing a cheque brings. The financial field is set by
 * newCheque, or directly in the one test that skips it, and later list lookups go through it.
 * Types are checked as 1 for received and 2 for paid, and is_passed as 1 waiting, 2 passed and 3
 * not passed.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.cheque.ActivityViewCheque;

import beltenor.custom_views.my_selector.MyCustomSelector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ChequeTest extends FinancialTestBase {

    ActivityFinancial financial;

    /** Cheques tab → + : the cheque form. */
    Activity newCheque() {
        financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 2);
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        assertEquals(ActivityAddOrEditCheque.class, form.getClass());
        return form;
    }

    /**
     * A form row wraps its input: the row's id finds the row, and its inner edt view is the text
     * field that gets typed into.
     */
    static TextView in(Activity a, int id) {
        return (TextView) a.findViewById(id).findViewById(R.id.edt);
    }

    /** Taps a status (0 not passed, 1 waiting, 2 passed) on the cheque's view. */
    static void status(Activity view, int index) {
        // The loop overwrites on each match, so the last selector inside lytAll is kept; with
        // none, selector stays null and the next line fails.
        View selector = null;
        for (View v : all(view.findViewById(R.id.lytAll)))
            if (v instanceof MyCustomSelector)
                selector = v;
        // The selector's own lytAll holds one child per status in the order the doc comment gives,
        // so index picks the child to tap.
        tap(((ViewGroup) selector.findViewById(R.id.lytAll)).getChildAt(index));
    }

    /**
     * A received cheque from the cheques tab; its view; edited; set not passed, then passed and
     * applied to the default fund (a deposit follows); deleted with its deposit.
     */
    @Test
    public void receivedChequeAddEditPassAndDelete() {
        Activity form = newCheque();
        // A cheque started from the tab begins on item 1, which saves as type 1, a received
        // cheque.
        assertEquals(1, ((MyCustomSelector)
                form.findViewById(R.id.my_custom_seletor)).getCurrentSelectedItem());
        in(form, R.id.viewPayerName).setText("علی مشتری");
        in(form, R.id.price).setText("80000");
        in(form, R.id.chequeNumber).setText("556677");
        tap(form.findViewById(R.id.fab));
        assertTrue(form.isFinishing());
        // The cheque number is unique within this test, so it finds the new row without knowing
        // its id.
        String id = db("select cheque_id from cheque where cheque_number = '556677'");
        assertEquals("1", db("select type from cheque where cheque_id = ?", id));
        assertEquals("1", db("select is_passed from cheque where cheque_id = ?", id));
        assertEquals(80000, num("select cheque_price from cheque where cheque_id = ?", id), 0);
        back();

        View list = financial.findViewById(R.id.lytRoot);
        tap(row(list, "علی مشتری"));
        Activity view = next();
        assertEquals(ActivityViewCheque.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "556677");
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        in(edit, R.id.price).setText("90000");
        tap(edit.findViewById(R.id.fab));
        assertEquals(90000, num("select cheque_price from cheque where cheque_id = ?", id), 0);
        back();

        // Each status tap writes is_passed at once: 0 gives 3 and 1 gives 1, while 2 asks for
        // confirmation, so yes() comes before that check.
        status(view, 0);
        assertEquals("3", db("select is_passed from cheque where cheque_id = ?", id));
        status(view, 1);
        assertEquals("1", db("select is_passed from cheque where cheque_id = ?", id));
        status(view, 2);
        yes();
        assertEquals("2", db("select is_passed from cheque where cheque_id = ?", id));
        // The default fund, id 1, now holds the edited 90000 rather than the first 80000, so the
        // deposit follows the latest price.
        assertEquals(90000, fundDeposit("1"), 0);
        assertEquals("1", db("select fund_acc_id from deposit where cheque_id = ?", id));

        tap(view.findViewById(R.id.txtRight));
        choose(R.string.remove_cheque);
        yes();
        assertTrue(view.isFinishing());
        assertEquals("1", db("select remove from cheque where cheque_id = ?", id));
        // Deleting the cheque removes its deposit too, bringing the fund back to 0.
        assertEquals(0, fundDeposit("1"), 0);
    }

    /** A paid cheque drawn on a bank account picked from the list; passed → a withdrawal follows. */
    @Test
    public void paidChequeOnAccountPassedMakesWithdrawal() {
        Activity form = newCheque();
        String account = newFundAcc("حساب چک", 2, 50000);
        // Switching the form's selector to item 0 makes the cheque a paid one, and the payer field
        // fills with the string for oneself.
        tab(form, R.id.my_custom_seletor, 0);
        assertEquals(s(R.string.myself), in(form, R.id.viewPayerName).getText().toString());
        in(form, R.id.viewReciverName).setText("پخش البرز");
        in(form, R.id.price).setText("30000");
        tap(form.findViewById(R.id.viewAccount));
        Activity pick = next();
        // The account is chosen in a separate list activity, and back() returns to the form with
        // that account set.
        tapText(pick.findViewById(R.id.recycler_view), "حساب چک");
        back();
        tap(form.findViewById(R.id.fab));
        String id = db("select cheque_id from cheque where receiver_name = ?", "پخش البرز");
        assertEquals("2", db("select type from cheque where cheque_id = ?", id));
        assertEquals(account, db("select fund_acc_id from cheque where cheque_id = ?", id));
        back();

        tap(row(financial.findViewById(R.id.lytRoot), "پخش البرز"));
        Activity view = next();
        text(view.findViewById(R.id.lytAll), "حساب چک");
        // edited from its view, opened before storage access is granted: still a paid cheque
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        in(edit, R.id.price).setText("35000");
        tap(edit.findViewById(R.id.fab));
        assertEquals("2", db("select type from cheque where cheque_id = ?", id));
        assertEquals(35000, num("select cheque_price from cheque where cheque_id = ?", id), 0);
        back();
        status(view, 2);
        yes();
        assertEquals("2", db("select is_passed from cheque where cheque_id = ?", id));
        // Passing the paid cheque draws 35000, the edited price, from the account as a withdrawal
        // tied to this cheque.
        assertEquals(35000, fundWithdrawal(account), 0);
        assertEquals(account, db("select fund_acc_id from withdrawal where cheque_id = ?", id));
    }

    /** A received cheque endorsed to a seller from its menu; passing it then moves no money in. */
    @Test
    public void endorseReceivedChequeToSeller() {
        Activity form = newCheque();
        // The seller is created before saving so that it shows in the picker later.
        String seller = newPerson("seller", "فروشنده نمونه");
        in(form, R.id.viewPayerName).setText("حسن");
        in(form, R.id.price).setText("12000");
        tap(form.findViewById(R.id.fab));
        String id = db("select cheque_id from cheque where payer_name = ?", "حسن");
        back();

        // The row's own menu button, not the row itself, opens the cheque's options.
        tap(row(financial.findViewById(R.id.lytRoot), "حسن").findViewById(R.id.txtMenu));
        choose(R.string.assigned_cheque);
        Activity pick = next();
        tapText(pick.findViewById(R.id.recycler_view), "فروشنده نمونه");
        // Picking the seller writes its id onto the cheque at once.
        assertEquals(seller, db("select seller_id from cheque where cheque_id = ?", id));
        back();

        tap(row(financial.findViewById(R.id.lytRoot), "حسن"));
        Activity view = next();
        text(view.findViewById(R.id.lytAll), "فروشنده نمونه");
        status(view, 2);
        yes();
        assertEquals("2", db("select is_passed from cheque where cheque_id = ?", id));
        // An endorsed cheque passes without creating any deposit row.
        assertEquals("0", db("select count(*) from deposit where cheque_id = ?", id));
        back();

        // deleted from the list's row menu: gone from the list
        View list = financial.findViewById(R.id.lytRoot);
        tap(row(list, "حسن").findViewById(R.id.txtMenu));
        choose(R.string.remove_cheque);
        yes();
        assertEquals("1", db("select remove from cheque where cheque_id = ?", id));
        // Every text view under the list, shown or not, is checked, so the name must appear
        // nowhere after deletion.
        for (View v : all(list))
            assertTrue(!(v instanceof TextView) || !((TextView) v).getText().toString().contains("حسن"));
    }

    /**
     * Opened from a customer payment or a seller purchase (the extras those screens send): the
     * type follows the caller, the names are filled, and the new id goes back as the result.
     */
    @Test
    public void chequeFromCustomerPayAndSellerBuyReturnsItsId() {
        financial = openFinancial();
        String customer = newPerson("customer", "مریم");
        String seller = newPerson("seller", "بازرگانی نور");
        // Each row holds the caller activity name, the id extra key, that id, the type the cheque
        // must take, and the name the form must show.
        String[][] callers = {{"ActivityAddOrEditCustomerPay", "customer_id", customer, "1", "مریم"},
                {"ActivityAddOrEditSellerBuy", "seller_id", seller, "2", "بازرگانی نور"}};
        for (String[] c : callers) {
            // The form is started for a result so it has a caller to hand the new id back to;
            // Robolectric records that result on the form's shadow.
            financial.startActivityForResult(new Intent(financial, ActivityAddOrEditCheque.class)
                    .putExtra("activity", c[0]).putExtra(c[1], Long.parseLong(c[2])), 1);
            Activity form = next();
            text(form.findViewById(R.id.lytAll), c[4]);
            in(form, R.id.price).setText("5000");
            tap(form.findViewById(R.id.fab));
            ShadowActivity shadow = shadowOf(form);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            // A missing extra yields 0, which matches no cheque, so the type check that follows
            // would fail.
            long id = shadow.getResultIntent().getLongExtra("cheque_id", 0);
            assertEquals(c[3], db("select type from cheque where cheque_id = ?", id));
            // The column name is built from the extra key, so customer_id or seller_id must hold
            // the same id that was sent.
            assertEquals(c[2], db("select " + c[1] + " from cheque where cheque_id = ?", id));
            back();
        }
    }

    /**
     * No price; a paid cheque marked passed without an account, or for more than the account
     * holds; and editing a passed cheque: each is refused.
     */
    @Test
    public void chequeRules() {
        Activity form = newCheque();
        newFundAcc("حساب کم", 2, 1000);
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.cheque_price_not_insert), toast());
        // Item 0 of the first selector makes the cheque paid, and item 2 of the second marks it
        // passed, the case that needs an account.
        tab(form, R.id.my_custom_seletor, 0);
        tab(form, R.id.my_custom_seletor_is_pass, 2);
        in(form, R.id.price).setText("5000");
        tap(form.findViewById(R.id.fab));
        dialogShows(R.string.account_not_selected_cheque);
        tap(form.findViewById(R.id.viewAccount));
        Activity pick = next();
        tapText(pick.findViewById(R.id.recycler_view), "حساب کم");
        back();
        tap(form.findViewById(R.id.fab));
        // The picked account holds 1000, less than 5000, so the passed paid cheque is refused, and
        // neither refusal stored a cheque.
        dialogShows(R.string.account_balance_is_less_then_cheque);
        assertEquals("0", db("select count(*) from cheque"));

        // 800 fits under the 1000 balance, so the same form now saves, and the cheque is stored as
        // passed.
        in(form, R.id.price).setText("800");
        tap(form.findViewById(R.id.fab));
        String id = db("select cheque_id from cheque");
        assertEquals("2", db("select is_passed from cheque where cheque_id = ?", id));
        back();
        // Opening the passed cheque in edit mode is refused at once with a toast, and the form
        // closes.
        Activity edit = open(new Intent(financial, ActivityAddOrEditCheque.class)
                .putExtra("editMode", true).putExtra("cheque_id", Long.parseLong(id)));
        assertEquals(s(R.string.edit_passed_cheque_unavailable), toast());
        assertTrue(edit.isFinishing());
    }
}
