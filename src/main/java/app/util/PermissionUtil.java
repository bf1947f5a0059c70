package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks: whether the app already holds the given permissions.
 */
public class PermissionUtil {

    /** True when every one of the permissions is granted to the app. */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** True when the permission is granted to the app. */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
