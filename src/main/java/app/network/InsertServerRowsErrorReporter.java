/*
 * Posted to the main thread by InsertServerRowsTask when writing server rows throws; it logs the
 * table with the exception's message under the label error 3 and shows the data-not-synced toast.
 */
package app.network;

import android.util.Log;

import com.evritro.App;
import com.evritro.R;

import app.util.ViewUtils;

class InsertServerRowsErrorReporter implements Runnable {
    final InsertServerRowsTask task;
    final Exception exception;

    InsertServerRowsErrorReporter(InsertServerRowsTask insertServerRowsTask, Exception exception) {
        this.task = insertServerRowsTask;
        this.exception = exception;
    }

    @Override
    public void run() {

        Log.e("sync=" + this.task.applier.table, "error 3 => " + this.exception.getMessage());
        ViewUtils.showToastById(App.getInstance(), R.string.all_dataNotSynced);
    }
}
