/*
 * Robolectric tests of the auto list (MyAutosActivity) and its add/edit form
 * (AddOrEditAutoActivity). Each test starts from Ui.freshInstall. It seeds autos straight into the
 * autos table through auto(), opens the list with open(), and drives it by clicking views. It then
 * reads the rows as text through Ui.row, or reads the database directly. Pausing and resuming the
 * list controller after a form is saved is what makes the list show the saved values. The deletion
 * test also starts ServerStandIn and logs in, so that it can check the record the deletion's sync
 * sends.
 */
package com.evritro.ui.activity.autos;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutosTest {
    /**
     * Runs before every test so that autos, files and settings from one test cannot reach the
     * next.
     */
    @Before
    public void freshInstall() throws Exception {
        Ui.freshInstall();
    }

    /** An auto of the catalogue's brand 201 (Ford) or 203 (Toyota). */
    static void auto(String uid, int brand, String model, int mileage, int isCur) {
        // Seeds a row with a fixed year, RUB, km/l and a fixed creation time. The one mileage
        // fills both start and current, so auto("a1", 201, "Focus", 5000, 1) lists as "Start
        // mileage: 5000 km" and "Current mileage: 5000 km" until an edit changes it.
        App.database.execSQL("INSERT INTO autos (uid, brand_id, model, year, currency, probeg_init, probeg_cur, power_type_id, metric, metric_vol, is_cur, created)"
                + " VALUES (?, ?, ?, 2010, 'RUB', ?, ?, 1, 'km', 'l', ?, '2020-05-01 10:00:00')", new Object[]{uid, brand, model, mileage, mileage, isCur});
    }

    static ActivityController<MyAutosActivity> open() throws Exception {
        // setup() takes the activity through create, start and resume. Ui.settle then lets pending
        // work finish, so the rows exist before a test reads them.
        ActivityController<MyAutosActivity> controller = Robolectric.buildActivity(MyAutosActivity.class).setup();
        Ui.settle();
        return controller;
    }

    static RecyclerView list(ActivityController<MyAutosActivity> c) {
        // Looks the list up on each call instead of caching it, so a helper always reads the
        // activity's current view.
        return c.get().findViewById(R.id.list);
    }

    static ImageView avatar(ActivityController<MyAutosActivity> c) {
        // Reads only the first child. It needs at least one laid-out row; with none, getChildAt(0)
        // is null and the lookup throws.
        return list(c).getChildAt(0).findViewById(R.id.avatar);
    }

    @Test
    public void addedAutoIsListedWithItsValues() throws Exception {
        ActivityController<MyAutosActivity> autos = open();
        autos.get().findViewById(R.id.add_auto).performClick();
        AddOrEditAutoActivity form = Ui.next(autos.get(), AddOrEditAutoActivity.class);
        Ui.settle();
        form.findViewById(R.id.mark_container).performClick();
        // Index 2 of the listed order selects Toyota, and index 1 below selects Camry; together
        // they give the asserted "Toyota Camry".
        Ui.wheels(2); // Ford, Lada, Toyota, Volkswagen
        form.findViewById(R.id.model_img).performClick();
        Ui.wheels(1); // Corolla, Camry
        form.findViewById(R.id.fuel_container).performClick();
        Ui.popup(1); // Diesel
        form.findViewById(R.id.currency_container).performClick();
        // The Euro chosen here is stored as "EUR", which the query at the end checks.
        Ui.wheels(2); // Euro
        form.findViewById(R.id.units_container).performClick();
        // Two wheels are set at once, distance then volume: the row shows "mi" and the table
        // stores "gal".
        Ui.wheels(1, 1); // miles, gallons
        ((EditText) form.findViewById(R.id.year_value)).setText("2015");
        ((EditText) form.findViewById(R.id.mileage_value)).setText("12000");
        ((EditText) form.findViewById(R.id.vin_code_value)).setText("JT2BG22K1X0123456");
        // Supplies a picked image through the avatar container, so the row later has a drawable to
        // show.
        Ui.pickImage(form, form.findViewById(R.id.change_avatar_container));
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        assertTrue(form.isFinishing());

        // Pause and resume makes the list reload from the table; without it, the row read below
        // would predate the save.
        autos.pause().resume();
        Ui.settle();
        String row = Ui.row(list(autos), 0);
        // A new auto starts with its current mileage equal to its start mileage, so both lines
        // show 12000 mi.
        for (String shown : new String[]{"Toyota Camry", "Start mileage: 12000 mi", "Current mileage: 12000 mi", "Diesel", "2015"}) {
            assertTrue(row, row.contains(shown));
        }
        // A selected content view marks the current auto; the only auto added becomes current.
        assertTrue(list(autos).getChildAt(0).findViewById(R.id.content_view).isSelected());
        // The avatar arrives after the row is bound, so the test polls for it instead of asserting
        // at once.
        Ui.until(() -> avatar(autos).getDrawable() != null);
        android.database.Cursor c = App.database.rawQuery("SELECT currency, metric_vol, vin FROM autos", null);
        c.moveToFirst();
        assertEquals("EUR gal JT2BG22K1X0123456", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
    }

    @Test
    public void savingWithoutBrandIsRefused() throws Exception {
        // Started with no extras, the form is for a new auto, and every field is empty.
        AddOrEditAutoActivity form = Robolectric.buildActivity(AddOrEditAutoActivity.class).setup().get();
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        assertEquals(form.getString(R.string.all_fieldRequired), ((TextView) form.findViewById(R.id.mark_value)).getError().toString());
        assertFalse(form.isFinishing());
        // Besides the field error and the form staying open, AutoDao.countPending reports nothing,
        // so the refused save wrote no auto.
        assertEquals(0, new app.db.AutoDao().countPending());
    }

    @Test
    public void editedAutoIsListedWithNewValues() throws Exception {
        auto("a1", 201, "Focus", 5000, 1);
        ActivityController<MyAutosActivity> autos = open();
        // Tapping a row opens the form for that auto, filled from the table, as the two assertions
        // below show.
        list(autos).getChildAt(0).performClick();
        AddOrEditAutoActivity form = Ui.next(autos.get(), AddOrEditAutoActivity.class);
        Ui.settle();
        assertEquals("Ford", ((TextView) form.findViewById(R.id.mark_value)).getText().toString());
        assertEquals("5000", ((EditText) form.findViewById(R.id.mileage_value)).getText().toString());
        ((EditText) form.findViewById(R.id.mileage_value)).setText("6500");
        ((EditText) form.findViewById(R.id.model_value)).setText("Focus ST");
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        autos.pause().resume();
        Ui.settle();
        String row = Ui.row(list(autos), 0);
        // Only the current mileage follows the edit: 6500 km is shown as current while the start
        // stays 5000 km.
        assertTrue(row, row.contains("Ford Focus ST") && row.contains("Current mileage: 6500 km") && row.contains("Start mileage: 5000 km"));
    }

    @Test
    public void swipedAutoIsMadeCurrent() throws Exception {
        auto("a1", 201, "Focus", 5000, 1);
        // a1 is seeded as current (is_cur 1) and a2 is not, so the swipe below moves the current
        // flag.
        auto("a2", 203, "Corolla", 100, 0);
        ActivityController<MyAutosActivity> autos = open();
        // Swiping row 1 left shows its actions, among them the "choose current" text checked for
        // visibility.
        Ui.swipeLeft(list(autos), 1);
        TextView choose = list(autos).getChildAt(1).findViewById(R.id.choose_current_textView);
        assertEquals(android.view.View.VISIBLE, choose.getVisibility());
        choose.performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        assertFalse(list(autos).getChildAt(0).findViewById(R.id.content_view).isSelected());
        // The selection moves from row 0 to row 1, and getCurrentAuto then returns a2 from the
        // database as well.
        assertTrue(list(autos).getChildAt(1).findViewById(R.id.content_view).isSelected());
        assertEquals("a2", App.dbHelper.getCurrentAuto().uid);
    }

    @Test
    public void swipedAutoIsDeletedLoggedIn() throws Exception {
        // The server is started and a user logged in so that the deletion is synced; the returned
        // user is the key for reading what was stored.
        ServerStandIn.start();
        String user = ServerStandIn.logIn();
        auto("a1", 201, "Focus", 5000, 1);
        auto("a2", 203, "Corolla", 100, 0);
        // Writes an 8x8 PNG at the file name the form builds for a1, so row 0 shows a photo before
        // a1 is deleted.
        File photo = new File(AddOrEditAutoActivity.getAvatarDirectory(), AddOrEditAutoActivity.buildAvatarFileName("a1"));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<MyAutosActivity> autos = open();
        Ui.until(() -> avatar(autos).getDrawable() != null);
        Ui.swipeLeft(list(autos), 0);
        list(autos).getChildAt(0).findViewById(R.id.del_textView).performClick();
        // The confirmation names the auto by brand and model.
        assertTrue(Ui.dialogText().contains("Delete Ford Focus"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        assertEquals(1, list(autos).getAdapter().getItemCount());
        assertTrue(Ui.row(list(autos), 0).contains("Toyota Corolla"));
        // Row 0 now holds a2, which has no photo file, so a null drawable shows that a1's photo
        // was not carried over to it.
        assertNull(avatar(autos).getDrawable()); // not the deleted auto's photo
        assertEquals("The auto is deleted", ShadowToast.getTextOfLatestToast());
        // ServerStandIn.settle waits for the requests to finish; the stored a1 record is then
        // flagged deleted rather than missing.
        ServerStandIn.settle(); // the deletion's own sync sends it
        assertTrue(ServerStandIn.stored(user, "autos", "a1").getBoolean("deleted"));
    }

    @Test
    public void anAutoWithoutBrandOrDateIsListedWithoutTheTextsOfTheRowBefore() throws Exception {
        auto("a1", 201, "Focus", 5000, 1);
        // Brand 999 has no catalogue name, and the update below clears a2's creation time. When a1
        // is deleted, the row that showed a1 shows a2, so any text not reset would remain.
        auto("a2", 999, "Niva", 100, 0);
        App.database.execSQL("UPDATE autos SET created = NULL WHERE uid = 'a2'");
        ActivityController<MyAutosActivity> autos = open();
        Ui.swipeLeft(list(autos), 0);
        list(autos).getChildAt(0).findViewById(R.id.del_textView).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        String row = Ui.row(list(autos), 0);
        // The empty brand leaves the model after a single space, and with no creation time the
        // "History from" text is absent.
        assertTrue(row, row.startsWith(" Niva|") && !row.contains("History from"));
    }

    @Test
    public void thirdAutoNeedsTheProVersion() throws Exception {
        auto("a1", 201, "Focus", 5000, 1);
        auto("a2", 203, "Corolla", 100, 0);
        ActivityController<MyAutosActivity> autos = open();
        autos.get().findViewById(R.id.add_auto).performClick();
        // With two autos already stored, "add" shows the pro-version message, and no activity is
        // started.
        assertTrue(Ui.dialogText().contains(autos.get().getString(R.string.fullVer_needProAutos)));
        assertNull(shadowOf(autos.get()).getNextStartedActivity());

        // The setting is read at the next click: the same activity then opens the form.
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        autos.get().findViewById(R.id.add_auto).performClick();
        Ui.next(autos.get(), AddOrEditAutoActivity.class);
    }
}
