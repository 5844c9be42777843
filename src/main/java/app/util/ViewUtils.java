/*
 * Static helpers for views and screens: wiring click listeners, showing and hiding the soft
 * keyboard, toasts, dp conversion, resource lookups by name, and locking phones to portrait.
 * Tablet detection reads a boolean resource once and caches it in a static field for the rest of
 * the process.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evritro.App;
import com.evritro.R;

import app.widget.Toaster;

/**
 * General View utils
 *
 */
public class ViewUtils {

    /**
     * Set click listener to the views
     *
     * @param parent   parent view
     * @param listener processor
     * @param ids      child ids to set
     */
    public static void setClickListeners(View parent, View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            // Every id must exist under parent; otherwise findViewById returns null and
            // setOnClickListener is called on null.
            parent.findViewById(id).setOnClickListener(listener);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden no matter which view in
        // the activity has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Null until the first isTablet call, after which it holds the cached resource value.
     */
    private static Boolean tablet;

    public static void lockPortrait(Activity activity) {
        // Tablets keep free rotation; only non-tablets are forced to portrait.
        if (!isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static boolean isTablet() {
        if (tablet == null) {
            tablet = (App.getInstance().getResources().getBoolean(R.bool.isTablet));
        }

        return tablet;
    }

    public static void showKeyboard(EditText view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shown, not toggled, so an already visible keyboard stays, and on the given field.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void showToastById(Context context, int stringId) {
        showToast(context, context.getString(stringId));
    }

    public static void showToast(Context context, String message) {
        Toaster
                .makeText(context, message, Toast.LENGTH_LONG, false)
                .show();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getDrawableId(Context c, String name) {
        // Returns 0 for an empty name, and getIdentifier also returns 0 when no drawable with that
        // name exists in the app package.
        if (TextUtils.isEmpty(name)) return 0;
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public static int getStatusBarHeight(Context c) {
        int result = 0;
        // Looks up the platform's status_bar_height dimen; the result stays 0 if that resource is
        // not found.
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getStringByName(Context c, String id) {
        int stringId = c.getResources().getIdentifier(id, "string", c.getPackageName());
        // When no string resource matches, the name itself is returned, e.g. "missing_key" gives
        // "missing_key".
        if (stringId == 0) return id;
        return c.getString(stringId);
    }

}
