package beltenor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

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
    * The thread starts before setCallback is called, so a very fast runnable can finish while
    * callback is still null and the callback is skipped.
    */
   public BackgroundTaskRunner(Runnable runnable, Context context) {
      new Thread(() -> runAndNotify(runnable, context)).start();
   }

   private void runCallback() {
      callback.onComplete();
   }

   private void runAndNotify(Runnable runnable, Context context) {
      runnable.run();
      if (callback != null)
         ((Activity) context).runOnUiThread(this::runCallback);
   }

   public void setCallback(Callback callback) {
      this.callback = callback;
   }

   public void cancel() {
      if (task != null)
         task.cancel(true);
   }
}
