/*
 * Loads typefaces and caches the ones read from app assets, so each asset string is loaded once
 * after its first successful load.
 */
package app.ui.style;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface loadTypeface(Context context, String typefaceStr, int textStyle) {
        // An asset: string names an asset path after its six-character prefix. The lock keeps the
        // check and the insert together, and a failed load returns Typeface.DEFAULT without
        // caching anything, so it is retried on the next call.
        if (typefaceStr != null && typefaceStr.startsWith("asset:")) {
            synchronized (cache) {
                try {
                    Typeface tf;
                    if (!cache.containsKey(typefaceStr)) {
                        tf = Typeface.createFromAsset(context.getAssets(), typefaceStr.substring(6));
                        cache.put(typefaceStr, tf);
                    } else {
                        tf = cache.get(typefaceStr);
                    }
                    return tf;
                } catch (Exception ex) {
                    return Typeface.DEFAULT;
                }
            }
        }
        // Any other string, null included, goes to Typeface.create as a family name with the given
        // style.
        return Typeface.create(typefaceStr, textStyle);
    }
}
