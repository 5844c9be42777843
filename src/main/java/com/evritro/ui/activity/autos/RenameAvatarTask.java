package com.evritro.ui.activity.autos;

class RenameAvatarTask implements Runnable {
    final SaveAutoTask task;

    RenameAvatarTask(SaveAutoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Passes the newly chosen currency code to updateCurrency, together with the auto's avatar
        // file name.
        task.activity.getAvatarDao().updateCurrency(task.activity.getSelectedBrandName(), task.activity.getAvatarFileName());

    }
}
