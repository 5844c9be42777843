package dialog;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/**
 * Opens the date picker on the given day; the listener gets the chosen year, 0-based month and
 * day.
 */
public class DatePickerHelper {

    public static DatePickerDialog show(Activity activity, Calendar initial, DatePickerDialog.OnDateSetListener listener) {
        return show(activity, 0, initial, listener);
    }

    /** In the dialog theme given (a category's colour); 0 keeps the default one. */
    public static DatePickerDialog show(Activity activity, int themeRes, Calendar initial, DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialog dialog = new DatePickerDialog(activity, themeRes, listener,
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        return dialog;
    }
}
