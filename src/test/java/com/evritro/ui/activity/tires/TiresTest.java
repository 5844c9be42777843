/*
 * Exercises the tire and rim sets screen and its add and edit form under Robolectric. Before each
 * test ServerStandIn.start runs and a current auto 'a1' is written straight into the autos table,
 * and set() seeds garage_items rows the same way. Tests drive the UI with clicks, popups, size
 * wheels and swipes from the Ui helpers, settle, then check list rows, header texts and toasts.
 * Tests that log in also settle ServerStandIn and read the row it stored for the user, to see that
 * the sync sent the change.
 */
package com.evritro.ui.activity.tires;

import android.database.DatabaseUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TiresTest {
    /**
     * The auto row has is_cur 1, so the screens treat it as the current auto.
     */
    @Before
    public void currentAuto() throws Exception {
        ServerStandIn.start();
        App.database.execSQL("INSERT INTO autos (uid, brand_id, model, metric, is_cur) VALUES ('a1', 201, 'Focus', 'km', 1)");
    }

    /**
     * Seeds one unmounted (is_on 0), unsynced (sync 0) set of auto 'a1', with model 'X', size 205
     * / 55 / R16 and 500 on its mileage. type and subtype are stored codes; for example type "2"
     * with subtype "5" is shown as alloy rims.
     */
    static void set(String uid, String type, String subtype, String brand) {
        App.database.execSQL("INSERT INTO garage_items (uid, type, subtype, brand, model, size, probeg_cur, is_on, auto_id, sync)"
                + " VALUES (?, ?, ?, ?, 'X', '205 / 55 / R16', 500, 0, 'a1', 0)", new Object[]{uid, type, subtype, brand});
    }

    /**
     * The controller is returned so tests can pause and resume it, which reloads the list.
     */
    static ActivityController<TiresAndRimsActivity> open() throws Exception {
        ActivityController<TiresAndRimsActivity> tires = Robolectric.buildActivity(TiresAndRimsActivity.class).setup();
        Ui.settle();
        return tires;
    }

    static RecyclerView list(ActivityController<TiresAndRimsActivity> tires) {
        return tires.get().findViewById(R.id.list);
    }

    /**
     * Reads a header text such as tire_text, which names the mounted tires or says none are on the
     * auto.
     */
    static String header(ActivityController<TiresAndRimsActivity> tires, int id) {
        return ((TextView) tires.get().findViewById(id)).getText().toString();
    }

    /**
     * Adds a winter tire set and an alloy rim set through the form. Ui.popup picks an entry by
     * position and Ui.wheels turns the size wheels: {9, 4, 4} gives 215 / 45 / R16 for tires and
     * {9, 3} gives 7 / R15 for rims.
     */
    @Test
    public void tireAndRimSetsAreAddedLoggedIn() throws Exception {
        String user = ServerStandIn.logIn();
        ActivityController<TiresAndRimsActivity> tires = open();
        int[][] sizes = {{9, 4, 4}, {9, 3}};
        String[][] sets = {{"0", "1", "Nokian"}, {"1", "1", "OZ"}}; // tires, winter; rims, alloy
        for (int i = 0; i < sets.length; i++) {
            String[] set = sets[i];
            tires.get().findViewById(R.id.add_btn).performClick();
            AddTiresAndRimsActivity form = Ui.next(tires.get(), AddTiresAndRimsActivity.class);
            Ui.settle();
            form.findViewById(R.id.what_to_add_container).performClick();
            Ui.popup(Integer.parseInt(set[0]));
            form.findViewById(R.id.tire_season_container).performClick();
            Ui.popup(Integer.parseInt(set[1]));
            ((EditText) form.findViewById(R.id.tire_brand_value)).setText(set[2]);
            ((EditText) form.findViewById(R.id.model_value)).setText("Hakka");
            form.findViewById(R.id.size_container).performClick();
            Ui.wheels(sizes[i]);
            ((EditText) form.findViewById(R.id.probeg_value)).setText("1000");
            form.findViewById(R.id.save).performClick();
            Ui.settle();
            // A successful save finishes the form.
            assertTrue(form.isFinishing());
            ServerStandIn.settle(); // the save's own sync sends the set
            // The set's uid is read back from the local row by its brand, then looked up among the
            // rows ServerStandIn stored for the user.
            assertNotNull(ServerStandIn.stored(user, "garage_items", DatabaseUtils.stringForQuery(App.database, "SELECT uid FROM garage_items WHERE brand = ?", new String[]{set[2]})));
        }
        // Pausing and resuming reloads the list so both new sets appear, with the tires in row 0.
        tires.pause().resume();
        Ui.settle();
        String tire = Ui.row(list(tires), 0), rim = Ui.row(list(tires), 1);
        assertTrue(tire, tire.contains("Tires Nokian Hakka") && tire.contains("Size: 215 / 45 / R16") && tire.contains("Mileage: 1000"));
        assertTrue(rim, rim.contains("Rims OZ Hakka") && rim.contains("Size: 7 / R15"));
        ImageView season = list(tires).getChildAt(0).findViewById(R.id.season_image);
        assertEquals(R.drawable.winter, shadowOf(season.getDrawable()).getCreatedFromResId());
        // New sets are added unmounted, so the header still says no tires are on the auto.
        assertEquals("No tires on the auto", header(tires, R.id.tire_text));
    }

    /**
     * Mounts the set from its swiped row. After the dialog is confirmed, the header shows brand
     * and model, "Nokian X", and the synced row has is_on "1".
     */
    @Test
    public void mountedSetIsShownInTheHeaderAndTakenOffLoggedIn() throws Exception {
        String user = ServerStandIn.logIn();
        set("t1", "1", "1", "Nokian");
        ActivityController<TiresAndRimsActivity> tires = open();
        Ui.swipeLeft(list(tires), 0);
        TextView mount = list(tires).getChildAt(0).findViewById(R.id.setup_textView);
        assertEquals("Mount", mount.getText().toString());
        mount.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        assertEquals("Nokian X", header(tires, R.id.tire_text));
        assertEquals("The set is mounted", ShadowToast.getTextOfLatestToast());
        ServerStandIn.settle(); // the mount's own sync sends it
        assertEquals("1", ServerStandIn.stored(user, "garage_items", "t1").getJSONObject("row").getString("is_on"));

        View title = tires.get().findViewById(R.id.tire_text);
        title.performClick();
        int[] at = new int[2];
        title.getLocationOnScreen(at);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View shown = menu.getContentView().getRootView();
        // The menu opened from the title is centred on it: the title's centre x equals the popup's
        // x plus half its measured width, within 1 px.
        assertEquals(at[0] + title.getWidth() / 2, ((WindowManager.LayoutParams) shown.getLayoutParams()).x + menu.getContentView().getMeasuredWidth() / 2, 1);
        Ui.popup(1); // details, take the tires off
        // Taking the set off clears the header text and the season icon and offers Mount again.
        // The sync then sends is_on "0".
        assertEquals("No tires on the auto", header(tires, R.id.tire_text));
        assertNull(((ImageView) tires.get().findViewById(R.id.season_image)).getDrawable());
        assertEquals("Mount", ((TextView) list(tires).getChildAt(0).findViewById(R.id.setup_textView)).getText().toString());
        ServerStandIn.settle();
        assertEquals("0", ServerStandIn.stored(user, "garage_items", "t1").getJSONObject("row").getString("is_on"));
    }

    /**
     * A task parked on the latch holds the db queue, so the auto is still unread when the title
     * and the rim image are tapped, and no popup window may appear.
     */
    @Test
    public void titlesTappedBeforeTheAutoIsReadShowNoMenu() throws Exception {
        CountDownLatch read = new CountDownLatch(1);
        App.dbQueue.execute(() -> {
            try {
                read.await();
            } catch (InterruptedException ignored) {
            }
        });
        TiresAndRimsActivity screen = Robolectric.buildActivity(TiresAndRimsActivity.class).setup().get();
        try {
            screen.findViewById(R.id.tire_text).performClick();
            screen.findViewById(R.id.rim_image).performClick();
        } finally {
            // Released in finally so that a failing click does not leave the db queue blocked.
            read.countDown();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /**
     * After tires with a season and size are chosen, switching the type to rims clears both fields
     * and hides the save button.
     */
    @Test
    public void anotherTypeAsksForItsOwnSubtypeAndSize() throws Exception {
        AddTiresAndRimsActivity form = Robolectric.buildActivity(AddTiresAndRimsActivity.class).setup().get();
        Ui.settle();
        form.findViewById(R.id.what_to_add_container).performClick();
        Ui.popup(0); // tires
        form.findViewById(R.id.tire_season_container).performClick();
        Ui.popup(1); // winter
        form.findViewById(R.id.size_container).performClick();
        Ui.wheels(9, 4, 4);
        form.findViewById(R.id.what_to_add_container).performClick();
        Ui.popup(1); // rims
        assertEquals(View.GONE, form.findViewById(R.id.save).getVisibility());
        assertEquals("|", ((TextView) form.findViewById(R.id.tire_season_value)).getText() + "|" + ((TextView) form.findViewById(R.id.size_value)).getText());
    }

    /**
     * A row tap opens the form filled from the set. Changing the brand and saving renames the row
     * once the list reloads.
     */
    @Test
    public void setIsEdited() throws Exception {
        set("t1", "2", "5", "OZ");
        ActivityController<TiresAndRimsActivity> tires = open();
        Ui.layout(list(tires));
        list(tires).getChildAt(0).performClick();
        AddTiresAndRimsActivity form = Ui.next(tires.get(), AddTiresAndRimsActivity.class);
        Ui.settle();
        assertEquals("Alloy", ((TextView) form.findViewById(R.id.tire_season_value)).getText().toString());
        ((EditText) form.findViewById(R.id.tire_brand_value)).setText("BBS");
        form.findViewById(R.id.save).performClick();
        Ui.settle();
        tires.pause().resume();
        Ui.settle();
        assertTrue(Ui.row(list(tires), 0).contains("Rims BBS X"));
    }

    /**
     * Deletes the swiped Nokian set after the dialog is confirmed. One row stays in the cursor,
     * and the sync marks the set deleted for the user.
     */
    @Test
    public void swipedSetIsDeletedLoggedIn() throws Exception {
        String user = ServerStandIn.logIn();
        set("t1", "1", "1", "Nokian");
        set("t2", "2", "5", "OZ");
        ActivityController<TiresAndRimsActivity> tires = open();
        Ui.swipeLeft(list(tires), 0);
        list(tires).getChildAt(0).findViewById(R.id.del_textView).performClick();
        assertTrue(Ui.dialogText().contains("Delete Nokian X?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        assertEquals(1, ((app.list.CursorLoaderAdapter) list(tires).getAdapter()).getCursorCount());
        Ui.layout(list(tires));
        // The remaining rims set now sits in row 0, and a rim shows no season icon.
        assertNull(((ImageView) list(tires).getChildAt(0).findViewById(R.id.season_image)).getDrawable()); // rims, in the tires' row
        assertEquals("The set is deleted", ShadowToast.getTextOfLatestToast());
        ServerStandIn.settle();
        assertTrue(ServerStandIn.stored(user, "garage_items", "t1").getBoolean("deleted"));
    }
}
