/*
 * Stand-in for the Google Play Billing library's ConsumeResponseListener (billing 3.x API).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
