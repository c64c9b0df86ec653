/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.LicenseResponse;

/** The licence is always refused. */
public final class LicensingService {

    public static void verifyLicense(Context context, final LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    public static String getAppstoreSDKMode() {
        return "SANDBOX";
    }

    private LicensingService() {
    }
}
