package beltenor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on a new plain thread, then posts the callback to the Activity's UI thread. The
 * AsyncTask field is never set; cancel() interrupts the thread and suppresses the callback.
 */
public class BackgroundTaskRunner {
   AsyncTask task;
   Callback callback;
   private Thread thread;
   private volatile boolean cancelled;

   public interface Callback {
      void onComplete();
   }

   /**
    * The thread starts before setCallback is called; the callback is looked up on the UI thread,
    * after the caller has set it.
    */
   public BackgroundTaskRunner(Runnable runnable, Context context) {
      thread = new Thread(() -> runAndNotify(runnable, context));
      thread.start();
   }

   private void runCallback() {
      if (!cancelled && callback != null)
         callback.onComplete();
   }

   private void runAndNotify(Runnable runnable, Context context) {
      runnable.run();
      new Handler(Looper.getMainLooper()).post(this::runCallback);
   }

   public void setCallback(Callback callback) {
      this.callback = callback;
   }

   public void cancel() {
      cancelled = true;
      if (thread != null)
         thread.interrupt();
      if (task != null)
         task.cancel(true);
   }
}
