package dialog;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/** Shows the date picker on a date; the listener gets the month 0-based, as Calendar has it. */
public class DatePickerHelper {
    public static void showDatePicker(Activity activity, Calendar date, DatePickerDialog.OnDateSetListener listener) {
        showDatePicker(activity, 0, date, listener);
    }

    /** In the dialog theme given (a category's colour); 0 keeps the default one. */
    public static void showDatePicker(Activity activity, int themeRes, Calendar date, DatePickerDialog.OnDateSetListener listener) {
        new DatePickerDialog(activity, themeRes, listener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Opens on the given day, with the days before minMillis and after maxMillis not offered (0 = no bound). */
    public static void showDatePicker(Activity activity, Calendar initial, DatePickerDialog.OnDateSetListener listener,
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
    }
}
