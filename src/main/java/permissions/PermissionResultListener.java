package permissions;

import java.util.ArrayList;

/**
 * Told the answers of a request in which no required permission was refused.
 */
public interface PermissionResultListener {

    void onResult(ArrayList granted, ArrayList denied, ArrayList permanentlyDenied, ArrayList asked);
}
