package image;

/**
 * Stand-in for the unidentified image library's image source, the type app.callback.ScanCallback
 * hands on; nothing reads a member of it, so it declares none.
 */
public class ImageSource {
}
