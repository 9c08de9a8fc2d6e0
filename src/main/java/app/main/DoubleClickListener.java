/*
 * Reports every click as a single click. A click less than 300 ms after a single click reports a
 * double instead, so a double click fires both callbacks. The timestamp field belongs to each
 * listener instance.
 */
package app.main;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {

        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 300){
            onDoubleClick(v);
            // Reset so that a further quick click starts a new pair.
            lastClickTime = 0;
            return;
        }
        else {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void  onDoubleClick(View v);
    public abstract void  onSingleClick(View v);
}
