/*
 * Lets the user create, view and edit one personal document record, with an optional linked car, a
 * date, a note and image attachments. onCreate reads the extras, sets the type label, then queues
 * a load on App.dbQueue. With a uid, that load fills the fields from the stored row and the
 * attachment folder and locks the form. Without one, it generates a new uid and preselects the
 * current car. Saving validates the form, copies the attachments into a folder named after the
 * document uid and hands the field values to SaveDocumentTask. That task posts the insert or
 * update and a check-mark animation to App.mainHandler, and the activity finishes when the
 * animation ends.
 */
package com.evritro.ui.activity.documents;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.AutoModelTable;
import app.db.UserDocs;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.AutoResizeTextView;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.FieldLinearLayout;

import app.network.SyncManager;

import app.util.FileNameUtil;
import app.util.IntentHelper;
import app.util.MiscUtils;
import app.util.PermissionHelper;
import app.util.ViewUtils;

import model.Auto;
import model.AutoBrand;
import model.AutoModel;
import app.model.DocumentData;

import dialog.DatePickerHelper;
import dialog.DialogBuilder;

import com.bumptech.glide.Glide;

import picker.ImagePicker;

import media.Attachment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AddMyDocumentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Display format for the date row: abbreviated weekday, two-digit day, full month name and
     * four-digit year. The stored value uses MiscUtils.dateTimeFormat instead, so this pattern
     * never has to be parsed back.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMMM yyyy");

    /**
     * Frame that holds the save action; setFieldsEnabled shows it only while the form is editable.
     */
    private FrameLayout saveButton;
    private CircleCheckBox circleCheckBox;
    /**
     * Header button with two roles: for a new document it saves, and for an existing one (uid set)
     * it opens the delete/edit/send popup.
     */
    private TextView saveOrActionsButton;

    private FieldLinearLayout titleContainer;
    private FieldLinearLayout autoContainer;
    private FieldLinearLayout seriaContainer;
    private FieldLinearLayout docNumberContainer;
    private FieldLinearLayout dateExpiryContainer;
    private FieldLinearLayout attachContainer;
    private FieldLinearLayout attachmentIconContainer;
    private FieldLinearLayout noteContainer;

    private LinearLayout attachmentsContainer;
    private TextView attachCount;

    private EditText titleValue;
    private EditText lastNameValue;
    private EditText firstNameValue;
    private EditText middleNameValue;
    private EditText seriaValue;

    private EditText docNumberValue;
    private TextView dateExpiryLabel;
    private AutoResizeTextView dateExpiryValue;
    private EditText noteValue;

    private AutoResizeTextView autoValue;
    private ImageView closeButton;
    private TextView titleLabel;

    private View contentView;
    private ViewGroup circleCheckBoxContainer;

    /**
     * The three table helpers are created in onCreate before any load or click can use them.
     */
    private AutoDao carDao;
    private AutoModelTable modelDao;
    private UserDocs documentDao;
    /**
     * Uid of the car linked to the document. It is set by the car picker, by the load in onCreate
     * (stored car or current car) and by instance-state restore, and it is read when the save
     * tasks run.
     */
    private String autoUid;
    /**
     * Uid of the document being shown, taken from EXTRA_UID. Null or empty means a new document,
     * which decides between create and update, save and actions, and which attachment folder is
     * used.
     */
    private String uid;
    /**
     * Random uid made for a new document. It names both the attachment folder and the inserted
     * row, so files and record share one id.
     */
    private String generatedDocUid;
    private String type;
    /**
     * Selected date in epoch milliseconds. It stays 0 until the date picker, the stored row or the
     * saved instance state sets it.
     */
    private long timeInMillis;
    /**
     * Holds both files read back from the document folder and images newly returned by the picker.
     * The list index becomes the copied file name on save.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private PermissionHelper storagePermission;

    /**
     * Starts the multi-select picker with request code 1, which onActivityResult matches. The
     * current attachments are passed in as already selected.
     */
    private void openAttachmentPicker() {
        ImagePicker.with(this)
                .setMultiple(true)
                .setFolderMode(true)
                .setFolderTitle("Folder")
                .setEmptyMessage("Tap to select")
                .setShowAll()
                .setShowCamera(true)
                .setCameraTitle("Camera")
                .setSelectedImages(attachments)
                .start(1);
    }

    /**
     * Rebuilds every thumbnail from the list. On an empty list it returns before touching the
     * views, so the old count and thumbnails stay on screen.
     */
    private void showAttachments() {
        if(attachments == null || attachments.isEmpty()) return;

        attachCount.setText(String.valueOf(attachments.size()));
        attachmentsContainer.removeAllViews();

        for(int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            View root = LayoutInflater.from(this).inflate(R.layout.doc_attachment, attachmentsContainer, false);
            ImageView iv = (ImageView) root.findViewById(R.id.image_view);
            attachmentsContainer.addView(root);
            String url = attachment.getPath();
            // The tag stores the list index, so a tap opens the viewer at that image. For example,
            // the third thumbnail carries 2 and the viewer starts at position 2.
            root.setTag(i);
            Glide.with(this).load(url).centerCrop().into(iv);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer shows the whole attachments list. The formatter turns each stored
                    // file path into a Uri string for loading.
                    new com.stfalcon.frescoimageviewer.ImageViewer.Builder<Attachment>(AddMyDocumentActivity.this, attachments)
                            .setFormatter(p -> FileNameUtil.getUri(p.getPath()).toString())
                            .setStartPosition((Integer)v.getTag()).show();
                }
            });
        }
    }

    /**
     * Finds every view and wires this activity as the click listener for the containers and
     * buttons that onClick handles.
     */
    private void initViews(){

        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        titleLabel = (TextView) findViewById(R.id.title);

        saveOrActionsButton = (TextView) findViewById(R.id.save_or_actions);
        saveOrActionsButton.setOnClickListener(this);

        titleValue = (EditText) findViewById(R.id.title_value);

        titleContainer = (FieldLinearLayout) findViewById(R.id.title_container);

        lastNameValue = (EditText) findViewById(R.id.last_name_value);
        firstNameValue = (EditText) findViewById(R.id.first_name_value);
        middleNameValue = (EditText) findViewById(R.id.middle_name_value);

        FieldLinearLayout fio = (FieldLinearLayout) findViewById(R.id.fio_container);

        seriaValue = (EditText) findViewById(R.id.seria_value);

        seriaContainer = (FieldLinearLayout) findViewById(R.id.seria_container);
        seriaContainer.setOnClickListener(this);

        docNumberValue = (EditText) findViewById(R.id.doc_number_value);

        docNumberContainer = (FieldLinearLayout) findViewById(R.id.doc_number_container);
        docNumberContainer.setOnClickListener(this);

        dateExpiryLabel = (TextView) findViewById(R.id.date_expiry);
        dateExpiryValue = (AutoResizeTextView) findViewById(R.id.date_expiry_value);

        dateExpiryContainer = (FieldLinearLayout) findViewById(R.id.date_expiry_container);
        dateExpiryContainer.setOnClickListener(this);

        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);

        ImageView attachIcon = (ImageView) findViewById(R.id.attach);

        attachCount = (TextView) findViewById(R.id.attach_count);
        attachContainer = (FieldLinearLayout) findViewById(R.id.attach_container);
        attachContainer.setOnClickListener(this);
        attachmentIconContainer = (FieldLinearLayout) findViewById(R.id.attachment_icon_container);
        attachmentIconContainer.setOnClickListener(this);

        TextView noteLabel = (TextView) findViewById(R.id.note);
        noteValue = (EditText) findViewById(R.id.note_value);
        noteContainer = (FieldLinearLayout) findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);

        saveButton = (FrameLayout) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        TextView autoLabel = (TextView) findViewById(R.id.auto);
        autoValue = (AutoResizeTextView) findViewById(R.id.auto_value);
        autoContainer = (FieldLinearLayout) findViewById(R.id.auto_container);
        autoContainer.setOnClickListener(this);

        contentView = findViewById(R.id.content);
        circleCheckBoxContainer = (ViewGroup) findViewById(R.id.circle_check_box_container);

        circleCheckBox = (CircleCheckBox) findViewById(R.id.circle_check_box);
        // The check box is the "saved" confirmation that ShowSavedStateTask turns on. Finishing
        // only when its animation ends keeps the screen open long enough to show it.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The form starts visible and the check-mark container starts hidden. ShowSavedStateTask
        // swaps them after a save.
        contentView.setVisibility(View.VISIBLE);
        circleCheckBoxContainer.setVisibility(View.GONE);
    }


    /**
     * Validates, copies attachments, then queues the database write. Nothing is saved if the
     * title, number or date row is empty.
     */
    private void saveDocument() {
        // Errors are cleared first, then every empty required field is flagged. A single save
        // attempt therefore marks all the missing fields at once rather than only the first.
        titleContainer.setError(false);
        docNumberContainer.setError(false);
        dateExpiryContainer.setError(false);
        boolean shouldSave = true;

        if(titleValue.getText().length() == 0){
            titleContainer.setError(true);
            shouldSave = false;
        }
        if(docNumberValue.getText().length() == 0){
            docNumberContainer.setError(true);
            shouldSave = false;
        }
        // The date is checked through its displayed text, which only the date picker or a loaded
        // document fills. timeInMillis itself is not checked.
        if(dateExpiryValue.getText().length() == 0){
            dateExpiryContainer.setError(true);
            shouldSave = false;
        }

        if(!shouldSave){
            return;
        } else {
            ViewUtils.hideKeyboard(this);
        }

        // copy attachments
        if(attachments != null)
            for(int i = 0; i < attachments.size(); i++) {
                // Each file is copied into the folder of the current uid, or the generated uid for
                // a new document, and named by its index. For example, the third attachment
                // becomes "2.png".
                Attachment attachment = attachments.get(i);
                String path = attachment.getPath();
                FileNameUtil.copyFile(new File(path), getAttachmentDir(MiscUtils.isNullOrEmpty(uid)?generatedDocUid:uid), getAttachmentFileName(String.valueOf(i)));
            }

        // The owning user id comes from app settings and is stored with the document.
        long userId = App.getSettings().getLong("USER_ID");

        String title    = titleValue.getText().toString();
        String seria    = seriaValue.getText().toString();
        String docNumber = docNumberValue.getText().toString();
        String firstName = firstNameValue.getText().toString();
        String lastName = lastNameValue.getText().toString();
        String middleName = middleNameValue.getText().toString();
        // Formatted with the same MiscUtils.dateTimeFormat that onCreate uses to parse
        // document.date, so a saved date reads back to the same timeInMillis.
        String dateExpiry = MiscUtils.dateTimeFormat.format(timeInMillis);
        String note     = noteValue.getText().toString();

        // Text is read from the views here on the main thread. The task only receives plain
        // strings.
        App.dbQueue.execute(new SaveDocumentTask(this, userId, title, seria, docNumber, firstName, lastName, middleName, dateExpiry, note));
    }

    /**
     * Switches between view mode (false) and edit mode (true). In view mode the attach icon and
     * the save button are hidden rather than just disabled.
     */
    private void setFieldsEnabled(boolean enabled) {

        titleValue.setEnabled(enabled);

        autoContainer.setEnabled(enabled);
        autoValue.setEnabled(enabled);

        firstNameValue.setEnabled(enabled);
        lastNameValue.setEnabled(enabled);
        middleNameValue.setEnabled(enabled);

        seriaValue.setEnabled(enabled);

        docNumberValue.setEnabled(enabled);

        dateExpiryValue.setEnabled(enabled);
        dateExpiryContainer.setEnabled(enabled);

        noteValue.setEnabled(enabled);

        attachmentIconContainer.setVisibility(enabled?View.VISIBLE:View.GONE);

        saveButton.setVisibility(enabled?View.VISIBLE:View.GONE);
    }

    /**
     * Opens the screen for a new document. Without EXTRA_UID, uid stays null and create mode is
     * used.
     */
    public static void startNewDocument(Activity act, String type){
        Intent intent = new Intent(act, AddMyDocumentActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        act.startActivity(intent);
    }

    /**
     * Opens the screen for an existing document. EXTRA_UID puts it into view mode and later into
     * the update path.
     */
    public static void startEditDocument(Activity act, String type, String docUid){
        Intent intent = new Intent(act, AddMyDocumentActivity.class);
        intent.putExtra("EXTRA_UID", docUid);
        intent.putExtra("EXTRA_TYPE", type);
        act.startActivity(intent);
    }

    /**
     * Every attachment gets a ".png" name, whatever its source format, so "0" becomes "0.png".
     */
    String getAttachmentFileName(String fileName) {
        return fileName+".png";
    }

    /**
     * Folder under the app's external directory, at DocAttachments/<docUid>/. Saving, loading and
     * deleting all use it, so they must pass the same uid.
     */
    File getAttachmentDir(String docUid) {
        return new File(FileNameUtil.getExternalDir(App.getInstance())+"/DocAttachments/"+ docUid +"/");
    }

    /**
     * Reads the cars on the calling thread and labels each one "brand model". The chosen car's uid
     * is stored at once, and its display text is refreshed after a background lookup.
     */
    void showCarPicker(View anchorView) {

        final ArrayList<Auto> autos = new ArrayList<>();
        ArrayList<String> autoNames = new ArrayList<>();

        Cursor cursor = carDao.selectUnsynced();

        // On an empty cursor isAfterLast is already true, so the loop body never runs and the
        // popup gets an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            Auto auto = new Auto();
            auto.id            = cursor.getLong(cursor.getColumnIndex("id"));
            cursor.getLong(cursor.getColumnIndex("user_id"));
            auto.uid           = cursor.getString(cursor.getColumnIndex("uid"));

            auto.brandId        = cursor.getLong(cursor.getColumnIndex("brand_id"));
            auto.modelId        = cursor.getLong(cursor.getColumnIndex("model_id"));
            auto.model          = cursor.getString(cursor.getColumnIndex("model"));
            auto.year           = cursor.getInt(cursor.getColumnIndex("year"));
            cursor.getString(cursor.getColumnIndex("color"));
            auto.currency       = cursor.getString(cursor.getColumnIndex("currency"));
            auto.probegInit     = cursor.getInt(cursor.getColumnIndex("probeg_init"));
            auto.probegCur      = cursor.getInt(cursor.getColumnIndex("probeg_cur"));
            auto.powerTypeId    = cursor.getLong(cursor.getColumnIndex("power_type_id"));
            cursor.getLong(cursor.getColumnIndex("petrol_type_id"));
            auto.metric         = cursor.getString(cursor.getColumnIndex("metric"));
            auto.metricVol      = cursor.getString(cursor.getColumnIndex("metric_vol"));
            auto.vin            = cursor.getString(cursor.getColumnIndex("vin"));
            auto.comment        = cursor.getString(cursor.getColumnIndex("comment"));
            auto.created        = cursor.getString(cursor.getColumnIndex("created"));
            auto.isCur          = cursor.getInt(cursor.getColumnIndex("is_cur"));
            cursor.getString(cursor.getColumnIndex("timestamp"));
            cursor.getString(cursor.getColumnIndex("sts"));
            cursor.getString(cursor.getColumnIndex("last_order"));
            cursor.getInt(cursor.getColumnIndex("sync"));
            cursor.getString(cursor.getColumnIndex("checksum"));

            // The brand name is looked up once per row, so the label list and the autos list stay
            // aligned index for index.
            String brandName = AppDatabase.findAutoBrand(auto.brandId).brand;
            autoNames.add(brandName+" "+auto.model);

            autos.add(auto);
            cursor.moveToNext();
        }
        cursor.close();

        popupWindow = ActivityUtils.showStringPopup(this, anchorView, autoNames, new ActivityUtils.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // The popup index points into autos because both lists were filled in the same
                // loop order.
                final Auto selected = autos.get(index);
                autoUid = selected.uid;

                // The brand and model lookups run on dbQueue. The label is then set through
                // mainHandler, because views may only change on the main thread.
                App.dbQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        final AutoBrand brand = AppDatabase.findAutoBrand(selected.brandId);
                        final AutoModel model = modelDao.selectById(selected.modelId);
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //bind autoBrand
                                String strToSet = brand.brand + " " + (model!=null?model.model:"");
                                autoValue.setText(strToSet);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code 1 with a result is handled here. The selected images are
        // appended to the list and the thumbnails are redrawn. Any other result goes to the
        // superclass.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ArrayList<Attachment> atts = ImagePicker.getSelectedImages(data);
            if(atts != null) {
                attachments.addAll(atts);
                showAttachments();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Container clicks that have no field action of their own just move
        // focus to their field.
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.save_or_actions) {
            // A non-empty uid means the document already exists, so the header button opens the
            // actions popup instead of saving.
            if(!MiscUtils.isNullOrEmpty(uid)){
                //actions
                final ViewGroup showGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.doc_actions_popup_menu, null);

                // The popup wraps its content and closes on an outside touch. Elevation is set
                // only on API 21 and above, where the call exists.
                popupWindow = new PopupWindow(showGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);

                // Set an elevation value for popup window
                // Call requires API level 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popupWindow.setElevation(30.0f);
                }
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                // One listener serves the delete, edit and send rows named at the end of this
                // call.
                ViewUtils.setClickListeners(showGroup, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.del_container) {
                            final DialogBuilder dialog = new DialogBuilder(AddMyDocumentActivity.this, R.layout.dialog_del_doc);
                            View view = dialog.getContentView();
                            Button yesBtn = (Button) view.findViewById(R.id.yes);
                            Button cancelBtn = (Button) view.findViewById(R.id.cancel);
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            yesBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The row change is posted to the main handler. When logged
                                    // in, the row is only updated with sync value 2 rather than
                                    // removed.
                                    App.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(SyncManager.isLoggedIn()){
                                                documentDao.updateSync(2, uid);
                                            } else {
                                                documentDao.deleteDoc(uid);
                                            }
                                        }
                                    });
                                    //delete attachments dir, its photos first
                                    File[] photos = getAttachmentDir(uid).listFiles();
                                    if (photos != null) {
                                        for (File photo : photos) {
                                            photo.delete();
                                        }
                                    }
                                    getAttachmentDir(uid).delete();
                                    ViewUtils.showToastById(App.getInstance(), R.string.doc_docDeleted);
                                    finish();
                                }
                            });
                            dialog.show();
                        } else if (v.getId() == R.id.edit_container) {
                            // Editing unlocks the fields and shows the save button. uid stays set,
                            // so the next save takes the update path.
                            setFieldsEnabled(true);
                            popupWindow.dismiss();
                        } else if (v.getId() == R.id.doc_send_container) {
                            // uris stays null when there are no attachments, and the email is then
                            // sent without files.
                            Uri[] uris = null;
                            if (attachments != null && ! attachments.isEmpty()) {
                                uris = new Uri[attachments.size()];
                                for(int i=0; i<attachments.size(); i++) {
                                    uris[i] = FileNameUtil.getUri(attachments.get(i).getPath());
                                }
                            }

                            // The subject joins the type label, series and number with spaces. The
                            // body fills the resource format with seven values in this order,
                            // ending with the date in display format.
                            IntentHelper.sendEmail(AddMyDocumentActivity.this,
                                    "",
                                    titleLabel.getText().toString() + " "
                                            + seriaValue.getText().toString() + " "
                                            + docNumberValue.getText().toString(),
                                    String.format(getString(R.string.docEdit_docParamenters),
                                            titleLabel.getText().toString(),
                                            seriaValue.getText().toString(),
                                            docNumberValue.getText().toString(),
                                            lastNameValue.getText().toString(),
                                            firstNameValue.getText().toString(),
                                            middleNameValue.getText().toString(),
                                            dateFormat.format(timeInMillis)),
                                    uris);
                        }
                    }
                }, R.id.del_container, R.id.edit_container, R.id.doc_send_container);

                popupWindow.showAsDropDown(view);

            } else {
                saveDocument();
            }

        } else if (view.getId() == R.id.date_expiry_container) {
            ViewUtils.hideKeyboard(this);
            // The picker opens at today. onDateSet copies the chosen year, month and day into a
            // fresh Calendar, so the stored instant keeps the current time of day.
            DatePickerHelper.showDatePicker(this, Calendar.getInstance(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    // monthOfYear is zero-based, like Calendar.MONTH, so it is set without
                    // conversion.
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    timeInMillis = calendar.getTimeInMillis();
                    dateExpiryValue.setText(dateFormat.format(timeInMillis));
                }
            });
        } else if (view.getId() == R.id.attachment_icon_container) {
            // Without the storage permission, a request with code 7 is made, and
            // onRequestPermissionsResult opens the picker once it is granted.
            if (!storagePermission.hasPermissions()) {
                 Log.i(getClass().getSimpleName(), "Some needed permissions are missing. Requesting them.");
                 storagePermission.requestPermissions(7);
            } else {
                openAttachmentPicker();
            }
        } else if (view.getId() == R.id.save_btn) {
            //save
            saveDocument();
        } else if (view.getId() == R.id.auto_container) {
            //change car
            showCarPicker(view);
        } else if (view.getId() == R.id.seria_container) {
            seriaValue.requestFocus();
        } else if (view.getId() == R.id.doc_number_container) {
            docNumberValue.requestFocus();
        } else if (view.getId() == R.id.note_container) {
            noteValue.requestFocus();
        }
    }

    /**
     * Order matters: the views must exist before the type label and the row visibility are set,
     * and uid and type must be read before the background load that depends on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_my_document);

        carDao          = new AutoDao();
        modelDao        = new AutoModelTable();
        documentDao     = new UserDocs();

        initViews();
        setupStatusBar();

        uid = getIntent().getStringExtra("EXTRA_UID");
        type = getIntent().getStringExtra("EXTRA_TYPE");

        //set type
        int stringId = 0;
        // A null or unrecognised type leaves stringId at 0, so the title keeps its layout text.
        if (type != null) {
            if (type.equals("pts"))
                stringId = R.string.docList_carPasport;
            else if (type.equals("sts"))
                stringId = R.string.docList_regCert;
            else if (type.equals("osago"))
                stringId = R.string.docList_insuranceMandatory;
            else if (type.equals("kasko"))
                stringId = R.string.docList_insuranceHull;
            else if (type.equals("license"))
                stringId = R.string.docList_driverLicense;
            else if (type.equals("other"))
                stringId = R.string.docType_other;
        }

        if(stringId != 0) {
            titleLabel.setText(stringId);
        }

        // The car row is shown only for the "sts" and "license" types. Other types hide it,
        // although autoUid is still stored for them.
        if(type != null && (type.equals("sts")
                || type.equals("license"))
                ) {
            autoContainer.setVisibility(View.VISIBLE);
        } else {
            autoContainer.setVisibility(View.GONE);
        }

        // For "pts" and "sts" the same date field is labelled as an issue date. The value is still
        // saved as dateExpiry.
        if(type != null && (type.equals("pts")
                || type.equals("sts")
                )) {
            dateExpiryLabel.setText(R.string.doc_issueDate);
        }

        // check existing id
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                AutoBrand brand = null;
                AutoModel model = null;

                if(!MiscUtils.isNullOrEmpty(uid)) {
                    DocumentData document = documentDao.selectByUid(uid);
                    // If the stored car is not found, brand and model stay null, the car label is
                    // empty and autoUid becomes null.
                    Auto auto = carDao.selectByUid(document.autoUid);

                    if(auto != null) {
                        brand = AppDatabase.findAutoBrand(auto.brandId);
                    }

                    if(auto != null) {
                        model = modelDao.selectById(auto.modelId);
                    }

                    autoUid = auto != null ? auto.uid : null;

                    // A date that fails to parse is only logged, and timeInMillis keeps its
                    // previous value.
                    try {
                        if (document.date != null)
                            timeInMillis = MiscUtils.dateTimeFormat.parse(document.date).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    final AutoBrand brandCopy = brand;
                    final AutoModel modelCopy = model;
                    final DocumentData data = document;

                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String strToSet = (brandCopy!=null ? brandCopy.brand+" ":"") + (modelCopy != null? modelCopy.model : "");
                            titleValue.setText(data.name);
                            autoValue.setText(strToSet);
                            firstNameValue.setText(data.firstName);
                            lastNameValue.setText(data.lastName);
                            middleNameValue.setText(data.middleName);
                            seriaValue.setText(data.seria);
                            docNumberValue.setText(data.docId);
                            dateExpiryValue.setText(dateFormat.format(timeInMillis));
                            noteValue.setText(data.comment);

                            // An existing document opens in view mode: the header button offers
                            // actions and the fields are locked.
                            saveOrActionsButton.setText(R.string.docEdit_features);
                            setFieldsEnabled(false);

                            //load from folder
                            File attachDir = getAttachmentDir(uid);
                            // Attachments come from the files in the document folder, not from the
                            // database. They are sorted by number, "2.png" before "10.png", so each
                            // is saved again under its own name. listFiles returns null when the
                            // folder is missing, and then nothing is shown.
                            File[] files = attachDir.listFiles();
                            if(files != null) {
                                // Names are ordered by length first and then by File.compareTo.
                                // For example, "9.png" (5 characters) comes before "11.png" (6),
                                // and "10.png" before "11.png".
                                Arrays.sort(files, (a, b) -> a.getName().length() != b.getName().length() ? a.getName().length() - b.getName().length() : a.compareTo(b));
                                for(File file:files) {
                                    Attachment attachment = new Attachment(0, file.getName(), file.getAbsolutePath(), false);
                                    attachments.add(attachment);
                                }

                                // Called only when the folder listing exists. An empty folder
                                // returns early inside showAttachments.
                                showAttachments();
                            }
                        }
                    });
                } else {
                    // The uid is made on the load thread. It is used as the attachment folder and
                    // the row id when this new document is saved.
                    generatedDocUid = MiscUtils.randomString();

                    // A new document is linked to the current car by default. With no current car
                    // the label stays empty and autoUid stays unset.
                    Auto auto = AppDatabase.getInstance().getCurrentAuto();
                    if(auto != null) {
                        autoUid = auto.uid;
                        brand = AppDatabase.findAutoBrand(auto.brandId);
                    }

                    if (auto != null) {
                        model = modelDao.selectById(auto.modelId);
                    }

                    final AutoBrand brandCopy = brand;
                    final AutoModel modelCopy = model;

                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String strToSet = (brandCopy!=null ? brandCopy.brand+" ":"") + (modelCopy != null? modelCopy.model : "");
                            autoValue.setText(strToSet);
                            setFieldsEnabled(true);
                        }
                    });
                }
            }
        });

        // Requests the storage permission that the attachment picker needs. It is created in
        // onCreate, so it exists before any click can reach the permission check.
        storagePermission = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Restores the values written by onSaveInstanceState. This runs after the load task has
        // been queued, so the two write the same fields.
        if (savedInstanceState != null) {
            autoUid = savedInstanceState.getString("autoUid");
            generatedDocUid = savedInstanceState.getString("docUidGenerated");
            timeInMillis = savedInstanceState.getLong("timeInMillis");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(getClass().getSimpleName(), "onRequestPermissionsResult");
        // The request code is not checked. Any grant that verifies opens the picker, and a refusal
        // shows a toast.
        if (storagePermission.verifyPermissions(permissions, grantResults)) {
            openAttachmentPicker();
        } else {
            Toast.makeText(this, "Please grant permissions to be able to select files",Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are kept across recreation because no view holds them: the car uid,
        // the generated document uid and the picked date.
        outState.putString("autoUid", autoUid);
        outState.putString("docUidGenerated", generatedDocUid);
        outState.putLong("timeInMillis", timeInMillis);
    }

    /**
     * Runs on dbQueue but only decides between create and update. The chosen write and the
     * check-mark task are both posted to mainHandler.
     */
    private class SaveDocumentTask implements Runnable{

        /**
         * Text values are captured when the task is built. autoUid, type, uid and generatedDocUid
         * are read from the activity only when the inner tasks run.
         */
        final AddMyDocumentActivity activity;
        final long userId;

        final String title;
        final String seria;
        final String docNumber;
        final String firstName;
        final String lastName;
        final String middleName;
        final String dateExpiry;
        final String note;

        SaveDocumentTask(AddMyDocumentActivity activity, long userId, String title, String seria, String docNumber, String firstName, String lastName, String middleName, String dateExpiry, String note) {
            this.activity = activity;
            this.userId = userId;
            this.title = title;
            this.seria = seria;
            this.docNumber = docNumber;
            this.firstName = firstName;
            this.lastName = lastName;
            this.middleName = middleName;
            this.dateExpiry = dateExpiry;
            this.note = note;
        }

        @Override
        public void run() {
            // The same empty-uid test as in onClick: new documents are inserted under
            // generatedDocUid, and existing ones are updated by uid.
            if(MiscUtils.isNullOrEmpty(activity.uid)) {
                //create new
                App.mainHandler.post(new CreateDocumentTask(this));
            } else {
                //update existing
                App.mainHandler.post(new UpdateDocumentTask(this));
            }

            // Posted after the write task to the same handler, so it runs only once the insert or
            // update has finished.
            App.mainHandler.post(new ShowSavedStateTask(this));

        }

        /**
         * Inserts the row under generatedDocUid. That is the same name saveDocument used for the
         * attachment folder, which lets a later load find the files.
         */
        private class CreateDocumentTask implements Runnable {

            final SaveDocumentTask task;

            CreateDocumentTask(SaveDocumentTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.activity.documentDao.insert(activity.generatedDocUid,
                        activity.autoUid,
                        task.userId,
                        activity.type,
                        task.title,
                        task.seria,
                        task.docNumber,
                        task.firstName,
                        task.lastName,
                        task.middleName,
                        task.dateExpiry,
                        task.note,
                        0);
            }
        }

        /**
         * Rewrites every field of the existing row. The last argument, activity.uid, selects the
         * row.
         */
        private class UpdateDocumentTask implements Runnable {

            final SaveDocumentTask task;

            UpdateDocumentTask(SaveDocumentTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.activity.documentDao.updateDoc(
                        activity.autoUid,
                        task.userId,
                        activity.type,
                        task.title,
                        task.seria,
                        task.docNumber,
                        task.firstName,
                        task.lastName,
                        task.middleName,
                        task.dateExpiry,
                        task.note,
                        0,
                        activity.uid);
            }
        }

        /**
         * Hides the form, shows the check-mark container and checks the box. The listener set in
         * initViews finishes the activity when the box's animation ends.
         */
        private class ShowSavedStateTask implements Runnable {

            final SaveDocumentTask task;

            ShowSavedStateTask(SaveDocumentTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.activity.contentView.setVisibility(View.GONE);

                task.activity.circleCheckBoxContainer.setVisibility(View.VISIBLE);
                task.activity.circleCheckBox.setChecked(true);
            }
        }
    }

}
