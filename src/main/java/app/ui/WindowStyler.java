/*
 * One stateless static call per activity; calling it again only sets the same colour.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

/**
 * Gives an activity's status bar the app's dark primary colour.
 */
public class WindowStyler {

    public static void apply(Activity activity) {
        // setStatusBarColor exists only from API 21, so older devices skip it and keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }
}
