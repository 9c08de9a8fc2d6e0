/*
 * Polls a server for a push message every four hours and shows it as a notification. schedulePush
 * sets the repeating broadcast; onReceive takes a wake lock and queues a Volley POST whose success
 * and error callbacks both release that lock. The id of the last shown push is kept in shared
 * preferences, sent with each request and compared with the reply, so a message is shown once.
 */
package beltenor.notifection.push;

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

import app.main.BaseActivity;
import app.main.PremiumStatus;

import beltenor.AppUtils;

public class PushAlarm extends BroadcastReceiver
{
    int hourMillis = 1000*60*60;

    /**
     * Entry point without a wake lock; the callbacks then pass null to releaseWakeLock.
     */
    public static void sendPushRequest(Context context)
    {

        sendPushRequest(context,null);
    }

    private static void sendPushRequest(Context context, PowerManager.WakeLock wakeLock)
    {

        Request<String> stringRequest = new StringRequest(Request.Method.POST,"https://www.shopapp.example/app/supermarket/push.php", response ->
            {

                handlePushResponse(context,response);

                AppUtils.releaseWakeLock(wakeLock);

            },error ->
            {

                handlePushError(error);

                AppUtils.releaseWakeLock(wakeLock);
            })
            {

                @Override
                protected Map<String, String> getParams()
                {

                    Map<String,String> postDataMap = new HashMap<>();

                    postDataMap.put("action","push");

                    postDataMap.put("version","" + G.versionCode);

                    postDataMap.put("sku","" + PremiumStatus.getPremiumLevel(context));

                    postDataMap.put("install_from", G.flavor);

                    // Sends the id last shown, or 0 before any push has been shown.
                    postDataMap.put("last_push_id", "" + G.getPrefs().getInt("lastPushId",0) );

                    return postDataMap;
                }

            };

        // 45-second timeout, one retry and backoff multiplier 1.0, so the retry also waits 45
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000,1,1.0f));

        G.getInstance().addToQueue(stringRequest,"");
    }

    private static void handlePushResponse(Context context, String string)
    {

        Log.i("fwe43f3fgv3w2","string = " + string);

        try
        {

            // Replies shorter than two characters, an empty body included, count as no message.
            if(string.length() < 2) return;

            JSONObject jsonObject = new JSONObject(string);

            // The get calls throw when a key is missing or has the wrong type, and the catch below
            // logs and drops such a reply.
            int id = jsonObject.getInt("id");

            boolean status = jsonObject.getBoolean("status");

            String titleFirst = jsonObject.getString("title_first");

            String title = jsonObject.getString("title");

            String description = jsonObject.getString("description");

            String link = AppUtils.getStringFromJson(jsonObject,"link");

            // With lastPushId 7, a reply with id 8 and status true is shown and 8 is stored; a
            // later reply with id 8 is skipped.
            if(status && G.getPrefs().getInt("lastPushId",0) != id)
            {

                Intent intent;

                // A link longer than one character is opened by a viewer; otherwise the
                // notification opens this app's store page.
                if(link.length() > 1)
                {

                    Uri webViewUri = Uri.parse(link);

                    intent = new Intent(Intent.ACTION_VIEW,webViewUri);

                } else
                {

                    // The package name is taken from the context, so no open activity is needed.
                    Uri webViewUri = Uri.parse("market://details?id=" + context.getPackageName());

                    intent = new Intent(Intent.ACTION_VIEW,webViewUri);
                }

                AppUtils.showNotification(context,intent,title,description,titleFirst);

                // Stored only after the notification is shown, so a reply that throws before this
                // line is shown again on the next poll.
                G.getPrefs().edit().putInt("lastPushId",id).apply();
            }


        } catch (Exception ignored)
        {

            Log.i("fwe43f3fgv3w2","ignored = " + ignored.getMessage());
        }
    }

    private static void handlePushError(VolleyError volleyError)
    {

        Log.i("fwe43f3fgv3w2","volleyError = " + volleyError.getMessage());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Supermarket:323244fr");

        // The one-hour timeout frees the lock even if neither callback runs.
        wakeLock.acquire(hourMillis);

        Log.i("fwe43f3fgv3w2","checkPush");

        // The request is queued asynchronously, so the wake lock is released when the response
        // or error arrives.
        sendPushRequest(context,wakeLock);

    }

    public void schedulePush(Context context)
    {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent myIntent = new Intent(context, PushAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,myIntent,PendingIntent.FLAG_IMMUTABLE);

        // Fires first now, then every four hours; the same intent and request code 0 make
        // rescheduling replace the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),hourMillis * 4,pendingIntent);
    }

}
