/*
 * Looks up rows of petrol_types by id, by uid or by lang. The id and uid lookups copy the first
 * matching row into a PetrolType, close their cursor and return null when nothing matches.
 * selectByLang instead returns an open cursor that the caller must close.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.PetrolType;

public class PetrolTypeDao extends BaseTable {

    private static final String TAG = "T_PetrolTypes";
    private static final String TABLE = "petrol_types";

    /**
     * Passes the table name, the id column and the nine-entry COLUMNS list to BaseTable; COLUMNS
     * is static, so it is ready before this constructor runs.
     */
    public PetrolTypeDao() {
        super(TABLE, Columns.ID, COLUMNS, 0);
    }

    /**
     * Column names pasted into the SQL and given to getColumnIndex; each must match the table's
     * real column name.
     */
    public static class Columns {
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String UID = "uid";
        public static final String POWER_TYPE = "power_type";
        public static final String NAME = "name";
        public static final String NAME_RU = "name_ru";
        public static final String LANG = "lang";
        public static final String SYNC = "sync";
        public static final String CHECKSUM = "checksum";
    }

    static String[] COLUMNS = {
            Columns.ID,
            Columns.USER_ID,
            Columns.UID,
            Columns.POWER_TYPE,
            Columns.NAME,
            Columns.NAME_RU,
            Columns.LANG,
            Columns.SYNC,
            Columns.CHECKSUM
    };

    /**
     * Returns the row with the given id as a PetrolType, or null; the id parameter is overwritten
     * with the stored value, and power_type is read as a long rather than an int.
     */
    public PetrolType selectById(long id) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " + Columns.ID + " = ?";
        Log.i(TAG, "SelectById; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(id)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is no PetrolType with id = " + id);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid = cursor.getString(cursor.getColumnIndex(Columns.UID));
        long power_type = cursor.getLong(cursor.getColumnIndex(Columns.POWER_TYPE));
        String name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
        String name_ru = cursor.getString(cursor.getColumnIndex(Columns.NAME_RU));
        String lang = cursor.getString(cursor.getColumnIndex(Columns.LANG));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        cursor.close();
        return new PetrolType(id, user_id, uid, power_type, name, name_ru, lang, sync, checksum);
    }

    /**
     * Works like selectById but matches on uid; if several rows share a uid, only the first one
     * the database yields is returned, and a null uid is bound as the text null through
     * String.valueOf.
     */
    public PetrolType selectByUid(String uid) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " + Columns.UID + " = ?";
        Log.i(TAG, "SelectByUid; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(uid)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is not PetrolType with uid = " + uid);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        long user_id = cursor.getLong(cursor.getColumnIndex(Columns.USER_ID));
        String uid_ = cursor.getString(cursor.getColumnIndex(Columns.UID));
        long power_type = cursor.getLong(cursor.getColumnIndex(Columns.POWER_TYPE));
        String name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
        String name_ru = cursor.getString(cursor.getColumnIndex(Columns.NAME_RU));
        String lang = cursor.getString(cursor.getColumnIndex(Columns.LANG));
        int sync = cursor.getInt(cursor.getColumnIndex(Columns.SYNC));
        String checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        cursor.close();
        return new PetrolType(id, user_id, uid_, power_type, name, name_ru, lang, sync, checksum);
    }

    /**
     * Returns an open cursor over every row whose lang matches, which is empty if none do; the
     * caller must close it.
     */
    public Cursor selectByLang(String mLang) {
        // ":mLang" is bound positionally as the only argument
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " +
                Columns.LANG + " = :mLang";
        Log.i(TAG, "SelectByLang; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery, new String[]{String.valueOf(mLang)});
    }
}
