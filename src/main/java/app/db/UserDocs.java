/*
 * Reads and writes the user_docs table through App.database. Every call passes its values as bound
 * string parameters. Writes key on the text uid: deleteDoc, updateDoc and updateSync target rows
 * by uid, insert adds a row, and selectByUid copies one row into a DocumentData. The sync column
 * drives synchronisation. selectUnsynced returns every row whose sync is not 2, and callers use
 * updateSync to change that state. Each write method steps and closes its own cursor. Cursors from
 * the select methods that return a Cursor are left open for the caller.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import app.model.DocumentData;
import com.evritro.App;

public class UserDocs extends BaseTable {
    public static final String sTableName = "user_docs";
    public static final String name_user_docs_id = "id";
    public static final String name_user_docs_user_id = "user_id";
    public static final String name_user_docs_uid = "uid";
    public static final String name_user_docs_type = "type";
    public static final String name_user_docs_name = "name";
    /**
     * The serial is stored in column doc_seria and the document number in doc_id, so these names
     * differ from the constants' suffixes.
     */
    public static final String name_user_docs_serial = "doc_seria";
    public static final String name_user_docs_number = "doc_id";
    public static final String name_user_docs_fname = "fname";
    public static final String name_user_docs_lname = "lname";
    public static final String name_user_docs_mname = "mname";
    public static final String name_user_docs_date = "date";
    public static final String name_user_docs_comment = "comment";
    public static final String name_user_docs_auto_uid = "auto_uid";
    public static final String name_user_docs_sync = "sync";

    /**
     * Lists the fourteen user_docs columns in the same order as the constants above. There is no
     * checksum column, unlike the other tables here.
     */
    static String[] columns = {name_user_docs_id, name_user_docs_user_id, name_user_docs_uid, name_user_docs_type, name_user_docs_name, name_user_docs_serial, name_user_docs_number, name_user_docs_fname, name_user_docs_lname, name_user_docs_mname, name_user_docs_date, name_user_docs_comment, name_user_docs_auto_uid, name_user_docs_sync};

    public UserDocs() {
        super(sTableName, name_user_docs_id, columns, 0);}


    /**
     * Deletes every row whose uid equals aUid. If no row matches, nothing changes and no error is
     * raised.
     */
    public void deleteDoc(String aUid) {
        // String.valueOf on a String argument picks the Object overload, so a null aUid becomes
        // the text "null" and matches only a row whose uid is literally that text.
        String mUid = String.valueOf(aUid);
        String sql = "DELETE FROM user_docs WHERE uid = ?";
        String [] params = {mUid};
        Cursor cursor;

        String tag = "DeleteDoc; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);


        cursor = App.database.rawQuery(sql, params);

        // On Android a rawQuery cursor runs its SQL only when it is first stepped, so this
        // moveToFirst is what performs the delete. Closing the cursor without it would leave the
        // row in place.
        cursor.moveToFirst();

        String tagEnd = "DeleteDoc; mUid = " + mUid + ";";
        // mCol logs the column count of the statement's result, not the number of rows deleted.
        Log.i("T_UserDocs", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Returns the first row whose uid matches, as a DocumentData. It returns null when no row
     * matches. If several rows share the uid, only the first one returned is used.
     */
    public DocumentData selectByUid(String aUid) {
        String sql;
        String [] params;
        Cursor cursor;
        DocumentData result = null;

        String mUid = String.valueOf(aUid);
        sql = "SELECT * FROM user_docs WHERE uid = ?";
        params = new String[]{mUid};
        String tag = "SelectByUid; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);
        cursor = App.database.rawQuery(sql, params);

        // The null check guards the close at the end as well. A query that matches nothing leaves
        // result as null.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            Log.i("T_UserDocs", "There is not UserDoc with id = " + aUid);

        } else {
            cursor.moveToFirst();

            // Each getColumnIndex looks a column up by its constant name. A renamed column would
            // give index -1 and make the read fail, so the constants must match the schema.
            long mId = cursor.getLong(cursor.getColumnIndex(name_user_docs_id));
            long mUserId = cursor.getLong(cursor.getColumnIndex(name_user_docs_user_id));
            String storedUid = cursor.getString(cursor.getColumnIndex(name_user_docs_uid));
            String mType = cursor.getString(cursor.getColumnIndex(name_user_docs_type));
            String mName = cursor.getString(cursor.getColumnIndex(name_user_docs_name));
            String mSerial = cursor.getString(cursor.getColumnIndex(name_user_docs_serial));
            String mNumber = cursor.getString(cursor.getColumnIndex(name_user_docs_number));
            String mFname = cursor.getString(cursor.getColumnIndex(name_user_docs_fname));
            String mLname = cursor.getString(cursor.getColumnIndex(name_user_docs_lname));
            String mMname = cursor.getString(cursor.getColumnIndex(name_user_docs_mname));
            String mDate = cursor.getString(cursor.getColumnIndex(name_user_docs_date));
            String mComment = cursor.getString(cursor.getColumnIndex(name_user_docs_comment));
            String mAutoUid = cursor.getString(cursor.getColumnIndex(name_user_docs_auto_uid));
            // sync is read as an int. That is the value selectUnsynced compares with 2.
            int mSync = cursor.getInt(cursor.getColumnIndex(name_user_docs_sync));

            // The constructor argument order mirrors the read order above, running from id through
            // sync.
            result = new DocumentData(mId, mUserId, storedUid, mType, mName, mSerial, mNumber, mFname, mLname, mMname, mDate, mComment, mAutoUid, mSync);

        }
        // The cursor is closed on both paths after the fields have been copied out, so the
        // returned DocumentData does not depend on it.
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Returns an open cursor over all rows not yet marked 2. For example, rows with sync 0 or 1
     * are returned, a row with 2 is skipped, and a row with NULL sync is skipped too because NULL
     * <> 2 is not true. The caller must close the cursor.
     */
    public Cursor selectUnsynced() {
        String sql = "SELECT * FROM user_docs WHERE sync <> 2";
        Cursor cursor;

        String tag = "SelectWhereSync0or1; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);

        cursor = App.database.rawQuery(sql, null);
        return cursor;
    }


    /**
     * Overwrites every editable column of the rows matching aUid. The id and uid columns are left
     * as they are. Each argument goes through String.valueOf, so the number aUserId 7 binds as "7"
     * and a null string binds as "null".
     */
    public void updateDoc(String aAutoUid, long aUserId, String aType, String aName, String aSerial, String aNumber, String aFname, String aLname, String aMname, String aDate, String aComment, int aSync, String aUid) {
        String mAutoUid = String.valueOf(aAutoUid);
        String mUserId = String.valueOf(aUserId);
        String mType = String.valueOf(aType);
        String mName = String.valueOf(aName);
        String mSerial = String.valueOf(aSerial);
        String mNumber = String.valueOf(aNumber);
        String mFname = String.valueOf(aFname);
        String mLname = String.valueOf(aLname);
        String mMname = String.valueOf(aMname);
        String mDate = String.valueOf(aDate);
        String mComment = String.valueOf(aComment);
        String mSync = String.valueOf(aSync);
        String mUid = String.valueOf(aUid);
        String sql = "UPDATE user_docs SET auto_uid = ?, user_id = ?, type = ?, name = ?, doc_seria = ?, doc_id = ?, fname = ?, lname = ?, mname = ?, date = ?, comment = ?, sync = ? WHERE uid = ?";
        // The array order must match the placeholders one for one, ending with mUid for the WHERE
        // clause. Swapping two entries would silently write values into the wrong columns.
        String [] params = new String[]{mAutoUid, mUserId, mType, mName, mSerial, mNumber, mFname, mLname, mMname, mDate, mComment, mSync, mUid};
        Cursor cursor;

        String tag = "UpdateDoc; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);


        cursor = App.database.rawQuery(sql, params);

        // Stepping the cursor is what runs the UPDATE. Without it the row would stay unchanged.
        cursor.moveToFirst();

        String tagEnd = "UpdateDoc; mUid = " + mUid + ";";
        Log.i("T_UserDocs", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Sets only the sync column for rows with the given uid. A value of 2 takes the row out of
     * selectUnsynced, and any other value puts it back.
     */
    public void updateSync(int aSync, String aUid) {
        String mSync = String.valueOf(aSync);
        String mUid = String.valueOf(aUid);
        String sql = "UPDATE user_docs SET sync = ? WHERE uid = ?";
        String [] params = new String[]{mSync, mUid};
        Cursor cursor;

        String tag = "UpdateSync; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);


        cursor = App.database.rawQuery(sql, params);

        // The cursor has to be stepped for the update to run.
        cursor.moveToFirst();

        String tagEnd = "UpdateSync; mUid = " + mUid + ";";
        Log.i("T_UserDocs", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Adds one row. id is not in the column list, so its value comes from the table definition.
     * Any null string argument is stored as the text "null" rather than SQL NULL.
     */
    public void insert(String aUid, String aAutoUid, long aUserId, String aType, String aName, String aSerial, String aNumber, String aFname, String aLname, String aMname, String aDate, String aComment, int aSync) {
        String mUid = String.valueOf(aUid);
        String mAutoUid = String.valueOf(aAutoUid);
        String mUserId = String.valueOf(aUserId);
        String mType = String.valueOf(aType);
        String mName = String.valueOf(aName);
        String mSerial = String.valueOf(aSerial);
        String mNumber = String.valueOf(aNumber);
        String mFname = String.valueOf(aFname);
        String mLname = String.valueOf(aLname);
        String mMname = String.valueOf(aMname);
        String mDate = String.valueOf(aDate);
        String mComment = String.valueOf(aComment);
        String mSync = String.valueOf(aSync);
        // The thirteen placeholders are bound in the params order below, which follows the column
        // list: uid first and sync last.
        String sql = "INSERT INTO user_docs(uid, auto_uid, user_id, type, name, doc_seria, doc_id, fname, lname, mname, date, comment, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String [] params = new String[]{mUid, mAutoUid, mUserId, mType, mName, mSerial, mNumber, mFname, mLname, mMname, mDate, mComment, mSync};
        Cursor cursor;

        String tag = "insert_; rawQuery: " + sql;
        Log.i("T_UserDocs", tag);


        cursor = App.database.rawQuery(sql, params);

        // The INSERT runs only once the cursor is stepped, so removing this line would drop the
        // new row.
        cursor.moveToFirst();

        String tagEnd = "insert_; mUid = " + mUid + ";";
        Log.i("T_UserDocs", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

}
