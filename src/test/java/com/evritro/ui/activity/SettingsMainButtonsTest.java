/*
 * Walks from the home screen through the menu to the main-buttons settings, changes two home tiles
 * and checks the effect. The tiles get new actions, the home screen shows and starts them, and the
 * reset button restores the defaults. HomeData builds the home screen again after each settings
 * change, so the test reads what a fresh home screen shows.
 */
package com.evritro.ui.activity;

import android.content.Intent;

import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.evritro.ui.activity.HomeData.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainButtonsTest {
    /**
     * Joins the six tile labels with "|" in a fixed order (wash, petrol, park, service, finance,
     * other), so a single assertion checks the whole layout.
     */
    private static String tiles(MainActivity home) {
        return text(home, R.id.wash_textView) + "|" + text(home, R.id.petrol_textView) + "|" + text(home, R.id.park_textView) + "|"
                + text(home, R.id.service_textView) + "|" + text(home, R.id.finance_textView) + "|" + text(home, R.id.other_textView);
    }

    @Test
    public void otherActionsChosenForTheTilesShowAndRunOnTheHomeScreen() throws Exception {
        ServerStandIn.start();
        // ServerStandIn must be started before the auto with history is written and the home
        // screen is built.
        HomeData.autoWithHistory();
        MainActivity home = HomeData.home();
        home.findViewById(R.id.burger_container).performClick();
        MenuActivity menu = Ui.next(home, MenuActivity.class);
        menu.findViewById(R.id.main_buttons_settings).performClick();
        SettingsMainButtonsActivity settings = Ui.next(menu, SettingsMainButtonsActivity.class);
        assertEquals("Category: Wash", text(settings, R.id.wash_textView));

        settings.findViewById(R.id.wash_container).performClick();
        // The wheel picks an action by its MainButton ordinal, here TRIP_2 for the wash tile.
        Ui.wheels(MainButton.TRIP_2.ordinal());
        settings.findViewById(R.id.finance_container).performClick();
        Ui.wheels(MainButton.OTHER_9.ordinal());
        // A changed tile's settings label shows the category, a colon, a line break and then the
        // action; untouched tiles keep "Category: X".
        assertEquals("Trips:\nToll road", text(settings, R.id.wash_textView));
        assertEquals("Other:\nTools", text(settings, R.id.finance_textView));
        assertEquals("Category: Fuel", text(settings, R.id.petrol_textView));

        home = HomeData.home();
        // Once a tile holds an action from Other (Tools), the Other tile reads "The rest" instead
        // of "Other".
        assertEquals("Toll road|Fuel|Trips|Service|Tools|The rest", tiles(home));
        home.findViewById(R.id.wash_container).performClick();
        Intent form = shadowOf(home).getNextStartedActivity();
        // The wash tile now starts the form with type "trip" and subtype "2", the ordinal's
        // category and number.
        assertEquals("trip 2", form.getStringExtra("EXTRA_TYPE") + " " + form.getStringExtra("EXTRA_SUBTYPE"));
        home.findViewById(R.id.other_container).performClick();
        // The finance tile was replaced, so the Other tile's dialog offers Finance, and its first
        // type starts a "finance 1" form.
        ShadowDialog.getLatestDialog().findViewById(R.id.finance_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.finance_types_1).performClick();
        form = shadowOf(home).getNextStartedActivity();
        assertEquals("finance 1", form.getStringExtra("EXTRA_TYPE") + " " + form.getStringExtra("EXTRA_SUBTYPE"));

        // Reset works on the settings screen that is still open; the home screen is built again to
        // see the defaults.
        settings.findViewById(R.id.reset_btn).performClick();
        assertEquals("Category: Wash", text(settings, R.id.wash_textView));
        home = HomeData.home();
        assertEquals("Wash|Fuel|Trips|Service|Finance|Other", tiles(home));
    }
}
