/*
 * Reads and writes rows of the autos table through App.database, using one SQL constant per
 * operation with positional string arguments. Reads do one of three things: build a single Auto
 * from the first matching row, return a COUNT, or hand a live Cursor back to the caller. Writes
 * also go through rawQuery, and each write method moves the returned cursor so that the statement
 * actually runs. Local edits of is_cur or probeg_cur reset sync to 0, while counting and listing
 * skip rows whose sync is 2.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import model.Auto;
import com.evritro.App;

public class AutoDao extends BaseTable {

    /**
     * These are the column names of the autos table handed to BaseTable. selectByUid reads the
     * same names by lookup, so the order in this array does not control how a row is read.
     */
    static String[] columns = {
            "id", "user_id", "uid",
            "brand_id",
            "model_id", "model", "year", "color",
            "currency",
            "probeg_init", "probeg_cur",
            "power_type_id", "petrol_type_id", "metric",
            "metric_vol", "vin", "comment",
            "created", "is_cur", "timestamp",
            "sts", "last_order",
            "sync", "checksum"

    };

    public AutoDao() {
        // Binds this DAO to the table autos, with id as the key column and the column list above.
        super("autos", "id", columns, 0);
    }

    // Delete Auto from DB
    public void deleteByUid(String uid) {
        Log.i("T_Autos", "DeleteAuto; rawQuery: " + SQL_DELETE_AUTO);
        // rawQuery compiles the DELETE but runs it only when the cursor is first moved, so the
        // moveToFirst below is what removes the rows. Every row with this uid goes, not just one.
        // String.valueOf turns a null uid into the text null, which matches no NULL uid.
        Cursor mCur = App.database.rawQuery(SQL_DELETE_AUTO, new String[] { String.valueOf(uid)});
        mCur.moveToFirst();
        Log.i("T_Autos", "DeleteAuto; mUid = " + uid + "; Result: mCol = " + mCur.getColumnCount());
    }


    // Select auto by Uid in DB
    public Auto selectByUid(String uid) {
        Auto result = null;
        Log.i("T_Autos", "SelectByUid; rawQuery: " + SQL_SELECT_AUTO_BY_UID);
        Cursor mCur = App.database.rawQuery(SQL_SELECT_AUTO_BY_UID, new String[] { String.valueOf(uid)});
        // When nothing matches, the count is zero and the method returns null. When several rows
        // match, only the first one is read.
        if (mCur != null && mCur.getCount() != 0) {
            mCur.moveToFirst();

            // Each field is found by name through getColumnIndex, so reordering the table's
            // columns does not shift the values read here.
            long id = mCur.getLong(mCur.getColumnIndex("id"));
            String mUid = mCur.getString(mCur.getColumnIndex("uid"));
            long mUserId = mCur.getLong(mCur.getColumnIndex("user_id"));
            long mBrandId = mCur.getLong(mCur.getColumnIndex("brand_id"));
            long mModelId = mCur.getLong(mCur.getColumnIndex("model_id"));
            String mModel = mCur.getString(mCur.getColumnIndex("model"));
            int mYear = mCur.getInt(mCur.getColumnIndex("year"));
            String mColor = mCur.getString(mCur.getColumnIndex("color"));
            String mCurrency = mCur.getString(mCur.getColumnIndex("currency"));
            int mProbegInit = mCur.getInt(mCur.getColumnIndex("probeg_init"));
            int mProbegCur = mCur.getInt(mCur.getColumnIndex("probeg_cur"));
            long mPowerTypeId = mCur.getLong(mCur.getColumnIndex("power_type_id"));
            long mPetrolTypeId = mCur.getLong(mCur.getColumnIndex("petrol_type_id"));
            String mMetric = mCur.getString(mCur.getColumnIndex("metric"));
            String mMetricVol = mCur.getString(mCur.getColumnIndex("metric_vol"));
            String mVin = mCur.getString(mCur.getColumnIndex("vin"));
            String mComment = mCur.getString(mCur.getColumnIndex("comment"));
            String mCreated = mCur.getString(mCur.getColumnIndex("created"));
            int mIsCur = mCur.getInt(mCur.getColumnIndex("is_cur"));
            String mTimestamp = mCur.getString(mCur.getColumnIndex("timestamp"));
            String mSts = mCur.getString(mCur.getColumnIndex("sts"));
            String mLastOrder = mCur.getString(mCur.getColumnIndex("last_order"));
            int mSync = mCur.getInt(mCur.getColumnIndex("sync"));
            String mChecksum = mCur.getString(mCur.getColumnIndex("checksum"));

            // The arguments follow the Auto constructor, which takes uid before user_id, the
            // reverse of the columns array.
            result = new Auto(id, mUid, mUserId,
                    mBrandId, mModelId, mModel, mYear, mColor, mCurrency,
                    mProbegInit, mProbegCur,
                    mPowerTypeId, mPetrolTypeId, mMetric, mMetricVol, mVin, mComment,
                    mCreated, mIsCur, mTimestamp,
                    mSts, mLastOrder,
                    mSync, mChecksum
            );
        } else {
            Log.i("T_Autos", "There is not auto with uid = " + uid);
        }
        return result;
    }


    // Select count of autos where sync <> 2 in DB
    public int countPending() {
        Log.i("T_Autos", "SelectCount; rawQuery: " + SQL_SELECT_AUTOS_COUNT);
        Cursor mCur = App.database.rawQuery(SQL_SELECT_AUTOS_COUNT, null);
        // COUNT(*) always yields one row; the count is its value
        mCur.moveToFirst();
        return mCur.getInt(0);
    }

    // Select autos by is_cur = 1 and where sync <> 2 in DB
    public Cursor selectCurrent() {
        Log.i("T_Autos", "SelectCurrent; rawQuery: " + SQL_SELECT_AUTOS_CURRENT);
        // The caller receives the open cursor positioned before its first row and has to close it.
        // Rows with is_cur 1 but sync 2 are left out.
        return App.database.rawQuery(SQL_SELECT_AUTOS_CURRENT, null);
    }

    // Select autos where sync <> 2 in DB
    public Cursor selectUnsynced() {
        Log.i("T_Autos", "SelectWhereSync0or1; rawQuery: " + SQL_SELECT_AUTOS_UNSYNCED);
        // Rows whose sync is NULL are also left out, since NULL <> 2 is not true in SQL. This
        // query and SQL_SELECT_AUTOS_COUNT select the same rows.
        return App.database.rawQuery(SQL_SELECT_AUTOS_UNSYNCED, null);
    }

    // set user's Id in autos where user_id <= 0
    public void setUserIds(long userId) {
        Log.i("T_Autos", "SetUserIDs; rawQuery: " + SQL_UPDATE_AUTOS_USER_ID);
        // Every row whose user_id is 0 or negative takes the given id; for example, rows with 0
        // and -1 both become 42 while a row with 5 stays. Moving the cursor is what runs the
        // UPDATE.
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_AUTOS_USER_ID, new String[] { String.valueOf(userId)});
        mCur.moveToFirst();
        Log.i("T_Autos", "SetUserIDs; mUserId = " + userId + "; Result: mCol = " + mCur.getColumnCount());
    }


    // Update Auto (update)
    public void updateAuto(long mBrandId, long mModelId, String mModel, int mYear, String mCurrency, int mProbeg, long mPowerTypeId, long mPetrolTypeId, String mMetric, String mMetricVol, String mVin, String mComment, int mSync, String mUid) {
        Log.i("T_Autos", "UpdateAuto; rawQuery: " + SQL_UPDATE_AUTO);
        // The fourteen values are bound in the placeholder order of SQL_UPDATE_AUTO, ending with
        // uid for the WHERE clause. mProbeg lands in probeg_cur, and probeg_init, color, created,
        // is_cur, user_id and sts stay unchanged. Unlike updateIsCur and updateProbeg, sync takes
        // whatever value the caller passes.
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_AUTO, new String[]{String.valueOf(mBrandId), String.valueOf(mModelId), String.valueOf(mModel), String.valueOf(mYear), String.valueOf(mCurrency), String.valueOf(mProbeg), String.valueOf(mPowerTypeId), String.valueOf(mPetrolTypeId), String.valueOf(mMetric), String.valueOf(mMetricVol), String.valueOf(mVin), String.valueOf(mComment), String.valueOf(mSync), String.valueOf(mUid)});
        mCur.moveToFirst();
        Log.i("T_Autos", "UpdateAuto; uid = " + mUid + "; Result: mCol = " + mCur.getColumnCount());
    }

    // Update is_cur (local, marked for sync)
    public void updateIsCur(int mIsCur, String uid) {
        Log.i("T_Autos", "UpdateIsCur; rawQuery: " + SQL_UPDATE_AUTO_IS_CUR + "; mIsCur = " + mIsCur + "; mUid = " + uid);
        // При обновлении устанавливаем, что надо синхронизировать; поле sync = 0
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_AUTO_IS_CUR, new String[]{String.valueOf(mIsCur), String.valueOf(uid)});
        // The UPDATE runs once the cursor is moved. The flag changes only on rows with this uid;
        // other autos keep their is_cur, so making one auto current does not clear the others.
        mCur.moveToFirst();
        Log.i("T_Autos", "UpdateIsCur; update uid = " + uid + "; Result: mCol = " + mCur.getColumnCount() + " key_is_cur = " + mIsCur);
    }

    // Update probeg_cur (local, marked for sync)
    public void updateProbeg(int mProbeg, String mUid) {
        Log.i("T_Autos", "UpdateProbeg; rawQuery: " + SQL_UPDATE_AUTO_PROBEG);
        // При обновлении устанавливаем, что надо синхронизировать; поле sync = 0
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_AUTO_PROBEG, new String[]{String.valueOf(mProbeg), String.valueOf(mUid)});
        // Only probeg_cur and sync change; probeg_init keeps the value it was inserted with.
        mCur.moveToFirst();
        Log.i("T_Autos", "UpdateProbeg; uid = " + mUid + "; Result: mCol = 0");
    }

    // update sync (only local)
    public void updateSync(int mSync, String uid) {
        Log.i("T_Autos", "UpdateSync; rawQuery: " + SQL_UPDATE_AUTO_SYNC + "; mSync = " + mSync + "; mUid = " + uid);
        // Only sync changes here, and the caller chooses its value; for example, 2 removes the row
        // from countPending, selectCurrent and selectUnsynced.
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_AUTO_SYNC, new String[]{String.valueOf(mSync), String.valueOf(uid)});
        mCur.moveToFirst();
        Log.i("T_Autos", "UpdateSync; uid = " + uid + "; Result: mCol = " + mCur.getColumnCount());
    }

    // insert auto
    public void insertAuto(long mUserId, String mUid, long mBrandId, long mModelId, String mModel, int mYear, String mColor, String mCurrency, int mProbegInit, int mProbegCur, long mPowerTypeId, long mPetrolTypeId, String mMetric, String mMetricVol, String mVin, String mComment, String mCreated, int mIsCur, String sts, int mSync) {
        Log.i("T_Autos", "insert_; rawQuery: " + SQL_INSERT_AUTO);
        // Twenty values are bound in the column order of SQL_INSERT_AUTO. The columns id,
        // timestamp, last_order and checksum are not written by this insert.
        Cursor mCur = App.database.rawQuery(SQL_INSERT_AUTO, new String[]{String.valueOf(mUserId), String.valueOf(mUid), String.valueOf(mBrandId), String.valueOf(mModelId), String.valueOf(mModel), String.valueOf(mYear), String.valueOf(mColor), String.valueOf(mCurrency), String.valueOf(mProbegInit), String.valueOf(mProbegCur), String.valueOf(mPowerTypeId), String.valueOf(mPetrolTypeId), String.valueOf(mMetric), String.valueOf(mMetricVol), String.valueOf(mVin), String.valueOf(mComment), String.valueOf(mCreated), String.valueOf(mIsCur), String.valueOf(sts), String.valueOf(mSync)});
        mCur.moveToFirst();
        Log.i("T_Autos", "insert_; uid = " + mUid + "; Result: mCol = " + mCur.getColumnCount());
    }

    private static final String SQL_DELETE_AUTO = "DELETE FROM autos WHERE uid = ?";

    private static final String SQL_SELECT_AUTO_BY_UID = "SELECT * FROM autos WHERE uid = ?";

    /**
     * The twenty placeholders must stay aligned with the twenty columns listed and with the bind
     * array in insertAuto.
     */
    private static final String SQL_INSERT_AUTO = "INSERT INTO autos(user_id, uid, brand_id, model_id, model, year, color, currency, probeg_init, probeg_cur, power_type_id, petrol_type_id, metric, metric_vol, vin, comment, created, is_cur, sts, sync)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_SELECT_AUTOS_COUNT = "SELECT COUNT(*) FROM autos WHERE sync <> 2";

    private static final String SQL_SELECT_AUTOS_CURRENT = "SELECT * FROM autos WHERE is_cur = 1 AND sync <> 2";

    private static final String SQL_SELECT_AUTOS_UNSYNCED = "SELECT * FROM autos WHERE sync <> 2";

    /**
     * The comparison is <= 0 rather than = 0, so negative ids are replaced as well.
     */
    private static final String SQL_UPDATE_AUTOS_USER_ID = "UPDATE autos SET user_id = ? WHERE user_id <= 0";

    // create common sql for saving Auto
    private static final String SQL_UPDATE_AUTO = "UPDATE autos SET brand_id = ?, model_id = ?, model = ?, year = ?, currency = ?, probeg_cur = ?, power_type_id = ?, petrol_type_id = ?, metric = ?, metric_vol = ?, vin = ?, comment = ?, sync = ? WHERE uid = ?";

    // update Auto by uid with new is_cur and sync (sync has zero to publish and sync later)
    private static final String SQL_UPDATE_AUTO_IS_CUR = "UPDATE autos SET is_cur = ?, sync = 0 WHERE uid = ?";

    // update Auto by uid with new probeg_cur and sync (sync has zero to publish and sync later)
    private static final String SQL_UPDATE_AUTO_PROBEG = "UPDATE autos SET probeg_cur = ?, sync = 0 WHERE uid = ?";

    // update only Auto's sync by uid
    private static final String SQL_UPDATE_AUTO_SYNC = "UPDATE autos SET sync = ? WHERE uid = ?";


}
