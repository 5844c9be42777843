package com.evritro.ui.activity.expenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.db.AppDatabase;
import app.db.AutoDao;

import static org.robolectric.Shadows.shadowOf;

/** What the expense tests share: a current auto, typing, the date dialog, the list's rows. */
final class Forms {
    /** The server stand-in, and a current auto "a1" at 1000 km paid in RUB, with mileage shown in lists. */
    static void setUp() throws Exception {
        ServerStandIn.start();
        new AutoDao().insertAuto(-1, "a1", 1, 1, "Focus", 2015, "red", "RUB", 1000, 1000, 1, 2, "km", "l", "", "", "", 1, "", 0);
        AppDatabase.getInstance().clearCache();
        App.getSettings().putBoolean("SHOW_MILLAGE", true);
    }

    /** The current mileage of the auto "a1". */
    static long mileage() {
        return DatabaseUtils.longForQuery(App.database, "SELECT probeg_cur FROM autos WHERE uid = 'a1'", null);
    }

    /** The uid of the expense of this type. */
    static String uid(String type) {
        return DatabaseUtils.stringForQuery(App.database, "SELECT uid FROM expenses WHERE type = ?", new String[]{type});
    }

    /** The screen the app was asked to start last, created and shown. */
    static <T extends Activity> T started(Class<T> type) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Ui.settle();
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the date row and picks the day in the date dialog. */
    static void date(Activity activity, int year, int month, int day) throws Exception {
        activity.findViewById(R.id.date_container).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
    }

    static void save(Activity activity) throws Exception {
        activity.findViewById(R.id.save).performClick();
        Ui.settle();
    }

    /** Opens the stored expense of this type in the form, turns the screen and saves it again. */
    static void saveAfterARotation(Class<? extends Activity> form, String type) throws Exception {
        ActivityController<? extends Activity> edit = Robolectric.buildActivity(form, new Intent().putExtra("EXTRA_ID", uid(type))).setup();
        Ui.settle();
        edit.recreate();
        Ui.settle();
        save(edit.get());
    }

    /** The expense list of the current auto, opened as the app opens it. */
    static ExpensesActivity list(Intent intent) throws Exception {
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class, intent).setup().get();
        Ui.settle();
        return list;
    }

    /** Every row of the list, one per line. */
    static String rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.list);
        Ui.layout(view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.append(Ui.row(view, i)).append('\n');
        }
        return rows.toString();
    }
}
