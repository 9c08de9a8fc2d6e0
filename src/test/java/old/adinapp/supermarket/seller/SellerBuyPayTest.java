/*
 * Robolectric tests that drive the seller purchase, payment and return screens by tapping views,
 * then check the toasts and dialogs shown and the rows written to seller, seller_buy, seller_pay,
 * input, product, withdrawal, cheque and back_from_sale. Each test starts on the seller list that
 * the base class opens before every test, adds a seller, and moves between screens with next() and
 * back(). The helpers buyRice, pay, returnScreen and pickProduct bundle the repeated flows, and
 * each one leaves the test on a known screen. Tests that move cash call primaryFund() first, so
 * the fund withdrawal total read by PAID_FROM_FUND can be compared with what was paid.
 */
package old.adinapp.supermarket.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromBuy;

import org.junit.Test;

/** Purchases from a seller, payments to a seller and returns to a seller. */
public class SellerBuyPayTest extends SellerTestBase {

    /**
     * Withdrawal total of fund account 1; after primaryFund() the tests expect it to follow the
     * cash paid, rising on payment and dropping back to 0 on delete.
     */
    static final String PAID_FROM_FUND = "SELECT withdrawal FROM fund_acc WHERE fund_acc_id = 1";

    /** A purchase of 10 Rice at 50 with pay paid from the primary fund, saved; back on the list. */
    void buyRice(String pay) {
        // 10 at 50 makes a purchase of 500, the figure the later asserts build on.
        Activity buy = buyForm(0, "Rice", "10", "50", pay);
        tap(buy, R.id.fab);
        // The helper expects a confirmation dialog only when something is paid; with an empty pay
        // it goes straight back to the list.
        if (!pay.isEmpty())
            inDialog(R.id.txtYes);
        back();
    }

    /** A payment from the list row's pay button, confirmed over the fund's balance; back on the list. */
    void pay(String amount) {
        tap(row(list, 0).findViewById(R.id.txtPay));
        Activity pay = next();
        field(pay, R.id.edtPay).setText(amount);
        tap(pay, R.id.fab);
        // Yes must be tapped before back(), so the save runs while the pay form is still the
        // current screen.
        inDialog(R.id.txtYes);
        back();
    }

