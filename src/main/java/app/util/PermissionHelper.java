package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private String[] permissions;

    /**
     * Android Activity
     */
    private Activity activity;

    /**
     * All missing permissions
     */
    private List<String> pendingPermissions = new ArrayList<String>();

    public PermissionHelper(Activity activity, String...permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Returns true only if every permission in the given grant results was granted.
     */
    public boolean verifyPermissions(String[] permissions, int[] results) {

        boolean result = false;

        // Null or empty input counts as not granted.
        if (permissions == null || permissions.length == 0 || results == null || results.length == 0) {
            return false;
        }

        // A repeated permission keeps its first result unless that was denied, in which case a
        // later result replaces it. Results must be at least as long as permissions, or indexing
        // throws.
        Map<String, Integer> grantResultsMap = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < permissions.length; i++) {

            if (!grantResultsMap.containsKey(permissions[i])) {
                grantResultsMap.put(permissions[i], results[i]);
            } else if (grantResultsMap.containsKey(permissions[i]) && grantResultsMap.get(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                grantResultsMap.put(permissions[i], results[i]);
            }
        }

        /* Check if all permissions are granted */
        for (Map.Entry<String, Integer> entry : grantResultsMap.entrySet()) {
            // True only if every entry is granted. The first denial ends the loop with false.
            if (entry.getValue() == PackageManager.PERMISSION_GRANTED)
                result = true;
            else {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Collects the permissions that are not granted yet.
     *
     * @return true if no permission needs to be requested
     */
    public boolean hasPermissions() {
        // Runtime permissions start at API 23. Below that, permissions are granted at install, so
        // nothing is collected.
        if (Build.VERSION.SDK_INT > 22) {
            pendingPermissions.clear();
            // Needs to check all of the available permissions
            for (String permission : permissions) {
                // From Android 10 the app's own storage folder needs no permission, and this one is
                // no longer granted at all.
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= 29) {
                    continue;
                }
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions sends whatever the list holds.
                    pendingPermissions.add(permission);
                }
            }

            if (pendingPermissions.isEmpty()) {
                return true;
            }

        } else {
            return true; // Pre-Marshmallow
        }

        return false;
    }

    /**
     * Requests missing permissions.
     */
    public void requestPermissions(int requestCode) {
        // Relies on hasPermissions having filled the list first. Otherwise an empty array is
        // requested.
        String[] pendingPermissions = this.pendingPermissions.toArray(new String[this.pendingPermissions.size()]);

        StringBuilder perms = new StringBuilder();
        perms.append("Requesting permissions:\n");
        for (String perm : pendingPermissions) {
            perms.append(perm).append("\n");
        }
        Log.i(PermissionHelper.class.getSimpleName(), perms.toString());

        ActivityCompat.requestPermissions(activity, pendingPermissions, requestCode);
    }
}
