/*
 * Checks the sort sheet on each of the financial screen's four tabs: accounts, funds, cheques and
 * costs. Each tab gets one small (100) and one big (900) item. For each tab the test picks the
 * least-to-most order and expects the small name in the first row. It then picks most-to-least and
 * expects the big one.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import org.junit.Test;

public class FinancialSortTest extends FinancialTestBase {

    /**
     * Returns the text of the first txtPayerName view that all(list) yields, which the test takes
     * as the top row; an empty list fails the test.
     */
    static String firstRow(View list) {
        for (View v : all(list))
            if (v.getId() == R.id.txtPayerName)
                return ((TextView) v).getText().toString();
        throw new AssertionError("empty list");
    }

    /** On each of the four tabs the sort dialog's amount orders put the small or the big one first. */
    @Test
    public void sortDialogOfEachTabReordersItsList() {
        ActivityFinancial financial = openFinancial();
        newFundAcc("حساب کوچک", 2, 100);
        newFundAcc("حساب بزرگ", 2, 900);
        // Only one fund is made here: on the funds tab the small row is a fund that is already
        // listed, not one this test creates.
        newFundAcc("صندوق بزرگ", 1, 900);
        // Cheques are written as passed (is_passed 1), with type 1 and prices of 100 and 900.
        insert("cheque", "payer_name", "چک کوچک", "cheque_price", "100", "type", "1", "is_passed", "1");
        insert("cheque", "payer_name", "چک بزرگ", "cheque_price", "900", "type", "1", "is_passed", "1");
        insert("cost", "name", "هزینه کوچک", "price", "100");
        insert("cost", "name", "هزینه بزرگ", "price", "900");
        // tab, least-to-most label, most-to-least label, the small row, the big row
        Object[][] tabs = {
                {0, R.string.account_least_to_most, R.string.account_most_to_least, "حساب کوچک", "حساب بزرگ"},
                {1, R.string.fund_least_to_most, R.string.fund_most_to_least, "صندوق اصلی", "صندوق بزرگ"},
                {2, R.string.cheque_least_to_most, R.string.cheque_most_to_least, "چک کوچک", "چک بزرگ"},
                {3, R.string.cost_least_to_most, R.string.cost_most_to_least, "هزینه کوچک", "هزینه بزرگ"}};
        View list = financial.findViewById(R.id.lytRoot);
        // Each entry is used in order: tap the tab, sort ascending and check, then sort descending
        // and check.
        for (Object[] t : tabs) {
            tab(financial, R.id.my_custom_seletor, (Integer) t[0]);
            tap(financial.findViewById(R.id.txtSort));
            choose((Integer) t[1]);
            // The check uses contains rather than equals, since a row's name text may carry more
            // than the name; the message shows the row found when it fails.
            assertTrue(firstRow(list), firstRow(list).contains((String) t[3]));
            tap(financial.findViewById(R.id.txtSort));
            choose((Integer) t[2]);
            assertTrue(firstRow(list), firstRow(list).contains((String) t[4]));
        }
    }
}
