package picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evritro.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import media.Attachment;

/**
 * Stand-in for the image picker library (not served). The system's picker chooses the images; each
 * comes back as a readable file, copied into the app's cache.
 */
public class ImagePicker {
    private final Activity activity;
    private boolean multiple;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    // The folder view, the texts and the camera tile belong to the library's own gallery screen;
    // the system picker has its own, so these options change nothing there.
    public ImagePicker setFolderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker setFolderTitle(String title) {
        return this;
    }

    public ImagePicker setEmptyMessage(String message) {
        return this;
    }

    public ImagePicker setShowAll() {
        return this;
    }

    public ImagePicker setShowCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker setCameraTitle(String title) {
        return this;
    }

    // AutoRepairFormActivity's words: the image title belongs to the gallery screen, and the
    // system picker takes no limit.
    public ImagePicker setImageTitle(String title) {
        return this;
    }

    public ImagePicker setAllowMultiple() {
        return setMultiple(true);
    }

    public ImagePicker setMultiSelect(boolean multiSelect) {
        return setMultiple(multiSelect);
    }

    public ImagePicker setLimit(int limit) {
        return this;
    }

    /** The system picker cannot mark earlier picks; only the new ones come back. */
    public ImagePicker setSelectedImages(ArrayList<Attachment> selected) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked images of a picker result, each as a file of its own. */
    public static ArrayList<Attachment> getSelectedImages(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        if (clip == null && data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<Attachment> picked = new ArrayList<>();
        File dir = new File(App.getInstance().getCacheDir(), "picked");
        dir.mkdirs();
        for (Uri uri : uris) {
            File file = new File(dir, UUID.randomUUID() + ".jpg");
            try (InputStream in = App.getInstance().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                picked.add(new Attachment(0, file.getName(), file.getPath(), true));
            } catch (Exception e) {
                Log.e("ImagePicker", "cannot read " + uri, e);
            }
        }
        return picked;
    }
}
