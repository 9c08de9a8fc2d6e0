/*
 * Extends BaseTouchView to notify an optional listener when a gesture ends, then passes every
 * event to BaseTouchView and returns its result.
 */
package beltenor.custom_views;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import widgets.BaseTouchView;

public class TouchEndView extends BaseTouchView {
    OnTouchEndListener touchEndListener;

    public interface OnTouchEndListener {
        void onTouchEnd();
    }

    public TouchEndView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // getAction is compared without masking, so only a plain ACTION_UP matches, not
        // extra-finger pointer-up events.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (this.touchEndListener != null)
                this.touchEndListener.onTouchEnd();
        }

        return super.onTouchEvent(ev);
    }

    public void setOnTouchEnd(OnTouchEndListener touchEndListener) {
        this.touchEndListener = touchEndListener;
    }
}
