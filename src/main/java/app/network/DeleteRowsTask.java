/*
 * Applies the server's sync2 list of uids by deleting, for each uid, the matching row of the
 * applier's table that belongs to the stored user, one DELETE per uid. ServerDataApplier runs it
 * first and synchronously on App.dbQueue, before the sync1 flag update and the server-row inserts.
 */
package app.network;

import android.util.Log;

import com.evritro.App;

class DeleteRowsTask implements Runnable {
    final ServerDataApplier applier;

    DeleteRowsTask(ServerDataApplier serverDataApplier) {
        this.applier = serverDataApplier;
    }

    @Override
    public void run() {

        try {
            String strSqlWhereDelTable2;
            String uid;
            String strQuery;
            for (int i = 0; i < this.applier.sync2.length(); i++) {
                // USER_ID is read again from settings for every uid instead of being taken from
                // the applier.
                long userId = App.getSettings().getLong("USER_ID");
                String limit = " OR ";
                strSqlWhereDelTable2 = "";
                uid = this.applier.sync2.getString(i);
                strSqlWhereDelTable2 = String.format("%suid='%s' OR ", strSqlWhereDelTable2, uid.replace("'", "''"));
                // strip the trailing " OR "
                String strSqlWhereDelTable2_mini = strSqlWhereDelTable2.substring(0, strSqlWhereDelTable2.length() - limit.length());
                // For uid a'b in table autos and user 7 this gives DELETE FROM "autos" WHERE
                // user_id=7 AND uid='a''b';
                strQuery = String.format("DELETE FROM %s WHERE user_id=%s AND %s;", quoteIdentifier(this.applier.table), Long.valueOf(userId), strSqlWhereDelTable2_mini);
                Log.e("sync_table=" + this.applier.table, "sync2; i[" + i + "]; uid=" + uid + "; query = " + strQuery);
                App.database.execSQL(strQuery);
            }
        } catch (Exception e) {
            // Any failure stops the remaining uids; the toast goes through the main handler
            // because this code runs on the database queue.
            e.printStackTrace();
            App.mainHandler.post(new DeleteRowsErrorReporter(this));
        }
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
