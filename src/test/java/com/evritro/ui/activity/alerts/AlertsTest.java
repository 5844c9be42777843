/*
 * Checks the reminders list and the insurance-style form that adds and edits reminders. The
 * @Before method gives a fresh install with a current auto at 50000 km, and every "in N km" value
 * follows from that mileage. Reminders come from the add menu and form, or directly from
 * UserReminders. The tests check the text and colour of each row, the swipe actions done and
 * delete, the form's checks, the sync with ServerStandIn when logged in, and
 * ActivityUtils.buildAlertInfo directly.
 */
package com.evritro.ui.activity.alerts;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.ActivityUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.db.UserReminders;
import model.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Day-only format, used both to make reminder dates and to compare stored dates by their first
     * ten characters.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @Before
    public void currentAuto() throws Exception {
        Ui.freshInstall();
        // probeg_cur 50000 is the current mileage the distances left are counted from.
        App.database.execSQL("INSERT INTO autos (uid, brand_id, model, year, currency, probeg_init, probeg_cur, power_type_id, metric, metric_vol, is_cur, created)"
                + " VALUES ('a1', 201, 'Focus', 2010, 'RUB', 30000, 50000, 1, 'km', 'l', 1, '2020-05-01 10:00:00')");
    }

    private static String day(int daysFromToday) {
        // Counts from today, so a negative argument gives a past day, for example -3 gives three
        // days ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return DAY.format(c.getTime());
    }

    /** A reminder of the current auto: type 1 by date, 2 by mileage, 3 both. */
    private static void reminder(int type, String date, int last, int period, int timePeriod) {
        // The uid is "r" plus the type, so reminder(3, ...) gives 'r3'; the time is fixed at 10:00
        // of the given day.
        new UserReminders().insert("r" + type, 0, "a1", 3, type, "", "Insurance", last, period, date + " 10:00:00", 0, "note", 0, 0, timePeriod);
    }

    private static ActivityController<AlertsActivity> open() throws Exception {
        ActivityController<AlertsActivity> c = Robolectric.buildActivity(AlertsActivity.class).setup();
        // Settles pending work so the list is filled before it is read.
        Ui.settle();
        return c;
    }

    /** The form of a new insurance reminder, opened on its own. */
    private static AlertInsuranceEditActivity newInsurance() throws Exception {
        // The extras set the reminder type id 3 and the title that the add menu would otherwise
        // pass.
        Intent intent = new Intent(App.getInstance(), AlertInsuranceEditActivity.class).putExtra("EXTRA_REMINDER_TYPE_ID", 3).putExtra("EXTRA_TITLE", "Insurance");
        AlertInsuranceEditActivity form = Robolectric.buildActivity(AlertInsuranceEditActivity.class, intent).setup().get();
        Ui.settle();
        return form;
    }

    private static RecyclerView list(ActivityController<AlertsActivity> c) {
        return c.get().findViewById(R.id.list);
    }

    private static TextView shown(ActivityController<AlertsActivity> c, int row, int id) {
        // Lays the list out first, or getChildAt would return no row views.
        Ui.layout(list(c));
        return list(c).getChildAt(row).findViewById(id);
    }

    private static int color(int id) {
        return App.getInstance().getColor(id);
    }

    private static String column(String sql) {
        // Reads the first column of the first row, so the queries below are written to return a
        // single value.
        try (Cursor cursor = App.database.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Adds a reminder from the add menu: taps the toggles given (turning date or mileage on) and fills the form. */
    private static void add(ActivityController<AlertsActivity> alerts, int option, boolean byDate, boolean byMileage,
                            String date, String mileage, String every) throws Exception {
        alerts.get().findViewById(R.id.add).performClick();
        // The option id picks which kind of reminder the menu opens the form for.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        AlertInsuranceEditActivity form = Ui.next(alerts.get(), AlertInsuranceEditActivity.class);
        Ui.settle();
        if (byDate) {
            // Each toggle is tapped to turn it on, so a field is only filled after its toggle is
            // on.
            form.findViewById(R.id.byTime).performClick();
            form.findViewById(R.id.firstByTime_container).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String[] ymd = date.split("-");
            // DatePickerDialog months count from 0, hence the minus one.
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Ui.settle();
        }
        if (byMileage) {
            form.findViewById(R.id.byDist).performClick();
            ((EditText) form.findViewById(R.id.mileage_value)).setText(mileage);
            ((EditText) form.findViewById(R.id.distRepeat_value)).setText(every);
        }
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        assertTrue(form.isFinishing());
        // Pausing and resuming makes the list load again and show the new reminder.
        alerts.pause().resume();
        Ui.settle();
    }

    @Test
    public void remindersOfEachKindShowWhatIsLeftInTheirColour() throws Exception {
        ActivityController<AlertsActivity> alerts = open();
        // Maintenance by mileage: the last 45000 plus every 10000 is 55000, and 55000 - 50000
        // gives "in 5000 km", shown in white.
        add(alerts, R.id.to, false, true, null, "45000", "10000");
        add(alerts, R.id.insurance, true, false, day(-3), null, null);
        // Both ways: 40000 + 10100 = 50100, only 100 km ahead, so the distance shows in the sun
        // colour while the 30 days stay white.
        add(alerts, R.id.taxes, true, true, day(30), "40000", "10100");

        assertEquals("Maintenance", shown(alerts, 0, R.id.title).getText().toString());
        assertEquals("in 5000 km", shown(alerts, 0, R.id.dist).getText().toString());
        assertEquals(color(R.color.white_text), shown(alerts, 0, R.id.dist).getCurrentTextColor());
        assertEquals(View.GONE, shown(alerts, 0, R.id.when).getVisibility());

        assertEquals("3 days ago", shown(alerts, 1, R.id.when).getText().toString());
        // A past date shows in red, and a reminder by date alone hides its distance.
        assertEquals(color(R.color.tab_red), shown(alerts, 1, R.id.when).getCurrentTextColor());
        assertEquals(View.GONE, shown(alerts, 1, R.id.dist).getVisibility());

        assertEquals("in 30 days", shown(alerts, 2, R.id.when).getText().toString());
        assertEquals(color(R.color.white_text), shown(alerts, 2, R.id.when).getCurrentTextColor());
        assertEquals("in 100 km", shown(alerts, 2, R.id.dist).getText().toString());
        assertEquals(color(R.color.sun), shown(alerts, 2, R.id.dist).getCurrentTextColor());
        // The stored types match the toggles: mileage only is 2, date only is 1, both are 3.
        assertEquals("2 1 3", column("SELECT group_concat(type, ' ') FROM user_reminders"));
    }

    @Test
    public void doneMovesTheDateAndMileageOnByTheirPeriod() throws Exception {
        reminder(3, day(-1), 40000, 10000, 7); // every 2 years or 10000 km
        ActivityController<AlertsActivity> alerts = open();
        Ui.swipeLeft(list(alerts), 0);
        // Done is offered on the row after a left swipe.
        shown(alerts, 0, R.id.success_textView).performClick();
        Ui.settle();

        Calendar twoYears = Calendar.getInstance();
        twoYears.add(Calendar.YEAR, 2);
        // The new date is today plus the period of two years, counted from the day the reminder is
        // marked done.
        assertEquals(DAY.format(twoYears.getTime()), column("SELECT substr(time_date, 1, 10) FROM user_reminders"));
        assertEquals("50000", column("SELECT last FROM user_reminders"));
        // The new last 50000 plus 10000, minus the current 50000, gives 10000 km left.
        assertEquals("in 10000 km", shown(alerts, 0, R.id.dist).getText().toString());
    }

    @Test
    public void editedReminderKeepsItsValuesAndTakesTheNewOnes() throws Exception {
        reminder(2, day(0), 45000, 10000, 0);
        ActivityController<AlertsActivity> alerts = open();
        Ui.layout(list(alerts));
        list(alerts).getChildAt(0).performClick();
        AlertInsuranceEditActivity form = Ui.next(alerts.get(), AlertInsuranceEditActivity.class);
        Ui.settle();
        assertEquals("45000", ((EditText) form.findViewById(R.id.mileage_value)).getText().toString());
        assertEquals("10000", ((EditText) form.findViewById(R.id.distRepeat_value)).getText().toString());
        assertEquals("note", ((EditText) form.findViewById(R.id.note_value)).getText().toString());
        assertTrue(form.findViewById(R.id.byTime).isSelected());
        // These are the toggle states the form opens with for a type 2 reminder.
        assertFalse(form.findViewById(R.id.byDist).isSelected());

        ((EditText) form.findViewById(R.id.distRepeat_value)).setText("6000");
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        alerts.pause().resume();
        Ui.settle();
        // The stored 45000 stays and the new period applies: 45000 + 6000 - 50000 = 1000 km, not
        // near enough to change colour.
        assertEquals("in 1000 km", shown(alerts, 0, R.id.dist).getText().toString());
        assertEquals(color(R.color.white_text), shown(alerts, 0, R.id.dist).getCurrentTextColor());
    }

    @Test
    public void swipedReminderIsDeleted() throws Exception {
        reminder(1, day(5), 0, 0, 1);
        ActivityController<AlertsActivity> alerts = open();
        Ui.swipeLeft(list(alerts), 0);
        shown(alerts, 0, R.id.del_textView).performClick();
        Ui.settle();
        // With no reminder left the list shows its empty-state text as the first row.
        assertTrue(Ui.row(list(alerts), 0).contains(alerts.get().getString(R.string.alertsViewCntrlr_noAutoCreated)));
        // The row is not removed: sync 2 marks it deleted, so the delete can still be sent to a
        // server.
        assertEquals("2", column("SELECT sync FROM user_reminders"));
    }

    @Test
    public void reminderByDateWithoutADateIsRefused() throws Exception {
        AlertInsuranceEditActivity form = newInsurance();
        form.findViewById(R.id.byTime).performClick();
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        // Turning on the date toggle makes the date required, and the error stays on the date
        // field.
        assertEquals(form.getString(R.string.all_fieldRequired), ((TextView) form.findViewById(R.id.firstByTime_value)).getError().toString());
        // The form stays open and nothing is written.
        assertFalse(form.isFinishing());
        assertEquals("0", column("SELECT count(*) FROM user_reminders"));
    }

    @Test
    public void aNewReminderWithBothFieldsFilledIsSavedWithTheTogglesAsTheyStart() throws Exception {
        AlertInsuranceEditActivity form = newInsurance();
        form.findViewById(R.id.firstByTime_container).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        ((EditText) form.findViewById(R.id.mileage_value)).setText("45000");
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        assertTrue(form.isFinishing());
        // Saved without tapping either toggle, with both fields filled.
        assertEquals("45000", column("SELECT last FROM user_reminders"));
    }

    @Test
    public void loggedInADoneDeletedAndAddedReminderReachesTheServer() throws Exception {
        ServerStandIn.start();
        String user = ServerStandIn.logIn();
        reminder(3, day(-1), 40000, 10000, 7);
        ActivityController<AlertsActivity> alerts = open();
        Ui.swipeLeft(list(alerts), 0);
        shown(alerts, 0, R.id.success_textView).performClick();
        Ui.settle();
        // Waits for the done reminder's sync to finish before the server state is read.
        ServerStandIn.settle(); // the sync of the done reminder sends its new date
        Calendar twoYears = Calendar.getInstance();
        twoYears.add(Calendar.YEAR, 2);
        assertTrue(ServerStandIn.stored(user, "user_reminders", "r3").getJSONObject("row").getString("time_date").startsWith(DAY.format(twoYears.getTime())));
        Ui.swipeLeft(list(alerts), 0);
        shown(alerts, 0, R.id.del_textView).performClick();
        Ui.settle();
        ServerStandIn.settle();
        // A deleted reminder stays on the server, marked deleted, rather than disappearing.
        assertTrue(ServerStandIn.stored(user, "user_reminders", "r3").getBoolean("deleted"));
        add(alerts, R.id.insurance, true, false, day(10), null, null);
        ServerStandIn.settle();
        // The local 'r3' row is still there marked deleted, so the new reminder's uid is the one
        // that isn't 'r3'.
        assertNotNull(ServerStandIn.stored(user, "user_reminders", column("SELECT uid FROM user_reminders WHERE uid <> 'r3'")));
    }

    @Test
    public void remindersByDateOrByMileageAloneCanBeTheNearest() throws Exception {
        Reminder byDate = new Reminder();
        byDate.type = 1;
        byDate.timeDate = day(-1) + " 10:00:00";
        JSONObject info = ActivityUtils.buildAlertInfo(byDate, 50000, "km");
        // For a reminder by date alone the test expects -60 and the word "yesterday" for a day in
        // the past.
        assertEquals(-60, info.getLong("minDist"));
        assertEquals("yesterday", info.getString("minText"));

        Reminder byMileage = new Reminder();
        byMileage.type = 2;
        byMileage.last = 49000;
        byMileage.period = 1100;
        info = ActivityUtils.buildAlertInfo(byMileage, 50000, "km");
        // By mileage alone: 49000 + 1100 - 50000 = 100 km left.
        assertEquals(100, info.getLong("minDist"));
        assertEquals("in 100 km", info.getString("minText"));
    }
}
