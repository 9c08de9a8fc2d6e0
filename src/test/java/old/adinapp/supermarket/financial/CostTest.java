/*
 * Checks costs through the financial screen's costs tab. newCost first creates a fund holding
 * 20000, then opens the cost form, and it must run first because it sets the financial and fund
 * fields that the tests read. The tests fill the form's rows, pick a fund from a separate list,
 * set dates through a picker dialog and save. Each saved or refused cost is checked against the
 * cost table and the total withdrawn from that fund.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.cost.ActivityAddOrEditCost;
import old.adinapp.supermarket.cost.ActivityViewCost;

import org.junit.Test;

public class CostTest extends FinancialTestBase {

    ActivityFinancial financial;
    String fund;

    /** Costs tab → + : the cost form, with a fund holding 20,000 to pay from. */
    Activity newCost() {
        financial = openFinancial();
        fund = newFundAcc("صندوق هزینه", 1, 20000);
        tab(financial, R.id.my_custom_seletor, 3);
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        assertEquals(ActivityAddOrEditCost.class, form.getClass());
        return form;
    }

    static TextView in(Activity a, int id) {
        return (TextView) a.findViewById(id).findViewById(R.id.edt);
    }

    /** The date picker of a date row, confirmed (optionally a year earlier). */
    static void pickDate(Activity a, int id, boolean yearEarlier) {
        // Tapping the date row opens the picker dialog; when yearEarlier is set, the year-down
        // button is tapped before OK, moving the date a year back from the one offered.
        tap(a.findViewById(id));
        if (yearEarlier)
            tap(dialog().findViewById(R.id.txtYearDn));
        tap(dialog().findViewById(R.id.cardOk));
    }

    /** A cost paid from a picked fund (a withdrawal follows); listed; viewed, edited and deleted. */
    @Test
    public void addEditAndDeleteCostPaidFromFund() {
        Activity form = newCost();
        in(form, R.id.costName).setText("اجاره مغازه");
        in(form, R.id.costPrice).setText("6000");
        tap(form.findViewById(R.id.edtFund));
        Activity pick = next();
        tapText(pick.findViewById(R.id.recycler_view), "صندوق هزینه");
        back();
        // Saving 6000 from the picked fund also writes a withdrawal row linked to this cost.
        tap(form.findViewById(R.id.fab));
        assertTrue(form.isFinishing());
        String id = db("select cost_id from cost where name = ?", "اجاره مغازه");
        assertEquals(6000, num("select price from cost where cost_id = ?", id), 0);
        assertEquals(fund, db("select fund_acc_id from withdrawal where cost_id = ?", id));
        assertEquals(6000, fundWithdrawal(fund), 0);
        back();

        tap(row(financial.findViewById(R.id.lytRoot), "اجاره مغازه"));
        Activity view = next();
        assertEquals(ActivityViewCost.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "صندوق هزینه");
        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        in(edit, R.id.costPrice).setText("7500");
        tap(edit.findViewById(R.id.fab));
        assertEquals(7500, num("select price from cost where cost_id = ?", id), 0);
        // After the edit the fund's withdrawals total 7500 rather than 6000 plus 7500, so the edit
        // replaces the cost's withdrawal instead of adding one.
        assertEquals(7500, fundWithdrawal(fund), 0);
        back();
        // The view shows the new price with a thousands separator.
        text(view.findViewById(R.id.lytAll), "7,500");

        tap(view.findViewById(R.id.txtRight));
        choose(R.string.remove_cost);
        yes();
        assertTrue(view.isFinishing());
        assertEquals("1", db("select remove from cost where cost_id = ?", id));
        // After deletion the cost's withdrawal no longer counts, leaving 0 drawn from the fund.
        assertEquals(0, fundWithdrawal(fund), 0);
    }

    /** No price, more than the fund holds, an end date alone, an end before the start: refused. */
    @Test
    public void costRules() {
        Activity form = newCost();
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.cost_price_not_inserted), toast());
        in(form, R.id.costPrice).setText("100");
        tap(form.findViewById(R.id.fab));
        // the default fund is the primary one, which holds nothing
        assertEquals(s(R.string.balance_less_then_cost), toast());
        tap(form.findViewById(R.id.edtFund));
        tapText(next().findViewById(R.id.recycler_view), "صندوق هزینه");
        back();
        // 20001 is one more than the fund's 20000, so the balance check refuses it.
        in(form, R.id.costPrice).setText("20001");
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.balance_less_then_cost), toast());
        in(form, R.id.costPrice).setText("100");
        // With only the end date set, saving is refused with the date_not_inserted message.
        pickDate(form, R.id.toDate, false);
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.date_not_inserted), toast());
        pickDate(form, R.id.fromDate, false);
        // The start date stays as offered and the end moves a year earlier, so the end falls
        // before the start.
        pickDate(form, R.id.toDate, true);
        tap(form.findViewById(R.id.fab));
        assertEquals(s(R.string.start_date_end_date), toast());
        // None of the refused saves stored a cost or drew money from the fund.
        assertEquals("0", db("select count(*) from cost"));
        assertEquals(0, fundWithdrawal(fund), 0);
    }
}
