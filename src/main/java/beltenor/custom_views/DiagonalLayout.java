package beltenor.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose start edge is cut on a slant, for the coloured band of the modern invoice
 * themes; background and children are clipped to that shape.
 */
public class DiagonalLayout extends FrameLayout {
    private final Path clipPath = new Path();

    public DiagonalLayout(Context context) {
        super(context);
    }

    public DiagonalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the slant is as wide as half the height
        float slant = h / 2f;
        clipPath.reset();
        clipPath.moveTo(slant, 0);
        clipPath.lineTo(w, 0);
        clipPath.lineTo(w, h);
        clipPath.lineTo(0, h);
        clipPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
