/*
 * Drives PetrolActivity and checks the results through the expense list, the autos and expenses
 * tables, ServerStandIn and toasts. Forms.setUp gives each test a current auto "a1" at 1000 km.
 * Forms.type, Forms.date and Forms.save fill in and submit a form, Forms.started opens the form
 * that a tapped row asks for, and Forms.rows reads the list. The first test records, edits and
 * deletes a fueling while logged in, checking the stored record after each sync.
 */
package com.evritro.ui.activity.expenses;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.expenses.form.PetrolActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.ExpensesTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fuelings: recorded, listed and counted, edited, deleted, and a falling mileage warned of. */
@RunWith(RobolectricTestRunner.class)
public class FuelingTest {
    @Before
    public void setUp() throws Exception {
        Forms.setUp();
    }

    /**
     * Built without extras, the form records a new fueling.
     */
    private PetrolActivity newFueling() throws Exception {
        PetrolActivity form = Robolectric.buildActivity(PetrolActivity.class).setup().get();
        Ui.settle();
        return form;
    }

    @Test
    public void recordEditAndDeleteAFuelingLoggedIn() throws Exception {
        String user = ServerStandIn.logIn();
        // A wash on 2 March at 1100 km sits beside the fueling, so the ordering and the total can
        // be checked.
        new ExpensesTable().insertExpense("w1", -1, "a1", "wash", "null", "", "2024-03-02 10:00:00", 300, 0, "RUB", 0, 1100, "", 0, 0, 0, 0);
        PetrolActivity form = newFueling();
        // Months count from zero, so (2024, 2, 10) is 10 March 2024.
        Forms.date(form, 2024, 2, 10);
        Forms.type(form, R.id.mileage_value, "1200");
        Forms.type(form, R.id.volume_value, "30");
        Forms.type(form, R.id.price_per_liter_value, "50");
        // The total is derived from volume times price per litre: 30 × 50 = 1500.00.
        assertEquals("1500.00", Forms.text(form, R.id.price_value));
        form.findViewById(R.id.petrol_mark_container).performClick();
        // Popup index 1 gives the fuel type "Petrol 95", and index 0 below gives the station
        // "Station 1"; the edit form shows both.
        Ui.popup(1);
        form.findViewById(R.id.petrol_container).performClick();
        Ui.popup(0);
        // Marks a full tank; the edit form shows it by the full-drop icon.
        form.findViewById(R.id.full_bak_indicator).performClick();
        Forms.save(form);
        assertTrue(form.isFinishing());

        ExpensesActivity list = Forms.list(new Intent());
        // The fueling on the 10th comes before the wash on the 2nd, and the total is 1,500 + 300 =
        // 1,800.
        assertEquals("Mar 2024|\nFuel|10 Mar 2024|1,500 руб|1200 km|\nWash|02 Mar 2024|300 руб|1100 km|\nTotal: 1,800 руб|\n", Forms.rows(list));

        RecyclerView rows = list.findViewById(R.id.list);
        // Child 0 is the month header, so child 1 is the fueling.
        rows.getChildAt(1).performClick();
        PetrolActivity edit = Forms.started(PetrolActivity.class);
        assertEquals("Petrol 95", Forms.text(edit, R.id.petrol_mark_value));
        assertEquals("Station 1", Forms.text(edit, R.id.petrol_value));
        assertEquals("30.0", Forms.text(edit, R.id.volume_value));
        assertEquals("50.00", Forms.text(edit, R.id.price_per_liter_value));
        assertEquals(R.drawable.ic_i32_drop_full, shadowOf(((TextView) edit.findViewById(R.id.full_bak_indicator)).getCompoundDrawables()[1]).getCreatedFromResId());
        Forms.type(edit, R.id.price_value, "1600");
        Forms.type(edit, R.id.mileage_value, "1300");
        Forms.save(edit);
        // Saving a new mileage on the fueling also sets the auto's current mileage.
        assertEquals(1300, Forms.mileage()); // the auto's current mileage follows the edit
        String uid = Forms.uid("petrol");
        ServerStandIn.settle();
        // After the edit's sync, the stored record carries the new mileage, 1300.
        assertEquals("1300", ServerStandIn.stored(user, "expenses", uid).getJSONObject("row").getString("probeg")); // sent by the edit's own sync
        list = Forms.list(new Intent());
        assertTrue(Forms.rows(list), Forms.rows(list).contains("Fuel|10 Mar 2024|1,600 руб|1300 km|"));

        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(1).performClick();
        edit = Forms.started(PetrolActivity.class);
        edit.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        ServerStandIn.settle();
        // The deleted fueling stays on the server, flagged deleted, and the list keeps only the
        // wash, with no total for a single row.
        assertTrue(ServerStandIn.stored(user, "expenses", uid).getBoolean("deleted"));
        assertEquals("Mar 2024|\nWash|02 Mar 2024|300 руб|1100 km|\n", Forms.rows(Forms.list(new Intent())));
    }

