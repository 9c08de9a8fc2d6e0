/*
 * Shows a reminder notification when the app has not been opened for over a week, at most once a
 * week. scheduleAlarm registers a daily repeating broadcast to this receiver, and onReceive runs
 * the check under a partial wake lock; the last open and last reminder times come from shared
 * preferences.
 */
package beltenor.notifection.missU;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import old.adinapp.supermarket.ActivitySplash;
import old.adinapp.supermarket.G;

import beltenor.AppUtils;

public class MissUAlarm extends BroadcastReceiver
{
    int hourMillis = 1000*60*60;

    public static void notifyMissU(Context context)
    {

        try
        {

            long now = System.currentTimeMillis();

            long lastOpenTime = G.getPrefs().getLong("lastAppOpen", 0);

            long lastMissUNotificationTime = G.getPrefs().getLong("lastMissUAlert", 0);


            Intent intent = new Intent(context, ActivitySplash.class);


            // Both week limits are 604,800,000 ms: with the last reminder 10 days ago and the last
            // open 8 days ago, the notification is shown and its time stored, while an open 3 days
            // ago shows nothing.
            if (now - lastMissUNotificationTime > 1000 * 60 * 60 * 24 * 7)
            {

                if(lastOpenTime <= 0)
                {
                    // no recorded app open yet: no reminder
                } else if((now - lastOpenTime) > 604800000l)
                {

                    AppUtils.showNotification(context,intent,"وقت حسابه!!",
                            "حساب‌های هفته گذشته رو وارد برنامه کن تا یادت نرفته!!","aval");

                    G.getPrefs().edit().putLong("lastMissUAlert",now).apply();

                    Log.i("qwdqwdqwdqw","miss u");

                }



            }
        } catch (Exception e) {

        }


    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Supermarket:323201e44fr");

        // The check runs synchronously, so the lock is released right after it; the one-hour
        // timeout caps how long it can be held.
        wakeLock.acquire(hourMillis);

        Log.i("fwe43f3fgv3w2","checkMissU");

        notifyMissU(context);

        wakeLock.release();


    }

    public void scheduleAlarm(Context context)
    {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent myIntent = new Intent(context, MissUAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,myIntent,PendingIntent.FLAG_IMMUTABLE);


        // Fires first now, then every 24 hours; the same intent and request code 0 give the same
        // PendingIntent, so rescheduling replaces the alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),hourMillis * 24 ,pendingIntent);
    }

}
