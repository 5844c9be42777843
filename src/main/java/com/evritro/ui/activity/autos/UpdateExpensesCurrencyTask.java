package com.evritro.ui.activity.autos;

class UpdateExpensesCurrencyTask implements Runnable {
    final SaveAutoTask task;

    UpdateExpensesCurrencyTask(SaveAutoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Passes the newly chosen currency code to updateCurrency, together with the auto's uid (the
        // avatar file's base name).
        task.activity.getExpensesTable().updateCurrency(task.activity.getSelectedCurrencyCode(), task.activity.getAvatarFileName());

    }
}
