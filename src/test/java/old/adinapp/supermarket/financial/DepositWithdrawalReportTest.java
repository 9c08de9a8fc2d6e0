/*
 * Checks the deposit/withdrawal report reached from an account's row menu. The report lists the
 * opening deposit and a later withdrawal with the balance after each. The test then exports the
 * same report as PDF and as Excel into G.docDir. The class-level config has Robolectric use
 * ShadowPdfDocument in place of the platform PDF class for this test.
 */
package old.adinapp.supermarket.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.invoice.ShadowPdfDocument;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowPdfDocument.class)
public class DepositWithdrawalReportTest extends FinancialTestBase {

    /** Account sheet → deposit/withdrawal report: rows with running balance, then PDF and Excel files. */
    @Test
    public void reportListsRowsAndExportsPdfAndExcel() {
        ActivityFinancial financial = openFinancial();
        // Opening 10000 and then a 2500 withdrawal, so the running balance reads 10,000 and then
        // 10,000 − 2,500 = 7,500.
        String account = newFundAcc("حساب پس‌انداز", 2, 10000);
        insert("withdrawal", "fund_acc_id", account, "price", "2500", "date_time", "1402/02/01 - 09:00");
        // Index 0 of the selector is the accounts tab, where the new account's row is listed.
        tab(financial, R.id.my_custom_seletor, 0);
        tap(row(financial.findViewById(R.id.lytRoot), "حساب پس‌انداز").findViewById(R.id.txtMenu));
        choose(R.string.deposit_withdrawal_report);
        Activity report = next();
        assertEquals(ActivityDepositWithdrawalReport.class, report.getClass());
        // Gives the report time to fill its list before the rows are read.
        AppStart.idle(1000);
        View rows = report.findViewById(R.id.recycler_view);
        text(rows, "10,000");
        text(rows, "7,500");

        tap(report.findViewById(R.id.fab));
        choose(R.string.pdf);
        // Confirms the export prompt; the longer idle leaves room for the file to be written.
        yes();
        AppStart.idle(3000);
        assertTrue(exported(".pdf"));

        tap(report.findViewById(R.id.fab));
        choose(R.string.excel);
        yes();
        AppStart.idle(2000);
        assertTrue(exported(".xls"));
    }

    /**
     * True when G.docDir holds any non-empty file with the given ending. A missing folder makes
     * listFiles return null, which counts as no file.
     */
    static boolean exported(String ext) {
        File[] files = new File(G.docDir).listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(ext) && f.length() > 0)
                    return true;
        return false;
    }
}
