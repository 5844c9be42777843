package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour resources as colour values. */
public class ColorUtils {
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
