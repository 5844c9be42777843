/*
 * Works on the user_items table through App.database. Each row is tagged with a type of service or
 * spare, and selectServiceTypes and selectSpareTypes split the rows on it. deleteUserItem and
 * updateSync target rows by uid, insert adds rows, and setUserIds assigns a real user id to rows
 * whose user_id is not yet positive. Every write method runs its statement by stepping the
 * returned cursor and then closes it. The two select methods hand their open cursor to the caller.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

public class UserItems extends BaseTable {
    public static final String sTableName = "user_items";
    public static final String name_user_items_id = "id";
    public static final String name_user_items_user_id = "user_id";
    public static final String name_user_items_uid = "uid";
    public static final String name_user_items_type = "type";
    public static final String name_user_items_name = "name";
    public static final String name_user_items_icon = "icon";
    public static final String name_user_items_sync = "sync";
    public static final String name_user_items_checksum = "checksum";

    /**
     * These two strings are the values written to and matched in the type column. The select
     * methods rely on them exactly, including case.
     */
    public static final String group_type_service = "service";
    public static final String group_type_spare = "spare";

    static String[] columns = {name_user_items_id, name_user_items_user_id, name_user_items_uid, name_user_items_type, name_user_items_name, name_user_items_icon, name_user_items_sync, name_user_items_checksum};

    public UserItems() {
        super(sTableName, name_user_items_id, columns, 0);}



    /**
     * Removes every row whose uid equals aUid. A null aUid becomes the text "null" through
     * String.valueOf.
     */
    public void deleteUserItem(String aUid) {
        String mUid = String.valueOf(aUid);
        String sql = "DELETE FROM user_items WHERE uid = ?";
        String [] params = {mUid};
        Cursor cursor;

        String tag = "DeleteUserItem; rawQuery: " + sql;
        Log.i("T_UserItems", tag);

        cursor = App.database.rawQuery(sql, params);


        // The DELETE is carried out when the cursor is first stepped, so this call is needed
        // before close.
        cursor.moveToFirst();

        String tagEnd = "DeleteUserItem; mUid = " + mUid + ";";
        // The logged mCol is the result's column count, not the number of rows removed.
        Log.i("T_UserItems", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }


    /**
     * Returns an open cursor over rows whose type is service. The caller must close it.
     */
    public Cursor selectServiceTypes() {
        // The value is spliced into the SQL text, which stays a fixed query because
        // group_type_service is a constant.
        String sql = "SELECT * FROM user_items WHERE type = '" + group_type_service + "'";
        Cursor cursor;

        String tag = "SelectServiceTypes; rawQuery: " + sql;
        Log.i("T_UserItems", tag);


        cursor = App.database.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Same as selectServiceTypes but for rows whose type is spare.
     */
    public Cursor selectSpareTypes() {
        String sql = "SELECT * FROM user_items WHERE type = '" + group_type_spare + "'";
        Cursor cursor;

        String tag = "SelectSpareTypes; rawQuery: " + sql;
        Log.i("T_UserItems", tag);

        cursor = App.database.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Claims rows that have no owner yet by giving them aUserId. For example, rows with user_id 0
     * or -1 get the new id, while a row already holding 5 is left alone. A row with NULL user_id
     * is also left alone, because NULL <= 0 is not true.
     */
    public void setUserIds(long aUserId) {
        String mUserId = String.valueOf(aUserId);
        String sql = "UPDATE user_items SET user_id = ? WHERE user_id <= 0";
        String [] params = new String[]{mUserId};
        Cursor cursor;

        String tag = "SetUserIDs; rawQuery: " + sql;
        Log.i("T_UserItems", tag);


        cursor = App.database.rawQuery(sql, params);

        // Stepping the cursor applies the UPDATE to every matching row.
        cursor.moveToFirst();

        String tagEnd = "SetUserIDs; mUserId = " + mUserId + ";";
        Log.i("T_UserItems", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Sets the sync value of the rows with the given uid.
     */
    public void updateSync(int aSync, String aUid) {
        String mSync = String.valueOf(aSync);
        String mUid = String.valueOf(aUid);
        String sql = "UPDATE user_items SET sync = ? WHERE uid = ?";
        String [] params = new String[]{mSync, mUid};
        Cursor cursor;

        String tag = "UpdateSync; rawQuery: " + sql;
        Log.i("T_UserItems", tag);


        cursor = App.database.rawQuery(sql, params);

        // This step is needed for the update to take effect before the cursor is closed.
        cursor.moveToFirst();

        String tagEnd = "UpdateSync; mUid = " + mUid + ";";
        Log.i("T_UserItems", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Inserts one item. id and checksum are not written, so they take the table's defaults. Note
     * that the argument order starts with type, not uid.
     */
    public void insert(String aType, String aUid, long aUserId, String aName, String aIcon, int aSync) {
        String mType = String.valueOf(aType);
        String mUid = String.valueOf(aUid);
        String mUserId = String.valueOf(aUserId);
        String mName = String.valueOf(aName);
        String mIcon = String.valueOf(aIcon);
        String mSync = String.valueOf(aSync);
        // The placeholders follow the column list, and the params array below must keep the same
        // order.
        String sql = "INSERT INTO user_items(type, uid, user_id, name, icon, sync) VALUES (?, ?, ?, ?, ?, ?)";
        String [] params = new String[]{mType, mUid, mUserId, mName, mIcon, mSync};
        Cursor cursor;

        String tag = "insert_; rawQuery: " + sql;
        Log.i("T_UserItems", tag);


        cursor = App.database.rawQuery(sql, params);

        cursor.moveToFirst();

        String tagEnd = "insert_; mUid = " + mUid + ";";
        Log.i("T_UserItems", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }


}
