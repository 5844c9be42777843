/*
 * Checks the auto repair request: the intro screen opens a form, and sending the form creates a
 * repair on ServerStandIn. Picked photos are uploaded through UploadService under that repair. The
 * form asks for an e-mail when logged out and refuses a short description. The photos test starts
 * the upload service itself for each intent the app starts, because Robolectric only records
 * started services.
 */
package com.evritro.ui.activity.autorepair;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import net.gotev.uploadservice.UploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoRepairTest {
    @Before
    public void currentAutoAndServer() throws Exception {
        ServerStandIn.start();
        // The model and year of current auto 'a1' travel with the request and are checked in the
        // first test.
        App.database.execSQL("INSERT INTO autos (uid, brand_id, model, year, currency, probeg_init, probeg_cur, power_type_id, metric, metric_vol, is_cur, created)"
                + " VALUES ('a1', 201, 'Focus', 2015, 'RUB', 0, 50000, 1, 'km', 'l', 1, '2020-05-01 10:00:00')");
    }

    /** The intro screen's button opens the form; phone and note are filled in. */
    private static AutoRepairFormActivity form(String phone, String note) throws Exception {
        AutoRepairActivity intro = Robolectric.buildActivity(AutoRepairActivity.class).setup().get();
        intro.findViewById(R.id.make_request_btn).performClick();
        AutoRepairFormActivity form = Ui.next(intro, AutoRepairFormActivity.class);
        ((EditText) form.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) form.findViewById(R.id.note_value)).setText(note);
        return form;
    }

    /**
     * Finds the repair the server stored with the given phone, or null when there is none, which
     * the last test relies on.
     */
    private static JSONObject repairWithPhone(String phone) throws Exception {
        JSONArray repairs = ServerStandIn.state().getJSONArray("repairs");
        for (int i = 0; i < repairs.length(); i++) {
            if (repairs.getJSONObject(i).getString("phone").equals(phone)) {
                return repairs.getJSONObject(i);
            }
        }
        return null;
    }

    private static File photo(int bytes) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds only zero bytes, since just its size is checked once the photo is
            // uploaded.
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void requestWithTwoPhotosReachesTheServerAndThePhotosGoUnderItsId() throws Exception {
        // A user id and login make the form send without asking for an e-mail.
        App.getSettings().putLong("USER_ID", 7);
        App.getSettings().putString("USER_LOGIN", "ann@mail.example");
        AutoRepairFormActivity form = form("+7 900 111-22-33", "Knocking in the front suspension");
        form.findViewById(R.id.attach).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        ClipData clip = new ClipData("photos", new String[]{"image/jpeg"}, new ClipData.Item(Uri.fromFile(photo(3))));
        clip.addItem(new ClipData.Item(Uri.fromFile(photo(4))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Both photos are returned through ClipData, as a picker that allows more than one photo
        // gives them.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        form.findViewById(R.id.send).performClick();

        // the system starts the upload service the app asked for, once a photo
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 2; i++) {
            // Waits until the app has asked for the next upload.
            Ui.until(() -> shadowOf(app).peekNextStartedService() != null);
            Intent upload = shadowOf(app).getNextStartedService();
            // Each upload runs in a service built by hand, with start id 1 for the first photo and
            // 2 for the second.
            Robolectric.buildService(UploadService.class, upload).create().startCommand(0, i + 1);
        }
        // The confirmation dialog shows only after both uploads have run.
        Ui.until(() -> ShadowDialog.getLatestDialog() != null && Ui.dialogText().contains("Запрос отправлен"));

        JSONObject repair = repairWithPhone("+7 900 111-22-33");
        assertEquals("Focus 2015 ann@mail.example 2", repair.getString("model") + " " + repair.getString("year") + " "
                + repair.getString("login") + " " + repair.getString("photos"));
        assertEquals("Knocking in the front suspension", repair.getString("note"));
        JSONArray uploaded = repair.getJSONArray("uploaded");
        assertEquals(2, uploaded.length());
        // 3 + 4 = 7 bytes, so both photo files reached the server under this repair.
        assertEquals(7, uploaded.getJSONObject(0).getInt("size") + uploaded.getJSONObject(1).getInt("size"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing once the request is done.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void loggedOutTheFormAsksForAnEmail() throws Exception {
        App.getSettings().remove("USER_ID");
        AutoRepairFormActivity form = form("+7 900 444-55-66", "The engine stalls at idle");
        form.findViewById(R.id.make_request_btn).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.send).performClick(); // no e-mail yet
        // Without an e-mail the dialog stays open and nothing is sent.
        assertTrue(asked.isShowing());
        ((EditText) asked.findViewById(R.id.email_edit)).setText("bob@mail.example");
        asked.findViewById(R.id.send).performClick();
        assertFalse(asked.isShowing());

        Ui.until(() -> Ui.dialogText().contains("Запрос отправлен"));
        // The e-mail typed in the dialog is sent as the login.
        assertEquals("bob@mail.example", repairWithPhone("+7 900 444-55-66").getString("login"));
    }

    @Test
    public void aShortDescriptionIsRefused() throws Exception {
        App.getSettings().putLong("USER_ID", 7);
        // After trimming, the description is "oil leak", which counts as too short.
        AutoRepairFormActivity form = form("+7 900 777-88-99", " oil leak ");
        form.findViewById(R.id.send).performClick();
        Ui.settle();
        assertEquals("Введите достаточно длинное описание", ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only: no dialog opens and no repair reaches the server.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(null, repairWithPhone("+7 900 777-88-99"));
    }
}
