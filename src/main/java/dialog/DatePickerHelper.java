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
        DatePickerDialog dialog = new DatePickerDialog(activity, listener,
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        return dialog;
    }

    /** Opens on the given day, with the days before minMillis and after maxMillis not offered (0 = no bound). */
    public static DatePickerDialog showDatePicker(Activity activity, Calendar initial, DatePickerDialog.OnDateSetListener listener,
            long minMillis, long maxMillis) {
        DatePickerDialog dialog = new DatePickerDialog(activity, listener,
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        if (minMillis > 0) {
            dialog.getDatePicker().setMinDate(minMillis);
        }
        if (maxMillis > 0) {
            dialog.getDatePicker().setMaxDate(maxMillis);
        }
        dialog.show();
        return dialog;
    }
}
