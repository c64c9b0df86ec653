/*
 * Reports whether the running process holds a given permission, checked by its own pid and uid;
 * the class can't be instantiated.
 */
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {

    public static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionUtils() {
    }
}
