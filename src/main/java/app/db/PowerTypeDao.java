/*
 * Reads the power_types table. selectById copies one row into a FuelType, closes the cursor and
 * returns null when no row has that id. selectAll returns an open cursor over all rows, which the
 * caller must close.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.FuelType;

public class PowerTypeDao extends BaseTable {

    private static final String TAG = "T_PowerTypes";
    private static final String TABLE = "power_types";

    /**
     * Hands the table name, the id column and the six-entry COLUMNS list to BaseTable.
     */
    public PowerTypeDao() {
        super(TABLE, Columns.ID, COLUMNS, 0);
    }

    public static class Columns {
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String SYNC = "sync";
        public static final String CHECKSUM = "checksum";
    }

    static String[] COLUMNS = {
            Columns.ID,
            Columns.USER_ID,
            Columns.UID,
            Columns.NAME,
            Columns.SYNC,
            Columns.CHECKSUM
    };

    /**
     * Reads all six columns by name and reassigns the id parameter from the stored row before it
     * builds the FuelType.
     */
    public FuelType selectById(long id) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " + Columns.ID + " = ?";
        Log.i(TAG, "SelectById; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(id)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is not PetrolType with id = " + id);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid = cursor.getString(cursor.getColumnIndex(Columns.UID));
        String name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        cursor.close();
        return new FuelType(id, user_id, uid, name, sync, checksum);
    }

    /**
     * The query has no ORDER BY, so rows come back in whatever order the database gives, and the
     * caller must close the returned cursor.
     */
    public Cursor selectAll() {
        String rawQuery = "SELECT * FROM " + TABLE;
        Log.i(TAG, "SelectAll; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, null);
    }
}
