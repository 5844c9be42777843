package p7.d_2;

import android.graphics.Typeface;

/**
 * Stand-in for the toast-styling library's configuration (not served): App sets its colours,
 * typeface and text size once at start. It keeps them; no toast of that library is shown.
 */
public class a_2 {
    private static final a_2 instance = new a_2();
    int errorColor, infoColor, successColor, warningColor, textColor, textSize;
    Typeface typeface;

    public static a_2 b() {
        return instance;
    }

    public a_2 c(int color) {
        errorColor = color;
        return this;
    }

    public a_2 d(int color) {
        infoColor = color;
        return this;
    }

    public a_2 e(int color) {
        successColor = color;
        return this;
    }

    public a_2 i(int color) {
        warningColor = color;
        return this;
    }

    public a_2 f(int color) {
        textColor = color;
        return this;
    }

    public a_2 h(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public a_2 g(int size) {
        textSize = size;
        return this;
    }

    public void a() {
    }
}
