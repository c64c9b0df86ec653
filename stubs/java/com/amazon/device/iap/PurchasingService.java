/* Stand-in for the Amazon Appstore SDK, which needs the Appstore: answers unpaid; only a test adds a receipt. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers on the main looper to the last registered listener. */
public final class PurchasingService {

    /** Receipts a test added; a fulfilled one leaves the updates. */
    public static final List<Receipt> testReceipts = new ArrayList<>();
    public static final Set<String> fulfilledReceipts = new HashSet<>();
    public static final String PRICE = "USD 4.99";

    private static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Ignores reset: lists every unfulfilled test receipt each time, where the SDK without reset
     * returns only changes since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<>();
        for (Receipt receipt : testReceipts) {
            if (!fulfilledReceipts.contains(receipt.getReceiptId())) {
                receipts.add(receipt);
            }
        }
        final PurchasingListener target = listener;
        main.post(() -> target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            // Every SKU is priced at PRICE, unlike the SDK, which reports unknown SKUs as
            // unavailable.
            products.put(sku, new Product(sku, PRICE));
        }
        final PurchasingListener target = listener;
        main.post(() -> target.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
        return id;
    }

    /** SUCCESSFUL with a test's unfulfilled receipt for the SKU, else FAILED. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt found = null;
        // No purchase screen is shown; the last matching unfulfilled test receipt decides the
        // answer.
        for (Receipt receipt : testReceipts) {
            if (receipt.getSku().equals(sku) && !fulfilledReceipts.contains(receipt.getReceiptId())) {
                found = receipt;
            }
        }
        final PurchaseResponse response = new PurchaseResponse(id, found == null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL, found);
        final PurchasingListener target = listener;
        main.post(() -> target.onPurchaseResponse(response));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilledReceipts.add(receiptId);
        }
    }

    private PurchasingService() {
    }
}
