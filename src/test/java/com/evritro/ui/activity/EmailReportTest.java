package com.evritro.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.network.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmailReportTest {

    /**
     * Adds a current auto and one wash expense per given date, all with the same total and
     * mileage; with no dates the auto has no expenses at all.
     */
    private static void autoWithExpenses(String uid, String... dates) {
        HomeData.auto(uid, 201, "Focus", 50000, 1);
        for (String date : dates) {
            HomeData.expense(uid, "wash", date, 500, 0, 40000);
        }
    }

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
    }

    @Test
    public void loggedInThePickedRangeIsSentAndTheServerRecordsIt() throws Exception {
        String login = java.util.UUID.randomUUID() + "@mail.example";
        // Registering through the API gives a real account id and password, which are stored so
        // that the screen sends the report as that account.
        List<String> account = ApiClient.getApiService().register(login, "secret", "Eva").execute().body();
        App.getSettings().putLong("USER_ID", Long.parseLong(account.get(1)));
        App.getSettings().putString("USER_PASS", account.get(4));
        autoWithExpenses("a1", "2024-03-05", "2024-06-20");

        MainActivity home = HomeData.home();
        home.findViewById(R.id.stat_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.email_report).performClick();
        EmailReportActivity screen = Ui.next(home, EmailReportActivity.class);
        Ui.settle();
        // The two ends of the range come from the earliest and the latest expense of the auto.
        assertEquals("Tue, 05 March 2024", ((TextView) screen.findViewById(R.id.date_from_value)).getText().toString());
        assertEquals("Thu, 20 June 2024", ((TextView) screen.findViewById(R.id.date_to_value)).getText().toString());

        screen.findViewById(R.id.date_from_container).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 3 picks the fourth month, as the "from" check below
        // expects.
        picker.updateDate(2024, 3, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
        screen.findViewById(R.id.send).performClick();
        Ui.until(() -> Ui.dialogText().contains("The report was sent"));

        JSONArray reports = ServerStandIn.state().getJSONArray("reports");
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals(login, report.getString("email"));
        // Only the day of the start is checked, not its time; the end keeps the expense's 10:00:00
        // time.
        assertTrue(report.getString("from"), report.getString("from").startsWith("2024-04-01 "));
        assertEquals("2024-06-20 10:00:00", report.getString("to"));
        ServerStandIn.settle(); // the home screen's sync ends here, not in the next test
    }

    @Test
    public void anAutoWithoutExpensesShowsNoDataEvenWhenAnotherHasSome() throws Exception {
        // The other auto is not current (last argument 0), so its expense must not count for the
        // current, empty one.
        HomeData.auto("other", 201, "Focus", 50000, 0);
        HomeData.expense("other", "wash", "2024-03-05", 500, 0, 40000);
        autoWithExpenses("empty");
        Robolectric.buildActivity(EmailReportActivity.class).setup();
        Ui.settle();
        assertEquals("no data", ShadowToast.getTextOfLatestToast());
    }
}
