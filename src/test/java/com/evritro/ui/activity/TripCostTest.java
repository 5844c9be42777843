/*
 * Checks the trip cost screen, which the home screen's statistics dialog opens from its long-trip
 * entry. With fuel history the screen turns a typed distance into litres and two money figures,
 * and with fewer than two full-tank fuelings it shows a dialog and closes. A last test calls
 * ActivityUtils' info dialog directly and counts calls to its listener.
 */
package com.evritro.ui.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static com.evritro.ui.activity.HomeData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TripCostTest {
    @Before
    public void setUp() throws Exception {
        // ServerStandIn is started before each test, ahead of the HomeData rows that the tests
        // write.
        ServerStandIn.start();
    }

    /** The trip cost screen as the statistics menu of the home screen opens it. */
    private static TripCostActivity open() throws Exception {
        MainActivity home = HomeData.home();
        home.findViewById(R.id.stat_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.longtrip).performClick();
        TripCostActivity trip = Ui.next(home, TripCostActivity.class);
        // Settles pending work so the screen has loaded the averages before the test reads it.
        Ui.settle();
        return trip;
    }

    @Test
    public void aDistanceGivesTheFuelAndMoneyFromTheAutosAveragesAndAnEmptyOneNothing() throws Exception {
        HomeData.autoWithHistory();
        TripCostActivity trip = open();
        // The hint shows the auto's average use, which the expected values below are worked from.
        assertEquals("At your average fuel use of 7.5 l / 100 km", text(trip, R.id.hint2));
        EditText distance = trip.findViewById(R.id.distance_value);
        // Typing the distance updates the results without pressing a button; 250 km at 7.5 l per
        // 100 km gives 250 × 7.5 / 100 = 18.75 l.
        distance.setText("250");
        assertEquals("18.75 l|938 руб|2,312 руб", text(trip, R.id.litre_value) + "|" + text(trip, R.id.cost_value) + "|" + text(trip, R.id.cost2_value));
        assertEquals(View.VISIBLE, trip.findViewById(R.id.first_container).getVisibility());
        // An empty distance hides both result blocks instead of showing zeros.
        distance.setText("");
        assertEquals(View.GONE, trip.findViewById(R.id.first_container).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.second_container).getVisibility());
    }

    @Test
    public void withoutFuelingsTheScreenSaysSoAndCloses() throws Exception {
        HomeData.auto("a1", 201, "Focus", 52000, 1);
        // Only wash and service expenses are stored, no fuelings, so the average use cannot be
        // worked out.
        HomeData.expense("a1", "wash", "2024-03-10", 500, 0, 50200);
        HomeData.expense("a1", "service", "2024-03-20", 3000, 0, 50800);
        TripCostActivity trip = open();
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("Add two full-tank fuelings or more"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        // Confirming the dialog finishes the screen.
        assertTrue(trip.isFinishing());
    }

    @Test
    public void theInfoDialogsButtonCallsItsListenerOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // calls::incrementAndGet fits the listener, so each call to it adds one to the count.
        ActivityUtils.showInfoDialogWithListener(Robolectric.setupActivity(Activity.class), "Title", "Text", calls::incrementAndGet);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        // Exactly one call: tapping the button must not start the listener twice.
        assertEquals(1, calls.get());
    }
}
