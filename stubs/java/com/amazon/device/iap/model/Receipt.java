/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId, sku;
    private final boolean canceled;
    /**
     * Set when this object is built, not taken from a recorded purchase as in the SDK.
     */
    private final long purchaseDate = System.currentTimeMillis();

    public Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId).put("sku", sku).put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
