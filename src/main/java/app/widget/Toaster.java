package app.widget;

import android.content.Context;
import android.widget.Toast;

/** The app's toast: duration 1 is long, 0 short. */
public class Toaster {
    public static Toast makeText(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
