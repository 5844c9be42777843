/*
 * Marks with sync=1 each local row whose uid appears in the server's sync1 list, one UPDATE per
 * uid and with no user_id condition. ServerDataApplier runs it second, between the sync2 deletions
 * and the server-row inserts.
 */
package app.network;

import android.util.Log;

import com.evritro.App;

class UpdateSyncFlagTask implements Runnable {
    final ServerDataApplier applier;

    UpdateSyncFlagTask(ServerDataApplier serverDataApplier) {
        this.applier = serverDataApplier;
    }

    @Override
    public void run() {

        try {
            String strSqlWhereUpdTable;
            String uid;
            String upd_uid;
            String strQuery;
            String limit = " OR ";
            for (int i = 0; i < this.applier.sync1.length(); i++) {
                strSqlWhereUpdTable = "";
                uid = this.applier.sync1.getString(i);
                upd_uid = String.format("%suid='%s'" + limit, strSqlWhereUpdTable, uid.replace("'", "''"));
                // strip the trailing " OR "
                String strSqlWhereUpdTable_mini = upd_uid.substring(0, upd_uid.length() - limit.length());
                // For uid abc in expenses, "uid='abc' OR " is trimmed to uid='abc', giving UPDATE
                // "expenses" SET sync=1 WHERE uid='abc';
                strQuery = String.format("UPDATE %s SET sync=1 WHERE %s;", quoteIdentifier(this.applier.table), strSqlWhereUpdTable_mini);
                Log.e("sync_table=" + this.applier.table, "response, sync1; i[" + i + "]; uid=" + uid + "; updUid=" + upd_uid + "; query = " + strQuery);
                App.database.execSQL(strQuery);
            }
        } catch (Exception e) {
            // One failing uid stops the rest; the toast goes through App.mainHandler because this
            // code runs on the database queue.
            e.printStackTrace();
            App.mainHandler.post(new UpdateSyncFlagErrorReporter(this));
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside, so expense_attach becomes
     * "expense_attach".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
