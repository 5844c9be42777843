/*
 * Reads the currencies table through App.database. selectAll hands back a cursor over every row,
 * and selectByCode builds a single Currency from the first row whose code matches, or returns
 * null.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import model.Currency;
import com.evritro.App;

public class CurrencyDao extends BaseTable {

    /**
     * These are the column names passed to BaseTable; selectByCode reads the same names by lookup.
     */
    static String[] columns = {
            "id", "user_id", "uid",
            "code", "disp", "name", "ord",
            "sync", "checksum"
    };

    public CurrencyDao() {
        super("currencies", "id", columns, 0);
    }

    // Select Currencies from DB
    public Cursor selectAll() {
        // создаем запрос на получение данных из таблицы currencies
        Log.i("T_Currencies", "SelectAll; rawQuery: " + SQL_SELECT_CURRENCIES);
        // The query has no WHERE or ORDER BY, so all rows come back in whatever order SQLite
        // returns. The caller owns the cursor and has to close it.
        Cursor mCurrencies = App.database.rawQuery(SQL_SELECT_CURRENCIES, null);
        return mCurrencies;
    }


    // Select currency by code in DB
    public Currency selectByCode(String code) {
        Currency result = null;
        Log.i("T_Currencies", "SelectByCode; rawQuery: " + SQL_SELECT_CURRENCY_BY_CODE);
        String[] mArrCurCode = new String[] { String.valueOf(code) };
        Cursor mCur = App.database.rawQuery(SQL_SELECT_CURRENCY_BY_CODE, mArrCurCode);
        // When nothing matches, the method logs a message and returns null. If several rows share
        // the code, only the first one is read.
        if (mCur != null && mCur.getCount() != 0) {
            mCur.moveToFirst();

            long id = mCur.getLong(mCur.getColumnIndex("id"));
            String mCurUid = mCur.getString(mCur.getColumnIndex("uid"));
            long mUserId = mCur.getLong(mCur.getColumnIndex("user_id"));
            String mCurCode = mCur.getString(mCur.getColumnIndex("code"));
            String mCurDisp = mCur.getString(mCur.getColumnIndex("disp"));
            String mCurName = mCur.getString(mCur.getColumnIndex("name"));
            int mCurOrd = mCur.getInt(mCur.getColumnIndex("ord"));
            int mCurSync = mCur.getInt(mCur.getColumnIndex("sync"));
            String mCurChecksum = mCur.getString(mCur.getColumnIndex("checksum"));

            // The arguments follow the Currency constructor, which takes uid ahead of user_id.
            result = new Currency(id, mCurUid, mUserId, mCurCode, mCurDisp, mCurName, mCurOrd, mCurSync, mCurChecksum);
        } else {
            Log.i("T_Currencies", "There is not Currency with code = " + code);
        }
        return result;
    }


    private static final String SQL_SELECT_CURRENCIES = "SELECT * FROM currencies";

    private static final String SQL_SELECT_CURRENCY_BY_CODE = "SELECT * FROM currencies WHERE code = ?";


}
