package com.evritro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.g_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.u_2;
import com.evritro.R;
import com.evritro.ui.activity.MainActivity;
import com.evritro.ui.activity.alerts.AlertsActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Reads only the data payload; a missing title, message or type comes back as null.
     */
    private void showNotification(u_2 remoteMessage) {

        Map<String, String> data = remoteMessage.d();
        String title = data.get("title");
        String message = data.get("message");
        String type = data.get("type");

        Intent intent = new Intent(this, MainActivity.class);
        if (type != null) {
            if (type.equals("notification")) {
                intent = new Intent(this, AlertsActivity.class);
            }
        }

        // The message hash is both the PendingIntent request code and the notification ID. The
        // same text therefore replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes
        // its intent. A null message uses 0, so all such notifications share one slot.
        int code = (message != null ? message.hashCode() : 0);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and up; below that the builder gets an empty ID.
        // Re-creating an existing channel does not change its importance.
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = "push1";

            String description = "PUSH notifications";
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MA", NotificationManager.IMPORTANCE_MAX);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            notificationManager.createNotificationChannel(mChannel);
        }

        g_2.e_2 notificationBuilder = new g_2.e_2(this, NOTIFICATION_CHANNEL_ID)
                .z(R.drawable.ic_i32_auto)
                .l(title)
                .k(message)
                .w(1)
                .g(true)
                .A(defaultSoundUri)
                .j(pendingIntent);

        notificationManager.notify(code /* ID of notification */, notificationBuilder.c());
    }

    @Override
    public void p(u_2 remoteMessage) {
        showNotification(remoteMessage);
    }
}
