/*
 * Tests receipt photos and receipt QR codes on a wash form opened through OtherExpensesTest.form.
 * Photos depend on IS_PRO_VERSION in the settings; without it, the attachment icon offers the pro
 * screen instead. With it, an image from the gallery or the camera raises the form's attach_count,
 * and a thumbnail opens a full-screen ViewPager viewer. Saving copies the file into
 * AttachmentDownloader's directory and leaves a single expense_attach row. The QR test draws a
 * real code with ZXing, hands it to QrCodeActivity as a picked file, and passes the scanner's
 * result back to the form.
 */
package com.evritro.ui.activity.expenses;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.evritro.App;
import com.evritro.R;
import com.evritro.Ui;
import com.evritro.ui.activity.expenses.form.FormCommonActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.attachments.AttachmentDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos of receipts (a pro feature) and the receipt's QR code. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    @Before
    public void setUp() throws Exception {
        Forms.setUp();
    }

    @Test
    public void withoutTheProVersionPhotosAskForIt() throws Exception {
        // This test never sets IS_PRO_VERSION, so tapping the attachment icon shows the dialog
        // offering the pro version and no attachment dialog.
        FormCommonActivity form = OtherExpensesTest.form("wash", null, null, R.drawable.bg_wash);
        form.findViewById(R.id.attachment_icon_container).performClick();
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("Photos of receipts come with the pro version."));
        // Only the dialog's yes button starts ProVersionActivity, which the test checks by its
        // class name.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals("com.evritro.ui.activity.proversion.ProVersionActivity",
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoIsCopiedCountedAndShownFullScreen() throws Exception {
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        FormCommonActivity form = OtherExpensesTest.form("wash", null, null, R.drawable.bg_wash);
        form.findViewById(R.id.attachment_icon_container).performClick();
        Dialog attachments = ShadowDialog.getLatestDialog();
        Ui.pickImage(form, attachments.findViewById(R.id.addGallery));
        // The picked image is counted on the form at once, before anything is saved.
        assertEquals("1", Forms.text(form, R.id.attach_count));

        ((ViewGroup) attachments.findViewById(R.id.attachments_container)).getChildAt(0).performClick();
        Ui.settle();
        // The tap on the first thumbnail in the attachments dialog opens a second dialog, the
        // viewer, on top of it.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // A width of MATCH_PARENT is what makes the viewer fill the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, viewer.getWindow().getAttributes().width);
        ViewPager pages = (ViewPager) Ui.find(viewer.getWindow().getDecorView(), ViewPager.class);
        Ui.until(() -> ((ImageView) pages.getChildAt(0)).getDrawable() != null); // Glide loads it in the background
        // Both dialogs are closed before the sum is typed and the form saved.
        viewer.dismiss();
        attachments.findViewById(R.id.cancel).performClick();

        Forms.type(form, R.id.price_value, "300");
        Forms.save(form);
        // Saving copies the picked file into the attachments directory, and exactly one file there
        // shows it was copied once.
        File[] copies = AttachmentDownloader.getAttachmentsDir().listFiles();
        assertEquals(1, copies.length);
        RecyclerView rows = Forms.list(new Intent()).findViewById(R.id.list);
        Ui.layout(rows);
        // Row 1, the first expense under the month header, shows the attachment mark for the saved
        // photo.
        assertEquals(android.view.View.VISIBLE, rows.getChildAt(1).findViewById(R.id.attach_img).getVisibility());
    }

    @Test
    public void aStoredPhotoIsKeptOnceThroughARotation() throws Exception {
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        FormCommonActivity form = OtherExpensesTest.form("wash", null, null, R.drawable.bg_wash);
        form.findViewById(R.id.attachment_icon_container).performClick();
        Ui.pickImage(form, ShadowDialog.getLatestDialog().findViewById(R.id.addGallery));
        Forms.type(form, R.id.price_value, "300");
        Forms.save(form);
        // Forms.saveAfterARotation saves the same wash again after a rotation. One expense_attach
        // row and an attach_num of 1 show the photo was not stored a second time.
        Forms.saveAfterARotation(FormCommonActivity.class, "wash");
        assertEquals(1, DatabaseUtils.queryNumEntries(App.database, "expense_attach"));
        assertEquals(1, DatabaseUtils.longForQuery(App.database, "SELECT attach_num FROM expenses", null));
    }

    @Test
    public void aPhotoFromTheCameraAfterItsPermission() throws Exception {
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        FormCommonActivity form = OtherExpensesTest.form("wash", null, null, R.drawable.bg_wash);
        form.findViewById(R.id.attachment_icon_container).performClick();
        Dialog attachments = ShadowDialog.getLatestDialog();
        attachments.findViewById(R.id.addCamera).performClick();
        // The permission answer is handed in directly, as granted and with request code 3000, and
        // the form then goes on to start the camera.
        form.onRequestPermissionsResult(3000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Without an output file, ACTION_IMAGE_CAPTURE answers with a small bitmap in the "data"
        // extra, here 8x8, and the form counts it as one attachment.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("1", Forms.text(form, R.id.attach_count));
    }

    @Test
    public void aScannedReceiptCodeIsShown() throws Exception {
        // No pro setting is made here, so scanning a receipt's QR code works on a free install.
        FormCommonActivity form = OtherExpensesTest.form("wash", null, null, R.drawable.bg_wash);
        form.findViewById(R.id.ivQr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, scan.intent).setup().get();
        // The scanner, started with the form's intent, asks for an image to pick in turn, and the
        // test answers that request with a file.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();

        // Receipt-like text: the test only checks that this exact string comes back out of the
        // code.
        String text = "t=20240301T1200&s=300.00&fn=9280440300046284&i=1234&fp=567890&n=1";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // The BitMatrix is copied pixel by pixel into a 200x200 bitmap, with set cells black and
        // all others white, so the scanner has a plain black-on-white code to read.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // The image is written to a temporary PNG at full quality so it can be passed as a file
        // Uri.
        File png = File.createTempFile("receipt", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // After decoding the file the scanner finishes, and its result code and intent are then
        // passed to the form as the answer to its scan request.
        assertTrue(scanner.isFinishing());
        shadowOf(form).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Ui.settle();
        // The form shows the decoded text, unchanged, as the message of a dialog.
        assertEquals(text, ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
