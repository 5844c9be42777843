/*
 * Checks the statistics screens end to end under Robolectric. Each test seeds expenses for auto
 * 'a1' through the helpers and opens a screen with open, or with a controller when the screen must
 * later be paused or finished. It then reads back tile titles, text fields, list rows or chart
 * models. JUnit creates a new test object for each method, so the ExpensesTable and the uid
 * counter start fresh, and auto() resets the database before each test. Ui.settle follows each
 * open or click so background reads and posted updates finish before anything is asserted.
 */
package com.evritro.ui.activity.statistics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.model.ChartModel;
import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpensesTable;
import chart.BarSeries;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.widget.MyStackedBarChart;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics screens over one auto (km, l, USD): four fuelings in Jan/Feb 2024 (full, partial,
 * full, full) and other expenses days before now.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Formats and parses timestamps in the stored "yyyy-MM-dd HH:mm:ss" form, in the default time
     * zone. daysAgo and the month tests both use it, so their dates agree.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final ExpensesTable expenses = new ExpensesTable();
    /**
     * Counter that keeps expense uids unique within a test: e0, e1, e2 and so on.
     */
    private int count;

    /**
     * Before every test this resets to a fresh install and inserts the current auto 'a1' in USD
     * with km and litres. It then clears the database cache so the screens read that auto rather
     * than a cached one.
     */
    @Before
    public void auto() throws Exception {
        Ui.freshInstall();
        new AutoDao().insertAuto(0, "a1", 1, 1, "Focus", 2015, "red", "USD", 12400, 12500, 1, 1, "km", "l", "", "", "2024-01-01 10:00:00", 1, "", 0);
        AppDatabase.getInstance().clearCache();
    }

    /**
     * Inserts one expense of auto 'a1' in USD. full is 1 for a full tank, and station is the fuel
     * station id, 0 for rows that are not fuel.
     */
    private void add(String type, String date, double total, double litres, int probeg, long station, int full) {
        // The price per litre is total / litres, e.g. 2000 / 40 = 50. Rows without litres store 0
        // instead of dividing by zero.
        expenses.insertExpense("e" + count++, 0, "a1", type, "1", "", date, total, litres > 0 ? total / litres : 0,
                "USD", litres, probeg, "", station, full, 0, 0);
    }

    /**
     * Counting back from the current day keeps each recent expense in the same periods, whatever
     * day the test runs.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return DATE.format(c.getTime());
    }

    /**
     * Full tanks at 10000, 10500 and 11000 km with a partial fill at 10300 km, at stations 1, 2, 1
     * and 1. Together they make 6500 $ and 130 l.
     */
    private void fuelings() {
        add("petrol", "2024-01-05 12:00:00", 2000, 40, 10000, 1, 1);
        add("petrol", "2024-01-12 12:00:00", 1000, 20, 10300, 2, 0);
        add("petrol", "2024-01-25 12:00:00", 1500, 30, 10500, 1, 1);
        add("petrol", "2024-02-04 12:00:00", 2000, 40, 11000, 1, 1);
    }

    /**
     * Only the 10- and 5-day expenses fall in the last 30 days. The 60-day one joins at 90 days,
     * the 200- and 100-day ones at a year, and the 800-day one only in the whole period.
     */
    private void recent() {
        add("other", daysAgo(800), 99.75, 0, 11200, 0, 0);
        add("finance", daysAgo(200), 1200, 0, 11500, 0, 0);
        add("wash", daysAgo(100), 120, 0, 11800, 0, 0);
        add("service", daysAgo(60), 5000.25, 0, 12000, 0, 0);
        add("wash", daysAgo(10), 350.60, 0, 12400, 0, 0);
        add("trip", daysAgo(5), 149.40, 0, 12500, 0, 0);
    }

    /**
     * Creates, starts and resumes the screen, then settles so its reads and posted updates are
     * done before the caller asserts.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Ui.settle();
        return activity;
    }

    /** Keeps the background executor busy until the returned latch counts down. */
    private static CountDownLatch holdTheBackgroundExecutor() {
        // The queued task holds an executor worker on the latch until countDown is called. The
        // tests call it only after the screen has asked for its data.
        CountDownLatch busy = new CountDownLatch(1);
        App.backgroundExecutor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        return busy;
    }

    /**
     * Fails with a cast or null error when the id is missing or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Maps each tile under squares_container, keyed by its tag (the expense type), to its title
     * text, e.g. "wash" to "Wash\n351 $\n70%".
     */
    private static Map<String, String> tiles(Activity screen) {
        Map<String, String> tiles = new HashMap<>();
        collect(screen.findViewById(R.id.squares_container), tiles);
        return tiles;
    }

    /**
     * Depth-first walk. A tagged view counts as a tile and its children are not visited, untagged
     * groups are searched further, and other untagged views are skipped.
     */
    private static void collect(View view, Map<String, String> tiles) {
        if (view.getTag() != null) {
            tiles.put((String) view.getTag(), text(view, R.id.title));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    /**
     * Forces a 480 by 2000 px layout so the RecyclerView binds its rows, then joins the texts of
     * the given ids in each bound row.
     */
    private static List<String> rows(RecyclerView list, int... ids) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        // Only rows that fit within the 2000 px height are children, so a longer list is cut at
        // what fits.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                View v = list.getChildAt(i).findViewById(id);
                // A cell that is not visible gives "-". Every cell, the last one included, ends in
                // '|', which is why the expected rows end with '|'.
                row.append(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "-").append('|');
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * The default period holds 350.60 wash and 149.40 trips, 500 in all. Shares are truncated
     * rather than rounded: 350.60 / 500 = 70.1% shows 70% and 29.9% shows 29%, while the sums are
     * rounded, 350.60 to 351.
     */
    @Test
    public void tilesShowEachCategorySumAndShareForEachPeriod() throws Exception {
        fuelings();
        recent();
        StatisticActivity screen = open(StatisticActivity.class, null);
        assertEquals(Map.of("wash", "Wash\n351 $\n70%", "trip", "Trips\n149 $\n29%"), tiles(screen));
        assertEquals("500 $", text(screen, R.id.total));
        assertEquals("5 $/km", text(screen, R.id.total2)); // over the auto's 100 km

        // For 90 days the total is 5000.25 + 350.60 + 149.40 = 5500.25. Service is 90.9%, shown as
        // 90%, and the figure per km is 5500.25 / 100 = 55.
        screen.findViewById(R.id.period_90Days).performClick();
        Ui.settle();
        assertEquals(Map.of("service", "Service\n5,000 $\n90%", "wash", "Wash\n351 $\n6%", "trip", "Trips\n149 $\n2%"), tiles(screen));
        ViewGroup tiles = screen.findViewById(R.id.squares_container);
        // The first row holds one tile, and the larger share gets the wider tile.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.squares_1container)).getChildCount());
        assertTrue(tiles.findViewWithTag("service").getLayoutParams().width > tiles.findViewWithTag("wash").getLayoutParams().width);
        assertEquals("5,500 $", text(screen, R.id.total));
        assertEquals("55 $/km", text(screen, R.id.total2));

        // For a year the 1200 finance and the 120 wash join the total, giving 6820.25. Wash
        // becomes 470.60, shown as 471, and the figure per km is 68.2, shown as 68.
        screen.findViewById(R.id.period_1Year).performClick();
        Ui.settle();
        assertEquals(Map.of("service", "Service\n5,000 $\n73%", "finance", "Finance\n1,200 $\n17%", "wash", "Wash\n471 $\n6%",
                "trip", "Trips\n149 $\n2%"), tiles(screen));
        assertEquals("6,820 $", text(screen, R.id.total));
        assertEquals("68 $/km", text(screen, R.id.total2));

        // The whole period adds the 6500 of fuel and the 99.75 other expense, 13420.25 in all. The
        // other expense's 0.74% is truncated to 0% while its sum rounds to 100.
        screen.findViewById(R.id.period_total).performClick();
        Ui.settle();
        assertEquals(Map.of("petrol", "Fuel\n6,500 $\n48%", "service", "Service\n5,000 $\n37%", "finance", "Finance\n1,200 $\n8%",
                "wash", "Wash\n471 $\n3%", "trip", "Trips\n149 $\n1%", "other", "Other\n100 $\n0%"), tiles(screen));
        assertEquals("13,420 $", text(screen, R.id.total));
        assertEquals("134 $/km", text(screen, R.id.total2));

        // Tapping a tile starts the graph screen with the tile's type in EXTRA_TYPE.
        tiles.findViewWithTag("wash").performClick();
        Intent graph = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatisticGraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("wash", graph.getStringExtra("EXTRA_TYPE"));
    }

    /**
     * The expected bars follow the order the months are listed here, January and February 2024
     * first and then the recent months. The set drops a month that repeats when two recent
     * expenses share it.
     */
    @Test
    public void monthsAreStackedBarsAndATappedBarShowsItsMonth() throws Exception {
        fuelings();
        recent();
        StatisticByMonthActivity screen = open(StatisticByMonthActivity.class, null);
        MyStackedBarChart chart = screen.findViewById(R.id.stackedbarchart);
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        LinkedHashSet<String> months = new LinkedHashSet<>(Arrays.asList("January 2024", "February 2024"));
        for (int days : new int[]{800, 200, 100, 60, 10, 5}) {
            months.add(month.format(DATE.parse(daysAgo(days))));
        }
        List<String> titles = new ArrayList<>();
        for (BarSeries bar : chart.getData()) {
            titles.add(bar.getTitle());
        }
        assertEquals(new ArrayList<>(months), titles);
        // January's fuel: 2000 + 1000 + 1500 = 4500.
        assertEquals(4500, chart.getData().get(0).getEntries().get(0).value, 1e-3);

        // With bars of equal width, width / (2 × bars) is the middle of the first bar, so the
        // ACTION_UP there opens January's dialog.
        float x = chart.getWidth() / (2f * titles.size());
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("January 2024", text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals("Fuel\n4,500 $", text(dialog.getWindow().getDecorView(), R.id.petrol));
        // A category with no sum for the month is hidden in the dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.wash).getVisibility());
    }

    /**
     * A 100 $ trip and 50 $ of parking in the same month show together as Trips 150 $. With a
     * single bar, the chart's centre lands on it.
     */
    @Test
    public void aMonthsBarSumsItsTripsAndParking() throws Exception {
        add("trip", "2024-01-10 12:00:00", 100, 0, 10000, 0, 0);
        add("park", "2024-01-20 12:00:00", 50, 0, 10100, 0, 0);
        StatisticByMonthActivity screen = open(StatisticByMonthActivity.class, null);
        MyStackedBarChart chart = screen.findViewById(R.id.stackedbarchart);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
        assertEquals("Trips\n150 $", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.trip));
    }

    @Test
    public void oneCategoryIsALineOverTheLast12Months() throws Exception {
        fuelings();
        recent();
        // the points are read on the background executor: the chart waits for them while it is busy
        CountDownLatch busy = holdTheBackgroundExecutor();
        StatisticGraphActivity screen = Robolectric.buildActivity(StatisticGraphActivity.class,
                new Intent(App.getInstance(), StatisticGraphActivity.class).putExtra("EXTRA_TYPE", "wash")).setup().get();
        // While the executor is still held, this runs the queued database work and the main-looper
        // tasks. Only then is the executor released and the screen settled, so the points arrive.
        ServerStandIn.drainDb();
        shadowOf(getMainLooper()).idle();
        busy.countDown();
        Ui.settle();
        ValueLineChart chart = screen.findViewById(R.id.cubiclinechart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        List<ValueLinePoint> points = chart.getDataSeries().get(0).getSeries();
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        // Only months with a wash get a point: 120 from 100 days ago and 350.60 from 10 days ago.
        assertEquals(2, points.size());
        assertEquals(month.format(DATE.parse(daysAgo(100))), points.get(0).getLegendLabel());
        assertEquals(120, points.get(0).getValue(), 1e-3);
        assertEquals(month.format(DATE.parse(daysAgo(10))), points.get(1).getLegendLabel());
        assertEquals(350.6, points.get(1).getValue(), 1e-3);

        // the fuelings are older than 12 months
        StatisticGraphActivity petrol = open(StatisticGraphActivity.class,
                new Intent(App.getInstance(), StatisticGraphActivity.class).putExtra("EXTRA_TYPE", "petrol"));
        // With no point in range, the screen shows the empty text and hides the chart.
        assertEquals(View.VISIBLE, petrol.findViewById(R.id.empty_textView).getVisibility());
        assertEquals(View.GONE, petrol.findViewById(R.id.cubiclinechart).getVisibility());
    }

    @Test
    public void fuelUseAveragesTheFullTankPeriods() throws Exception {
        fuelings();
        recent();
        StatisticPetrolActivity screen = open(StatisticPetrolActivity.class, null);
        // (20 + 30 + 40) l over 1000 km; (1000 + 1500 + 2000) $ over 1000 km
        assertEquals("9.0", text(screen, R.id.volume));
        assertEquals("4.5", text(screen, R.id.price));
        assertEquals("l / 100km", text(screen, R.id.volume_text));
        assertEquals("$ / km", text(screen, R.id.price_text));
        // Jan 5 to Feb 4 is 30 days, across which the four fuelings were made.
        assertEquals("4 fuelings over 30 days", text(screen, R.id.petrol_per_days_info));
        // When figures exist, the warning icon is hidden and the fueling row can be tapped.
        assertEquals(View.GONE, screen.findViewById(R.id.attention_imageView).getVisibility());
        assertTrue(screen.findViewById(R.id.fuelingStat_item_container).isEnabled());
    }

    /**
     * Periods run from one full tank to the next, newest first. The 5–25 Jan period holds the
     * partial fill, so it has 20 + 30 = 50 l over 500 km, which is 10.0 l per 100 km, at stations
     * 2 and 1.
     */
    @Test
    public void fuelingPeriodsListDaysConsumptionAndStations() throws Exception {
        fuelings();
        StatisticPetrolActivity petrol = open(StatisticPetrolActivity.class, null);
        petrol.findViewById(R.id.fuelingStat_item_container).performClick();
        StatisticFuelingActivity screen = open(StatisticFuelingActivity.class, shadowOf(petrol).getNextStartedActivity());
        RecyclerView list = screen.findViewById(R.id.list);
        int[] ids = {R.id.date_text, R.id.days, R.id.km_value, R.id.volume, R.id.volume_value, R.id.azs_count};
        // The newer period, 25 Jan to 4 Feb, covers 10 days and 11000 − 10500 = 500 km with 40 l,
        // which is 8.0 l per 100 km, all at station 1.
        assertEquals(Arrays.asList(
                "25 January 2024 - 04 February 2024|10 days|500 km|40.0 l|8.0 l|Stations: 1|",
                "05 January 2024 - 25 January 2024|20 days|500 km|50.0 l|10.0 l|Stations: 2|"), rows(list, ids));
        // The older row shows one view for each distinct station.
        assertEquals(2, ((ViewGroup) list.getChildAt(1).findViewById(R.id.azs_container)).getChildCount());

        // Opens the sort popup, read from the screen's popupWindow field, and picks the effective
        // ordering, which puts the 5–25 Jan period first.
        screen.findViewById(R.id.sort).performClick();
        ((PopupWindow) ReflectionHelpers.getField(screen, "popupWindow")).getContentView().findViewById(R.id.filter_effective_container).performClick();
        assertEquals("05 January 2024 - 25 January 2024|", rows(list, R.id.date_text).get(0));
    }

    @Test
    public void detailsListAndChartOneMetricPerMonth() throws Exception {
        fuelings();
        // The fuel screen is kept in a controller so it can be closed later in the test.
        ActivityController<StatisticPetrolActivity> petrolScreen = Robolectric.buildActivity(StatisticPetrolActivity.class).setup();
        Ui.settle();
        StatisticPetrolActivity petrol = petrolScreen.get();
        petrol.findViewById(R.id.petrol_100km_item_container).performClick();
        StatisticPetrolDetailsActivity screen = open(StatisticPetrolDetailsActivity.class, shadowOf(petrol).getNextStartedActivity());
        assertEquals("Consumption per 100 km", text(screen, R.id.title));
        // the period of 25 Jan - 4 Feb (500 km, 40 l, 2000 $) counts 7 days in January, 3 in February
        int[] ids = {R.id.date_text, R.id.volume_value, R.id.volume, R.id.km_value, R.id.price_value, R.id.fueling};
        assertEquals(Arrays.asList("Feb\n2024|8.0|l / 100km|150|600 $|1 fueling|",
                "Jan\n2024|9.18|l / 100km|850|3,900 $|3 fuelings|"), rows(screen.findViewById(R.id.list), ids));
        // The chart model comes from the first child of layoutGraphView. It lists months newest
        // first, like the list, and its y axis runs to 10 in steps of 1 above the 9.18 maximum.
        ChartModel chart = (ChartModel) ReflectionHelpers.getField(((ViewGroup) screen.findViewById(R.id.layoutGraphView)).getChildAt(0), "model");
        assertEquals(Arrays.asList("Feb", "Jan"), Arrays.asList(chart.getXLabels()));
        assertEquals(8.0, chart.getDataSets().get(0).getValues()[0], 1e-3);
        assertEquals(9.176, chart.getDataSets().get(0).getValues()[1], 1e-3);
        assertEquals(10, chart.getYMax());
        assertEquals(1, chart.getYStep());

        // once the fuel screen is closed the details compute the months themselves
        petrol.finish();
        // Takes the fuel screen through pause, stop and destroy before the details screen is
        // opened again.
        petrolScreen.pause().stop().destroy();
        // Screen type 2 shows money per km: February 600 / 150 = 4.0, January 3900 / 850 = 4.59.
        StatisticPetrolDetailsActivity again = open(StatisticPetrolDetailsActivity.class,
                new Intent(App.getInstance(), StatisticPetrolDetailsActivity.class).putExtra("EXTRA_SCREEN_TYPE", 2));
        assertEquals(Arrays.asList("Feb\n2024|4.0|", "Jan\n2024|4.59|"), rows(again.findViewById(R.id.list), R.id.date_text, R.id.volume_value));
    }

    /**
     * Two full tanks 600 km apart make one 60-day period. Screen type 1 shows litres per month, so
     * each month gets 60 l × its days / 60.
     */
    @Test
    public void aPeriodOverThreeMonthsGivesEachItsShare() throws Exception {
        add("petrol", "2024-01-05 12:00:00", 2000, 40, 10000, 0, 1);
        add("petrol", "2024-03-05 12:00:00", 3000, 60, 10600, 0, 1);
        open(StatisticPetrolActivity.class, null);
        StatisticPetrolDetailsActivity screen = open(StatisticPetrolDetailsActivity.class,
                new Intent(App.getInstance(), StatisticPetrolDetailsActivity.class).putExtra("EXTRA_SCREEN_TYPE", 1));
        // 60 days: 27 in January, 29 in February, 4 in March
        assertEquals(Arrays.asList("Mar\n2024|4.0|", "Feb\n2024|29.0|", "Jan\n2024|27.0|"),
                rows(screen.findViewById(R.id.list), R.id.date_text, R.id.volume_value));
    }

    /**
     * The fuel screen is finished and stopped while its read is held, and then the read is let go.
     * A later task on the same executor is awaited before the screen is destroyed and the posted
     * figures are delivered. The test passes if none of this throws.
     */
    @Test
    public void theFuelScreenClosedBeforeItsFiguresArriveIsNoCrash() throws Exception {
        fuelings();
        CountDownLatch busy = holdTheBackgroundExecutor();
        ActivityController<StatisticPetrolActivity> screen = Robolectric.buildActivity(StatisticPetrolActivity.class).setup();
        ServerStandIn.drainDb();
        screen.get().finish();
        screen.pause().stop();
        busy.countDown();
        CountDownLatch parsed = new CountDownLatch(1);
        App.backgroundExecutor.execute(parsed::countDown);
        parsed.await();
        screen.destroy();
        Ui.settle(); // the figures posted by the parse
    }

    /**
     * Opens every screen with no expenses. It expects no tiles with zero totals, no bars, the
     * graph's empty text, a blank fuel figure with the warning shown and the fueling row disabled,
     * an empty fueling list, and a details list with a single "No expenses yet" row.
     */
    @Test
    public void withoutExpensesEachScreenShowsItsEmptyState() throws Exception {
        StatisticActivity tiles = open(StatisticActivity.class, null);
        assertTrue(tiles(tiles).isEmpty());
        assertEquals("0 $", text(tiles, R.id.total));
        assertEquals("0 $/km", text(tiles, R.id.total2));

        StatisticByMonthActivity byMonth = open(StatisticByMonthActivity.class, null);
        assertTrue(((MyStackedBarChart) byMonth.findViewById(R.id.stackedbarchart)).getData().isEmpty());

        StatisticGraphActivity graph = open(StatisticGraphActivity.class,
                new Intent(App.getInstance(), StatisticGraphActivity.class).putExtra("EXTRA_TYPE", "wash"));
        assertEquals(View.VISIBLE, graph.findViewById(R.id.empty_textView).getVisibility());

        StatisticPetrolActivity petrol = open(StatisticPetrolActivity.class, null);
        assertEquals("", text(petrol, R.id.volume));
        assertEquals(View.VISIBLE, petrol.findViewById(R.id.attention_imageView).getVisibility());
        assertTrue(!petrol.findViewById(R.id.fuelingStat_item_container).isEnabled());

        StatisticFuelingActivity fueling = open(StatisticFuelingActivity.class, null);
        assertEquals(0, ((RecyclerView) fueling.findViewById(R.id.list)).getAdapter().getItemCount());

        StatisticPetrolDetailsActivity details = open(StatisticPetrolDetailsActivity.class,
                new Intent(App.getInstance(), StatisticPetrolDetailsActivity.class).putExtra("EXTRA_SCREEN_TYPE", 0));
        assertEquals(Arrays.asList("No expenses yet|"), rows(details.findViewById(R.id.list), R.id.textView));
        ChartModel chart = (ChartModel) ReflectionHelpers.getField(((ViewGroup) details.findViewById(R.id.layoutGraphView)).getChildAt(0), "model");
        // Even with no data, the chart's y step stays above zero.
        assertTrue(chart.getYStep() > 0);
    }
}
