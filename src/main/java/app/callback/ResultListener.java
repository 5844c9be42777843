/*
 * Callback for restoring saved Bundle state and reporting progress as a percentage.
 */
package app.callback;

import android.os.Bundle;

public interface ResultListener
{
	public void onRestoreState(Bundle state);

	public void onProgress(int percentage);
}
