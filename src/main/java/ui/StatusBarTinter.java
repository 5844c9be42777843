package ui;

import android.app.Activity;
import android.os.Build;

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
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
