package beltenor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on a new plain thread, then posts the callback to the Activity's UI thread. The
 * AsyncTask field is never set, so cancel() does nothing.
 */
public class BackgroundTaskRunner {
   AsyncTask task;
   Callback callback;

   public interface Callback {
      void onComplete();
   }

   /**
    * The thread starts before setCallback is called; the callback is looked up on the UI thread,
    * after the caller has set it.
    */
   public BackgroundTaskRunner(Runnable runnable, Context context) {
      new Thread(() -> runAndNotify(runnable, context)).start();
   }

   private void runCallback() {
      if (callback != null)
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
      if (task != null)
         task.cancel(true);
   }
}
