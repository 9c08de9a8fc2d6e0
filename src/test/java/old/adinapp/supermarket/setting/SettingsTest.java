/*
 * Checks that each settings control stores its preference and that the change reaches other
 * screens. The controls covered are theme, currency, status bar, text size and digit font, list
 * columns, assistance notifications, fast start, server check before saving, the PIN lock, and
 * copying the device and shop codes. Most tests change a control, assert its pref key, leave with
 * txtBack and back(), then inspect the list or a newly opened screen. Startup tests launch the app
 * again through AppStart and read which activity it starts next. The pin helper fills the PIN
 * dialog's three fields and submits it, and the PIN tests chain its calls so that each step
 * depends on the PIN saved before.
 */
package old.adinapp.supermarket.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.rey.material.widget.Slider;

import java.util.ArrayList;

import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.main.PremiumStatus;
import beltenor.AppUtils;
import ir.adinapp.supermarket.old.R;
import notifications.NotificationChannels;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.ActivityPass;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class SettingsTest extends AppTestBase {

    Activity settings() {
        return drawer(R.id.lytSetting);
    }

    @Test
    public void darkThemeIsStoredAndApplied() {
        ViewGroup spinner = settings().findViewById(R.id.spinViewAppTheme);
        // The spinner's first child opens its choice list; picking the dark label stores 1 under
        // app_theme (2 is only the default when unset) and turns night mode on.
        tap(spinner.getChildAt(0));
        tapText(dialog().getWindow().getDecorView(), "تیره");
        assertEquals(1, G.getPrefs().getInt("app_theme", 2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void currencyAndStatusBarChangeTheCustomerList() {
        ArrayList<NameValueItem> v = new ArrayList<>();
        v.add(new NameValueItem("name", "مشتری یک"));
        v.add(new NameValueItem("buy", "2500"));
        RecordWriter.insertRecord("customer", v, true);
        Activity set = settings();
        // Setting the text alone saves it: the pref is checked right after, with no save tap.
        field(set, R.id.edtCurency).setText("ریال");
        // Tapping the status-bar checkbox is what hides lytInfo on the customer list.
        tap(set, R.id.chkShowStatucBar);
        assertEquals("ریال", G.getPrefs().getString("currency", ""));
        tap(set, R.id.txtBack);
        back();
        assertTrue(texts(list.findViewById(R.id.recycler_view)), texts(list.findViewById(R.id.recycler_view)).contains("ریال"));
        assertFalse(list.findViewById(R.id.lytInfo).isShown());
    }

    @Test
    public void emptyCurrencyIsRefused() {
        Activity set = settings();
        // An empty currency is refused with a toast and the stored value stays the initial one;
        // while the field is invalid, txtBack does not close settings.
        field(set, R.id.edtCurency).setText("");
        assertEquals(s(R.string.currency_cant_empty), toast());
        assertEquals("تومان", G.getPrefs().getString("currency", ""));
        tap(set, R.id.txtBack);
        assertFalse(set.isFinishing());
    }

    @Test
    public void textSizeAndDigitsChangeTheScreens() {
        Activity set = settings();
        TextView sample = set.findViewById(R.id.txtSample);
        float before = sample.getTextSize();
        ((Slider) set.findViewById(R.id.slider)).setValue(130, false);
        // The slider is moved to 130; the pref stores it as a float (100 when unset), and the
        // sample text must grow.
        AppStart.idle(100);
        assertEquals(130f, G.getPrefs().getFloat("textSize", 100), 0.01);
        assertTrue(sample.getTextSize() > before);
        // The digit option starts on, so one tap stores false for faNumbersInApp.
        tap(set, R.id.chkFaNumbers);
        assertFalse(G.getPrefs().getBoolean("faNumbersInApp", true));
        tap(set, R.id.txtBack);
        back();
        // a screen opened now shows its texts larger, in the font with Latin digits
        Activity again = settings();
        TextView title = again.findViewById(R.id.txtTitle);
        assertEquals("set", title.getTag());
        // Either typeface counts as the font with Latin digits.
        assertTrue(title.getTypeface() == G.fontLightNum || title.getTypeface() == G.fontMediumEn);
    }

    @Test
    public void listOptionsChangeTheProductList() {
        ArrayList<NameValueItem> v = new ArrayList<>();
        v.add(new NameValueItem("name", "برنج"));
        v.add(new NameValueItem("sell_price", "1500"));
        v.add(new NameValueItem("input", "4"));
        RecordWriter.insertRecord("product", v, true);
        Activity set = settings();
        // Each checkbox is toggled from its current state: inventory was shown and sell price
        // hidden, so afterwards the list shows the sell price label but not the inventory balance.
        tap(set, R.id.chkShowInventory);
        tap(set, R.id.chkShowSellPrice);
        assertFalse(G.getPrefs().getBoolean("chkShowInventory", true));
        assertTrue(G.getPrefs().getBoolean("chkShowSellPrice", false));
        tap(set, R.id.txtBack);
        back();
        Activity products = drawer(R.id.lytInventory);
        String shown = texts(products.findViewById(R.id.recycler_view));
        assertTrue(shown, shown.contains(s(R.string.sell_price)));
        assertFalse(shown, shown.contains(s(R.string.inventory_balance)));
    }

    @Test
    public void assistanceNeedsItsChannel() {
        Activity set = settings();
        // The first tap turns assistance off; the channel is then written back with importance
        // none, so the second tap, which turns it on, finds it blocked and offers the system
        // settings.
        tap(set, R.id.chkShowAssistance);
        assertFalse(G.getPrefs().getBoolean("showAssistance", true));
        NotificationManager nm = set.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel(NotificationChannels.channelId);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(channel);
        tap(set, R.id.chkShowAssistance);
        assertTrue(G.getPrefs().getBoolean("showAssistance", false));
        tapText(dialog().getWindow().getDecorView(), s(R.string.goto_setting));
        Intent opened = shadowOf(set).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(NotificationChannels.channelId, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void fastStartSkipsTheSplashDelay() throws InterruptedException {
        tap(settings(), R.id.switchFastMode);
        assertTrue(G.getPrefs().getBoolean("isFastMode", false));
        Context ctx = RuntimeEnvironment.getApplication();
        Activity splash = AppStart.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        Intent next = null;
        // the clock stands still: only a start without the delay gets through
        for (int i = 0; i < 250 && next == null; i++) {
            // Up to 250 rounds of 20 ms, about 5 s of real time, are allowed while the looper
            // clock stays paused.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(ActivityCustomerList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serverCheckBeforeSavingIsForGoldOnly() {
        Activity set = settings();
        // The checkbox's grandparent is the whole row; it stays hidden until the server premium
        // level is set and settings are opened again.
        View row = (View) set.findViewById(R.id.chkCheckServerBeforSaveList).getParent().getParent();
        assertFalse(row.isShown());
        tap(set, R.id.txtBack);
        back();
        PremiumStatus.setServerPremium(list);
        set = settings();
        row = (View) set.findViewById(R.id.chkCheckServerBeforSaveList).getParent().getParent();
        assertTrue(row.isShown());
        tap(set, R.id.chkCheckServerBeforSaveList);
        assertTrue(G.getPrefs().getBoolean("checkServerBeforSaveList", false));
    }

    /** The PIN dialog of the settings: types the current (if asked), new and repeated PIN and submits. */
    static void pin(Activity set, String old, String pin, String repeat) {
        tap(set, R.id.lytPass);
        View popup = dialog().getWindow().getDecorView();
        field(popup, R.id.oldPass).setText(old);
        field(popup, R.id.newPass1).setText(pin);
        field(popup, R.id.newPass2).setText(repeat);
        // The dialog is submitted by tapping the view with id txtTitle, not a yes button.
        tap(popup.findViewById(R.id.txtTitle));
    }

    @Test
    public void pinIsAskedAtTheNextStart() {
        Activity set = settings();
        // With no PIN set yet, the current-PIN field is left empty.
        pin(set, "", "2468", "2468");
        assertEquals(s(R.string.new_password_saved), toast());
        tap(set, R.id.switchAskPass);
        assertTrue(G.getPrefs().getBoolean("isAskPassOnOpenApp", false));
        // a phone without fingerprint hardware
        ((ShadowBiometricManager) Shadow.extract(set.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Activity pass = AppStart.start();
        assertEquals(ActivityPass.class, pass.getClass());
        // no fingerprint hardware here: only the keypad
        assertFalse(pass.findViewById(R.id.imgFing).isShown());
        // Keys 2, 4, 6 and 8 enter 2468; after idling, the right PIN must lead on to the customer
        // list.
        for (int id : new int[]{R.id.txt2, R.id.txt4, R.id.txt6, R.id.txt8})
            tap(pass, id);
        AppStart.idle(500);
        Intent next = shadowOf(pass).getNextStartedActivity();
        assertEquals(ActivityCustomerList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pinRules() {
        Activity set = settings();
        // asking at start without a PIN is refused
        tap(set, R.id.switchAskPass);
        // The switch must flip back off, and the pref must stay false.
        assertEquals(s(R.string.first_set_passwotd), toast());
        assertFalse(((android.widget.Switch) set.findViewById(R.id.switchAskPass)).isChecked());
        assertFalse(G.getPrefs().getBoolean("isAskPassOnOpenApp", false));
        // Three attempts fail in turn, a mismatched repeat and then only three digits, before 1234
        // is saved.
        pin(set, "", "1234", "1243");
        assertEquals(s(R.string.repeat_password_incorrect), toast());
        pin(set, "", "123", "123");
        assertEquals(s(R.string.password_must_be_4_char), toast());
        pin(set, "", "1234", "1234");
        // a change asks for the current PIN
        pin(set, "9999", "5678", "5678");
        assertEquals(s(R.string.previos_password_incorrect), toast());
        // Only with the current 1234 is the change to 5678 accepted.
        pin(set, "1234", "5678", "5678");
        assertEquals(s(R.string.password_changed_sucsesful), toast());
        // Turns on asking at start for the new PIN 5678; entering 1234 at the next start must be
        // refused.
        tap(set, R.id.switchAskPass);
        // a wrong PIN at the start keeps the PIN screen
        Activity pass = AppStart.start();
        for (int id : new int[]{R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4})
            tap(pass, id);
        AppStart.idle(500);
        assertNull(shadowOf(pass).getNextStartedActivity());
        assertFalse(pass.isFinishing());
    }

    @Test
    public void copyDeviceAndShopCode() {
        Activity set = settings();
        ClipboardManager clip = set.getSystemService(ClipboardManager.class);
        // The device id goes to the clipboard straight away; the shop code needs a login first.
        tap(set, R.id.lytIMEI);
        assertEquals(AppUtils.getImei(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap(set, R.id.lytStoreCode);
        assertEquals(s(R.string.first_log_ig_try_again), toast());
        tap(set, R.id.txtBack);
        back();
        logIn("shop_copy", "secret1");
        set = settings();
        tap(set, R.id.lytStoreCode);
        assertEquals(s(R.string.shop_code_copied), toast());
        assertEquals(app.account.AccountManager.getStoreCode(set), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // A logged-in shop's code is copied as 12 characters.
        assertEquals(12, clip.getPrimaryClip().getItemAt(0).getText().length());
    }
}
