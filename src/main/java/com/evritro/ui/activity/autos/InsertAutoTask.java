/*
 * Runs on App.dbQueue to insert a new auto row. Year, mileage, vin and note come from the
 * SaveAutoTask, and everything else from the activity's getters. It applies the same model rule as
 * UpdateAutoTask, stamps the row with the current time, and marks it current only when
 * SaveAutoTask found no current auto.
 */
package com.evritro.ui.activity.autos;

import app.db.AutoDao;

import app.util.MiscUtils;

import com.evritro.App;

import java.util.Date;

class InsertAutoTask implements Runnable {
    final SaveAutoTask task;
    final boolean isCurrent;

    InsertAutoTask(SaveAutoTask task, boolean isCurrent) {
        this.task = task;
        this.isCurrent = isCurrent;
    }

    @Override
    public void run() {
        AutoDao autoDao = task.activity.getAutoDao();
        // The owner id is read from the USER_ID setting.
        long userId = App.getSettings().getLong("USER_ID");
        String avatarFileName = task.activity.getAvatarFileName();
        long brandId = task.activity.getSelectedBrand().id;
        // A picked model is stored with its id; a name typed by hand (or changed after the pick)
        // is stored with id 0, as UpdateAutoTask does.
        long modelId = task.activity.getSelectedModel() == null ? 0 : task.activity.getSelectedModel().id;
        String modelName = task.activity.getSelectedModel() == null ? "" : task.activity.getSelectedModel().model;
        // Example: picked model "Focus" with id 12 and field text "Focus ST" stores id 0 and
        // "Focus ST". With no pick and an empty field, the values stay 0 and "".
        if (!task.activity.getModelValue().getText().toString().equals(modelName)) {
            modelId = 0;
            modelName = task.activity.getModelValue().getText().toString();
        }
        int year = task.year;
        String currencyCode = task.activity.getSelectedCurrencyCode();
        int mileage = task.mileage;
        long fuelTypeId = task.activity.getSelectedFuelType() == null ? 0 : task.activity.getSelectedFuelType().id;
        String distanceUnit = task.activity.getDistanceUnit();
        String volumeUnit = task.activity.getVolumeUnit();
        String timestamp = MiscUtils.dateTimeFormat.format(new Date());
        // The mileage fills two consecutive arguments, the timestamp comes from
        // MiscUtils.dateTimeFormat, and isCurrent becomes 1 or 0.
        autoDao.insertAuto(
                        userId,
                        avatarFileName,
                        brandId,
                        modelId,
                        modelName,
                        year,
                        "",
                        currencyCode,
                        mileage,
                        mileage,
                        fuelTypeId,
                        0,
                        distanceUnit,
                        volumeUnit,
                        task.vin,
                        task.note,
                        timestamp,
                        isCurrent ? 1 : 0, "", 0);

    }
}
