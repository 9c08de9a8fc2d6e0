// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase, not served by any registry): dims the screen except the focused view, shows a custom view beside it, and closes on touch.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, whose default focus shape is a circle, this showcase cuts a rectangular hole
 * the size of the focused view and plays no show or hide animation. When no focus view is given,
 * the rectangle stays empty and the whole screen is dimmed. A touch closes it only if closeOnTouch
 * is set. Closing then calls onDismissed, which the queue uses to show its next view.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focusView;
    private final int customViewRes;
    private final OnViewInflateListener viewInflateListener;
    private final boolean closeOnTouch;
    private final Paint dimPaint = new Paint();
    private final Rect focusRect = new Rect();
    Runnable onDismissed;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        customViewRes = builder.customViewRes;
        viewInflateListener = builder.viewInflateListener;
        closeOnTouch = builder.closeOnTouch;
        dimPaint.setColor(Color.argb(190, 0, 0, 0));
        setWillNotDraw(false);
    }

    public void show() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (activity.isFinishing() || root == null)
            return;
        int[] rootOrigin = new int[2];
        root.getLocationInWindow(rootOrigin);
        if (focusView != null) {
            int[] location = new int[2];
            focusView.getLocationInWindow(location);
            focusRect.set(location[0] - rootOrigin[0], location[1] - rootOrigin[1],
                    location[0] - rootOrigin[0] + focusView.getWidth(), location[1] - rootOrigin[1] + focusView.getHeight());
        }
        if (customViewRes != 0) {
            View customView = activity.getLayoutInflater().inflate(customViewRes, this, false);
            // The custom view goes below the focused view when that is in the upper half, else above it.
            boolean below = focusRect.centerY() < root.getHeight() / 2;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    below ? Gravity.TOP : Gravity.BOTTOM);
            if (below)
                params.topMargin = focusRect.bottom;
            else
                params.bottomMargin = root.getHeight() - focusRect.top;
            addView(customView, params);
            if (viewInflateListener != null)
                viewInflateListener.onViewInflated(customView);
        }
        setClickable(true);
        setOnClickListener(v -> {
            if (closeOnTouch)
                hide();
        });
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.removeView(this);
        if (onDismissed != null)
            onDismissed.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!focusRect.isEmpty())
            dim.addRect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom, Path.Direction.CW);
        canvas.drawPath(dim, dimPaint);
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private int customViewRes;
        private OnViewInflateListener viewInflateListener;
        private boolean closeOnTouch = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customViewRes = layoutResource;
            viewInflateListener = listener;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
