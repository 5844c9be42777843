package camera;

/** Stand-in for the image picker library's camera module type (not served): what takes pictures for a form. */
public interface PickerProvider {
}
