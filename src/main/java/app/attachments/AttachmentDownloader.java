package app.attachments;

import android.util.Log;

import com.evritro.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.network.ApiClient;

/** Expense attachments on this device and their download from the server's image folder. */
public class AttachmentDownloader {
    public static File getAttachmentsDir() {
        File dir = new File(App.getAppContext().getFilesDir(), "attachments");
        dir.mkdirs();
        return dir;
    }

    /** The local and the server's file name of an attachment row. */
    public static String fileNameFor(String uid) {
        return uid + ".jpg";
    }

    /** Where the server keeps an attachment's file of this name. */
    public static String getUrl(String fileName) {
        return ApiClient.server("https://files.example/") + "usr/img/" + fileName;
    }

    /** Downloads the files of these attachment uids in the background, replacing local copies. */
    public static void downloadAttachments(final ArrayList<String> uids) {
        App.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String uid : uids) {
                    String name = fileNameFor(uid);
                    File target = new File(getAttachmentsDir(), name);
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(getUrl(name)).openConnection();
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Log.e("AttachmentDownloader", name + ": " + con.getResponseCode());
                            continue;
                        }
                        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AttachmentDownloader", name, e);
                    }
                }
            }
        });
    }
}
