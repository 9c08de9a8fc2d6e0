/*
 * Robolectric tests of the paid features. Each test starts from a fresh app and local server, with
 * buyer_1 signed up and logged in by setUp. They reuse AccountJobsTest's helpers to check prices,
 * referral-code answers, the payment-result screen, the agent code screens and the referral
 * earnings screen. Each payment attempt is expected to be refused and the plan to stay free.
 * Server state is read with post and, for the payout, changed by writing fields of the server's
 * account object through onServer and serverField.
 */
package old.adinapp.supermarket.login;

import static old.adinapp.supermarket.login.AccountJobsTest.account;
import static old.adinapp.supermarket.login.AccountJobsTest.latestDialogView;
import static old.adinapp.supermarket.login.AccountJobsTest.logIn;
import static old.adinapp.supermarket.login.AccountJobsTest.next;
import static old.adinapp.supermarket.AppTestBase.onServer;
import static old.adinapp.supermarket.AppTestBase.post;
import static old.adinapp.supermarket.AppTestBase.serverField;
import static old.adinapp.supermarket.login.AccountJobsTest.tap;
import static old.adinapp.supermarket.login.AccountJobsTest.texts;
import static old.adinapp.supermarket.login.AccountJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.buy.ActivityActivationNew;
import old.adinapp.supermarket.buy.ActivityBackFromActivationPay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.main.PremiumStatus;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import beltenor.AppUtils;
import beltenor.agent.ActivityActivationCodeList;
import beltenor.agent.ActivityBuyActivationCode;
import beltenor.custom_views.MyCustomEditText;

/** Buying: a subscription, the payment-result screen, the agent's code screens and the referral (sales cooperation) screen. */
@RunWith(RobolectricTestRunner.class)
public class BuyJobsTest {

    Activity list;

    @Before
    public void setUp() {
        // freshStart resets the server, the app statics and the preferences for every test; the
        // login then goes through the UI.
        list = AccountJobsTest.freshStart();
        account("buyer_1", "secret1", "");
        logIn(list, "buyer_1", "secret1");
    }

    @After
    public void tearDown() {
        // Only stops the server; no request listener is registered in this class, so no scheme
        // check is made here.
        backend.BackendServer.stop();
    }

    /**
     * Reads the user's referral code from the server's transaction record under the JSON key
     * inventCode; every account in these tests uses the password secret1.
     */
    static String inviteCode(String user) throws Exception {
        return new JSONObject(post("actions.php", "action", "readTransactions", "userName", user, "password", "secret1")).getString("inventCode");
    }

    @Test
    public void buySubscriptionShowsPricesAndIsRefused() throws Exception {
        account("friend_1", "secret1", "");
        // Logged in, the buy row starts the activation screen instead of showing the login-first
        // toast.
        list.findViewById(R.id.lytbuy).performClick();
        Activity buy = next(list);
        assertEquals(ActivityActivationNew.class, buy.getClass());
        AppStart.idle(800);
        TextView price = buy.findViewById(R.id.txtPrice);
        // Prices are matched as substrings with a thousands separator: 90,000 for the default
        // choice and 190,000 after the one-year gold plan is picked.
        assertTrue(price.getText().toString(), price.getText().toString().contains("90,000"));
        ((android.view.ViewGroup) buy.findViewById(R.id.typeSpinner)).getChildAt(0).performClick();
        tap(latestDialogView(), buy.getString(R.string.one_year_gold_subscribe));
        assertTrue(price.getText().toString(), price.getText().toString().contains("190,000"));

        // the referral code: the user's own is refused, an unknown one is cleared, a friend's is accepted
        buy.findViewById(R.id.txtMoaref).performClick();
        MyCustomEditText code = buy.findViewById(R.id.edtMoaref);
        code.getEditText().setText(inviteCode("buyer_1"));
        AppStart.idle(800);
        assertEquals(buy.getString(R.string.invent_code_is_yours), toast());
        // An unknown code is answered with a toast, and the field is emptied.
        code.getEditText().setText("ZZZZZ9");
        AppStart.idle(800);
        assertEquals(buy.getString(R.string.invent_code_not_exist), toast());
        assertEquals("", code.getText());
        code.getEditText().setText(inviteCode("friend_1"));
        AppStart.idle(800);
        // An accepted code is reported in the description label, not in a toast.
        assertEquals(buy.getString(R.string.invent_code_accsept), ((TextView) buy.findViewById(R.id.txtInventDesc)).getText().toString());

        // paying is refused and the plan stays free
        price.performClick();
        AppStart.idle(800);
        assertTrue(toast(), toast().contains("پرداخت"));
        PremiumStatus.checkPremium(false, buy);
        AppStart.idle(800);
        assertEquals("free", PremiumStatus.getPremiumLevel(buy));
    }

