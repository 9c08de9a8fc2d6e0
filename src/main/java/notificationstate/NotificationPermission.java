/*
 * isChannelEnabled checks the app-wide switch first, then, on Android 8 and later, the named
 * channel.
 */
package notificationstate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets the app's notifications, and one channel of them, through.
 */
public class NotificationPermission {

    public static boolean isChannelEnabled(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null)
                return false;
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            // A missing channel counts as off, as does importance NONE, which the user sets by
            // blocking it.
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        // Before API 26 there are no channels, so the app-wide switch alone decides.
        return true;
    }
}
