/* Stand-in for Google Play Billing, which needs the Play Store: answers unpaid; only a test queues a purchase. */
package com.android.billingclient.api;

public final class ProductDetails {
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String price) {
        offer = new OneTimePurchaseOfferDetails(price);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
