/*
 * A screen hands a subclass of this adapter to the subscription presenter and overrides only what
 * it reacts to. Any event it leaves alone returns without effect, including the requests to bind
 * and unbind the billing service.
 */
package com.sollavo.v2.utils;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;

import com.sollavo.v2.presenters.SubscriptionPresenter;

/**
 * Subscription events that a screen does not care about: each does nothing. A screen overrides
 * the events it handles.
 */
public class SubsciptionEventImpl implements SubscriptionPresenter.OnSubscriptionEventsListener {

    @Override
    public void onSubscriptionFound(String sku) {
    }

    @Override
    public void onSubscriptionNotFound() {
    }

    @Override
    public void onServiceNotFound() {
    }

    /**
     * Without an override no binding happens, so the connection passed in gets no callbacks
     * through this path.
     */
    @Override
    public void bindBillingService(Intent intent, ServiceConnection mServiceConn, int flags) {
    }

    @Override
    public void unbindBillingService(ServiceConnection mServiceConn) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onServiceDied() {
    }

    @Override
    public void checkSubscription() {
    }

    @Override
    public void subscribeLoginCompleted() {
    }

    /**
     * The pending intent for the purchase flow is dropped here, so a screen that starts purchases
     * has to override this to launch it.
     */
    @Override
    public void billingServiceCreated(IntentSender pendingIntent) {
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
    }

    @Override
    public void onToastShow(String placeholder) {
    }

    @Override
    public void onSubscribePressed() {
    }

    @Override
    public void onSubscriptionNotExists() {
    }

    @Override
    public void onSubscriptionValid() {
    }

    @Override
    public void onTokenIsNotValid() {
    }

    @Override
    public void onSubscriptionProblem() {
    }
}
