/*
 * Stand-in for the Google Play Billing library's PurchaseHistoryResponseListener (billing 3.x API).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
