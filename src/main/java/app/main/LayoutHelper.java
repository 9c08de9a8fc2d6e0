/*
 * Re-measures a view group and writes the new measured sizes straight into the current bounds of
 * the group and its descendants, without waiting for a layout pass. remeasureGroupWithSpecs
 * measures the group first, then layoutViewTree walks the tree and resizes views, and then
 * requestLayout schedules a normal pass. remeasureGroup is the unforced form with zero specs.
 */
package app.main;

import android.view.View;
import android.view.ViewGroup;

public class LayoutHelper {


    /**
     * Keeps each view's left and top and moves only its right and bottom edges. A dimension
     * changes only when it is wrap_content or forced, and only when its measured value is above
     * zero, so views not yet measured keep their bounds. A GONE view is skipped together with its
     * whole subtree.
     */
    private static void layoutViewTree(View v, boolean forced) {

        if (v.getVisibility() == View.GONE) return;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        boolean isWidthChanged = params.width == ViewGroup.LayoutParams.WRAP_CONTENT || forced;
        boolean isHeightChanged = params.height == ViewGroup.LayoutParams.WRAP_CONTENT || forced;

        if (isWidthChanged || isHeightChanged) {
            int r = v.getRight();
            int b = v.getBottom();
            int l = v.getLeft();
            int t = v.getTop();
            boolean isMeasured = false;

            if (isWidthChanged && v.getMeasuredWidth() > 0) {
                r = l + v.getMeasuredWidth();
                isMeasured = true;
            }

            if (isHeightChanged && v.getMeasuredHeight() > 0) {
                b = t + v.getMeasuredHeight();
                isMeasured = true;
            }

            // layout runs only when an edge moved; for example, left 10 with a measured width of
            // 50 gives a right edge of 60.
            if (isMeasured)
                v.layout(v.getLeft(), v.getTop(), r, b);
        }

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Every child gets the same forced flag.
                layoutViewTree(group.getChildAt(i), forced);
            }
        }
    }

    public static final void remeasureGroup(final ViewGroup group) {
        // A spec of 0 is UNSPECIFIED mode with size 0.
        remeasureGroupWithSpecs(group, false, 0, 0);
    }

    public static void remeasureGroupWithSpecs(final ViewGroup group, boolean forced, int lwidthMeasuredSpec, int lHeightMeasuredSpec) {
        if (group == null) return;

        ViewGroup.LayoutParams params = group.getLayoutParams();
        int widthMeasuredSpec = lwidthMeasuredSpec;
        int heightMeasuredSpec = lHeightMeasuredSpec;

        // a known size that is not wrap_content is measured exactly
        widthMeasuredSpec = params.width == ViewGroup.LayoutParams.WRAP_CONTENT || group.getWidth() <= 0 ? widthMeasuredSpec : View.MeasureSpec.makeMeasureSpec(group.getWidth(), View.MeasureSpec.EXACTLY);
        heightMeasuredSpec = params.height == ViewGroup.LayoutParams.WRAP_CONTENT || group.getHeight() <= 0 ? heightMeasuredSpec : View.MeasureSpec.makeMeasureSpec(group.getHeight(), View.MeasureSpec.EXACTLY);

        // Measuring comes first so that layoutViewTree reads fresh measured sizes. The
        // requestLayout call afterwards may replace the bounds set here.
        group.measure(widthMeasuredSpec, heightMeasuredSpec);
        layoutViewTree(group, forced);
        group.requestLayout();
    }
}
