/*
 * Launches common outside activities from an Activity: a browser for a URL, the store page for
 * this app, or an email chooser with optional attachments.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

public class IntentHelper {

	public static void openUrl(final Activity activity, String url) {

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		activity.startActivity(i);
	}

	public static void openMarket(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		try {
			i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
			activity.startActivity(i);
		}
	}

	public static void sendEmail(Activity activity, String address, String subject, String text, Uri...intentExtraStreams) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setType("message/rfc822");
		builder.addEmailTo(address);
		builder.setSubject(subject);
		builder.setText(text);
		String title = "Send email...";
		builder.setChooserTitle(title);
		// A null array is skipped, and an empty one adds no attachments.
		if(intentExtraStreams != null) {
			for (Uri intentExtraStream : intentExtraStreams) {
				builder.addStream(intentExtraStream);
			}
		}
		Intent intent = builder.createChooserIntent();
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, "There are no email clients installed.",Toast.LENGTH_SHORT).show();
		}
	}
}
