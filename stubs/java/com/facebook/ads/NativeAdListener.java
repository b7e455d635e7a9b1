/*
 * Stand-in for com.facebook.ads.NativeAdListener of Facebook Audience Network
 * (audience-network-sdk): the callbacks of a native ad load.
 */
package com.facebook.ads;

public interface NativeAdListener {

    void onMediaDownloaded(Ad ad);

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
