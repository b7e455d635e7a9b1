/*
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads): the
 * SDK-wide settings; here whether ads play their sound.
 */
package com.google.android.gms.ads;

public class MobileAds {

    private static volatile boolean appMuted;

    private MobileAds() {
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
