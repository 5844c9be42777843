/*
 * Runs on the main thread after a table's reply has been applied: it reports success (isError
 * false) to the chain's callback when there is one, then sends a local ACTION_UPDATE broadcast
 * through LocalBroadcastManager so listening screens can reload.
 */
package app.network;

import android.content.Intent;

import com.evritro.App;

class SyncCompletionNotifier implements Runnable {
    final ServerDataApplier applier;

    SyncCompletionNotifier(ServerDataApplier serverDataApplier) {
        this.applier = serverDataApplier;
    }

    @Override
    public void run() {
        if (this.applier.handler.callback != null) {
            this.applier.handler.callback.onComplete(false);
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("ACTION_UPDATE"));
    }
}
