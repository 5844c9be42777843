/*
 * Lazily created singleton wrapping the app's private "preferences" file, with getters that fall
 * back to fixed defaults: empty string, false, -1 and -1L.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

	private static PreferenceHelper instance;
	private static SharedPreferences prefs;

	private PreferenceHelper(Context ctx) {
		// Uses the application context, so the held preferences do not keep an Activity alive.
		prefs = ctx.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static PreferenceHelper getInstance(Context ctx) {

		if (instance == null) {

			instance = new PreferenceHelper(ctx);
		}

		return instance;
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public boolean getBooleanOrDefault(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public int getInt(String key) {
		return prefs.getInt(key, -1);
	}

	public long getLong(String key) {
		return prefs.getLong(key, -1L);
	}

	public void remove(String key) {

		/**
		 * Remove list entries stored under this key.
		 */
		if (contains(key + "_length")) {

			int length = getInt(key + "_length");

			if (length >= 0) {

				// remove length
				prefs.edit().remove(key + "_length").apply();

				for (int i = 0; i < length; i++) {

					prefs.edit().remove(key + "[" + i + "]").apply();
				}
			}
		}

		// The final removal uses commit, which writes synchronously, while the list entries above
		// use apply.
		prefs.edit().remove(key).commit();
	}

	public void putString(String key, String value) {

		prefs.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {

		prefs.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {

		prefs.edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}
}
