/*
 * Sets one of four bundled OpenSans typefaces on a view. Each font file is loaded from the app
 * assets on first use and then kept in a static map keyed by file name, so later calls reuse the
 * same Typeface.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Hashtable;

public class FontHelper {



    public static void setBoldFont(View textView) {
        applyFont(textView, "OpenSans-Bold.ttf");
    }

    public static void setLightFont(View textView) {
        applyFont(textView, "OpenSans-Light.ttf");
    }

    public static void setRegularFont(View textView) {
        applyFont(textView, "OpenSans-Regular.ttf");
    }

    public static void setSemiboldFont(View textView) {
        applyFont(textView, "OpenSans-Semibold.ttf");
    }

    private static void applyFont(View tv, String fontFileName) {

        if (tv instanceof SwitchCompat) {
            SwitchCompat sc = (SwitchCompat) tv;

            sc.setTypeface(TypefaceCache.getTypeface(tv.getContext(), fontFileName));

        } else {
            // Any view that is not a SwitchCompat must be a TextView, or this cast throws
            // ClassCastException.
            TextView tv1 = (TextView) tv;

            tv1.setTypeface(TypefaceCache.getTypeface(tv1.getContext(), fontFileName));
        }
    }

    private static class TypefaceCache {
        /**
         * Hashtable is synchronized, so lookups from several threads do not corrupt the map.
         */
        private static Hashtable<String, Typeface> cache = new Hashtable<>();

        static Typeface getTypeface(Context ctx, String fontFileName) {
            Typeface tempTypeface = cache.get(fontFileName);
            // A failed load returns null and is not cached, so the next call for that file tries
            // the assets again.
            if (tempTypeface == null) {
                try {
                    AssetManager assets = ctx.getAssets();

                    tempTypeface = Typeface.createFromAsset(assets, fontFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                cache.put(fontFileName, tempTypeface);
            }
            return tempTypeface;
        }
    }

}
