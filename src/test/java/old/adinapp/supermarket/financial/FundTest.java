package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.fund.ActivityAddOrEditFund;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;

import app.main.OptionStore;

import org.junit.Test;

public class FundTest extends FinancialTestBase {

    /** Funds tab → + → name and opening balance → listed; row menu → default fund; view, edit, delete. */
    @Test
    public void addViewEditAndDeleteFund() {
        ActivityFinancial financial = openFinancial();
        tab(financial, R.id.my_custom_seletor, 1);
        View list = financial.findViewById(R.id.lytRoot);
        text(list, s(R.string.primary_fund));
        tap(financial.findViewById(R.id.fab));
        Activity form = next();
        assertEquals(ActivityAddOrEditFund.class, form.getClass());
        field(form, R.string.fund_name).setText("صندوق فروشگاه");
        field(form, R.string.fund_first_balance).setText("40000");
        tap(form.findViewById(R.id.fab));
        String id = db("select fund_acc_id from fund_acc where name = ? and type = 1", "صندوق فروشگاه");
        assertEquals(40000, dbNum("select deposit from fund_acc where fund_acc_id = ?", id), 0);
        back();

        // the row's menu: set as the default fund, the list marks it
        TextView row = text(list, "صندوق فروشگاه");
        View card = row(list, "صندوق فروشگاه");
        tap(card.findViewById(R.id.txtMenu));
        tapText(dialog().getWindow().getDecorView(), s(R.string.set_as_def_fund));
        assertEquals(id, "" + OptionStore.readLong(OptionStore.fundDefKey, 0));
        assertTrue(row.getText().toString().endsWith(s(R.string.def_fund)));

        // tap the row: the fund's view with its balance
        tap(card);
        Activity view = next();
        assertEquals(ActivityViewFund.class, view.getClass());
        text(view.findViewById(R.id.lytAll), "صندوق فروشگاه");
        assertTrue(((TextView) view.findViewById(R.id.txtTitleBottom)).getText().toString()
                .contains(G.getNumberFormat().format(40000)));

        tap(view.findViewById(R.id.fab));
        Activity edit = next();
        field(edit, R.string.fund_name).setText("صندوق دوم");
        tap(edit.findViewById(R.id.fab));
        assertEquals("صندوق دوم", db("select name from fund_acc where fund_acc_id = ?", id));
        back();
        text(view.findViewById(R.id.lytAll), "صندوق دوم");

        tap(view.findViewById(R.id.txtRight));
        tapText(dialog().getWindow().getDecorView(), s(R.string.remove_fund));
        yes();
        assertEquals("1", db("select remove from fund_acc where fund_acc_id = ?", id));
        assertTrue(view.isFinishing());
    }
}
