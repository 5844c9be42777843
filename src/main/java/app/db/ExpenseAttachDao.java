/*
 * Manages attachment rows of the expense_attach table, grouped by expense_id. Listing, deleting
 * and changing sync each act on every attach of one expense at once, while inserting adds a single
 * row. All statements go through App.database.rawQuery with positional string arguments, and the
 * write methods move the returned cursor so that the statement actually runs.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

public class ExpenseAttachDao extends BaseTable {

    /**
     * These are the column names of expense_attach, handed to BaseTable together with id as the
     * key.
     */
    static String[] columns = {"id", "user_id", "uid", "expense_id",
            "title", "filename", "size", "date",
            "sync", "checksum"
    };

    public ExpenseAttachDao() {
        super("expense_attach", "id", columns, 0);
    }

    // Delete attaches by expense_id from DB
    public void deleteByExpenseId(String expenseId) {
        Log.i("T_ExpenseAttach", "SelectAll; rawQuery: " + SQL_DELETE_EXPENSE_ATTACH_BY_EXPENSE_ID);
        // All attaches of the expense are removed in one statement, which runs once moveToFirst
        // touches the cursor. An expense with no attaches simply deletes nothing.
        Cursor mCur = App.database.rawQuery(SQL_DELETE_EXPENSE_ATTACH_BY_EXPENSE_ID, new String[]{String.valueOf(expenseId)});
        mCur.moveToFirst();
        Log.i("T_ExpenseAttach", "DeleteByExpenseId; mExpenseId = " + expenseId + "; Result: mCol = " + mCur.getColumnCount());
    }

    // Select expense's attaches from DB
    public Cursor selectByExpenseId(String expenseId) {
        // создаем запрос на получение данных из таблицы expense_attach
            Log.i("T_ExpenseAttach", "SelectAll; rawQuery: " + SQL_SELECT_EXPENSE_ATTACH_BY_EXPENSE_ID);
        // The expense id is bound as text. The caller gets an unread cursor and is responsible for
        // closing it.
        return App.database.rawQuery(SQL_SELECT_EXPENSE_ATTACH_BY_EXPENSE_ID, new String[]{String.valueOf(expenseId)});
    }

    // set sync (only local) for the expense's attaches
    public void updateSyncByExpenseId(int mSync, String expenseId) {
        Log.i("T_ExpenseAttach", "SelectAll; rawQuery: " + SQL_UPDATE_EXPENSE_ATTACH_SYNC_BY_EXPENSE_ID);
        // Sets the same sync value on every attach of the expense; for example, mSync 2 for an
        // expense with three attaches updates all three rows.
        Cursor mCur = App.database.rawQuery(SQL_UPDATE_EXPENSE_ATTACH_SYNC_BY_EXPENSE_ID, new String[]{String.valueOf(mSync), String.valueOf(expenseId)});
        mCur.moveToFirst();
        Log.i("T_ExpenseAttach", "UpdateSyncByExpenseId; mExpenseId = " + expenseId + "; mSync = " + mSync + "; Result: mCol = " + mCur.getColumnCount());
    }

    // add Attach to expenses
    public void insertExpenseAttach(String mUid, long mUserId, String mExpenseId, String mTitle, String mFilename, long mSize, String mDate, String mChecksum, int mSync) {
        Log.i("T_ExpenseAttach", "insert_; rawQuery: " + SQL_INSERT_EXPENSE_ATTACH);
        // The nine values follow the placeholder order of SQL_INSERT_EXPENSE_ATTACH, which puts
        // uid before user_id. The column id is not supplied here.
        Cursor mCur = App.database.rawQuery(SQL_INSERT_EXPENSE_ATTACH, new String[]{String.valueOf(mUid), String.valueOf(mUserId), String.valueOf(mExpenseId), String.valueOf(mTitle), String.valueOf(mFilename), String.valueOf(mSize), String.valueOf(mDate), String.valueOf(mChecksum), String.valueOf(mSync)});
        mCur.moveToFirst();
        Log.i("T_ExpenseAttach", "insert_; mUid = " + mUid + "; mChecksum = " + mChecksum + "; Result: mCol = " + mCur.getColumnCount());
    }


    private static final String SQL_SELECT_EXPENSE_ATTACH_BY_EXPENSE_ID = "SELECT * FROM expense_attach WHERE expense_id = ?";

    private static final String SQL_DELETE_EXPENSE_ATTACH_BY_EXPENSE_ID = "DELETE FROM expense_attach WHERE expense_id = ?";

    private static final String SQL_UPDATE_EXPENSE_ATTACH_SYNC_BY_EXPENSE_ID = "UPDATE expense_attach SET sync = ? WHERE expense_id = ?";

    // add Attach to expenses
    private static final String SQL_INSERT_EXPENSE_ATTACH = "INSERT INTO expense_attach(uid, user_id, expense_id, title, filename, size, date, checksum, sync)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";


}
