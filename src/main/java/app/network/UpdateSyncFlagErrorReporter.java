/*
 * Posted to the main thread when UpdateSyncFlagTask fails; it logs the table with the label error
 * 2 and shows the data-not-synced toast.
 */
package app.network;

import android.util.Log;

import com.evritro.App;
import com.evritro.R;

import app.util.ViewUtils;

class UpdateSyncFlagErrorReporter implements Runnable {
    final UpdateSyncFlagTask task;

    UpdateSyncFlagErrorReporter(UpdateSyncFlagTask updateSyncFlagTask) {
        this.task = updateSyncFlagTask;
    }

    @Override
    public void run() {

        Log.e("sync=" + this.task.applier.table, "error 2");
        ViewUtils.showToastById(App.getInstance(), R.string.all_dataNotSynced);
    }
}
