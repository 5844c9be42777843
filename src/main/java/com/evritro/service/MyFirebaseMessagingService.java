/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived hands
 * the message to showNotification, which reads title, message and type from the data map. It then
 * picks the activity to open and posts the notification under an id derived from the message text.
 */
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

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evritro.R;
import com.evritro.ui.activity.MainActivity;
import com.evritro.ui.activity.alerts.AlertsActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        String type = data.get("type");

        Intent intent = new Intent(this, MainActivity.class);
        // A type of "notification" opens AlertsActivity; a null or any other type keeps
        // MainActivity.
        if (type != null) {
            if (type.equals("notification")) {
                intent = new Intent(this, AlertsActivity.class);
            }
        }

        // The text's hash is both the PendingIntent request code and the notification id. A repeat
        // of the same text replaces the earlier notification and updates its intent, and a null
        // message uses 0.
        int code = (message != null ? message.hashCode() : 0);

        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and closes
        // any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "";
        // Channels exist only from Android O. On older versions the empty channelId is ignored,
        // and the builder's high priority decides how the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "push1";

            String description = "PUSH notifications";
            NotificationChannel channel = new NotificationChannel(channelId, "MA", NotificationManager.IMPORTANCE_MAX);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_i32_auto)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        notificationManager.notify(code /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }
}
