/*
 * Uploads a list of photo attachments to one server endpoint, with one multipart request per
 * attachment. uploadPhotos first checks permissions through PermissionHelper and, if any are
 * missing, requests them and stops, so the caller must call it again once they are granted. Each
 * request is handed to the upload service with a delegate that logs progress and reports to the
 * caller's callback, but only from the last attachment in the list.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.evritro.R;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import media.Attachment;
import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

public class PhotoUploader {

    /**
     * Context used to build each upload request.
     */
    Context context;
    PermissionHelper permissionHelper;
    int requestCode;

    public PhotoUploader(Context context, PermissionHelper permissionHelper, int reqFilePermissionsCode) {
        this.permissionHelper = permissionHelper;
        this.context = context;
        this.requestCode = reqFilePermissionsCode;
    }

    public interface UploadCallback {
        void onFinished(boolean success);
    }

    /**
     * Takes the text after the last slash and passes it to FileNameUtil.normalize, so
     * "/sdcard/DCIM/a.jpg" gives the normalized form of "a.jpg"; a null path gives null.
     */
    private String getFileName(String realPath) {
        if(realPath == null) {
            return null;
        }
        String[] fileNameTokens = realPath.split("/");
        String fileName = fileNameTokens[fileNameTokens.length - 1];
        fileName = FileNameUtil.normalize(fileName);
        return fileName;
    }

    public void uploadPhotos(ArrayList<Attachment> attachments, boolean sendViaBolt, boolean sendViaFile, String login, UploadCallback callback) {
        if(LogHelper.debugEnabled) {
            for(int i = 0; i < attachments.size(); i++) {
                Attachment att = attachments.get(i);
                Log.e("PhotosUploader", "i=" + i + "; path=" + att.getPath() + "; name=" + att.getName() + "; id = " + att.getId());
            }
        }
        // A null helper skips the check entirely and uploads at once.
        if (permissionHelper != null && !permissionHelper.hasPermissions()) {
            Log.i(PhotoUploader.class.getSimpleName(), "Some needed permissions are missing. Requesting them.");
            permissionHelper.requestPermissions(requestCode);
            return;
        }

        String serverUrlString = app.network.ApiClient.server("https://api.example/") + "aj/";
        // Bolt wins when both flags are set; with neither set the URL ends at the base "aj/" path
        // with no script.
        if(sendViaBolt) {
            serverUrlString += "bolt_upload.php";
        } else if(sendViaFile) {
            serverUrlString += "file_upload.php";
        }
        for(int j = 0; j < attachments.size(); j++) {
            Attachment attachment = attachments.get(j);
            // Copied into final locals so the anonymous delegate below can capture them.
            final long id = attachment.getId();
            final String name = attachment.getName();
            final String realPath = attachment.getPath();

            try {
                final String userfile = getFileName(realPath);
                Log.i("PhotosUploader", "j=" + j + "; serverUrlString=" + serverUrlString + "; userfile=" + userfile + "; userId=" + login);
                // Every file is sent in the "userfile" field with ext fixed to jpg, whatever the
                // real type, and is retried at most once.
                MultipartUploadRequest request = new MultipartUploadRequest(context, serverUrlString)
                        .addFileToUpload(realPath, "userfile")
                        .addParameter("filename", userfile)
                        .addParameter("user_id", login)
                        .addParameter("ext", "jpg")
                        .setCustomUserAgent("AndroidUploadService/2.4.11")
                        .setMethod("POST")
                        .setMaxRetries(1);
                request.setUtf8Charset();

                String title = context.getString(R.string.str_file_upload);
                // Index copy for the delegate, used to recognize the last attachment.
                final int finalJ = j;
                request.setDelegate(new UploadStatusDelegate() {
                    @Override
                    public void onCancelled(Context context, UploadInfo uploadInfo) {
                        if(LogHelper.debugEnabled) {
                            Log.e("onCancelled", "" + uploadInfo.getTotalBytes());
                        }
                    }

                    @Override
                    public void onProgress(Context context, UploadInfo uploadInfo) {
                        if(LogHelper.debugEnabled) {
                            Log.i("PhotosUploader", "onProgress; name=" + name + "; userfile=" + userfile + "; " + uploadInfo.getProgressPercent() + "; total: " + uploadInfo.getTotalBytes());
                        }
                    }

                    @Override
                    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                        Log.e("PhotosUploader", "onError; id=" + id + "; userfile=" + userfile);
                        Log.e("PhotosUploader", "onError; serverResponse: " + (serverResponse == null ? null : serverResponse.getBodyAsString()));
                        Log.e("PhotosUploader", "onError; uploadInfo: " + uploadInfo.getProgressPercent());
                        if(exception != null) {
                            Log.e("PhotosUploader", "onError; uploadInfo: " + uploadInfo.toString());
                            Log.e("PhotosUploader", "onError; serverResponse: " + serverResponse);
                        }
                        // Only the last attachment reports, and only its own outcome; errors on
                        // earlier ones are logged and not passed on.
                        if(finalJ == attachments.size() - 1 && callback != null) {
                            callback.onFinished(false);
                        }
                    }

                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                        if(LogHelper.debugEnabled) {
                            Log.e("PhotosUploader", "onCompleted; userfile=" + userfile + "; " + serverResponse.getBodyAsString());
                        }
                        // The callback runs from the last attachment's end, with true here and false
                        // on its error. Earlier uploads may still be running in the upload service.
                        if(finalJ == attachments.size() - 1 && callback != null) {
                            callback.onFinished(true);
                        }
                    }

                });
                // Returns once the request is queued; the delegate methods run later as the
                // service progresses.
                request.startUpload();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }
}
