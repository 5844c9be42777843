/*
 * Receives a table's sync reply: it decodes the Base64, gzipped data into sync1, sync2, server and
 * attach_srv arrays, queues a ServerDataApplier on App.dbQueue to write them, then starts the next
 * table through SyncManager.syncTable. Each next handler gets the same callback and isAll flag, so
 * a single callback hears about every table of a chain. A missing body, NOAUTH or a network error
 * reports isError true, while JSON or gzip errors during decoding are only printed and stop the
 * chain.
 */
package app.network;

import android.util.Base64;
import android.util.Log;

import com.evritro.App;
import com.evritro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.http.ServerResponse;
import app.util.LogHelper;
import app.util.MiscUtils;
import app.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TableSyncHandler implements ApiManager.Callback<ServerResponse> {
    /**
     * Passed to every next syncTable call and read by SyncCompletionNotifier once the reply is
     * applied.
     */
    final SyncManager.SyncCallback callback;
    /**
     * True during a full chain; it enables chaining below and turns off the attachment reconcile
     * in ServerDataApplier.
     */
    final boolean isAll;
    /**
     * Table this handler was made for; only logged, since the reply's table_requested drives the
     * work.
     */
    final String table;

    TableSyncHandler(String table, boolean isAll, SyncManager.SyncCallback callback) {
        this.table = table;
        this.isAll = isAll;
        this.callback = callback;
    }


    @Override
    public void onSuccess(ApiManager.Result<ServerResponse> responseResult) {

        ArrayList<String> keysToExcludeNonCatalogue;
        ArrayList<String> keysToExcludeCatalogue;
        JSONArray sync1JsonArray;
        JSONArray sync2JsonArray = null;
        JSONArray serverJsonArray = null;
        JSONArray expensesFilesInfoJSONArray = null;

        // Resource lists are read again on every reply and handed to the applier.
        ArrayList<String> catalogueTables = new ArrayList<String>();
        catalogueTables.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.CatalogueDatabaseTables)));

        ArrayList<String> keysToExclude = new ArrayList<String>();
        keysToExclude.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.ExcludedSyncFields)));

        keysToExcludeNonCatalogue = new ArrayList<String>();
        keysToExcludeNonCatalogue.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.KeysToExcludeNonCatalogue)));

        keysToExcludeCatalogue = new ArrayList<String>();
        keysToExcludeCatalogue.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.KeysToExcludeCatalogue)));

        // USER_ID at the time of the reply; the applier uses it in deletes on user tables.
        long userId = App.getSettings().getLong("USER_ID");

        ServerResponse result = responseResult.data;
        // No response body: report an error and stop.
        if (result == null) {
            if (callback != null) {
                callback.onComplete(true);
            }
            return;
        }

        try {
            JSONObject response = new JSONObject(result.getBody());
            // An empty JSON object ends the method with no callback and no next table.
            if (response.length() != 0) {

                String resp = response.getString("result");
                // NOAUTH shows the wrong email or password toast and reports an error; result
                // values other than NOAUTH and OK fall through with no callback.
                if (resp.equals("NOAUTH")) {
                    ViewUtils.showToastById(App.getInstance(),
                            R.string.error_wrongEmailPass);
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                    return;
                }

                if (resp.equals("OK")) {
                    if (response.getString("data") != null) {
                        // a short payload carries no rows: applied as empty, so the callback and the chain still run
                        String serverResponse = response.getString("data").length() <= 10 ? "{}"
                                : MiscUtils.gunzip(Base64.decode(response.getString("data"), Base64.NO_WRAP));
                        // table_requested comes from the reply; a missing key throws
                        // JSONException, caught below, so no callback runs and the chain stops.
                        String table_requested = response.getString("table_requested");

                        Log.e("SyncNew=", "mTableRequested = " + table + "; serverResponse=" + serverResponse);
                        JSONObject payload = new JSONObject(serverResponse);

                        // A key absent or null in the payload yields an empty array, so the
                        // matching task loops zero times; for example {"sync2":["u1"]} fills only
                        // sync2.
                        sync1JsonArray = new JSONArray();
                        if (!payload.isNull("sync1")) {
                            sync1JsonArray = payload.getJSONArray("sync1");
                        }

                        sync2JsonArray = new JSONArray();
                        if (!payload.isNull("sync2")) {
                            sync2JsonArray = payload.getJSONArray("sync2");
                        }

                        serverJsonArray = new JSONArray();
                        if (!payload.isNull("server")) {
                            serverJsonArray = payload.getJSONArray("server");
                        }

                        expensesFilesInfoJSONArray = new JSONArray();
                        if (!payload.isNull("attach_srv")) {
                            expensesFilesInfoJSONArray = payload.getJSONArray("attach_srv");
                        }

                        Log.e("SyncNew=" + table_requested, "response,payload=" + payload.toString());
                        Log.e("SyncNew=" + table_requested, "response,sync1=" + sync1JsonArray.toString());
                        Log.e("SyncNew=" + table_requested, "response,sync2=" + sync2JsonArray.toString());

                        LogHelper.logLong("SyncNew=" + table_requested, "response,server=" + serverJsonArray.toString());

                        Log.e("SyncNew=" + table_requested, "response,attach_srv=" + expensesFilesInfoJSONArray.toString());

                        // Queued rather than run here so every write stays on App.dbQueue; the
                        // next syncTable below is called right away on this thread and does not
                        // wait for it.
                        App.dbQueue.execute(new ServerDataApplier(this, sync2JsonArray, table_requested,
                                sync1JsonArray, serverJsonArray, catalogueTables, userId, keysToExcludeNonCatalogue, keysToExcludeCatalogue, expensesFilesInfoJSONArray));

                        // Outside a full chain, a finished expenses sync is followed by an
                        // expense_attach sync with counter 1 and the same callback, and that reply
                        // then reconciles attachment files.
                        if (!this.isAll && table_requested != null && table_requested.compareTo("expenses") == 0) {
                            Log.i("sync=", "Table = expense, so we perform sync for expenses_attach after that");
                            SyncManager.syncTable(1, "expense_attach", this.isAll, this.callback);
                        }

                        // full sync of user tables: chain to the next table
                        if (this.isAll) {
                            Log.i("syncAll", "is All = true, mTable = " + table_requested);
                            // user_items has no successor, so the user chain ends there.
                            if (table_requested != null && table_requested.compareTo("autos") == 0) {
                                Log.i("syncAll=", "Now sync table => expenses");
                                SyncManager.syncTable(3, "expenses", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("expenses") == 0) {

                                Log.i("syncAll=", "Now sync table => expense_attach");
                                SyncManager.syncTable(3, "expense_attach", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("expense_attach") == 0) {

                                Log.i("syncAll=", "Now sync table => user_reminders");
                                SyncManager.syncTable(3, "user_reminders", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("user_reminders") == 0) {

                                Log.i("syncAll=", "Now sync table => garage_items");
                                SyncManager.syncTable(3, "garage_items", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("garage_items") == 0) {

                                Log.i("syncAll=", "Now sync table => user_items");
                                SyncManager.syncTable(3, "user_items", true, this.callback);

                            }
                        }


                        // full sync of catalogues: chain to the next catalogue table
                        if (this.isAll) {
                            Log.i("syncAll", "is All = true, mTable = " + table_requested);
                            // This block and the one above test different table names, so at most
                            // one next table starts; spare_items ends the catalogue chain.
                            if (table_requested != null && table_requested.compareTo("auto_brands") == 0) {
                                Log.i("syncAll=", "Now sync table => auto_models");
                                SyncManager.syncTable(5, "auto_models", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("auto_models") == 0) {

                                Log.i("syncAll=", "Now sync table => consumables");
                                SyncManager.syncTable(5, "consumables", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("consumables") == 0) {

                                Log.i("syncAll=", "Now sync table => currencies");
                                SyncManager.syncTable(5, "currencies", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("currencies") == 0) {

                                Log.i("syncAll=", "Now sync table => finance_types");
                                SyncManager.syncTable(5, "finance_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("finance_types") == 0) {

                                Log.i("syncAll=", "Now sync table => other_types");
                                SyncManager.syncTable(5, "other_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("other_types") == 0) {

                                Log.i("syncAll=", "Now sync table => petrol_types");
                                SyncManager.syncTable(5, "petrol_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("petrol_types") == 0) {

                                Log.i("syncAll=", "Now sync table => reminder_types");
                                SyncManager.syncTable(5, "reminder_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("reminder_types") == 0) {
                                Log.i("syncAll=", "Now sync table => service_types");
                                SyncManager.syncTable(5, "service_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("service_types") == 0) {
                                Log.i("syncAll=", "Now sync table => power_types");
                                SyncManager.syncTable(5, "power_types", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("power_types") == 0) {
                                Log.i("syncAll=", "Now sync table => garage_subtypes");
                                SyncManager.syncTable(5, "garage_subtypes", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("garage_subtypes") == 0) {
                                Log.i("syncAll=", "Now sync table => service_items");
                                SyncManager.syncTable(5, "service_items", true, this.callback);

                            } else if (table_requested != null && table_requested.compareTo("service_items") == 0) {
                                Log.i("syncAll=", "Now sync table => spare_items");
                                SyncManager.syncTable(5, "spare_items", true, this.callback);

                            }
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // Decode and parse failures are only printed: no callback and no next table.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(ApiManager.ErrorResult errorResult) {
        // Network or HTTP failure: log it, show the data-not-synced toast and report an error; no
        // next table starts, so any chain ends here.
        Log.e("sync=", "onError error 1: " + errorResult.toString());
        ViewUtils.showToastById(App.getInstance(), R.string.all_dataNotSynced);
        if (callback != null) {
            callback.onComplete(true);
        }
    }
}
