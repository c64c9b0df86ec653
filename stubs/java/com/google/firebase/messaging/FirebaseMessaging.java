/* Stand-in for Firebase Cloud Messaging: with no Google services here, no push token can be had. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Completes unsuccessfully. */
    public Task<String> getToken() {
        return new Task<>(false, null);
    }
}
