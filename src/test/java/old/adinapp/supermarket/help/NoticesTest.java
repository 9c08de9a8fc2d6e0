/*
 * Checks the app's background notices. These cover the repeating alarms set at start, and the
 * push, version and "we miss you" broadcasts delivered through each alarm's PendingIntent. They
 * also cover the services that set the alarms again and crash reports that go out only after the
 * user allows them. Notices are read from Robolectric's NotificationManager shadow, preference
 * keys written before a fire decide whether a notice is due, and the inherited onServer gives the
 * fake server's stored data.
 */
package old.adinapp.supermarket.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import beltenor.notifection.MyFirebaseMessagingService;
import beltenor.notifection.missU.MissUAlarm;
import beltenor.notifection.missU.MissUService;
import beltenor.notifection.push.PushAlarm;
import beltenor.notifection.push.PushService;
import beltenor.notifection.version_check.VersionAlarm;
import beltenor.notifection.version_check.VersionService;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.ActivitySplash;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class NoticesTest extends AppTestBase {

    /**
     * One hour in milliseconds; the long operand makes products such as 8 * 24 * HOUR long
     * arithmetic.
     */
    static final long HOUR = 60 * 60 * 1000L;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** The app's one notification now showing (or null). */
    static Notification shown() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Several notices may be in the shadow's list, so the last one is taken as the one
        // showing.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The repeating alarm that starts this receiver. */
    static ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> receiver) {
        // Matches each scheduled alarm by the class name in its PendingIntent's saved intent;
        // returns the first match, or null when none matches.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    /** The alarm goes off: the phone delivers its broadcast to the app's receiver. */
    static void fire(Class<?> receiver) throws Exception {
        // Clearing all notices first means shown() afterwards sees only what this firing posted.
        notifications().cancelAll();
        alarmOf(receiver).operation.send();
        // Waits 1500 ms for the broadcast's work to finish before the caller checks.
        AppStart.idle(1500);
    }

    @Test
    public void alarmsAreScheduledAtStart() {
        // Push every 4 hours, version and miss-you checks daily; the push alarm wakes the device
        // on wall-clock time.
        assertEquals(4 * HOUR, alarmOf(PushAlarm.class).getIntervalMs());
        assertEquals(24 * HOUR, alarmOf(VersionAlarm.class).getIntervalMs());
        assertEquals(24 * HOUR, alarmOf(MissUAlarm.class).getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarmOf(PushAlarm.class).getType());
    }

    @Test
    public void pushNoticeFromTheServer() throws Exception {
        // With lastPushId at 0 every server notice is new; after one fire it holds 2, the newest
        // notice's id, so a second fire finds nothing newer and posts nothing.
        G.getPrefs().edit().putInt("lastPushId", 0).commit();
        fire(PushAlarm.class);
        // the newest notice for the free plan
        assertEquals("اطلاعات خود را در سرور نگه دارید", title(shown()));
        assertEquals(2, G.getPrefs().getInt("lastPushId", 0));
        // the same notice is not shown twice
        fire(PushAlarm.class);
        assertNull(shown());
    }

    @Test
    public void versionNotice() throws Exception {
        G.getPrefs().edit().putInt("lastCheckVersionId", 0).commit();
        fire(VersionAlarm.class);
        // lastAppVersion records the server's version whether or not a notice is shown.
        assertEquals(15, G.getPrefs().getInt("lastAppVersion", 0));
        // the server's version 15 is news only to an older build
        assertEquals(G.versionCode < 15, shown() != null);
    }

    @Test
    public void weMissYouAfterAWeek() throws Exception {
        // Three days since the last open is too soon; eight days passes the week. Removing
        // lastMissUAlert clears any earlier alert, so the first due fire can post.
        G.getPrefs().edit().putLong("lastAppOpen", System.currentTimeMillis() - 3 * 24 * HOUR).remove("lastMissUAlert").commit();
        fire(MissUAlarm.class);
        assertNull(shown());
        G.getPrefs().edit().putLong("lastAppOpen", System.currentTimeMillis() - 8 * 24 * HOUR).commit();
        fire(MissUAlarm.class);
        assertEquals("وقت حسابه!!", title(shown()));
        assertEquals(ActivitySplash.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
        // once a week at most
        fire(MissUAlarm.class);
        assertNull(shown());
    }

    @Test
    public void servicesScheduleTheirAlarms() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // All alarms are cancelled first, so the later non-null checks prove the services set them
        // again.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(a.operation);
        assertNull(alarmOf(PushAlarm.class));
        for (Class<? extends Service> s : List.of(PushService.class, VersionService.class, MissUService.class))
            assertEquals(Service.START_STICKY, Robolectric.buildService(s).create().get().onStartCommand(new Intent(), 0, 1));
        assertNotNull(alarmOf(PushAlarm.class));
        assertNotNull(alarmOf(VersionAlarm.class));
        assertNotNull(alarmOf(MissUAlarm.class));
        // the messaging service is declared for Firebase's event and does nothing with a message
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token");
    }

    @SuppressWarnings("unchecked")
    static List<String> crashesOnServer() {
        return (List<String>) onServer("crashes");
    }

    @Test
    public void crashReportOnlyWhenAllowed() throws Exception {
        // a phone without Telegram: opening the support chat fails and is reported
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity hub = drawer(R.id.lytContact);
        tap(hub, R.id.lytTelegram);
        waitFor(() -> s(R.string.telegram_not_found).equals(toast()), 5000);
        AppStart.idle(500);
        // Until crash_send is true the failure only shows a toast; once set, the same tap posts a
        // report naming requestContactTelegram.
        assertTrue(crashesOnServer().isEmpty());
        G.getPrefs().edit().putBoolean("crash_send", true).commit();
        tap(hub, R.id.lytTelegram);
        waitFor(() -> !crashesOnServer().isEmpty(), 5000);
        assertTrue(crashesOnServer().get(0).contains("requestContactTelegram"));
    }
}
