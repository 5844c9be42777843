package p7.d_2;

import android.graphics.Typeface;

/**
 * Stand-in for the toast-styling library's configuration (not served): App sets its colours,
 * typeface and text size once at start. No toast of that library is shown, so nothing reads them.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 b() {
        return instance;
    }

    public a_2 c(int color) {
        return this;
    }

    public a_2 d(int color) {
        return this;
    }

    public a_2 e(int color) {
        return this;
    }

    public a_2 i(int color) {
        return this;
    }

    public a_2 f(int color) {
        return this;
    }

    public a_2 h(Typeface typeface) {
        return this;
    }

    public a_2 g(int size) {
        return this;
    }

    public void a() {
    }
}
