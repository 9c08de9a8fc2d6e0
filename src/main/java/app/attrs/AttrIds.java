package app.attrs;

import ir.adinapp.supermarket.old.R;

/**
 * Attribute arrays of the custom views; each view reads its values by index in the array's order.
 */
public final class AttrIds {
    public static final int[] customEditText = R.styleable.MyCustomEditText;
    public static final int[] customTextView = R.styleable.MyCustomTextView;
    public static final int[] dateViewAttrs = R.styleable.MyCustomDateView;
    public static final int[] customFlexView = R.styleable.MyCustomFlexView;
    public static final int[] customSpinner = R.styleable.MyCustomSpinner;
    public static final int[] customTabView = R.styleable.MyCustomTabView;
}
