/*
 * Drives the deposit screens the way a user would, starting from the financial screen's funds tab.
 * After each save or delete it checks both what the screen shows and what the fund_acc and deposit
 * tables hold. The first test follows one fund's total through an add, an add from the list, an
 * edit and a delete. The second checks the refusals: an empty amount, a source fund short of
 * money, and edits or deletes of a deposit tied to a cheque.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit;
import old.adinapp.supermarket.fund_acc.deposit.ActivityDepositList;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;

import org.junit.Test;

public class DepositTest extends FinancialTestBase {

    /**
     * Fund row menu → new deposit; all deposits → the list's + adds one to the same fund; view,
     * edit and delete one; the fund's total follows each step.
     */
    @Test
    public void recordListEditAndDeleteDeposits() {
        ActivityFinancial financial = openFinancial();
        // Opening balance 0, so newFundAcc writes no opening deposit row and the fund's total
        // starts at 0.
        String fund = newFundAcc("صندوق روزانه", 1, 0);
        // Index 1 of the selector is the funds tab; the row lookups below need that tab's list
        // showing.
        tab(financial, R.id.my_custom_seletor, 1);
        View list = financial.findViewById(R.id.lytRoot);
        tap(row(list, "صندوق روزانه").findViewById(R.id.txtMenu));
        choose(R.string.add_new_deposit);
        Activity form = next();
        assertEquals(ActivityAddOrEditDeposit.class, form.getClass());
        field(form, R.string.deposit_amoung).setText("5000");
        field(form, R.string.more_info).setText("فروش نقدی");
        tap(form.findViewById(R.id.fab));
        // The fund's stored total goes from 0 to 5000 once the form saves.
        assertEquals(5000, fundDeposit(fund), 0);
        assertEquals("فروش نقدی", db("select info from deposit where fund_acc_id = ?", fund));
        back();
        // The row shows the amount with digit grouping, so 5000 is found as 5,000.
        text(row(list, "صندوق روزانه"), "5,000");

        tap(row(list, "صندوق روزانه").findViewById(R.id.txtMenu));
        choose(R.string.view_all_deposit);
        Activity deposits = next();
        assertEquals(ActivityDepositList.class, deposits.getClass());
        // the list's add button: a deposit into this same fund
        tap(deposits.findViewById(R.id.fab));
        Activity add = next();
        assertEquals(ActivityAddOrEditDeposit.class, add.getClass());
        field(add, R.string.deposit_amoung).setText("700");
        tap(add.findViewById(R.id.fab));
        // 5000 + 700 = 5700: the deposit added from the list counts toward the same fund, so the
        // list passed its fund on to the form.
        assertEquals(5700, fundDeposit(fund), 0);
        back();
        // After returning, the list still shows the first deposit; the new 700 row is tapped next.
        text(deposits.findViewById(R.id.recycler_view), "5,000");

        tap(row(deposits.findViewById(R.id.recycler_view), "700"));
        Activity view = next();
        assertEquals(ActivityViewDeposit.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "صندوق روزانه");
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        // The edit form opens filled with the stored amount.
        assertEquals("700", field(edit, R.string.deposit_amoung).getText().toString());
        field(edit, R.string.deposit_amoung).setText("1200");
        tap(edit.findViewById(R.id.fab));
        // Editing replaces the old amount rather than adding to it: 5700 − 700 + 1200 = 6200.
        assertEquals(6200, fundDeposit(fund), 0);
        back();
        text(view.findViewById(R.id.lytAll), "1,200");

        tap(view.findViewById(R.id.txtRight));
        choose(R.string.remove_deposit);
        yes();
        assertTrue(view.isFinishing());
        // Deleting takes the 1200 off again, 6200 − 1200 = 5000, and the view closes itself.
        assertEquals(5000, fundDeposit(fund), 0);
        // The row is kept and only flagged with remove = 1.
        assertEquals("1", db("select remove from deposit where price = 1200"));
    }

    /**
     * No amount; a source fund that cannot cover the amount; then a covered one (a linked
     * withdrawal follows). A deposit a cheque made cannot be edited or deleted here.
     */
    @Test
    public void depositRules() {
        ActivityFinancial financial = openFinancial();
        String fund = newFundAcc("صندوق مقصد", 1, 0);
        // Type 2 with opening 300: the source holds exactly 300, which is the bound for the cases
        // below.
        String source = newFundAcc("حساب مبدا", 2, 300);
        // The form is opened directly with the destination fund's id as a long extra, skipping the
        // menus the first test walked through.
        Activity form = open(new android.content.Intent(financial, ActivityAddOrEditDeposit.class)
                .putExtra("fund_acc_id", Long.parseLong(fund)));
        tap(form.findViewById(R.id.fab));
        // Saving with the amount still empty is refused with a toast.
        assertEquals(s(R.string.deposit_amount_cant_empty), toast());
        field(form, R.string.deposit_amoung).setText("400");
        tapHint(form, R.string.withdrawal_from_account_or_fund);
        // Picks the source in the picker screen; back() then returns to the form.
        tapText(next().findViewById(R.id.recycler_view), "حساب مبدا");
        back();
        tap(form.findViewById(R.id.fab));
        // 400 exceeds the source's 300, so nothing is saved and the destination stays at 0.
        assertEquals(s(R.string.from_fund_no_balance), toast());
        assertEquals(0, fundDeposit(fund), 0);
        field(form, R.string.deposit_amoung).setText("300");
        tap(form.findViewById(R.id.fab));
        // 300 is covered exactly: the destination gains 300 and the source records a matching 300
        // withdrawal.
        assertEquals(300, fundDeposit(fund), 0);
        assertEquals(300, fundWithdrawal(source), 0);
        back();

        // A deposit carrying a cheque_id stands for one a cheque created; it is written straight
        // to the table, not through the form.
        insert("deposit", "fund_acc_id", fund, "price", "900", "cheque_id", "55");
        long byCheque = Long.parseLong(db("select deposit_id from deposit where cheque_id = 55"));
        Activity view = open(new android.content.Intent(financial, ActivityViewDeposit.class)
                .putExtra("deposit_id", byCheque));
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        // The edit screen still starts, but it shows a refusal toast and finishes at once.
        assertEquals(s(R.string.deposit_edit_3), toast());
        assertTrue(edit.isFinishing());
        back();
        tap(view.findViewById(R.id.txtRight));
        choose(R.string.remove_deposit);
        assertEquals(s(R.string.deposit_delete_forbiden_set_from_cheque), toast());
        // Deleting is refused too, and the row keeps remove = 0.
        assertEquals("0", db("select remove from deposit where deposit_id = ?", byCheque));
    }
}
