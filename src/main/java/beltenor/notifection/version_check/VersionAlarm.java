/*
 * Checks a web service for a newer app version and, once per announcement, posts a notification
 * that opens the store page for this package. schedule sets a repeating alarm that broadcasts back
 * to this receiver. onReceive takes a partial wake lock and passes it to checkVersion, which posts
 * a form request through the app's shared request queue. The success and error callbacks, and the
 * failure path while building the request, release that lock. handleVersionResponse keeps the
 * latest version and the last announcement id that was shown in shared preferences.
 */
package beltenor.notifection.version_check;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONObject;

import beltenor.AppUtils;

public class VersionAlarm extends BroadcastReceiver
{
    // 1 hour
    int interval = 1000 * 60 * 60 ;

    public static void checkVersion(Context context)
    {
        // Used by callers outside the alarm, which hold no wake lock.
        checkVersion(context, null);
    }

    private static void checkVersion(Context context, PowerManager.WakeLock wakeLock)
    {
        try
        {
            // Each callback handles its result first and then releases the lock, so the CPU stays
            // awake until the request has finished either way.
            Request request = new StringRequest(Request.Method.POST, "http://www.shop.example/app/supermarket/push.php/",
                    response -> { VersionAlarm.handleVersionResponse(context , response); AppUtils.releaseWakeLock(wakeLock); },
                    volleyError -> { VersionAlarm.onVolleyError(volleyError); AppUtils.releaseWakeLock(wakeLock); }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "check_version");
                    params.put("version", G.versionCode + "");
                    params.put("install_from", G.flavor);
                    return params;
                }
            };

            // A 45 s timeout with one retry. The multiplier of 1 keeps the retry's timeout at 45 s
            // as well.
            request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1f));
            G.getInstance().addToQueue(request, "");
        }
        catch (Exception e)
        {
            // If building or queuing the request throws, neither callback will run, so the lock is
            // released here instead.
            AppUtils.releaseWakeLock(wakeLock);
        }
    }


    private static void onVolleyError(VolleyError volleyError)
    {

    }

    private static void handleVersionResponse( Context ctx , String response)
    {
        // Responses shorter than two characters, such as an empty body, cannot hold a JSON object
        // and are ignored.
        if (response.length() < 2)
            return;

        try
        {
            JSONObject mainJson = new JSONObject(response);

            // Every key is required. A missing key throws into the catch below, so nothing is
            // stored and no notification appears.
            int id = mainJson.getInt("id");
            boolean status = mainJson.getBoolean("status");
            String title_first = mainJson.getString("title_first");
            String title = mainJson.getString("title");
            String description = mainJson.getString("description");
            mainJson.getString("link");
            int current_version = mainJson.getInt("current_version");

            // Stored on every parsed response, whether or not an announcement is active.
            G.getPrefs().edit().putInt("lastAppVersion" , current_version).apply();

            // The notification shows only for an active announcement whose id differs from the
            // last one shown. Because the default is 0, an id of 0 counts as already shown.
            if (status && G.getPrefs().getInt("lastCheckVersionId" , 0) != id)
            {
                Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                AppUtils.showNotification(G.getAppContext() , i , title , description , title_first);
                // The id is recorded after notifying, so later checks that return the same id stay
                // silent.
                G.getPrefs().edit().putInt("lastCheckVersionId" , id).apply();
            }


        } catch (Exception e)
        {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName() , e);
        }
    }


    public void schedule(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, VersionAlarm.class);
        // The same intent and request code 0 give the same PendingIntent each time, so a repeated
        // schedule call replaces the alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i , PendingIntent.FLAG_IMMUTABLE);

        // The first run is immediate, then it repeats every 24 × 3,600,000 ms, which is one day.
        // RTC_WAKEUP wakes the device for it.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),  interval * 24, pendingIntent);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

       // A partial wake lock keeps the CPU awake until the response or error arrives.
       PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Supermarket:3244fr");
       // The timeout releases the lock after an hour even if neither request callback ever runs.
       wl.acquire(interval);

       Log.i("fwe43f3fgv3w2" , "checkVersion");

       // From here checkVersion owns the lock and releases it.
       VersionAlarm.checkVersion(context, wl);
    }

}
