/*
 * Reads and writes the SQLite "expenses" table through the shared App.database handle. Every
 * method builds one SQL string with ? placeholders, logs it, and runs it with rawQuery. Reads
 * either fold rows into one number (per-type and overall sums over all time or a recent window),
 * return an unread Cursor of whole rows for the caller to walk, or map one row into an
 * ExpenseRecord. Writes (insert, update, delete) also go through rawQuery and only take effect
 * once the returned cursor is moved. Most reads share the filter sync<>2 AND total>=0, so rows
 * with sync 2 or a negative total drop out of those results.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;
import model.ExpenseRecord;

public class ExpensesTable extends BaseTable {

    /**
     * Lists all 21 table columns and is handed to the base constructor; selectById and
     * selectLastExpensePetrol read these same 21 names back by name, in this order, into the
     * ExpenseRecord constructor.
     */
    static String[] columns = new String[]{"id", "user_id", "uid", "auto_id", "type", "subtype",
            "items", "date", "total", "price", "currency", "amount", "probeg", "comment",
            "station_id", "fulltank", "attach_num", "imp", "receipt_id", "sync", "checksum"};

    public ExpensesTable() {
        super("expenses", "id", columns, 0);
    }

    /**
     * Sums all-time totals for one car's 'finance' rows. An aggregate without GROUP BY always
     * yields exactly one row, so moveToFirst always lands on it. With no matching rows SUM is
     * NULL, and getDouble on a NULL field returns 0.0, so an empty car reads as 0.0. Example:
     * totals 100, 250 and -1 give 350, because the negative row fails total>=0.
     */
    public double select_sumFinance(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'finance' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumFinance; rawQuery: " + rawQuery);
        // String.valueOf on a String returns the same text, or the text "null" when autoId is
        // null, which then matches no auto_id.
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Same sum limited to the last year. BETWEEN is inclusive at both ends and compares date
     * against text of the form YYYY-MM-DD HH:MM:SS, so rows must store dates in that form. The
     * lower bound has no 'localtime' modifier and is in UTC, while the upper bound is local time;
     * for example, at 12:00 local in a UTC+3 zone the window runs from 09:00 a year ago to 12:00
     * today.
     */
    public double select_sumFinance1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'finance' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumFinance1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Same as the yearly finance sum with a 30-day lower bound; a row dated 31 days ago is left
     * out.
     */
    public double select_sumFinance30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'finance' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumFinance30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Same as the yearly finance sum with a 90-day lower bound.
     */
    public double select_sumFinance90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'finance' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumFinance90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * All-time sum for 'other' rows; same filters and NULL-to-0.0 behaviour as the finance sum.
     */
    public double select_sumOther(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'other' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumOther; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Yearly 'other' sum, with the same mixed UTC and local-time bounds as the other windowed
     * sums.
     */
    public double select_sumOther1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'other' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumOther1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 30-day 'other' sum.
     */
    public double select_sumOther30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'other' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumOther30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 90-day 'other' sum.
     */
    public double select_sumOther90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'other' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumOther90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * All-time sum for 'petrol' rows; unlike its siblings, it also writes the car id into the log.
     */
    public double select_sumPetrol(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'petrol' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumPetrol; mAutoId = " + autoId + "; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Yearly 'petrol' sum.
     */
    public double select_sumPetrol1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'petrol' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumPetrol1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 30-day 'petrol' sum.
     */
    public double select_sumPetrol30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'petrol' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumPetrol30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 90-day 'petrol' sum.
     */
    public double select_sumPetrol90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'petrol' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumPetrol90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * All-time sum for 'service' rows.
     */
    public double select_sumService(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'service' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumService; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Yearly 'service' sum.
     */
    public double select_sumService1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'service' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumService1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 30-day 'service' sum.
     */
    public double select_sumService30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'service' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumService30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 90-day 'service' sum.
     */
    public double select_sumService90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'service' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumService90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * All-time sum for 'trip' rows.
     */
    public double select_sumTrip(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'trip' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumTrip; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Yearly 'trip' sum.
     */
    public double select_sumTrip1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'trip' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumTrip1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 30-day 'trip' sum.
     */
    public double select_sumTrip30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'trip' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumTrip30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 90-day 'trip' sum.
     */
    public double select_sumTrip90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'trip' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumTrip90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * All-time sum for 'wash' rows.
     */
    public double select_sumWash(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'wash' AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumWash; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Yearly 'wash' sum.
     */
    public double select_sumWash1year(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'wash' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-1 year') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumWash1year; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 30-day 'wash' sum.
     */
    public double select_sumWash30d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'wash' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-30 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumWash30d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * 90-day 'wash' sum.
     */
    public double select_sumWash90d(String  autoId) {
        String rawQuery = "SELECT sum(total) FROM expenses" +
                " WHERE sync<>2 AND total>=0 AND type = 'wash' AND auto_id = ? " +
                "AND date BETWEEN datetime('now', '-90 days') AND datetime('now', 'localtime')";
        Log.i("T_Expenses", "SelectSumWash90d; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(autoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }

    /**
     * Gives every row whose user_id is zero or negative the passed id, across all cars; rows that
     * already hold a positive id are left alone. Example: calling with 7 and then with 9 leaves
     * those rows at 7, because after the first call they no longer match user_id <= 0.
     */
    public void setUserIDs(long mUserId) {
        String rawQuery = "UPDATE expenses SET user_id = ? WHERE user_id <= 0";
        Log.i("T_Expenses", "SetUserIDs; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mUserId)});
        // the statement passed to rawQuery only runs once the cursor is moved
        cursor.moveToFirst();
        // getColumnCount counts the result columns of the statement, so for an UPDATE it does not
        // report how many rows were changed.
        Log.i("T_Expenses", "SetUserIDs; mUserId = " + mUserId +
                "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Overwrites the currency on every row of the car, whatever its type, total or sync value. It
     * also sets sync to 0 on all of them, so rows that held sync 2 show up again in the reads
     * filtered on sync<>2.
     */
    public void updateCurrency(String  mCurrency, String  mAutoId) {
        String rawQuery = "UPDATE expenses SET currency = ?, sync = 0 WHERE auto_id = ?";
        Log.i("T_Expenses", "UpdateCurrency; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mCurrency),
                String.valueOf(mAutoId)});
        cursor.moveToFirst();
        Log.i("T_Expenses", "SetUserIDs; mAutoId = " + mAutoId + "; mCurrency: " + mCurrency +
                "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Removes every row whose uid matches, taking them out of the table itself rather than hiding
     * them through the sync value as the reads do.
     */
    public void deleteExpense(String  mUid) {
        String rawQuery = "DELETE FROM expenses WHERE uid = ?";
        Log.i("T_Expenses", "DeleteExpense; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mUid)});
        cursor.moveToFirst();
        Log.i("T_Expenses", "DeleteExpense; mUid = " + mUid + "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Rewrites the editable fields of the row or rows with the given uid. It leaves id, user_id,
     * uid, auto_id, type, imp, receipt_id and checksum unchanged. All values are bound as text:
     * for example, mTotal 12.5 is bound as "12.5" and mProbeg 15000 as "15000", and a null String
     * argument is bound as the text "null" rather than SQL NULL.
     */
    public void updateExpense(String mSubtype, String mItems, String  mDate,
                              double mTotal, double mPrice, String  mCurrency,
                              double mAmount, int mProbeg, String  mComment,
                              long mStationId, int mFulltank, int mAttachNum,
                              int mSync, String  mUid) {
        String rawQuery = "UPDATE expenses SET subtype = ?, items = ?, date = ?, total = ?, price = ?, currency = ?," +
                " amount = ?, probeg = ?, comment = ?, station_id = ?, fulltank = ?, attach_num = ?, sync = ? WHERE uid = ?";
        Log.i("T_Expenses", "UpdateExpense; rawQuery: " + rawQuery);
        // The array order must match the placeholder order in the SET list, ending with uid for
        // the WHERE clause; swapping two entries would write values into the wrong columns without
        // any error.
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mSubtype),
                String.valueOf(mItems), String.valueOf(mDate), String.valueOf(mTotal),
                String.valueOf(mPrice), String.valueOf(mCurrency), String.valueOf(mAmount),
                String.valueOf(mProbeg), String.valueOf(mComment), String.valueOf(mStationId),
                String.valueOf(mFulltank), String.valueOf(mAttachNum), String.valueOf(mSync),
                String.valueOf(mUid)});
        cursor.moveToFirst();
        Log.i("T_Expenses", "UpdateExpense; mUid = " + mUid + "; mAttachNum = " + mAttachNum +
                "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Returns the car's visible rows of all types, newest day first, as a cursor that has not been
     * positioned; the caller moves and closes it. date(date) drops the time of day, so rows on the
     * same day are ordered by probeg descending. For example, 09:00 at 1000 and 18:00 at 1050 on
     * one day list 1050 first.
     */
    public Cursor selectAllDesc(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAll; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Changes only the sync value of the uid's rows. Writing 2 hides a row from every read
     * filtered on sync<>2, while selectById and countAll still see it.
     */
    public void updateSync(int mSync, String  mUid) {
        String rawQuery = "UPDATE expenses SET sync = ? WHERE uid = ?";
        Log.i("T_Expenses", "UpdateSync; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mSync),
                String.valueOf(mUid)});
        cursor.moveToFirst();
        Log.i("T_Expenses", "UpdateSync; mUid = " + mUid + "; mSync: " + mSync +
                "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Lists the car's visible rows oldest first. datetime(date) keeps the time of day, so rows on
     * the same day come in time order. Dates that datetime() cannot parse become NULL, and SQLite
     * sorts NULL first in ascending order.
     */
    public Cursor selectAllAsc(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND auto_id = ?" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllAsc; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Adds one row. id, imp, receipt_id and checksum are not in the column list, so they take
     * whatever the table gives them by default. mAttachNum is a long here, while updateExpense
     * takes an int.
     */
    public void insertExpense(String  mUid, long mUserId, String  mAutoId,
                              String  mType, String  mSubtype, String mItems,
                              String  mDate, double mTotal, double mPrice,
                              String  mCurrency, double mAmount, int mProbeg,
                              String  mComment, long mStationId, int mFulltank,
                              long mAttachNum, int mSync) {
        String rawQuery = "INSERT INTO expenses(uid, user_id, auto_id, type, subtype," +
                " items, date, total, price, currency, amount, probeg, comment, station_id," +
                " fulltank, attach_num, sync)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Log.i("T_Expenses", "insert_; rawQuery: " + rawQuery);
        // Seventeen values, in the same order as the column list in the INSERT, each bound as text
        // just as in updateExpense.
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mUid),
                String.valueOf(mUserId), String.valueOf(mAutoId), String.valueOf(mType),
                String.valueOf(mSubtype), String.valueOf(mItems), String.valueOf(mDate),
                String.valueOf(mTotal), String.valueOf(mPrice), String.valueOf(mCurrency),
                String.valueOf(mAmount), String.valueOf(mProbeg), String.valueOf(mComment),
                String.valueOf(mStationId), String.valueOf(mFulltank), String.valueOf(mAttachNum),
                String.valueOf(mSync)});
        // Moving the cursor is what runs the INSERT; if this call is dropped, no row is written.
        cursor.moveToFirst();
        Log.i("T_Expenses", "insert_; mUid = " + mUid + "; mUserId = " + mUserId +
                "; Result: mCol = " + cursor.getColumnCount());
    }

    /**
     * Visible 'finance' rows for the car, newest day first, with probeg descending within a day.
     */
    public Cursor selectAllFinance(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'finance'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllFinance; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'finance' rows from the last twelve months, oldest first, including the time of day.
     * The lower bound of the window is UTC and the upper bound is local time, as in the windowed
     * sums.
     */
    public Cursor selectAllFinanceLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'finance'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllFinanceLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'other' rows for the car, newest day first.
     */
    public Cursor selectAllOther(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'other'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllOther; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * 'other' rows from the last twelve months, oldest first.
     */
    public Cursor selectAllOtherLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'other'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllOtherLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'petrol' rows for the car, newest day first.
     */
    public Cursor selectAllPetrol(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'petrol'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllPetrol; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * 'petrol' rows from the last twelve months, oldest first.
     */
    public Cursor selectAllPetrolLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'petrol'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllPetrolLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible rows of any type that carry an odometer reading or an amount; a row needs only one
     * of the two to be positive. Rows dated with the all-zero placeholder date are skipped.
     * Ordering is by the raw date text, which sorts in time order for YYYY-MM-DD HH:MM:SS strings.
     */
    public Cursor selectAllWithMileage(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND (probeg>0 OR amount>0)" +
                " AND date<>'0000-00-00 00:00:00'" +
                " AND auto_id = ?" +
                " ORDER BY date ASC";
        Log.i("T_Expenses", "SelectAll; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Petrol rows that have both a positive odometer reading and a positive amount, sorted by
     * odometer rather than date. A fill saved with an earlier date but a higher reading still
     * sorts by its reading.
     */
    public Cursor selectAllPetrolOrderProbeg(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'petrol'" +
                " AND sync<>2 AND total>=0" +
                " AND probeg>0 AND amount>0" +
                " AND auto_id = ?" +
                " ORDER BY probeg ASC";
        Log.i("T_Expenses", "SelectAllPetrolOrderProbeg; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'service' rows for the car, newest day first.
     */
    public Cursor selectAllService(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'service'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllService; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * 'service' rows from the last twelve months, oldest first.
     */
    public Cursor selectAllServiceLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'service'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllServiceLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'trip' rows for the car, newest day first.
     */
    public Cursor selectAllTrip(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'trip'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllTrip; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * 'trip' rows from the last twelve months, oldest first.
     */
    public Cursor selectAllTripLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'trip'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllTripLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Visible 'wash' rows for the car, newest day first.
     */
    public Cursor selectAllWash(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'wash'" +
                " AND auto_id = ?" +
                " ORDER BY date(date) DESC, probeg DESC";
        Log.i("T_Expenses", "SelectAllWash; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * 'wash' rows from the last twelve months, oldest first.
     */
    public Cursor selectAllWashLast12Month(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'wash'" +
                " AND auto_id = ?" +
                " AND date BETWEEN datetime('now', '-12 month') AND datetime('now', 'localtime')" +
                " ORDER BY datetime(date) ASC";
        Log.i("T_Expenses", "SelectAllWashLast12Month; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Loads a row by uid with no sync or total filter, so rows hidden from the lists and sums are
     * still returned. Returns null when no row matches; if several rows match, only the first one
     * the cursor yields is used.
     */
    public ExpenseRecord selectById(String  mUid) {
        String rawQuery = "SELECT * FROM expenses WHERE uid = ?";
        Log.i("T_Expenses", "SelectById; rawQuery: " + rawQuery + "; mUid = " + mUid);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mUid)});
        ExpenseRecord expense = null;
        // getCount being zero means no row matched, and expense then stays null for the caller to
        // test.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Columns are looked up by name, so the physical column order in the table does not
            // matter. Each name must exist in the result, otherwise getColumnIndex gives -1 and
            // the read fails.
            long mId = cursor.getLong(cursor.getColumnIndex("id"));
            long mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
            // The parameter is overwritten with the uid stored in the row, so the value passed to
            // the constructor is the one from the table.
            mUid = cursor.getString(cursor.getColumnIndex("uid"));
            String mAutoId = cursor.getString(cursor.getColumnIndex("auto_id"));
            String mType = cursor.getString(cursor.getColumnIndex("type"));
            String mSubtype = cursor.getString(cursor.getColumnIndex("subtype"));
            String mItems = cursor.getString(cursor.getColumnIndex("items"));
            String mDate = cursor.getString(cursor.getColumnIndex("date"));
            double mTotal = cursor.getDouble(cursor.getColumnIndex("total"));
            double mPrice = cursor.getDouble(cursor.getColumnIndex("price"));
            String mCurrency = cursor.getString(cursor.getColumnIndex("currency"));
            double mAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int mProbeg = cursor.getInt(cursor.getColumnIndex("probeg"));
            String mComment = cursor.getString(cursor.getColumnIndex("comment"));
            long mStationId = cursor.getLong(cursor.getColumnIndex("station_id"));
            int mFulltank = cursor.getInt(cursor.getColumnIndex("fulltank"));
            long mAttachNum = cursor.getLong(cursor.getColumnIndex("attach_num"));
            String mImp = cursor.getString(cursor.getColumnIndex("imp"));
            String mReceiptId = cursor.getString(cursor.getColumnIndex("receipt_id"));
            int mSync = cursor.getInt(cursor.getColumnIndex("sync"));
            String mChecksum = cursor.getString(cursor.getColumnIndex("checksum"));
            expense = new ExpenseRecord(mId, mUserId, mUid, mAutoId, mType, mSubtype, mItems,
                    mDate, mTotal, mPrice, mCurrency, mAmount, mProbeg, mComment, mStationId,
                    mFulltank, mAttachNum, mImp, mReceiptId, mSync, mChecksum);
        } else {
            Log.i("T_Expenses", "There is no Expense with uid = " + mUid);
        }
        return expense;
    }

    /**
     * Runs the given SQL text exactly as written, with no bind arguments. Any values must already
     * be inside the string, and the caller owns the returned cursor.
     */
    public Cursor runRawQuery(String  rawQuery) {
        return App.database.rawQuery(rawQuery, null);
    }

    /**
     * Counts every row in the table, including rows with sync 2 and negative totals. COUNT is
     * never NULL, so an empty table returns 0.
     */
    public int countAll() {
        String rawQuery = "SELECT COUNT(*) FROM expenses";
        Log.i("T_Expenses", "SelectCountAll; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, null);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     * Picks the visible petrol row with the greatest date text for the car. When two rows share
     * the same date, the query does not decide which one is returned.
     */
    public ExpenseRecord selectLastExpensePetrol(String  mAutoId) {
        String rawQuery = "SELECT * FROM expenses WHERE sync<>2 AND total>=0" +
                " AND type = 'petrol'" +
                " AND auto_id = ?" +
                " ORDER BY date DESC LIMIT 1";
        Log.i("T_Expenses", "SelectLastExpensePetrol; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
        ExpenseRecord expense = null;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            long mId = cursor.getLong(cursor.getColumnIndex("id"));
            long mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
            String mUid = cursor.getString(cursor.getColumnIndex("uid"));
            // The argument is replaced with the car id read from the row, so the record carries
            // the stored value.
            mAutoId = cursor.getString(cursor.getColumnIndex("auto_id"));
            String mType = cursor.getString(cursor.getColumnIndex("type"));
            String mSubtype = cursor.getString(cursor.getColumnIndex("subtype"));
            String mItems = cursor.getString(cursor.getColumnIndex("items"));
            String mDate = cursor.getString(cursor.getColumnIndex("date"));
            double mTotal = cursor.getDouble(cursor.getColumnIndex("total"));
            double mPrice = cursor.getDouble(cursor.getColumnIndex("price"));
            String mCurrency = cursor.getString(cursor.getColumnIndex("currency"));
            double mAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int mProbeg = cursor.getInt(cursor.getColumnIndex("probeg"));
            String mComment = cursor.getString(cursor.getColumnIndex("comment"));
            long mStationId = cursor.getLong(cursor.getColumnIndex("station_id"));
            int mFulltank = cursor.getInt(cursor.getColumnIndex("fulltank"));
            long mAttachNum = cursor.getLong(cursor.getColumnIndex("attach_num"));
            String mImp = cursor.getString(cursor.getColumnIndex("imp"));
            String mReceiptId = cursor.getString(cursor.getColumnIndex("receipt_id"));
            int mSync = cursor.getInt(cursor.getColumnIndex("sync"));
            String mChecksum = cursor.getString(cursor.getColumnIndex("checksum"));
            expense = new ExpenseRecord(mId, mUserId, mUid, mAutoId, mType, mSubtype,
                    mItems, mDate, mTotal, mPrice, mCurrency, mAmount, mProbeg, mComment, mStationId,
                    mFulltank, mAttachNum, mImp, mReceiptId, mSync, mChecksum);
        } else {
            // In this branch mAutoId still holds the caller's argument, because it is reassigned
            // only when a row is found.
            Log.i("T_Expenses", "There is no Expense with auto_id = " + mAutoId);
        }
        return expense;
    }

    /**
     * Highest odometer reading across all visible rows of the car, whatever their type. With no
     * rows MAX is NULL, which getInt reads as 0.
     */
    public int selectMaxProbeg(String  mAutoId) {
        String rawQuery = "SELECT MAX(probeg) FROM expenses" +
                " WHERE sync<>2 AND total>=0" +
                " AND auto_id = ?";
        Log.i("T_Expenses", "SelectMaxProbeg; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     * Returns one row with two columns: the lowest reading at index 0 and the highest at index 1.
     * Only readings above zero count, and there is no total filter. Both columns are NULL when
     * nothing qualifies.
     */
    public Cursor selectMinMaxProbeg(String  mAutoId) {
        String rawQuery = "SELECT MIN(probeg), MAX(probeg) FROM expenses" +
                " WHERE probeg>0 AND sync<>2" +
                " AND auto_id = ?";
        Log.i("T_Expenses", "SelectMinMaxProbeg; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Finds the petrol fill with the lowest positive odometer reading. Because MIN is the only
     * aggregate, SQLite takes the bare date column from that same row. Example: fills at 12000 and
     * 9500 return 9500 together with the 9500 row's date.
     */
    public Cursor selectFirstPetrolFill(String  mAutoId) {
        String rawQuery = "SELECT MIN(probeg), (date) FROM expenses WHERE sync<>2" +
                " AND type ='petrol'" +
                " AND probeg>0 AND amount>0" +
                " AND auto_id = ?";
        Log.i("T_Expenses", "SelectFirstPetrolFill; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
    }

    /**
     * Summarises petrol fills whose reading is strictly above mProbeg, in column order count,
     * highest reading, latest date, total spent and total amount. Example: fills at 1000, 1500 and
     * 2000 with mProbeg 1000 give a count of 2 and a highest reading of 2000, and the two sums
     * cover only those two fills. Unlike the sum methods, there is no total>=0 filter here.
     */
    public Cursor selectPetrolFillsAbove(int mProbeg, String  mAutoId) {
        String rawQuery = "SELECT COUNT(id), MAX(probeg), MAX(date), SUM(total), SUM(amount)" +
                " FROM expenses WHERE sync<>'2' AND type='petrol'" +
                " AND date<>'0000-00-00 00:00:00' AND amount > 0 AND probeg > ?" +
                " AND auto_id = ?";
        Log.i("T_Expenses", "SelectPetrolFillsAbove; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mProbeg),
                String.valueOf(mAutoId)});
    }

    /**
     * All-time visible total for the car across rows of every type, not only the six types the
     * per-type sums query; it reads 0.0 when there are no rows.
     */
    public double select_sumAll(String  mAutoId) {
        String rawQuery = "SELECT sum(total) FROM expenses WHERE sync<>2" +
                " AND total>=0" +
                " AND auto_id = ?";
        Log.i("T_Expenses", "SelectSumAll; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(mAutoId)});
        cursor.moveToFirst();
        return cursor.getDouble(0);
    }
}
