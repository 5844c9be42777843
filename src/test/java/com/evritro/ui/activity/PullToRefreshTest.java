/*
 * Checks pull-to-refresh on the autos list and the tires-and-rims list against ServerStandIn. Each
 * test logs in through the @Before method, which also stores one current auto, then opens the
 * screen and waits for the sync that runs when the screen opens. Only then does it write a new
 * local row, pull the list and check that the server holds that row and the list shows it. A final
 * test removes the user id and expects both lists to have pulling switched off.
 */
package com.evritro.ui.activity;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.autos.MyAutosActivity;
import com.evritro.ui.activity.tires.TiresAndRimsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pulling the autos and the tires lists down syncs them with the server once logged in. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
    /**
     * Set by logIn for each test; stored reads it to find this user's rows in the server state.
     */
    String userId;

    @Before
    public void logIn() throws Exception {
        ServerStandIn.start();
        userId = ServerStandIn.logIn();
        // Auto 'a1' is marked current (is_cur 1), and the tires test links its item to it through
        // auto_id 'a1'.
        App.database.execSQL("INSERT INTO autos (uid, user_id, brand_id, model, is_cur) VALUES ('a1', ?, 201, 'Focus', 1)", new Object[]{userId});
    }

    /** Whether the server holds the user's row (or, for a null uid, has synced the table). */
    boolean stored(String table, String uid) {
        try {
            // The server state keeps rows per user id, then per table, then per uid; optJSONObject
            // gives null when this user has nothing yet.
            JSONObject rows = ServerStandIn.state().getJSONObject("rows").optJSONObject(userId);
            return rows != null && rows.has(table) && (uid == null || rows.getJSONObject(table).has(uid));
        } catch (Exception e) {
            // Wrapped as unchecked so stored can be called inside the waiting lambdas without
            // handling the JSON exception.
            throw new IllegalStateException(e);
        }
    }

    void pull(View list) throws Exception {
        // The parent SwipeRefreshLayout must be enabled before the pull, or the gesture would
        // start no refresh and the later checks would test nothing.
        assertTrue(((SwipeRefreshLayout) list.getParent()).isEnabled());
        Ui.pullDown(list);
        // Waits until the spinner stops, which the test takes as the end of the refresh's sync.
        Ui.until(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    @Test
    public void pulledAutosAreSynced() throws Exception {
        MyAutosActivity autos = Robolectric.buildActivity(MyAutosActivity.class).setup().get();
        // The sync on opening must store the already present 'a1' first, so that 'a2' below can
        // only reach the server through the pull.
        Ui.until(() -> stored("autos", "a1"));
        ServerStandIn.settle(); // the sync on opening ends
        // 'a2' is inserted without is_cur, so it is a second, non-current auto.
        App.database.execSQL("INSERT INTO autos (uid, user_id, brand_id, model) VALUES ('a2', ?, 203, 'Corolla')", new Object[]{userId});
        pull(autos.findViewById(R.id.list));
        assertTrue(stored("autos", "a2"));
        // The first two rows are joined, so the check holds whichever order the list puts the two
        // autos in.
        String rows = Ui.row(autos.findViewById(R.id.list), 0) + Ui.row(autos.findViewById(R.id.list), 1);
        // Brand ids 201 and 203 must show as "Ford" and "Toyota" in front of the model, and the
        // rows string is printed if the check fails.
        assertTrue(rows, rows.contains("Ford Focus") && rows.contains("Toyota Corolla"));
    }

    @Test
    public void pulledTiresAreSynced() throws Exception {
        TiresAndRimsActivity tires = Robolectric.buildActivity(TiresAndRimsActivity.class).setup().get();
        // The user has no garage items yet, so the test waits only for the table to appear on the
        // server (uid null) before going on.
        Ui.until(() -> stored("garage_items", null));
        ServerStandIn.settle(); // the sync on opening ends
        App.database.execSQL("INSERT INTO garage_items (uid, user_id, type, subtype, brand, model, size, auto_id) VALUES ('t1', ?, '1', '2', 'Nokian', 'Hakka', '205 / 55 / R16', 'a1')", new Object[]{userId});
        pull(tires.findViewById(R.id.list));
        assertTrue(stored("garage_items", "t1"));
        // The item's type '1' is shown with the word "Tires" in front of brand and model.
        assertTrue(Ui.row(tires.findViewById(R.id.list), 0).contains("Tires Nokian Hakka"));
    }

    @Test
    public void loggedOutListsDoNotPull() throws Exception {
        // Without USER_ID the screens treat the user as logged out.
        App.getSettings().remove("USER_ID");
        assertFalse(Robolectric.buildActivity(MyAutosActivity.class).setup().get().findViewById(R.id.swipeContainer).isEnabled());
        assertFalse(Robolectric.buildActivity(TiresAndRimsActivity.class).setup().get().findViewById(R.id.swipeContainer).isEnabled());
    }
}
