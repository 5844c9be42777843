package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.evritro.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File names of attachments: a stored attachment's file is named after its uid. */
public class FileNameUtil {
    /** The name after the last slash, e.g. "/data/attachments/k3j9x0a1bq.jpg" gives "k3j9x0a1bq.jpg". */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** The MD5 of the file's bytes as 32 hex digits; "" when it cannot be read. */
    public static String getChecksum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            return String.format("%032x", new java.math.BigInteger(1, md5.digest()));
        } catch (Exception e) {
            Log.e("FileNameUtil", "no checksum: " + path, e);
            return "";
        }
    }

    /** Keeps letters, digits, dots, dashes and underscores; anything else becomes "_". */
    public static String normalize(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The name without its extension, e.g. "k3j9x0a1bq.jpg" gives "k3j9x0a1bq". */
    public static String getUidFromFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The app's own folder on the external storage (no permission needed), or its inner files folder. */
    public static String getExternalDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /** A content URI of the file, readable by other apps the URI is handed to. */
    public static Uri getUri(String path) {
        return FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".fileprovider", new File(path));
    }

    /** Copies src into dir (made if missing) under the name; a file copied onto itself is left as it is. */
    public static void copyFile(File src, File dir, String name) {
        File dst = new File(dir, name);
        try {
            if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                return;
            }
            dir.mkdirs();
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            Log.e("FileNameUtil", "copy failed: " + src + " -> " + dst, e);
        }
    }
}
