/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
