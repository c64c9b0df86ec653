/* Stand-in for Google Play Billing, which needs the Play Store: answers unpaid; only a test queues a purchase. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
