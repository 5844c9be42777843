/*
 * Records one fuel purchase for a vehicle: it creates a new expense or edits one chosen by the
 * "EXTRA_ID" extra, and it manages the photo attachments that go with it. onCreate binds the
 * views, then loads the record, station, fuel type and stored attachments on App.dbQueue and posts
 * the field values and unit labels to App.mainHandler. The total, volume and price-per-liter
 * fields recompute one another through text watchers, with activeField deciding which value is
 * derived. Saving queues SaveTask, which writes the expense and any newly added attachments and
 * requests a sync. It then shows the check-box animation, whose end finishes the activity.
 */
package com.evritro.ui.activity.expenses.form;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.list.CursorLoaderAdapter;
import camera.CameraIntentFactory;
import camera.PickerCallback;
import camera.PickerProvider;
import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpenseAttachDao;
import app.db.ExpensesTable;
import app.db.PetrolStationDao;
import app.db.PetrolTypeDao;
import dialog.DatePickerHelper;
import dialog.DialogBuilder;
import app.attachments.AttachmentDownloader;
import com.bumptech.glide.Glide;
import media.Attachment;
import model.Auto;
import model.Currency;
import model.ExpenseRecord;
import model.PetrolStation;
import model.PetrolType;
import picker.ImagePicker;
import app.network.SyncManager;
import app.util.FileNameUtil;
import app.util.MiscUtils;
import app.util.PermissionHelper;
import app.util.PhotoUploader;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.ErrorIndicator;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as the click listener for the close button, the save button and each field container
 * in bindViews; onClick branches on the view id.
 */
public class PetrolActivity extends BaseActivity implements View.OnClickListener {
    private CircleCheckBox circleCheckBox;
    private FrameLayout circleCheckBoxContainer;
    private ExpensesTable expenseRepository;
    private AutoDao autoRepository;
    private PetrolStationDao stationRepository;
    private PetrolTypeDao markRepository;
    private ExpenseAttachDao attachmentRepository;
    private Auto selectedVehicle;
    private String uid;
    /**
     * Set while one text watcher writes into another field. That write fires the other field's
     * watcher, which sees the flag and returns, so the fields do not keep rewriting each other.
     */
    private boolean updatingFields = false;
    /**
     * Last total parsed from priceValue; watchers use it as the fixed operand when activeField is
     * "total".
     */
    private double totalCost = 0;
    /**
     * Chosen date in epoch millis; 0 means not yet set. It is shown with dateFormat and stored
     * with MiscUtils.dateTimeFormat.
     */
    private long dateMillis;
    /**
     * Formats only the displayed date. The pattern has no explicit locale, so day and month names
     * follow the device's default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMMM yyyy");
    private PetrolType petrolType;
    /**
     * Last volume parsed from volumeValue; used as the fixed operand when activeField is "amount".
     */
    private double volume = 0;

    // Field the user edited last; decides which of the other values is recomputed
    private String activeField = "total";
    /**
     * Toggled by the full_bak_indicator click and stored as 1 or 0 in the fulltank column.
     */
    private boolean fullBak;
    /**
     * Last price per unit of volume parsed from pricePerLiterValue; used as the fixed operand when
     * activeField is "price".
     */
    private double pricePerLiter = 0;

    private LinearLayout priceContainer;
    private EditText priceValue;

    private TextView attachCount;
    private LinearLayout contentLayout;
    private ImageView closeButton;
    private TextView fullBakIndicator;
    private TextView dateValue;

    private TextView volumeLabel;
    private EditText volumeValue;
    private TextView priceLabel;
    private TextView pricePerLiterLabel;
    private TextView mileageLabel;
    private EditText mileageValue;
    private EditText pricePerLiterValue;
    private EditText noteValue;

    private LinearLayout dateContainer;
    private LinearLayout petrolContainer;
    private LinearLayout pricePerLiterContainer;
    private LinearLayout mileageContainer;
    private LinearLayout petrolMarkContainer;
    private TextView petrolMarkValue;
    private PetrolStation selectedStation;

    private LinearLayout volumeContainer;
    private LinearLayout noteContainer;
    private TextView petrolValue;
    private TextView attachTitle;
    /**
     * Attachments currently on the form, both stored and newly picked. It is saved under "images"
     * in onSaveInstanceState and restored in onCreate.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Attachments that were already stored for this expense when it was loaded. SaveTask compares
     * against this list to find the new ones.
     */
    private ArrayList<Attachment> initialAttachments = new ArrayList<>();
    /**
     * Null until showAttachmentsDialog runs. addAttachments and renderAttachments can be called
     * before that, so they check for null.
     */
    private ViewGroup attachmentsContainer;

