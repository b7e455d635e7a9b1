package com.sollavo.core.ui.ads;

import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;

/**
 * The app's ads, as the client features set them up.
 */
public class AdsManager {

    /** Milliseconds that must pass between two ads (prerolls included); 0 without ad settings. */
    public static long getAdTimeInterval() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        return ads != null ? ads.getTimeInterval() : 0;
    }

    /** Whether Google's ads play without sound. */
    public static void muteMobileAd(boolean muted) {
        MobileAds.setAppMuted(muted);
    }
}
