/*
 * Tests the help and contact screens and the main screen's popups under Robolectric. Each check
 * looks at what a tap starts rather than following it out of the app. started() waits for the next
 * launched intent of an activity and consumes it, so each check sees only the intent its own tap
 * caused. Some tests wait on text that arrives later, such as the help list and the questions
 * screen. The contact hub's extra channel depends on the SIM country set on the shadow telephony
 * service.
 */
package old.adinapp.supermarket.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import beltenor.ActivityContactUs;
import beltenor.ActivityFAQ;
import beltenor.ActivityWatchVideo;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.ActivityHelp;
import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;

import org.junit.Test;

public class HelpTest extends AppTestBase {

    /** Waits for the screen to start another one (an app's or the phone's) and returns that intent. */
    static Intent started(Activity from) {
        // Polls with a limit of 5000 for an intent without taking it, then takes it, so nothing
        // stale stays queued for the next call.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void helpScreenAndItsVideos() {
        Activity help = drawer(R.id.lytHelp);
        assertEquals(ActivityHelp.class, help.getClass());
        // The help list fills in later, so the test waits for a known title before reading it.
        waitFor(() -> texts(help.findViewById(R.id.lytAll)).contains("آموزش ثبت کالا و موجودی انبار"), 5000);
        assertTrue(texts(help.findViewById(R.id.lytAll)).contains(s(R.string.help_about_app_title)));
        tapText(help.findViewById(R.id.lytAll), "آموزش ثبت کالا و موجودی انبار");
        Activity video = next();
        assertEquals(ActivityWatchVideo.class, video.getClass());
        assertTrue(texts(video.getWindow().getDecorView()).contains("آموزش ثبت کالا و موجودی انبار"));
        // This video offers only some of its links: one is hidden and another is shown.
        assertFalse(video.findViewById(R.id.viewInistagram).isShown());
        assertTrue(video.findViewById(R.id.viewYoutube).isShown());
        tap(video, R.id.viewAparat);
        // The link is opened as a plain view intent that carries the video's address as its data.
        Intent watch = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.aparat.example/v/shop-products", watch.getDataString());
        back();
        // the help's own links: the web page and the contact-us hub
        tapText(help.findViewById(R.id.lytAll), s(R.string.our_web_page));
        // Each started() call consumes the intent, so the next check sees only its own.
        assertEquals("https://www.shop.example/", started(help).getDataString());
        tap(help, R.id.send);
        assertEquals(ActivityContactUs.class.getName(), started(help).getComponent().getClassName());
    }

    @Test
    public void helpTextOfAScreen() {
        // list is the main screen held by the base class; its + opens a form whose help button
        // shows a dialog.
        tap(list, R.id.fab);
        Activity add = next();
        tap(add, R.id.txtHelp);
        // Only the first line of the help resource is matched against the dialog's texts.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(s(R.string.ActivityAddOrEditCustomer_help).split("\n")[0]));
    }

    /** Taps a row of the contact-us hub and returns what it opened. */
    static Intent contact(Activity hub, int row) {
        // Every row tap is read back through started(), leaving no intent queued for the next row.
        tap(hub, row);
        return started(hub);
    }

