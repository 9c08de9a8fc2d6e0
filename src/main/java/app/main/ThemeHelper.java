/*
 * Maps the app_theme preference to AppCompat's default night mode: 0 is light, 1 dark, 2 system.
 * With no stored value, isDarkTheme reports false while applyNightMode follows the system. A value
 * outside the three constants leaves the mode unchanged.
 */
package app.main;

import androidx.appcompat.app.AppCompatDelegate;

import old.adinapp.supermarket.G;

public class ThemeHelper {

    public static boolean isDarkTheme(){
        return G.getPrefs().getInt("app_theme",THEME_LIGHT)== THEME_DARK;
    }

    public static final int THEME_DARK = 1;
    public static final int THEME_LIGHT = 0;
    public static final int THEME_AUTO = 2;
    public static void applyNightMode(){
        int mode = G.getPrefs().getInt("app_theme",THEME_AUTO);
        switch (mode){

            case THEME_AUTO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;

            case THEME_DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case THEME_LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }
}
