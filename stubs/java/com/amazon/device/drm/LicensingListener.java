/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse response);
}
