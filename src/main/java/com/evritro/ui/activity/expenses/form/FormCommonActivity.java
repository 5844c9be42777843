/*
 * Lets the user create or edit one expense record for a vehicle, with a date, price, mileage,
 * note, photo attachments and, for some service subtypes, a list of selectable work or spare
 * items. onCreate finds the views and reads the launch extras. It then loads either the stored
 * expense or the current vehicle on App.dbQueue. Every view update and database write is posted to
 * App.mainHandler, so those steps run in posting order on the main thread. The fields attachments,
 * initialAttachments, selectedItems, expenseId, date and auto are shared by the loading task, the
 * click handlers and the save task. Saving inserts or updates the expense, records and copies new
 * attachments, updates the vehicle mileage and starts a sync, then shows a check animation whose
 * end closes the screen.
 */
package com.evritro.ui.activity.expenses.form;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpenseAttachDao;
import app.db.ExpensesTable;
import app.db.ServiceItems;
import app.db.SpareItems;
import app.db.UserItems;

import app.network.SyncManager;

import app.util.FileNameUtil;
import app.util.MiscUtils;
import app.util.PermissionHelper;
import app.util.PhotoUploader;
import app.util.ViewUtils;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.ErrorIndicator;
import com.evritro.ui.widget.FieldLinearLayout;
import com.stfalcon.frescoimageviewer.ImageViewer;

import app.attachments.AttachmentDownloader;

import model.Auto;
import model.ExpenseRecord;

import dialog.DatePickerHelper;
import dialog.DialogBuilder;


import com.bumptech.glide.Glide;

import picker.ImagePicker;

import camera.CameraIntentFactory;
import camera.PickerCallback;
import camera.PickerProvider;

