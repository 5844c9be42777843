/*
 * Drives account calls and sync against a local server process that ServerStandIn starts. Tests
 * register through ApiClient, write rows with the DAOs, call SyncManager and poll with Ui.until
 * until the local tables or the server state show the result. Server state is read as JSON keyed
 * by user id, table and row uid. Tests set a row's sync column to 1, 0 or 2 to mark it synced,
 * changed or deleted, and copy its checksum to play a second install. Photo uploads go through
 * PhotoUploader, and the test starts UploadService by hand from the intent Robolectric records.
 */
package app.network;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.robolectric.RuntimeEnvironment;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import net.gotev.uploadservice.UploadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.attachments.AttachmentDownloader;
import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpenseAttachDao;
import app.db.ExpensesTable;
import app.db.GarageItemDao;
import app.db.UserItems;
import app.db.UserReminders;
import app.util.PhotoUploader;
import media.Attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and sync of the app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Each test gets a new random login, because the server process is launched only once per run
     * and keeps earlier users, so a reused login would be refused as taken.
     */
    private String login;

    @Before
    public void startServer() throws Exception {
        // start launches the process only if none is running, then waits for the app's start-up
        // sync and resets the app to a fresh install.
        ServerStandIn.start();
        login = UUID.randomUUID() + "@mail.example";
    }

    private static int count(String sql) {
        try (Cursor c = App.database.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Waits for App.dbQueue first, so that the count sees writes queued by sync callbacks. An
     * interrupt becomes an assertion failure, so the method fits in a Ui.until lambda.
     */
    private static boolean counts(String sql, int expected) {
        try {
            ServerStandIn.drainDb();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return count(sql) == expected;
    }

    /** Registers and logs in as MenuActivity does; returns the user id. */
    private long signIn() throws Exception {
        // The reply list holds the status at index 0, the user id at 1 and, at 4, the password
        // value the app stores.
        List<String> reply = ApiClient.getApiService().register(login, "secret", "Ann").execute().body();
        assertEquals("OK", reply.get(0));
        App.getSettings().putLong("USER_ID", Long.parseLong(reply.get(1)));
        App.getSettings().putString("USER_PASS", reply.get(4));
        return Long.parseLong(reply.get(1));
    }

    private static JSONObject serverRows(long userId, String table) throws Exception {
        // A user with no rows gives null, and a missing table also gives an empty object, so
        // callers can call length() without checks.
        JSONObject rows = ServerStandIn.state().getJSONObject("rows").optJSONObject(String.valueOf(userId));
        return rows == null || !rows.has(table) ? new JSONObject() : rows.getJSONObject(table);
    }

    /** The photo file of the expense attachment uid, holding these bytes. */
    private static File photo(String uid, byte[] bytes) throws Exception {
        // The file is named by AttachmentDownloader from the uid inside the attachments directory,
        // which is where the download test later checks its length.
        File photo = new File(AttachmentDownloader.getAttachmentsDir(), AttachmentDownloader.fileNameFor(uid));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        return photo;
    }

    /** Signs in, saves a row in each user table and syncs them all; returns the user id. */
    private long syncUpLocalData() throws Exception {
        long userId = signIn();
        saveLocalData(userId);
        SyncManager.syncAll();
        // The wait ends once the single user_items row is marked synced.
        Ui.until(() -> counts("SELECT count(*) FROM user_items WHERE sync=1", 1));
        return userId;
    }

    private static void saveLocalData(long userId) {
        new AutoDao().insertAuto(userId, "a1", 201, 1, "Focus", 2015, "red", "RUB", 1000, 1500, 1, 2, "km", "l", "VIN1", "", "", 1, "", 0);
        new ExpensesTable().insertExpense("e1", userId, "a1", "petrol", "2", "", "2024-02-01 10:00:00", 1500.5, 50, "RUB", 30, 1200, "", 1, 1, 0, 0);
        new ExpensesTable().insertExpense("e2", userId, "a1", "wash", "1", "", "2024-02-02 10:00:00", 300, 0, "RUB", 0, 1300, "", 0, 0, 0, 0);
        new UserReminders().insert("r1", userId, "a1", 3, 1, "", "Oil", 1000, 10000, "", 0, "", 0, 0, 0);
        new GarageItemDao().insertItem("g1", userId, "1", "2", "", "Nokian", "Hakka", "205/55 R16", 0, 0, 1, "a1", 0);
        new UserItems().insert("service", "u1", userId, "Wipers", "i50_other", 0);
    }

    @Test
    public void registerRefusesATakenLogin() throws Exception {
        signIn();
        // A second register with the same login gets USER_EXIST, whatever the password and name.
        assertEquals("USER_EXIST", ApiClient.getApiService().register(login, "other", "Bob").execute().body().get(0));
    }

    @Test
    public void loginTakesTheHashedPasswordAndRefusesAWrongOne() throws Exception {
        signIn();
        // login takes PasswordHasher.hash of the password rather than the plain text, and returns
        // that same hash at index 4.
        List<String> ok = ApiClient.getApiService().login(login, PasswordHasher.hash("secret"), "android").execute().body();
        assertEquals("OK", ok.get(0));
        assertEquals(PasswordHasher.hash("secret"), ok.get(4));
        assertEquals("NOAUTH", ApiClient.getApiService().login(login, PasswordHasher.hash("wrong"), "android").execute().body().get(0));
    }

    @Test
    public void recoverPasswordKnowsTheEmail() throws Exception {
        signIn();
        assertEquals("OK", ApiClient.getApiService().recoverPassword(login, "android").execute().body().get(0));
        assertEquals("EMAIL_NOTEXIST", ApiClient.getApiService().recoverPassword("nobody@mail.example", "android").execute().body().get(0));
    }

    @Test
    public void syncUpSendsEveryUserTableAndMarksRowsSynced() throws Exception {
        long userId = syncUpLocalData();

        for (String table : new String[]{"autos", "user_reminders", "garage_items", "user_items"}) {
            assertEquals(table, 1, serverRows(userId, table).length());
        }
        // The server keeps each row under its uid, with the columns under "row"; total comes back
        // as the string 1500.5.
        assertEquals("1500.5", serverRows(userId, "expenses").getJSONObject("e1").getJSONObject("row").getString("total"));
        for (String table : new String[]{"autos", "expenses", "user_reminders", "garage_items", "user_items"}) {
            // sync<>1 counts rows that are still changed or pending deletion, and none may remain
            // after the sync.
            assertEquals(table, 0, count("SELECT count(*) FROM " + table + " WHERE sync<>1"));
        }
    }

    @Test
    public void freshInstallReceivesTheUsersRowsAndDeletions() throws Exception {
        long userId = syncUpLocalData();

        // a second install: login clears the local rows and syncs everything down
        SyncManager.clearLocalData();
        SyncManager.syncAll();
        Ui.until(() -> counts("SELECT count(*) FROM user_items", 1));
        assertEquals(2, count("SELECT count(*) FROM expenses WHERE auto_id='a1'"));
        assertEquals("Hakka", new GarageItemDao().selectByUid("g1").model);
        assertEquals(1500, new AutoDao().selectByUid("a1").probegCur);

        // deleted while logged in: sync 2, then gone on the server
        String checksum;
        // e2's checksum is kept so that the row can later be put back as an install that synced it
        // would hold it.
        try (Cursor e2 = App.database.rawQuery("SELECT checksum FROM expenses WHERE uid='e2'", null)) {
            e2.moveToFirst();
            checksum = e2.getString(0);
        }
        // sync=2 marks e2 deleted here, so the next expenses sync sends the deletion and removes
        // the local row.
        new ExpensesTable().updateSync(2, "e2");
        AtomicInteger synced = new AtomicInteger(); // expenses, then its expense_attach follow-up
        // The callback runs once for expenses and once more for the expense_attach sync that
        // follows, so the test waits for a count of 2.
        SyncManager.syncTable(0, "expenses", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 2);
        assertEquals(1, count("SELECT count(*) FROM expenses"));
        assertTrue(serverRows(userId, "expenses").getJSONObject("e2").getBoolean("deleted"));

        // ... and on the other install, which still holds it as synced
        App.database.execSQL("INSERT INTO expenses (uid, user_id, auto_id, type, total, sync, checksum) VALUES ('e2', ?, 'a1', 'wash', 300, 1, ?)",
                new Object[]{userId, checksum});
        // The server holds e2 as deleted, so syncing the reinserted synced copy removes it and
        // leaves one expense.
        SyncManager.syncTable(1, "expenses", false, null);
        Ui.until(() -> counts("SELECT count(*) FROM expenses", 1));
    }

    @Test
    public void catalogueSyncRunsLoggedOut() throws Exception {
        // Emptying currencies shows that the catalogue sync refills them with no one signed in;
        // the server supplies four.
        App.database.execSQL("DELETE FROM currencies");
        SyncManager.syncAllCatalogues();
        // A checksum that is neither NULL nor the text 'null' marks a spare item that came from
        // the server.
        Ui.until(() -> counts("SELECT count(*) FROM spare_items WHERE checksum IS NOT NULL AND checksum<>'null'", 4)
                && count("SELECT count(*) FROM currencies") == 4);
    }

    @Test
    public void expensePhotoIsUploadedAndDownloadedByAnotherInstall() throws Exception {
        long userId = signIn();
        File photo = photo("p1", new byte[]{1, 2, 3, 4, 5});
        new ExpenseAttachDao().insertExpenseAttach("p1", userId, "e1", "p1", photo.getName(), 5, "2024-02-01 10:00:00", "", 0);
        SyncManager.syncTable(1, "expense_attach", false, null);

        // the system starts the upload service that PhotoUploader asked for
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records service starts, so the test polls for the intent and then
        // builds and starts UploadService itself.
        Ui.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent upload = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        Ui.until(() -> {
            try {
                return ServerStandIn.state().getJSONObject("files").has(photo.getName());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The server records the upload by file name with its size, here the 5 bytes written.
        assertEquals(5, ServerStandIn.state().getJSONObject("files").getJSONObject(photo.getName()).getInt("size"));

        // the other install has the row but not the file
        assertTrue(photo.delete());
        SyncManager.syncTable(1, "expense_attach", false, null);
        Ui.until(() -> photo.length() == 5);
    }

    @Test
    public void aPhotoUploadSaysWhetherItWentThrough() throws Exception {
        long userId = signIn();
        File photo = photo("p2", new byte[]{1, 2, 3});
        ArrayList<Attachment> photos = new ArrayList<>();
        photos.add(new Attachment(0, photo.getName(), photo.getPath(), false));
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // sent::set receives true or false when the upload ends, and null means no answer yet.
        new PhotoUploader(app, null, -1).uploadPhotos(photos, false, true, "" + userId, sent::set);
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Ui.until(() -> sent.get() != null);
        assertTrue(sent.get());

        sent.set(null);
        // With the process stopped, the upload gets no response and must report false; finally
        // restarts it for later tests.
        ServerStandIn.stop();
        try {
            new PhotoUploader(app, null, -1).uploadPhotos(photos, false, true, "" + userId, sent::set);
            Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            Ui.until(() -> sent.get() != null); // a network error: no response from the server
            assertFalse(sent.get());
        } finally {
            ServerStandIn.start();
        }
    }

    @Test
    public void aPhotoDeletedOnAnotherInstallIsNotUploadedAgain() throws Exception {
        long userId = signIn();
        File photo = photo("p1", new byte[]{1, 2, 3});
        // p0 names a file that is never written, so only p1 has a photo on disk.
        new ExpenseAttachDao().insertExpenseAttach("p0", userId, "e1", "p0", "p0.jpg", 3, "2024-02-01 10:00:00", "", 0);
        new ExpenseAttachDao().insertExpenseAttach("p1", userId, "e1", "p1", photo.getName(), 3, "2024-02-01 10:00:00", "", 0);
        AtomicInteger synced = new AtomicInteger();
        SyncManager.syncTable(1, "expense_attach", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 1);
        String checksum = DatabaseUtils.stringForQuery(App.database, "SELECT checksum FROM expense_attach WHERE uid='p1'", null);
        // the other install deletes p1 ...
        App.database.execSQL("UPDATE expense_attach SET sync=2 WHERE uid='p1'");
        SyncManager.syncTable(1, "expense_attach", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 2);
        // ... and this one, which holds it as synced with its photo, hears of it
        App.database.execSQL("INSERT INTO expense_attach (uid, user_id, expense_id, filename, size, sync, checksum) VALUES ('p1', ?, 'e1', ?, 3, 1, ?)",
                new Object[]{userId, photo.getName(), checksum});
        // settle lets pending sync work and HTTP calls finish before the recorded service starts
        // are cleared.
        ServerStandIn.settle();
        Application app = RuntimeEnvironment.getApplication();
        // Pops every recorded service start, so any start seen later can only come from the next
        // sync.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        SyncManager.syncTable(1, "expense_attach", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 3);
        ServerStandIn.settle();
        // The server's deletion mark removes the reinserted row here.
        assertEquals(0, count("SELECT count(*) FROM expense_attach WHERE uid='p1'"));
        assertNull(shadowOf(app).peekNextStartedService()); // no upload of the deleted photo
    }

    @Test
    public void wrongCredentialsAreAnsweredNoauth() throws Exception {
        signIn();
        // A wrong stored password makes the server refuse the sync, which must show the
        // wrong-credentials toast.
        App.getSettings().putString("USER_PASS", "wrong");
        AtomicReference<Boolean> isError = new AtomicReference<>();
        SyncManager.syncTable(1, "autos", false, isError::set);
        Ui.until(() -> App.getInstance().getString(R.string.error_wrongEmailPass).equals(ShadowToast.getTextOfLatestToast()));
        Ui.until(() -> isError.get() != null); // the caller's sync ends, with the error
        assertTrue(isError.get());
    }

    @Test
    public void tablesSyncedAtOnceEachComplete() throws Exception {
        long userId = signIn();
        saveLocalData(userId);
        AtomicBoolean autos = new AtomicBoolean();
        AtomicBoolean items = new AtomicBoolean();
        // the interceptor waits for this lock (getCurrentAuto), so both syncs are queued before either is sent
        synchronized (AppDatabase.getInstance()) {
            SyncManager.syncTable(1, "autos", false, isError -> autos.set(true));
            SyncManager.syncTable(1, "user_items", false, isError -> items.set(true));
        }
        Ui.until(() -> autos.get() && items.get());
        // The autos sync must have sent only the autos table, even though both syncs were queued
        // together.
        assertEquals(1, serverRows(userId, "autos").length()); // each sent its own table
    }

    @Test
    public void anExpenseChangedOnAnotherInstallReachesThisOne() throws Exception {
        long userId = syncUpLocalData();
        // the other install sets e1's total to 2000 ...
        App.database.execSQL("UPDATE expenses SET total=2000, sync=0 WHERE uid='e1'");
        AtomicInteger synced = new AtomicInteger();
        SyncManager.syncTable(0, "expenses", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 2);
        assertEquals("2000.0", serverRows(userId, "expenses").getJSONObject("e1").getJSONObject("row").getString("total"));
        // ... while this one holds it at 1000, marked synced with no checksum of its own yet
        App.database.execSQL("UPDATE expenses SET total=1000, sync=1, checksum='' WHERE uid='e1'");
        SyncManager.syncTable(0, "expenses", false, isError -> synced.incrementAndGet());
        Ui.until(() -> synced.get() == 4);
        // count reads total as an int, so 2000.0 compares as 2000, the server's value replacing
        // the local 1000.
        assertEquals(2000, count("SELECT total FROM expenses WHERE uid='e1'"));
    }

    @Test
    public void serverDownShowsTheErrorAndCallsBackWithIt() throws Exception {
        signIn();
        // Stopping the process drops all its stored users and rows.
        ServerStandIn.stop();
        try {
            AtomicReference<Boolean> isError = new AtomicReference<>();
            SyncManager.syncTable(1, "autos", false, isError::set);
            Ui.until(() -> isError.get() != null);
            assertTrue(isError.get());
            // A server that does not answer gives the general not-synced toast, not the
            // wrong-credentials one.
            assertEquals(App.getInstance().getString(R.string.all_dataNotSynced), ShadowToast.getTextOfLatestToast());
        } finally {
            ServerStandIn.start(); // the later tests share it
        }
    }
}
