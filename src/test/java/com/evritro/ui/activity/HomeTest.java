package com.evritro.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.autos.AddOrEditAutoActivity;
import com.evritro.ui.activity.proversion.PromoActivity;
import com.evritro.ui.activity.statistics.StatisticGraphActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.AppDatabase;
import app.db.UserReminders;

import static com.evritro.ui.activity.HomeData.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
    }

    @Test
    public void withNoAutoATileOffersToAddOneAndOpensTheAutoForm() throws Exception {
        MainActivity home = HomeData.home();
        // With no auto in the database the title stays empty, and a tile tap offers to add an
        // auto.
        assertEquals("", text(home, R.id.title));
        home.findViewById(R.id.petrol_container).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.yes).performClick();
        Ui.next(home, AddOrEditAutoActivity.class);
    }

    @Test
    public void theHeaderAndPagesShowTheAutoItsSumsAndNearestReminder() throws Exception {
        HomeData.autoWithHistory();
        // This reminder would fall due at 54000 km, nearer than the others, so the header checks
        // below show that it is skipped.
        new UserReminders().insert("r3", 0, "a1", 2, 2, "", "Taxes", 44000, 10000, "", 0, "", 0, 2, 0); // deleted (sync 2), nearer
        MainActivity home = HomeData.home();
        assertEquals("Ford Focus", text(home, R.id.title));
        assertEquals("52000 km", text(home, R.id.probeg_value));
        // Fuel after the first full tank is 35 + 40 = 75 l over the 1000 km from 50000 to 51000,
        // which gives 7.5 l per 100 km.
        assertEquals("7.5 l / 100 km", text(home, R.id.fuel_consumption_value_textView));
        // All expenses add up to 2000 + 500 + 1750 + 3000 + 2000 = 9250 over 1000 km, which is
        // 9.25 per km, shown rounded to 9 while pennies are off.
        assertEquals("9 руб / km", text(home, R.id.cost_value_textView));
        // r2 is due at 45000 + 10000 = 55000 and r1 at 60000, so from 52000 the nearest is r2,
        // 3000 km away, and its long title is cut short with an ellipsis.
        assertEquals("Oil change in the engine ...", text(home, R.id.reminder_title_textView));
        assertEquals("in 3000 km", text(home, R.id.reminders_value_textView));

        ViewPager pager = home.findViewById(R.id.viewpager);
        java.util.Map<String, String> pages = new java.util.TreeMap<>();
        // The ViewPager keeps neighbouring pages as children in no fixed order, so each visit
        // collects every child into a TreeMap keyed by page title. Sorting keeps the string
        // stable, and revisiting a page only rewrites the same entry.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            Ui.layout(pager);
            for (int c = 0; c < pager.getChildCount(); c++) {
                pages.put(text(pager.getChildAt(c), R.id.tab_info_panel_1_textView), text(pager.getChildAt(c), R.id.tab_info_panel_3_textView));
            }
        }
        // Fuel is 2000 + 1750 + 2000 = 5750, service 3000 and wash 500: three pages, and so three
        // indicator dots.
        assertEquals("{Fuel=5,750 руб, Service=3,000 руб, Wash=500 руб}", pages.toString());
        assertEquals(3, ((android.view.ViewGroup) home.findViewById(R.id.indicator)).getChildCount());
    }

    /** Taps the tile, then the item of the menu it opened (0: none); the screen started, with its type and subtype. */
    private static String opened(MainActivity home, int tile, int item) throws Exception {
        home.findViewById(tile).performClick();
        if (item != 0) {
            ShadowDialog.getLatestDialog().findViewById(item).performClick();
        }
        Ui.settle();
        // Reading the next started intent also takes it off the queue, so each call sees only what
        // its own tap started; null means the tap started nothing.
        Intent started = shadowOf(home).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // Type and subtype are appended only when EXTRA_TYPE is present; a missing subtype prints
        // as "null", as for the wash tile.
        String extras = started.hasExtra("EXTRA_TYPE") ? " " + started.getStringExtra("EXTRA_TYPE") + "/" + started.getStringExtra("EXTRA_SUBTYPE") : "";
        // The regex strips everything up to the last dot, leaving the bare class name.
        return started.getComponent().getShortClassName().replaceAll(".*\\.", "") + extras;
    }

    @Test
    public void eachQuickTileOpensItsForm() throws Exception {
        HomeData.autoWithHistory();
        MainActivity home = HomeData.home();
        assertEquals("FormCommonActivity wash/null", opened(home, R.id.wash_container, 0));
        assertEquals("PetrolActivity", opened(home, R.id.petrol_container, 0));
        assertEquals("FormCommonActivity trip/2", opened(home, R.id.park_container, R.id.trip_types_2));
        assertEquals("FormCommonActivity service/1", opened(home, R.id.service_container, R.id.service_types_1));
        assertEquals("AutoRepairActivity", opened(home, R.id.service_container, R.id.find_out_cost_of_repairs));
        assertEquals("FormCommonActivity finance/3", opened(home, R.id.finance_container, R.id.finance_types_3));
        // The buy-a-car item starts no activity, so the helper returns null.
        assertEquals(null, opened(home, R.id.finance_container, R.id.help_buy_car));
        assertEquals("FormCommonActivity other/9", opened(home, R.id.other_container, R.id.other_types_9));
    }

    @Test
    public void theStatHomeAndOtherMenusOpenTheirScreens() throws Exception {
        HomeData.autoWithHistory();
        MainActivity home = HomeData.home();
        assertEquals("StatisticActivity", opened(home, R.id.stat_container, R.id.pie));
        assertEquals("ExpensesActivity", opened(home, R.id.stat_container, R.id.report));
        assertEquals("StatisticPetrolActivity", opened(home, R.id.stat_container, R.id.petrol_usage));
        assertEquals("TripCostActivity", opened(home, R.id.stat_container, R.id.longtrip));
        // Without a login the e-mail report starts nothing and shows a toast instead.
        assertEquals(null, opened(home, R.id.stat_container, R.id.email_report));
        assertEquals("Log in or register to use this", ShadowToast.getTextOfLatestToast());
        assertEquals("MyAutosActivity", opened(home, R.id.home_container, R.id.autos));
        assertEquals("MyDocumentsActivity", opened(home, R.id.home_container, R.id.docs));
        assertEquals("TiresAndRimsActivity", opened(home, R.id.home_container, R.id.tire));
        assertEquals("AlertsActivity", opened(home, R.id.home_container, R.id.alerts));
        assertEquals("MenuActivity", opened(home, R.id.burger_container, 0));
        assertEquals("StatisticPetrolActivity", opened(home, R.id.fuel_consumption_container, 0));
        assertEquals("AlertsActivity", opened(home, R.id.reminders_container, 0));
        ViewPager pager = home.findViewById(R.id.viewpager);
        Ui.layout(pager);
        // The question link on the first page, the fuel page, opens the graph screen with type
        // "petrol".
        pager.getChildAt(0).findViewById(R.id.question_textView).performClick();
        Intent graph = shadowOf(home).getNextStartedActivity();
        assertEquals(StatisticGraphActivity.class.getName() + " petrol", graph.getComponent().getClassName() + " " + graph.getStringExtra("EXTRA_TYPE"));
    }

    private static void typeMileage(MainActivity home, String mileage) throws Exception {
        // The header container opens the mileage dialog; the typed value is saved and all queues
        // are settled.
        home.findViewById(R.id.auto_name_and_probeg_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.probeg_edit)).setText(mileage);
        dialog.findViewById(R.id.save_btn).performClick();
        Ui.settle();
    }

    @Test
    public void theCurrentMileageIsEditedButNotBelowTheLastExpensesAndTheCurrentAutoIsSwitched() throws Exception {
        HomeData.autoWithHistory();
        HomeData.auto("a2", 202, "Vesta", 1000, 0);
        MainActivity home = HomeData.home();
        // 50900 lies below the last expense at 51000, so it is refused and the header keeps 52000.
        // 53500 is accepted, which leaves 55000 - 53500 = 1500 km to the nearest reminder.
        typeMileage(home, "50900");
        assertEquals("52000 km", text(home, R.id.probeg_value));
        typeMileage(home, "53500");
        assertEquals("53500 km", text(home, R.id.probeg_value));
        assertEquals("in 1500 km", text(home, R.id.reminders_value_textView));

        home.findViewById(R.id.auto_ic).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lada Vesta", list.getListView().getAdapter().getItem(1));
        // Position 1 in the list of autos is the second auto, which becomes the current one.
        list.getListView().performItemClick(null, 1, 1);
        Ui.settle();
        assertEquals("Lada Vesta", text(home, R.id.title));
        assertEquals("1000 km", text(home, R.id.probeg_value));
        // The new current auto has no reminders and no expenses, so none of the first auto's data
        // may remain on screen.
        assertEquals("Reminder / no", text(home, R.id.reminder_title_textView) + " / " + text(home, R.id.reminders_value_textView)); // not the Focus's
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("a2", AppDatabase.getInstance().getCurrentAuto().uid);
    }

    @Test
    public void thePromoRibbonShowsTheServersOfferAndOpensIt() throws Exception {
        assertEquals(200, ServerStandIn.offer("{\"type\":\"pro\",\"clear_press\":\"0\",\"sm_font\":\"\",\"sm_title1\":\"Pro version\",\"sm_title2\":\"-50%\",\"sm_icon\":\"gift\"}"));
        MainActivity home = HomeData.home();
        // The offer is fetched on another thread, so the looper runs until the ribbon is shown.
        Ui.until(() -> home.findViewById(R.id.ribbon_container).getVisibility() == View.VISIBLE);
        assertEquals("Pro version -50%", text(home, R.id.ribbon_title_textView) + " " + text(home, R.id.ribbon_percent_textView));
        home.findViewById(R.id.ribbon_container).performClick();
        Intent promo = shadowOf(home).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("Pro version", new JSONObject(promo.getStringExtra("EXTRA_JSON")).getString("sm_title1"));
        // After the tap the ribbon hides and only its small image stays visible.
        assertEquals(View.GONE, home.findViewById(R.id.ribbon_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ribbon_imageView).getVisibility());
    }
}
