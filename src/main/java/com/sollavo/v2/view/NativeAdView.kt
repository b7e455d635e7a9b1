/*
 * Shows one native ad from Google or Facebook inside a FrameLayout, inflating the layout that
 * matches the network and size and then sizing itself from the result. The constructor reads
 * isLarge and optimalHeight, inflates the Google layout and creates the fetcher. attachAdsModel
 * hands the fetcher its model and may swap in the Facebook layout. The fetch methods throttle
 * prefetch calls, and the fetcher answers through the listener callbacks, which re-inflate, bind
 * and set the height.
 */
package com.sollavo.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.nobexinc.v2.rc.R

class NativeAdView : FrameLayout, AdmobFetcherV2.AdmobListener {

    private lateinit var adMobFetcher: AdmobFetcherV2
    /**
     * Time in milliseconds of the last prefetch; at 0 the first check is always due, since the
     * current time minus 0 exceeds 30000.
     */
    private var adRequestTime: Long = 0
    /**
     * Set by the fetch callbacks and cleared on failure; while false, the fetch methods request
     * again without waiting.
     */
    private var adFetched = false
    var adsModelAttached = false
    private var adSource = 0
    private lateinit var adView: View
    /**
     * isAdFailed needs both failure flags true, and only then does the view collapse to zero
     * height.
     */
    var googleAdfailed = false
    var facebookAdFailed = false
    private var isLarge = true
    var allowAdRequest = true
    private val TAG = "NativeAdView"
    /**
     * Used only for large layouts; without the XML attribute it comes from the
     * playlist_install_ad_height dimension.
     */
    private var optimalHeight = 0
    /**
     * Last list position requested, compared in fetchAdForPosition so that a reused view fetches
     * again.
     */
    private var position: Int = 0

    @JvmOverloads
    constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0,
            isLarge: Boolean = false
    ) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.NativeAdView, defStyleAttr, 0
        )
        // The XML attribute wins; the constructor argument is only its default.
        this.isLarge = a.getBoolean(R.styleable.NativeAdView_isLarge, isLarge)
        optimalHeight = a.getDimensionPixelOffset(R.styleable.NativeAdView_optimalHeight, context.resources.getDimensionPixelSize(R.dimen.playlist_install_ad_height))
        a.recycle()
        // Starts with the Google layout; attachAdsModel or a Facebook callback replaces it.
        setupAdView()
        configureAdView()
    }

    constructor(context: Context, isLarge: Boolean = false): this(context, null, 0, isLarge)

    constructor(context: Context, attrs: AttributeSet?, isLarge: Boolean): this(context, attrs, 0, isLarge)

    /**
     * Does not re-layout; the value applies at the next setupViewHeight.
     */
    fun setOptimalHeight(optimalHeight: Int) {
        this.optimalHeight = optimalHeight
    }

    private fun configureAdView() {
        Logger.logD("$TAG: Setup AdView fetcher")
        adMobFetcher = AdmobFetcherV2(context)
    }

    private fun setupAdView(isGoogle: Boolean = true) {
        Logger.logD("$TAG: Setup ad view. Is Google ad: $isGoogle")
        // Clears the old child so that switching networks leaves exactly one ad view.
        if (childCount > 0) {
            Logger.logD("$TAG: remove previously added views")
            removeAllViews()
        }
        adSource = when {
            isGoogle -> if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item
            else -> if (isLarge) R.layout.facebook_ad_view_item_large else R.layout.facebook_ad_view_item
        }
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        adView = inflater.inflate(adSource, this, false)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        adView.layoutParams = layoutParams
        addView(adView)
    }

    private fun setupViewHeight(isAdSuccess: Boolean = true) {
        Logger.logD("$TAG: Setup view height. Is ad success: $isAdSuccess")
        // Large success gives optimalHeight, small success gives WRAP_CONTENT, and failure gives
        // 0, which hides the view.
        layoutParams.height = when {
            isAdSuccess -> if (isLarge) optimalHeight else LayoutParams.WRAP_CONTENT
            else -> 0
        }
        requestLayout()
        invalidate()
    }

    fun attachAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: Attach AdsModel")
        adMobFetcher.attachAdsModel(adsModel)
        adsModelAttached = true
        // Only the exact string "facebook" switches layouts; any other network keeps the Google
        // layout.
        if (TextUtils.equals(adsModel.adNetwork, "facebook")) {
            Logger.logD("$TAG: It's a facebook ad. Re-setup view with facebook layouts")
            setupAdView(false)
        }
    }

    fun fetchAd() {
        if (allowAdRequest) {
            // true once at least 30 seconds have passed since the last request
            val isRequestDue = System.currentTimeMillis() - adRequestTime >= 30000
            // For example, if an ad is fetched and the last request was 12 s ago, nothing happens;
            // at 31 s it requests again.
            if (!adFetched || isRequestDue) {
                Logger.logD("$TAG: Make ad request")
                adMobFetcher.prefetchAd(this)
                // Stamped when the request is sent, not when the ad arrives.
                adRequestTime = System.currentTimeMillis()
            }
        } else {
            Logger.logD("$TAG: View is invisible to user. No need to request a SINGLE ad")
        }
    }

    fun fetchAdForPosition(position: Int) {
        if (allowAdRequest) {
            // true once at least 30 seconds have passed since the last request
            val isRequestDue = System.currentTimeMillis() - adRequestTime >= 30000
            // A new position forces a request even seconds after a successful fetch.
            if (!adFetched || isRequestDue || this.position != position) {
                Logger.logD("$TAG: Make ad request for position: $position")
                adMobFetcher.prefetchAd(this)
                adRequestTime = System.currentTimeMillis()
                this.position = position
            } else {
                Logger.logD("$TAG: No need to request an ad, because of one of the reasons: " +
                        "Ad already fetched - $adFetched OR is early - ${!isRequestDue} OR Same position")
            }
        } else {
            Logger.logD("$TAG: View is invisible to user. No need to request an ad for position: $position")
        }
    }

    fun isAdAvailable(): Boolean {
        return adMobFetcher.isAdExists()
    }

    fun isAdFailed() : Boolean {
        return googleAdfailed && facebookAdFailed
    }

    override fun onFacebookAdFetched(ad: Ad?) {
        // Re-inflates first, because the binder needs the Facebook layout in adView.
        setupAdView(false)
        adFetched = ad != null
        AdViewHelper.bindFacebookNativeAdView(adView, ad as NativeAd, isLarge)
        Logger.logD("$TAG: Facebook ad fetched")
        setupViewHeight()
    }

    override fun onGoogleAdFetched(ad: UnifiedNativeAd?) {
        setupAdView()
        adFetched = ad != null
        // The cast relies on the Google layout root being a UnifiedNativeAdView, which
        // setupAdView() just inflated.
        AdViewHelper.bindUnifiedView(adView as UnifiedNativeAdView, ad, isLarge)
        Logger.logD("$TAG: Google ad fetched")
        setupViewHeight()
    }

    override fun onLoadAdFailed(isGoogle: Boolean) {
        // Clearing this lets the next fetch call request immediately, inside the 30-second window.
        adFetched = false
        Logger.logD("$TAG: Failed to fetch ${if (isGoogle) "Google" else "Facebook"} ad")
        when {
            isGoogle -> googleAdfailed = true
            else -> facebookAdFailed = true
        }
        // One network failing leaves the height unchanged.
        if (googleAdfailed && facebookAdFailed) {
            setupViewHeight(false)
        }
    }
}
