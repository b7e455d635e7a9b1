/*
 * Stand-in for com.facebook.ads.NativeAdBase of Facebook Audience Network (audience-network-sdk),
 * which can't load its code under Robolectric. A load answers on the main looper, as the SDK does,
 * through the listener of its load config: with an empty placement id it fails (no fill),
 * otherwise the ad becomes one plain ad whose headline and body name the placement, with no image.
 * As in the SDK, a loaded ad is invalidated after an hour.
 */
package com.facebook.ads;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

public abstract class NativeAdBase implements Ad {

    private static final long AD_LIFETIME_MS = 60 * 60 * 1000;

    private final String placementId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long loadedAt = -1;

    NativeAdBase(String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder() {
            private NativeAdListener listener;

            @Override
            public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
                this.listener = listener;
                return this;
            }

            @Override
            public NativeLoadAdConfig build() {
                final NativeAdListener adListener = listener;
                return () -> adListener;
            }
        };
    }

    public void loadAd(NativeLoadAdConfig config) {
        final NativeAdListener listener = config.getAdListener();
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) {
                    listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No placement id"));
                }
                return;
            }
            loadedAt = SystemClock.elapsedRealtime();
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    public boolean isAdInvalidated() {
        return isAdLoaded() && SystemClock.elapsedRealtime() - loadedAt > AD_LIFETIME_MS;
    }

    public String getAdHeadline() {
        return isAdLoaded() ? placementId : null;
    }

    public String getAdBodyText() {
        return isAdLoaded() ? "An ad of the placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return isAdLoaded() ? "Learn more" : null;
    }

    /** The SDK's type for it is its own image class; the stand-in's ads have no image. */
    public Drawable getAdIcon() {
        return null;
    }

    public interface NativeLoadAdConfig {
        NativeAdListener getAdListener();
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeLoadAdConfig build();
    }
}