    /**
     * Created lazily by getImagePicker. It is kept so the camera result can be handled by the same
     * instance that built the camera intent.
     */
    private PickerProvider imagePicker;
    /**
     * Merges picked images into attachments, skipping any whose path equals one already listed. It
     * then refreshes the count badge, the dialog thumbnails and the dialog title. Null or empty
     * input only refreshes the title.
     */
    private void addAttachments(ArrayList<Attachment> images) {
        if (images == null || images.isEmpty()) {
            updateAttachmentTitle();
            return;
        }
        for (Attachment img : images) {
            boolean found = false;
            for(Attachment img2 : attachments){
                // An image with a null path, or compared against an entry with a null path, never
                // counts as a duplicate, so it is always added.
                if (img.getPath() != null && img2.getPath() != null)
                {
                    if (img.getPath().equals(img2.getPath())){
                        found = true;
                    }
                }
            }
            if (!found) {
                attachments.add(img);
            }
        }

        // The badge shows the full list size, stored files included. For example, two stored plus
        // one new shows 3.
        attachCount.setText(String.valueOf(attachments.size()));
        renderAttachments();
        updateAttachmentTitle();
    }

    /**
     * Rebuilds the dialog's thumbnail row from attachments. It does nothing before the dialog
     * exists.
     */
    private void renderAttachments() {
                if (attachmentsContainer == null) {
            return;
        }
        // An empty list returns before removeAllViews, so any thumbnails already shown are left in
        // place. The delete-all handler clears the container itself.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // Views are rebuilt from scratch on every call, so repeated calls do not stack duplicates.
        attachmentsContainer.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            Attachment img = attachments.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.doc_attachment, attachmentsContainer, false);
            ImageView imageView = view.findViewById(R.id.image_view);
            attachmentsContainer.addView(view);

            final String path = img.getPath();

            // The list index is stored as the tag; the click handler reads it back to open the
            // viewer at that image.
            view.setTag(i);

