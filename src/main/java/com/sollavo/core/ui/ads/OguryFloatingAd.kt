/*
 * Wraps an Ogury thumbnail ad. setupWithAdsModel must run first: it creates the ad from the
 * configured id, sizes it, computes a centred position and starts a load. showWithRecycler then
 * shows the ad at once, posts the show to the main-thread scope, or defers it to a finger lift on
 * a recycler. Every show path goes through show, which displays only when the configured interval
 * since the stored last-ad time has passed and the page allows floating ads. SDK callbacks update
 * the loading and shown flags and forward events to the listener; a close schedules a timed show
 * and reloads after a short delay.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.models.OguryAdModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import com.ogury.ed.OguryThumbnailAd
import com.ogury.ed.OguryThumbnailAdCallback
import io.presage.common.AdConfig
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class OguryFloatingAd(private val context: Context, private var adLoadListener: AdLifecycleCallback) :
    OguryAdInterface, OguryThumbnailAdCallback, CoroutineScope {

    internal val TAG = "OGURY_AD"
    private var activity: Activity? = null

    internal lateinit var oguryAdModel: OguryAdModel
    private var adsModel: AdsModel? = null
    private var floatingAd: OguryThumbnailAd? = null

    private var showAfterScroll = false
    private var showWithDelay = false

    /**
     * Becomes false when setupWithAdsModel finds no ad id; load and interstitialShown do nothing
     * while it is false.
     */
    private var isAvailable = true
    private var isAdShown = false
    private var isLoading = false
    private var isFloatingPage = true

    /**
     * Replaced in interstitialShown because a cancelled Timer cannot schedule again; its tasks run
     * on the timer's own thread.
     */
    private var timer = Timer()

    /**
     * Ad size in dp, set by calculateSize and passed to the SDK load; the margins place the ad's
     * centre at the screen centre.
     */
    private var maxAdWidth = 0
    private var maxAdHeight = 0
    internal var leftMargin = 0
    internal var topMargin = 0

    /**
     * Main dispatcher so launched shows and reloads run on the UI thread; SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    private fun calculateTopMargins() {

        Logger.logD("$TAG: Calculate Ogury Ad show positions")

        // Dividing by density turns pixels into dp, the ad size units. Example: 1080x1920 px at
        // density 3 gives a half width of 180 and a height of 640; a 216x121 ad gives top 320 - 60
        // = 260 (121/2 is integer division) and left 180 - 108 = 72.
        val dm = context.resources.displayMetrics
        val height = dm.heightPixels / dm.density
        val width = dm.widthPixels / dm.density / 2

        topMargin = (height / 2 - (maxAdHeight / 2)).roundToInt()
        leftMargin = (width - (maxAdWidth / 2)).roundToInt()
    }

    /**
     * Compares the time since the stored last-ad timestamp with the model's interval, or 30000 ms
     * without a model; an ad shown 10000 ms ago with a 30000 ms interval returns false.
     */
    private fun isAdTime(): Boolean {
        val currentTime = System.currentTimeMillis()
        val lastAdTime = PreferenceSettings.getInstance().lastAdTime
        val adDiff = currentTime - lastAdTime

        return adDiff > (adsModel?.timeInterval ?: 30 * 1000L)
    }

    private fun setupRecycler(activity: Activity, recycler: RecyclerView) {
        // Replaces any touch listener on the recycler. On each finger lift it tries to show the ad
        // if none is showing and one is loaded; returning false leaves scrolling to the recycler.
        recycler.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_UP && !isAdShown) {
                    val isLoaded = floatingAd?.isLoaded() == true
                    if (isLoaded) {
                        show(activity)
                    }
                }
                return false
            }
        })
    }

    /**
     * The SDK show is posted to the UI thread because callers include the timer thread.
     */
    internal fun show(activity: Activity) {
        if (isAdTime() && isFloatingPage) {
            floatingAd?.let {
                activity.runOnUiThread {
                    it.show(activity, leftMargin, topMargin)
                }
            }
        } else {
            Logger.logD("$TAG: Too early to show Ogury Ad or Page is not floating.")
        }
    }

    fun calculateSize(
        isLarge: Boolean
    ) {

        Logger.logD("$TAG: Calculate Ogury Ad Size")

        // Large and small size presets in dp; the margins are recomputed so the ad stays centred.
        maxAdWidth = if (isLarge) 216 else 180
        maxAdHeight = if (isLarge) 121 else 101

        calculateTopMargins()
    }

    override fun cancelAll() {
        Logger.logD("$TAG: Cancel ad. Clear activity and timer")
        // Once the scope is cancelled, later launch calls from onAdClosed or showWithRecycler run
        // nothing.
        activity = null
        timer.cancel()
        this.cancel()
    }

    override fun getAdType() = InterstitialAdInterface.AdType.OGURY

    override fun interstitialShown() {
        if (isAvailable) {
            adsModel?.let {
                Logger.logD("$TAG: Setup Ogury show timer")
                // Any pending show is dropped before a new one is scheduled; the delay is the
                // model's interval in milliseconds.
                timer.cancel()
                timer.purge()

                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Reads the activity when the task fires, so an activity cleared by
                        // cancelAll skips the show.
                        val activity = this@OguryFloatingAd.activity
                        if (activity != null) {
                            show(activity)
                        }
                    }
                }, it.timeInterval)
            }
        }
    }

    override fun isAdLoaded(): Boolean {
        Logger.logD("$TAG: Is Ogury Ad Loaded ${floatingAd?.isLoaded()}")
        floatingAd?.let {
            if (it.isLoaded()) {
                return true
            }
        }
        return false
    }

    override fun isAdLoading(): Boolean {
        Logger.logD("$TAG: Is Ogury Ad loading = $isLoading")
        return isLoading
    }

    override fun isAdShowing(): Boolean {
        return isAdShown
    }

    fun isAvailable(): Boolean {
        return isAvailable
    }

    fun isFloatingPage(): Boolean {
        return isFloatingPage
    }

    override fun load() {
        if (isAvailable) {
            floatingAd?.let {
                // Skips an ad that is ready or on screen, so calls from setup and after a close do
                // not reload it.
                if (!it.isLoaded() && !isAdShown) {
                    Logger.logD("$TAG: Load Ogury Ad ")
                    isLoading = true
                    it.load(maxAdWidth, maxAdHeight)
                } else {
                    Logger.logD("$TAG: Ogury Ad is Loaded. Skip Loading")
                }
            }
        }
    }

    override fun onAdAvailable() {
        Logger.logD("$TAG: onAdAvailable")
    }

    override fun onAdClosed() {
        Logger.logD("$TAG: onAdClosed")
        // The shown flag is cleared first so the touch and load paths can act again, then the next
        // timed show is scheduled.
        isAdShown = false
        interstitialShown()

        adLoadListener.onAdClosed()
        // Reloads after 500 ms on the main scope; isActive guards against a cancelAll in the
        // meantime.
        launch {
            delay(500)
            if (isActive) {
                load()
            }
        }
    }

    override fun onAdDisplayed() {
        isLoading = false
        Logger.logD("$TAG: onAdDisplayed")
        isAdShown = true
        adLoadListener.onAdDisplayed()
    }

    override fun onAdError(oguryError: Int) {
        // Clearing the loading flag lets a later load call retry; the raw code and its name both
        // reach the listener.
        isLoading = false
        Logger.logD("$TAG: onAdError: ${convertErrorToString(error = oguryError)}")
        adLoadListener.onAdFailedToLoad(
            InterstitialAdInterface.AdType.OGURY,
            oguryError,
            "Error to load the Ogury Ad with code: ${convertErrorToString(oguryError)}"
        )
    }

    override fun onAdLoaded() {
        isLoading = false
        Logger.logD("$TAG: onAdLoaded")
        adLoadListener.onAdLoaded()
    }

    override fun onAdNotAvailable() {
        isLoading = false
        Logger.logD("$TAG: onAdNotAvailable")
    }

    override fun onAdNotLoaded() {
        isLoading = false
        Logger.logD("$TAG: onAdNotLoaded")
    }

    fun setAvailable(isAvailable: Boolean) {
        this.isAvailable = isAvailable
    }

    override fun setBlackListActivities(values: Array<out Class<out Activity>>) {
        floatingAd?.setBlackListActivities(*values)
    }

    override fun setBlackListFragments(values: Array<out Class<out Fragment>>) {
        floatingAd?.setBlackListFragments(*values)
    }

    fun setFloatingPage(isFloatingPage: Boolean) {
        this.isFloatingPage = isFloatingPage
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setPageAvailable(isAvailable: Boolean, activity: Activity) {
        isFloatingPage = isAvailable
    }

    override fun setWhiteList(values: Array<out String>) {
        floatingAd?.setWhiteListPackages(*values)
    }

    override fun setupWithAdsModel(
        adsModel: AdsModel
    ) {
        Logger.logD("$TAG: Setup Ogury Ad with adsModel ")
        this.adsModel = adsModel

        oguryAdModel = adsModel.oguryAdModel
        val adId = oguryAdModel.oguryAdId
        // With a null or empty id no ad is created and isAvailable turns false.
        isAvailable = if (!TextUtils.isEmpty(adId)) {
            val adConfig = AdConfig(adId)
            floatingAd = OguryThumbnailAd(context, adConfig)
            // Registers this object for the SDK callbacks below before the first load.
            floatingAd?.setCallback(this)

            val isLarge = true

            // Size and margins must be set before load, which passes the size to the SDK.
            calculateSize(isLarge)
            load()
            true
        } else {
            isLoading = false
            false
        }
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        var isAdShowing = false
        if (activity != null) {
            this.activity = activity

            // With afterScroll and a recycler, showing waits for the touch listener; without a
            // recycler, the same flag routes the show through a coroutine instead.
            if (recycler != null && oguryAdModel.afterScroll) {
                Logger.logD("$TAG: Show Ogury Ad after scroll")
                showAfterScroll = true
                setupRecycler(activity, recycler)
            } else {
                showAfterScroll = false
                showWithDelay = oguryAdModel.afterScroll
            }

            if (!showAfterScroll) {
                if (!showWithDelay) {
                    Logger.logD("$TAG: Show Ogury Ad immediately")
                    show(activity)
                } else {
                    launch {
                        show(activity)
                    }
                }
                // Reports true once a show was attempted, even if show then declines for timing or
                // page reasons.
                isAdShowing = true
            } else {
                Logger.logD("Ad Should be displayed after scroll")
            }
        }
        return isAdShowing
    }

    /**
     * Maps SDK error codes to names for logs and the listener message; unlisted codes become
     * UNKNOWN.
     */
    private fun convertErrorToString(error: Int): String {
        return when (error) {
            0 -> "LOAD_FAILED"
            1 -> "NO_INTERNET_CONNECTION"
            2 -> "AD_DISABLED"
            3 -> "PROFIG_NOT_SYNCED"
            4 -> "AD_EXPIRED"
            5 -> "SDK_INIT_NOT_CALLED"
            6 -> "SDK_INIT_FAILED"
            7 -> "ACTIVITY_IN_BACKGROUND"
            8 -> "ANOTHER_AD_ALREADY_DISPLAYED"
            else -> "UNKNOWN"
        }
    }
}
