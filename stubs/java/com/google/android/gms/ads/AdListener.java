/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), whose
 * ad loads never answer under Robolectric: the callbacks of an ad's load, opening and closing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The load failed; errorCode is one of AdRequest's ERROR_CODE_* values. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    /** The ad shows over the app. */
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
