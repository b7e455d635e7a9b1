/*
 * Declares the callbacks a subscription model reports through, with no behaviour of its own.
 * subscriptionStateChanged carries two flags at once: whether a subscription exists and whether
 * the token is valid.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

/**
 * What the subscription model reports to its presenter.
 */
public interface SubscriptionModelListener {

    void subscribeLoginCompleted();

    void onServiceDied();

    void onServiceDisconnected();

    void onSubscriptionFound(String description);

    void onSubscriptionNotFound();

    void onServiceNotFound();

    void onRegistrationActivityCall(Intent intent);

    void onToastShow(String message);

    void billingServiceCreated(IntentSender pendingIntent);

    void subscriptionStateChanged(boolean isSubscriptionExist, boolean isTokenValid);
}
