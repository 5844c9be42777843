/*
 * Reads and writes the user_reminders table through App.database. Rows are keyed by the numeric
 * id. The list queries, selectAll and selectUnsynced, return only rows for one auto_id with
 * consumable_id 0 and reminder_type_id above 0. resetConsumableIds turns consumable_id -1 into 0,
 * which brings those rows into the lists. Edits made through setSuccess set sync to 0, which makes
 * the row show up in selectUnsynced until updateSync stores 2. setUserIds assigns an owner to rows
 * with user_id of 0 or less. Every write steps its cursor to run the statement and then closes it.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import model.Reminder;
import com.evritro.App;

public class UserReminders extends BaseTable {
    public static final String sTableName = "user_reminders";
    public static final String name_user_reminders_id = "id";
    public static final String name_user_reminders_user_id = "user_id";
    public static final String name_user_reminders_uid = "uid";
    public static final String name_user_reminders_auto_id = "auto_id";
    public static final String name_user_reminders_reminder_type_id = "reminder_type_id";
    public static final String name_user_reminders_type = "type";
    public static final String name_user_reminders_subtype = "subtype";
    public static final String name_user_reminders_name = "name";
    public static final String name_user_reminders_last = "last";
    public static final String name_user_reminders_period = "period";
    public static final String name_user_reminders_time_date = "time_date";
    public static final String name_user_reminders_doc_id = "doc_id";
    public static final String name_user_reminders_comment = "comment";
    public static final String name_user_reminders_time_period = "time_period";
    public static final String name_user_reminders_consumable_id = "consumable_id";
    public static final String name_user_reminders_sync = "sync";
    public static final String name_user_reminders_checksum = "checksum";

    /**
     * Lists all seventeen column names in the same order as the constants above.
     */
    static String[] columns = {name_user_reminders_id, name_user_reminders_user_id, name_user_reminders_uid, name_user_reminders_auto_id, name_user_reminders_reminder_type_id, name_user_reminders_type, name_user_reminders_subtype, name_user_reminders_name, name_user_reminders_last, name_user_reminders_period, name_user_reminders_time_date, name_user_reminders_doc_id, name_user_reminders_comment, name_user_reminders_time_period, name_user_reminders_consumable_id, name_user_reminders_sync, name_user_reminders_checksum};

    public UserReminders() {
        super(sTableName, name_user_reminders_id, columns, 0);}




    /**
     * Despite its name, this returns only reminders for one auto_id, not every row.
     */
    public Cursor selectAll(String aAutoId) {
        // A row counts only if all three conditions hold. For example, a row with consumable_id
        // -1, or one with reminder_type_id 0, is left out even when its auto_id matches. The
        // caller must close the returned cursor.
        String sql = "SELECT * FROM user_reminders WHERE consumable_id=0 AND reminder_type_id > 0 AND auto_id = ?";
        String [] params = new String[]{String.valueOf(aAutoId)};
        Cursor cursor;

        String tag = "SelectAll; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);
        return cursor;
    }

    /**
     * Loads the reminder with the given id into a Reminder, or returns null when no row has that
     * id. Only the first row is read.
     */
    public Reminder selectById(long aId) {
        String sql;
        String [] params;
        Cursor cursor;
        Reminder result = null;

        String mId = String.valueOf(aId);
        sql = "SELECT * FROM user_reminders WHERE id = ?";
        params = new String[]{mId};
        String tag = "SelectById; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);
        cursor = App.database.rawQuery(sql, params);

        // When the cursor is null or empty, result stays null. The close below still runs only for
        // a non-null cursor.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            Log.i("T_UserReminders", "There is not UserReminder with id = " + aId);

        } else {
            cursor.moveToFirst();

            // Each getColumnIndex resolves a column by its constant name, so the constants must
            // match the table's real column names.
            long storedId = cursor.getLong(cursor.getColumnIndex(name_user_reminders_id));
            long mUserId = cursor.getLong(cursor.getColumnIndex(name_user_reminders_user_id));
            String mUid = cursor.getString(cursor.getColumnIndex(name_user_reminders_uid));
            String mAutoId = cursor.getString(cursor.getColumnIndex(name_user_reminders_auto_id));
            long mReminderTypeId = cursor.getLong(cursor.getColumnIndex(name_user_reminders_reminder_type_id));
            int mType = cursor.getInt(cursor.getColumnIndex(name_user_reminders_type));
            String mSubtype = cursor.getString(cursor.getColumnIndex(name_user_reminders_subtype));
            String mName = cursor.getString(cursor.getColumnIndex(name_user_reminders_name));
            int mLast = cursor.getInt(cursor.getColumnIndex(name_user_reminders_last));
            int mPeriod = cursor.getInt(cursor.getColumnIndex(name_user_reminders_period));
            String mTimeDate = cursor.getString(cursor.getColumnIndex(name_user_reminders_time_date));
            long mDocId = cursor.getLong(cursor.getColumnIndex(name_user_reminders_doc_id));
            String mComment = cursor.getString(cursor.getColumnIndex(name_user_reminders_comment));
            int mTimePeriod = cursor.getInt(cursor.getColumnIndex(name_user_reminders_time_period));
            long mConsumableId = cursor.getLong(cursor.getColumnIndex(name_user_reminders_consumable_id));
            int mSync = cursor.getInt(cursor.getColumnIndex(name_user_reminders_sync));
            String mChecksum = cursor.getString(cursor.getColumnIndex(name_user_reminders_checksum));

            // The constructor argument order follows the read order above, from id through
            // checksum.
            result = new Reminder(storedId, mUserId, mUid, mAutoId, mReminderTypeId, mType, mSubtype, mName, mLast, mPeriod, mTimeDate, mDocId, mComment, mTimePeriod, mConsumableId, mSync, mChecksum);

        }
        // The cursor is closed on both paths, after every field has been copied into the Reminder.
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Counts every row in the table, ignoring the auto_id and consumable filters used by the list
     * queries.
     */
    public int count() {
        String sql = "SELECT COUNT(*) FROM user_reminders";
        Cursor cursor;

        String tag = "SelectCount; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);

        cursor = App.database.rawQuery(sql, null);

        // COUNT(*) yields a single row holding the number of records
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Like selectAll, but it also drops rows whose sync is 2. For example, a matching row with
     * sync 0 is returned and one with sync 2 is not. A NULL sync is also excluded, because NULL <>
     * 2 is not true.
     */
    public Cursor selectUnsynced(String aAutoId) {
        String sql = "SELECT * FROM user_reminders WHERE sync <> 2 AND consumable_id=0 AND reminder_type_id>0 AND auto_id = ?";
        String [] params = new String[]{String.valueOf(aAutoId)};
        Cursor cursor;

        String tag = "SelectWhereSync0or1; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);

        cursor = App.database.rawQuery(sql, params);
        return cursor;
    }



    /**
     * Records a new last value and time_date for one reminder and sets sync to 0. That makes the
     * row appear in selectUnsynced until updateSync stores 2.
     */
    public void setSuccess(int aLast, String aTimeDate, long aId) {
        String mLast = String.valueOf(aLast);
        // aTimeDate is bound as given, without the String.valueOf step the other methods apply.
        String mTimeDate = aTimeDate;
        String mId = String.valueOf(aId);
        String sql = "UPDATE user_reminders SET last = ?, time_date = ?, sync = 0 WHERE id = ?";
        String [] params = new String[]{mLast, mTimeDate, mId};
        Cursor cursor;

        String tag = "SetSuccess; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);

        // The UPDATE runs only when the cursor is stepped, so this line is what saves the change.
        cursor.moveToFirst();

        String tagEnd = "SetSuccess; mId = " + mId + "; mLast = " + mLast + ";";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Gives aUserId to every reminder whose user_id is 0 or negative. Rows that already have a
     * positive user_id keep it.
     */
    public void setUserIds(long aUserId) {
        String mUserId = String.valueOf(aUserId);
        String sql = "UPDATE user_reminders SET user_id = ? WHERE user_id <= 0";
        String [] params = new String[]{mUserId};
        Cursor cursor;

        String tag = "SetUserIDs; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);

        // Stepping the cursor applies the UPDATE to all matching rows at once.
        cursor.moveToFirst();

        String tagEnd = "SetUserIDs; mUserId = " + mUserId + ";";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Moves rows from consumable_id -1 to 0 and leaves every other value alone. After this runs,
     * those rows pass the consumable_id=0 filter in selectAll and selectUnsynced.
     */
    public void resetConsumableIds() {
        String sql = "UPDATE user_reminders SET consumable_id = 0 WHERE consumable_id = -1";
        Cursor cursor;

        String tag = "UpdateConsumableId0Where1; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);
        cursor = App.database.rawQuery(sql, null);

        // As with the other writes, the change is applied when the cursor is stepped.
        cursor.moveToFirst();

        String tagEnd = "UpdateConsumableId0Where1;";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Overwrites the editable fields of the reminder with the given id. uid, consumable_id and
     * checksum are not touched. Null strings are stored as the text "null" because of
     * String.valueOf.
     */
    public void updateReminder(long aUserId, String aAutoId, long aReminderTypeId, int aType, String aSubtype, String aName, int aLast, int aPeriod, String aTimeDate, long aDocId, String aComment, int aTimePeriod, int aSync, long aId) {
        String mUserId = String.valueOf(aUserId);
        String mAutoId = String.valueOf(aAutoId);
        String mReminderTypeId = String.valueOf(aReminderTypeId);
        String mType = String.valueOf(aType);
        String mSubtype = String.valueOf(aSubtype);
        String mName = String.valueOf(aName);
        String mLast = String.valueOf(aLast);
        String mPeriod = String.valueOf(aPeriod);
        String mTimeDate = String.valueOf(aTimeDate);
        String mDocId = String.valueOf(aDocId);
        String mComment = String.valueOf(aComment);
        String mTimePeriod = String.valueOf(aTimePeriod);
        String mSync = String.valueOf(aSync);
        String mId = String.valueOf(aId);
        String sql = "UPDATE user_reminders SET user_id = ?, auto_id = ?, reminder_type_id = ?, type = ?, subtype = ?, name = ?, last = ?, period = ?, time_date = ?, doc_id = ?, comment = ?, time_period = ?, sync = ? WHERE id = ?";
        // The params order must match the SET list one for one, with mId last for the WHERE
        // clause.
        String [] params = new String[]{mUserId, mAutoId, mReminderTypeId, mType, mSubtype, mName, mLast, mPeriod, mTimeDate, mDocId, mComment, mTimePeriod, mSync, mId};
        Cursor cursor;

        String tag = "UpdateReminder; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);

        // Stepping the cursor is what runs the UPDATE.
        cursor.moveToFirst();

        String tagEnd = "UpdateReminder; mUserId = " + mUserId + ";";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Sets only sync for the reminder with the given id. Storing 2 removes the row from
     * selectUnsynced.
     */
    public void updateSync(int aSync, long aId) {
        String mSync = String.valueOf(aSync);
        String mId = String.valueOf(aId);
        String sql = "UPDATE user_reminders SET sync = ? WHERE id = ?";
        String [] params = new String[]{mSync, mId};
        Cursor cursor;

        String tag = "UpdateSync; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);

        // The update takes effect here, when the cursor is stepped.
        cursor.moveToFirst();

        String tagEnd = "UpdateSync; mId = " + mId + ";";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

    /**
     * Adds a reminder row. id is not written, so it comes from the table definition. The trailing
     * arguments run consumable_id, then sync, then time_period, which differs from the column
     * order in the constants.
     */
    public void insert(String aUid, long aUserId, String aAutoId, long aReminderTypeId, int aType, String aSubtype, String aName, int aLast, int aPeriod, String aTimeDate, long aDocId, String aComment, long aConsumableId, int aSync, int aTimePeriod) {
        String mUid = String.valueOf(aUid);
        String mUserId = String.valueOf(aUserId);
        String mAutoId = String.valueOf(aAutoId);
        String mReminderTypeId = String.valueOf(aReminderTypeId);
        String mType = String.valueOf(aType);
        String mSubtype = String.valueOf(aSubtype);
        String mName = String.valueOf(aName);
        String mLast = String.valueOf(aLast);
        String mPeriod = String.valueOf(aPeriod);
        String mTimeDate = String.valueOf(aTimeDate);
        String mDocId = String.valueOf(aDocId);
        String mComment = String.valueOf(aComment);
        String mConsumableId = String.valueOf(aConsumableId);
        String mSync = String.valueOf(aSync);
        String mTimePeriod = String.valueOf(aTimePeriod);
        // checksum is stored as the four-letter text null, the same text String.valueOf gives for
        // a null argument, not as SQL NULL.
        String mChecksum = "null";
        // There are sixteen placeholders, bound in the order of the params array below, which
        // follows this column list.
        String sql = "INSERT INTO user_reminders(uid, user_id, auto_id, reminder_type_id, type, subtype, name, last, period, time_date, doc_id, comment, consumable_id, sync, time_period, checksum) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String [] params = new String[]{mUid, mUserId, mAutoId, mReminderTypeId, mType, mSubtype, mName, mLast, mPeriod, mTimeDate, mDocId, mComment, mConsumableId, mSync, mTimePeriod, mChecksum};
        Cursor cursor;

        String tag = "insert_; rawQuery: " + sql;
        Log.i("T_UserReminders", tag);


        cursor = App.database.rawQuery(sql, params);

        // Without this step the INSERT would not run and no row would be added.
        cursor.moveToFirst();

        String tagEnd = "insert_; mUserId = " + mUserId + ";";
        Log.i("T_UserReminders", tagEnd + " Result: mCol = " + cursor.getColumnCount());
        cursor.close();
    }

}
