package com.evritro.ui.activity.autos;

import app.db.AutoDao;

/**
 * Runs on App.dbQueue to rewrite the auto row named by the activity's uid. It uses the activity's
 * current brand, model, currency, fuel type and units, plus the mileage, vin and note captured by
 * SaveAutoTask.
 */
class UpdateAutoTask implements Runnable {
    final SaveAutoTask task;

    UpdateAutoTask(SaveAutoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Starts from the picked model, or from id 0 and an empty name when none was picked.
        long modelId = 0;
        String modelName = "";
        if (task.activity.getSelectedModel() != null) {
            modelId = task.activity.getSelectedModel().id;
            modelName = task.activity.getSelectedModel().model;
        }
        // A model name typed by hand is not linked to a known model
        if (!task.activity.getModelValue().getText().toString().equals(modelName)) {
            modelId = 0;
            modelName = task.activity.getModelValue().getText().toString();
        }
        AutoDao dao = task.activity.getAutoDao();
        long brandId = task.activity.getSelectedBrand().id;
        // An empty year field stores 0; otherwise the year parsed at save time is used.
        int year = task.activity.getYearValue().getText().length() == 0 ? 0 : task.year;
        String currencyCode = task.activity.getSelectedCurrencyCode();
        int mileage = task.mileage;
        long fuelTypeId = task.activity.getSelectedFuelType() == null ? 0 : task.activity.getSelectedFuelType().id;
        String distanceUnit = task.activity.getDistanceUnit();
        String volumeUnit = task.activity.getVolumeUnit();
        // The mileage here is the same form value that SaveAutoTask also passes to updateProbeg.
        dao.updateAuto(brandId, modelId, modelName, year,
                currencyCode, mileage, fuelTypeId, 0,
                distanceUnit, volumeUnit, task.vin, task.note, 0,
                task.activity.getAutoUid());

    }
}
