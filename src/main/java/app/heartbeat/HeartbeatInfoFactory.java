package app.heartbeat;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Supplies the heartbeat storage for the context given at creation; each get() asks
 * HeartbeatStorage.getInstance again.
 */
final class HeartbeatInfoFactory implements Provider {
    private final Context context;

    private HeartbeatInfoFactory(Context context) {
        this.context = context;
    }

    public static Provider create(Context context) {
        return new HeartbeatInfoFactory(context);
    }

    @Override
    public Object get() {
        return HeartbeatStorage.getInstance(context);
    }
}
