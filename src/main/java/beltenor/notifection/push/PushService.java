/*
 * Service that schedules the four-hourly push poll each time it is started, asks to be restarted
 * if killed, and refuses binding.
 */
package beltenor.notifection.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service
{

    /**
     * Created in the constructor so both start callbacks can use it.
     */
    PushAlarm pushAlarm;

    public PushService()
    {

        pushAlarm = new PushAlarm();
    }


    @Override
    public void onStart(Intent intent, int startId)
    {

        pushAlarm.schedulePush(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        pushAlarm.schedulePush(this);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {

        return null;
    }

}
