/*
 * createChannels registers the single low-importance reminder channel under channelId; it must run
 * before a notification is posted to that id on Android 8 and later.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

/**
 * The reminder channel that AppUtils.showNotification posts to.
 */
public class NotificationChannels {
    public static String channelId = "46553342";

    public static void createChannels(Context context) {
        // Channels exist only from API 26, so earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(channelId, "\u06cc\u0627\u062f\u0622\u0648\u0631", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                // With an id that already exists, this makes no second channel and keeps the
                // user's settings for it.
                manager.createNotificationChannel(channel);
            }
        }
    }
}
