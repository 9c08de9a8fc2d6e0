/*
 * Exercises the funds side of the financial screen through its UI. It creates a fund with an
 * opening balance, marks it as the default, then views, renames and deletes it. It also checks the
 * refusals for a missing name, for a fund holding a cheque deposit and for going past the fund
 * limit. The last test walks every row of a fund's list menu and of an account's view sheet, and
 * checks that each started screen receives that fund or account id.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit;
import old.adinapp.supermarket.fund_acc.deposit.ActivityDepositList;
import old.adinapp.supermarket.fund_acc.fund.ActivityAddOrEditFund;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityWithdrawalList;

import app.main.OptionStore;

import org.junit.Test;

public class FundTest extends FinancialTestBase {

    /** Funds tab → + → name and opening balance → listed; row menu → default fund; view, edit, delete. */
    @Test
    public void addViewEditAndDeleteFund() {
        ActivityFinancial financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 1);
        View list = financial.findViewById(R.id.lytRoot);
        // Before anything is added, the list already shows the primary fund.
        text(list, s(R.string.primary_fund));
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        assertEquals(ActivityAddOrEditFund.class, form.getClass());
        field(form, R.string.fund_name).setText("صندوق فروشگاه");
        field(form, R.string.fund_first_balance).setText("40000");
        tap(form.findViewById(R.id.fab));
        String id = db("select fund_acc_id from fund_acc where name = ? and type = 1", "صندوق فروشگاه");
        // The opening balance is stored as the fund's deposit total.
        assertEquals(40000, num("select deposit from fund_acc where fund_acc_id = ?", id), 0);
        back();

        // the row's menu: set as the default fund, the list marks it
        TextView row = text(list, "صندوق فروشگاه");
        // The TextView is kept from before the menu so the same view can be checked after it
        // changes; row() climbs from the name up to the card's lytRoot.
        View card = row(list, "صندوق فروشگاه");
        tap(card.findViewById(R.id.txtMenu));
        choose(R.string.set_as_def_fund);
        // The default is kept as a long under OptionStore.fundDefKey and is compared as text with
        // the id from the table.
        assertEquals(id, "" + OptionStore.readLong(OptionStore.fundDefKey, 0));
        // The name row then ends with the default-fund label.
        assertTrue(row.getText().toString().endsWith(s(R.string.def_fund)));

        // tap the row: the fund's view with its balance
        tap(card);
        Activity view = next();
        assertEquals(ActivityViewFund.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "صندوق فروشگاه");
        // The footer shows the balance formatted with G's number format, 40000 in this case.
        assertTrue(footer(view).contains(G.getNumberFormat().format(40000)));

        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        field(edit, R.string.fund_name).setText("صندوق دوم");
        tap(edit.findViewById(R.id.fab));
        assertEquals("صندوق دوم", db("select name from fund_acc where fund_acc_id = ?", id));
        back();
        text(view.findViewById(R.id.lytAll), "صندوق دوم");

        tap(view.findViewById(R.id.txtRight));
        choose(R.string.remove_fund);
        yes();
        // Deleting is a soft delete: the fund_acc row gets remove = 1 and the view finishes.
        assertEquals("1", db("select remove from fund_acc where fund_acc_id = ?", id));
        assertTrue(view.isFinishing());
    }

    /** No name is refused; a fund a cheque deposited into cannot be deleted; a 16th fund is refused. */
    @Test
    public void fundRules() {
        ActivityFinancial financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 1);
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.fund_name_need), toast());
        back();

        String fund = newFundAcc("صندوق چک", 1, 0);
        // A deposit with a cheque_id makes this fund one that cannot be deleted.
        insert("deposit", "fund_acc_id", fund, "price", "500", "cheque_id", "77");
        // The tab is tapped again after the inserts so the list is drawn with the new fund.
        tab(financial, R.id.my_custom_seletor, 1);
        tap(row(financial.findViewById(R.id.lytRoot), "صندوق چک").findViewById(R.id.txtMenu));
        choose(R.string.remove_fund);
        // Instead of a confirmation, the sheet leads to the unremovable dialog, and remove stays
        // 0.
        dialogShows(R.string.unremovable_fund_acc_title);
        assertEquals("0", db("select remove from fund_acc where fund_acc_id = ?", fund));

        // With the primary fund and the cheque fund, 13 more makes 15 funds, so the + below would
        // add a 16th and shows the limit dialog.
        for (int i = 0; i < 13; i++)
            newFundAcc("صندوق " + i, 1, 0);
        tab(financial, R.id.my_custom_seletor, 1);
        tap(financial.findViewById(R.id.fab));
        dialogShows(R.string.fund_limit);
    }

    /** The fund's menu (list row) and the account's sheet (its view) open each screen for that id. */
    @Test
    public void fundAndAccountMenusOpenEachScreenForThatId() {
        ActivityFinancial financial = openFinancial();
        String fund = newFundAcc("صندوق منو", 1, 0);
        String account = newFundAcc("حساب منو", 2, 0);
        // Each pair is a menu label and the screen it should start; both menus below must offer
        // all five.
        Object[][] rows = {{R.string.add_new_deposit, ActivityAddOrEditDeposit.class},
                {R.string.add_new_withdrawal, ActivityAddOrEditWithdrawal.class},
                {R.string.view_all_deposit, ActivityDepositList.class},
                {R.string.view_all_withdrawal, ActivityWithdrawalList.class},
                {R.string.deposit_withdrawal_report, ActivityDepositWithdrawalReport.class}};
        tab(financial, R.id.my_custom_seletor, 1);
        for (Object[] r : rows) {
            tap(row(financial.findViewById(R.id.lytRoot), "صندوق منو").findViewById(R.id.txtMenu));
            choose((Integer) r[0]);
            // started() takes the next intent the financial screen launched, so each pass checks
            // only the screen from this tap and its fund_acc_id extra.
            started(financial, (Class<?>) r[1], fund);
            // The sheet is dismissed so the next pass works with the sheet it opens itself.
            dialog().dismiss();
        }
        tab(financial, R.id.my_custom_seletor, 0);
        // An account row opens the account's view rather than a menu; the view's txtRight opens
        // the same sheet.
        tap(row(financial.findViewById(R.id.lytRoot), "حساب منو"));
        Activity accountView = next();
        for (Object[] r : rows) {
            tap(accountView.findViewById(R.id.txtRight));
            choose((Integer) r[0]);
            started(accountView, (Class<?>) r[1], account);
            dialog().dismiss();
        }
        tap(accountView.findViewById(R.id.txtRight));
        choose(R.string.set_as_def_fund);
        // An account can also be set as the default, and it is stored under the same key as a
        // fund.
        assertEquals(account, "" + OptionStore.readLong(OptionStore.fundDefKey, 0));
    }
}
