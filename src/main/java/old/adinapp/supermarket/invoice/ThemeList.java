/*
 * Builds a new list of three invoice themes on every call, and each theme's `id` equals its
 * position in the list. Theme 0 gets only a drawable and a name, so both of its colours stay 0.
 * Themes 1 and 2 also take a primary and a secondary colour from colour resources.
 */
package old.adinapp.supermarket.invoice;

import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.main.BaseActivity;

public class ThemeList
{
    /**
     * `drawableRes` is a drawable resource id, while `primaryColor` and `secondaryColor` hold
     * resolved colour values rather than resource ids.
     */
    static class Theme
    {
        int id = 0, drawableRes = 0, primaryColor = 0, secondaryColor = 0;
        String name = "";
    }

    public static ArrayList<Theme> getThemes()
    {
        ArrayList<Theme> themes = new ArrayList<>();
        Theme theme = new Theme();
        theme.id = 0;
        theme.drawableRes = R.drawable.theme_0;
        theme.name = G.getAppContext().getString(R.string.def_theme);
        themes.add(theme);
        theme = new Theme();
        theme.id = 1;
        theme.drawableRes = R.drawable.theme_1;
        theme.name = "";
        // The colours are read through BaseActivity.currentActivity while the names come from
        // G.getAppContext(), so both must be available.
        theme.primaryColor = ContextCompat.getColor(BaseActivity.currentActivity, R.color.theme1_1);
        theme.secondaryColor = ContextCompat.getColor(BaseActivity.currentActivity, R.color.theme1_2);
        theme.name = G.getAppContext().getString(R.string.first_theme);
        themes.add(theme);
        theme = new Theme();
        theme.id = 2;
        theme.drawableRes = R.drawable.theme_2;
        theme.name = "";
        theme.primaryColor = ContextCompat.getColor(BaseActivity.currentActivity, R.color.theme2_1);
        theme.secondaryColor = ContextCompat.getColor(BaseActivity.currentActivity, R.color.theme2_2);
        theme.name = G.getAppContext().getString(R.string.second_theme);
        themes.add(theme);
        return themes;
    }
}
