/*
 * Builds a runtime permission request with chained setters, sends it under a fresh request code,
 * and routes the activity's answer back to that request. Pending requests wait in a static map
 * keyed by code, so the activity must forward onRequestPermissionsResult with the code it
 * received; an unknown or repeated code is ignored. Each asked permission is sorted into granted
 * or denied, and a denied one for which shouldShowRequestPermissionRationale is false is also
 * listed as permanently denied.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One runtime permission request: built with newRequest(), sent with request(activity), and
 * answered when the activity hands its onRequestPermissionsResult here.
 */
public final class PermissionManager {

    /**
     * Every access synchronizes on the map itself.
     */
    private static final Map<Integer, PermissionManager> pending = new HashMap<>();
    private static int nextRequestCode = 1;

    private final ArrayList<String> permissions = new ArrayList<>();
    private boolean required;
    private PermissionDeniedListener deniedListener;
    private PermissionResultListener resultListener;

    public static PermissionManager newRequest() {
        return new PermissionManager();
    }

    public PermissionManager withPermission(String permission) {
        permissions.add(permission);
        return this;
    }

    public PermissionManager setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public PermissionManager setDeniedListener(PermissionDeniedListener listener) {
        deniedListener = listener;
        return this;
    }

    public PermissionManager setResultListener(PermissionResultListener listener) {
        resultListener = listener;
        return this;
    }

    public void request(Activity activity) {
        int requestCode;
        synchronized (pending) {
            // Codes count up from 1 and are not reused while the process lives; the entry stays
            // until its answer removes it.
            requestCode = nextRequestCode++;
            pending.put(requestCode, this);
        }
        activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    /**
     * Sorts the answers; a permission missing from them (a cancelled request) counts as denied.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager request;
        synchronized (pending) {
            request = pending.remove(requestCode);
        }
        if (request == null) {
            return;
        }
        List<String> answered = Arrays.asList(permissions);
        ArrayList<String> granted = new ArrayList<>(), denied = new ArrayList<>(), permanentlyDenied = new ArrayList<>();
        ArrayList<String> asked = new ArrayList<>(request.permissions);
        // The loop walks what was asked, not the answer: asking for A and B with an answer for A
        // alone puts B in denied.
        for (String permission : asked) {
            int index = answered.indexOf(permission);
            if (index >= 0 && index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    permanentlyDenied.add(permission);
                }
            }
        }
        // A required request with any refusal reaches only the denied listener; otherwise the
        // result listener gets all four lists, even when some permissions were denied.
        if (request.required && !denied.isEmpty()) {
            if (request.deniedListener != null) {
                request.deniedListener.onDenied(new PermissionDeniedListener.Details(denied, permanentlyDenied));
            }
        } else if (request.resultListener != null) {
            request.resultListener.onResult(granted, denied, permanentlyDenied, asked);
        }
    }
}
