/*
 * Records, edits, deletes and shares a customer's payments through the pay form and the customer's
 * screens, and checks the ledger report's share and file exports. One payment touches several
 * tables together: the customer_pay row, the customer's pay total, a deposit into a fund account,
 * that account's deposit total, and any cheque taken with it. The tests compare all of these after
 * each step. docs() lists the export directory so the report test can wait for the written files.
 */
package old.adinapp.supermarket.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.invoice.ShadowPdfDocument;
import old.adinapp.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import old.adinapp.supermarket.report.ActivityBuyPayReport;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class CustomerPayJobsTest extends CustomerTestBase {

    @Test
    public void recordPayment() throws Exception {
        // The customer owes 1000. A bank-type fund account is added so it can be picked as the
        // payment's destination.
        long id = addCustomer("سینا", "1000", "");
        insert("fund_acc", "type", 2, "name", "بانک ملت");
        String bank = db("SELECT fund_acc_id FROM fund_acc WHERE name = 'بانک ملت'");
        rowButton("سینا", R.id.txtPay);
        Activity pay = next();
        assertEquals(ActivityAddOrEditCustomerPay.class, pay.getClass());
        // Saving with no amount is refused with a toast, and the form stays open.
        tap(pay, R.id.fab);
        assertEquals(s(R.string.pay_amount_not_insert), toast());
        field(pay, R.id.edtPay).setText("500");
        field(pay, R.id.edtMethod).setText("کارت به کارت");
        tap(pay, R.id.edtFund);
        tapText(next().getWindow().getDecorView(), "بانک ملت");
        back();
        // The cheque field's add button opens a cheque form. The saved cheque is stored on the
        // payment as its id followed by #.
        tap(pay.findViewById(R.id.edtCheque).findViewById(R.id.lytAdd));
        Activity cheque = next();
        field(cheque, R.id.price).setText("200");
        tap(cheque, R.id.fab);
        back();
        pickPhoto(pay);
        tap(pay, R.id.fab);
        assertEquals(s(R.string.new_pay_add), toast());
        assertTrue(pay.isFinishing());
        back();
        String payId = db("SELECT customer_pay_id FROM customer_pay WHERE customer_id = ?", id);
        String cheq = db("SELECT cheque_id FROM cheque WHERE cheque_price = 200");
        assertEquals("500|کارت به کارت|" + cheq + "#", db("SELECT pay||'|'||method||'|'||cheque FROM customer_pay WHERE customer_pay_id = ?", payId));
        assertEquals("500", db("SELECT pay FROM customer WHERE customer_id = ?", id));
        assertEquals(bank + "|500", db("SELECT fund_acc_id||'|'||price FROM deposit WHERE customer_pay_id = ?", payId));
        assertEquals(500, num("SELECT deposit FROM fund_acc WHERE fund_acc_id = ?", bank), 0);
        // The cheque is tied to the customer and stays live with remove = 0.
        assertEquals(id + "|0", db("SELECT customer_id||'|'||remove FROM cheque WHERE cheque_id = ?", cheq));
        assertTrue(new File(G.getCustomerDir() + "customer_pay_" + payId + ".jpg").length() > 0);
        // 1000 bought, 500 paid, a waiting cheque of 200
        assertTrue(texts(list.findViewById(R.id.recycler_view)).contains("300"));
    }

    @Test
    public void listViewEditDeleteAndSharePayments() {
        long id = addCustomer("نیما", "", "0917");
        rowButton("نیما", R.id.txtPay);
        Activity pay = next();
        // No fund is chosen here, and the deposit goes to fund account 1, as the check after the
        // edit shows.
        field(pay, R.id.edtPay).setText("500");
        tap(pay, R.id.fab);
        back();
        String payId = db("SELECT customer_pay_id FROM customer_pay WHERE customer_id = ?", id);
        tapText(list.findViewById(R.id.recycler_view), "نیما");
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_view_all_pay);
        Activity pays = next();
        assertTrue(texts(pays.findViewById(R.id.recycler_view)).contains("500"));
        // txtSms on a payment row opens the editable message. Yes and then lytCamera pass it to a
        // share chooser whose inner intent carries the text.
        tap(pays.findViewById(R.id.recycler_view).findViewById(R.id.txtSms));
        String text = ((android.widget.TextView) dialog().findViewById(R.id.edt)).getText().toString();
        assertTrue(text, text.contains("500"));
        inDialog(R.id.txtYes);
        inDialog(R.id.lytCamera);
        Intent share = shadowOf(pays).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(s(R.string.payed_amount)));
        tapText(pays.findViewById(R.id.recycler_view), "500");
        Activity one = next();
        assertTrue(texts(one.getWindow().getDecorView()).contains("500"));
        tap(one, R.id.fab);
        Activity edit = next();
        assertEquals("500", field(edit, R.id.edtPay).getText().toString());
        // Changing 500 to 300 must update the payment, the customer's pay total and the deposit
        // alike, and fund 1 ends at 300.
        field(edit, R.id.edtPay).setText("300");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.pay_edited), toast());
        back();
        assertEquals("300|300|300", db("SELECT p.pay||'|'||c.pay||'|'||d.price FROM customer_pay p, customer c, deposit d"
                + " WHERE p.customer_pay_id = ?1 AND c.customer_id = p.customer_id AND d.customer_pay_id = ?1", payId));
        assertEquals(300, num("SELECT deposit FROM fund_acc WHERE fund_acc_id = 1"), 0);
        tap(one, R.id.txtRight);
        // Deleting sets remove = 1 on the payment, takes it out of the customer's total, and
        // leaves no live deposit for it.
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.pay_removed), toast());
        assertEquals("1|0|0", db("SELECT p.remove||'|'||c.pay||'|'||(SELECT count(*) FROM deposit WHERE customer_pay_id = ?1 AND remove = 0)"
                + " FROM customer_pay p, customer c WHERE p.customer_pay_id = ?1 AND c.customer_id = p.customer_id", payId));
        back();
        assertFalse(texts(pays.findViewById(R.id.recycler_view)).contains("300"));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void ledgerReport() {
        long id = addCustomer("رویا", "", "");
        history(id);
        tapText(list.findViewById(R.id.recycler_view), "رویا");
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_buy_pay_report);
        Activity report = next();
        assertEquals(ActivityBuyPayReport.class, report.getClass());
        // The ledger shows the 2000 buy, the 400 pay, the 300 cheque, and the 1,200 left: 2000 -
        // 400 - 100 off - 300.
        text(report.findViewById(R.id.recycler_view), "1,200");
        String shown = texts(report.findViewById(R.id.recycler_view));
        for (String t : new String[]{"2,000", "400", "300", "1,200"})
            assertTrue(t + " in\n" + shown, shown.contains(t));
        tap(report, R.id.fab);
        inDialog(R.id.txtShare);
        // The share intent is started only later, so the test waits for it before reading the
        // inner intent.
        await(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("رویا"));
        tap(report, R.id.fab);
        inDialog(R.id.lytExcel);
        inDialog(R.id.txtYes);
        // the file is written and the saved popup offers it
        assertTrue(await(() -> docs().contains(".xls") && dialog().findViewById(R.id.txtTitleIcon) != null));
        // The saved popup is dismissed so it does not sit over the dialogs of the next export.
        dialog().dismiss();
        tap(report, R.id.fab);
        inDialog(R.id.lytPdf);
        inDialog(R.id.txtYes);
        assertTrue(docs(), await(() -> docs().contains(".pdf")));
    }

    static String docs() {
        // File.list returns null when the directory does not exist, which gives an empty string.
        // Otherwise the names are joined with commas so contains() can look for an extension.
        String[] files = new File(G.docDir).list();
        return files == null ? "" : String.join(",", files);
    }
}
