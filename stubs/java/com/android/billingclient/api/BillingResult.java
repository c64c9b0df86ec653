/* Stand-in for Google Play Billing, which needs the Play Store: answers unpaid; only a test queues a purchase. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
