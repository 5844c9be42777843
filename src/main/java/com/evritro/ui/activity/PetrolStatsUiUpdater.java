/*
 * Writes the fuel consumption and cost-per-distance texts into MainActivity's header. It uses the
 * averages PetrolStatsLoader left in MainActivity's static fields and the cost values that loader
 * carries from DataLoader.
 */
package com.evritro.ui.activity;

import android.text.TextUtils;

import app.db.AppDatabase;

import com.evritro.R;

class PetrolStatsUiUpdater implements Runnable {

    final PetrolStatsLoader petrolLoader;

    PetrolStatsUiUpdater(PetrolStatsLoader petrolLoader) {
        this.petrolLoader = petrolLoader;
    }

    @Override
    public void run() {
        MainActivity activity = petrolLoader.dataLoader.activity;
        if (!TextUtils.isEmpty(MainActivity.avgLitres)) {
            // Example: an avgLitres of "7.5" shows as "7.5", the auto's volume unit, "/ 100" and
            // its distance unit.
            String vol =
                    MainActivity.avgLitres +
                            " " +
                            AppDatabase.getVolumeUnit(MainActivity.getSelectedAuto(activity)) +
                            " / 100 " +
                            AppDatabase.getDistanceUnit(MainActivity.getSelectedAuto(activity));
            MainActivity.getFuelConsumptionValue(activity).setText(vol);
        } else {
            MainActivity.getFuelConsumptionValue(activity).setText(R.string.all_notEnoughData);
        }
        // calcCostPerKm returns 0 when mileage or expense data is missing, so zero, like an empty
        // cost text, shows the no-data string.
        if (petrolLoader.costPerKm <= 0 || TextUtils.isEmpty(petrolLoader.costText)) {
            MainActivity.getCostValue(activity).setText(R.string.all_noData);
        } else {
            MainActivity.getCostValue(activity).setText(petrolLoader.costText);
        }
    }
}
