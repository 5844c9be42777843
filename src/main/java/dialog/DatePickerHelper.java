package dialog;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/** The date dialog of the forms. */
public class DatePickerHelper {
    /** Opens at the calendar's day; a theme of 0 keeps the default dialog theme. */
    public static void showDatePicker(Activity activity, int themeRes, Calendar calendar, DatePickerDialog.OnDateSetListener listener) {
        new DatePickerDialog(activity, themeRes, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