            File file = new File(path);
            // Stored attachments that have no local copy get a placeholder icon instead of a Glide
            // thumbnail.
            if (file.exists()) {
                Glide.with(this).load(path).centerCrop().into(imageView);
                imageView.setBackground(null);
            } else {
                imageView.setImageResource(R.drawable.ic_i30_find);
                imageView.setBackgroundResource(R.drawable.cyan2_round_button_style);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    // The viewer is built over the whole attachments list, so the user can swipe
                    // between all of them from the tapped position.
                    ImageViewer.Builder<Attachment> picView = new ImageViewer.Builder<>(PetrolActivity.this, attachments);
                    picView.setFormatter(new ImageViewer.Formatter<Attachment>() {
                        @Override
                        public String format(Attachment data) {
                            File file = new File(data.getPath());
                            // Local files open through a file URI. Missing files are resolved to a
                            // remote URL by file name through AttachmentDownloader.
                            if (file.exists()) {
                                return FileNameUtil.getUri(data.getPath()).toString();
                            } else {
                                return AttachmentDownloader.getUrl(FileNameUtil.getFileName(data.getPath()));
                            }
                        }
                    }).setStartPosition(index).show();
                }
            });
        }
    }

    /**
     * Request code 3000 routes the result to the camera branch of onActivityResult.
     */
    private void launchImagePicker() {
        Intent intent = getImagePicker().getCameraIntent(this);
        startActivityForResult(intent, 3000);
    }

    /**
     * Returns the same CameraIntentFactory on every call, so handleResult runs on the instance
     * that made the intent.
     */
    private CameraIntentFactory getImagePicker() {
        if (this.imagePicker == null) {
            this.imagePicker = new CameraIntentFactory();
        }
        return (CameraIntentFactory) this.imagePicker;
    }

    /**
     * Opens the attachments dialog. It points attachTitle and attachmentsContainer at the dialog's
     * views so later picker results update this dialog.
     */
    private void showAttachmentsDialog() {
        final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_attachments);
        View view = dialog.getContentView();

        attachTitle = view.findViewById(R.id.title_textView);
        attachmentsContainer = view.findViewById(R.id.attachments_container);
        updateAttachmentTitle();
        renderAttachments();

        Button gallery = view.findViewById(R.id.addGallery);
        Button camera = view.findViewById(R.id.addCamera);
        Button delete = view.findViewById(R.id.removeAllFiles);
        Button cancel = view.findViewById(R.id.cancel);

        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi-select gallery picker preselected with the current attachments; its result
                // arrives with request code 2000.
                ImagePicker.with(PetrolActivity.this)
                        .setFolderMode(true)
                        .setShowAll()
                        .setFolderTitle("Folder")
                        .setMultiple(true)
                        .setShowCamera(false)
                        .setCameraTitle("Camera")
                        .setSelectedImages(attachments)
                        .start(2000);

        }});
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] cameraPermission = new String[]{Manifest.permission.CAMERA};
                // Without camera permission this only requests it under code 3000;
                // onRequestPermissionsResult launches the camera once that is granted.
                if (ContextCompat.checkSelfPermission(PetrolActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(PetrolActivity.this, cameraPermission, 3000);
                else
                    launchImagePicker();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Deletes the local copy of every attachment stored for this expense, found
                // through each row's uid. Nothing happens if the query returns null.
                Cursor files = attachmentRepository.selectByExpenseId(uid);
                if (files != null) {
                    files.moveToFirst();
                    while (!files.isAfterLast()) {
                        String fileUid = files.getString(files.getColumnIndex("uid"));
                        String name = AttachmentDownloader.fileNameFor(fileUid);

                        File fileToDel = new File(AttachmentDownloader.getAttachmentsDir(), name);
                        fileToDel.delete();
                        files.moveToNext();
                    }
                    files.close();
                }

                if (attachments != null) {
                    attachments.clear();
                }

                // "+" replaces the count once the list is empty.
                attachCount.setText("+");
                attachmentsContainer.removeAllViews();

                // The attachment rows are changed in a later main-thread task, after the files are
                // gone and the list is cleared.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When logged in, rows get sync value 2 instead of being deleted; when
                        // logged out, they are deleted outright.
                        if (SyncManager.isLoggedIn())
                            attachmentRepository.updateSyncByExpenseId(2, uid);
                        else {
                            attachmentRepository.deleteByExpenseId(uid);
                        }
                    }
                });

                ViewUtils.showToastById(App.getInstance(), R.string.attach_filesDeleted);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the attachment count in the dialog title, treating a null list as 0. It does nothing
     * while no dialog has been opened.
     */
    private void updateAttachmentTitle() {
        if (attachTitle != null) {
            int count = (attachments == null) ? 0 : attachments.size();
            attachTitle.setText(getString(R.string.attach_files) + " (" + count + ")");
        }
    }

    /**
     * Code 2000 is the gallery picker and 3000 the camera; any other code only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2000) {
                if (resultCode == RESULT_OK && data != null) {
                    addAttachments(ImagePicker.getSelectedImages(data));
                    // A successful gallery result returns here, so super.onActivityResult is
                    // skipped for that case only.
                    return;
                }
        }
        else if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                // The camera factory turns the returned intent into Attachment objects and hands
                // them to the callback.
                getImagePicker().handleResult(this, data, new PickerCallback() {
                    @Override
                    public void onImagesPicked(List<Attachment> images) {
                        // The callback receives a List but addAttachments takes an ArrayList, so
                        // the cast depends on the picker supplying an ArrayList.
                        addAttachments((ArrayList<Attachment>) images);
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the top drawable changes: filled drop when fullBak is set, plain drop when it is not.
     */
    private void updateFullBakIcon() {
        int drawable = fullBak ? R.drawable.ic_i32_drop_full : R.drawable.ic_i32_drop;
        fullBakIndicator.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
    }

    private TextView saveButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            ViewUtils.hideKeyboard(this);
            finish();
        }
        else if (v.getId() == R.id.date_container) {
            ViewUtils.hideKeyboard(this);
            // The picker opens on the stored date, or on today when dateMillis is still 0.
            Calendar calender = Calendar.getInstance();
            if (dateMillis > 0) {
                calender.setTimeInMillis(dateMillis);
            }
            DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // A fresh Calendar keeps the current time of day, so the saved value carries
                    // the chosen date with the time the user confirmed it.
                    Calendar calender = Calendar.getInstance();
                    calender.set(Calendar.YEAR, year);
                    calender.set(Calendar.MONTH, month);
                    calender.set(Calendar.DAY_OF_MONTH, day);
                    dateValue.setText(dateFormat.format(calender.getTimeInMillis()));
                    dateMillis = calender.getTimeInMillis();
                }
            };

            DatePickerHelper.showDatePicker(this, R.style.Green_Dialog_Theme, calender, d);

        }
        else if (v.getId() == R.id.save) {
            Log.d("PetrolActivity", "Saving petrol");
            ((ErrorIndicator) priceContainer).setError(false);
            // The total must be non-empty and a fuel type chosen. The checks run in that order,
            // and only the first failure is flagged.
            if (priceValue.getText().length() == 0) {
                ((ErrorIndicator) priceContainer).setError(true);
                return;
            }            else if (petrolType == null) {
                Log.d("PetrolActivity", "petrolType == null");
                ((ErrorIndicator) petrolMarkContainer).setError(true);
                return;
            }

            // Values are parsed from the field text at click time, not taken from the watcher
            // fields, so the save reflects exactly what is displayed.
            int mileageDigits = MiscUtils.parseInt(mileageValue.getText().toString());
            double totalDigits = MiscUtils.parseDouble(priceValue.getText().toString());
            double priceDigits = MiscUtils.parseDouble(pricePerLiterValue.getText().toString());
            double volumeDigits = MiscUtils.parseDouble(volumeValue.getText().toString());
            String noteText = noteValue.getText().toString();

            // The database work runs on App.dbQueue; SaveTask posts the UI changes back to the
            // main thread.
            App.dbQueue.execute(new SaveTask(totalDigits, priceDigits, volumeDigits, mileageDigits, noteText));


        }
        else if (v.getId() == R.id.petrol_container) {

            petrolValue.requestFocus();
            // The station popup starts with no cursor; refresh below loads every station.
            final PetrolStationPopup stationPopup = new PetrolStationPopup(null);
            popupWindow = ActivityUtils.showAdapterPopup(this, v, stationPopup);

            stationPopup.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
                @Override
                public void onItemClick(int position) {
                    popupWindow.dismiss();
                    Cursor item = stationPopup.getCursorAt(position);
                    String name = item.getString(item.getColumnIndex("name"));
                    petrolValue.setText(name);
                    // The full station is loaded by the row's id; the text field shows only its
                    // name.
                    selectedStation = stationRepository.selectById(item.getLong(item.getColumnIndex("id")));
                }
            });
            stationPopup.refresh();

        }
        else if (v.getId() == R.id.price_container) {
            priceValue.requestFocus();
        }
        else if (v.getId() == R.id.mileage_container) {
            mileageValue.requestFocus();
        }
        else if (v.getId() == R.id.volume_container) {
            volumeValue.requestFocus();
        }
            else if (v.getId() == R.id.price_per_liter_container) {
                pricePerLiterValue.requestFocus();
            }
            else if (v.getId() == R.id.note_container) {
                noteValue.requestFocus();
            }
            else if (v.getId() == R.id.petrol_mark_container) {

            Log.d("PetrolActivity", "petrol_mark_container clicked");

            // The fuel-type popup is filled by refresh with the types for the app language.
            final PetrolMarkPopup popupAdapterMark = new PetrolMarkPopup(null);
            popupWindow = ActivityUtils.showAdapterPopup(this, v, popupAdapterMark);
            popupAdapterMark.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
                @Override
                public void onItemClick(int position) {
                    popupWindow.dismiss();

                    Cursor item = popupAdapterMark.getCursorAt(position);

                    String name = item.getString(item.getColumnIndex("name"));
                    petrolMarkValue.setText(name);

                    String uid = item.getString(item.getColumnIndex("uid"));
                    // The selected fuel type is loaded by uid; its id is what SaveTask stores as
                    // the subtype.
                    petrolType = markRepository.selectByUid(uid);
                    Log.d("PetrolActivity", "petrolMarkValue name = " + name + "; item = " + petrolType.name);

                }
            });

            popupAdapterMark.refresh();
        }
            else if (v.getId() == R.id.full_bak_indicator) {
                // Each tap flips the flag and redraws the icon; the value is read only when
                // saving.
                fullBak = ! fullBak;
                updateFullBakIcon();
            }
            else if (v.getId() == R.id.attachment_icon_container) {
            ((ErrorIndicator) findViewById(R.id.attachment_icon_container)).setError(false);
            // Attachments are offered only when the "IS_PRO_VERSION" setting is true; otherwise a
            // pro dialog is shown and nothing else happens.
            if (!App.getSettings().getBoolean("IS_PRO_VERSION")) {
                ActivityUtils.showProDialog(this, getString(R.string.fullVer_needProFiles),
                        R.drawable.green_round_button_style, R.drawable.green_round2_button_style);
                return;
            }
            // Storage permission is requested under code 7. The dialog opens directly only when
            // the permission is already held.
            if (!permissionHelper.hasPermissions()) {
                Log.i(getClass().getSimpleName(), "Some needed permissions are missing. Requesting them.");
                permissionHelper.requestPermissions(7);
            } else {
                showAttachmentsDialog();
            }
        }
    }

    private PermissionHelper permissionHelper;
    /**
     * Launches the form; a null or empty uid opens it for a new record, otherwise the expense with
     * that uid is loaded.
     */
    public static void start(Activity activity, String uid) {
        Intent intent = new Intent(activity, PetrolActivity.class);
        intent.putExtra("EXTRA_ID", uid);
        activity.startActivity(intent);
    }

    /**
     * Popup listing every row of PetrolStationDao, loaded by refresh.
     */
    private static class PetrolStationPopup extends CursorLoaderAdapter<PetrolStationPopup.ViewHolder> {
        /**
         * Each popup holds its own DAO, so refresh can query without reaching into the activity.
         */
        private PetrolStationDao stationSource = new PetrolStationDao();

        PetrolStationPopup(Cursor c) {
            super(c);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            ((ViewHolder) holder).label.setText(name);
        }

        @Override
        public ViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_popup_card_item, parent, false);
            return new ViewHolder(view);
        }

        public void refresh() {
            // swapCursor hands the cursor of all stations to the adapter.
            swapCursor(stationSource.selectAll());
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            ViewHolder(View v) {
                super(v);
                label = itemView.findViewById(R.id.tv_text);
            }
        }
    }

    /**
     * Popup listing petrol types for the app language, loaded by refresh.
     */
    private static class PetrolMarkPopup extends CursorLoaderAdapter<PetrolMarkPopup.ViewHolder> {

        private PetrolTypeDao markSource = new PetrolTypeDao();

        PetrolMarkPopup(Cursor c) {
            super(c);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            Log.e("petrol=", name);
            ((ViewHolder) holder).label.setText(name);
        }

        @Override
        public ViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_popup_card_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * refresh loads fuel types for the language in R.string.lang. A value of one character or fewer
         * falls back to "ru".
         */
        public void refresh() {
            String lang = App.resources.getString(R.string.lang).length() > 1 ?
                    App.resources.getString(R.string.lang) : "ru";
            swapCursor(markSource.selectByLang(lang));
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            ViewHolder(View v) {
                super(v);
                label = itemView.findViewById(R.id.tv_text);
            }
        }

        }

    /**
     * Sets up views and DAOs on the main thread, then loads data on App.dbQueue. Any view update
     * from that load is posted back through App.mainHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_petrol);

        expenseRepository = new ExpensesTable();
        stationRepository = new PetrolStationDao();
        markRepository = new PetrolTypeDao();
        autoRepository = new AutoDao();
        attachmentRepository = new ExpenseAttachDao();

        bindViews();
        uid = getIntent().getStringExtra("EXTRA_ID");
        Log.d("PetrolActivity", "uid=" +uid);
        // Runs off the main thread, so field and view changes inside are posted to
        // App.mainHandler. The member fields are filled here directly.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                // An existing record fills the form from the database; otherwise the else branch
                // sets defaults for a new one.
                if (!MiscUtils.isNullOrEmpty(uid)) {
                    final ExpenseRecord item = expenseRepository.selectById(uid);

                    try {

                        // A missing or unparseable date leaves dateMillis at 0; the exceptions are
                        // printed and loading carries on.
                        String date = item.date;
                        if (date != null) {
                            dateMillis = MiscUtils.dateTimeFormat.parse(date).getTime();
                        }
                    } catch (ParseException ignored) {
                        ignored.printStackTrace();
                    } catch (NullPointerException ignored) {
                        ignored.printStackTrace();
                    }

                    selectedStation = stationRepository.selectById(item.stationId);
                    fullBak = (item.fulltank != 0);
                    // subtype is first tried as a numeric id; if no type matches, it is retried as
                    // a uid.
                    petrolType = markRepository.selectById(MiscUtils.parseLong(item.subtype));

                    if (petrolType == null) {
                        petrolType = markRepository.selectByUid(item.subtype);
                    }
                    selectedVehicle = autoRepository.selectByUid(item.autoId);
                    Log.d("PetrolActivity", "item id = " + item.id + "; item.subtype = " + item.subtype
                            + "; probeg = " + item.probeg);
                    if (petrolType != null) {
                        Log.d("PetrolActivity", "petrolType = " + petrolType.name + "; petrolType uid = " + petrolType.uid);
                    }

                        // Builds an Attachment for each stored row. The path is the file's
                        // location in the attachments directory, named by fileNameFor of the row
                        // uid.
                        Cursor files = attachmentRepository.selectByExpenseId(item.uid);

                        if (files != null) {
                            files.moveToFirst();
                            while (!files.isAfterLast()) {
                                String name = files.getString(files.getColumnIndex("title"));
                                String uid = files.getString(files.getColumnIndex("uid"));

                                Attachment img = new Attachment(0,
                                        name,
                                        new File(AttachmentDownloader.getAttachmentsDir(), AttachmentDownloader.fileNameFor(uid)).getAbsolutePath(),
                                        false);

                                // Each stored file goes into both lists, into attachments only if
                                // a list restored after a rotation lacks it. SaveTask treats
                                // anything in attachments that is not in initialAttachments as new
                                // and inserts only those.
                                if (!attachments.contains(img)) attachments.add(img);
                                initialAttachments.add(img);
                                files.moveToNext();
                            }
                            files.close();
                        }

                    // The UI part of the load. The text fields get the stored values, which in
                    // turn fire the text watchers.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            priceValue.setText(String.valueOf(item.total));
                            mileageValue.setText(String.valueOf(item.probeg));
                            pricePerLiterValue.setText(String.valueOf(item.price));
                            volumeValue.setText(String.valueOf(item.amount));
                            noteValue.setText(item.comment);
                            if (selectedStation != null) {
                                petrolValue.setText(selectedStation.name);
                            }
                            if (petrolType != null) {
                                petrolMarkValue.setText(petrolType.name);
                            }
                            updateFullBakIcon();
                            // The badge shows attachNum only when it is above 0; otherwise it
                            // keeps its layout default.
                            if (MiscUtils.unboxLong(item.attachNum) > 0) {
                                attachCount.setText(String.valueOf(item.attachNum));
                            }

                            // The delete button appears only for an existing record.
                            findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final DialogBuilder dialog = new DialogBuilder(PetrolActivity.this, R.layout.dialog_del_note);
                                    View view = dialog.getContentView();
                                    Button del = view.findViewById(R.id.yes);
                                    Button cancel = view.findViewById(R.id.cancel);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    del.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // When logged in, the expense is marked with sync
                                            // value 2 instead of being deleted; when logged out,
                                            // it is deleted.
                                            App.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {if (SyncManager.isLoggedIn())
                                                    expenseRepository.updateSync(2, uid);
                                                else {
                                                    expenseRepository.deleteExpense(uid);
                                                }
                                                // The sync request follows the write; finish runs
                                                // right after the post is queued.
                                                SyncManager.syncTable(0, "expenses", false, null);
                                                }
                                            });

                                            ViewUtils.showToastById(App.getInstance(), R.string.add_recordDeleted);
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    });
                }
                else {
                    // A new record uses the current vehicle and the current time.
                    selectedVehicle = AppDatabase.getInstance().getCurrentAuto();
                    dateMillis = Calendar.getInstance().getTimeInMillis();
                }

                // Read on the database thread and captured for the main-thread labels below.
                final Currency currency = AppDatabase.getInstance().getCurrentCurrency();
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null currency drops the suffix. With a disp of "USD", the total label
                        // becomes the all_sum text followed by ", USD".
                        String currencySymbol = (currency != null) ? ", " + currency.disp : "";
                        mileageLabel.setText(getString(R.string.all_mileage) + ", " + AppDatabase.getDistanceUnit(selectedVehicle));
                        priceLabel.setText(getString(R.string.all_sum) + currencySymbol);
                        volumeLabel.setText(getString(R.string.petrol_amount) + ", " + AppDatabase.getVolumeUnit(selectedVehicle));
                        // The unit and currency are passed as one argument to the petrol_pricePer
                        // format string, for example the volume unit followed by ", USD".
                        pricePerLiterLabel.setText(String.format(getString(R.string.petrol_pricePer), AppDatabase.getVolumeUnit(selectedVehicle) + currencySymbol));
                        dateValue.setText(dateFormat.format(dateMillis));

                        // A new record is preset with the fuel type of the vehicle's last petrol
                        // expense, found the same way as in the edit path: first by id, then by
                        // uid.
                        if (uid == null) {
                            ExpenseRecord item = expenseRepository.selectLastExpensePetrol(selectedVehicle.uid);
                            if (item != null) {
                                PetrolType result = markRepository.selectById(MiscUtils.parseLong(item.subtype));
                                if (result == null) {
                                    result = markRepository.selectByUid(item.subtype);
                                }
                                petrolType = result;
                                if (result != null) {
                                    petrolMarkValue.setText(result.name);
                                }
                            }
                        }
                        // A new record starts with the vehicle's current mileage from probegCur.
                        if (uid == null) {
                            mileageValue.setText(MiscUtils.intToString(selectedVehicle.probegCur));
                        }
                    }
                });
            }
        });

        ((ErrorIndicator) priceContainer).setError(false);
        // The total field is focused with the keyboard up when the form opens.
        priceValue.requestFocus();
        ViewUtils.showKeyboard(priceValue);

        // Storage permission under code 7 is what the attachment icon checks before opening the
        // dialog.
        permissionHelper = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new PhotoUploader(this, permissionHelper, 7);

        // A restored list replaces the attachments field. The database load above is only queued
        // at this point.
        if (savedInstanceState != null) {
            attachments = savedInstanceState.getParcelableArrayList("images");
        }
    }

    /**
     * verifyPermissions runs for every request code. The camera code 3000 also launches the camera
     * when its first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(getClass().getSimpleName(), "onRequestPermissionsResult");

        if (permissionHelper.verifyPermissions(permissions, grantResults)) {
            showAttachmentsDialog();
        } else {
            Toast.makeText(this, "Please grant permissions to be able to select files", Toast.LENGTH_SHORT).show();
        }

        if (requestCode == 3000) {
            // A grant result of 0 is PackageManager.PERMISSION_GRANTED. An empty array means the
            // request was cancelled, so nothing is launched.
            if (grantResults.length == 0 || grantResults[0] != 0) {
                return;
            }
            launchImagePicker();
        }
    }

    /**
     * Focus is cleared from each numeric field and the note on every resume. A field that held
     * focus then runs its focus listener, which updates activeField and the value stored for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        priceValue.clearFocus();
        mileageValue.clearFocus();
        volumeValue.clearFocus();
        pricePerLiterValue.clearFocus();
        noteValue.clearFocus();
    }

    /**
     * Saves the attachment list so picks made before a configuration change survive; onCreate
     * reads it back from "images".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (attachments != null) {
            outState.putParcelableArrayList("images", attachments);
        }
    }

    /**
     * Looks up the views, registers this activity as their click listener, and attaches the focus
     * listeners and text watchers that link total, volume and price per unit.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        circleCheckBoxContainer = findViewById(R.id.circle_check_box_container);

        circleCheckBox = findViewById(R.id.circle_check_box);

        final TextView dateLabel = findViewById(R.id.date);
        dateValue = findViewById(R.id.date_value);
        dateContainer = findViewById(R.id.date_container);
        dateContainer.setOnClickListener(this);

        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        final TextView petrolLabel = findViewById(R.id.petrol);
        petrolValue = findViewById(R.id.petrol_value);

        petrolContainer = findViewById(R.id.petrol_container);
        petrolContainer.setOnClickListener(this);

        attachCount = findViewById(R.id.attach_count);

        findViewById(R.id.attachment_icon_container).setOnClickListener(this);

        priceLabel = findViewById(R.id.price);
        priceValue = findViewById(R.id.price_value);

        priceContainer = findViewById(R.id.price_container);
        priceContainer.setOnClickListener(this);

        mileageLabel = findViewById(R.id.mileage);
        mileageValue = findViewById(R.id.mileage_value);
        mileageContainer = findViewById(R.id.mileage_container);
        mileageContainer.setOnClickListener(this);

        final TextView petrolMarkLabel = findViewById(R.id.petrol_mark);
        petrolMarkValue = findViewById(R.id.petrol_mark_value);

        petrolMarkContainer = findViewById(R.id.petrol_mark_container);
        petrolMarkContainer.setOnClickListener(this);

        volumeValue = findViewById(R.id.volume_value);
        volumeContainer = findViewById(R.id.volume_container);
        volumeLabel = findViewById(R.id.volume);
        volumeContainer.setOnClickListener(this);

        pricePerLiterLabel = findViewById(R.id.price_per_liter);
        pricePerLiterValue = findViewById(R.id.price_per_liter_value);
        pricePerLiterContainer = findViewById(R.id.price_per_liter_container);
        pricePerLiterContainer.setOnClickListener(this);

        final TextView noteLabel = findViewById(R.id.note);
        noteValue = findViewById(R.id.note_value);
        noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);

        contentLayout = findViewById(R.id.content);

        fullBakIndicator = findViewById(R.id.full_bak_indicator);
        fullBakIndicator.setOnClickListener(this);

        // SaveTask checks this box when saving finishes; finish runs when its animation ends.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });

        // On losing focus, each of the three fields records itself in activeField and stores its
        // parsed value. Gaining focus only logs.
        pricePerLiterValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("petrol", "price");
                    return;
                }
                // After the price per unit is left, edits to volume or total recompute the other
                // one from this price.
                activeField = "price";
                pricePerLiter = MiscUtils.parseDouble(pricePerLiterValue.getText().toString());
            }
        });

        volumeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("petrol", "litres");
                    return;
                }
                // After volume is left, edits to price per unit or total recompute the other one
                // from this volume.
                activeField = "amount";
                volume = MiscUtils.parseDouble(volumeValue.getText().toString());
            }
        });

        priceValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("petrol", "total");
                    return;
                }
                // After the total is left, edits to volume or price per unit recompute the other
                // one from this total.
                activeField = "total";
                totalCost = MiscUtils.parseDouble(priceValue.getText().toString());
            }
        });

        // Typing a volume recomputes one other field. With activeField "total" and totalCost 60, a
        // volume of 40 sets the unit price to formatDecimal(1.5); with activeField "price" and
        // unit price 2, a volume of 40 sets the total to formatDecimal(80).
        volumeValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field triggers no recompute, so clearing the field leaves the others as
                // they are.
                if (s.length() == 0) {
                    return;
                }
                if (updatingFields) {
                    return;
                }
                updatingFields = true;
                volume = MiscUtils.parseDouble(volumeValue.getText().toString());
                if (activeField.equals("total")) {
                    // A volume of 0 makes this double division give Infinity, or NaN when
                    // totalCost is also 0; that value is what formatDecimal receives.
                    pricePerLiterValue.setText(MiscUtils.formatDecimal(totalCost / volume));
                }
                else if (activeField.equals("price")) {
                    priceValue.setText(MiscUtils.formatDecimal(volume * pricePerLiter));
                }
                updatingFields = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Typing a unit price recomputes one other field. With activeField "total" and totalCost
        // 60, a price of 1.5 sets the volume to formatDecimal(40); with activeField "amount" and
        // volume 40, it sets the total to formatDecimal(60).
        pricePerLiterValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    return;
                }
                if (updatingFields) {
                    return;
                }
                updatingFields = true;
                pricePerLiter = MiscUtils.parseDouble(pricePerLiterValue.getText().toString());
                if (activeField.equals("total")) {
                    volumeValue.setText(MiscUtils.formatDecimal(totalCost / pricePerLiter));
                }
                else if (activeField.equals("amount")) {
                    priceValue.setText(MiscUtils.formatDecimal(volume * pricePerLiter));
                }
                updatingFields = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Typing a total recomputes one other field. With activeField "amount" and volume 20, a
        // total of 50 sets the unit price to formatDecimal(2.5); with activeField "price" and unit
        // price 2, it sets the volume to formatDecimal(25).
        priceValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    return;
                }
                if (updatingFields) {
                    return;
                }
                updatingFields = true;
                totalCost = MiscUtils.parseDouble(priceValue.getText().toString());
                if (activeField.equals("amount")) {
                    pricePerLiterValue.setText(MiscUtils.formatDecimal(totalCost / volume));
                }
                else if (activeField.equals("price")) {
                    volumeValue.setText(MiscUtils.formatDecimal(totalCost / pricePerLiter));
                }
                updatingFields = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Runs on App.dbQueue. It writes the expense, registers the new attachments, requests a sync
     * and posts the success animation, in that order of posting.
     */
    private class SaveTask implements Runnable {
        /**
         * These fields shadow the activity fields of the same names, so the insert and update
         * below use the values parsed at click time.
         */
        final double totalCost;
        final double pricePerLiter;
        final double volume;
        final int mileage;
        final String note;

        SaveTask(double totalCost, double pricePerLiter, double volume, int mileage, String note) {
            this.totalCost = totalCost;
            this.pricePerLiter = pricePerLiter;
            this.volume = volume;
            this.mileage = mileage;
            this.note = note;
        }

        @Override
        public void run() {
            // No uid means a new record: a random uid is created, and the expense is inserted here
            // on the queue thread.
            if (MiscUtils.isNullOrEmpty(uid)) {
                final String newUid = MiscUtils.randomString();

                // Storing the new uid links the attachment rows below to this expense, and a later
                // save in the same activity takes the update branch.
                uid = newUid;

                // The attachment count written is the whole attachments list size; a null list
                // writes 0.
                AppDatabase.runInTransaction(App.database, new Runnable() {
                    @Override
                    public void run() {
                        expenseRepository.insertExpense(
                                uid, App.getSettings().getLong("USER_ID"), selectedVehicle.uid, "petrol", String.valueOf(petrolType.id), null,
                                MiscUtils.dateTimeFormat.format(dateMillis),
                                totalCost, pricePerLiter, selectedVehicle.currency, volume, mileage, note,
                                selectedStation == null ? 0 : selectedStation.id,
                                fullBak ? 1 : 0, attachments == null ? 0L : attachments.size(), 0);

                    }
                });


                // A new record always passes its mileage to updateProbeg.
                AppDatabase.updateProbeg(selectedVehicle, mileage, false);
            } else {
                // Updates are posted to the main thread. An edit raises the vehicle's mileage only
                // when the entered value is above probegCur.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        expenseRepository.updateExpense(String.valueOf(petrolType.id), null,
                                MiscUtils.dateTimeFormat.format(dateMillis),
                                totalCost, pricePerLiter, selectedVehicle.currency, volume, mileage, note,
                                selectedStation == null ? 0 : selectedStation.id,
                                fullBak ? 1 : 0, attachments == null ? 0 : attachments.size(),
                                0, uid);

                        if (mileage > selectedVehicle.probegCur) {
                            AppDatabase.updateProbeg(selectedVehicle, mileage, false);
                        }
                    }
                });
            }
            // Only new attachments get rows and file copies. The list of new ones is built here on
            // the queue thread, before anything is posted.
            if (attachments != null && !attachments.isEmpty()) {
                final ArrayList<Attachment> newAttachments = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    Attachment img = attachments.get(i);
                    // Matching uses contains, which relies on Attachment's equality. Stored files
                    // were put in both lists in onCreate, so they are skipped.
                    if (!initialAttachments.contains(img)) {
                        newAttachments.add(img);
                    }
                }

                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < newAttachments.size(); i++) {
                        Attachment img = newAttachments.get(i);
                        final String path = img.getPath();

                        // Each new attachment gets a random id. The id names both the database row
                        // and the copied file, through fileNameFor.
                        final String id = MiscUtils.randomString();
                        attachmentRepository.insertExpenseAttach(
                                id, App.getSettings().getLong("USER_ID"), uid,
                                img.getName(), img.getName(), new File(path).length(),
                                MiscUtils.dateTimeFormat.format(dateMillis),
                                FileNameUtil.getChecksum(path),
                                0);
                        // Row insertion stays on the main thread; the file copy into the
                        // attachments directory is handed to App.backgroundExecutor.
                        App.backgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileNameUtil.copyFile(new File(path), AttachmentDownloader.getAttachmentsDir(), AttachmentDownloader.fileNameFor(id));
                            }
                        });

                    }
                        }
                });

                // When logged in, the same new attachments are also uploaded; the callback only
                // logs.
                if (SyncManager.isLoggedIn()) {
                    long user_id = App.getSettings().getLong("USER_ID");
                    PhotoUploader uploader = new PhotoUploader(App.getInstance(), null, -1);
                    uploader.uploadPhotos(newAttachments, false, true, String.valueOf(user_id),
                            new PhotoUploader.UploadCallback() {
                                @Override
                                public void onFinished(boolean success) {
                                    Log.d("PetrolActivity", "PhotosUploader; onSuccess for images:" + attachments.toString());
                                }
                            });
                }
            }

            // Sync is requested whether or not anything was attached, after the posted writes.
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyncManager.syncTable(0, "expenses", false, null);
                }
            });

            // Posted last, after the sync request. Checking the box starts the animation whose end
            // listener in bindViews finishes the activity.
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    contentLayout.setVisibility(View.GONE);
                    circleCheckBoxContainer.setVisibility(View.VISIBLE);
                    circleCheckBox.setChecked(true);
                }
            });
        }
    }


}
