/*
 * Exercises the SQLite layer under Robolectric. Each test starts from a fresh install, writes rows
 * through the DAO classes and reads them back through the same DAOs, through AppDatabase helpers
 * and through raw counts on App.database. The tests cover the created schema and its seeded
 * catalogue, per-auto expense sums, reminders, tires, documents and user items. They also cover
 * mileage updates, which run on App.dbQueue and so must be waited for, and a rerun of the schema
 * script on upgrade.
 */
package app.db;

import android.database.Cursor;

import com.evritro.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.DocumentData;
import model.Auto;
import model.ExpenseRecord;
import model.GarageItem;
import model.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's start and its database, through the DAOs the screens call. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * The schema must create each of these tables. The first test looks each one up by name in
     * sqlite_master, so a new table is checked only if it is listed here.
     */
    private static final String[] TABLES = {"autos", "expenses", "expense_attach", "user_reminders", "garage_items",
            "user_items", "user_docs", "auto_brands", "auto_models", "consumables", "currencies", "finance_types",
            "other_types", "petrol_types", "reminder_types", "service_types", "power_types", "garage_subtypes",
            "service_items", "spare_items", "petrol_stations"};

    /**
     * Runs before each test, so every test sees the schema and catalogue of a new install and no
     * rows left by another test.
     */
    @org.junit.Before
    public void freshInstall() throws Exception {
        com.evritro.Ui.freshInstall();
    }

    /**
     * Reads the first column of the first row as an int, which suits count(*) and other
     * single-value queries. try-with-resources closes the cursor even if getInt throws.
     */
    private static int count(String sql) {
        try (Cursor c = App.database.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void appStartsWithEveryTableAndTheCatalogue() {
        for (String table : TABLES) {
            // The table name doubles as the assertion message, so a failure names the missing
            // table.
            assertEquals(table, 1, count("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + table + "'"));
        }
        // The power type catalogue is seeded with exactly six rows; currencies only need to be
        // non-empty.
        assertEquals(6, count("SELECT count(*) FROM power_types"));
        assertTrue(count("SELECT count(*) FROM currencies") > 0);
        try (Cursor brands = new AutoBrandTable().selectAllSortedByBrand()) {
            assertTrue(brands.moveToFirst());
            String brandUid = brands.getString(brands.getColumnIndex("uid"));
            // The first brand's uid is read as a string and parsed to a Long for findAutoBrand,
            // which must return the brand with the same name.
            assertEquals(brands.getString(brands.getColumnIndex("brand")), AppDatabase.findAutoBrand(Long.valueOf(brandUid)).brand);
            assertTrue(new AutoModelTable().selectByBrandId(brandUid).getCount() > 0);
        }
        assertEquals("RUB", new CurrencyDao().selectByCode("RUB").code);
    }

    @Test
    public void autoAndItsExpensesAreSavedWithSumsByCategory() {
        new AutoDao().insertAuto(0, "auto1", 201, 1, "Focus", 2015, "red", "RUB", 1000, 1500, 1, 2, "km", "l", "VIN1", "", "2024-01-01 10:00:00", 1, "", 0);
        ExpensesTable expenses = new ExpensesTable();
        expenses.insertExpense("e1", 0, "auto1", "petrol", "2", "", "2024-02-01 10:00:00", 1500.5, 50.05, "RUB", 29.98, 1200, "full", 1, 1, 0, 0);
        expenses.insertExpense("e2", 0, "auto1", "petrol", "2", "", "2024-03-01 10:00:00", 1000.25, 50, "RUB", 20, 1500, "", 1, 0, 0, 0);
        expenses.insertExpense("e3", 0, "auto1", "wash", "1", "", "2024-03-02 10:00:00", 300, 0, "RUB", 0, 1500, "", 0, 0, 0, 0);
        // e4 belongs to another auto, so none of the auto1 sums or lists below may include its
        // 999.
        expenses.insertExpense("e4", 0, "other", "wash", "1", "", "2024-03-02 10:00:00", 999, 0, "RUB", 0, 10, "", 0, 0, 0, 0);

        Auto auto = new AutoDao().selectByUid("auto1");
        assertEquals("Focus", auto.model);
        assertEquals(1500, auto.probegCur);
        // With only one auto saved, getCurrentAuto must return that auto.
        assertEquals(auto.uid, AppDatabase.getInstance().getCurrentAuto().uid);
        ExpenseRecord fueling = expenses.selectById("e1");
        assertEquals(29.98, fueling.amount, 1e-9);
        assertEquals("e2", expenses.selectLastExpensePetrol("auto1").uid);
        // The sum adds the two petrol totals: 1500.5 + 1000.25 = 2500.75. The 29.98 read back as
        // e1's amount is a separate column.
        assertEquals(2500.75, expenses.select_sumPetrol("auto1"), 1e-9);
        assertEquals(300, expenses.select_sumWash("auto1"), 1e-9);
        // 2500.75 for petrol plus 300 for the wash gives 2800.75, and the list below has three
        // rows, because e4 is left out.
        assertEquals(2800.75, expenses.select_sumAll("auto1"), 1e-9);
        try (Cursor list = expenses.selectAllDesc("auto1")) {
            assertEquals(3, list.getCount());
        }
    }

    @Test
    public void reminderGarageItemDocumentAndUserItemAreSaved() {
        UserReminders reminders = new UserReminders();
        reminders.insert("r1", 0, "auto1", 3, 3, "1", "Oil", 1000, 10000, "2025-01-01 00:00:00", 0, "note", 0, 0, 1);
        try (Cursor c = reminders.selectAll("auto1")) {
            assertTrue(c.moveToFirst());
            // selectById takes the numeric id column rather than the uid, so the id is first read
            // from the listed row.
            Reminder r = reminders.selectById(c.getLong(c.getColumnIndex("id")));
            assertEquals(10000, r.period);
            assertEquals("2025-01-01 00:00:00", r.timeDate);
            assertEquals(Integer.valueOf(1), r.timePeriod);
        }

        GarageItemDao garage = new GarageItemDao();
        garage.insertItem("g1", 0, "1", "2", "", "Nokian", "Hakka", "205/55 R16", 0, 100, 1, "auto1", 0);
        // selectCurrentTires must find g1 as the tires on auto1 from the flags given at insert.
        GarageItem tires = garage.selectCurrentTires("auto1");
        assertNotNull(tires);
        assertEquals("Nokian", tires.brand);

        new UserDocs().insert("d1", "auto1", 0, "osago", "Policy", "AB", "123", "Ann", "Lee", "", "2025-05-01", "", 0);
        DocumentData doc = new UserDocs().selectByUid("d1");
        assertEquals("123", doc.docId);
        assertEquals("Ann", doc.firstName);

        new UserItems().insert("service", "u1", 0, "Wipers", "i50_other", 0);
        // The item added under the type "service" must be listed by selectServiceTypes under its
        // name.
        try (Cursor items = new UserItems().selectServiceTypes()) {
            assertTrue(items.moveToFirst());
            assertEquals("Wipers", items.getString(items.getColumnIndex("name")));
        }
    }

    @Test
    public void mileageChangeMovesMountedTiresAndRefusesLessThanTheExpenses() throws Exception {
        new AutoDao().insertAuto(0, "a2", 201, 1, "Focus", 2015, "", "RUB", 900, 1000, 1, 2, "km", "l", "", "", "", 1, "", 0);
        new GarageItemDao().insertItem("t1", 0, "1", "2", "", "Nokian", "Hakka", "", 1000, 5000, 1, "a2", 0);
        new ExpensesTable().insertExpense("x1", 0, "a2", "wash", "1", "", "2024-03-02 10:00:00", 300, 0, "RUB", 0, 1100, "", 0, 0, 0, 0);

        // a2 starts at 1000 km and its tire t1 at 5000. Raising the auto to 1200 adds the 200 km
        // difference to the tire, giving 5200.
        AppDatabase.updateProbeg(new AutoDao().selectByUid("a2"), 1200, true);
        // updateProbeg queues its writes on App.dbQueue, so reading before the queue drains would
        // still see the old values.
        com.evritro.ServerStandIn.drainDb();
        assertEquals(1200, new AutoDao().selectByUid("a2").probegCur);
        assertEquals(5200, new GarageItemDao().selectByUid("t1").probegCur);

        // 1050 is below the 1100 recorded on expense x1, so the update is refused and the mileage
        // stays at 1200.
        AppDatabase.updateProbeg(new AutoDao().selectByUid("a2"), 1050, true);
        com.evritro.ServerStandIn.drainDb();
        assertEquals(1200, new AutoDao().selectByUid("a2").probegCur);
    }

    @Test
    public void schemaScriptRunsAgainOnUpgrade() {
        // The saved auto and the currency count must survive the upgrade, which shows that the
        // script keeps existing rows.
        new AutoDao().insertAuto(0, "kept", 201, 1, "Focus", 2015, "", "RUB", 0, 0, 1, 2, "km", "l", "", "", "", 1, "", 0);
        int currencies = count("SELECT count(*) FROM currencies");
        // Dropping one catalogue table shows that the upgrade recreates a missing table and fills
        // it again.
        App.database.execSQL("DROP TABLE petrol_stations");

        App.dbHelper.onUpgrade(App.database, 3, 4);

        assertEquals(currencies, count("SELECT count(*) FROM currencies"));
        assertEquals(1, count("SELECT count(*) FROM autos WHERE uid='kept'"));
        assertTrue(count("SELECT count(*) FROM petrol_stations") > 0);
    }
}
