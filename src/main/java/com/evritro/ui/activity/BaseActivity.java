/*
 * Base for the app's screens that ties shared per-screen services to the activity lifecycle. A
 * DeferredTasks record is created or restored in onCreate, saved in onSaveInstanceState, attached
 * in onStart and detached in onStop, and calls made through enqueueRequest go to ApiManager with
 * that record; onDestroy then asks ApiManager to clear this activity's requests. onCreate also
 * applies the saved locale and remembers the language so onResume can restart the screen after a
 * change. It also registers a local-broadcast receiver, removed in onDestroy, that offers to
 * download new attachments.
 */
package com.evritro.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evritro.App;
import com.evritro.R;
import com.evritro.service.MyFirebaseInstanceIDService;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.attachments.AttachmentDownloader;
import dialog.DialogBuilder;
import app.network.ApiManager;
import retrofit2.Call;
import androidx.core.content.ContextCompat;
import ui.StatusBarTinter;
import app.util.BinderParcelable;
import app.util.DeferredTasks;
import app.util.LocaleHelper;
import app.util.MiscUtils;
import app.util.ViewUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built from BaseActivity itself rather than getClass(), so every subclass saves and restores
     * its tasks under the same bundle key.
     */
    private static final String tasksRecordKey = BaseActivity.class.getSimpleName() + "ARG_TASKS_RECORD";
    DeferredTasks<? super BaseActivity> deferredTasks;

    private ProgressDialog progressDialog;
    protected PopupWindow popupWindow;

    BroadcastReceiver attachmentReceiver;

    /**
     * Uses the runtime class, so in a subclass it holds that subclass's simple name, such as
     * TripCostActivity.
     */
    public final String tag = getClass().getSimpleName();

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Relaunches the same intent after finishing; the no-animation flag suppresses the transition
     * between the two instances.
     */
    public void restart() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    /**
     * Requests go through this activity's DeferredTasks, which onStart attaches to the activity
     * and onStop detaches.
     */
    public <T> void enqueueRequest(Call<T> call, ApiManager.Callback<T> callback) {
        ApiManager.execute(deferredTasks, call, callback);
    }

    /**
     * Each call creates a new dialog and replaces the reference, so hideProgress only closes the
     * latest one. An outside touch does not cancel it, but a cancel such as the back key finishes
     * the whole activity.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.all_loadingData));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
    }

    public void setupStatusBar() {
        StatusBarTinter tinter = new StatusBarTinter(this);
        tinter.setTintColor(ContextCompat.getColor(this, R.color.toolbar_background2));
        tinter.setTintEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // A showing popup takes the back press: it is closed and the activity stays.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        super.onBackPressed();
    }

    private String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.applySavedLocale(this);
        currentLanguage = LocaleHelper.getPersistedLanguage(this);
        ViewUtils.lockPortrait(this);
        setupStatusBar();
        // After this block deferredTasks is never null; a fresh one is used when nothing was
        // saved.
        if (savedInstanceState == null) {
            deferredTasks = new DeferredTasks<>();
        } else {
            BinderParcelable parcelable = savedInstanceState.getParcelable(tasksRecordKey);
            if (parcelable != null) {
                deferredTasks = (DeferredTasks) parcelable.value;
            } else {
                deferredTasks = new DeferredTasks<>();
            }
        }

        if (attachmentReceiver == null) {
            attachmentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Index 1 is the file count and index 0 the total size in bytes, printed in
                    // megabytes: 5242880 / 1024 is 5120 by long division, then / 1024f gives 5.0.
                    long[] sizeAndCount = intent.getLongArrayExtra("EXTRA_SHOW_NEW_ATTACHMENTS_DIALOG_SIZE_AND_COUNT");
                    final ArrayList<String> fileIds = intent.getStringArrayListExtra("EXTRA_SHOW_NEW_ATTACHMENTS_DIALOG_FILE_IDS");

                    final DialogBuilder dialog = new DialogBuilder(BaseActivity.this, R.layout.dialog_new_attachments);
                    View view = dialog.getContentView();

                    TextView textView = view.findViewById(R.id.text_textView);
                    textView.setText(String.format(getString(R.string.dashBoardVCtrl_serverInfoTip), sizeAndCount[1], MiscUtils.pluralize(getString(R.string.dashBoardVCtrl_file), sizeAndCount[1]), sizeAndCount[0] / 1024 / 1024f));

                    Button yesButton = view.findViewById(R.id.yes);
                    Button cancelButton = view.findViewById(R.id.cancel);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The CAN_DOWNLOAD_ATTACHMENTS setting is stored as true before the
                            // listed file ids go to the downloader.
                            App.getSettings().putBoolean("CAN_DOWNLOAD_ATTACHMENTS", true);
                            AttachmentDownloader.downloadAttachments(fileIds);
                        }
                    });

                    dialog.show();
                }
            };

            // Registered with the application context's manager, so it has to be unregistered in
            // onDestroy; every BaseActivity between onCreate and onDestroy holds its own receiver
            // and shows its own dialog.
            LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(attachmentReceiver, new IntentFilter("ACTION_SHOW_NEW_ATTACHMENTS_DIALOG"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiManager.clearRequests(this);

        if (attachmentReceiver != null) {
            LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(attachmentReceiver);
            attachmentReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Push registration is retried on every resume until the PUSH_REGISTERED setting is true.
        if (!App.getSettings().getBoolean("PUSH_REGISTERED")) {
            MyFirebaseInstanceIDService.registerPushToken(FirebaseInstanceId.getInstance().getToken());
        }

        // recreate the screen when the app language was changed elsewhere
        if ((currentLanguage != null && !currentLanguage.equals(LocaleHelper.getPersistedLanguage(this)))) {
            restart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (deferredTasks != null) {
            // The tasks object is put in the bundle wrapped in BinderParcelable; onCreate reads it
            // back from the value field under the same key.
            outState.putParcelable(tasksRecordKey, new BinderParcelable(deferredTasks));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attaching after super.onStart and detaching before super.onStop binds the tasks to this
        // activity only while it is started.
        if (deferredTasks != null) {
            deferredTasks.attach(this);
        }
    }

    @Override
    protected void onStop() {
        if (deferredTasks != null) {
            deferredTasks.detach();
        }

        super.onStop();
    }
}
