/*
 * Reloads the selected auto on App.dbQueue, where MainActivity.refreshContent queues it, and fans
 * the work out. It queues PetrolStatsLoader on App.backgroundExecutor for the fuel figures, scans
 * the auto's reminders for the nearest one, then posts AutoInfoUpdater to App.mainHandler with the
 * brand and that reminder. The auto it stores in the activity is what the posted runnables read
 * later. With no current auto, the petrol and reminder steps are skipped, but AutoInfoUpdater
 * still runs and clears the header.
 */
package com.evritro.ui.activity;

import android.database.Cursor;
import android.util.Log;

import app.db.AppDatabase;
import app.util.MiscUtils;

import com.evritro.App;

import model.AutoBrand;
import model.Reminder;

import org.json.JSONObject;

class DataLoader implements Runnable {

    /**
     * The activity whose views and repositories this loader and the runnables it posts reach
     * through MainActivity's static accessors.
     */
    final MainActivity activity;

    DataLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppDatabase.getInstance().clearCache();
        // The cache is cleared before the current auto is read; everything below and every
        // runnable posted from here uses the auto stored here.
        MainActivity.setSelectedAuto(activity, AppDatabase.getInstance().getCurrentAuto());
        final AutoBrand brand =
                MainActivity.getSelectedAuto(activity) == null ? null :
                        AppDatabase.findAutoBrand(Long.valueOf(MainActivity.getSelectedAuto(activity).brandId));
        if (MainActivity.getSelectedAuto(activity) != null) {
            // The cursor is not closed here; it passes to PetrolStatsLoader, which hands it to
            // parseUsage.
            final Cursor cursor = MainActivity.getExpenseRepo(activity).selectAllPetrolOrderProbeg(MainActivity.getSelectedAuto(activity).uid);
            // Computed on this queue thread, so the petrol task and its UI step only pass on and
            // format the value.
            final double costPerKm = MainActivity.calcCostPerKm(MainActivity.getSelectedAuto(activity));
            final String costText = MiscUtils.formatMoney(costPerKm)
                    + " / " + AppDatabase.getDistanceUnit(MainActivity.getSelectedAuto(activity));
            App.backgroundExecutor.execute(new PetrolStatsLoader(this, cursor, costPerKm, costText));
        }
        Reminder nearestReminder = null;
        if (MainActivity.getSelectedAuto(activity) != null) {
            Cursor cursor = MainActivity.getReminderRepo(activity).selectUnsynced(MainActivity.getSelectedAuto(activity).uid);
            // Keep the reminder with the smallest remaining distance
            int minDist = 999999;
            // Each row becomes a Reminder with the fields buildAlertInfo reads, and is compared by
            // its "minDist". optInt gives 0 for a missing key, so such a reminder ranks as
            // closest. A reminder whose minDist is 999999 or more is never chosen. On ties the
            // earlier row wins because the comparison is strict.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Reminder rem = new Reminder();
                rem.id = cursor.getLong(cursor.getColumnIndex("id"));
                cursor.getLong(cursor.getColumnIndex("user_id"));
                cursor.getString(cursor.getColumnIndex("uid"));
                cursor.getString(cursor.getColumnIndex("auto_id"));
                rem.reminderTypeId = cursor.getLong(cursor.getColumnIndex("reminder_type_id"));
                rem.type = cursor.getInt(cursor.getColumnIndex("type"));
                rem.subtype = cursor.getString(cursor.getColumnIndex("subtype"));
                rem.name = cursor.getString(cursor.getColumnIndex("name"));
                rem.last = cursor.getInt(cursor.getColumnIndex("last"));
                rem.period = cursor.getInt(cursor.getColumnIndex("period"));
                rem.timeDate = cursor.getString(cursor.getColumnIndex("time_date"));
                cursor.getLong(cursor.getColumnIndex("doc_id"));
                rem.comment = cursor.getString(cursor.getColumnIndex("comment"));
                cursor.getInt(cursor.getColumnIndex("sync"));
                rem.timePeriod = cursor.getInt(cursor.getColumnIndex("time_period"));
                cursor.getLong(cursor.getColumnIndex("consumable_id"));
                cursor.getString(cursor.getColumnIndex("checksum"));
                JSONObject alert = ActivityUtils.buildAlertInfo(rem, MainActivity.getSelectedAuto(activity).probegCur, AppDatabase.getDistanceUnit(MainActivity.getSelectedAuto(activity)));

                Log.e("alert=", "rem=" + alert.toString());
                if (alert.optInt("minDist") < minDist) {
                    minDist = alert.optInt("minDist");
                    nearestReminder = rem;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        final Reminder minReminder = nearestReminder;

        // Posted even without a selected auto, so the header is cleared in that case.
        App.mainHandler.post(new AutoInfoUpdater(this, brand, minReminder));
    }
}
