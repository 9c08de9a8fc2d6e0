package old.adinapp.supermarket.invoice;

import static old.adinapp.supermarket.invoice.InvoiceFormTest.addRow;
import static old.adinapp.supermarket.invoice.InvoiceFormTest.field;
import static old.adinapp.supermarket.invoice.InvoiceFormTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What comes out of a saved invoice: the list of saved ones, the A4 preview's PNG and PDF files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class InvoiceOutputTest {

    Activity list;
    Phone.Gallery gallery;

    @Before
    public void setUp() {
        AppStart.freshInstall();
        gallery = Phone.sameStorageAndGallery();
        list = AppStart.start();
    }

    static Activity newForm(Activity from) {
        Activity form = AppStart.open(new Intent(from, ActivityAddInvoiceInfo.class));
        field(form, R.id.customerName).setText("علی رضایی");
        addRow(form, "شیر", "2", "5000");
        return form;
    }

    static View row(Activity invoiceList, int position) {
        RecyclerView rv = invoiceList.findViewById(R.id.recycler_v);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedInvoicesListed() {
        Activity form = newForm(list);
        form.findViewById(R.id.txtRight).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_add_field).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.txtYes).performClick();
        assertEquals("نام نمی‌تواند خالی باشد", Phone.toast());
        field(nameDialog.getWindow().getDecorView(), R.id.myEditText).setText("فاکتور علی");
        nameDialog.findViewById(R.id.txtYes).performClick();
        AppStart.idle(800);
        assertEquals("فاکتور ذخیره شد", Phone.toast());
        assertFalse(form.isFinishing());
        newForm(list).findViewById(R.id.fab).performClick();   // saved without a name: not listed
        AppStart.idle(800);
        assertEquals("2", one("SELECT COUNT(*) FROM invoice"));

        list.findViewById(R.id.lyt_invoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.invoiceList).performClick();
        Activity invoices = AppStart.open(shadowOf(list).getNextStartedActivity());
        assertEquals(1, ((RecyclerView) invoices.findViewById(R.id.recycler_v)).getAdapter().getItemCount());
        assertEquals("فاکتور علی", ((TextView) row(invoices, 0).findViewById(R.id.txtTitle)).getText().toString());
        row(invoices, 0).findViewById(R.id.lytRoot).performClick();
        Activity opened = AppStart.open(shadowOf(invoices).getNextStartedActivity());
        assertEquals("علی رضایی", field(opened, R.id.customerName).getText().toString());
        assertEquals(1, ((ViewGroup) opened.findViewById(R.id.lytList)).getChildCount());

        row(invoices, 0).findViewById(R.id.txtMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        field(rename.getWindow().getDecorView(), R.id.myEditText).setText("فاکتور تیر");
        rename.findViewById(R.id.txtYes).performClick();
        assertEquals("فاکتور تیر", one("SELECT invoice_name FROM invoice WHERE invoice_name <> ''"));

        row(invoices, 0).findViewById(R.id.txtMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_add_field).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();
        assertEquals("فاکتور حذف شد", Phone.toast());
        assertEquals("1", one("SELECT COUNT(*) FROM invoice"));
        assertEquals(0, ((RecyclerView) invoices.findViewById(R.id.recycler_v)).getAdapter().getItemCount());
    }

    @Test
    public void a4PreviewAsPdfAndPng() throws Exception {
        Activity form = newForm(list);
        form.findViewById(R.id.fab).performClick();
        AppStart.idle(800);
        Activity a4 = AppStart.open(shadowOf(form).getNextStartedActivity());
        AppStart.idle(1000);
        int pages = ((ViewGroup) a4.findViewById(R.id.lytRoot)).getChildCount();
        TextView firstRow = (TextView) ((ViewGroup) ((ViewGroup) a4.findViewById(R.id.tableView)).getChildAt(1)).findViewById(R.id.edtName);
        assertEquals("شیر", firstRow.getText().toString());

        a4.findViewById(R.id.lytPrint).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytPDF).performClick();
        File pdf = new File(G.docDir, "علی رضایی.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("/Count " + pages));
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();   // share
        Intent share = shadowOf(a4).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals('%', RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared).read());

        a4.findViewById(R.id.lytPrint).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytPng).performClick();
        for (int i = 0; i < 300 && gallery.saved.size() < pages; i++)
            AppStart.idle(100);
        AppStart.idle(300);
        assertEquals(pages, gallery.saved.size());
        File page1 = new File(gallery.saved.get(0).getAsString("_data"));
        assertTrue(page1.getName().endsWith("_1.png") && page1.length() > 0);
    }
}
