/*
 * Runs on the main thread, posted through App.mainHandler when DeleteRowsTask fails; it logs the
 * table with the label error 1 and shows the data-not-synced toast.
 */
package app.network;

import android.util.Log;

import com.evritro.App;
import com.evritro.R;

import app.util.ViewUtils;

class DeleteRowsErrorReporter implements Runnable {
    final DeleteRowsTask task;

    DeleteRowsErrorReporter(DeleteRowsTask deleteRowsTask) {
        this.task = deleteRowsTask;
    }

    @Override
    public void run() {

        Log.e("sync=" + this.task.applier.table, "error 1");
        ViewUtils.showToastById(App.getInstance(), R.string.all_dataNotSynced);
    }
}
