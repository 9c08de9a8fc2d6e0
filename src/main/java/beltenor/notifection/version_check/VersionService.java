/*
 * Keeps the daily version alarm registered: both start callbacks call schedule, START_STICKY asks
 * the system to restart the service after it is killed, and binding returns null.
 */
package beltenor.notifection.version_check;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VersionService extends Service
{
    VersionAlarm alarm = new VersionAlarm();

    @Override
    public void onStart(Intent intent, int startId)
    {
        alarm.schedule(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        alarm.schedule(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
