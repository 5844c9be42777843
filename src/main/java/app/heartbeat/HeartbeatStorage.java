package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records when a heartbeat was last sent, per SDK tag and overall, in shared preferences. A
 * heartbeat is due when none was recorded in the day before the given time; answering true records
 * that time.
 */
class HeartbeatStorage {
    static final String PREFS = "heartbeat_storage";
    static final String GLOBAL = "global";
    private static final String SDK_PREFIX = "sdk:";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static HeartbeatStorage instance;
    private final SharedPreferences prefs;

    private HeartbeatStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized HeartbeatStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatStorage(context.getApplicationContext());
        }
        return instance;
    }

    synchronized boolean shouldSendSdkHeartbeat(String tag, long millis) {
        return due(SDK_PREFIX + tag, millis);
    }

    synchronized boolean shouldSendGlobalHeartbeat(long millis) {
        return due(GLOBAL, millis);
    }

    private boolean due(String key, long millis) {
        if (prefs.contains(key) && millis - prefs.getLong(key, 0) < DAY_MILLIS) {
            return false;
        }
        prefs.edit().putLong(key, millis).apply();
        return true;
    }
}
