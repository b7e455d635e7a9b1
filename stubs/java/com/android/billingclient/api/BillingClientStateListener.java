/*
 * Stand-in for the Google Play Billing library's BillingClientStateListener (billing 3.x API).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
