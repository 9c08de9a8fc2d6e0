package app.ui.res;

import ir.adinapp.supermarket.old.R;

/**
 * The appcompat theme attributes ThemeUtils reads where the framework has no such attribute.
 */
public class ThemeAttrs {
    public static final int colorControlActivated = R.attr.colorControlActivated;
    public static final int colorControlHighlight = R.attr.colorControlHighlight;
    public static final int colorControlNormal = R.attr.colorControlNormal;
}
