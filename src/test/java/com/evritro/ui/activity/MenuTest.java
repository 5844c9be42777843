package com.evritro.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.expenses.ExpensesActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.network.ApiClient;

import static com.evritro.ui.activity.HomeData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
    }

    /**
     * Built and settled so that any work the screen starts when it is created has ended before the
     * test goes on.
     */
    private static MenuActivity menu() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Ui.settle();
        return menu;
    }

    /** Types the texts into the fields of the dialog shown last, then taps the button. */
    private static void fill(int button, Object... idsAndTexts) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The arguments come as pairs of a field id and its text; an odd count runs past the
        // array, and a swapped pair fails its cast.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.findViewById(button).performClick();
    }

    private static void account(String email, String password, String name) throws Exception {
        // Creates the account straight on the server; the reply is not used.
        ApiClient.getApiService().register(email, password, name).execute();
    }

    private static int count(String table) {
        // The table name is joined into the SQL; every call here passes a fixed name.
        android.database.Cursor c = App.database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void registeringOffersToSendTheLocalDataToTheNewAccount() throws Exception {
        HomeData.autoWithHistory();
        MenuActivity menu = menu();
        menu.findViewById(R.id.sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reg).performClick();
        fill(R.id.reg, R.id.name_edit, "Eva", R.id.login_edit, java.util.UUID.randomUUID() + "@mail.example", R.id.pass_edit, "secret");
        Ui.until(() -> "You are registered".equals(ShadowToast.getTextOfLatestToast()));
        // The offer counts what autoWithHistory inserted: one auto, five expenses and two
        // reminders.
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("autos: 1\nexpenses: 5\nreminders: 2\n"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Accepting the offer closes the menu while the upload goes on in the background.
        assertTrue(menu.isFinishing());

        String user = App.getSettings().getLong("USER_ID") + "";
        Ui.until(() -> {
            try {
                JSONObject rows = ServerStandIn.state().getJSONObject("rows");
                JSONObject expenses = rows.has(user) ? rows.getJSONObject(user).optJSONObject("expenses") : null;
                return expenses != null && expenses.length() == 5;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(ServerStandIn.state().getJSONObject("rows").getJSONObject(user).getJSONObject("autos").has("a1"));
        ServerStandIn.settle(); // the new account's sync ends here, not in the next test
    }

    @Test
    public void aWrongPasswordIsSaidAndTheRightOneLogsInInPlaceOfTheLocalData() throws Exception {
        account("ann.login@mail.example", "right", "Ann");
        HomeData.autoWithHistory();
        // The controller is kept so that the same home screen can be paused now and resumed after
        // the login.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.settle();
        home.pause();
        MenuActivity menu = menu();
        menu.findViewById(R.id.sign).performClick();
        // A wrong password leaves the menu open.
        fill(R.id.login, R.id.login_edit, "ann.login@mail.example", R.id.pass_edit, "wrong");
        Ui.until(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(menu.isFinishing());

        // Only the password is typed again; the login entered before stays in its field.
        fill(R.id.login, R.id.pass_edit, "right");
        Ui.until(() -> "You are logged in".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menu.isFinishing());
        home.resume();
        // On resume the home screen reloads from the account, which has no autos, so the title
        // turns empty.
        Ui.until(() -> text(home.get(), R.id.title).isEmpty());
        // Every value is empty and the reminder reads "no", because the local autos were replaced
        // by the account's empty data.
        assertEquals("|||no", text(home.get(), R.id.probeg_value) + "|" + text(home.get(), R.id.fuel_consumption_value_textView) + "|"
                + text(home.get(), R.id.cost_value_textView) + "|" + text(home.get(), R.id.reminders_value_textView));
        assertEquals(0, count("autos"));
        MenuActivity again = menu();
        assertEquals("Hello, Ann", text(again, R.id.title));
        assertEquals("Log out", text(again, R.id.sign));
    }

    @Test
    public void aForgottenPasswordIsSentToARegisteredEmailOnly() throws Exception {
        account("bob.recover@mail.example", "x", "Bob");
        MenuActivity menu = menu();
        menu.findViewById(R.id.sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.forgot).performClick();
        fill(R.id.send, R.id.email_edit, "nobody@mail.example");
        Ui.until(() -> "No account has this e-mail".equals(ShadowToast.getTextOfLatestToast()));
        fill(R.id.send, R.id.email_edit, "bob.recover@mail.example");
        Ui.until(() -> "A new password was sent to your e-mail".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ServerStandIn.state().getJSONArray("recoveries").toString().contains("bob.recover@mail.example"));
    }

    @Test
    public void loggingOutClearsTheAccountAndTheLocalDataAndStartsAgain() throws Exception {
        // These settings describe a logged-in pro user, and logging out must remove all of them.
        App.getSettings().putLong("USER_ID", 77);
        App.getSettings().putString("USER_NAME", "Kim");
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        HomeData.autoWithHistory();
        MenuActivity menu = menu();
        menu.findViewById(R.id.sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
        Ui.settle();
        assertEquals(0, count("autos") + count("expenses") + count("user_reminders"));
        assertFalse(App.getSettings().contains("USER_ID") || App.getSettings().contains("USER_NAME") || App.getSettings().contains("IS_PRO_VERSION"));
        Intent start = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // The clear-task flag makes the restarted home screen drop the old back stack.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aLanguageChosenBringsTheScreenBackInIt() throws Exception {
        MenuActivity menu = menu();
        menu.findViewById(R.id.change_lang_container).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("Русский|Українська", text(choice.getWindow().getDecorView(), R.id.btnLang1) + "|" + text(choice.getWindow().getDecorView(), R.id.btnLang2));
        choice.findViewById(R.id.btnLang1).performClick();
        // The default locale is reset afterwards, so that later tests do not run in the chosen
        // language.
        try {
            MenuActivity again = Ui.next(menu, MenuActivity.class);
            assertEquals("Мои автомобили|Главные кнопки|Русский", text(again, R.id.my_auto) + "|" + text(again, R.id.main_buttons_settings) + "|" + text(again, R.id.lang));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void thePenniesAndMileageTogglesChangeWhatTheListsShow() throws Exception {
        HomeData.autoWithHistory();
        // 9250 over 1000 km is 9.25 per km, shown as 9 until pennies are turned on.
        assertEquals("9 руб / km", text(HomeData.home(), R.id.cost_value_textView));
        MenuActivity menu = menu();
        menu.findViewById(R.id.show_penny).performClick();
        assertEquals("9.25 руб / km", text(HomeData.home(), R.id.cost_value_textView));

        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        Ui.settle();
        // Row 1 holds the 2000 fueling at 51000 km; its mileage shows only once the toggle is on.
        assertFalse(Ui.row(list.findViewById(R.id.list), 1).contains("51000 km"));
        menu.findViewById(R.id.show_milage).performClick();
        // A new list screen is built after the toggle, and its rows are then checked again.
        list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        Ui.settle();
        RecyclerView rows = list.findViewById(R.id.list);
        assertTrue(Ui.row(rows, 1), Ui.row(rows, 1).contains("2,000.00 руб|51000 km"));
    }
}
