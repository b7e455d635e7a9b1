/*
 * Loads one native ad at a time from Google's AdLoader or Facebook's NativeAd, choosing the
 * network named in the attached AdsModel, and passes accepted ads to the registered AdmobListener
 * set. attachAdsModel must run first, because it stores the network choice and unit ids that
 * isAdExists, fetchAd, setupGoogleAds and registerFacebookAd read. prefetchAd registers a listener
 * and calls fetchAd, which takes lockFetch and starts a load. The SDK callbacks release the lock,
 * check the ad's headline and body, and notify listeners. A shared failure counter drives
 * fallback: a failed Google load switches to the Facebook default placement, and Facebook errors
 * retry Google, until the counter reaches six.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

class AdmobFetcherV2 {

	private val TAG = AdmobFetcherV2::class.java.simpleName

    /**
     * Facebook placement used after a Google load fails; when it is empty, a Google failure
     * triggers no fallback and no listener notice.
     */
    private var facebookDefaultAd: String? = null
    private var facebookAdLoader: NativeAd? = null
    /**
     * Starts Facebook loads on the main looper for fetches begun on other threads; only message 1
     * is acted on.
     */
    private var facebookHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                loadFacebookAd()
            }
        }
    }

    /**
     * Assigned by registerFacebookAd, which loadFacebookAd runs whenever no NativeAd exists yet,
     * so it is set before the first loadAd.
     */
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig

    private var adLoader: AdLoader? = null
    private var admobReleaseUnitId: String? = null

    private val mAdNativeListeners = HashSet<AdmobListener>()
    private var mContext: WeakReference<Context>

    /**
     * Set by a Google failure when a Facebook default exists, and cleared only when Google
     * delivers an ad; while set, registerFacebookAd uses facebookDefaultAd and Facebook errors may
     * retry Google.
     */
    private var googleAdFailed: Boolean = false
    private var isGoogleAd: Boolean = false
    /**
     * Consecutive failures across both networks, reset to zero whenever either SDK loads an ad.
     * Trace: Google fails (1), so Facebook loads; Facebook errors (2), so Google retries; this
     * continues through 3, 4 and 5, and the Facebook error at 6 stops the chain.
     */
    private var mFetchFailCount: Int = 0
    var lockFetch: AtomicBoolean = AtomicBoolean()
    var testDeviceId: String? = null

    constructor(context: Context?) {
        // The context is held weakly, so fetchAd skips the request once it has been collected.
        this.mContext = WeakReference<Context>(context)
        AdsManager.muteMobileAd(true)
    }

    private fun canUseThisFacebookAd(adNative: Ad): Boolean {
        var res = false
        if (adNative is NativeAd) {
            val headline: String? = adNative.adHeadline
            val body: String? = adNative.adBodyText
            // An ad is passed to listeners only when both headline and body are non-empty; other
            // ads are reported to them as a failed load.
            res = !TextUtils.isEmpty(headline) && !TextUtils.isEmpty(body)
        }
        return res
    }

    /**
     * Uses the same headline-and-body rule as the Facebook check; a null ad is rejected.
     */
    private fun canUseThisGoogleAd(adNative: UnifiedNativeAd?): Boolean {
        var res = false
        if (adNative != null) {
            val headline: String? = adNative.headline
            val body: String? = adNative.body
            res = !TextUtils.isEmpty(headline) && !TextUtils.isEmpty(body)
        }
        return res
    }

    @Synchronized
    private fun fetchAd() {
        if (isAdExists()) {
            if (mContext.get() != null) {
                Logger.logD("$TAG: Fetching Ad now")
                // getAndSet makes this the single gate: a second fetch returns here until a
                // loaded ad (used or rejected), an error or a Google failure sets lockFetch back
                // to false.
                if (lockFetch.getAndSet(true)) {
                    return
                }
                if (isGoogleAd) {
                    loadSingleGoogleAd()
                } else {
                    // Facebook loads start on the main thread, either directly when already there
                    // or by posting message 1 to facebookHandler.
                    val thread = Thread.currentThread()
                    val mainLooper = Looper.getMainLooper()
                    if (mainLooper.getThread() == thread) {
                        loadFacebookAd()
                    } else {
                        facebookHandler.obtainMessage(1).sendToTarget()
                    }
                }
            } else {
                // A missing context counts as a failure; lockFetch is untouched because it is only
                // taken after this check.
                mFetchFailCount++
                Logger.logD("$TAG: Context is null, not fetching Ad")
            }
        } else {
            Logger.logD("$TAG: Ad doesn't exists. Skip ad request")
        }
    }

    @Synchronized
    private fun getAdRequest(): AdRequest {
        // Builds a plain request with no extras, fresh for each Google load.
        val builder = AdRequest.Builder()
        return builder.build()
    }


    /**
     * Runs when the Google SDK reports a failure; it releases the fetch lock before any fallback
     * starts.
     */
    private fun googleAdFailed() {
        lockFetch.set(false)
        mFetchFailCount++
        if (!TextUtils.isEmpty(facebookDefaultAd)) {
            googleAdFailed = true
            notifyLoadAdFailed(true)
            // The fallback load is skipped once six failures have accumulated.
            if (mFetchFailCount < 6) loadFacebookAd()
        }
    }

    private fun loadFacebookAd() {
        val loader = facebookAdLoader
        // A new NativeAd is created when none exists or the previous one has already loaded or
        // been invalidated, so each load uses a fresh object and a rebuilt loadAdConfig.
        if (loader == null || loader.isAdLoaded() || loader.isAdInvalidated()) {
            registerFacebookAd()
            Logger.logD("$TAG: Init facebook Ad")
        }
        Logger.logD("$TAG: Load facebook Ad")
        try {
            // Exceptions from loadAd are logged and not rethrown.
            facebookAdLoader!!.loadAd(loadAdConfig)
        } catch (e: Exception) {
            Logger.logE("$TAG: Cannot load the facebook Ad", e)
        }

    }

    private fun loadSingleGoogleAd() {
        if (isGoogleAd) {
            Logger.logD("$TAG: Load Single google ad")
            // Builds the loader lazily when attachAdsModel did not, for example after
            // setGoogleAd(true).
            if (adLoader == null) setupGoogleAds()
            if (adLoader != null) adLoader!!.loadAd(getAdRequest())
        }
    }

    private fun notifyFacebookAdFetched(ad: Ad?) {
        for (listener in mAdNativeListeners) {
            listener.onFacebookAdFetched(ad)
        }
    }

    private fun notifyGoogleAdFetched(ad: UnifiedNativeAd?) {
        for (listener in mAdNativeListeners) {
            listener.onGoogleAdFetched(ad)
        }
    }

    private fun notifyLoadAdFailed(isGoogle: Boolean) {
        for (listener in mAdNativeListeners) {
            listener.onLoadAdFailed(isGoogle)
        }
    }

    @Synchronized
    private fun onFacebookAdFetched(adNative: Ad) {
        // The lock is released before listeners run, so a listener can request the next ad from
        // inside its callback.
        lockFetch.set(false)
        if (canUseThisFacebookAd(adNative)) {
            Logger.logD("$TAG: Facebook onAdFetched")
            notifyFacebookAdFetched(adNative)
        } else {
            notifyLoadAdFailed(false)
        }
    }

    @Synchronized
    private fun onGoogleAdFetched(adNative: UnifiedNativeAd) {
        lockFetch.set(false)
        if (canUseThisGoogleAd(adNative)) {
            Logger.logD("$TAG: Google onAdFetched")
            notifyGoogleAdFetched(adNative)
        } else {
            notifyLoadAdFailed(true)
        }
    }

    @Synchronized
    private fun registerFacebookAd() {
        // After a Google failure the Facebook default placement is used; otherwise
        // admobReleaseUnitId is used, or the literal "FACEBOOK_PLACEMENT_ID" when that id is
        // empty.
        val placementId: String?
        if (googleAdFailed) {
            placementId = facebookDefaultAd
        } else {
            placementId = if (TextUtils.isEmpty(admobReleaseUnitId)) "FACEBOOK_PLACEMENT_ID" else admobReleaseUnitId
        }
        facebookAdLoader = NativeAd(mContext.get(), placementId)
        val nativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onMediaDownloaded")
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdLoaded")
                // The counter resets on any load, even if onFacebookAdFetched then rejects the
                // ad's content.
                mFetchFailCount = 0
                onFacebookAdFetched(ad)
            }

            override fun onError(ad: Ad, adError: AdError) {
                Logger.logD("$TAG: Facebook onAdFailedToLoad " + adError.errorMessage)
                lockFetch.set(false)
                mFetchFailCount++
                notifyLoadAdFailed(false)
                // Ad request failed
                if (mFetchFailCount < 6 && isGoogleAd && googleAdFailed) {
                    loadSingleGoogleAd()
                }
            }

            override fun onAdClicked(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdClicked")
            }

            override fun onLoggingImpression(ad: Ad) {
                Logger.logD("$TAG: Facebook onLoggingImpression")
            }
        }
        loadAdConfig = facebookAdLoader!!.buildLoadAdConfig().withAdListener(nativeAdListener).build()
    }

    @Synchronized
    private fun setupGoogleAds() {
        if (isGoogleAd) {
            val adUnitId: String?
            if (TextUtils.isEmpty(admobReleaseUnitId)) {
                // An empty unit id is passed to the Builder as "" rather than null.
                adUnitId = ""
            } else {
                adUnitId = admobReleaseUnitId
            }

            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            val builder = AdLoader.Builder(mContext.get(), adUnitId!!)
                    .forUnifiedNativeAd { unifiedNativeAd ->
                        googleAdFailed = false
                        mFetchFailCount = 0
                        onGoogleAdFetched(unifiedNativeAd)
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            Logger.logD("$TAG: Google onAdFailedToLoad " + errorCode.toString())
                            googleAdFailed()
                        }
                    })
                    .withNativeAdOptions(
                            NativeAdOptions.Builder()
                                    .setVideoOptions(videoOptions)
                                    .build())
            adLoader = builder.build()
        }
    }

    @Synchronized
    fun addListener(listener: AdmobListener) {
        // Held in a HashSet, so adding the same listener twice has no effect.
        mAdNativeListeners.add(listener)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        // Google is used only when adNetwork equals "adMob" exactly; any other value, including
        // null, selects Facebook.
        isGoogleAd = TextUtils.equals("adMob", adsModel.adNetwork)
        admobReleaseUnitId = adsModel.advancedNativeAd
        facebookDefaultAd = adsModel.facebookNativeAd
        // Rebuilds the Google loader from the new id each time the model names adMob; for other
        // networks any earlier loader is kept.
        setupGoogleAds()
    }

    /**
     * Check is the ad unit ids exist
     *
     * @return is one of the ID is exist
     */
    fun isAdExists(): Boolean {
        // True when at least one of the two ids is non-empty.
        return !(TextUtils.isEmpty(admobReleaseUnitId) && TextUtils.isEmpty(facebookDefaultAd))
    }

    /**
     * Prefetch the Ad
     *
     * @param listener the AdmobListener Interface
     */
    @Synchronized
    fun prefetchAd(listener: AdmobListener) {
        Logger.logD("$TAG: fetch ad from prefetchAds() method")
        addListener(listener)
        fetchAd()
    }

    @Synchronized
    fun removeListener(listener: AdmobListener) {
        mAdNativeListeners.remove(listener)
    }

    @Deprecated("")
    fun setGoogleAd(googleAd: Boolean) {
        // Only flips the flag; the Google loader is built lazily on the next Google fetch.
        isGoogleAd = googleAd
    }

    interface AdmobListener {
        fun onFacebookAdFetched(ad: Ad?)
        fun onGoogleAdFetched(ad: UnifiedNativeAd?)
        fun onLoadAdFailed(isGoogle: Boolean)
    }

    companion object {
        private const val MAX_FETCH_ATTEMPT = 3
    }
}
