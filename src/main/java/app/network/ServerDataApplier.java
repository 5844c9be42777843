/*
 * Applies one table's sync reply on App.dbQueue: it runs the delete, flag-update and insert tasks
 * in that order on the current thread, then, for a standalone expense_attach sync that came with
 * server attachment info, compares local attachment files with the server's sizes to choose
 * uploads and downloads. Afterwards it queues a runnable on App.dbQueue that posts
 * SyncCompletionNotifier to the main thread, even when the attachment step hit a JSON error.
 * TableSyncHandler builds it from the decoded reply; the three tasks and the notifier read its
 * fields directly.
 */
package app.network;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.attachments.AttachmentDownloader;
import media.Attachment;
import app.util.FileNameUtil;
import app.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerDataApplier implements Runnable {
    /**
     * Table names from the CatalogueDatabaseTables resource; InsertServerRowsTask uses it to drop
     * the user filter and to pick the catalogue exclusion list.
     */
    final ArrayList catalogueTables;
    /**
     * Server attachment entries with uid, size and srv_size; an empty array when the reply had no
     * attach_srv.
     */
    final JSONArray attachmentsSrv;
    /**
     * Handler that received this reply; its isAll is read here and its callback by
     * SyncCompletionNotifier.
     */
    final TableSyncHandler handler;
    /**
     * uids whose local rows DeleteRowsTask removes.
     */
    final JSONArray sync2;
    /**
     * Table named by the reply's table_requested, which drives every statement and the attachment
     * check.
     */
    final String table;
    /**
     * uids that UpdateSyncFlagTask marks with sync=1.
     */
    final JSONArray sync1;
    /**
     * Full rows that InsertServerRowsTask rewrites locally.
     */
    final JSONArray serverRows;
    /**
     * USER_ID read when the reply arrived; InsertServerRowsTask uses it in the delete for
     * non-catalogue tables.
     */
    final long userId;
    /**
     * Keys left out of the INSERT column list for tables outside catalogueTables.
     */
    final ArrayList keysToExcludeNonCatalogue;
    /**
     * Keys left out of the INSERT column list for catalogue tables.
     */
    final ArrayList keysToExcludeCatalogue;

    ServerDataApplier(TableSyncHandler handler, JSONArray sync2, String table, JSONArray sync1, JSONArray serverRows, ArrayList catalogueTables, long userId, ArrayList keysToExcludeNonCatalogue, ArrayList keysToExcludeCatalogue, JSONArray attachmentsSrv) {
        this.handler = handler;
        this.sync2 = sync2;
        this.table = table;
        this.sync1 = sync1;
        this.serverRows = serverRows;
        this.catalogueTables = catalogueTables;
        this.userId = userId;
        this.keysToExcludeNonCatalogue = keysToExcludeNonCatalogue;
        this.keysToExcludeCatalogue = keysToExcludeCatalogue;
        this.attachmentsSrv = attachmentsSrv;
    }

    @Override
    public void run() {

        // The three tasks catch their own exceptions and post their own toasts, so a failure in
        // one still lets the later ones run.
        try {
            // this runs on App.dbQueue already, so the rows are written before the attachments' query
            new DeleteRowsTask(this).run();
            new UpdateSyncFlagTask(this).run();
            new InsertServerRowsTask(this).run();

            int i;
            // attachment files are reconciled only when expense_attach is synced on its own
            if (!this.handler.isAll && this.table.compareTo("expense_attach") == 0
                    && this.attachmentsSrv != null && this.attachmentsSrv.length() != 0) {
                Log.e("sync=" + this.table, "response, expensesFilesInfoJSONArray length =" + this.attachmentsSrv.length());
                // Rows with sync 2 are left out, so their files are treated like files with no
                // row.
                Cursor mCursor = App.database.rawQuery("SELECT * FROM expense_attach WHERE sync<>2", null);
                int mCount = mCursor.getCount();
                Log.d("sync", "expense_attach where sync <> 2; count = " + mCount);

                ArrayList<String> dbUids = new ArrayList<String>();
                // dbUids ends up with the uid of every expense_attach row whose sync isn't 2; the
                // other columns are read only for the log.
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast()) {
                    int id = mCursor.getInt(0);
                    String uid = mCursor.getString(mCursor.getColumnIndex("uid"));
                    String user_id = mCursor.getString(mCursor.getColumnIndex("user_id"));
                    String filename = mCursor.getString(mCursor.getColumnIndex("filename"));
                    int expense_id = mCursor.getInt(mCursor.getColumnIndex("expense_id"));
                    String checksum = mCursor.getString(mCursor.getColumnIndex("checksum"));
                    int sync = mCursor.getInt(mCursor.getColumnIndex("sync"));

                    dbUids.add(uid);
                    Log.d("expense_attach", "id = " + id + "; uid = " + uid + "; user_id=" + user_id + "; expense_id = " +
                            expense_id + "; filename=" + filename + "; checksum = " + checksum + "; sync = " + sync);

                    mCursor.moveToNext();
                }

                mCursor.close();

                // List File in folder
                File dir = AttachmentDownloader.getAttachmentsDir();

                Map<String, File> mapLocalFiles = new HashMap<>();
                // listFiles gives null when the folder is missing or can't be read, which leaves
                // mapLocalFiles empty.
                File[] directoryListing = dir.listFiles();
                if (directoryListing != null) {
                    for (File child : directoryListing) {
                        // Only files whose uid still has a row become candidates; any other file
                        // stays on disk and is never uploaded.
                        String uid = FileNameUtil.getUidFromFileName(child.getName());
                        if (dbUids.contains(uid)) {
                            Log.i("Data", "File " + uid + " is not deleted");
                            mapLocalFiles.put(uid, child);
                        } else {
                            Log.i("Data", "File " + uid + " is already synced");
                        }

                    }
                }

                if (LogHelper.debugEnabled) {
                    Log.e("localAttachments;" + table, mapLocalFiles.toString());
                }

                ArrayList<String> downloadsArrayList = new ArrayList<String>();
                ArrayList<Attachment> uploadsArrayList = new ArrayList<>();
                Map<String, Boolean> serverAllUidsMap = new HashMap<>();

                long totalCount = 0;


                for (i = 0; i < this.attachmentsSrv.length(); i++) {
                    JSONObject jsonObject = this.attachmentsSrv.getJSONObject(i);

                    // A missing or null field falls back to an empty uid or a size of 0.
                    String uid = "", size = "0", srvSize = "0";
                    if (!jsonObject.isNull("uid")) uid = jsonObject.getString("uid");
                    if (!jsonObject.isNull("size")) size = jsonObject.getString("size");
                    if (!jsonObject.isNull("srv_size")) srvSize = jsonObject.getString("srv_size");
                    boolean compareSize = true;
                    File file = mapLocalFiles.get(uid);
                    // A missing file counts as size -1, so any server size of 0 or more is larger
                    // and the download test below is true.
                    long localFileSize = file == null ? -1 : file.length();
                    boolean canDownload = false;
                    boolean canUpload = false;

                    if (size != null && srvSize != null) {
                        compareSize = size.equals(srvSize);
                    }

                    try {
                        // A srv_size of false is read as 0.
                        if (srvSize.compareTo("false") == 0) {
                            srvSize = "0";
                        }
                        // Example: srvSize 2048 with no local file (-1) gives canDownload true;
                        // srvSize 0 with a 1024-byte local file gives canUpload true; equal sizes
                        // give neither.
                        canDownload = Long.parseLong(srvSize) > localFileSize;
                        canUpload = Long.parseLong(srvSize) < localFileSize;

                        Log.e("SyncNew=" + table, "attachements[" + i + "]: uid=" + uid +
                                "; size=" + size + "; srvSize=" + srvSize + "; localFileSize = "
                                + localFileSize + "; canDownload=" + canDownload + "; canUpload=" + canUpload);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A size that is not a number marks the entry for upload, which only
                        // matters when a local candidate file exists.
                        canUpload = true;
                    }

                    // Queued for download when there is no local candidate file or the server copy
                    // is larger.
                    if (mapLocalFiles.get(uid) == null || canDownload) {
                        totalCount++;
                        try {
                            srvSize.compareTo("0");
                            Long.parseLong(size);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        downloadsArrayList.add(uid);
                    }

                    // Records for every server uid whether the local copy should be uploaded; a
                    // repeated uid overwrites the earlier entry.
                    serverAllUidsMap.put(uid, canUpload);

                    Log.e("SyncNew=" + table, "attachements[" + i + "]: totalCount=" + totalCount);

                    if (LogHelper.debugEnabled) {
                        Log.e("serverAllUidsMap;" + table, serverAllUidsMap.toString());
                    }
                }

                // A local file is uploaded when the server listed no such uid or flagged it for
                // upload; the Attachment gets id 0 plus the file's name and absolute path.
                for (Map.Entry<String, File> entry : mapLocalFiles.entrySet()) {
                    if (serverAllUidsMap.get(entry.getKey()) == null
                            || serverAllUidsMap.get(entry.getKey())) {
                        uploadsArrayList.add(new Attachment(0,
                                entry.getValue().getName(), entry.getValue().getAbsolutePath(), false));
                    }
                }

                for (i = 0; i < uploadsArrayList.size(); i++) {
                    Attachment attachment = uploadsArrayList.get(i);
                    Log.d("Data", "PhotosUploader for images; i=" + i + " uid = " + attachment.getName() +
                            "; path: " + attachment.getPath());
                }

                // A fresh PhotosUploader is stored each time because an AsyncTask instance
                // executes only once; it HEAD-checks each candidate and uploads the ones the
                // server lacks.
                SyncManager.setPhotosUploader(new SyncManager.PhotosUploader());
                SyncManager.getPhotosUploader().execute(uploadsArrayList);
                // Downloads follow the CAN_DOWNLOAD_ATTACHMENTS setting, true by default; uploads
                // are not gated by it.
                boolean canDownload = App.getSettings().getBooleanOrDefault("CAN_DOWNLOAD_ATTACHMENTS", true);
                Log.i("Data", "Can download attachements=" + canDownload);
                if (canDownload) {
                    AttachmentDownloader.downloadAttachments(downloadsArrayList);
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught here; the completion notifier below is still queued.
            e.printStackTrace();
            Log.e("sync=" + this.table, "error no data");
        }

        // queued behind the work queued so far, so the screens refresh once the rows are written
        final SyncCompletionNotifier notifier = new SyncCompletionNotifier(this);
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                App.mainHandler.post(notifier);
            }
        });
    }
}
