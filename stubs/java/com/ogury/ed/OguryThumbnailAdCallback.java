/* Stand-in for the Ogury SDK's thumbnail ad callback (see OguryThumbnailAd). */
package com.ogury.ed;

public interface OguryThumbnailAdCallback {
    void onAdAvailable();

    void onAdNotAvailable();

    void onAdLoaded();

    void onAdNotLoaded();

    void onAdDisplayed();

    void onAdClosed();

    void onAdError(int error);
}
