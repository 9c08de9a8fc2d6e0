/*
 * Exports the deposit report of a bank account to Excel and to PDF and checks the files, with PDF
 * writing run by ShadowPdfDocument. Rows are put into the database with InvoiceFormTest.insert
 * before the report opens. openReport waits for the report to load and taps its button, which
 * opens a dialog of export choices. The .xls file is read back with Apache POI, and the PDF's page
 * count is taken from the shadow's static list, which fills during this export. Each export is
 * then shared, and the shared intent is checked.
 */
package old.adinapp.supermarket.invoice;

import static old.adinapp.supermarket.invoice.InvoiceFormTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.financial.ActivityDepositWithdrawalReport;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A report's table exported to Excel (InvoiceExcelExporter) and to PDF (TablePdfExporter). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class TableExportTest {

    Activity list;

    @Before
    public void setUp() {
        Phone.freshInstall();
        list = AppStart.start();
    }

    /**
     * The report loads in the background; it is ready when its progress bar is gone, and only then
     * is the export button tapped.
     */
    static Activity openReport(Activity from, long fundId) {
        // as the bank account's page opens it
        Activity report = AppStart.open(new Intent(from, ActivityDepositWithdrawalReport.class).putExtra("fund_acc_id", fundId));
        Phone.until(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        report.findViewById(R.id.fab).performClick();
        return report;
    }

    static ViewGroup choices() {
        // Children of lytAll are the export choices, by index: 2 is PDF and 3 is Excel.
        return ShadowDialog.getLatestDialog().findViewById(R.id.lytAll);
    }

    @Test
    public void depositReportToExcelAndPdf() throws Exception {
        insert("fund_acc", "fund_acc_id", 3, "name", "صندوق اصلی", "remove", 0);
        // Prices rise by 1000 per row, so after 70 deposits the running balance is 1000 * (1 + ...
        // + 70) = 1000 * 2485 = 2485000.
        for (int i = 1; i <= 70; i++)
            insert("deposit", "deposit_id", i, "fund_acc_id", 3, "price", 1000 * i, "date_time", "1403/05/01 - 10:00",
                    "info", "واریز " + i, "remove", 0);
        Activity report = openReport(list, 3);
        choices().getChildAt(3).performClick();   // Excel
        Dialog columns = ShadowDialog.getLatestDialog();
        ViewGroup boxes = columns.findViewById(R.id.lytAll);
        ((CompoundButton) boxes.getChildAt(boxes.getChildCount() - 1).findViewById(R.id.chk)).setChecked(false);   // no "more info"
        columns.findViewById(R.id.txtYes).performClick();
        // The dialog that follows a finished export is what signals the file is written.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After a fresh install this directory holds only this export's sheet, so the first match
        // is the one just written.
        File[] sheets = new File(G.docDir).listFiles((d, n) -> n.endsWith(".xls"));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(sheets[0]))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based: 70 means the header in row 0 plus 70 data rows.
            assertEquals(70, sheet.getLastRowNum());
            // getLastCellNum is one past the last cell index, so the header has 6 columns once
            // "more info" is unchecked.
            assertEquals(6, sheet.getRow(0).getLastCellNum());
            assertEquals("واریز", sheet.getRow(1).getCell(0).getStringCellValue());
            // Amounts are written as text cells, so they are read with getStringCellValue.
            assertEquals("1000", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("2485000", sheet.getRow(70).getCell(4).getStringCellValue());   // the running balance
        }
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytPng).performClick();   // share
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri sheetUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // 0xD0 is the first byte of the OLE2 compound-file signature an .xls file starts with.
        assertEquals(0xD0, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(sheetUri).read());

        report.findViewById(R.id.fab).performClick();
        choices().getChildAt(2).performClick();   // PDF
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();
        Phone.until(() -> new File(G.docDir).listFiles((d, n) -> n.endsWith(".pdf")).length > 0);
        File[] pdfs = new File(G.docDir).listFiles((d, n) -> n.endsWith(".pdf"));
        // The shadow cleared its list when this PDF was created, so the size is this document's
        // page count.
        int pages = ShadowPdfDocument.pages.size();
        assertTrue(pages > 1);   // 70 rows do not fit on one page
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.US_ASCII);
        // The written PDF's /Count must agree with the pages the shadow recorded.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count " + pages));
        // In the dialog after the PDF export, the yes button shares the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();   // share
        assertEquals("application/pdf", ((Intent) shadowOf(report).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // an empty report gives no file
        insert("fund_acc", "fund_acc_id", 4, "name", "صندوق دوم", "remove", 0);
        // Fund 4 has no deposits; openReport still taps the export button, and the app answers
        // with a toast instead of the choices.
        openReport(list, 4);
        assertEquals("لیست خالی است", Phone.toast());
    }
}
