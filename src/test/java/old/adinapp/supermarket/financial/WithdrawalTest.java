/*
 * Tests withdrawals from a bank account as a user makes them from the account's view. These
 * include transfers, where the money moves into a fund and a linked deposit is written for it.
 * openAccount must run first in each test: it creates the account with 10000 and an empty fund,
 * stores their ids in the two fields, and returns the account view. That view is then used by
 * transfer and by the assertions. The tests follow both stored totals, the account's withdrawal
 * and the fund's deposit, through edit and delete, and check that refusals write nothing.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityWithdrawalList;

import org.junit.Test;

public class WithdrawalTest extends FinancialTestBase {

    /**
     * Ids set by openAccount and read by transfer and the assertions; they stay null until
     * openAccount runs.
     */
    String account, fund;

    /** The bank account's view, as the user reaches it from the accounts tab. */
    Activity openAccount() {
        ActivityFinancial financial = openFinancial();
        account = newFundAcc("حساب جاری", 2, 10000);
        fund = newFundAcc("صندوق مغازه", 1, 0);
        tab(financial, R.id.my_custom_seletor, 0);
        tap(row(financial.findViewById(R.id.lytRoot), "حساب جاری"));
        // Tab 0 is the accounts tab; tapping the row, not its menu, returns the account's view.
        return next();
    }

    /** Account sheet → new withdrawal, moved into a fund picked from the list. */
    void transfer(Activity view, String amount) {
        tap(view.findViewById(R.id.txtRight));
        choose(R.string.add_new_withdrawal);
        Activity form = next();
        assertEquals(ActivityAddOrEditWithdrawal.class, form.getClass());
        field(form, R.string.withdrawal_amoung).setText(amount);
        tapHint(form, R.string.deposit_to_account_or_fund);
        Activity pick = next();
        tapText(pick.findViewById(R.id.recycler_view), "صندوق مغازه");
        // Choosing a fund closes the picker; back() then returns to the form.
        assertTrue(pick.isFinishing());
        back();
        tap(form.findViewById(R.id.fab));
        // A save that passes the checks finishes the form; back() returns to the account view.
        assertTrue(form.isFinishing());
        back();
    }

    /**
     * Withdrawal moved to a fund (a linked deposit follows); all withdrawals → the list's + adds
     * one from the same account; view, edit and delete; both totals follow.
     */
    @Test
    public void recordTransferListEditAndDeleteWithdrawals() {
        Activity view = openAccount();
        assertEquals(ActivityViewBankAccount.class, view.getClass());
        transfer(view, "3000");
        assertEquals(3000, fundWithdrawal(account), 0);
        assertEquals(3000, fundDeposit(fund), 0);
        String w = db("select withdrawal_id from withdrawal where fund_acc_id = ?", account);
        // The fund's deposit stores the id of the withdrawal that made it, which links the two.
        assertEquals(w, db("select withdrawal_id from deposit where fund_acc_id = ?", fund));
        // The footer balance is 10000 − 3000 = 7,000.
        assertTrue(footer(view).contains("7,000"));

        tap(view.findViewById(R.id.txtRight));
        choose(R.string.view_all_withdrawal);
        Activity list = next();
        assertEquals(ActivityWithdrawalList.class, list.getClass());
        tap(list.findViewById(R.id.fab));
        Activity add = next();
        assertEquals(ActivityAddOrEditWithdrawal.class, add.getClass());
        // The form opened from the list already shows the account it withdraws from.
        text(add.getWindow().getDecorView(), "حساب جاری");
        field(add, R.string.withdrawal_amoung).setText("500");
        tap(add.findViewById(R.id.fab));
        // 3000 + 500 = 3500; no destination is picked for this one.
        assertEquals(3500, fundWithdrawal(account), 0);
        back();

        View rows = list.findViewById(R.id.recycler_view);
        text(rows, "500");
        // The 3000 transfer is opened; its amount is shown grouped as 3,000.
        tap(row(rows, "3,000"));
        Activity one = next();
        assertEquals(ActivityViewWithdrawal.class, one.getClass());
        tap(one.findViewById(R.id.fab));
        Activity edit = next();
        field(edit, R.string.withdrawal_amoung).setText("2000");
        tap(edit.findViewById(R.id.fab));
        // The edit carries over to the linked deposit: account 3500 − 3000 + 2000 = 2500, fund
        // 3000 − 3000 + 2000 = 2000.
        assertEquals(2500, fundWithdrawal(account), 0);
        assertEquals(2000, fundDeposit(fund), 0);
        back();
        text(one.findViewById(R.id.lytAll), "2,000");

        tap(one.findViewById(R.id.txtRight));
        choose(R.string.remove_withdrawal);
        yes();
        assertTrue(one.isFinishing());
        // Deleting removes 2000 from both sides: the account goes to 2500 − 2000 = 500 (the
        // untouched 500 withdrawal), the fund to 0, and the linked deposit is flagged remove = 1.
        assertEquals(500, fundWithdrawal(account), 0);
        assertEquals(0, fundDeposit(fund), 0);
        assertEquals("1", db("select remove from deposit where fund_acc_id = ?", fund));
    }

    /** Deleting the fund's transfer deposit removes its withdrawal too; each total drops once. */
    @Test
    public void deletingTransferDepositTakesEachAmountOffOnce() {
        Activity view = openAccount();
        transfer(view, "3000");
        tap(view.findViewById(R.id.txtRight));
        choose(R.string.view_all_withdrawal);
        tap(row(next().findViewById(R.id.recycler_view), "3,000"));
        Activity withdrawal = next();
        // The withdrawal's view links to its deposit document, and tapping it opens that deposit's
        // view.
        tapText(withdrawal.findViewById(R.id.lytAll), s(R.string.withdrawal_documat));
        Activity deposit = next();
        tap(deposit.findViewById(R.id.txtRight));
        choose(R.string.remove_deposit);
        yes();
        assertEquals(0, fundDeposit(fund), 0);
        // Both totals end at 0: 3000 comes off each side once, not twice through the link.
        assertEquals(0, fundWithdrawal(account), 0);
        // The withdrawal is flagged removed along with the deposit.
        assertEquals("1", db("select remove from withdrawal where fund_acc_id = ?", account));
    }

    /** An empty amount, or more than the account holds, is refused and nothing is written. */
    @Test
    public void withdrawalNeedsAnAmountTheAccountCovers() {
        Activity view = openAccount();
        tap(view.findViewById(R.id.txtRight));
        choose(R.string.add_new_withdrawal);
        Activity form = next();
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.withdrawal_amount_cant_empty), toast());
        // 10001 is one more than the account's 10000, so it is refused as not covered.
        field(form, R.string.withdrawal_amoung).setText("10001");
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.from_fund_no_balance), toast());
        // No withdrawal row exists after either refusal.
        assertEquals("0", db("select count(*) from withdrawal"));
        assertEquals(0, fundWithdrawal(account), 0);
    }
}