    @Test
    public void contactUsHub() {
        Activity hub = drawer(R.id.lytContact);
        assertEquals(ActivityContactUs.class, hub.getClass());
        assertEquals("tg://resolve?domain=shop_support", contact(hub, R.id.lytTelegram).getDataString());
        assertEquals("https://api.whatsapp.com/send?phone=989000000000", contact(hub, R.id.lytWhatsApp).getDataString());
        // The email row wraps the mail intent in EXTRA_INTENT; the scheme-specific part of that
        // intent's data is the address.
        Intent mail = contact(hub, R.id.lytEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@shop.example", mail.getData().getSchemeSpecificPart());
        Intent dial = contact(hub, R.id.lytPhone);
        // The phone row uses ACTION_DIAL, which opens the dialer with the number filled in rather
        // than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
        assertEquals("tg://resolve?domain=shop_channel", contact(hub, R.id.lytTelegramChannel).getDataString());
        // the Afghan channel is offered only on an Afghan SIM
        assertFalse(hub.findViewById(R.id.lytTelegramChannelAfganestan).isShown());
        // The hub's two buttons open the questions screen and the help screen inside the app.
        assertEquals(ActivityFAQ.class.getName(), contact(hub, R.id.btnFaq).getComponent().getClassName());
        assertEquals(ActivityHelp.class.getName(), contact(hub, R.id.btnVideo).getComponent().getClassName());
        back();
        // the drawer's website row
        tap(list, R.id.lytViewSize);
        assertEquals("https://www.shop.example/", started(list).getDataString());
    }

    @Test
    public void afghanChannel() {
        // The SIM country is set before the hub opens, so the hub sees it when it builds its rows.
        shadowOf(list.getSystemService(TelephonyManager.class)).setSimCountryIso("AF");
        Activity hub = drawer(R.id.lytContact);
        assertTrue(hub.findViewById(R.id.lytTelegramChannelAfganestan).isShown());
        assertEquals("tg://resolve?domain=shop_channel_af", contact(hub, R.id.lytTelegramChannelAfganestan).getDataString());
    }

    @Test
    public void updatePopupWhenANewerVersionIsKnown() {
        // Stores a known latest version one above the running versionCode; the test then visits
        // settings and returns before checking the main screen's download row.
        G.getPrefs().edit().putInt("lastAppVersion", G.versionCode + 1).commit();
        drawer(R.id.lytSetting);
        back();
        assertEquals(View.VISIBLE, list.findViewById(R.id.lytDownload).getVisibility());
        tap(list, R.id.lytDownload);
        Dialog popup = dialogWith(s(R.string.for_update_select_belw));
        tap(popup.findViewById(R.id.txtYes));
        // Yes and no each start a different page; both buttons are tapped in turn on the same
        // dialog.
        assertEquals("https://www.shop.example/", started(list).getDataString());
        tap(popup.findViewById(R.id.txtNo));
        assertEquals("https://www.shop.example/app/supermarket/download/", started(list).getDataString());
    }

    @Test
    public void ratePopupOnBack() {
        list.onBackPressed();
        Dialog like = dialogWith(s(R.string.user_like_app_desc));
        tap(like.findViewById(R.id.txtYes));
        // Yes shows a toast, opens the app page and finishes the main screen.
        assertEquals(s(R.string.please_insert_your_opinion), toast());
        assertEquals("https://www.shop.example/app/supermarket/download/", started(list).getDataString());
        assertTrue(list.isFinishing());
        // The answer is saved under a key that includes versionCode.
        assertTrue(G.getPrefs().getBoolean("getUserLike" + G.versionCode, false));
    }

    @Test
    public void faqFromTheServer() {
        tap(drawer(R.id.lytContact), R.id.btnFaq);
        Activity faq = next();
        View rows = faq.findViewById(R.id.recycler_view);
        // The questions load after the screen opens, so the test waits with the same limit for a
        // known one.
        waitFor(() -> texts(rows).contains("چگونه از اطلاعات پشتیبان بگیرم؟"), 5000);
        // The expected question is matched with its two words joined by a zero-width non-joiner
        // instead of the space in the literal.
        assertTrue(texts(rows).contains("همگام سازی میان چند گوشی چگونه است؟".replace("همگام سازی", "همگام‌سازی")));
        // the answer opens on a tap; its tag names a screen, which its button opens
        tapText(rows, "چگونه از اطلاعات پشتیبان بگیرم؟");
        assertTrue(texts(rows).contains("در تنظیمات بخش پشتیبان‌گیری"));
        // The answer's view-page button starts the screen its tag names, here the settings screen.
        tapText(rows, s(R.string.view_page));
        assertEquals(ActivitySetting.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
        // search
        ((android.widget.EditText) faq.findViewById(R.id.edtSearch)).setText("رمز");
        assertTrue(texts(rows).contains("رمز عبورم را فراموش کرده‌ام"));
        assertFalse(texts(rows).contains("چگونه مشتری جدید اضافه کنم؟"));
    }
}
