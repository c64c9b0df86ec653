/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.drm.model;

public final class LicenseResponse {
    public enum RequestStatus { LICENSED, NOT_LICENSED, ERROR_VERIFICATION, ERROR_INVALID_LICENSING_KEYS, EXPIRED, UNKNOWN_ERROR }

    private final RequestStatus status;

    public LicenseResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
