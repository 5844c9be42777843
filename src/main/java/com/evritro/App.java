/*
 * Sets up process-wide state at startup. It opens the database, keeps the context, resources,
 * main-thread handler, device id and billing client in static fields, and configures the toast,
 * download, upload and billing libraries. Other code reaches this state through the static
 * accessors, and those fields stay null until onCreate has assigned them. Database work is queued
 * on dbQueue: a consumable-id reset, then format setup that starts a catalogue sync in
 * BackgroundInitTask.
 */
package com.evritro;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.db.AppDatabase;
import app.db.UserReminders;

import java.net.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.util.TaskExecutor;
import app.util.PreferenceHelper;
import app.util.MiscUtils;
import app.util.TypefaceCache;

import app.network.SyncManager;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import org.solovyev.android.checkout.Billing;

import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import es.dmoral.toasty.Toasty;

import okhttp3.OkHttpClient;

public class App extends Application {
    /**
     * Shared queue for database work that other classes post runnables to; onCreate sets its
     * priority to Thread.MAX_PRIORITY.
     */
    public static TaskExecutor dbQueue  = new TaskExecutor("dbQueue");
    public static Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Assigned in onCreate and null before then, so getInstance and getSettings only work after
     * the application is created.
     */
    private static App instance;
    private static Context appContext;
    public static Resources resources;
    public static String lastSyncTable = "";
    public static String lastSyncData = "";
    /**
     * Created on the main looper in onCreate. It is volatile because other threads read it to post
     * UI work.
     */
    public static volatile Handler mainHandler;
    public static SQLiteDatabase database;
    public static AppDatabase dbHelper;

    public static int lastSyncBack = 0;
    private static String androidId;
    private static Billing checkout;

    public static Billing getCheckout() {
        return checkout;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static App getInstance() {
        return instance;
    }
    public static Context getAppContext() {
        return App.appContext;
    }
    public static PreferenceHelper getSettings() {
        return PreferenceHelper.getInstance(App.getInstance());
    }

    /**
     * Reads getAppContext, which is why onCreate assigns appContext before calling this. The log
     * reports the schema version and what databaseExists returns.
     */
    public static void openDb() {
        App.dbHelper = new AppDatabase(App.getAppContext());
        App.database = dbHelper.getWritableDatabase();
        Log.w("evritro, App", "openDb database; version " + App.database.getVersion() + " exists: " + App.dbHelper.databaseExists());
    }

    // Dumps the expenses table to the debug log
    public static void logExpenses() {
        final String TAG = "AppTest";
        Cursor cursor = App.database.rawQuery("SELECT * FROM expenses", null);
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i<columns.length; i++) {
            Log.d(TAG, "auto_models; i = " + i + "; columnName[" + i + "] = " + columns[i]);
        }
        Log.d(TAG, "count = " + cursor.getCount());
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and only the count of 0 is logged.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(0);
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            String price = cursor.getString(cursor.getColumnIndex("price"));
            String probeg = cursor.getString(cursor.getColumnIndex("probeg"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String autoId = cursor.getString(cursor.getColumnIndex("auto_id"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync"));
            Log.d(TAG, "auto_models; id = " + id + "; user_id=" + userId + "; uid = " + uid
                    + "; price = " + price + "; probeg=" + probeg + "; total = " + total
                    + "; type = " + type + "; auto_id = " + autoId + "; sync = " + sync);
            cursor.moveToNext();
        }
        cursor.close();
    }


    /**
     * Runs the reset on dbQueue instead of the calling thread. Any exception is printed and
     * swallowed inside the queued task.
     */
    private void resetConsumableIds() {
        dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new UserReminders().resetConsumableIds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because openDb calls getAppContext, and later code relies on getInstance.
        App.instance = this;
        App.appContext = getApplicationContext();
        App.openDb();
        Log.e("evritro, App", "dbExists = " + App.dbHelper.databaseExists());

        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        App.mainHandler = new Handler(getMainLooper());

        App.dbQueue.setPriority(Thread.MAX_PRIORITY);

        App.resources = getResources();

        // ANR-WatchDog reports when the main thread stays blocked for longer than 5000 ms.
        new com.github.anrwatchdog.ANRWatchDog(5000).start();

        // Colours are read from App.resources, which is why resources is assigned just above.
        Toasty.Config.getInstance()
                .setErrorColor(App.resources.getColor(android.R.color.holo_red_light))
                .setInfoColor(App.resources.getColor(android.R.color.black))
                .setSuccessColor(App.resources.getColor(android.R.color.holo_green_light))
                .setWarningColor(App.resources.getColor(android.R.color.holo_orange_light))
                .setTextColor(App.resources.getColor(android.R.color.white))
                .setToastTypeface(TypefaceCache.get(getApplicationContext(), "OpenSans-Light.ttf"))
                .setTextSize(16)
                .apply();

        // Downloads time out after 15000 ms on connect or read and bypass any system proxy.
        FileDownloadUrlConnection.Configuration connectionConfig = new FileDownloadUrlConnection.Configuration()
                .connectTimeout(15000)
                .readTimeout(15000)
                .proxy(Proxy.NO_PROXY);
        FileDownloadUrlConnection.Creator connectionCreator = new FileDownloadUrlConnection.Creator(connectionConfig);
        com.liulishuo.filedownloader.FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(connectionCreator)
                .commit();

        // Uploads use their own OkHttp client, whose connect, read and write timeouts are each 5 *
        // 60 = 300 seconds.
        UploadService.NAMESPACE = "com.evritro";
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder
                .connectTimeout(5 * 60L, TimeUnit.SECONDS)
                .readTimeout(5 * 60L, TimeUnit.SECONDS)
                .writeTimeout(5 * 60L, TimeUnit.SECONDS);
        OkHttpStack httpStack = new OkHttpStack(clientBuilder.build());
        UploadService.HTTP_STACK = httpStack;

        // Kept in checkout for getCheckout. The listener below shows a long toast whenever the
        // Play Store reports changed purchases.
        checkout = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return "YOUR_BASE64_PUBLIC_KEY";
            }
        });
        checkout.addPlayStoreListener(new org.solovyev.android.checkout.PlayStoreListener() {
            @Override
            public void onPurchasesChanged() {
                Toast.makeText(App.this, "purchases_changed", Toast.LENGTH_LONG).show();
            }
        });


        resetConsumableIds();

        // Format setup and the start of the catalogue sync share one queued runnable, so
        // initFormats completes before the task is started. A failure is printed, not rethrown.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MiscUtils.initFormats();
                    new BackgroundInitTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs synchronously on the main thread at the end of startup, reading the database opened
        // above.
        logExpenses();
    }



    /**
     * Only doInBackground does work: it syncs all catalogues, prints any exception and returns
     * null. The other hooks do nothing.
     */
    class BackgroundInitTask extends AsyncTask<String, String, String>
    {
        public BackgroundInitTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SyncManager.syncAllCatalogues();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }
}
