/*
 * Receives the refusals of a PermissionManager request that is marked required and had at least
 * one permission refused.
 */
package permissions;

import java.util.ArrayList;

/**
 * Told when a required permission was refused.
 */
public interface PermissionDeniedListener {

    void onDenied(Details details);

    /**
     * Every entry of permanentlyDenied also appears in denied.
     */
    final class Details {
        public final ArrayList<String> denied;
        public final ArrayList<String> permanentlyDenied;

        Details(ArrayList<String> denied, ArrayList<String> permanentlyDenied) {
            this.denied = denied;
            this.permanentlyDenied = permanentlyDenied;
        }
    }
}
