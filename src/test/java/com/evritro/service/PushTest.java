package com.evritro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evritro.App;
import com.evritro.ServerStandIn;
import com.evritro.Ui;
import com.evritro.ui.activity.proversion.ProVersionActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import app.network.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the registration of the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Builds the intent a messaging event would carry, leaving the type extra out when it is null,
     * and runs one start command of the service. The notification is then looked up under the id
     * message.hashCode(), so null comes back if the service posted it under any other id.
     */
    private static Notification push(String type, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Car log").putExtra("message", message);
        if (type != null) {
            intent.putExtra("type", type);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(message.hashCode());
    }

    private static String screen(Notification notification) {
        // The saved intent behind the notification's content intent names the activity that a tap
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void eachKindOfMessagePostsANotificationOpeningItsScreen() throws Exception {
        // Waits for the start-up catalogue sync and clears the static settings before the pushes
        // are sent.
        Ui.freshInstall(); // the app's sync at start ends before the next test's app starts
        Notification reminder = push("notification", "The insurance ends tomorrow");
        assertEquals("The insurance ends tomorrow", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.evritro.ui.activity.alerts.AlertsActivity", screen(reminder));
        // A "news" type and a missing type both lead to the main screen; only "notification" leads
        // to the alerts screen.
        assertEquals("com.evritro.ui.activity.MainActivity", screen(push("news", "A new version is out")));
        assertEquals("com.evritro.ui.activity.MainActivity", screen(push(null, "Hello")));
    }

    @Test
    public void onceLoggedInTheTokenIsRegisteredWithTheServer() throws Exception {
        ServerStandIn.start();
        int before = ServerStandIn.state().getJSONArray("push").length();
        Robolectric.buildActivity(ProVersionActivity.class).setup();
        // Without a stored user the screen must neither set the flag nor send a token.
        assertFalse(App.getSettings().getBoolean("PUSH_REGISTERED"));
        assertEquals(before, ServerStandIn.state().getJSONArray("push").length());

        String login = UUID.randomUUID() + "@mail.example";
        // The reply is read by position: index 1 is parsed as the user id and index 4 is stored as
        // the password.
        List<String> reply = ApiClient.getApiService().register(login, "secret", "Ann").execute().body();
        App.getSettings().putLong("USER_ID", Long.parseLong(reply.get(1)));
        App.getSettings().putString("USER_LOGIN", login);
        App.getSettings().putString("USER_PASS", reply.get(4));
        Robolectric.buildActivity(ProVersionActivity.class).setup();
        // Registration runs on another thread, so the main looper is run until the flag turns
        // true.
        Ui.until(() -> App.getSettings().getBoolean("PUSH_REGISTERED"));

        JSONArray registered = ServerStandIn.state().getJSONArray("push");
        assertEquals(before + 1, registered.length());
        // The new entry sits at index before, directly after the entries counted at the start.
        JSONObject push = registered.getJSONObject(before);
        assertEquals(login, push.getString("login"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), push.getString("token"));
        assertEquals(reply.get(1), push.get("user_id").toString());
    }
}
