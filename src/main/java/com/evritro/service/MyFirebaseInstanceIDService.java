/*
 * Registers the device's push token with the server for the logged-in user and records the outcome
 * in the PUSH_REGISTERED setting.
 */
package com.evritro.service;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evritro.App;

import api.ApiService;
import app.network.ApiClient;
import app.network.SyncManager;

import java.util.List;

import app.network.Callback;
import retrofit2.Response;

import retrofit2.Call;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    public static void registerPushToken(String token) {
        // Returns early when no user is logged in, leaving PUSH_REGISTERED as it was.
        if (!SyncManager.isLoggedIn()) {
            return;
        }

        ApiService apiService = ApiClient.getApiService();
        // Sends the stored user login, the token and App's Android id. Success sets the flag to
        // true and an error sets it to false.
        apiService.registerPush(App.getSettings().getString("USER_LOGIN"), token, App.getAndroidId()).enqueue(new Callback<List<String>>() {
            @Override
            public void onSuccess(Call<List<String>> call, Response<List<String>> response) {
                App.getSettings().putBoolean("PUSH_REGISTERED", true);
            }

            @Override
            public void onError(Call<List<String>> call, Throwable throwable) {
                App.getSettings().putBoolean("PUSH_REGISTERED", false);
            }
        });
    }
}
