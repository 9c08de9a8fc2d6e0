/*
 * Service that schedules the daily reminder alarm whenever it is started, asks to be restarted if
 * killed, and allows no binding.
 */
package beltenor.notifection.missU;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MissUService extends Service
{

    /**
     * Created in the constructor so both start callbacks can use it.
     */
    MissUAlarm missUAlarm;

    public MissUService()
    {

        missUAlarm = new MissUAlarm();
    }


    @Override
    public void onStart(Intent intent, int startId)
    {

        missUAlarm.scheduleAlarm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        missUAlarm.scheduleAlarm(this);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
