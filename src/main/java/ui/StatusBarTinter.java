/*
 * setTintEnabled(true) writes the last colour given to setTintColor, or 0 if none was given, to
 * the activity's status bar; false changes nothing.
 */
package ui;

import android.app.Activity;

/** Colours the status bar of an activity once enabled. */
public class StatusBarTinter {
    private final Activity activity;
    private int color;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }

    public void setTintColor(int color) {
        this.color = color;
    }

    public void setTintEnabled(boolean enabled) {
        if (enabled) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
