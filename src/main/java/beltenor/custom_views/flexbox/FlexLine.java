package beltenor.custom_views.flexbox;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A class, which represents a line of item views in the flex container.
 */

public class FlexLine {

    /**
     * Main size (length) of the item views that are placed in the flex line.
     */
    int mainSize;

    /**
     * Cross size (width) of this flex line.
     */
    int crossSize;

    /**
     * The part of the cross size that is not taken by the item views themselves.
     */
    int crossPadding;

    /**
     * Indices of the views placed in this line.
     */
    List<Integer> indices = new ArrayList<>();

    int start;

    int end;

    /**
     * Bounds start as an empty, inverted range so the first updateBounds call replaces them with
     * the view's edges through min and max.
     */
    int left = Integer.MAX_VALUE;

    int top = Integer.MAX_VALUE;

    int right = Integer.MIN_VALUE;

    int bottom = Integer.MIN_VALUE;

    float totalFlexGrow;

    float totalFlexShrink;

    int mainSize2;

    int largestViewMainSize;

    int largestAlignmentMainSize;

    int itemCount;

    FlexLine() {
    }

    /**
     * @return main size (length) of this flex line.
     */
    public int getMainSize() {
        return mainSize;
    }

    /**
     * @return cross size (width) of this flex line.
     */
    public int getCrossSize() {
        return crossSize;
    }

    /**
     * @return cross size (width) of this flex line without the cross padding.
     */
    public int getInnerCrossSize() {
        // Cross size left for the items after the unused cross padding is taken away. For example,
        // 100 with padding 12 gives 88.
        return crossSize - crossPadding;
    }

    /**
     * Grows the bounds of this line to include the view, its margins and the given decorations.
     */
    void updateBounds(View view, int leftDecoration, int topDecoration, int rightDecoration,
                      int bottomDecoration) {
        // Throws ClassCastException unless the view's layout params implement FlexItem.
        FlexItem flexItem = (FlexItem) view.getLayoutParams();
        // Margins and decorations widen the box outward, so the line's bounds include the space
        // around each view and not only the view itself.
        left = Math.min(left, view.getLeft() - flexItem.getMarginLeft() - leftDecoration);
        top = Math.min(top, view.getTop() - flexItem.getMarginTop() - topDecoration);
        right = Math.max(right, view.getRight() + flexItem.getMarginRight() + rightDecoration);
        bottom = Math.max(bottom, view.getBottom() + flexItem.getMarginBottom() + bottomDecoration);
    }
}
