/*
 * Reads control colors from the current theme, using the platform attributes on Lollipop and later
 * and the ThemeAttrs ids before that, and returns the caller's default when the attribute cannot
 * be resolved. It also converts dp to pixels and reads a TypedArray entry's value type on any API
 * level.
 */
package app.ui.style;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import app.ui.res.ThemeAttrs;

/**
 * Internal class used to provide a set of consistent theming information.
 */
public class ThemeUtils {

    /**
     * Created on first use and then reused by every resolveThemeColor call, so all lookups share
     * this one object.
     */
    private static TypedValue tempValue;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlActivatedColor(final Context context, final int defValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resolveThemeColor(context, android.R.attr.colorControlActivated, defValue);
        } else {
            return resolveThemeColor(context, ThemeAttrs.colorControlActivated, defValue);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlHighlightColor(final Context context, final int defValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resolveThemeColor(context, android.R.attr.colorControlHighlight, defValue);
        } else {
            return resolveThemeColor(context, ThemeAttrs.colorControlHighlight, defValue);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlNormalColor(final Context context, final int defValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resolveThemeColor(context, android.R.attr.colorControlNormal, defValue);
        } else {
            return resolveThemeColor(context, ThemeAttrs.colorControlNormal, defValue);
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 10 dp at density
     * 1.5 gives 15.0 + 0.5, which becomes 15.
     */
    public static int dpToPx(final Context context, int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    private static int resolveThemeColor(final Context context, final int attrId, final int defValue) {
        if (tempValue == null) {
            tempValue = new TypedValue();
        }

        try {
            final Resources.Theme theme = context.getTheme();
            // The true argument resolves references to their final value. Integer types, color
            // ints included, are returned directly, and a string type is treated as a resource id
            // passed to getColor.
            if (theme != null && theme.resolveAttribute(attrId, tempValue, true)) {
                final int type = tempValue.type;
                if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT) {
                    return tempValue.data;
                } else if (type == TypedValue.TYPE_STRING) {
                    //noinspection deprecation
                    return context.getResources().getColor(tempValue.resourceId);
                }
            }
        } catch (Exception ignored) {
        }

        // Reached for any other type, an unresolved attribute, a null theme or a thrown exception.
        return defValue;
    }

    public static int getAttrType(final TypedArray arr, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection NewApi
            return arr.getType(id);
        }

        // Before Lollipop the type comes from peekValue, and a missing entry gives 0,
        // TypedValue.TYPE_NULL.
        final TypedValue value = arr.peekValue(id);
        return value == null ? 0 : value.type;
    }

}