    @Test
    public void recordPurchaseWithProductListAndPay() {
        primaryFund();
        long id = addSeller("Ali", "", "");
        // Pays 300 of the 500 purchase in cash.
        Activity buy = buyForm(0, "Rice", "10", "50", "300");
        assertEquals("500", field(buy, R.id.edtBuy).getText().toString());
        field(buy, R.id.edtOff).setText("50");
        addCheque(buy, "100");
        // The footer figure is what stays owed: 500 − 50 discount − 300 cash − 100 cheque = 50.
        assertTrue(text(buy, R.id.txtTitleBottom).contains(" 50 "));
        tap(buy, R.id.fab);
        // the fund holds less than the pay: the app warns and the user goes on
        assertTrue(dialogTexts().contains(s(R.string.minesBalance_title)));
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.new_buy_added), toast());
        back();
        // remove = 0 selects live rows; the id is kept as a string and bound into the queries
        // below.
        String buyId = db("SELECT seller_buy_id FROM seller_buy WHERE seller_id = ? AND remove = 0", id);
        assertTrue(db("SELECT seller_shoping_list FROM seller_buy WHERE seller_buy_id = ?", buyId).contains("Rice"));
        assertEquals(500, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(300, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(50, num("SELECT offs FROM seller WHERE seller_id = ?", id), 0);
        // The cash part is also stored as its own seller_pay row, linked to the purchase.
        assertEquals(300, num("SELECT pay FROM seller_pay WHERE seller_buy_id = ?", buyId), 0);
        String cheque = db("SELECT cheque_id FROM cheque WHERE seller_id = ? AND remove = 0", id);
        // The purchase stores its cheque ids, each followed by "#".
        assertEquals(cheque + "#", db("SELECT cheque FROM seller_buy WHERE seller_buy_id = ?", buyId));
        String product = db("SELECT product_id FROM product WHERE name = 'Rice'");
        // The bought count is recorded both as an input row for this purchase and in the product's
        // input total.
        assertEquals(10, num("SELECT input FROM input WHERE seller_buy_id = ? AND product_id = ?", buyId, product), 0);
        assertEquals(10, num("SELECT input FROM product WHERE product_id = ?", product), 0);
        // Only the 300 cash comes out of the fund; the 100 cheque does not.
        assertEquals(300, num("SELECT price FROM withdrawal WHERE seller_buy_id = ? AND fund_acc_id = 1", buyId), 0);
        assertEquals(300, num(PAID_FROM_FUND), 0);
        // The list row shows the same 50 worked out for the footer.
        assertTrue(text(row(list, 0), R.id.txtDebit).contains(": 50 "));
    }

    @Test
    public void purchaseDiscountIsCappedAndOverpayingOrAnEmptyFundAsksFirst() {
        addSeller("Ali", "", "");
        tap(row(list, 0).findViewById(R.id.txtAddToCart));
        Activity buy = next();
        field(buy, R.id.edtBuy).setText("1000");
        // A discount above the 1000 purchase is capped at 1000 and shown with grouping; the
        // percent field follows at 100.
        field(buy, R.id.edtOff).setText("1500");
        assertEquals("1,000", field(buy, R.id.edtOff).getText().toString());
        assertEquals("100", field(buy, R.id.offPercent).getText().toString());
        // 10 percent of 1000 sets the discount to 100.
        field(buy, R.id.offPercent).setText("10");
        assertEquals("100", field(buy, R.id.edtOff).getText().toString());
        // 950 is more than the 900 left after the discount, so the overpay warning comes first.
        field(buy, R.id.edtPay).setText("950");
        tap(buy, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.minesValue_title)));
        inDialog(R.id.txtNo);
        // 900 matches the remainder, but no fund was made in this test, so the balance warning
        // follows.
        field(buy, R.id.edtPay).setText("900");
        tap(buy, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.minesBalance_title)));
        inDialog(R.id.txtNo);
        // Answering No keeps the form open and saves nothing; the empty result means no purchase
        // row past row 0.
        assertFalse(buy.isFinishing());
        assertEquals("", db("SELECT seller_buy_id FROM seller_buy WHERE id > 0"));
    }

    @Test
    public void purchaseListViewEditDeleteAndSms() {
        primaryFund();
        // The phone number is where the SMS intent is later addressed.
        long id = addSeller("Ali", "", "0912");
        buyRice("300");
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_all_buyes);
        Activity buys = next();
        assertEquals(1, rows(buys));
        tap(row(buys, 0).findViewById(R.id.txtSms));
        // The message text quotes the 500 purchase.
        assertTrue(dialogTexts().contains(s(R.string.buy_amount) + " : 500"));
        inDialog(R.id.txtYes);
        // After Yes, the lytGalery choice is the one that starts the smsto intent checked below.
        inDialog(R.id.lytGalery);
        Intent sms = shadowOf(buys).getNextStartedActivity();
        assertEquals("smsto:0912", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(s(R.string.pay_amount)));
        tap(row(buys, 0).findViewById(R.id.lytRoot));
        Activity view = next();
        assertTrue(texts(view).contains("Rice"));
        tap(view, R.id.fab);
        Activity edit = next();
        assertEquals("300", field(edit, R.id.edtPay).getText().toString());
        // Raising the cash to the full 500 should update the seller total, the seller_pay row and
        // the fund withdrawal together.
        field(edit, R.id.edtPay).setText("500");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.buy_edited), toast());
        back();
        assertEquals(500, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(500, num("SELECT pay FROM seller_pay WHERE seller_id = ? AND remove = 0", id), 0);
        assertEquals(500, num(PAID_FROM_FUND), 0);
        // The view's right menu holds the delete entry.
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.buy_removed), toast());
        back();
        // Deleting the purchase reverses every effect: seller buy, Rice stock and fund withdrawal
        // all return to 0.
        assertEquals(0, rows(buys));
        assertEquals(0, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(0, num("SELECT input FROM product WHERE name = 'Rice'"), 0);
        assertEquals(0, num(PAID_FROM_FUND), 0);
    }

    @Test
    public void recordPaymentFromTheFund() {
        primaryFund();
        // "1000" is the seller's opening debt.
        long id = addSeller("Ali", "1000", "");
        tap(row(list, 0).findViewById(R.id.txtPay));
        Activity pay = next();
        field(pay, R.id.edtPay).setText("200");
        // The method text is stored as typed, as the query below shows.
        field(pay, R.id.edtMethod).setText("نقد");
        assertTrue(text(pay, R.id.txtTitleBottom).contains("200"));
        tap(pay, R.id.fab);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.new_pay_added), toast());
        back();
        String payId = db("SELECT seller_pay_id FROM seller_pay WHERE seller_id = ?", id);
        assertEquals("نقد", db("SELECT method FROM seller_pay WHERE seller_pay_id = ?", payId));
        assertEquals(200, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(200, num("SELECT price FROM withdrawal WHERE seller_pay_id = ? AND fund_acc_id = 1", payId), 0);
        assertEquals(200, num(PAID_FROM_FUND), 0);
        // Debt left: 1000 opening − 200 paid = 800.
        assertTrue(text(row(list, 0), R.id.txtDebit).contains("800"));
    }

    @Test
    public void aPaymentNeedsAnAmountAndAsksBeforeEmptyingTheFund() {
        addSeller("Ali", "1000", "");
        tap(row(list, 0).findViewById(R.id.txtPay));
        Activity pay = next();
        // An empty amount is refused with a toast before any fund check.
        tap(pay, R.id.fab);
        assertEquals(s(R.string.pay_amount_not_inserted), toast());
        field(pay, R.id.edtPay).setText("200");
        // No fund was made here, so paying 200 triggers the balance warning; No keeps the form
        // open and writes no payment.
        tap(pay, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.minesBalance_title)));
        inDialog(R.id.txtNo);
        assertFalse(pay.isFinishing());
        assertEquals("", db("SELECT seller_pay_id FROM seller_pay WHERE id > 0"));
    }

    @Test
    public void paymentListViewEditDeleteAndSms() {
        primaryFund();
        long id = addSeller("Ali", "1000", "0912");
        pay("200");
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_pay);
        Activity pays = next();
        assertEquals(1, rows(pays));
        tap(row(pays, 0).findViewById(R.id.txtSms));
        // The message quotes the 200 paid.
        assertTrue(dialogTexts().contains(s(R.string.payed_amount) + " : 200"));
        inDialog(R.id.txtYes);
        inDialog(R.id.lytGalery);
        Intent sms = shadowOf(pays).getNextStartedActivity();
        assertEquals("smsto:0912", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(s(R.string.payed_amount)));
        tap(row(pays, 0).findViewById(R.id.lytRoot));
        Activity view = next();
        assertTrue(text(view, R.id.txtTitleBottom).contains("200"));
        tap(view, R.id.fab);
        Activity edit = next();
        field(edit, R.id.edtPay).setText("250");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.pay_edited), toast());
        back();
        // The view shows 250 again once the edit form closes.
        assertTrue(text(view, R.id.txtTitleBottom).contains("250"));
        // The edit replaces the old amount instead of adding to it: 250, not 200 + 250 = 450, both
        // for the seller and for the fund.
        assertEquals(250, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(250, num(PAID_FROM_FUND), 0);
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.pay_removed), toast());
        back();
        // Deleting the payment returns the seller's pay total and the fund withdrawal to 0.
        assertEquals(0, rows(pays));
        assertEquals(0, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(0, num(PAID_FROM_FUND), 0);
    }

    @Test
    public void editingAChequeOnlyPaymentWithdrawsFromTheFund() {
        primaryFund();
        long id = addSeller("Ali", "1000", "");
        payByCheque("300");
        String payId = db("SELECT seller_pay_id FROM seller_pay WHERE seller_id = ?", id);
        // A cheque-only payment takes nothing from the fund, so it has no withdrawal row.
        assertEquals("", db("SELECT withdrawal_id FROM withdrawal WHERE seller_pay_id = ?", payId));
        // the user then pays part of it in cash too
        tap(row(list, 0).findViewById(R.id.txtMenu));
        inDialog(R.id.lyt_pay);
        // Opens the first payment's view, then its edit form through the fab.
        tap(row(next(), 0).findViewById(R.id.lytRoot));
        tap(next(), R.id.fab);
        Activity edit = next();
        field(edit, R.id.edtPay).setText("150");
        tap(edit, R.id.fab);
        assertEquals(s(R.string.pay_edited), toast());
        // The edit now creates a 150 withdrawal; the seller's pay total counts only the cash, as
        // in the purchase test where the 100 cheque left it at 300.
        assertEquals(150, num("SELECT price FROM withdrawal WHERE seller_pay_id = ? AND remove = 0 AND fund_acc_id = 1", payId), 0);
        assertEquals(150, num(PAID_FROM_FUND), 0);
        assertEquals(150, num("SELECT pay FROM seller WHERE seller_id = ?", id), 0);
    }

    /** From the purchase's view, its menu's return action; the return screen. */
    Activity returnScreen() {
        tap(row(list, 0).findViewById(R.id.txtMenu));
        // Opens the seller's purchase list, then the first purchase's view, whose right menu
        // offers the return entry.
        inDialog(R.id.lyt_all_buyes);
        tap(row(next(), 0).findViewById(R.id.lytRoot));
        Activity view = next();
        tap(view, R.id.txtRight);
        inDialog(R.id.lyt_back_from_sell);
        return next();
    }

    /** Picks the returned product from the purchase's list. */
    void pickProduct(Activity back) {
        // Child 3 of the return form is the product picker; the index depends on the form's layout
        // order.
        tap(((ViewGroup) back.findViewById(R.id.lytAll)).getChildAt(3));
        Activity products = next();
        // AppStart.idle gives the product list time to fill before row 0 is read.
        AppStart.idle(300);
        tap(row(products, 0).findViewById(R.id.lytRoot));
        back();
    }

    @Test
    public void returnGoodsToTheSeller() {
        long id = addSeller("Ali", "", "");
        // Nothing is paid, so the test needs no fund.
        buyRice("");
        Activity back = returnScreen();
        assertEquals(ActivityBackFromBuy.class, back.getClass());
        pickProduct(back);
        ViewGroup form = back.findViewById(R.id.lytAll);
        // Child 4 holds the count, which starts at the 10 bought.
        assertEquals("10", field(form.getChildAt(4), R.id.edt).getText().toString());
        field(form.getChildAt(4), R.id.edt).setText("4");
        // Returning 4 at 50 each is worth 4 × 50 = 200.
        assertTrue(text(back, R.id.txtTitleBottom).contains("200"));
        tap(back, R.id.fab);
        assertEquals(s(R.string.info_saved), toast());
        // After the return: the purchase list holds 6.0 of Rice, the seller's buy total falls 500
        // − 200 = 300, and stock falls 10 − 4 = 6.
        assertEquals(4, num("SELECT count FROM back_from_sale WHERE seller_id = ?", id), 0);
        assertTrue(db("SELECT seller_shoping_list FROM seller_buy WHERE seller_id = ?", id).contains("\"6.0\""));
        assertEquals(300, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(6, num("SELECT input FROM product WHERE name = 'Rice'"), 0);
        assertEquals(6, num("SELECT input FROM input WHERE remove = 0"), 0);
        // the purchase links to its return, which the user opens and deletes: the goods come back
        back();
        tap(row(back(), 0).findViewById(R.id.lytRoot));
        // The view's link text opens the returns made on this purchase.
        tapText(next(), s(R.string.click_vire_back_from_buy));
        tap(row(next(), 0).findViewById(R.id.lytRoot));
        Activity saved = next();
        assertTrue(texts(saved).contains("4"));
        tap(saved, R.id.txtRight);
        // The delete is confirmed through the lyt_edit entry, then Yes.
        inDialog(R.id.lyt_edit);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.back_from_buy_removed), toast());
        // The return is only marked removed, and the purchase list, buy total and stock go back to
        // 10.0, 500 and 10.
        assertEquals("1", db("SELECT remove FROM back_from_sale WHERE seller_id = ?", id));
        assertTrue(db("SELECT seller_shoping_list FROM seller_buy WHERE seller_id = ?", id).contains("\"10.0\""));
        assertEquals(500, num("SELECT buy FROM seller WHERE seller_id = ?", id), 0);
        assertEquals(10, num("SELECT input FROM product WHERE name = 'Rice'"), 0);
    }

    @Test
    public void returnNeedsAProductAndNoMoreThanWasBoughtAndLocksThePurchase() {
        addSeller("Ali", "", "");
        buyRice("");
        Activity back = returnScreen();
        // Saving with no product picked is refused with a toast.
        tap(back, R.id.fab);
        assertEquals(s(R.string.product_not_selected), toast());
        pickProduct(back);
        ViewGroup form = back.findViewById(R.id.lytAll);
        // 11 is more than the 10 bought, so a dialog refuses it.
        field(form.getChildAt(4), R.id.edt).setText("11");
        tap(back, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.back_amount_more_them_buy_amount)));
        // money back needs that much paid on the purchase
        field(form.getChildAt(4), R.id.edt).setText("2");
        // Switching from apply-to-debit to amount-received asks for money back; buyRice("") paid
        // nothing, so the pay-not-enough dialog appears and nothing is saved.
        tapText(back, s(R.string.amount_apply_to_debit));
        tapText(dialog().getWindow().getDecorView(), s(R.string.amount_recived));
        tap(back, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.back_from_sale_pay_not_enough_seller)));
        assertEquals("", db("SELECT back_from_sale_id FROM back_from_sale WHERE id > 0"));
        // a saved return locks the purchase against editing
        tapText(back, s(R.string.amount_recived));
        tapText(dialog().getWindow().getDecorView(), s(R.string.amount_apply_to_debit));
        tap(back, R.id.fab);
        // Two backs leave the return form and then the purchase view, landing on the purchase
        // list.
        back();
        Activity buys = back();
        tap(row(buys, 0).findViewById(R.id.lytRoot));
        tap(next(), R.id.fab);
        Activity edit = next();
        // Saving the edit of a purchase that has a return shows the lock alert, and the form stays
        // open.
        tap(edit, R.id.fab);
        assertTrue(dialogTexts().contains(s(R.string.edit_seller_buy_alert)));
        assertFalse(edit.isFinishing());
    }
}
