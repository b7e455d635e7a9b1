/*
 * Declares the operations a subscription model offers, with no state or behaviour of its own.
 * setListener takes a SubscriptionModelListener. The other methods cover login and purchase,
 * billing service details, subscription checks, and the prompt's texts and rescheduling.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.text.Spanned;

/**
 * The subscription model as its presenter drives it: the store's subscription state, the purchase
 * and restore flows, and the texts and schedule of the "subscribe?" prompt.
 */
public interface SubscriptionModelEvent {

    void setListener(SubscriptionModelListener listener);

    void logInPressed();

    void subscribePressed(String packageName);

    void setSKU(String productId);

    void restoreSubscription();

    void makeBillingRequest(String appPackage);

    Spanned fetchSubscriptionDescription();

    boolean canShowSubscriptionDialog();

    boolean isSubscriptionExists();

    /**
     * Two overloads: one takes a count of days, the other none.
     */
    void reScheduleDialog(int days);

    void reScheduleDialog();

    String translateString(String key);

    boolean isSubscribed();

    /**
     * Same parameters as an activity's onActivityResult, so the driver can pass its results
     * through.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isVendingAppInstalled();

    String getBillingAction();

    String getBillingPackage();

    ServiceConnection getConnectionService();

    String getDialogTitle();

    String getMessage();

    String getPositiveButtonTitle();

    String getNegativeButtonTitle();

    void checkSubscription();

    void checkForBoughtSubscription(boolean withHistory);

    void checkForSubscription();

    boolean isItEarlyToShow();

    boolean isSubscriptionAvailable();

    void resoreSubscriptionData();

    void sendTokenRequest(Object purchaseObject);

    void setUserSubscribed(boolean subscribed);
}