import media.Attachment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FormCommonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only for the text shown on screen; storage uses MiscUtils.dateTimeFormat instead. Every
     * use here runs on the main thread, which matters because SimpleDateFormat is not thread-safe.
     * It uses the default locale, so the weekday and month names follow the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EE, dd MMMM yyyy");
    /**
     * Dialog theme passed to the date picker. applyTheme sets it only for known types, so for a
     * null or unknown type it stays 0.
     */
    public int themeRes;
    /**
     * The three database helpers are created in onCreate before the loading task is queued, and
     * both the queue thread and the main thread use them afterwards.
     */
    private AutoDao autoDb;
    private ExpenseAttachDao attachmentDb;
    private ExpensesTable expenseDb;
    public String title;
    public String subtitle;
    public int backgroundRes;
    /**
     * Starts as the launch extra and is replaced by the stored record's type when editing. It must
     * be non-null by the time addServiceOrSpareItems runs, because that method calls type.equals
     * directly.
     */
    public String type;
    /**
     * Compared as text against codes such as "1" to "7" or "99", and stored unchanged with the
     * expense.
     */
    public String subType;
    public boolean isService;
    /**
     * The attachments currently shown and saved. After a rotation, onCreate replaces it with the
     * list saved under "images". addAttachments uses the path to tell entries apart.
     */
    public ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Attachments already stored for the edited expense. On save, any entry in this list gets no
     * new database row and no file copy.
     */
    public ArrayList<Attachment> initialAttachments = new ArrayList<>();
    /**
     * Ids of the chosen work or spare items. They are saved joined by commas, so ["3", "7"]
     * becomes "3,7". When editing, onCreate replaces the list with the stored string split at the
     * commas.
     */
    public ArrayList<String> selectedItems = new ArrayList<>();
    public ImageView closeButton;
    public TextView dateValue;
    public LinearLayout noteContainer;
    public LinearLayout contentContainer;
    public FrameLayout checkBoxContainer;
    public LinearLayout priceContainer;
    public LinearLayout nameContainer;
    public TextView priceLabel;
    public LinearLayout rootContainer;
    public TextView mileageLabel;
    public TextView titleText;
    public EditText priceValue;
    public LinearLayout mileageContainer;
    public TextView nameValue;
    public TextView dialogTitle;
    public EditText mileageValue;
    public LinearLayout dateContainer;
    public EditText noteValue;
    /**
     * Stays null until showAttachmentsDialog runs for the first time, so buildAttachments does
     * nothing before then. After that it points at the most recently opened dialog's container.
     */
    public ViewGroup attachmentsContainer;
    /**
     * Set on the queue thread in onCreate and read on the main thread for the currency, the
     * distance unit, the current mileage and the save.
     */
    public Auto auto;
    /**
     * Shows the number of attachments, or "+" after all of them are deleted.
     */
    public TextView attachCount;
    /**
     * Null or empty when creating. The first save generates it and keeps it in this field, so a
     * second tap on save takes the update branch instead of inserting again.
     */
    public String expenseId;
    public PhotoUploader photosUploader;
    /**
     * Filled lazily by getGalleryPicker. It must hold a CameraIntentFactory or stay null, or the
     * cast there throws.
     */
    public PickerProvider galleryPicker;
    public CircleCheckBox circleCheckBox;
    public PermissionHelper permissionChecker;
    public TextView itemsContainerTitle;
    public LinearLayout itemsListContainer;
    public FieldLinearLayout itemsContainer;
    public TextView saveButton;
    /**
     * The expense date in epoch milliseconds. It is set to now for a new expense, parsed from the
     * record when editing, and replaced by the date picker. The same value is formatted once for
     * display and once for storage.
     */
    public long date;

    /**
     * Add multiple attachments to the list of attachments
     *
     * @param attachments the list of attachments
     */
    private void addAttachments(ArrayList<Attachment> attachments) {
        // A null or empty input skips the merge and the rebuild, but the dialog title is still
        // refreshed below. An incoming item is skipped when any current item has the same non-null
        // path, and items with a null path are always added. Items added earlier in the same call
        // count as current. For example, current [a.jpg] and incoming [a.jpg, b.jpg, b.jpg] give
        // [a.jpg, b.jpg], and the count reads "2".
        if (attachments != null && !attachments.isEmpty()) {
            boolean isExist;
            for (Attachment a1 : attachments) {
                isExist = false;
                for (Attachment a2 : this.attachments) {
                    if (a1.getPath() != null && a2.getPath() != null)
                        if (a1.getPath().equals(a2.getPath()))
                            isExist = true;
                }
                if (!isExist)
                    this.attachments.add(a1);
            }

            // The count label changes only when something was passed in.
            attachCount.setText(String.valueOf(this.attachments.size()));
            // Redraws the whole container. Before the dialog is first opened this call does
            // nothing.
            buildAttachments();
        }

        updateAttachmentsTitle();
    }

    /**
     * Adds one row for an item. uid is the row's key in selectedItems. deleteMode shows the delete
     * icon and is true only for the user-defined items added by addServiceOrSpareItems. isWork
     * chooses the wording of the delete confirmation.
     */
    private void addItemView(String uid, String title, int iconRes, boolean isWork, boolean deleteMode) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_service_or_spare, itemsListContainer, false);
        TextView titleView = (TextView) v.findViewById(R.id.text_textView);
        ImageView iconView = (ImageView) v.findViewById(R.id.img);
        ImageView deleteView = (ImageView) v.findViewById(R.id.delete_img);
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.tab_cyan));
        iconView.setImageResource(iconRes);
        iconView.setVisibility(View.INVISIBLE);
        deleteView.setVisibility(deleteMode ? View.VISIBLE : View.GONE);

        itemsListContainer.addView(v);

        // The row's starting look comes from selectedItems, so rebuilding the list keeps earlier
        // choices. A selected row shows its icon with white text, and an unselected row hides the
        // icon and uses cyan text.
        if (!selectedItems.contains(uid)) {
            iconView.setVisibility(View.INVISIBLE);
            titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.tab_cyan));
        } else {
            iconView.setVisibility(View.VISIBLE);
            titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.white_text));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the row's membership in selectedItems and its look.
                // ArrayList.remove(Object) removes only the first match, so if a stored list held
                // the same id twice, one tap drops one copy.
                if (!selectedItems.contains(uid)) {
                    iconView.setVisibility(View.VISIBLE);
                    titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.white_text));
                    selectedItems.add(uid);
                } else {
                    iconView.setVisibility(View.INVISIBLE);
                    titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.tab_cyan));
                    selectedItems.remove(uid);
                }
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before deleting a user-defined item. The dialog title
                // depends on isWork, and the message inserts the row's title.
                final DialogBuilder dialog = new DialogBuilder(FormCommonActivity.this, R.layout.dialog_del_note);
                View layout = dialog.getContentView();
                final ImageView dialogIcon = (ImageView) layout.findViewById(R.id.img);
                final TextView dialogTitle = (TextView) layout.findViewById(R.id.title_textView);
                final TextView dialogTextView = (TextView) layout.findViewById(R.id.text_textView);
                final Button yesButton = (Button) layout.findViewById(R.id.yes);
                final Button cancelButton = (Button) layout.findViewById(R.id.cancel);

                dialogTitle.setText(isWork ? R.string.expenseService_deleteWorkType : R.string.expenseService_deleteExpenseType);
                dialogTextView.setText(String.format(getString(R.string.expenseService_deleteConfirm), title));

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialogIcon.setBackgroundResource(R.drawable.orange_round_button_style);
                yesButton.setBackgroundResource(R.drawable.orange_round2_button_style);
                cancelButton.setBackgroundResource(R.drawable.orange_round2_button_style);
                yesButton.setText(R.string.all_delete);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The queue task only creates the UserItems helper, then posts the write
                        // and the list rebuild as two main-thread messages. Because handler posts
                        // run in order, the rebuild reads the table after the write.
                        App.dbQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                final UserItems userItems = new UserItems();
                                App.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When logged in, the row is flagged with sync 2, which
                                        // addServiceOrSpareItems hides. Otherwise the row is
                                        // deleted outright.
                                        if (SyncManager.isLoggedIn())
                                            userItems.updateSync(2, uid);
                                        else
                                            userItems.deleteUserItem(uid);
                                    }
                                });

                                App.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rebuilds the whole list from the tables, so the removed
                                        // row disappears.
                                        addServiceOrSpareItems();
                                        ViewUtils.showToastById(App.getInstance(), R.string.add_recordDeleted);
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Runs only when type is "service" and subType is "2" or "3" (work items from ServiceItems) or
     * "4" (spare items from SpareItems). Every other combination returns and leaves the container
     * hidden, as onCreate set it. The list is built in this order: built-in items, the user's own
     * items, then a final row for adding a new one.
     */
    private void addServiceOrSpareItems() {
        if (type.equals("service"))
            if (subType != null) {
                // For example, subType "3" makes isWork true, so the title reads as works done and
                // the rows come from ServiceItems plus the user's service types.
                boolean isWork = subType.equals("2")
                        || subType.equals("3");
                boolean isExpenseType = subType.equals("4");

                if (!isWork && !isExpenseType)
                    return;

                //экспандим поле с настройками
                itemsContainer.setVisibility(View.VISIBLE);
                // Clearing first lets the add and delete handlers call this method again without
                // duplicating rows.
                itemsListContainer.removeAllViews();
                itemsContainerTitle.setText(isWork ? R.string.expenseService_worksDone : R.string.expenseService_whatbought);

                Cursor c;
                long mId;
                String mUid, mIcon;

                if (isWork) {
                    // Built-in work items use their numeric id as the selection key. The label is
                    // the string resource named "service_items_" plus the row's uid, and the icon
                    // is the drawable named in the icon column.
                    c = new ServiceItems().selectAll();
                    Log.i(tag, String.format("addServiceOrSpareItems; items count = %s", c.getCount()));
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        mId = c.getLong(c.getColumnIndex("id"));
                        mUid = c.getString(c.getColumnIndex("uid"));
                        mIcon = c.getString(c.getColumnIndex("icon"));
                        Log.i(tag, String.format("addServiceOrSpareItems; mId = %s; mUid = %s; mIcon = %s", mId, mUid, mIcon));

                        addItemView(String.valueOf(mId),
                                ViewUtils.getStringByName(App.getInstance(),
                                        "service_items_" + mUid),
                                ViewUtils.getDrawableId(App.getInstance(), mIcon),
                                isWork, false);
                    }
                    // The cursor is closed once all rows are added, and the same is done for the
                    // other two cursors below.
                    c.close();
                }

                if (isExpenseType) {
                    c = new SpareItems().selectAll();
                    // Spare items are keyed by id, and their label comes from the resource named
                    // "spare_items_" plus that id. The cursor moves forward inside the loop body,
                    // before the row is added.
                    for (c.moveToFirst(); !c.isAfterLast(); ) {
                        mId = c.getLong(c.getColumnIndex("id"));
                        mIcon = c.getString(c.getColumnIndex("icon"));

                        c.moveToNext();

                        addItemView(String.valueOf(mId),
                                ViewUtils.getStringByName(App.getInstance(),
                                        "spare_items_" + mId),
                                ViewUtils.getDrawableId(App.getInstance(), mIcon),
                                isWork, false);
                    }
                    c.close();
                }

                // The user's own types for the chosen list. They are keyed by uid and shown with a
                // delete icon.
                UserItems userItems = new UserItems();
                c = isWork ? userItems.selectServiceTypes() : userItems.selectSpareTypes();
                for (c.moveToFirst(); !c.isAfterLast(); ) {
                    mUid = c.getString(c.getColumnIndex("uid"));
                    String title = c.getString(c.getColumnIndex("name"));
                    mIcon = c.getString(c.getColumnIndex("icon"));
                    // deleted while logged in (sync 2): kept until synced, not shown
                    boolean deleted = c.getInt(c.getColumnIndex("sync")) == 2;

                    // The cursor moves before the skip check, so a deleted row still advances the
                    // loop instead of reading the same row forever.
                    c.moveToNext();
                    if (deleted)
                        continue;

                    addItemView(String.valueOf(mUid), title,
                            ViewUtils.getDrawableId(App.getInstance(), mIcon),
                            isWork, true);
                }

                c.close();

                // The trailing add row is not selectable and has no delete icon. It uses the sun
                // color and the add-item icon to stand apart from the item rows.
                View v = LayoutInflater.from(this).inflate(R.layout.item_service_or_spare, itemsListContainer, false);
                TextView titleView = (TextView) v.findViewById(R.id.text_textView);
                ImageView iconView = (ImageView) v.findViewById(R.id.img);
                ImageView deleteView = (ImageView) v.findViewById(R.id.delete_img);
                titleView.setText(isExpenseType ? R.string.expenseService_addExpenseType : R.string.expenseService_addWorkType);
                titleView.setTextColor(ContextCompat.getColor(FormCommonActivity.this, R.color.sun));
                iconView.setImageResource(R.drawable.ic_i28_additem);
                iconView.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.GONE);

                itemsListContainer.addView(v);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a dialog that asks for the new type's name. The wording depends on
                        // isExpenseType.
                        final DialogBuilder dialog = new DialogBuilder(FormCommonActivity.this, R.layout.dialog_add_new_work_type);
                        final View layout = dialog.getContentView();
                        final TextView title = (TextView) layout.findViewById(R.id.title_textView);
                        final TextView text = (TextView) layout.findViewById(R.id.text_hint);
                        final EditText inputText = (EditText) layout.findViewById(R.id.text_edit);
                        final Button yesButton = (Button) layout.findViewById(R.id.save_btn);
                        final Button cancelButton = (Button) layout.findViewById(R.id.cancel);

                        dialog.show();

                        title.setText(getString(isExpenseType ? R.string.expenseService_newForm : R.string.expenseService_newType));
                        text.setText(getString(isExpenseType ? R.string.expenseService_newFormName : R.string.expenseService_newTypeName));

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ViewUtils.hideKeyboard(FormCommonActivity.this);
                                // Follows the same pattern as the delete handler. A uid is made on
                                // the queue thread, the insert is posted, and a second post
                                // selects the new uid and rebuilds the list. Because posts run in
                                // order, the rebuild sees the new row.
                                App.dbQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String uid = MiscUtils.randomString();
                                        App.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The item is saved under the "spare" or "service"
                                                // category with the user id from settings, the
                                                // entered name and the "i50_other" icon name.
                                                // inputText is read when this post runs, after the
                                                // dialog has been dismissed.
                                                userItems.insert(isExpenseType ? "spare" : "service",
                                                        uid,
                                                        App.getSettings().getLong("USER_ID"),
                                                        inputText.getText().toString(),
                                                        "i50_other",
                                                        0);
                                            }
                                        });

                                        App.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The uid is added before the rebuild, so the new
                                                // row is drawn already selected.
                                                selectedItems.add(uid);
                                                addServiceOrSpareItems();
                                                ViewUtils.showToastById(App.getInstance(), R.string.add_recordAdded);
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ViewUtils.hideKeyboard(FormCommonActivity.this);
                            }
                        });
                    }
                });
            }
    }

    /**
     * Build all the attachments which we attached to the report
     */
    private void buildAttachments() {
        // Returns early while no dialog has been opened. It also returns early when the list is
        // empty, which leaves any existing rows in place, so the delete-all handler clears the
        // container itself.
        if (attachmentsContainer == null)
            return;

        if (attachments == null || attachments.isEmpty())
            return;

        attachmentsContainer.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            final Attachment attachment = attachments.get(i);

            // Each row is tagged with its index in attachments. Because the whole list is redrawn
            // after every change here, the tags stay in line with the list.
            View view = LayoutInflater.from(this).inflate(R.layout.doc_attachment, attachmentsContainer, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

            attachmentsContainer.addView(view);

            String path = attachment.getPath();
            view.setTag(i);
            Log.e("buildAttachments", new File(path).exists() + " " + attachment.getPath());

            // A file present on disk is loaded with Glide and shown without a background. An entry
            // whose file is missing, for example a stored attachment with no copy in the
            // attachments directory, shows a placeholder icon on a cyan background.
            if (new File(path).exists()) {
                Glide.with(this)
                        .load(path)
                        .into(imageView);
                imageView.setBackground(null);
            } else {
                imageView.setImageResource(R.drawable.ic_i30_find);
                imageView.setBackgroundResource(R.drawable.cyan2_round_button_style);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer opens over the full attachments list, starting at the tapped
                    // index.
                    Integer position = (Integer) v.getTag();
                    new ImageViewer.Builder<>(FormCommonActivity.this, attachments)
                            .setFormatter(new ImageViewer.Formatter<Attachment>() {
                                /**
                                 * Returns the url of the image: a file uri when the file is stored locally,
                                 * otherwise the remote url.
                                 *
                                 * @param image the image that will be shown
                                 * @return url to the image
                                 */
                                @Override
                                public String format(Attachment image) {
                                    // For a remote image, the file name is taken from the local
                                    // path and passed to AttachmentDownloader.getUrl to build the
                                    // address.
                                    if (new File(image.getPath()).exists())
                                        return FileNameUtil.getUri(image.getPath()).toString();
                                    else
                                        return AttachmentDownloader.getUrl(FileNameUtil.getFileName(image.getPath()));
                                }
                            })
                            .setStartPosition(position)
                            .show();
                }
            });
        }
    }

    /**
     * Request code 3000 is handled by the matching branch in onActivityResult. That branch hands
     * the result back to the object this method returns.
     */
    private void launchGalleryPicker() {
        startActivityForResult(getGalleryPicker().getCameraIntent(FormCommonActivity.this), 3000);
    }

    /**
     * Creates the factory once and keeps it in galleryPicker, so launching and handling the result
     * both use the same instance.
     */
    private CameraIntentFactory getGalleryPicker() {
        if (galleryPicker == null)
            galleryPicker = new CameraIntentFactory();
        return (CameraIntentFactory) galleryPicker;
    }

    /**
     * Must run right after setContentView, because nearly every method here uses the fields it
     * fills. It makes this activity the click listener for the close, date, save, price, mileage,
     * note and attachment views, and onClick then sorts the taps by view id.
     */
    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_btn);
        ImageView ivQr = (ImageView) findViewById(R.id.ivQr);
        closeButton.setOnClickListener(this);
        circleCheckBox = (CircleCheckBox) findViewById(R.id.circle_check_box);
        checkBoxContainer = (FrameLayout) findViewById(R.id.circle_check_box_container);
        TextView title1 = (TextView) findViewById(R.id.date);
        dateValue = (TextView) findViewById(R.id.date_value);
        dateContainer = (LinearLayout) findViewById(R.id.date_container);
        dateContainer.setOnClickListener(this);
        priceValue = (EditText) findViewById(R.id.price_value);
        attachCount = (TextView) findViewById(R.id.attach_count);
        findViewById(R.id.attachment_icon_container).setOnClickListener(this);
        priceContainer = (LinearLayout) findViewById(R.id.price_container);
        priceContainer.setOnClickListener(this);
        noteValue = (EditText) findViewById(R.id.note_value);
        titleText = (TextView) findViewById(R.id.title);
        saveButton = (TextView) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        nameValue = (TextView) findViewById(R.id.name_value);
        nameContainer = (LinearLayout) findViewById(R.id.name_container);
        priceLabel = (TextView) findViewById(R.id.price);
        TextView noteLabel = (TextView) findViewById(R.id.note);
        noteContainer = (LinearLayout) findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);
        contentContainer = (LinearLayout) findViewById(R.id.content);
        rootContainer = (LinearLayout) findViewById(R.id.root_container);
        mileageLabel = (TextView) findViewById(R.id.mileage);
        mileageValue = (EditText) findViewById(R.id.mileage_value);
        mileageContainer = (LinearLayout) findViewById(R.id.mileage_container);
        mileageContainer.setOnClickListener(this);
        // Only the animation end does anything. Once the check box's animation ends, the activity
        // finishes. The save flow's last step shows this box and checks it.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FormCommonActivity.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Starts in form mode, with the content visible and the check box hidden until a save
        // completes.
        contentContainer.setVisibility(View.VISIBLE);
        checkBoxContainer.setVisibility(View.GONE);
        itemsContainerTitle = (TextView) findViewById(R.id.items_container_title);
        itemsListContainer = (LinearLayout) findViewById(R.id.items_list_container);
        itemsContainer = (FieldLinearLayout) findViewById(R.id.items_container);
    }

    /**
     * Chooses the field background, the accent color and the dialog theme from the type. A null or
     * unknown type keeps the default style and cyan color and leaves themeRes unchanged. "other"
     * keeps the defaults but sets the cyan dialog theme. "trip" and "park" share the pink style.
     * The method must run after initViews and after type has its final value, which is why
     * onCreate calls it in its last post.
     */
    private void applyTheme() {
        int themeBtnColorRes = R.drawable.default_rect_button_style;
        int themeColorRes = R.color.tab_cyan;

        if (type != null) {
            if (type.equals("wash")) {// Мойка
                themeBtnColorRes = R.drawable.blue_rect_button_style;
                themeColorRes = R.color.tab_blue;
                themeRes = R.style.Blue_Dialog_Theme;
            } else if (type.equals("finance")) {//Финансы
                themeBtnColorRes = R.drawable.red_rect_button_style;
                themeColorRes = R.color.tab_red;
                themeRes = R.style.Red_Dialog_Theme;
            } else if (type.equals("other")) {//Другое
                themeRes = R.style.Cyan_Dialog_Theme;
            } else if (type.equals("service")) { //Ремонт
                themeBtnColorRes = R.drawable.orange_rect_button_style;
                themeColorRes = R.color.sun;
                themeRes = R.style.Orange_Dialog_Theme;
            } else if (type.equals("trip") || type.equals("park")) {//Поездки и/или Парковка
                themeBtnColorRes = R.drawable.pink_rect_button_style;
                themeColorRes = R.color.tab_pink;
                themeRes = R.style.Pink_Dialog_Theme;
            }
        }

        nameContainer.setBackgroundResource(themeBtnColorRes);
        dateContainer.setBackgroundResource(themeBtnColorRes);
        mileageContainer.setBackgroundResource(themeBtnColorRes);
        priceContainer.setBackgroundResource(themeBtnColorRes);
        noteContainer.setBackgroundResource(themeBtnColorRes);
        findViewById(R.id.attachment_icon_container).setBackgroundResource(themeBtnColorRes);
        saveButton.setTextColor(ContextCompat.getColor(FormCommonActivity.this, themeColorRes));
        circleCheckBox.setBorderColor(ContextCompat.getColor(FormCommonActivity.this, themeColorRes));
        circleCheckBox.setTickColor(ContextCompat.getColor(FormCommonActivity.this, themeColorRes));
    }

    /**
     * Passes only the expense id. onCreate sees EXTRA_ID and loads the type, subtype, vehicle and
     * values from the database.
     */
    public static void startForEdit(Activity activity, String expenseId) {
        Intent i = new Intent(activity, FormCommonActivity.class).putExtra("EXTRA_ID", expenseId);
        activity.startActivity(i);
    }

    /**
     * @param context       context
     * @param type          expense type
     * @param subType       expense subtype
     * @param title         form title
     * @param subtitle      form subtitle
     * @param backgroundRes form backgroundRes
     */
    public static void startForCreate(Context context, String type, String subType, String title, String subtitle, int backgroundRes) {
        // Leaves out EXTRA_ID, so onCreate takes the new-expense path and uses the current vehicle
        // and today's date.
        Intent i = new Intent(context, FormCommonActivity.class)
                .putExtra("EXTRA_TYPE", type)
                .putExtra("EXTRA_SUBTYPE", subType)
                .putExtra("EXTRA_TITLE", title)
                .putExtra("EXTRA_SUB_TITLE", subtitle)
                .putExtra("EXTRA_BACKGROUND", backgroundRes);
        context.startActivity(i);
    }

    /**
     * Points the dialogTitle and attachmentsContainer fields at the new dialog's views. This is
     * what lets addAttachments, updateAttachmentsTitle and buildAttachments update the open
     * dialog. The title is set before the rows are built.
     */
    private void showAttachmentsDialog() {
        final DialogBuilder dialog = new DialogBuilder(FormCommonActivity.this, R.layout.dialog_attachments);
        View layout = dialog.getContentView();
        dialogTitle = (TextView) layout.findViewById(R.id.title_textView);
        attachmentsContainer = (ViewGroup) layout.findViewById(R.id.attachments_container);
        updateAttachmentsTitle();

        buildAttachments();
        Button addGallery = (Button) layout.findViewById(R.id.addGallery);
        Button addCamera = (Button) layout.findViewById(R.id.addCamera);
        Button deleteAll = (Button) layout.findViewById(R.id.removeAllFiles);
        Button closeButton = (Button) layout.findViewById(R.id.cancel);
        addGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with the current attachments preselected. The result comes back
                // under code 2000 and is merged through addAttachments, which drops entries whose
                // paths are already present.
                ImagePicker.with(FormCommonActivity.this) // Initialize ImagePicker with the activity
                        .setShowCamera(true) // Show camera tile
                        .setMultiple(true)
                        .setFolderTitle("Folder")
                        .setCameraTitle("Camera")
                        .setSelectedImages(attachments)
                        .start(2000); // Start ImagePicker;
            }
        });

        addCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission it asks for it with code 3000, and
                // onRequestPermissionsResult launches the camera intent once the permission is
                // granted. With the permission it launches right away.
                if (ContextCompat.checkSelfPermission(FormCommonActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(FormCommonActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 3000);
                } else {
                    launchGalleryPicker();
                }
            }
        });

        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First deletes the stored copy of every attachment row for this expense from the
                // attachments directory. The copy's name is built from the row uid, the same way
                // the save step names it. Then it clears the in-memory list, the label and the
                // rows, and finally changes the database.
                dialog.dismiss();
                //удаляем все вложения из папки
                Cursor cursor = attachmentDb.selectByExpenseId(expenseId);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        new File(AttachmentDownloader.getAttachmentsDir(), AttachmentDownloader.fileNameFor(uid)).delete();
                    }
                    cursor.close();
                }

                if (attachments != null) {
                    attachments.clear();
                }
                // "+" is the label used when there are no attachments.
                attachCount.setText("+");

                //теперь удаляем все вложения из базы данных и заодно синхронизируем
                attachmentsContainer.removeAllViews();
                // The database change is posted to the main thread. When logged in, the rows are
                // flagged with sync 2. Otherwise they are deleted.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SyncManager.isLoggedIn())
                            attachmentDb.updateSyncByExpenseId(2, expenseId);
                        else
                            attachmentDb.deleteByExpenseId(expenseId);
                    }
                });
                // The toast appears at once, before the posted database change has run.
                ViewUtils.showToastById(App.getInstance(), R.string.attach_filesDeleted);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * @param context       context
     * @param type          expense type
     * @param subType       expense subtype
     * @param title         form title
     * @param subtitle      form subtitle
     * @param backgroundRes form backgroundRes
     */
    public static void startWithMileage(Context context,
                                        String type,
                                        String subType,
                                        String title,
                                        String subtitle,
                                        int backgroundRes) {
        Intent i = new Intent(context, FormCommonActivity.class)
                .putExtra("EXTRA_TYPE", type)
                .putExtra("EXTRA_SUBTYPE", subType)
                .putExtra("EXTRA_TITLE", title)
                .putExtra("EXTRA_SUB_TITLE", subtitle)
                .putExtra("EXTRA_BACKGROUND", backgroundRes)
                .putExtra("EXTRA_SHOW_MILLAGE", true);

        context.startActivity(i);
    }

    /**
     * Does nothing until a dialog has been opened. A null list counts as zero, so three
     * attachments give the attach_files text followed by " (3)".
     */
    private void updateAttachmentsTitle() {
        if (dialogTitle != null)
            dialogTitle.setText(getString(R.string.attach_files) + " (" + (attachments == null ? 0 : attachments.size()) + ")");
    }

    /**
     * Opens the QR scanner. Its result comes back under code 101 and is shown in an alert.
     */
    public void btnQr(View view) {
        Log.e("qr=", "start");
        Intent i = new Intent(FormCommonActivity.this, QrCodeActivity.class);
        startActivityForResult(i, 101);
    }

    /**
     * Handles three request codes: 101 for the QR scan, 2000 for the multi-image picker and 3000
     * for the camera intent. Only the 2000 branch returns before the call to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                //получаем строчку
                String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.e("qr=", "QR :" + result);
                AlertDialog alertDialog = new AlertDialog.Builder(FormCommonActivity.this).create();
                alertDialog.setTitle("Scan result");
                alertDialog.setMessage(result);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                ViewUtils.showToastById(App.getInstance(), R.string.qr_errorReading);
            }
        }

        // Both the picker's and the camera's results go through addAttachments, so paths already
        // in the list are not added again.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            ArrayList<Attachment> images = ImagePicker.getSelectedImages(data);
            addAttachments(images);
            return;
        }

        if (requestCode == 3000
                && resultCode == Activity.RESULT_OK) {
            getGalleryPicker().handleResult(this, data, new PickerCallback() {
                @Override
                public void onImagesPicked(List<Attachment> images) {
                    // The cast requires handleResult to pass an ArrayList, and any other List type
                    // would throw here.
                    FormCommonActivity.this.addAttachments((ArrayList<Attachment>) images);
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sorts taps by view id. Every view registered in initViews comes here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.date_container) {
            ViewUtils.hideKeyboard(FormCommonActivity.this);
            // The picker opens at today's date, not at the date currently shown.
            Calendar calendar = Calendar.getInstance();

            DatePickerHelper.showDatePicker(this, themeRes, calendar
                    , new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The calendar starts at the current moment and only the year, month
                            // and day are replaced. So picking 5 March at 14:20 stores 5 March
                            // with the time 14:20 and the current seconds.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            date = calendar.getTimeInMillis();
                            dateValue.setText(DATE_FORMAT.format(date));
                        }
                    });
        } else if (v.getId() == R.id.save) {
            // A price is required. An empty field marks its container as an error and stops the
            // save. Only the length is checked, so "0" passes. priceContainer must be an
            // ErrorIndicator for this cast to work.
            if (priceValue.getText().length() == 0) {
                ((ErrorIndicator) priceContainer).setError(true);
                return;
            }
            ViewUtils.hideKeyboard(FormCommonActivity.this);

            // The inputs are read here on the main thread before the work is queued, because the
            // queue task must not touch the views.
            final double price = MiscUtils.parseDouble(priceValue.getText().toString());
            final String note = noteValue.getText().toString();
            final int mileage = MiscUtils.parseInt((mileageValue.getText().toString()));

            // The queue task decides between insert and update and works out which attachments are
            // new, but it posts every database write to the main thread. Because posts run in
            // order, the expense write comes first, then the mileage update, the attachment rows,
            // the sync and finally the check animation.
            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // expenseId is assigned here on the queue thread, and the posts below read the
                    // field when they run.
                    if (MiscUtils.isNullOrEmpty(expenseId)) {
                        expenseId = MiscUtils.randomString();
                        Log.i(tag, String.format("br2, generated uid=%s; items = %s; size = %s; subType = %s",
                                expenseId, selectedItems, selectedItems.size(), subType));
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Inserts the new expense. Its items are the selected ids joined
                                // by commas, and its date is the stored-format text of date. auto
                                // was set by onCreate's loading task.
                                expenseDb.insertExpense(expenseId,
                                        App.getSettings().getLong("USER_ID"),
                                        auto.uid,
                                        FormCommonActivity.this.type,
                                        FormCommonActivity.this.subType,
                                        TextUtils.join(",", selectedItems),
                                        MiscUtils.dateTimeFormat.format(date),
                                        price,
                                        0.0,
                                        auto.currency,
                                        0.0,
                                        mileage,
                                        note,
                                        0L,
                                        0,
                                        attachments == null ? 0L : attachments.size(),
                                        0
                                );
                            }
                        });
                    } else {
                        Log.i(tag, String.format("br1, uid=%s", expenseId));
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Updates the stored expense by expenseId. Type, user and vehicle
                                // are not among the arguments.
                                expenseDb.updateExpense(FormCommonActivity.this.subType,
                                        TextUtils.join(",", selectedItems),
                                        MiscUtils.dateTimeFormat.format(date),
                                        price,
                                        0.0,
                                        auto.currency,
                                        0.0,
                                        mileage,
                                        note,
                                        0L,
                                        0,
                                        attachments == null ? 0 : attachments.size(),
                                        0,
                                        expenseId
                                );
                            }
                        });
                    }
                    // Posted after the insert or update above, so the new mileage is among the
                    // expenses when it runs.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the expense write has been posted, as the comment above
                            // says.
                            AppDatabase.updateProbeg(auto, mileage, false);
                        }
                    });

                    //Close images (document) part
                    if (attachments != null && !attachments.isEmpty()) {
                        Log.i(tag, String.format("br3, images aren't empty; size=%s", attachments.size()));
                        // Collects only the attachments not in initialAttachments. For example,
                        // editing an expense with 2 stored attachments and 1 newly picked one
                        // gives a list of 1, and only that one gets a row and a copy.
                        final ArrayList<Attachment> images = new ArrayList<>();
                        for (int i = 0; i < attachments.size(); i++) {
                            Attachment item = attachments.get(i);
                            if (!initialAttachments.contains(item)) {
                                Log.i(tag, String.format("br4, add new image %s", item.getPath()));
                                images.add(item);
                            }
                        }

                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < images.size(); i++) {
                                    Attachment attach = images.get(i);
                                    String path = attach.getPath();
                                    // Each new attachment gets a fresh uid. The stored copy is
                                    // named with fileNameFor of this uid, which is how onCreate
                                    // rebuilds paths and how delete-all finds the files.
                                    String uid = MiscUtils.randomString();
                                    // The size and checksum are read from the original file now.
                                    // The copy below happens later on another thread, so the
                                    // original file must still exist then.
                                    attachmentDb.insertExpenseAttach(uid,
                                            App.getSettings().getLong("USER_ID"),
                                            expenseId,
                                            attach.getUid(),
                                            attach.getUid(),
                                            new File(path).length(),
                                            MiscUtils.dateTimeFormat.format(date),
                                            FileNameUtil.getChecksum(path),
                                            0);
                                    // The file copy runs on App.backgroundExecutor so it stays off
                                    // the main thread.
                                    App.backgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileNameUtil.copyFile(new File(path), AttachmentDownloader.getAttachmentsDir(),
                                                    AttachmentDownloader.fileNameFor(uid));
                                        }
                                    });
                                }
                            }
                        });

                        // Uploading happens only when logged in, and the callback only logs the
                        // result. The call is made directly on the queue thread instead of being
                        // posted.
                        if (SyncManager.isLoggedIn()) {
                            long userId = App.getSettings().getLong("USER_ID");
                            photosUploader.uploadPhotos(images, false,
                                    true, "" + userId, new PhotoUploader.UploadCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            Log.d(tag, "PhotosUploader; onSuccess for images size:" + images.size());
                                        }
                                    });
                        }
                    }

                    //Close expense part
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted after the expense and attachment writes, so the sync runs
                            // after them.
                            SyncManager.syncTable(0, "expenses", false, null);
                        }
                    });
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Switching to the check box starts the closing sequence. Its
                            // animation end listener, set in initViews, finishes the activity.
                            contentContainer.setVisibility(View.GONE);
                            checkBoxContainer.setVisibility(View.VISIBLE);
                            circleCheckBox.setChecked(true);
                        }
                    });
                }
            });

        } else if (v.getId() == R.id.attachment_icon_container) {
            ((ErrorIndicator) findViewById(R.id.attachment_icon_container)).setError(false);
            // Attachments need the pro flag from settings. Without it, a pro offer is shown and
            // nothing else happens.
            if (!App.getSettings().getBoolean("IS_PRO_VERSION")) {
                ActivityUtils.showProDialog(FormCommonActivity.this,
                        getString(R.string.fullVer_needProFiles),
                        R.drawable.green_round_button_style,
                        R.drawable.green_round2_button_style);
                return;
            }

            // Without storage permission it asks with code 7. onRequestPermissionsResult then
            // opens the dialog once the permission is verified.
            if (!permissionChecker.hasPermissions()) {
                Log.i(getClass().getSimpleName(), "Some needed permissions are missing. Requesting them.");
                permissionChecker.requestPermissions(7);
                return;
            }

            showAttachmentsDialog();
        } else if (v.getId() == R.id.mileage_container) {
            // Tapping a field's container moves focus to its input, and the price and note
            // branches below do the same.
            mileageValue.requestFocus();
        } else if (v.getId() == R.id.price_container) {
            priceValue.requestFocus();
        } else if (v.getId() == R.id.note_container) {
            noteValue.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, and the database helpers must exist before the
        // loading task that uses them is queued.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_form_common);
        initViews();

        expenseDb = new ExpensesTable();
        autoDb = new AutoDao();
        attachmentDb = new ExpenseAttachDao();

        title = getIntent().getStringExtra("EXTRA_TITLE");
        subtitle = getIntent().getStringExtra("EXTRA_SUB_TITLE");
        backgroundRes = getIntent().getIntExtra("EXTRA_BACKGROUND", 0);
        boolean showMillage = getIntent().getBooleanExtra("EXTRA_SHOW_MILLAGE", false);

        type = getIntent().getStringExtra("EXTRA_TYPE");
        subType = getIntent().getStringExtra("EXTRA_SUBTYPE");
        expenseId = getIntent().getStringExtra("EXTRA_ID");

        // Hidden until addServiceOrSpareItems decides whether this type and subtype have an item
        // list.
        itemsContainer.setVisibility(View.GONE);

        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                // A non-empty EXTRA_ID means editing: the stored record supplies the vehicle,
                // type, subtype, items and attachments. Otherwise the current vehicle and the
                // current time are used.
                if (!MiscUtils.isNullOrEmpty(expenseId)) {
                    final ExpenseRecord record = expenseDb.selectById(expenseId);
                    auto = autoDb.selectByUid(record.autoId);
                    FormCommonActivity.this.type = record.type;
                    FormCommonActivity.this.subType = record.subtype;
                    if (record.items != null) {
                        // The stored string is split at the commas, so "3,7" gives ["3", "7"].
                        // TextUtils.split returns an empty array for an empty string, so an empty
                        // value leaves no selections.
                        String items[] = TextUtils.split(record.items, ",");
                        selectedItems = new ArrayList<>(Arrays.asList(items));
                    }
                    Cursor c = attachmentDb.selectByExpenseId(record.uid);
                    if (c != null) {
                        String title, uid, path;
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            title = c.getString(c.getColumnIndex("title"));
                            uid = c.getString(c.getColumnIndex("uid"));
                            // The path is rebuilt from the row uid inside the attachments
                            // directory. The title is only logged.
                            path = new File(AttachmentDownloader.getAttachmentsDir(),
                                    AttachmentDownloader.fileNameFor(uid)).getAbsolutePath();
                            Log.i(tag, String.format("add image: title: %s; attach.uid() = %s; path = %s", title, uid, path));
                            // The same instance goes into both lists, into attachments only if
                            // a list restored after a rotation lacks it. On save, any attachment
                            // found in initialAttachments is treated as already stored and is
                            // skipped.
                            Attachment image = new Attachment(0L, uid, path, false);
                            if (!attachments.contains(image)) attachments.add(image);
                            initialAttachments.add(image);
                        }
                        c.close();
                    }

                    // The record's values reach the views through this post on the main thread.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A count of 0 or null leaves the label's default text in place.
                            if (MiscUtils.unboxLong(record.attachNum) > 0)
                                attachCount.setText(String.valueOf(record.attachNum));

                            // These locals hide the fields of the same name. They are chosen from
                            // the type and subtype and written into the fields below, which
                            // replaces anything set from the launch extras. For example, type
                            // "finance" with subtype "3" gives the finance title, the
                            // finance_types_3 subtitle and the finance background. An unmatched
                            // type leaves both values null.
                            String title = null;
                            String subtitle = null;
                            if (FormCommonActivity.this.type.equals("wash")) {
                                title = getResources().getString(R.string.cat_wash);
                                backgroundRes = R.drawable.bg_wash;
                            } else if (FormCommonActivity.this.type.equals("finance")) {
                                title = getResources().getString(R.string.cat_finance);
                                backgroundRes = R.drawable.bg_finance;
                                if (subType != null) {
                                    if (subType.equals("1")) {
                                        subtitle = getResources().getString(R.string.finance_types_1);
                                    } else if (subType.equals("2")) {
                                        subtitle = getResources().getString(R.string.finance_types_2);
                                    } else if (subType.equals("3")) {
                                        subtitle = getResources().getString(R.string.finance_types_3);
                                    } else if (subType.equals("4")) {
                                        subtitle = getResources().getString(R.string.finance_types_4);
                                    } else if (subType.equals("5")) {
                                        subtitle = getResources().getString(R.string.finance_types_5);
                                    } else if (subType.equals("6")) {
                                        subtitle = getResources().getString(R.string.finance_types_6);
                                    } else if (subType.equals("7")) {
                                        subtitle = getResources().getString(R.string.finance_types_7);
                                    }
                                }
                            } else if (FormCommonActivity.this.type.equals("other")) {
                                title = getResources().getString(R.string.cat_other);
                                // A null subType matches none of these.
                                if ("7".equals(FormCommonActivity.this.subType)) {
                                    subtitle = getResources().getString(R.string.other_types_7);
                                } else if ("8".equals(FormCommonActivity.this.subType)) {
                                    subtitle = getResources().getString(R.string.other_types_8);
                                } else if ("9".equals(FormCommonActivity.this.subType)) {
                                    subtitle = getResources().getString(R.string.other_types_9);
                                } else if ("99".equals(FormCommonActivity.this.subType)) {
                                    subtitle = getResources().getString(R.string.other_types_99);
                                }
                            } else if (FormCommonActivity.this.type.equals("service")) {
                                isService = true;
                                title = getString(R.string.cat_service);
                                backgroundRes = R.drawable.bg_service;
                                if (FormCommonActivity.this.subType != null) {
                                    if (subType.equals("1")) {
                                        subtitle = getString(R.string.service_types_1);
                                    } else if (subType.equals("2")) {
                                        subtitle = getString(R.string.service_types_2);
                                    } else if (subType.equals("3")) {
                                        subtitle = getString(R.string.service_types_3);
                                    } else if (subType.equals("4")) {
                                        subtitle = getString(R.string.service_types_4);
                                    } else if (subType.equals("5")) {
                                        subtitle = getString(R.string.service_types_5);
                                    } else if (subType.equals("6")) {
                                        subtitle = getString(R.string.service_types_6);
                                    }
                                }
                            } else if (FormCommonActivity.this.type.equals("trip") || record.type.equals("park")) {
                                title = getString(R.string.cat_trip);
                                backgroundRes = R.drawable.bg_trip;
                                if (subType != null) {
                                    if (subType.equals("1")) {
                                        subtitle = getString(R.string.trip_types_1);
                                    } else if (subType.equals("2")) {
                                        subtitle = getString(R.string.trip_types_2);
                                    } else if (subType.equals("3")) {
                                        subtitle = getString(R.string.trip_types_3);
                                    } else if (subType.equals("4")) {
                                        subtitle = getString(R.string.trip_types_4);
                                    } else if (subType.equals("5")) {
                                        subtitle = getString(R.string.trip_types_5);
                                    }
                                }
                            }

                            // This post was queued before the final shared post below, so
                            // titleText and nameValue show these values.
                            FormCommonActivity.this.title = title;
                            FormCommonActivity.this.subtitle = subtitle;

                            // If the stored date is null or fails to parse, date keeps its earlier
                            // value, which is 0 in a new activity.
                            try {
                                if (record.date != null)
                                    date = MiscUtils.dateTimeFormat.parse(record.date).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // The numbers are shown with String.valueOf, so a total of 150 appears
                            // as "150.0".
                            priceValue.setText(String.valueOf(record.total));
                            noteValue.setText(record.comment);
                            mileageValue.setText(String.valueOf(record.probeg));

                            Log.e("exp=", String.valueOf(record.date));
                            dateValue.setText(DATE_FORMAT.format(date));
                            // The delete button is shown only when editing a stored expense.
                            findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final DialogBuilder dialog = new DialogBuilder(FormCommonActivity.this, R.layout.dialog_del_note);
                                    final View layout = dialog.getContentView();
                                    final Button yesButton = (Button) layout.findViewById(R.id.yes);
                                    Button cancelButton = (Button) layout.findViewById(R.id.cancel);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    yesButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            App.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Logged in, the expense row is flagged with 2;
                                                    // otherwise it is deleted. The sync follows the
                                                    // write; finish runs without waiting for this post.
                                                    if (SyncManager.isLoggedIn())
                                                        expenseDb.updateSync(2, expenseId);
                                                    else
                                                        expenseDb.deleteExpense(expenseId);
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
                } else {
                    // The new-expense path uses the current vehicle and the current moment.
                    auto = AppDatabase.getInstance().getCurrentAuto();
                    date = Calendar.getInstance().getTimeInMillis();

                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateValue.setText(DATE_FORMAT.format(date));
                            // The mileage field starts filled with the vehicle's current mileage.
                            mileageValue.setText(MiscUtils.intToString(auto.probegCur));
                        }
                    });
                }

                // Posted after either branch's own post, so it runs after the titles and values
                // are set. It depends on type, subtitle and auto having their final values, which
                // is why applyTheme and addServiceOrSpareItems run here and not earlier.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        titleText.setText(title);
                        mileageLabel.setText(getString(R.string.all_mileage)
                                + ", " + AppDatabase.getDistanceUnit(auto));
                        // Without a subtitle, the name row is hidden.
                        if (subtitle == null)
                            nameValue.setVisibility(View.GONE);

                        nameValue.setText(subtitle);
                        // A value of 0 means no background was given, and the layout's own
                        // background stays.
                        if (backgroundRes != 0)
                            rootContainer.setBackgroundResource(backgroundRes);
                        // The sum label gets the currency appended when known, for example the
                        // all_sum text followed by ", EUR".
                        if (auto != null && auto.currency != null)
                            priceLabel.setText(getString(R.string.all_sum) + ", " + auto.currency);
                        else
                            priceLabel.setText(getString(R.string.all_sum));

                        applyTheme();
                        addServiceOrSpareItems();
                    }
                });
            }
        });

        ((ErrorIndicator) priceContainer).setError(false);
        // These lines run right away on the main thread, while the loading task may still be
        // running.
        priceValue.requestFocus();
        // Checks the storage permission with request code 7. The photo uploader shares this
        // helper.
        permissionChecker = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photosUploader = new PhotoUploader(this, permissionChecker, 7);

        if (savedInstanceState != null) {
            // The list saved under "images" in onSaveInstanceState replaces the field after a
            // rotation.
            attachments = savedInstanceState.getParcelableArrayList("images");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(getClass().getSimpleName(), "onRequestPermissionsResult");
        // This check runs for every request code, including the camera request handled below.
        if (permissionChecker.verifyPermissions(permissions, grantResults)) {
            showAttachmentsDialog();
        } else {
            Toast.makeText(this, "Please grant permissions to be able to select files", Toast.LENGTH_SHORT).show();
        }
        if (requestCode == 3000) {
            // An interrupted request comes back with an empty results array, so the length is
            // checked before the first grant is read.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchGalleryPicker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the focus that onCreate gave the price field, so no input has focus when the
        // screen returns.
        mileageValue.clearFocus();
        priceValue.clearFocus();
        noteValue.clearFocus();
        noteValue.clearFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back. A null list is not saved.
        if (this.attachments != null) {
            outState.putParcelableArrayList("images", this.attachments);
        }
    }
}
