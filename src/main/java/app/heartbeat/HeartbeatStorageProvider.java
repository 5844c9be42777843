/*
 * Supplies HeartbeatStorage on demand as a raw, untyped Provider. It keeps the Context and calls
 * HeartbeatStorage.getInstance with it on every get.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.inject.Provider;

final class HeartbeatStorageProvider implements Provider {
    private final Context context;

    private HeartbeatStorageProvider(Context context) {
        this.context = context;
    }

    public static Provider create(Context context) {
        return new HeartbeatStorageProvider(context);
    }

    @Override
    public Object get() {
        return HeartbeatStorage.getInstance(context);
    }
}
