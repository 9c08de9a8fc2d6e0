package widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical list whose rows can be dragged into a new order by a handle view. While a row is
 * dragged the surrounding ScrollView is kept from scrolling.
 */
public class BaseTouchView extends LinearLayout {
    private ScrollView containerScrollView;
    private View draggedView;

    public BaseTouchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.containerScrollView = scrollView;
    }

    /**
     * Pressing handle starts dragging child, which must already be a row of this list.
     */
    public void setViewDraggable(View child, View handle) {
        handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                draggedView = child;
                if (containerScrollView != null)
                    containerScrollView.requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggedView != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (draggedView == null)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDraggedViewTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedView = null;
                if (containerScrollView != null)
                    containerScrollView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    // swaps the dragged row with a neighbour once the finger passes that neighbour's middle
    private void moveDraggedViewTo(float y) {
        int index = indexOfChild(draggedView);
        if (index < 0)
            return;
        if (index > 0) {
            View above = getChildAt(index - 1);
            if (y < above.getTop() + above.getHeight() / 2f) {
                removeViewAt(index);
                addView(draggedView, index - 1);
                return;
            }
        }
        if (index < getChildCount() - 1) {
            View below = getChildAt(index + 1);
            if (y > below.getTop() + below.getHeight() / 2f) {
                removeViewAt(index);
                addView(draggedView, index + 1);
            }
        }
    }
}
