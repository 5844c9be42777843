package com.evritro.ui.activity.autos;

import android.view.View;

/**
 * Runs on the main thread after a save: it hides the form, shows the check container and checks
 * the box, whose animator listener from initViews finishes the activity.
 */
class ShowSavedTask implements Runnable {
    final SaveAutoTask task;

    ShowSavedTask(SaveAutoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.getContentView().setVisibility(View.GONE);
        task.activity.getCircleCheckBoxContainer().setVisibility(View.VISIBLE);
        task.activity.getCircleCheckBox().setChecked(true);
    }
}
