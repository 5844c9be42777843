/*
 * Reads and writes rows of the garage_items table through raw SQL run by App.database's rawQuery.
 * Each method builds its statement from the Columns names, binds any arguments as strings and logs
 * the SQL text before running it. Single-row lookups copy the first matching row into a GarageItem
 * and close their cursor themselves. selectPendingSync and selectCurrentItems instead hand back an
 * open cursor that the caller must close. Write methods send UPDATE, DELETE or INSERT through the
 * same rawQuery call and step the returned cursor once before closing it; several of them reset
 * sync to 0, which puts the row back among those that selectPendingSync returns.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.GarageItem;

public class GarageItemDao extends BaseTable {

    private static final String TAG = "T_GarageItems";
    private static final String TABLE = "garage_items";

    /**
     * Passes the table name, the id column as key and COLUMNS to BaseTable; COLUMNS is a static
     * field, so it is already built when this constructor runs.
     */
    public GarageItemDao() {
        super(TABLE, Columns.ID, COLUMNS, 0);
    }

    /**
     * Column names used in every query below and in COLUMNS; each value must match the table's
     * actual column name, because it is pasted straight into the SQL text.
     */
    public static class Columns {
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String UID = "uid";
        public static final String TYPE = "type";
        public static final String SUBTYPE = "subtype";
        public static final String COMMENT = "comment";
        public static final String BRAND = "brand";
        public static final String MODEL = "model";
        public static final String SIZE = "size";
        public static final String PROBEG_LAST = "probeg_last";
        public static final String PROBEG_CUR = "probeg_cur";
        public static final String IS_ON = "is_on";
        public static final String AUTO_ID = "auto_id";
        public static final String SYNC = "sync";
        public static final String CHECKSUM = "checksum";
    }

    /**
     * Lists all fifteen Columns entries in declaration order and is handed to BaseTable by the
     * constructor; the lookups below read columns by name and do not depend on this order.
     */
    static String[] COLUMNS = {
            Columns.ID,
            Columns.USER_ID,
            Columns.UID,
            Columns.TYPE,
            Columns.SUBTYPE,
            Columns.COMMENT,
            Columns.BRAND,
            Columns.MODEL,
            Columns.SIZE,
            Columns.PROBEG_LAST,
            Columns.PROBEG_CUR,
            Columns.IS_ON,
            Columns.AUTO_ID,
            Columns.SYNC,
            Columns.CHECKSUM
    };

    /**
     * Gives the supplied user id to every row whose user_id is zero or negative and leaves rows
     * that already have a positive owner alone. For example, with user_id 42, rows holding 0 or -1
     * become 42, while a row holding 7 stays 7.
     */
    public void setUserIds(long user_id) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.USER_ID + " = ? WHERE " + Columns.USER_ID + " <= 0";
        Log.i(TAG, "SetUserIDs; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(user_id)});
        // the statement is executed when the cursor is first moved
        cursor.moveToFirst();
        // The logged column count describes the cursor's result columns, not the number of rows
        // the UPDATE changed.
        Log.i(TAG, "SetUserIDs; mUserId = " + user_id + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Removes every row whose uid equals the argument, so all duplicates of one uid go together; a
     * uid with no row deletes nothing.
     */
    public void deleteByUid(String uid) {
        String rawQuery = "DELETE FROM " + TABLE + " WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "DeleteItem; rawQuery: " + rawQuery);
        // String.valueOf turns a null uid into the text null, and that text is then bound as the
        // value to match.
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(uid)});
        cursor.moveToFirst();
        Log.i(TAG, "DeleteItem; mUid = " + uid + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Returns the first row whose uid matches, as a GarageItem, or null when nothing matches or
     * the cursor is null; the query has no ORDER BY, so if several rows share a uid the database
     * decides which one comes first.
     */
    public GarageItem selectByUid(String uid) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "SelectByUid; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery ,new String[]{ String.valueOf(uid)});
        // The cursor is closed before the early return so that an empty result does not leave it
        // open.
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is no GarageItem with uid = " + uid);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // Every value is found by column name through getColumnIndex, so the column order that
        // SELECT * produces does not matter here.
        long id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid_ = cursor.getString(cursor.getColumnIndex(Columns.UID));
        String type = cursor.getString(cursor.getColumnIndex(Columns.TYPE));
        String subtype = cursor.getString(cursor.getColumnIndex(Columns.SUBTYPE));
        String comment = cursor.getString(cursor.getColumnIndex(Columns.COMMENT));
        String brand = cursor.getString(cursor.getColumnIndex(Columns.BRAND));
        String model = cursor.getString(cursor.getColumnIndex(Columns.MODEL));
        String size = cursor.getString(cursor.getColumnIndex(Columns.SIZE));
        int probegLast = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_LAST));
        int probegCur = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_CUR));
        int is_on = cursor.getInt(cursor.getColumnIndex(Columns.IS_ON));
        String auto_id = cursor.getString(cursor.getColumnIndex(Columns.AUTO_ID));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));

        cursor.close();
        return new GarageItem(id, user_id, uid_, type, subtype, comment, brand, model, size, probegLast, probegCur, is_on, auto_id, sync, checksum);
    }

    /**
     * Takes every type '1' item off the given auto: probeg_last is cleared to an empty string,
     * is_on is set to 0 and sync is reset to 0, so selectPendingSync returns these rows again.
     * Type '2' rows of the same auto are left unchanged; removeAllDisks handles those.
     */
    public void removeAllTires(String autoId) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.PROBEG_LAST + "='', " +
                Columns.IS_ON + "='0', " +
                Columns.SYNC + "='0' " +
                "WHERE " +
                Columns.TYPE + " = '1' AND " + Columns.AUTO_ID + " = ?";
        Log.i(TAG, "RemoveAllTires; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(autoId)});
        cursor.moveToFirst();
        Log.i(TAG, "RemoveAllTires; mAutoId = " + autoId + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Performs the same reset as removeAllTires but on the type '2' rows of the given auto; an
     * auto with no such rows is left unchanged.
     */
    public void removeAllDisks(String autoId) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.PROBEG_LAST + "='', " +
                Columns.IS_ON + "='0', " +
                Columns.SYNC + "='0' " +
                "WHERE " +
                Columns.TYPE + " = '2' AND " + Columns.AUTO_ID + " = ?";
        Log.i(TAG, "RemoveAllDisks; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(autoId)});
        cursor.moveToFirst();
        Log.i(TAG, "RemoveAllDisks; mAutoId = " + autoId + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Performs the same reset on the rows that carry the given uid, whatever their type, so one
     * item can be taken off without touching the rest of its auto.
     */
    public void removeTireOrDisk(String uid) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.PROBEG_LAST + "='', " +
                Columns.IS_ON + "='0', " +
                Columns.SYNC + "='0' " +
                "WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "RemoveTireOrDisk; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(uid)});
        cursor.moveToFirst();
        Log.i(TAG, "RemoveTireOrDisk; mUid = " + uid + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Returns an open cursor over every row whose sync is not 2, such as rows reset to 0 by the
     * remove methods and updateProbegLast; the caller must close it. In SQL a NULL sync fails the
     * <> test, so rows with a NULL sync are not returned.
     */
    public Cursor selectPendingSync() {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.SYNC + " <> 2";
        Log.i(TAG, "SelectWhereSync0or1; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, null);
    }

    /**
     * Finds the fitted tires of an auto, meaning a row with type '1' and is_on '1', and returns it
     * as a GarageItem, or null if there is none; if several rows qualify, only the first one the
     * database yields is returned.
     */
    public GarageItem selectCurrentTires(String mAutoId) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.TYPE + " = '1' AND " +
                Columns.IS_ON + "='1' AND " +
                Columns.AUTO_ID + " = ?";
        Log.i(TAG, "getCurrentTires; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery ,new String[]{ String.valueOf(mAutoId)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is no GarageItem with auto_id = " + mAutoId);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid = cursor.getString(cursor.getColumnIndex(Columns.UID));
        String type = cursor.getString(cursor.getColumnIndex(Columns.TYPE));
        String subtype = cursor.getString(cursor.getColumnIndex(Columns.SUBTYPE));
        String comment = cursor.getString(cursor.getColumnIndex(Columns.COMMENT));
        String brand = cursor.getString(cursor.getColumnIndex(Columns.BRAND));
        String model = cursor.getString(cursor.getColumnIndex(Columns.MODEL));
        String size = cursor.getString(cursor.getColumnIndex(Columns.SIZE));
        int probegLast = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_LAST));
        int probegCur = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_CUR));
        int is_on = cursor.getInt(cursor.getColumnIndex(Columns.IS_ON));
        String auto_id = cursor.getString(cursor.getColumnIndex(Columns.AUTO_ID));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        GarageItem garageItem = new GarageItem(id, user_id, uid, type, subtype, comment, brand, model, size, probegLast, probegCur, is_on, auto_id, sync, checksum);
        cursor.close();
        Log.i(TAG, "getCurrentTires; id = " + id + "; auto_id = " + auto_id + "; type = " + type + "; brand = " + brand + "; model = " + model);
        return garageItem;
    }

    /**
     * Works like selectCurrentTires but for type '2' rows: it returns the first fitted disk row of
     * the auto, or null, and logs nothing after the read.
     */
    public GarageItem selectCurrentDisks(String mAutoId) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.TYPE + " = '2' AND " +
                Columns.IS_ON + "='1' AND " +
                Columns.AUTO_ID + " = ?";
        Log.i(TAG, "getCurrentDisks; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery ,new String[]{ String.valueOf(mAutoId)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is no GarageItem with auto_id = " + mAutoId);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid = cursor.getString(cursor.getColumnIndex(Columns.UID));
        String type = cursor.getString(cursor.getColumnIndex(Columns.TYPE));
        String subtype = cursor.getString(cursor.getColumnIndex(Columns.SUBTYPE));
        String comment = cursor.getString(cursor.getColumnIndex(Columns.COMMENT));
        String brand = cursor.getString(cursor.getColumnIndex(Columns.BRAND));
        String model = cursor.getString(cursor.getColumnIndex(Columns.MODEL));
        String size = cursor.getString(cursor.getColumnIndex(Columns.SIZE));
        int probegLast = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_LAST));
        int probegCur = cursor.getInt(cursor.getColumnIndex(Columns.PROBEG_CUR));
        int is_on = cursor.getInt(cursor.getColumnIndex(Columns.IS_ON));
        String auto_id = cursor.getString(cursor.getColumnIndex(Columns.AUTO_ID));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        GarageItem garageItem = new GarageItem(id, user_id, uid, type, subtype, comment, brand, model, size, probegLast, probegCur, is_on, auto_id, sync, checksum);
        cursor.close();
        return garageItem;
    }

    /**
     * Sets probeg_last on the rows with the given uid and resets their sync to 0, so
     * selectPendingSync picks up the change; updateProbegCur, by contrast, leaves sync alone.
     */
    public void updateProbegLast(int probeg_last, String uid) {
        // ":mUid" is bound positionally as the second argument
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.PROBEG_LAST + "=" + " ?, " + Columns.SYNC + "='0'" + " WHERE " +
                Columns.UID + " = :mUid";
        Log.i(TAG, "UpdateProbegLast; rawQuery: " + rawQuery);
        // The arguments must follow the placeholder order, probeg_last first and uid second; if
        // they were swapped, the uid text would be written into probeg_last and the number would
        // be matched against uid.
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(probeg_last), String.valueOf(uid)});
        cursor.moveToFirst();
        Log.i(TAG, "UpdateProbegLast; mUid = " + uid + "; mProbegLast = " + probeg_last + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Writes probeg_cur on the rows with the given uid and does not change sync, so this call by
     * itself does not return a row to selectPendingSync.
     */
    public void updateProbegCur(int probegCur, String uid) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.PROBEG_CUR + " = ? WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "UpdateProbegCur; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{ String.valueOf(probegCur), String.valueOf(uid)});
        cursor.moveToFirst();
        Log.i(TAG, "UpdateProbegCur; mUid = " + uid + "; mProbegCur = " + probegCur + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Overwrites the descriptive fields and probeg_cur of the rows with the given uid and stores
     * the caller's sync value unchanged, so the caller decides whether the row counts as pending.
     */
    public void updateGarage(String subtype, String comment,  String brand, String model, String size, int probegCur, int sync, String uid) {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.SUBTYPE + " = ?, " +
                Columns.COMMENT + " = ?, " +
                Columns.BRAND + " = ?, " +
                Columns.MODEL + " = ?, " +
                Columns.SIZE + " = ?, " +
                Columns.PROBEG_CUR + " = ?, " +
                Columns.SYNC + " = ? WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "UpdateGarage; rawQuery: " + rawQuery);
        // Values are bound in the order of the SET list, with uid last; any null String becomes
        // the text null through String.valueOf and is stored as that text.
        Cursor cursor  = App.database.rawQuery(rawQuery,
                new String[]{ String.valueOf(subtype), String.valueOf(comment),  String.valueOf(brand),
                        String.valueOf(model), String.valueOf(size),  String.valueOf(probegCur),
                        String.valueOf(sync), String.valueOf(uid) });
        cursor.moveToFirst();
        Log.i(TAG, "UpdateGarage; mUid = " + uid + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Adds one row built from the arguments; id and checksum are not in the column list, so they
     * receive whatever the table schema supplies for them.
     */
    public void insertItem(String uid, long user_id, String type, String subtype, String comment,
                           String brand, String model, String size, int probeg_last, int probeg_cur,
                           int is_on, String auto_id, int sync) {
        String rawQuery = "INSERT INTO " + TABLE +
                "(" +
                Columns.UID + ", " +
                Columns.USER_ID + ", " +
                Columns.TYPE + ", " +
                Columns.SUBTYPE + ", " +
                Columns.COMMENT + ", " +
                Columns.BRAND + ", " +
                Columns.MODEL + ", " +
                Columns.SIZE + ", " +
                Columns.PROBEG_LAST + ", " +
                Columns.PROBEG_CUR + ", " +
                Columns.IS_ON + ", " +
                Columns.AUTO_ID + ", " +
                Columns.SYNC +
                ") " +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Log.i(TAG, "insert_; rawQuery: " + rawQuery);
        // The thirteen bound strings match one to one the thirteen listed columns and the thirteen
        // placeholders, so adding a column means changing all three together.
        Cursor cursor  = App.database.rawQuery(rawQuery, new String[]{
                String.valueOf(uid), String.valueOf(user_id), String.valueOf(type),
                String.valueOf(subtype), String.valueOf(comment),   String.valueOf(brand),
                String.valueOf(model), String.valueOf(size),
                String.valueOf(probeg_last), String.valueOf(probeg_cur),
                String.valueOf(is_on), String.valueOf(auto_id), String.valueOf(sync)
        });
        cursor.moveToFirst();
        Log.i(TAG, "insert_; mUserId = " + user_id + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Sets is_on and sync on the rows with the given uid; is_on 1 lets those rows appear in
     * selectCurrentTires, selectCurrentDisks and selectCurrentItems, depending on their type.
     */
    public void setup(int is_on, int sync, String uid)  {
        String rawQuery = "UPDATE " + TABLE + " SET " +
                Columns.IS_ON + " = ?, " +
                Columns.SYNC + " = ? WHERE " +
                Columns.UID + " = ?";
        Log.i(TAG, "Setup; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery,
                new String[]{  String.valueOf(is_on), String.valueOf(sync), String.valueOf(uid) });
        cursor.moveToFirst();
        Log.i(TAG, "Setup; mUid = " + uid + "; Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Returns an open cursor over an auto's fitted items (is_on '1') whose sync is not '2'; the
     * caller must close it. Unlike selectCurrentTires, it does not filter on type, so tires and
     * disks appear together.
     */
    public Cursor selectCurrentItems(String mAutoId) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.SYNC + "<>'2' AND " +
                Columns.IS_ON + "='1' AND " +
                Columns.AUTO_ID + " = ?";
        Log.i(TAG, "getAllCurrentItems; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery ,new String[]{ String.valueOf(mAutoId)});
        return cursor;
    }

    /**
     * Returns the number of rows in the whole table, or 0 when the table is empty.
     */
    public int selectCount() {
        String rawQuery = "SELECT COUNT(*) FROM " + TABLE;
        Log.i(TAG, "SelectCount; rawQuery: " + rawQuery);
        Cursor cursor  = App.database.rawQuery(rawQuery, null);
        // COUNT(*) yields a single row holding the number of items
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
