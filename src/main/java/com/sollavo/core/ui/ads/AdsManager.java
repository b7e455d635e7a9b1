package com.sollavo.core.ui.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The app's ads, as the client features set them up: the interstitial that tab switches bring
 * and the floating ad of the pages that allow it. The station screen hears when either shows and
 * closes.
 */
public class AdsManager implements AdLifecycleCallback {

    private static AdsManager instance;

    private final Context appContext;
    /** The ad settings the manager counts for; null when the client shows no ads. */
    private AdsModel adsModel;
    /** Tab switches since the last interstitial was due. */
    private int switches;
    /** The station screen the interstitial shows over. */
    private DrawerBaseActivity screen;
    private InterstitialAd interstitial;
    private OguryFloatingAd floatingAd;

    private AdsManager(Context context) {
        appContext = context.getApplicationContext();
        setUp(currentAdsModel());
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        if (context instanceof DrawerBaseActivity && context != instance.screen) {
            instance.screen = (DrawerBaseActivity) context;
            instance.loadInterstitial();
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

    private void setUp(AdsModel ads) {
        adsModel = ads;
        switches = 0;
        if (floatingAd != null) {
            floatingAd.cancelAll();
            floatingAd = null;
        }
        if (ads != null && !TextUtils.isEmpty(ads.getOguryAdModel().getOguryAdId())) {
            floatingAd = new OguryFloatingAd(appContext, this);
            floatingAd.setupWithAdsModel(ads);
        }
        loadInterstitial();
    }

    private void loadInterstitial() {
        interstitial = null;
        if (screen != null && adsModel != null && !TextUtils.isEmpty(adsModel.getInterstitialAd())) {
            interstitial = new InterstitialAd(screen);
            interstitial.setAdUnitId(adsModel.getInterstitialAd());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    onAdDisplayed();
                }

                @Override
                public void onAdClosed() {
                    AdsManager.this.onAdClosed();
                    loadInterstitial();
                }
            });
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Counts a switch between pages: every switchesPerAd-th switch shows an interstitial, when
     * one is loaded.
     */
    public synchronized void showInterstitialIfNeeded(int switchesPerAd) {
        if (adsModel == null || adsModel.getAdNetwork() == null) {
            return;
        }
        switches++;
        if (switches >= switchesPerAd) {
            switches = 0;
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            } else {
                Logger.logD("AdsManager: an interstitial is due, but none is loaded");
            }
        }
    }

    /** The floating ad shows on the page when the page allows it, else stays away from it. */
    public void showFloatingAd(Activity page, boolean floatingPage, RecyclerView scrollView) {
        if (floatingAd != null) {
            floatingAd.setPageAvailable(floatingPage, page);
            if (floatingPage) {
                floatingAd.showWithRecycler(PlaybackServiceHelper.isPlaying(), page, scrollView);
            }
        }
    }

    /** Takes the client's ad settings again when they changed (a new station, a subscription). */
    public synchronized void reInitAdsIfNeed() {
        AdsModel current = currentAdsModel();
        if (current != adsModel) {
            setUp(current);
        }
    }

    /** Forgets the ad settings, the ads and the count; the next getInstance starts afresh. */
    public void destroy() {
        synchronized (AdsManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            setUp(null);
            screen = null;
        }
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(InterstitialAdInterface.AdType type, int code, String message) {
        Logger.logD("AdsManager: " + message);
    }

    @Override
    public void onAdDisplayed() {
        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis());
        if (screen != null) {
            screen.onAdDisplayed();
        }
    }

    @Override
    public void onAdClosed() {
        if (screen != null) {
            screen.onAdClosed();
        }
    }

    /** Whether Google's ads play without sound. */
    public static void muteMobileAd(boolean muted) {
        MobileAds.setAppMuted(muted);
    }
}
