package com.sollavo.core.ui.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;

/**
 * The app's ads, as the client features set them up.
 */
public class AdsManager {

    private static AdsManager instance;

    /** The ad settings the manager counts for; null when the client shows no ads. */
    private AdsModel adsModel;
    /** Tab switches since the last interstitial was due. */
    private int switches;

    private AdsManager() {
        adsModel = currentAdsModel();
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /** Milliseconds that must pass between two ads (prerolls included); 0 without ad settings. */
    public static long getAdTimeInterval() {
        AdsModel ads = currentAdsModel();
        return ads != null ? ads.getTimeInterval() : 0;
    }

    private static AdsModel currentAdsModel() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        return features != null ? features.getFeatureAds() : null;
    }

    /**
     * Counts a switch between pages: every switchesPerAd-th switch an interstitial is due. The
     * app shows no interstitials yet, so a due one is only logged.
     */
    public synchronized void showInterstitialIfNeeded(int switchesPerAd) {
        if (adsModel == null || adsModel.getAdNetwork() == null) {
            return;
        }
        switches++;
        if (switches >= switchesPerAd) {
            switches = 0;
            Logger.logD("AdsManager: an interstitial is due after " + switchesPerAd + " switches; none is shown yet");
        }
    }

    /** Takes the client's ad settings again when they changed (a new station, a subscription). */
    public synchronized void reInitAdsIfNeed() {
        AdsModel current = currentAdsModel();
        if (current != adsModel) {
            adsModel = current;
            switches = 0;
        }
    }

    /** Forgets the ad settings and the count; the next getInstance starts afresh. */
    public void destroy() {
        synchronized (AdsManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            adsModel = null;
            switches = 0;
        }
    }

    /** Whether Google's ads play without sound. */
    public static void muteMobileAd(boolean muted) {
        MobileAds.setAppMuted(muted);
    }
}
