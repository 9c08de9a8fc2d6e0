/*
 * Robolectric tests of the account screens: sign-up, login, password reset, viewing and editing an
 * account, switching among logged-in accounts, logging out, and the free-plan limits. Each test
 * starts from freshStart. It boots the local backend server, points the app at it through a system
 * property, wipes the app's static and preference state and opens the customer list. The public
 * static helpers drive views by id or by visible text, read the latest toast or dialog and query
 * the app database; BuyJobsTest and WorkerJobsTest import them. A request listener records every
 * login-endpoint URL so that tearDown can check their scheme after the server stops.
 */
package old.adinapp.supermarket.login;

import static old.adinapp.supermarket.AppTestBase.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.buy.ActivityActivationNew;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountManager;
import app.main.PremiumStatus;
import beltenor.ServerSync;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Base URL returned by the server's start, reset on each freshStart; tests use it to fetch
     * uploaded files directly, outside the app.
     */
    public static String base;
    /**
     * The customer list returned by freshStart; some tests replace it with a reopened list so the
     * drawer reflects the current accounts.
     */
    Activity list;
    /** The URLs of the login endpoint's requests, which carry the user name and password. */
    final List<String> urls = new ArrayList<>();

    /**
     * The listener is registered after freshStart so it watches this test's request queue;
     * matching is by substring, so any URL containing the login script path is recorded.
     */
    @Before
    public void setUp() {
        list = freshStart();
        G.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (request.getUrl().contains("/login/action.php"))
                urls.add(request.getUrl());
        });
    }

    @After
    public void tearDown() {
        // The server is stopped before the scheme check, so a failing assertion still leaves no
        // server running for the next test.
        backend.BackendServer.stop();
        // allMatch is true on an empty list, so a test that never reaches the login endpoint
        // passes this check.
        assertTrue("sent over plain http: " + urls, urls.stream().allMatch(u -> u.startsWith("https://")));
    }

    /** A new install with the stand-in running and the setting pointing at it; returns the customer list. */
    public static Activity freshStart() {
        try {
            // The returned base URL is kept for direct requests and published below as the backend
            // system property.
            base = backend.BackendServer.start(0);
        } catch (IOException e) {
            // A start failure is rethrown unchecked, so setUp aborts rather than running tests
            // with no server.
            throw new IllegalStateException(e);
        }
        // The property is set before freshInstall and start so the app reads this run's server
        // address.
        System.setProperty("supermarket.backend", base);
        AppStart.freshInstall();
        // G keeps the first test's application (and its preferences and inflater) in statics; this test's is the phone's now
        G.appContext = null;
        try {
            // Both fields are cleared through reflection, with setAccessible allowing the write
            // whatever their access modifier; a renamed or removed field makes getDeclaredField
            // throw, and that is rewrapped below.
            for (String name : new String[]{"prefs", "inflater"}) {
                java.lang.reflect.Field f = G.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // commit, unlike apply, writes the cleared preferences synchronously, so AppStart.start
        // sees none of them.
        G.getPrefs().edit().clear().commit();
        // A static flag kept across tests; resetting it stops an earlier test's sync state from
        // carrying into this one.
        ServerSync.syncing = false;
        return AppStart.start();
    }

    /** An account signed up on another phone. */
    public static void account(String user, String pass, String email) {
        // Posts straight to the server's add_user action without the app's UI; the store name is
        // the fixed Persian prefix plus the user name, which logInAnswersFree and
        // viewAccountShowsFreePlanAndBuy expect.
        post("login/action.php", "action", "add_user", "userName", user, "pass", pass, "name", "فروشگاه " + user, "email", email);
    }

    /** The text of the app's latest toast (a custom toast view since API 29). */
    public static String toast() {
        // Returns null when no toast has shown yet; otherwise it reads the R.id.text view inside
        // the toast's custom view, so a toast whose view lacks that id gives a
        // NullPointerException.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns the first column of the first row as a string, or null when there are no rows; count
     * queries therefore yield text such as "0" or "1".
     */
    public static String one(String sql) {
        android.database.Cursor c = G.getDatabase().rawQuery(sql, null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        // The cursor is closed before returning so repeated queries do not leave cursors open.
        c.close();
        return s;
    }

    /**
     * Each form row is an included layout whose text box has id R.id.edt: includeId picks the row
     * and R.id.edt the box inside it.
     */
    public static void type(Activity a, int includeId, String text) {
        ((TextView) a.findViewById(includeId).findViewById(R.id.edt)).setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one started
     * activity of from; AppStart.open then creates the screen for it.
     */
    public static Activity next(Activity from) {
        return AppStart.open(shadowOf(from).getNextStartedActivity());
    }

    /** Opens the drawer's login-or-sign-up popup and taps one of its two rows. */
    public static Activity fromPopup(Activity list, int row) {
        // R.id.lytLogIn is used twice: on the list it opens the popup, and inside the popup it is
        // the login row, while R.id.lytSignIn is the sign-up row.
        list.findViewById(R.id.lytLogIn).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(row).performClick();
        // The tapped row starts its activity from the list, not from the dialog, so next reads the
        // list's started intents.
        return next(list);
    }

    /** Logs in on the app's login screen, opened from the drawer; returns that screen. */
    public static Activity logIn(Activity list, String user, String pass) {
        Activity login = fromPopup(list, R.id.lytLogIn);
        type(login, R.id.edtUserName, user);
        type(login, R.id.edtPassword, pass);
        login.findViewById(R.id.btnLogIn).performClick();
        // Idles in 100 ms steps until the screen finishes, for at most 100 rounds (about 10 s); a
        // refused login keeps the screen open until the loop runs out, so callers assert
        // isFinishing themselves.
        for (int i = 0; i < 100 && !login.isFinishing(); i++)
            AppStart.idle(100);
        return login;
    }

    /** Taps the clickable row that holds the given text. */
    public static void tap(View root, String text) {
        // Climbs from the matched text view to its nearest ancestor with a click listener; when no
        // view matches, find returns null and the loop's first call throws.
        View v = find(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string exactly (contentEquals compares as CharSequence), or null.
     */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    public static View latestDialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static String texts(View v) {
        // Collects the text of every TextView, each followed by a newline, in depth-first order; a
        // view that is both a TextView and a ViewGroup adds its own text before its children's.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void signUpFromDrawer() {
        // buying asks a logged-out user to log in or sign up first
        list.findViewById(R.id.lytbuy).performClick();
        assertEquals(list.getString(R.string.login_first), toast());
        Activity signUp = fromPopup(list, R.id.lytSignIn);
        assertEquals(ActivitySignIn.class, signUp.getClass());
        type(signUp, R.id.edtName, "فروشگاه نمونه");
        type(signUp, R.id.edtUserName, "shop_one");
        type(signUp, R.id.edtPass1, "secret1");
        type(signUp, R.id.edtPass2, "secret1");
        type(signUp, R.id.edtMobile, "09120000000");
        signUp.findViewById(R.id.btnSignIn).performClick();
        // A fixed 1.5 s idle lets the sign-up request and its reply finish before the screen is
        // checked.
        AppStart.idle(1500);
        assertTrue(signUp.isFinishing());
        assertEquals("shop_one", AccountManager.getUserName(signUp));
        // The store code is issued by the server; only its length of 12 is fixed, not its value.
        assertEquals(12, AccountManager.getStoreCode(signUp).length());
        assertEquals("فروشگاه نمونه", AccountManager.getStoreName(signUp));
        // the data already on this phone is recorded as this account's (in the database at the data root)
        assertNotEquals("0", one("SELECT count(*) FROM option WHERE option_key = 'accountUserName' AND option_value = 'shop_one'"));
        // Reads the account back from the server to confirm that the mobile number typed on the
        // form was sent, matching the raw JSON text.
        assertTrue(post("login/action.php", "action", "readMyAccount", "userName", "shop_one", "password", "secret1")
                .contains("\"mobile\":\"09120000000\""));
    }

    @Test
    public void signUpRules() {
        // Registers the user name that the last case reuses, so the taken-name refusal is reached
        // only after every local rule passes.
        account("taken_name", "secret1", "");
        Activity signUp = fromPopup(list, R.id.lytSignIn);
        // Each row holds name, user name, password, repeated password and expected toast, and
        // breaks exactly one rule: empty name, a 2-character user name, a space in the user name,
        // different passwords, and a taken user name.
        String[][] cases = {
                {"", "shop_two", "secret1", "secret1", signUp.getString(R.string.name_empty)},
                {"فروشگاه", "ab", "secret1", "secret1", signUp.getString(R.string.username_up_5)},
                {"فروشگاه", "shop two", "secret1", "secret1", signUp.getString(R.string.username_no_space)},
                {"فروشگاه", "shop_two", "secret1", "secret2", signUp.getString(R.string.passwords_not_same)},
                {"فروشگاه", "taken_name", "secret1", "secret1", signUp.getString(R.string.user_name_taken)}};
        // The same screen serves all five cases, so each one overwrites all four fields, and each
        // must raise its own toast because toast only reads the latest.
        for (String[] c : cases) {
            type(signUp, R.id.edtName, c[0]);
            type(signUp, R.id.edtUserName, c[1]);
            type(signUp, R.id.edtPass1, c[2]);
            type(signUp, R.id.edtPass2, c[3]);
            signUp.findViewById(R.id.btnSignIn).performClick();
            AppStart.idle(800);
            assertEquals(c[4], toast());
        }
        // After every refusal the screen stays open and no account is stored.
        assertFalse(signUp.isFinishing());
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void logInAnswersFree() {
        account("owner_a", "secret1", "");
        Activity login = logIn(list, "owner_a", "secret1");
        assertTrue(login.isFinishing());
        assertEquals("owner_a", AccountManager.getUserName(login));
        assertEquals("فروشگاه owner_a", AccountManager.getStoreName(login));
        assertEquals(12, AccountManager.getStoreCode(login).length());
        // A freshly added account answers as the free plan and is not a marketer account.
        assertEquals("free", PremiumStatus.getPremiumLevel(login));
        assertFalse(AccountManager.isMarketer(login));
    }

    @Test
    public void logInErrorsAndPasswordReset() {
        account("owner_b", "secret1", "b@shop.example");
        account("owner_c", "secret1", "");
        // The screen is driven directly instead of through logIn, because logIn waits for the
        // screen to finish and a refused login never finishes it.
        Activity login = fromPopup(list, R.id.lytLogIn);
        type(login, R.id.edtUserName, "owner_b");
        type(login, R.id.edtPassword, "wrong12");
        login.findViewById(R.id.btnLogIn).performClick();
        AppStart.idle(800);
        assertEquals(login.getString(R.string.user_name_or_pass_incorect), toast());
        assertFalse(AccountManager.isLoggedIn());

        // The 3-character password is refused with no idle before the check, so this rule runs on
        // the phone before any request.
        type(login, R.id.edtPassword, "123");
        login.findViewById(R.id.btnLogIn).performClick();
        assertEquals(login.getString(R.string.password_atlest_5_char), toast());

        // a forgotten password is mailed to the account's e-mail; without one the user is told so
        login.findViewById(R.id.lytForgate).performClick();
        // The forgotten-password tap uses the user name still in the field, owner_b, which has an
        // e-mail; the reply is a dialog, read by collecting its texts.
        AppStart.idle(800);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(login.getString(R.string.email_sent)));
        type(login, R.id.edtUserName, "owner_c");
        login.findViewById(R.id.lytForgate).performClick();
        AppStart.idle(800);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(login.getString(R.string.email_not_found)));
        // An unknown user name is answered by a toast instead of a dialog.
        type(login, R.id.edtUserName, "nobody1");
        login.findViewById(R.id.lytForgate).performClick();
        AppStart.idle(800);
        assertEquals(login.getString(R.string.user_name_incorect), toast());
    }

    @Test
    public void viewAccountShowsFreePlanAndBuy() {
        account("owner_d", "secret1", "d@shop.example");
        logIn(list, "owner_d", "secret1");
        // Once logged in, the same drawer row opens the account view directly instead of the
        // popup.
        list.findViewById(R.id.lytLogIn).performClick();
        Activity view = next(list);
        assertEquals(ActivityViewAccount.class, view.getClass());
        // Waits for the account view to load its fields from the server before reading them.
        AppStart.idle(1000);
        String shown = texts(view.findViewById(R.id.lytAll));
        assertTrue(shown, shown.contains("owner_d") && shown.contains("d@shop.example") && shown.contains("فروشگاه owner_d"));
        assertFalse(shown.contains(view.getString(R.string.gold_subscribe)));
        assertFalse(PremiumStatus.isPremiumServer(view) || PremiumStatus.isPremiumLocal(view));
        ViewGroup all = view.findViewById(R.id.lytAll);
        // The last row of R.id.lytAll is the buy entry; its tap is checked by the class name of
        // the started intent, without opening that screen.
        all.getChildAt(all.getChildCount() - 1).performClick();
        assertEquals(ActivityActivationNew.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void editAccountWithProfileImage() throws Exception {
        account("owner_e", "secret1", "");
        logIn(list, "owner_e", "secret1");
        list.findViewById(R.id.lytLogIn).performClick();
        Activity view = next(list);
        AppStart.idle(800);
        view.findViewById(R.id.fab).performClick();
        Activity edit = next(view);
        assertEquals(ActivityEditMyAccount.class, edit.getClass());
        AppStart.idle(800);
        ViewGroup rows = edit.findViewById(R.id.lytAll);
        // The edit form's rows are read by position: 0 is the avatar, 1 the store name, 2 the user
        // name and 5 the e-mail, so this test depends on that order.
        assertEquals("owner_e", ((TextView) rows.getChildAt(2).findViewById(R.id.edt)).getText().toString());
        ((TextView) rows.getChildAt(1).findViewById(R.id.edt)).setText("فروشگاه تازه");
        ((TextView) rows.getChildAt(5).findViewById(R.id.edt)).setText("e@shop.example");

        // the avatar: gallery, then the crop screen, each answering the screen that asked
        rows.getChildAt(0).findViewById(R.id.img).performClick();
        // The gallery option starts a picker activity, which the test answers with a generated 300
        // by 200 JPEG written to the temp folder.
        latestDialogView().findViewById(R.id.lytGalery).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        java.io.File picture = new java.io.File(G.tempDir, "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked file travels under the extra picturePath; the edit screen answers by starting
        // the crop screen, whose intent is the next one taken.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("picturePath", picture.getPath()));
        Intent cropAsk = shadowOf(edit).getNextStartedActivity();
        // The crop activity is built and run through setup, and whatever result code and intent it
        // set are handed back to the edit screen.
        Activity crop = org.robolectric.Robolectric.buildActivity(ucrop.CropActivity.class, cropAsk).setup().get();
        shadowOf(edit).receiveResult(cropAsk, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        edit.findViewById(R.id.fab).performClick();
        AppStart.idle(1000);
        assertTrue(edit.isFinishing());
        assertEquals("فروشگاه تازه", AccountManager.getStoreName(edit));
        // Saving is checked in four places: the local store name, the local profile image, the
        // server's account record and the image file served under the user name.
        assertTrue(new java.io.File(G.getProfilePath()).exists());
        String stored = post("login/action.php", "action", "readMyAccount", "userName", "owner_e", "password", "secret1");
        assertTrue(stored, stored.contains("\"name\":\"فروشگاه تازه\"") && stored.contains("e@shop.example"));
        // Fetches the uploaded image straight from the server at base; a 200 reply means a file
        // was stored under the user name.
        HttpURLConnection image = (HttpURLConnection) new URL(base + "/app/supermarket/login/userImages/owner_e.jpg").openConnection();
        assertEquals(200, image.getResponseCode());

        // a name under 3 letters is refused before anything is sent
        view.findViewById(R.id.fab).performClick();
        Activity again = next(view);
        AppStart.idle(800);
        ((TextView) ((ViewGroup) again.findViewById(R.id.lytAll)).getChildAt(1).findViewById(R.id.edt)).setText("ab");
        // The refusal arrives without idling, so the 3-character check runs before any request.
        again.findViewById(R.id.fab).performClick();
        assertEquals(again.getString(R.string.name_atlest_3_char), toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void switchAccountsAndLogOut() {
        account("owner_f", "secret1", "");
        account("owner_g", "secret1", "");
        logIn(list, "owner_f", "secret1");
        // Adds a customer to owner_f's database so that the later folder switches show up as this
        // row's count.
        G.getDatabase().execSQL("INSERT INTO customer (customer_id, name, remove) VALUES (11, 'مشتری اول', 0)");
        // a second account, from the drawer's add-account row, later than the 1.5 s for which the
        // account name read from the database is cached
        AppStart.idle(1600);
        // Reopens the list so the drawer is rebuilt for the logged-in state and shows the
        // add-account row.
        list = AppStart.open(new Intent(list, list.getClass()));
        list.findViewById(R.id.lytAddAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lytLogIn).performClick();
        Activity login = next(list);
        type(login, R.id.edtUserName, "owner_g");
        type(login, R.id.edtPassword, "secret1");
        login.findViewById(R.id.btnLogIn).performClick();
        AppStart.idle(1000);
        assertEquals("owner_g", AccountManager.getUserName(login));
        assertEquals(2, AccountManager.countLoggedAccounts());
        // the new account keeps its own data folder, apart from the first account's customers
        assertTrue(G.getDbDir().contains("/user/owner_g/"));
        // The customer inserted under owner_f is absent from owner_g's database.
        assertEquals("0", one("SELECT count(*) FROM customer WHERE customer_id = 11"));

        list = AppStart.open(new Intent(list, list.getClass()));
        // The drawer shows the other logged-in account in its second slot; tapping it switches
        // back, and customer 11 reappears.
        assertEquals("owner_f", ((TextView) list.findViewById(R.id.txtAccount2Name)).getText().toString());
        list.findViewById(R.id.lytAccount2).performClick();
        assertEquals("owner_f", AccountManager.getUserName(list));
        assertEquals("1", one("SELECT count(*) FROM customer WHERE customer_id = 11"));
        // Switching also starts the account view, read from the list's started intents.
        Activity view = next(list);
        assertEquals(ActivityViewAccount.class, view.getClass());
        AppStart.idle(800);

        // a third account is the most: the drawer offers no more and the login screen refuses
        account("owner_i", "secret1", "");
        list = AppStart.open(new Intent(list, list.getClass()));
        list.findViewById(R.id.lytAddAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lytLogIn).performClick();
        login = next(list);
        type(login, R.id.edtUserName, "owner_i");
        type(login, R.id.edtPassword, "secret1");
        login.findViewById(R.id.btnLogIn).performClick();
        AppStart.idle(1000);
        // The third login succeeds and raises the count to 3; the reopened drawer then hides the
        // add-account row, and opening the login screen directly finishes it at once with the
        // limit toast.
        assertEquals(3, AccountManager.countLoggedAccounts());
        list = AppStart.open(new Intent(list, list.getClass()));
        assertEquals(View.GONE, list.findViewById(R.id.lytAddAccount).getVisibility());
        assertTrue(AppStart.open(new Intent(list, ActivityLogIn.class)).isFinishing());
        assertEquals(list.getString(R.string.max_account_login), toast());

        // log out the current account from its screen's menu; another logged-in account takes over
        list.findViewById(R.id.lytLogIn).performClick();
        view = next(list);
        AppStart.idle(800);
        // R.id.txtRight opens the screen's menu; the log-out row is found by its text and then
        // confirmed in a second dialog.
        view.findViewById(R.id.txtRight).performClick();
        tap(latestDialogView(), view.getString(R.string.log_out));
        latestDialogView().findViewById(R.id.txtYes).performClick();
        assertTrue(view.isFinishing());
        // owner_i, logged in last and so the current account, is removed: the count falls to 2,
        // its user name is forgotten and owner_f becomes current.
        assertEquals(2, AccountManager.countLoggedAccounts());
        assertFalse(AccountManager.isKnownUserName("owner_i"));
        assertEquals("owner_f", AccountManager.getUserName(view));
    }

    @Test
    public void premiumCheckAnswersFreeAndLimitsHold() {
        account("owner_h", "secret1", "");
        logIn(list, "owner_h", "secret1");
        // Five customers are inserted straight into the database so that the list's add button
        // meets the free plan's limit.
        for (int i = 1; i <= 5; i++)
            G.getDatabase().execSQL("INSERT INTO customer (customer_id, name, remove) VALUES (?, ?, 0)", new Object[]{i, "مشتری " + i});
        // a paid state left from before: the checks at start and on the lists clear it
        PremiumStatus.setServerPremium(list);
        Activity again = AppStart.start();
        AppStart.idle(1500);
        assertFalse(PremiumStatus.isPremiumServer(again) || PremiumStatus.isPremiumLocal(again));
        // With both paid flags cleared, the add button shows the upgrade dialog, and its yes
        // button starts the activation screen.
        again.findViewById(R.id.fab).performClick();
        View popup = latestDialogView();
        assertTrue(texts(popup).contains(again.getString(R.string.increase_accessablity)));
        popup.findViewById(R.id.txtYes).performClick();
        assertEquals(ActivityActivationNew.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
