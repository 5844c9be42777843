/*
 * Logs a message at info level in pieces of at most 4000 characters, so 9000 characters go out as
 * 4000, 4000 and 1000.
 */
package app.util;

import android.util.Log;

public class LogHelper {

    public static boolean debugEnabled = false;

    public static void logLong(String tag, String message) {
        if(message.length() > 4000) {
            Log.i(tag, message.substring(0, 4000));
            logLong(tag, message.substring(4000));
        } else {
            Log.i(tag, message);
        }
    }
}
