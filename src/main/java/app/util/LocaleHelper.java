/*
 * Stores the user's chosen language code in the default SharedPreferences and applies it to the
 * JVM default locale and the context's resources; it can also fetch a single string in another
 * locale without switching. setLocale saves before applying, and applySavedLocale reapplies the
 * stored code, falling back to the current default language when none is saved.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    public static String getPersistedLanguage(Context context) {
        Locale loc = Locale.getDefault();
        return readSavedLanguage(context, loc.getLanguage());
    }
    public static String getLocalizedString(Locale locale, int stringRes, Context ctx) {
        String localizedString = null;
        // From API 17 a copied configuration feeds a separate context, so the shared resources are
        // never changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = new Configuration(ctx.getResources().getConfiguration());
            conf.setLocale(locale);
            Context localizedContext = ctx.createConfigurationContext(conf);
            localizedString = localizedContext.getText(stringRes).toString();
        } else {
            // Older releases have no such context, so the shared configuration is swapped, read
            // and restored; other code using these resources meanwhile sees the temporary locale.
            Resources resources = ctx.getResources();
            Configuration conf = resources.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = locale;
            resources.updateConfiguration(conf, null);
            localizedString = resources.getString(stringRes);
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }
        return localizedString;
    }

    private static String readSavedLanguage(Context context,  String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE_KEY, defaultLanguage);
    }

    private static final String SELECTED_LANGUAGE_KEY = "Locale.Helper.Selected.Language";

    public static void applySavedLocale(Context context) {

        setLocale(context, readSavedLanguage(context, Locale.getDefault().getLanguage()));
    }

    private static void saveLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE_KEY, language);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // readSavedLanguage at once.
        editor.apply();
    }

    public static void setLocale(Context context, String language) {

        saveLanguage(context, language);

        updateResources(context, language);
    }

    private static void updateResources(Context context, String language) {

        // Builds a language-only locale, so "de" gives a locale with no country.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}