    @Test
    public void paymentResultScreen() {
        // The view intent a payment return would deliver, carrying status, reference id and amount
        // in its query, aimed explicitly at the result screen.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/back?Status=payment_cansel&refID=123&amount=190000"));
        back.setClassName(list, ActivityBackFromActivationPay.class.getName());
        // reached with no payment started in this process, it closes at once
        ActivityBackFromActivationPay.isActivationPayment = false;
        assertTrue(AppStart.open(back).isFinishing());

        // Opening the activation screen first prepares the state the result screen needs, so the
        // same intent now keeps it open.
        list.findViewById(R.id.lytbuy).performClick();
        next(list);
        AppStart.idle(800);
        Activity result = AppStart.open(back);
        AppStart.idle(800);
        assertFalse(result.isFinishing());
        String shown = texts(result.getWindow().getDecorView());
        // The cancel status shows the user-cancel message together with a visible support button.
        assertTrue(shown, shown.contains(result.getString(R.string.cansel_by_user)));
        assertEquals(View.VISIBLE, result.findViewById(R.id.btnSuport).getVisibility());

        // With no Status parameter the screen shows the generic payment error, and the plan stays
        // free.
        back.setData(Uri.parse("https://www.vendor.example/back?amount=190000"));
        result = AppStart.open(back);
        assertTrue(texts(result.getWindow().getDecorView()).contains(result.getString(R.string.payment_error)));
        assertEquals("free", PremiumStatus.getPremiumLevel(result));
    }

    @Test
    public void agentCodeScreens() {
        // The agent screen is opened directly by intent; its price tap gives the data-error toast,
        // and its list button opens the code list, which stays open after loading.
        Activity agent = AppStart.open(new Intent(list, ActivityBuyActivationCode.class));
        AppStart.idle(800);
        TextView price = agent.findViewById(R.id.txtPrice);
        assertTrue(price.getText().toString(), price.getText().toString().contains("90,000"));
        price.performClick();
        assertEquals(agent.getString(R.string.error_in_data_try_again), toast());
        agent.findViewById(R.id.txtList).performClick();
        Activity codes = next(agent);
        assertEquals(ActivityActivationCodeList.class, codes.getClass());
        AppStart.idle(800);
        assertFalse(codes.isFinishing());
    }

    @Test
    public void salesCooperation() throws Exception {
        list.findViewById(R.id.lytLogIn).performClick();
        Activity view = next(list);
        AppStart.idle(800);
        // Sets the local paid flag before the account menu is opened.
        PremiumStatus.setLocalPremium(view);
        view.findViewById(R.id.txtRight).performClick();
        tap(latestDialogView(), view.getString(R.string.sales_cooperation));
        Activity sales = next(view);
        assertEquals(ActivitySalesCooperation.class, sales.getClass());
        AppStart.idle(800);
        String code = inviteCode("buyer_1");
        // The screen may group the code with spaces, so they are removed before comparing it with
        // the server's code.
        assertEquals(code, ((TextView) sales.findViewById(R.id.txtInventCode)).getText().toString().replace(" ", ""));
        // With no balance, the cash area is hidden.
        assertEquals(View.GONE, sales.findViewById(R.id.lytCash).getVisibility());

        // register a bank card: a wrong number is refused, a good one is sent for review
        sales.findViewById(R.id.txtRight).performClick();
        latestDialogView().findViewById(R.id.lyt_add_field).performClick();
        View card = latestDialogView();
        ((MyCustomEditText) card.findViewById(R.id.edtCardNum)).getEditText().setText("6037991234567890");
        ((MyCustomEditText) card.findViewById(R.id.edtCardName)).getEditText().setText("علی رضایی");
        card.findViewById(R.id.txtYes).performClick();
        // The first card number is refused on the phone with this toast; the second differs only
        // in its last digit and is accepted and sent.
        assertEquals("شماره کارت نامعتبر میباشد", toast());
        ((MyCustomEditText) card.findViewById(R.id.edtCardNum)).getEditText().setText("6037991234567893");
        card.findViewById(R.id.txtYes).performClick();
        AppStart.idle(800);
        JSONObject info = new JSONObject(post("actions.php", "action", "readTransactions", "userName", "buyer_1",
                "password", "secret1")).getJSONObject("card_info");
        assertEquals("6037991234567893", info.getString("card_num"));
        // After sending, the server's card record holds the number with is_accept 1.
        assertEquals(1, info.getInt("is_accept"));

        // a payout needs the minimum balance
        sales = AppStart.open(new Intent(view, ActivitySalesCooperation.class));
        AppStart.idle(800);
        sales.findViewById(R.id.fab).performClick();
        // With a zero balance the payout is refused by a toast starting with the minimum-amount
        // text.
        assertTrue(toast(), toast().startsWith("حداقل مبلغ برداشتی"));

        // the staff accept the card and a commission comes in: the payout is listed under today's Persian date
        Object account = ((java.util.Map<?, ?>) onServer("accounts")).get("buyer_1");
        serverField(account, "cardStatus").setInt(account, 2);
        serverField(account, "cash").setLong(account, 60000);
        sales = AppStart.open(new Intent(view, ActivitySalesCooperation.class));
        AppStart.idle(800);
        sales.findViewById(R.id.fab).performClick();
        AppStart.idle(800);
        sales = AppStart.open(new Intent(view, ActivitySalesCooperation.class));
        AppStart.idle(800);
        PersianCalendar today = new PersianCalendar();
        String shown = texts(sales.findViewById(R.id.recycler_view));
        // The payout row shows today's Persian date in Persian digits; the month from
        // getPersianMonth is shifted by one to match the shown numbering, so a value of 0 is shown
        // as 1.
        assertTrue(shown, shown.contains(AppUtils.toPersianDigits(today.getPersianYear() + "/" + (today.getPersianMonth() + 1) + "/" + today.getPersianDay())));
    }
}
