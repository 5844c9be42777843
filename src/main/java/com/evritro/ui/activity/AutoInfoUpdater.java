/*
 * Fills the dashboard header with the selected auto's title, mileage and nearest reminder after
 * DataLoader has done its database work. DataLoader posts it through App.mainHandler. The selected
 * auto is read again from MainActivity when this runs, while the brand and reminder arrive as the
 * loader found them. For a selected auto, the fuel and cost figures are left to
 * PetrolStatsUiUpdater.
 */
package com.evritro.ui.activity;

import android.view.View;

import app.db.AppDatabase;

import com.evritro.R;

import model.AutoBrand;
import model.Reminder;

import org.json.JSONObject;

class AutoInfoUpdater implements Runnable {

    final DataLoader loader;
    /**
     * Null when no auto is selected or findAutoBrand found none; the title then shows only the
     * model.
     */
    final AutoBrand brand;
    final Reminder reminder;

    AutoInfoUpdater(DataLoader loader, AutoBrand brand, Reminder minReminder) {
        this.loader = loader;
        this.brand = brand;
        this.reminder = minReminder;
    }

    @Override
    public void run() {
        // reloadSums returns at once when no auto is selected, so it can run before the branch in
        // both cases.
        MainActivity.getPagerAdapter(loader.activity).reloadSums();
        if (MainActivity.getSelectedAuto(loader.activity) == null) {
            MainActivity.getTitleText(loader.activity).setText(null);
            MainActivity.getGraphicContainer(loader.activity).setVisibility(View.GONE);
            // The figures of an auto that is gone go with it.
            MainActivity.getProbegValue(loader.activity).setText(null);
            MainActivity.getFuelConsumptionValue(loader.activity).setText(null);
            MainActivity.getCostValue(loader.activity).setText(null);
            // A colour of 0 makes updateReminderViews keep the value's previous colour.
            MainActivity.setReminderInfo(loader.activity, loader.activity.getString(R.string.home_reminder), loader.activity.getString(R.string.all_no).toLowerCase(), 0);
        } else {
            MainActivity.getGraphicContainer(loader.activity).setVisibility(View.VISIBLE);

            if (brand == null) {
                MainActivity.getTitleText(loader.activity).setText(MainActivity.getSelectedAuto(loader.activity).model);
            } else {
                MainActivity.getTitleText(loader.activity).setText(brand.brand + " " + MainActivity.getSelectedAuto(loader.activity).model);
            }

            String txt = MainActivity.getSelectedAuto(loader.activity).probegCur + " " + AppDatabase.getDistanceUnit(MainActivity.getSelectedAuto(loader.activity));
            MainActivity.getProbegValue(loader.activity).setText(txt);


            if (reminder != null) {
                String name = reminder.name;
                JSONObject alert = ActivityUtils.buildAlertInfo(reminder, MainActivity.getSelectedAuto(loader.activity).probegCur, AppDatabase.getDistanceUnit(MainActivity.getSelectedAuto(loader.activity)));

                // A 30-character name shows its first 25 characters plus "...", 28 characters in
                // all.
                if (name != null && name.length() > 25) {
                    name = name.substring(0, 25) + "...";
                }
                // white_text is used when the alert has no "minColor"; an empty "minText" leaves
                // the old value text in place.
                MainActivity.setReminderInfo(loader.activity, name, alert.optString("minText"), alert.optInt("minColor", R.color.white_text));
            } else {

                MainActivity.setReminderInfo(loader.activity, loader.activity.getString(R.string.home_reminder), loader.activity.getString(R.string.all_no).toLowerCase(), 0);
            }
        }
    }
}
