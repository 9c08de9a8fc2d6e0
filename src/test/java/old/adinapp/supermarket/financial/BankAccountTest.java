/*
 * Drives the financial screen's bank-account tab as a user would, and checks each step against
 * both the database rows and the texts on screen. Each test opens the financial activity, then
 * moves by taps between the list, the add/edit form and the account view. Accounts are found again
 * by name with type 2, the value these tests pass to newFundAcc for bank accounts and pair with
 * the account view; type 1 goes with the fund view. Ids read from the database stay strings and
 * are reused in later queries of the same test.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.account.ActivityAddOrEditAccount;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;

import org.junit.Test;

public class BankAccountTest extends FinancialTestBase {

    /** Accounts tab → + → the form (card number formatted as typed) → saved, listed, with its opening deposit. */
    @Test
    public void addViewEditAndDeleteBankAccount() {
        ActivityFinancial financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 0);
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        assertEquals(ActivityAddOrEditAccount.class, form.getClass());
        field(form, R.string.bank_account_title).setText("ملت مرکزی");
        field(form, R.string.bank_acc_owner_name).setText("رضا");
        field(form, R.string.card_number).setText("4111111111111111");
        // The sixteen typed digits come back grouped in fours with dashes, and this dashed form is
        // also what the stored card_number must equal below.
        assertEquals("4111-1111-1111-1111", field(form, R.string.card_number).getText().toString());
        field(form, R.string.first_bank_balanc).setText("250000");
        tap(form.findViewById(R.id.fab));
        assertTrue(form.isFinishing());

        String id = db("select fund_acc_id from fund_acc where name = ? and type = 2", "ملت مرکزی");
        // The opening 250000 must appear twice: as the account's deposit total and as the price of
        // its deposit row.
        assertEquals(250000, num("select deposit from fund_acc where fund_acc_id = ?", id), 0);
        assertEquals(250000, num("select price from deposit where fund_acc_id = ?", id), 0);
        assertEquals("4111-1111-1111-1111", db("select card_number from fund_acc where fund_acc_id = ?", id));
        back();
        text(financial.findViewById(R.id.lytRoot), "ملت مرکزی");

        // tap the row: the account's details, its balance at the foot
        tapText(financial.findViewById(R.id.lytRoot), "ملت مرکزی");
        Activity view = next();
        assertEquals(ActivityViewBankAccount.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "رضا");
        // The footer is matched against the app's own number formatter, so the check holds
        // whatever grouping that formatter uses.
        assertTrue(footer(view).contains(G.getNumberFormat().format(250000)));

        // edit from the view's fab
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        assertEquals("ملت مرکزی", field(edit, R.string.bank_account_title).getText().toString());
        field(edit, R.string.bank_account_title).setText("ملت بازار");
        tap(edit.findViewById(R.id.fab));
        // The rename is checked in the database right after saving, and again in the view once
        // back() has returned to it.
        assertEquals("ملت بازار", db("select name from fund_acc where fund_acc_id = ?", id));
        back();
        text(view.findViewById(R.id.lytAll), "ملت بازار");

        // menu → delete account → yes
        tap(view.findViewById(R.id.txtRight));
        choose(R.string.delete_account);
        yes();
        // Deleting sets remove to 1 on the row instead of dropping it, and the view closes itself.
        assertEquals("1", db("select remove from fund_acc where fund_acc_id = ?", id));
        assertTrue(view.isFinishing());
    }

    /** An account and a fund whose stored totals lag their deposit rows: each view recounts and shows the new balance. */
    @Test
    public void viewsShowRecountedTotals() {
        ActivityFinancial financial = openFinancial();
        // Each pair holds the type passed to newFundAcc and the view class for that type, so the
        // loop runs the same recount check for a bank account and for a fund.
        Object[][] views = {{2, ActivityViewBankAccount.class}, {1, ActivityViewFund.class}};
        for (Object[] v : views) {
            String id = newFundAcc("حساب " + v[0], (int) v[0], 1000);
            insert("deposit", "fund_acc_id", id, "price", "4000", "date_time", "1402/01/02 - 10:00");
            Activity view = open(new Intent(financial, (Class<?>) v[1]).putExtra("fund_acc_id", Long.parseLong(id)));
            // An opening 1000 plus the inserted 4000 deposit gives 5000; the footer is polled
            // until it shows that total or 5000 ms pass.
            waitFor(() -> footer(view).contains(G.getNumberFormat().format(5000)), 5000);
            back();
        }
    }

    /** No name, a card number that fails its check digit, and a 16th account: each refused. */
    @Test
    public void accountRules() {
        ActivityFinancial financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 0);
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.account_name_need), toast());
        field(form, R.string.bank_account_title).setText("تجارت");
        field(form, R.string.card_number).setText("4111111111111112");
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.card_num_not_valid), toast());
        // Neither refused save left a bank-account row behind.
        assertEquals("0", db("select count(*) from fund_acc where type = 2"));
        back();

        // With fifteen bank accounts already stored, the next tap on + would add the sixteenth,
        // which the tab must refuse.
        for (int i = 0; i < 15; i++)
            newFundAcc("حساب " + i, 2, 0);
        tab(financial, R.id.my_custom_seletor, 0);
        tap(financial.findViewById(R.id.fab));
        dialogShows(R.string.account_limit);
        // Besides the dialog, no activity was started, so the form never opened.
        assertEquals(null, org.robolectric.Shadows.shadowOf(financial).getNextStartedActivity());
    }

}
