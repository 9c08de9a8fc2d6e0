package beltenor.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical section whose first child is its header: a tap on the header opens or closes the
 * other children. It starts closed.
 */
public class CustomExpandableLayout extends LinearLayout {
    boolean expanded = false;

    public CustomExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CustomExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0)
            getChildAt(0).setOnClickListener(this::toggle);
        applyState();
    }

    private void toggle(View header) {
        expanded = !expanded;
        applyState();
    }

    public void collapse() {
        expanded = false;
        applyState();
    }

    private void applyState() {
        for (int i = 1; i < getChildCount(); i++)
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
    }
}
