/*
 * Callback that is handed the ImageSource of a scan.
 */
package app.callback;

import image.ImageSource;

public interface ScanCallback
{
	public void onScanned(ImageSource imageSource);
}
