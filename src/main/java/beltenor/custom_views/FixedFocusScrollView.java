package beltenor.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that does not jump when a field inside it takes focus; the screen scrolls it
 * itself (fullScroll) when it adds a row.
 */
public class FixedFocusScrollView extends ScrollView {

    public FixedFocusScrollView(Context context) {
        super(context);
    }

    public FixedFocusScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }
}
