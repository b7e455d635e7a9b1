/*
 * Stand-in for com.facebook.ads.NativeAd of Facebook Audience Network (audience-network-sdk): a
 * native ad of one placement; the loading is NativeAdBase's.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }
}
