/*
 * Writes one reminder and then moves the edit screen into its finished state. run is executed on
 * App.dbQueue but posts every step to App.mainHandler. The write, the sync of user_reminders and
 * the screen change therefore run on the main thread in the order they were posted. The fields
 * carry the values onClick read from the text views, while the id, car, types, codes, date and
 * repeat index are read from the activity only when the posted write runs.
 */
package com.evritro.ui.activity.alerts;

import android.text.TextUtils;
import android.view.View;

import app.network.SyncManager;
import app.util.MiscUtils;

import com.evritro.App;

/**
 * Carries the values captured at save time from the activity's text fields and toggles.
 */
class SaveTask implements Runnable {
    final AlertInsuranceEditActivity activity;
    final int alertType;
    final String title;
    final int mileage;
    final int distRepeat;
    final String note;

    SaveTask(AlertInsuranceEditActivity activity, int alertType, String title, int mileage, int distRepeat, String note) {
        this.activity = activity;
        this.alertType = alertType;
        this.title = title;
        this.mileage = mileage;
        this.distRepeat = distRepeat;
        this.note = note;
    }

    @Override
    public void run() {
        // An id of -1 inserts a new row under a fresh MiscUtils.randomString key. Any other id
        // updates the existing row, with the id passed last.
        if (activity.getAlertId() == -1L) {
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The date goes through MiscUtils.dateTimeFormat, which is the format onCreate
                    // parses back. The codes are joined, so that ["1","3"] becomes "1,3" for
                    // onCreate to split.
                    activity.getAlertRepository().insert(
                            MiscUtils.randomString(),
                            App.getSettings().getLong("USER_ID"),
                            activity.getCarData().uid,
                            activity.getReminderTypeId(),
                            alertType,
                            TextUtils.join(",", activity.getSelectedReminders()),
                            title, mileage, distRepeat,
                            MiscUtils.dateTimeFormat.format(activity.getDateMillis()),
                            0L, note, 0L, 0,activity.getRepeatIndex());
                }
            });
        } else {
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    activity.getAlertRepository().updateReminder(
                            App.getSettings().getLong("USER_ID"),
                            activity.getCarData().uid,
                            activity.getReminderTypeId(),
                            alertType,
                            TextUtils.join(",", activity.getSelectedReminders()),
                            title, mileage, distRepeat,
                            MiscUtils.dateTimeFormat.format(activity.getDateMillis()),
                            0L, note,activity.getRepeatIndex(),0,activity.getAlertId());

                }
            });

        }
        // Starts a sync of the user_reminders table once the posted write above has run.
        App.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SyncManager.syncTable(0, "user_reminders", false, null);
            }
        });

        // Posted last, so it runs after the write and the sync request. Checking circleCheckBox
        // starts the animation whose end finishes the activity.
        App.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                activity.getContentContainer().setVisibility(View.GONE);
                activity.getCircleCheckBoxContainer().setVisibility(View.VISIBLE);
                activity.getCircleCheckBox().setChecked(true);
            }
        });
    }
}