    @Test
    public void clearingTheVolumeLeavesTheTotal() throws Exception {
        PetrolActivity form = newFueling();
        Forms.type(form, R.id.volume_value, "30");
        Forms.type(form, R.id.price_per_liter_value, "50");
        Forms.type(form, R.id.volume_value, "");
        // Once the volume is cleared, the total keeps its last value of 1500.00 instead of being
        // recomputed.
        assertEquals("1500.00", Forms.text(form, R.id.price_value));
    }

    @Test
    public void aStoredPhotoIsKeptOnceThroughARotation() throws Exception {
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        PetrolActivity form = newFueling();
        Forms.type(form, R.id.price_value, "1000");
        form.findViewById(R.id.petrol_mark_container).performClick();
        Ui.popup(0);
        form.findViewById(R.id.attachment_icon_container).performClick();
        // The photo is picked through the gallery entry of the attachment dialog.
        Ui.pickImage(form, ShadowDialog.getLatestDialog().findViewById(R.id.addGallery));
        Forms.save(form);
        // Reopens the saved fueling, recreates the form and saves it again. One attachment row and
        // attach_num 1 show the photo was not stored twice.
        Forms.saveAfterARotation(PetrolActivity.class, "petrol");
        assertEquals(1, DatabaseUtils.queryNumEntries(App.database, "expense_attach"));
        assertEquals(1, DatabaseUtils.longForQuery(App.database, "SELECT attach_num FROM expenses", null));
    }

    @Test
    public void aMileageBelowAnEarlierOneIsWarnedOf() throws Exception {
        PetrolActivity form = newFueling();
        Forms.date(form, 2024, 2, 1);
        Forms.type(form, R.id.mileage_value, "1500");
        Forms.type(form, R.id.price_value, "1000");
        // Without a fuel type the save is refused: the fuel-type row is marked activated and the
        // form stays open.
        Forms.save(form); // no fuel type yet: refused
        assertTrue(form.findViewById(R.id.petrol_mark_container).isActivated());
        assertFalse(form.isFinishing());
        form.findViewById(R.id.petrol_mark_container).performClick();
        Ui.popup(0);
        Forms.save(form);
        form = newFueling();
        Forms.date(form, 2024, 2, 20);
        // Dated after the first fueling but with a lower mileage, 1400 < 1500.
        Forms.type(form, R.id.mileage_value, "1400");
        Forms.type(form, R.id.price_value, "1000");
        Forms.save(form);

        Forms.list(new Intent());
        // Opening the list raises a toast naming the later record's date.
        assertEquals("The mileage of the record of 20 Mar 2024 is lower than that of an earlier record", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theKeyboardStaysUpWhenTheScreenTurns() throws Exception {
        ActivityController<PetrolActivity> form = Robolectric.buildActivity(PetrolActivity.class).setup();
        form.recreate();
        Ui.settle();
        // After recreate, the soft keyboard is still reported as shown.
        assertTrue(shadowOf(form.get().getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
