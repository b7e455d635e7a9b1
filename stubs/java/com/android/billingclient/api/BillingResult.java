/*
 * Stand-in for the Google Play Billing library's BillingResult (billing 3.x API): the response
 * code of a billing call.
 */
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
