/*
 * Runs on App.backgroundExecutor with the petrol cursor that DataLoader opened and turns it into
 * usage averages through StatisticPetrolActivity.parseUsage. It stores them in MainActivity's
 * static fields, then posts PetrolStatsUiUpdater to App.mainHandler, which reads them back along
 * with the cost values carried here unchanged.
 */
package com.evritro.ui.activity;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;
import com.evritro.ui.activity.statistics.StatisticPetrolActivity;

class PetrolStatsLoader implements Runnable {

    final DataLoader dataLoader;
    final Cursor cursor;
    final String costText;
    final double costPerKm;

    PetrolStatsLoader(DataLoader dataLoader, Cursor cursor, double costPerKm, String costText) {
        this.dataLoader = dataLoader;
        this.cursor = cursor;
        this.costPerKm = costPerKm;
        this.costText = costText;
    }

    @Override
    public void run() {
        String[] result = StatisticPetrolActivity.parseUsage(MainActivity.getSelectedAuto(dataLoader.activity), cursor, true);
        // Entries 1 and 2 of the result go to avgLitres and avgMoney; entry 0 is not used here.
        MainActivity.avgLitres = result[1];
        MainActivity.avgMoney = result[2];
        Log.d(MainActivity.TAG, "update; avgLitres: " + MainActivity.avgLitres
                + "; lbAvgMoney = " + MainActivity.avgMoney);
        App.mainHandler.post(new PetrolStatsUiUpdater(this));
    }
}
