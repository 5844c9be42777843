package app.util;

/** File names of attachments: a stored attachment's file is named after its uid. */
public class FileNameUtil {
    /** Keeps letters, digits, dots, dashes and underscores; anything else becomes "_". */
    public static String normalize(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The name without its extension, e.g. "k3j9x0a1bq.jpg" gives "k3j9x0a1bq". */
    public static String getUidFromFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
