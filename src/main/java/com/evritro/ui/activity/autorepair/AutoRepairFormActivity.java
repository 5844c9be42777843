/*
 * Collects a repair request for the current car (a phone number, a note and up to nine picked
 * images), sends it, and uploads any images once the request succeeds. A click on either send
 * control runs validateAndSubmit. If the user is not logged in, an e-mail dialog appears first.
 * submitRequest then calls createRepairRequest, and on success it either uploads the photos
 * against an id from the response or goes straight to the success dialog. The selectedImages list
 * is replaced by the picker result and survives recreation through the saved-state key "images".
 * Request code 7 is shared by the permission helper and the uploader, and code 1 links the picker
 * to onActivityResult.
 */
package com.evritro.ui.activity.autorepair;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;

import app.db.AppDatabase;
import dialog.DialogBuilder;
import media.Attachment;
import model.Auto;
import app.network.ApiClient;
import app.network.ApiManager;
import app.network.SyncManager;
import picker.ImagePicker;
import app.util.PermissionHelper;
import app.util.PhotoUploader;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoRepairFormActivity extends BaseActivity implements View.OnClickListener {

    ImageView closeButton;
    EditText phoneEdit;
    EditText noteEdit;
    ImageView attachButton;
    FrameLayout makeRequestButton;
    TextView sendButton;
    private LinearLayout phoneContainer, noteContainer;
    Auto auto;
    PermissionHelper permissionHelper;
    PhotoUploader attachmentUploader;
    /**
     * Starts empty and is replaced wholesale, never appended to. Its size is sent with the
     * request, and whether it is empty decides if an upload follows.
     */
    ArrayList<Attachment> selectedImages = new ArrayList<>();
    /**
     * Read from settings in onCreate and overwritten by the e-mail dialog. Its value when
     * submitRequest runs is the login sent with the request.
     */
    String userLogin;

    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        phoneEdit = findViewById(R.id.phone_number);
        noteEdit = findViewById(R.id.note_value);
        attachButton = findViewById(R.id.attach);
        attachButton.setOnClickListener(this);
        makeRequestButton = findViewById(R.id.make_request_btn);
        makeRequestButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        phoneContainer = findViewById(R.id.phone_container);
        phoneContainer.setOnClickListener(this);
        noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);
    }

    private void submitRequest() {
        showProgress();
        // Progress is shown once, and each exit of the callback hides it: on error, when the
        // upload finishes, or when there are no images. The car id and year are sent as strings,
        // together with the image count.
        enqueueRequest(ApiClient.getApiService().createRepairRequest(String.valueOf(auto.id), auto.model, String.valueOf(auto.year), userLogin, phoneEdit.getText().toString(), noteEdit.getText().toString(), selectedImages.size()), new ApiManager.Callback<List<String>>() {
            @Override
            public void onError(ApiManager.ErrorResult errorResult) {
                hideProgress();
            }

            @Override
            public void onSuccess(ApiManager.Result<List<String>> result) {
                if (selectedImages != null && !selectedImages.isEmpty()) {
                    // The second element of the returned list is taken as the id that the photos
                    // are uploaded against.
                    String id = result.data.get(1);
                    attachmentUploader.uploadPhotos(selectedImages, true, false, id, new PhotoUploader.UploadCallback() {
                        @Override
                        public void onFinished(boolean b) {
                            hideProgress();
                            showSuccessDialog();
                        }
                    });
                } else {
                    hideProgress();
                    showSuccessDialog();
                }
            }
        });
    }

    private void validateAndSubmit() {
        // The note must have at least 10 characters after trimming. For example, "  brakes  "
        // trims to 6 and is rejected with a toast. The phone field is not checked.
        if (noteEdit.getText().toString().trim().length() < 10) {
            ViewUtils.showToast(getApplicationContext(), "Введите достаточно длинное описание");
            return;
        }
        // Guests go through the e-mail dialog, whose send button calls submitRequest itself.
        // Logged-in users submit directly with the stored login.
        if (!SyncManager.isLoggedIn()) {
            showEmailDialog();
        } else {
            submitRequest();
        }
    }

    private void showEmailDialog() {
        final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_email_for_repair);
        View view = dialog.getContentView();
        final EditText emailEdit = view.findViewById(R.id.email_edit);
        Button sendButton = view.findViewById(R.id.send);
        Button cancelButton = view.findViewById(R.id.cancel);
        dialog.show();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login is assigned before submitRequest, because the request reads userLogin
                // when it is built. An address that is not an e-mail keeps the dialog open.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                    emailEdit.setError(getString(R.string.all_fieldRequired));
                    return;
                }
                userLogin = emailEdit.getText().toString();
                dialog.dismiss();
                submitRequest();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling sends nothing and leaves userLogin unchanged.
                dialog.dismiss();
            }
        });
    }

    private void openImagePicker() {
        // The current selection is passed in, so reopening the picker keeps earlier choices.
        // Request code 1 must match the check in onActivityResult.
        ImagePicker.with(this).setFolderMode(true).setShowCamera(true).setFolderTitle("Folder").setImageTitle("Tap to select").setAllowMultiple().setLimit(9).setMultiSelect(true).setCameraTitle("Camera").setSelectedImages(selectedImages).start(1);
    }

    private void showSuccessDialog() {
        String title = "Запрос отправлен";
        String body = "Вам на почту отправлено письмо с деталями запроса.\n\nВ ближайшее время на тот же адрес начнут поступать предложения от автосервисов\n\nУдачного обслуживания!";
        ActivityUtils.showInfoDialog(this, title, body);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with data replaces the list. A cancelled picker keeps the
        // previous selection.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            selectedImages = ImagePicker.getSelectedImages(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.attach) {
            // Code 7 is the same one given to PhotoUploader. The answer arrives in
            // onRequestPermissionsResult, which opens the picker if permission is granted.
            if (!permissionHelper.hasPermissions()) {
                Log.i(getClass().getSimpleName(), "Some needed permissions are missing. Requesting them.");
                permissionHelper.requestPermissions(7);
            } else {
                openImagePicker();
            }
        } else if (view.getId() == R.id.make_request_btn) {
            // Both send controls run the same validation.
            validateAndSubmit();
        } else if (view.getId() == R.id.send) {
            validateAndSubmit();
        } else if (view.getId() == R.id.phone_container) {
            phoneEdit.requestFocus();
        } else if (view.getId() == R.id.note_container) {
            noteEdit.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setContentView(R.layout.activity_auto_repair_form);
        initViews();
        permissionHelper = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The uploader shares the permission helper and request code 7, so its permission requests
        // come back through the same callback.
        attachmentUploader = new PhotoUploader(this, permissionHelper, 7);
        // submitRequest reads this car's id, model and year.
        auto = AppDatabase.getInstance().getCurrentAuto();
        userLogin = App.getSettings().getString("USER_LOGIN");
        // After recreation, this restores the images saved in onSaveInstanceState.
        if (bundle != null) {
            selectedImages = bundle.getParcelableArrayList("images");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(getClass().getSimpleName(), "onRequestPermissionsResult");
        // Any permission result is handled here whatever its request code. On a grant, the picker
        // opens at once, without another tap on attach.
        if (permissionHelper.verifyPermissions(permissions, grantResults)) {
            openImagePicker();
        } else {
            Toast.makeText(AutoRepairFormActivity.this, "Please grant permissions to be able to select files", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is cleared on every resume, including the return from the picker.
        phoneEdit.clearFocus();
        noteEdit.clearFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is written only when non-null, under the same key that onCreate reads back.
        if (selectedImages != null) {
            outState.putParcelableArrayList("images", selectedImages);
        }
    }
}
