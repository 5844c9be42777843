/*
 * Robolectric tests of the document list (MyDocumentsActivity) and the document form
 * (AddMyDocumentActivity): adding each kind, viewing and editing, deleting with the document's
 * photos, a missing date, and the pro-version limit. Documents are either seeded into user_docs by
 * doc() or added through the form. open() builds the list, settles and taps the hint view before
 * any test uses it. openFirst() lays the list out and opens row 0 in the form. actions() opens the
 * form's popup and picks edit or delete from it.
 */
package com.evritro.ui.activity.documents;

import android.app.DatePickerDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Before
    public void freshInstall() throws Exception {
        Ui.freshInstall();
    }

    /**
     * KINDS and ICONS are parallel: index i of one goes with index i of the other. The test also
     * expects rows in this order, one per kind.
     */
    static final int[] KINDS = {R.id.pts, R.id.sts, R.id.osago, R.id.kasko, R.id.license, R.id.other};
    static final int[] ICONS = {R.drawable.ic_i50_doc_pts, R.drawable.ic_i50_doc_sts, R.drawable.ic_i50_doc_osago,
            R.drawable.ic_i50_doc_kasko, R.drawable.ic_i50_doc_license, R.drawable.ic_i50_doc_other};

    static void doc(String uid, String number) {
        // Seeds an osago document expiring 2031-01-20 with the given number; only the uid and the
        // number vary.
        App.database.execSQL("INSERT INTO user_docs (uid, type, name, doc_seria, doc_id, fname, lname, mname, date, comment, auto_uid, sync)"
                + " VALUES (?, 'osago', 'Policy', 'XXX', ?, 'Ivan', 'Petrov', 'I.', '2031-01-20 00:00:00', '', '', 0)", new Object[]{uid, number});
    }

    static ActivityController<MyDocumentsActivity> open() throws Exception {
        ActivityController<MyDocumentsActivity> docs = Robolectric.buildActivity(MyDocumentsActivity.class).setup();
        Ui.settle();
        // Every test goes through this tap on the hint view before the list is used.
        docs.get().findViewById(R.id.hint_view).performClick();
        return docs;
    }

    static RecyclerView list(ActivityController<MyDocumentsActivity> docs) {
        return docs.get().findViewById(R.id.list);
    }

    static AddMyDocumentActivity openFirst(ActivityController<MyDocumentsActivity> docs) throws Exception {
        // Lays the list out first; without it, getChildAt(0) can be null before the first layout
        // pass.
        Ui.layout(list(docs));
        list(docs).getChildAt(0).performClick();
        AddMyDocumentActivity form = Ui.next(docs.get(), AddMyDocumentActivity.class);
        Ui.settle();
        return form;
    }

    static void actions(AddMyDocumentActivity form, int action) throws Exception {
        form.findViewById(R.id.save_or_actions).performClick();
        // The popup's content holds both action rows; the id passed in chooses edit_container or
        // del_container.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        Ui.settle();
    }

    @Test
    public void addedDocumentsOfEachKindAreListedWithIconAndDate() throws Exception {
        // Turned on first, because six documents are added and the sixth otherwise needs the pro
        // version, as the last test shows.
        App.getSettings().putBoolean("IS_PRO_VERSION", true);
        ActivityController<MyDocumentsActivity> docs = open();
        for (int kind : KINDS) {
            docs.get().findViewById(R.id.add).performClick();
            ShadowDialog.getLatestDialog().findViewById(kind).performClick();
            AddMyDocumentActivity form = Ui.next(docs.get(), AddMyDocumentActivity.class);
            Ui.settle();
            ((EditText) form.findViewById(R.id.title_value)).setText("Doc " + kind);
            ((EditText) form.findViewById(R.id.seria_value)).setText("77 AB");
            ((EditText) form.findViewById(R.id.doc_number_value)).setText("123456");
            ((EditText) form.findViewById(R.id.last_name_value)).setText("Petrov");
            ((EditText) form.findViewById(R.id.first_name_value)).setText("Ivan");
            form.findViewById(R.id.date_expiry_container).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months count from zero, so (2030, 2, 5) is 5 March 2030, the date
            // expected in every row.
            date.updateDate(2030, 2, 5);
            date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Ui.pickImage(form, form.findViewById(R.id.attachment_icon_container));
            // One picked image adds exactly one child to the attachments container.
            assertEquals(1, ((LinearLayout) form.findViewById(R.id.attachments_container)).getChildCount());
            form.findViewById(R.id.save_btn).performClick();
            Ui.settle();
            assertTrue(form.isFinishing());
        }
        docs.pause().resume();
        Ui.settle();
        for (int i = 0; i < KINDS.length; i++) {
            String row = Ui.row(list(docs), i);
            // The first two kinds, pts and sts, label the date "Issued"; the other four label the
            // same field "Expires".
            String date = (i < 2 ? "Issued" : "Expires") + " 5 March 2030";
            assertTrue(row, row.contains("Doc " + KINDS[i]) && row.contains("77 AB 123456") && row.contains(date));
            ImageView icon = list(docs).getChildAt(i).findViewById(R.id.img);
            // The icon is matched by the resource its drawable was created from.
            assertEquals(ICONS[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void documentIsEditedAndItsPhotoShown() throws Exception {
        ActivityController<MyDocumentsActivity> docs = open();
        docs.get().findViewById(R.id.add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.osago).performClick();
        AddMyDocumentActivity form = Ui.next(docs.get(), AddMyDocumentActivity.class);
        Ui.settle();
        ((EditText) form.findViewById(R.id.title_value)).setText("Policy");
        ((EditText) form.findViewById(R.id.doc_number_value)).setText("111");
        form.findViewById(R.id.date_expiry_container).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Ui.pickImage(form, form.findViewById(R.id.attachment_icon_container));
        form.findViewById(R.id.save_btn).performClick();
        Ui.settle();
        docs.pause().resume();
        Ui.settle();

        form = openFirst(docs);
        // A stored document opens read-only; its fields become editable only through the edit
        // action.
        assertFalse(form.findViewById(R.id.title_value).isEnabled());
        ((LinearLayout) form.findViewById(R.id.attachments_container)).getChildAt(0).performClick();
        android.view.ViewGroup viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        // The photo viewer loads its image after the dialog opens, so the test polls until the
        // first page's image view has a drawable.
        Ui.until(() -> ((android.view.ViewGroup) viewer.getChildAt(0)).getChildCount() > 0
                && ((ImageView) ((android.view.ViewGroup) viewer.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss();

        actions(form, R.id.edit_container);
        ((EditText) form.findViewById(R.id.doc_number_value)).setText("222");
        form.findViewById(R.id.save_btn).performClick();
        Ui.settle();
        docs.pause().resume();
        Ui.settle();
        // No series was typed, so the number follows a lone space.
        assertTrue(Ui.row(list(docs), 0).contains(" 222"));
    }

    @Test
    public void documentIsDeleted() throws Exception {
        doc("d1", "123");
        ActivityController<MyDocumentsActivity> docs = open();
        AddMyDocumentActivity form = openFirst(docs);
        java.io.File photos = form.getAttachmentDir("d1");
        // The test creates d1's attachment folder with one file, so the deletion has a photo to
        // remove.
        assertTrue(photos.mkdirs() && new java.io.File(photos, "0.jpg").createNewFile());
        actions(form, R.id.del_container);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Ui.settle();
        assertTrue(form.isFinishing());
        assertFalse(photos.exists()); // the photos go with it
        assertEquals("The document is deleted", ShadowToast.getTextOfLatestToast());
        docs.pause().resume();
        Ui.settle();
        // After the reload the adapter's cursor holds no rows.
        assertEquals(0, ((app.list.CursorLoaderAdapter) list(docs).getAdapter()).getCursorCount());
    }

    @Test
    public void aDocumentWithoutADateShowsNone() throws Exception {
        doc("d1", "123");
        ActivityController<MyDocumentsActivity> docs = open();
        assertTrue(Ui.row(list(docs), 0).contains("2031"));
        // The date is cleared behind the activity's back; it shows only after the reload.
        App.database.execSQL("UPDATE user_docs SET date = NULL");
        docs.pause().resume();
        Ui.settle();
        assertFalse(Ui.row(list(docs), 0).contains("2031"));
    }

    @Test
    public void savingAnEditedDocumentKeepsEachOfItsElevenPhotos() throws Exception {
        doc("d1", "123");
        // A bare instance, never started, serves only to compute d1's attachment folder before the
        // screen opens.
        java.io.File photos = new AddMyDocumentActivity().getAttachmentDir("d1");
        photos.mkdirs();
        // Eleven files are named 0 through 10, so one name has two digits; each holds its own text
        // so a swap or rewrite would show.
        for (int i = 0; i < 11; i++) {
            java.nio.file.Files.writeString(new java.io.File(photos, i + ".png").toPath(), "photo " + i);
        }
        AddMyDocumentActivity form = openFirst(open());
        actions(form, R.id.edit_container);
        form.findViewById(R.id.save_btn).performClick();
        Ui.settle();
        for (int i = 0; i < 11; i++) {
            assertEquals("photo " + i, java.nio.file.Files.readString(new java.io.File(photos, i + ".png").toPath()));
        }
    }

    @Test
    public void sixthDocumentNeedsTheProVersion() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five documents fill the free limit; a sixth "add" shows the pro-version message and
            // starts nothing.
            doc("d" + i, "" + i);
        }
        ActivityController<MyDocumentsActivity> docs = open();
        docs.get().findViewById(R.id.add).performClick();
        assertTrue(Ui.dialogText().contains(docs.get().getString(R.string.fullVer_needProDocs)));
        assertNull(shadowOf(docs.get()).getNextStartedActivity());
    }
}
