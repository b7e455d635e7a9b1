package com.sollavo.v2.models.mvp;

/**
 * What a subscription model sells.
 */
public enum SubscriptionType {
    SUBSCRIPTION
}
