package camera;

import java.util.List;

import media.Attachment;

/** Stand-in for the image picker library's listener (not served): hears the pictures a camera result gave. */
public interface PickerCallback {
    void onImagesPicked(List<Attachment> images);
}
