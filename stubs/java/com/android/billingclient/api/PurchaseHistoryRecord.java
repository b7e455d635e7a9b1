/*
 * Stand-in for the Google Play Billing library's PurchaseHistoryRecord (billing 3.x API, one SKU
 * per record): a purchase the account made of a product.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {

    private final String sku;
    private final String type;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String type, String purchaseToken) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
