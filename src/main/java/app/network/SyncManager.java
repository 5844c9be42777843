/*
 * Drives table sync with the server: for a table it fills missing checksums, gathers rows into a
 * sync0/sync1/sync2 JSON payload, gzips and Base64-encodes it, and enqueues an API call whose
 * TableSyncHandler applies the reply and starts the next table. syncAll and syncAllCatalogues
 * start the two chains, while App.lastSyncBack, lastSyncTable and lastSyncData record the latest
 * request. pushLocalChanges, clearLocalData and syncAll queue their work on App.dbQueue; syncTable
 * and its helpers run on the calling thread. After a standalone expense_attach reply,
 * ServerDataApplier uses PhotosUploader to upload files the server does not have.
 */
package app.network;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpensesTable;
import app.db.GarageItemDao;
import app.db.UserItems;
import app.db.UserReminders;

import app.http.ServerResponse;
import media.Attachment;
import app.util.LogHelper;
import app.util.MiscUtils;
import app.util.PhotoUploader;

import com.evritro.App;
import com.evritro.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {
    /**
     * resetCounter is not read; the handler keeps only table, isAll and callback.
     */
    public static ApiManager.Callback<ServerResponse> createResponseHandler(SyncCallback callback, String table, boolean resetCounter, boolean isAll) {
        return new TableSyncHandler(table, isAll, callback);
    }

    public static boolean isLoggedIn() {
        // Logged in means a stored USER_ID greater than 0.
        long userId = App.getSettings().getLong("USER_ID");
        Log.d("Data", "isLoggedIn; userId = " + userId);
        return userId > 0;
    }

    public static void pushLocalChanges() {

        // Queued so it runs after earlier work on the same database queue; each of the five table
        // helpers receives the current USER_ID.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                long userId = App.getSettings().getLong("USER_ID");
                new AutoDao().setUserIds(userId);
                new ExpensesTable().setUserIDs(userId);
                new UserReminders().setUserIds(userId);
                new GarageItemDao().setUserIds(userId);
                new UserItems().setUserIds(userId);
            }
        });

    }

    public static void syncAll() {
        Log.d("Data", "syncAll");
        // Queued, so the tables are read after the database work queued before (the local data
        // cleared at login).
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Counter 3 and isAll true start the user-table chain autos, expenses,
                // expense_attach, user_reminders, garage_items, user_items; this callback is
                // handed along the chain and is called for every table, so the log line repeats.
                SyncManager.syncTable(3, "autos", true, new SyncCallback() {
                    @Override
                    public void onComplete(boolean isError) {
                        Log.d("Data=", "syncAll, onSuccess");
                    }
                });
            }
        });
    }

    public static void syncAllCatalogues() {
        Log.d("Data", "syncAllCatalogues");
        // Counter 5 with isAll true lets sendTableData send even when nobody is logged in; the
        // chain runs from auto_brands to spare_items, and unlike syncAll it starts on the calling
        // thread.
        SyncManager.syncTable(5, "auto_brands",
                true, new SyncCallback() {
                    @Override
                    public void onComplete(boolean isError) {
                        Log.d("Data", "syncAllCatalogues, onSuccess");
                    }
                });
    }

    /**
     * Builds a row fingerprint from its values only: values of keys not in ExcludedSyncFields are
     * normalised, sorted ignoring case, joined with commas, MD5-hashed and cut to the first 8 hex
     * characters, so column names and their order do not affect it.
     */
    private static String computeChecksum(Map<String, String> map) {

        ArrayList<String> keysExcluded = new ArrayList<>();
        keysExcluded.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.ExcludedSyncFields)));

        ArrayList<String> values = new ArrayList<>();
        for (String key : map.keySet()) {
            if (!keysExcluded.contains(key)) {
                Object objValue = map.get(key);
                if (objValue == null) {
                    values.add("");
                    continue;
                }

                String value = map.get(key);
                // 0.0 becomes 0 before the .0 removal below.
                if (value.compareTo("0.0") == 0) {
                    value = "0";
                }

                // Every occurrence of .0 is removed except in comment, so a float read as 12.0 and
                // an integer 12 hash alike.
                if (value.contains(".0") && key.compareTo("comment") != 0) {
                    value = value.replace(".0", "");
                }

                // The text forms (null) and <null> count as empty, the same as a real null.
                if (value.compareTo("(null)") == 0) {
                    value = "";
                }

                if (value.compareTo("<null>") == 0) {
                    value = "";
                }

                values.add(value);
            }
        }

        // Example: values Ford, 12.0 and 0.0 normalise to Ford, 12 and 0 and are sorted into
        // 0,12,Ford before hashing.
        Collections.sort(values, new CaseInsensitiveComparator());
        // Use comma-separated string for hash string
        return md5(TextUtils.join(",", values)).substring(0, 8);

    }

    public static class CaseInsensitiveComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            // Both arguments must be Strings; they are compared after lowercasing, so Ford and
            // ford compare equal.
            String s1 = (String) obj1;
            String s2 = (String) obj2;
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static final String md5(String data) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            byte messageDigest[] = digest.digest();

            final int n = messageDigest.length;
            StringBuilder md5 = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Masking with 0xFF maps a negative byte to 0-255, and a single digit such as a is
                // padded to 0a so every byte yields two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                md5.append(h);
            }
            return md5.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void syncTable(int counter, String table, final boolean isAll,
                                 SyncCallback callback) {
        Log.d("Data", "syncTable:" + table + "; isAll = " + isAll +
                "; back = " + counter);
        // Recorded before the request; lastSyncData gets the encoded payload only when
        // sendTableData reaches the send, otherwise it stays empty.
        App.lastSyncBack = counter;
        App.lastSyncTable = table;
        App.lastSyncData = "";
        // Checksums are filled first so the sync0 rows read by buildSyncPayload already carry
        // them.
        fillMissingChecksums(table);
        String data = buildSyncPayload(table);
        sendTableData(table, counter, data, isAll, callback);
    }

    /**
     * Returns JSON text of the form {"sync0":[...],"sync1":{...},"sync2":[...]}: full rows with
     * sync 0, a uid-to-checksum object for sync 1 rows, and the uids of sync 2 rows; rows with any
     * other sync value are skipped.
     */
    public static String buildSyncPayload(String table) {
        // query local database for this table.
        // we get 3 types of records: sync0; sync1; sync2
        Log.d("Data", "syncTableQueriesNew->" + table);
        // dbMap is reused for every sync-0 row; every column is put again on each row, and the
        // JSONObject made from it copies the entries.
        HashMap<String, String> dbMap = new HashMap<String, String>();
        HashMap<String, String> remoteMap = new HashMap<String, String>();

        JSONArray sync0JsonArray = new JSONArray();
        JSONArray sync1JsonArray = new JSONArray();
        JSONArray sync2JsonArray = new JSONArray();


        ArrayList<String> sync2Uids = new ArrayList<String>();


        String query = String.format("SELECT * FROM %s", table);
        Cursor mCursor = App.database.rawQuery(query, null);
        int mCount = mCursor.getCount();
        String[] columns = mCursor.getColumnNames();
        Log.i("Data", "mCount for sync0 rows = " + mCount + "; columns Count = " + columns.length);

        /// populate the data
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            String key = "";
            String fieldValue = "";

            long sync = mCursor.getLong(mCursor.getColumnIndex("sync"));
            long id = mCursor.getLong(mCursor.getColumnIndex("id"));

            if (sync == 0) {
                for (int i = 0; i < columns.length; i++) {
                    key = mCursor.getColumnName(i);
                    int type = mCursor.getType(i);
                    fieldValue = "";
                    // Every value is sent as text: NULL as empty, INTEGER through getInt, FLOAT
                    // through getFloat (a stored 12 float becomes 12.0), STRING as is; BLOB
                    // columns stay empty.
                    switch (type) {
                        case Cursor.FIELD_TYPE_NULL:
                            fieldValue = "";
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            fieldValue = "" + mCursor.getInt(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            fieldValue = "" + mCursor.getFloat(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            fieldValue = "" + mCursor.getString(i);
                            break;
                        default:
                            break;
                    }
                    dbMap.put(key, fieldValue);
                }

                JSONObject row = new JSONObject(dbMap);
                sync0JsonArray.put(row);

            } else if (sync == 1) {
                String uid = mCursor.getString(mCursor.getColumnIndex("uid"));
                String checksum = mCursor.getString(mCursor.getColumnIndex("checksum"));

                // A sync-1 row lacking a uid or a checksum is left out of sync1.
                if (uid != null && checksum != null) {
                    remoteMap.put(uid, checksum);
                }

            } else if (sync == 2) {
                String uid = mCursor.getString(mCursor.getColumnIndex("uid"));
                sync2Uids.add(uid);
            }


            mCursor.moveToNext();
        }
        mCursor.close();

        JSONObject sync1 = null;
        // sync1 stays null when no sync-1 row qualified.
        if (!remoteMap.isEmpty()) {
            sync1 = new JSONObject(remoteMap);
        }

        JSONArray sync2  = new JSONArray(sync2Uids);


        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("sync0",sync0JsonArray);
        postData.put("sync1",sync1);
        postData.put("sync2",sync2);

        String query2 = new JSONObject(postData).toString();

        if (LogHelper.debugEnabled) {
            Log.e(table + "=", "Query=" + query2);
        }
        return query2;
    }

    /**
     * Every row whose checksum is empty, NULL, or the text null or <null> gets one from
     * computeChecksum over all its columns, written back with an UPDATE keyed on uid, so rows
     * sharing a uid all end with the value of the last of them.
     */
    private static void fillMissingChecksums(String table) {
        // rows without a checksum get one computed from their column values
        String query = String.format("SELECT * FROM %s WHERE checksum='' OR checksum='null' OR checksum='<null>' OR checksum IS NULL", table);
        Cursor mCursor = App.database.rawQuery(query, null);
        int mCount = mCursor.getCount();
        String[] columns = mCursor.getColumnNames();

        Log.i("Data=" + table, "mCount for empty checksum rows " +
                " = " + mCount + "; columns Count = " + columns.length);

        /// populate the data
        mCursor.moveToFirst();
        // map and uid live across rows, but every column is overwritten for each row, so they
        // always describe the current row.
        HashMap<String, String> map = new HashMap<String, String>();
        String uid = "";
        while (!mCursor.isAfterLast()) {
            for (int i = 0; i < columns.length; i++) {
                String key = mCursor.getColumnName(i);
                String fieldValue = "";
                int type = mCursor.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        fieldValue = "" + mCursor.getInt(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        fieldValue = "" + mCursor.getFloat(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        fieldValue = mCursor.getString(i);
                        break;
                    default:
                        break;
                }
                map.put(key, fieldValue);
                if (key.compareTo("uid") == 0) {
                    uid = fieldValue;
                }
            }
            String checksum = computeChecksum(map);
            String query2 = String.format("UPDATE %s SET checksum='%s' WHERE uid='%s'", table, checksum, uid.replace("'", "''"));
            App.database.execSQL(query2);
            mCursor.moveToNext();
        }

        mCursor.close();
    }

    /**
     * Returns without calling the callback when nobody is logged in and the table isn't a
     * catalogue. For user tables it first sets user_id on every row and deletes rows without a
     * uid, in one transaction whose errors are only printed. The payload is then gzipped,
     * Base64-encoded and sent as table, data and counter.
     */
    private static void sendTableData(String table, int counter, String requestData, boolean isAll, SyncCallback callback) {
        Log.d("SyncNew", "table = " + table + "; data = " + requestData + "; back = " + counter + "; isAll = " + isAll);

        ArrayList<String> catalogueTables = new ArrayList<String>();
        catalogueTables.addAll(Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.CatalogueDatabaseTables)));

        long userId = App.getSettings().getLong("USER_ID");
        if (userId <= 0 && !catalogueTables.contains(table)) {
            Log.e("SyncNew", "SYNC not available user=0 and table is NOT a Catalogue");
            return;
        }

        if (!catalogueTables.contains(table)) {
            // user tables: assign current user and drop rows without uid before sending
            final String query1 = String.format("UPDATE %s SET user_id='%s';", table, userId);
            final String query2 = String.format("DELETE FROM %s WHERE uid IS NULL OR uid='';", table);
            Log.i("sync_table=" + table, "query1=" + query1);
            Log.i("sync_table=" + table, "query2=" + query2);

            AppDatabase.runInTransaction(App.database, new Runnable() {
                @Override
                public void run() {
                    try {
                        App.database.execSQL(query1);
                        App.database.execSQL(query2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.i("sync_table", "table=" + table + " is in the list of catalogues");
        }

        String data;
        try {
            // Base64.DEFAULT inserts line breaks into the encoded text.
            data = Base64.encodeToString(MiscUtils.gzip(requestData), Base64.DEFAULT);

            if (!isLoggedIn()) {
                // When logged out, only a full catalogue sync (isAll with counter 5) continues;
                // any other call returns without a callback.
                if (!isAll || counter != 5) {
                    return;
                }
            }

            Log.d("Data", "Table=" + table + "; Try syncing json: " + requestData);
            // lastSyncData holds the encoded payload, not the JSON text.
            App.lastSyncData = data;
            ApiManager.enqueue(ApiClient.getApiService().syncData(new String[]{table, data, "" + counter}), createResponseHandler(callback, table, false, isAll));


        } catch (UnsupportedEncodingException e) {
            // Encoding failures are only logged and the callback is not called.
            Log.e("Data=" + table, "Unsupported excp: " + e.getMessage());
        } catch (IOException e) {
            Log.e("Data=" + table, "IO excp: " + e.getMessage());
        }
    }

    /**
     * Called with true on network errors, a missing response body or NOAUTH, and with false after
     * a reply has been applied.
     */
    public interface SyncCallback {
        void onComplete(boolean isError);
    }

    /**
     * Receives candidate files, checks each on the server with a HEAD request in the background
     * and, back on the main thread, uploads the ones not found there; one instance handles one
     * list because an AsyncTask executes once.
     */
    static class PhotosUploader extends AsyncTask<ArrayList<Attachment>, String, String> {

        ArrayList<Attachment> images = new ArrayList<>();
        ArrayList<Attachment> uploads = new ArrayList<>();

        public PhotosUploader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected String doInBackground(final ArrayList<Attachment>... photos) {
            images = photos[0];
            Log.d("AsyncTask", "PhotosUploader doInBackground, images.size() = " + images.size());
            for (int i = 0; i < images.size(); i++) {
                Attachment attachment = images.get(i);
                String name = attachment.getName();
                Log.d("AsyncTask", "PhotosUploader doInBackground" + " i=" + i + " name = " +
                        attachment.getName() + "; path: " + attachment.getPath());
                String url = app.attachments.AttachmentDownloader.getUrl(name);

                try {
                    // This static switch applies to every HttpURLConnection in the process; with
                    // it a redirect reply is not 200, so the file is queued for upload.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con =
                            (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("HEAD");

                    // Only 200 counts as present; any other status queues the file, while a thrown
                    // exception skips it without upload.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.d("AsyncTask", url + "; true");
                    } else {
                        Log.d("AsyncTask", url + "; false");
                        uploads.add(attachment);
                        Log.e("AsyncTask", "expense_attach; attachment: name = " + name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AsyncTask", url + "; false");
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the upload receives the current USER_ID as text.
            Log.d("AsyncTask", "PhotosUploader onPostExecute, uploads.size() = " + uploads.size());
            for (int i = 0; i < uploads.size(); i++) {
                Attachment attachment = uploads.get(i);
                Log.e("AsyncTask", "expense_attach; onPostExecute attachment: name = " + attachment.getName());
            }

            if (!uploads.isEmpty()) {

                long userId = App.getSettings().getLong("USER_ID");
                new PhotoUploader(App.getInstance(), null,
                        -1).uploadPhotos(uploads, false,
                        true, "" + userId,
                        new PhotoUploader.UploadCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                Log.d("AsyncTask", "PhotosUploader; onSuccess for uploads:" + uploads.toString());
                            }
                        });

            }

        }
    }

    static PhotosUploader getPhotosUploader() {
        return photosUploader;
    }

    static void setPhotosUploader(PhotosUploader photosUploader) {
        SyncManager.photosUploader = photosUploader;
    }

    /**
     * Latest uploader created by ServerDataApplier; each reconcile replaces it.
     */
    private static PhotosUploader photosUploader;

    /**
     * Queued on App.dbQueue and done in one transaction that deletes every row of the five user
     * tables; other tables are not touched.
     */
    public static void clearLocalData() {
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                AppDatabase.runInTransaction(App.database, new Runnable() {
                    @Override
                    public void run() {
                        App.database.delete("autos", null, null);
                        App.database.delete("expenses", null, null);
                        App.database.delete("user_reminders", null, null);
                        App.database.delete("garage_items", null, null);
                        App.database.delete("user_items", null, null);
                    }
                });
            }
        });
    }
}
