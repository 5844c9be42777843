/*
 * Drives the expense form for washes, trips, finance, service and other expenses, then reads the
 * saved expenses back from the expense list. Each test starts from Forms.setUp and opens a
 * FormCommonActivity through form() the way the main screen's buttons do. It fills the form with
 * record(), which asserts the form is finishing, and then opens ExpensesActivity to compare its
 * rows, icons or toasts. Each list is opened only after its forms are saved, so it reads the rows
 * just written. The logged-in test also lets ServerStandIn settle and then checks the synced
 * record and its deleted flag.
 */
package com.evritro.ui.activity.expenses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.expenses.form.FormCommonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Washes, trips, service, finance and other expenses: recorded, listed, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class OtherExpensesTest {
    /**
     * Runs before every test, so each one starts from whatever state Forms.setUp prepares and not
     * from the rows an earlier test saved.
     */
    @Before
    public void setUp() throws Exception {
        Forms.setUp();
    }

    /** Opens the form as the main screen's buttons do. */
    static FormCommonActivity form(String type, String subType, String subtitle, int background) throws Exception {
        // A plain Activity, built and set up by Robolectric, is the caller. The title is fixed
        // because no test here reads it, while type, subType, subtitle and background change with
        // each kind of expense.
        FormCommonActivity.startForCreate(Robolectric.buildActivity(Activity.class).setup().get(), type, subType, "title", subtitle, background);
        // The form is launched through an intent, so Forms.started is what returns the running
        // FormCommonActivity for the test to drive.
        return Forms.started(FormCommonActivity.class);
    }

    /**
     * Fills the date, sum and note on an open form and saves it. The finishing check confirms the
     * save was accepted, since a refused save, as in anEmptySumIsRefused, leaves the form open.
     */
    private static void record(FormCommonActivity form, int day, String sum, String note) throws Exception {
        Forms.date(form, 2024, 2, day);
        Forms.type(form, R.id.price_value, sum);
        Forms.type(form, R.id.note_value, note);
        Forms.save(form);
        assertTrue(form.isFinishing());
    }

    private static void tapItem(FormCommonActivity form, int index) {
        ((ViewGroup) form.findViewById(R.id.items_list_container)).getChildAt(index).performClick();
    }

    private static int icon(View row, int index) {
        ImageView icon = (ImageView) ((ViewGroup) row.findViewById(R.id.icons_container)).getChildAt(index);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordAWashATripAFinanceAndAnOtherExpense() throws Exception {
        // Each record gets its own day so the newest-first list has a fixed order, with day 4 on
        // top down to day 1. The wash passes null for subtype and subtitle, and the other expense
        // passes 0 as its background.
        record(form("wash", null, null, R.drawable.bg_wash), 1, "300", "Foam");
        record(form("trip", "1", "Parking", R.drawable.bg_trip), 2, "150", "Airport");
        record(form("finance", "2", "Tax", R.drawable.bg_finance), 3, "2000", "Year");
        record(form("other", "7", "Accessories", 0), 4, "500", "Mats");

        ExpensesActivity list = Forms.list(new Intent());
        // Rows are titled by subtitle, and the wash, which has none, shows "Wash". None of these
        // forms types a mileage, so every row shows the same 1000 km. The total adds the four
        // sums: 500 + 2000 + 150 + 300 = 2950.
        assertEquals("Mar 2024|\nAccessories|04 Mar 2024|500 руб|1000 km|\nTax|03 Mar 2024|2,000 руб|1000 km|\n"
                + "Parking|02 Mar 2024|150 руб|1000 km|\nWash|01 Mar 2024|300 руб|1000 km|\nTotal: 2,950 руб|\n", Forms.rows(list));
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(2).findViewById(R.id.ivComment).performClick();
        // The tap above was on child 2, and child 0 is the month header, so it hit the Tax row;
        // its comment icon toasts that row's note.
        assertEquals("Year", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordServiceWorksWithAnItemOfYourOwnAndServiceParts() throws Exception {
        FormCommonActivity works = form("service", "2", "Repair", R.drawable.bg_service);
        // The Repair list opens with five rows, and the last of them, index 4, is the row used
        // below to add a work of one's own.
        assertEquals(5, ((ViewGroup) works.findViewById(R.id.items_list_container)).getChildCount());
        tapItem(works, 0); // oil change
        tapItem(works, 4); // add a work
        // The add dialog takes the name in its text field, and its save button adds the item to
        // the form's list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit)).setText("Wipers");
        dialog.findViewById(R.id.save_btn).performClick();
        Ui.settle();
        // The new item takes index 4, in front of the add row, which is why the other test then
        // counts six rows.
        assertEquals("Wipers", ((android.widget.TextView) ((ViewGroup) works.findViewById(R.id.items_list_container)).getChildAt(4).findViewById(R.id.text_textView)).getText().toString());
        record(works, 5, "4000", "Wipers too");

        FormCommonActivity parts = form("service", "4", "Spare parts", R.drawable.bg_service);
        tapItem(parts, 1); // filter
        record(parts, 6, "700", "Filter");

        // Child 0 is the month header. The spare parts, saved on day 6, are newest, so row 1 shows
        // the filter icon. Row 2, the repair, shows the oil icon first and i50_other for the own
        // Wipers item second.
        RecyclerView rows = Forms.list(new Intent()).findViewById(R.id.list);
        Ui.layout(rows);
        assertEquals(R.drawable.i50_filter, icon(rows.getChildAt(1), 0));
        assertEquals(R.drawable.i50_oil, icon(rows.getChildAt(2), 0));
        assertEquals(R.drawable.i50_other, icon(rows.getChildAt(2), 1));
    }

    @Test
    public void editAndDeleteAnExpenseLoggedIn() throws Exception {
        // Logging in makes the save send the expense to the server as well, and user names the
        // account whose stored records are read below.
        String user = ServerStandIn.logIn();
        FormCommonActivity wash = form("wash", null, null, R.drawable.bg_wash);
        // A mileage of 1100 is above the 1000 the other rows show, so the edited row further down
        // is expected to keep showing 1100 km.
        Forms.type(wash, R.id.mileage_value, "1100");
        record(wash, 1, "300", "Foam");
        assertEquals(1100, Forms.mileage()); // the auto's current mileage follows the wash
        // Forms.uid finds the wash's uid so the same record can be looked up on the server now and
        // again after the delete.
        String uid = Forms.uid("wash");
        ServerStandIn.settle();
        assertNotNull(ServerStandIn.stored(user, "expenses", uid)); // sent by the save's own sync
        ExpensesActivity list = Forms.list(new Intent());
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(1).performClick();
        // The tap above hit child 1, the only expense under the month header, and opened it in the
        // form for editing.
        FormCommonActivity edit = Forms.started(FormCommonActivity.class);
        // The sum comes back as a double, so it reads "300.0" and not the "300" that was typed.
        assertEquals("300.0", Forms.text(edit, R.id.price_value));
        assertEquals("Foam", Forms.text(edit, R.id.note_value));
        Forms.type(edit, R.id.price_value, "350");
        Forms.save(edit);
        // A new list is opened to see the edit; the row shows the new sum and keeps its 1100 km.
        list = Forms.list(new Intent());
        assertEquals("Mar 2024|\nWash|01 Mar 2024|350 руб|1100 km|\n", Forms.rows(list));

        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(1).performClick();
        edit = Forms.started(FormCommonActivity.class);
        // Deleting asks for confirmation first, and only the dialog's yes button goes on with it.
        edit.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        ServerStandIn.settle();
        // After the delete the server still holds the record, now with deleted set, while the
        // local list below falls back to its empty text.
        assertTrue(ServerStandIn.stored(user, "expenses", uid).getBoolean("deleted"));
        assertEquals("No expenses yet|\n", Forms.rows(Forms.list(new Intent())));
    }

    @Test
    public void anOtherExpenseWithoutSubtypeOrDateOpensForEdit() throws Exception {
        // The row is written straight into the database with NULL subtype and NULL date, which the
        // form itself never saves, to check that the edit form copes with both missing; total 500
        // reads back as 500.0.
        App.database.execSQL("INSERT INTO expenses (uid, auto_id, type, subtype, date, total, probeg) VALUES ('o1', 'a1', 'other', NULL, NULL, 500, 1000)");
        FormCommonActivity.startForEdit(Robolectric.buildActivity(Activity.class).setup().get(), "o1");
        FormCommonActivity edit = Forms.started(FormCommonActivity.class);
        assertEquals("500.0", Forms.text(edit, R.id.price_value));
    }

    @Test
    public void anEmptySumIsRefused() throws Exception {
        FormCommonActivity form = form("wash", null, null, R.drawable.bg_wash);
        // Saving with no sum typed is refused: the form stays open, the price container is
        // activated and the field shows its error text.
        Forms.save(form);
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.price_container).isActivated());
        assertEquals("Fill in this field", ((EditText) form.findViewById(R.id.price_value)).getError().toString());
    }

    @Test
    public void anItemOfYourOwnDeletedWhileLoggedInIsGone() throws Exception {
        App.getSettings().putLong("USER_ID", 5); // kept for the sync, marked deleted
        // Setting USER_ID to 5 puts this test in the logged-in case the test is named for.
        FormCommonActivity works = form("service", "2", "Repair", R.drawable.bg_service);
        tapItem(works, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit)).setText("Wipers");
        dialog.findViewById(R.id.save_btn).performClick();
        Ui.settle();
        ViewGroup items = works.findViewById(R.id.items_list_container);
        // The five starting rows plus Wipers make six, with Wipers at index 4, so its delete icon
        // is the one tapped.
        assertEquals(6, items.getChildCount());
        items.getChildAt(4).findViewById(R.id.delete_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        // After the confirmation the count is back to five, so the item kept for the sync is no
        // longer listed on the form.
        assertEquals(5, items.getChildCount());
    }
}
