package com.evritro.ui.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evritro.App;
import com.evritro.Ui;

import org.robolectric.Robolectric;

import app.db.UserReminders;

/** What the home screen's tests share: a fresh install with the server stand-in, an auto with a history. */
final class HomeData {
    static void auto(String uid, long brandId, String model, int mileage, int current) {
        App.database.execSQL("INSERT INTO autos (uid, brand_id, model, currency, probeg_init, probeg_cur, power_type_id, metric, metric_vol, is_cur)"
                + " VALUES (?, ?, ?, 'RUB', 0, ?, 1, 'km', 'l', ?)", new Object[]{uid, brandId, model, mileage, current});
    }

    static void expense(String auto, String type, String date, double total, double litres, int mileage) {
        App.database.execSQL("INSERT INTO expenses (uid, auto_id, type, subtype, date, total, price, amount, probeg, fulltank, currency)"
                + " VALUES (?, ?, ?, '1', ?, ?, ?, ?, ?, ?, 'RUB')", new Object[]{auto + type + date, auto, type, date + " 10:00:00",
                total, litres > 0 ? total / litres : 0, litres, mileage, litres > 0 ? 1 : 0});
    }

    /**
     * The current Ford Focus at 52000 km: three full fuelings 500 km apart (75 l, 3750 руб after the
     * first), a wash and a service (9250 руб over 1000 km), and two reminders by mileage, the nearer
     * due at 55000 km.
     */
    static void autoWithHistory() {
        auto("a1", 201, "Focus", 52000, 1);
        expense("a1", "petrol", "2024-03-01", 2000, 40, 50000);
        expense("a1", "wash", "2024-03-10", 500, 0, 50200);
        expense("a1", "petrol", "2024-03-15", 1750, 35, 50500);
        expense("a1", "service", "2024-03-20", 3000, 0, 50800);
        expense("a1", "petrol", "2024-04-01", 2000, 40, 51000);
        new UserReminders().insert("r1", 0, "a1", 2, 2, "", "Insurance", 50000, 10000, "", 0, "", 0, 0, 0);
        new UserReminders().insert("r2", 0, "a1", 2, 2, "", "Oil change in the engine and the filters", 45000, 10000, "", 0, "", 0, 0, 0);
    }

    static MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.settle();
        return home;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
