package app.network;

/** The password as the server stores and compares it: hex MD5. */
public class PasswordHasher {
    public static String hash(String password) {
        return SyncManager.md5(password);
    }
}
