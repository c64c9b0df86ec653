package permissions;

import android.Manifest;

/**
 * The runtime permissions the app asks for.
 */
public final class Permission {

    public static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    private Permission() {
    }
}
