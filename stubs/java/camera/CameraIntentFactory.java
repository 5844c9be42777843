package camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import media.Attachment;

/**
 * Stand-in for the image picker library's camera module (not served). The system camera takes the
 * picture and hands it back in its result, where it is saved as a file of the app's cache.
 */
public class CameraIntentFactory implements PickerProvider {
    public Intent getCameraIntent(Activity activity) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** Calls back with the picture of the camera's result, or with none when it has none. */
    public void handleResult(Activity activity, Intent data, PickerCallback callback) {
        ArrayList<Attachment> images = new ArrayList<>();
        Bitmap picture = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (picture != null) {
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                images.add(new Attachment(0, file.getName(), file.getPath(), true));
            } catch (Exception e) {
                Log.e("CameraIntentFactory", "cannot save the picture", e);
            }
        }
        callback.onImagesPicked(images);
    }
}
