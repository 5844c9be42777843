/*
 * Each test seeds expenses through ExpensesTable.insertExpense and opens the list with Forms.list.
 * It compares Forms.rows, one line per row with cells joined by "|", against text built by row().
 * A header row for the month comes first, and the total comes last when more than one expense is
 * shown. Filters are picked from the popup that R.id.filter opens. The refresh test logs in
 * through ServerStandIn and polls it until the pulled expense is stored.
 */
package com.evritro.ui.activity.expenses;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.ExpensesTable;
import app.list.CursorRecyclerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of the current auto's expenses: its order, its category filters and its pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListTest {
    /**
     * Index i of TYPES goes with titles[i] and filters[i] in the first test, and with the expense
     * on day i + 1.
     */
    private static final String[] TYPES = {"petrol", "wash", "trip", "service", "finance", "other"};

    @Before
    public void setUp() throws Exception {
        // Gives every test a current auto "a1" with mileage shown and the server running.
        Forms.setUp();
    }

    private static void expense(String uid, long userId, String auto, String type, int day) {
        // The date is built as "2024-03-0" + day, so only days 1 to 9 form a valid date. Day 3
        // gives 2024-03-03, an amount of 300 and a mileage of 1003.
        new ExpensesTable().insertExpense(uid, userId, auto, type, "", "", "2024-03-0" + day + " 10:00:00",
                day * 100, 0, "RUB", 0, 1000 + day, "", 0, 0, 0, 0);
    }

    private static String row(String title, int day) {
        // Mirrors the row text: ("Trips", 3) gives "Trips|03 Mar 2024|300 руб|1003 km|".
        return title + "|0" + day + " Mar 2024|" + day + "00 руб|" + (1000 + day) + " km|\n";
    }

    private static void filter(ExpensesActivity list, int container) throws Exception {
        list.findViewById(R.id.filter).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(container).performClick();
        Ui.settle();
    }

    private static int circle(RecyclerView rows, int position) {
        ImageView icon = rows.getChildAt(position).findViewById(R.id.img);
        // A category is told by the fill colour of the icon's round background.
        return ((GradientDrawable) icon.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void theAutosExpensesNewestFirstAndByCategory() throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            expense("e" + i, -1, "a1", TYPES[i], i + 1);
        }
        // Seeded on a2, which is not current, so it never appears, and the total stays 100 + 200 +
        // ... + 600 = 2,100.
        expense("x", -1, "a2", "wash", 7); // another auto's
        String[] titles = {"Fuel", "Wash", "Trips", "Service", "Finance", "Other"};
        int[] filters = {R.id.filter_petrol_container, R.id.filter_wash_container, R.id.filter_park_container,
                R.id.filter_service_container, R.id.filter_finance_container, R.id.filter_other_container};

        ExpensesActivity list = Forms.list(new Intent());
        StringBuilder all = new StringBuilder("Mar 2024|\n");
        // Newest first: day 6 ("Other") comes directly after the header, and day 1 ("Fuel") comes
        // last before the total.
        for (int i = TYPES.length - 1; i >= 0; i--) {
            all.append(row(titles[i], i + 1));
        }
        assertEquals(all + "Total: 2,100 руб|\n", Forms.rows(list));
        RecyclerView rows = list.findViewById(R.id.list);
        // Child 0 is the month header, so child 1 is the day 6 "other" expense, and child 6 is the
        // day 1 fuel expense.
        assertEquals(App.getInstance().getColor(R.color.tab_cyan), circle(rows, 1)); // other
        assertEquals(App.getInstance().getColor(R.color.tab_green), circle(rows, 6)); // fuel
        for (int i = 0; i < TYPES.length; i++) {
            filter(list, filters[i]);
            // A filter leaves one expense, and a single shown expense gets no total row.
            assertEquals("Mar 2024|\n" + row(titles[i], i + 1), Forms.rows(list));
        }
        filter(list, R.id.filter_no_container);
        assertEquals(all + "Total: 2,100 руб|\n", Forms.rows(list));
        // the statistics open it on one category
        assertEquals("Mar 2024|\n" + row("Service", 4), Forms.rows(Forms.list(new Intent().putExtra("EXTRA_TYPE", "service"))));
    }

    @Test
    public void aListWithoutItsCursorShowsItIsEmpty() throws Exception {
        expense("e1", -1, "a1", "wash", 1);
        ExpensesActivity list = Forms.list(new Intent());
        ((CursorRecyclerAdapter<?>) ((RecyclerView) list.findViewById(R.id.list)).getAdapter()).swapCursor(null);
        Ui.settle(); // the headers go with the cursor: its one row is the empty message
        // With the cursor gone, the list holds only the empty-list message.
        assertEquals(list.getString(R.string.expenseLVCtrl_costsListIsEmpty) + "|\n", Forms.rows(list));
    }

    @Test
    public void pullToRefreshSyncsWhenLoggedIn() throws Exception {
        // Before logging in, pull to refresh is disabled.
        assertFalse(((SwipeRefreshLayout) Forms.list(new Intent()).findViewById(R.id.swipeContainer)).isEnabled());

        long userId = Long.parseLong(ServerStandIn.logIn());
        ExpensesActivity list = Forms.list(new Intent());
        ServerStandIn.settle(); // the sync that opening the list starts
        // Inserted after the opening sync has finished, with the logged-in user's id, so only the
        // pull can send it.
        expense("e1", userId, "a1", "wash", 1);

        SwipeRefreshLayout pull = list.findViewById(R.id.swipeContainer);
        assertTrue(pull.isEnabled());
        Ui.pullDown(list.findViewById(R.id.list));
        // Polls the server until e1 arrives; the checked exception from stored() is rethrown as an
        // AssertionError, because the lambda cannot throw it.
        Ui.until(() -> {
            try {
                return ServerStandIn.stored(String.valueOf(userId), "expenses", "e1") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Waits for the refresh spinner to stop before reading the rows.
        Ui.until(() -> !pull.isRefreshing());
        assertEquals("Mar 2024|\n" + row("Wash", 1), Forms.rows(list)); // the open list shows it after the pull
    }
}
