/*
 * Writes the server's full rows into the applier's table: each JSON row becomes a map through
 * Gson, the local row with the same uid is deleted, and unless the row's sync is "2" it is
 * inserted again from its non-excluded fields with sync=1 and its checksum. ServerDataApplier runs
 * it third, after the sync2 deletions and the sync1 flag updates. Any exception ends the loop,
 * leaving later rows unwritten, and posts InsertServerRowsErrorReporter to the main thread.
 */
package app.network;

import android.util.Log;

import com.google.gson.Gson;
import com.evritro.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class InsertServerRowsTask implements Runnable {
    final ServerDataApplier applier;

    InsertServerRowsTask(ServerDataApplier serverDataApplier) {
        this.applier = serverDataApplier;
    }

    @Override
    public void run() {

        // An empty server array means there is nothing to write, so return before any work.
        if (this.applier.serverRows.length() <= 0) {
            return;
        }

        try {
            String sync;
            JSONObject jsonObject;
            ArrayList<String> keysToExclude;
            String fields;
            String values;
            String uid;
            String strQuery;
            for (int i = 0; i < this.applier.serverRows.length(); i++) {

                jsonObject = this.applier.serverRows.getJSONObject(i);

                String objToJson = jsonObject.toString();
                Gson gson = new Gson();

                // Gson decodes into a HashMap<String, Object> through ServerRowTypeToken, so JSON
                // strings come back as String and JSON numbers as Double.
                Map<String, Object> retMap = gson.fromJson(
                        objToJson, new ServerRowTypeToken().getType()
                );

                sync = (String) retMap.get("sync");
                fields = "";
                values = "";

                // Concatenating with an empty string turns a missing uid into the text null;
                // single quotes are doubled for the SQL literal.
                uid = ("" + retMap.get("uid")).replace("'", "''");

                String tableName = quoteIdentifier(this.applier.table);

                // the server row replaces the local one with the same uid
                if (this.applier.catalogueTables.contains(this.applier.table)) {
                    // Catalogue rows are matched on uid alone; rows of other tables must also
                    // carry the applier's user id.
                    strQuery = String.format("DELETE FROM %s WHERE uid='%s';", tableName, uid);
                } else {
                    strQuery = String.format("DELETE FROM %s WHERE user_id=%s AND uid='%s';", tableName, this.applier.userId, uid);
                }

                Log.d("Data", "Chp1, strQuery = " + strQuery);

                App.database.execSQL(strQuery);

                Log.d("Data", "Chp1, 2");

                // Rows the server marks with sync "2" are only deleted locally and never inserted
                // again.
                if (sync.compareTo("2") != 0) {

                    // The catalogue exclusion list replaces the non-catalogue one when the table
                    // is listed in catalogueTables.
                    keysToExclude = this.applier.keysToExcludeNonCatalogue;
                    if (this.applier.catalogueTables.contains(this.applier.table)) {
                        Log.i("sync_table=" + this.applier.table, "hello ; This is a Catalogue");
                        keysToExclude = this.applier.keysToExcludeCatalogue;
                    }

                    Map<String, String> map = new HashMap<>();

                    for (String key : retMap.keySet()) {
                        if (!keysToExclude.contains(key)) {
                            // Null and empty values are stored as empty strings.
                            if (retMap.get(key) == null || retMap.get(key) == "") {
                                map.put(key, "");
                            } else {
                                String strValue = (String) retMap.get(key);
                                if (strValue != null) {
                                    strValue = strValue.replace("'", "''");
                                }
                                map.put(key, strValue);
                            }
                            // Each kept key adds a quoted column name and a quoted value, each
                            // followed by a comma, so the INSERT below can append sync and
                            // checksum directly.
                            fields = String.format("%s%s,", fields, quoteIdentifier(key));
                            values = String.format("%s'%s',", values, map.get(key));
                        }
                    }
                    Log.i("sync_table=" + this.applier.table, "hello 2; response, server; i[" + i + "] fields=" + fields + "; values = " + values);
                    String checksum = "" + retMap.get("checksum");
                    // Example: with the single kept key name=Ford this builds INSERT INTO "autos"
                    // ("name", sync, checksum) VALUES('Ford',1, 'ab12cd34'); every inserted row is
                    // marked sync=1, and a missing checksum is written as the text null.
                    strQuery = String.format("INSERT INTO %s (%s sync, checksum) VALUES(%s1, '%s');", tableName, fields, values, checksum);
                    Log.e("sync=" + this.applier.table, "ChP3; strQuery = " + strQuery);
                    App.database.execSQL(strQuery);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            App.mainHandler.post(new InsertServerRowsErrorReporter(this, e));
        }
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
