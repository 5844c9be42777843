/*
 * Runs on App.dbQueue after save is tapped. It queues an insert when the activity has no uid and
 * an update otherwise, then posts ShowSavedTask to the UI thread without waiting for the queued
 * write.
 */
package com.evritro.ui.activity.autos;

import app.db.AppDatabase;

import app.util.MiscUtils;

import com.evritro.App;

class SaveAutoTask implements Runnable {
    final AddOrEditAutoActivity activity;
    final int year;
    final int mileage;
    final String vin;
    final String note;

    SaveAutoTask(AddOrEditAutoActivity activity, int year, int mileage, String vin, String note) {
        this.activity = activity;
        this.year = year;
        this.mileage = mileage;
        this.vin = vin;
        this.note = note;
    }

    @Override
    public void run() {
        boolean isCurrent = true;
        // For a new auto, isCurrent stays true only when AppDatabase reports no current auto.
        if (MiscUtils.isNullOrEmpty(activity.getAutoUid())) {
            // A new auto becomes the current one only if there is none yet
            if (AppDatabase.getInstance().getCurrentAuto() != null) {
                isCurrent = false;
            }
            App.dbQueue.execute(new InsertAutoTask(this, isCurrent));
        } else {
            // The stored currency is captured before the update is queued.
            // UpdateExpensesCurrencyTask is queued only when both codes are non-null and differ,
            // for example "USD" to "EUR".
            String oldCurrencyCode = activity.getAuto().currency;
            App.dbQueue.execute(new UpdateAutoTask(this));
            if (oldCurrencyCode != null && activity.getSelectedCurrencyCode() != null &&
                    !oldCurrencyCode.equals(activity.getSelectedCurrencyCode())) {
                App.dbQueue.execute(new UpdateExpensesCurrencyTask(this));
            }
            // updateProbeg runs right here, not through the queue, using the mileage taken from
            // the form.
            AppDatabase.updateProbeg(activity.getAuto(), mileage, true);
        }
        App.mainHandler.post(new ShowSavedTask(this));
    }
}
