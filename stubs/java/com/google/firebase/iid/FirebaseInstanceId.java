package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.evritro.App;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (the real one needs Google Play services): the token of
 * this app install, made once and kept in its own preferences file.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
