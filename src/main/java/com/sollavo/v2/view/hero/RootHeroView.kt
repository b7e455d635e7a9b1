package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.utils.HeroAdSwitcher
import com.sollavo.v2.view.NativeAdView
import com.nobexinc.v2.rc.R

/**
 * Base of the home feed's heroes: the hero (heroContainer) and a native ad (heroAd) share one
 * place, and while the screen is resumed a HeroAdSwitcher alternates them, as HeroViewV2 does.
 * A subclass inflates a layout holding both ids, then calls setupAdViews. Registered as an
 * observer of the screen's lifecycle, the rotation follows resume, pause and destroy.
 */
abstract class RootHeroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), LifecycleObserver {

    var heroAd: NativeAdView? = null
    var heroContainer: View? = null

    internal var switcher: HeroAdSwitcher? = null
    private var adAvailable = true
    private var resumed = false

    /**
     * Finds the hero and ad views and gives the ad view the client's ad settings. Whether an ad
     * is available is checked after AD_CHECK_DELAY_MS, which gives the ad view time to report
     * one; only then is the switcher made (SetupAdSwitcherTask).
     */
    protected fun setupAdViews() {
        heroAd = findViewById(R.id.heroAd)
        heroContainer = findViewById(R.id.heroContainer)
        SollavoDataStore.getInstance().clientFeatures?.featureAds?.let { heroAd?.attachAdsModel(it) }
        Handler(Looper.getMainLooper()).postDelayed(SetupAdSwitcherTask(this), AD_CHECK_DELAY_MS)
    }

    internal fun isAdAvailable(): Boolean = adAvailable && heroAd?.isAdAvailable() == true

    /** Called once the switcher is made: a screen already resumed starts the rotation now. */
    internal fun onSwitcherReady() {
        if (resumed) {
            startSwitchTimer()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun startSwitchTimer() {
        resumed = true
        val switcher = switcher ?: return
        if (adAvailable) {
            heroAd?.allowAdRequest = true
            switcher.setup(true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun stopSwitchTimer() {
        resumed = false
        val switcher = switcher ?: return
        if (adAvailable) {
            heroAd?.allowAdRequest = false
            switcher.setup(false)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun clearSwitchTimer() {
        val switcher = switcher ?: return
        if (adAvailable) {
            heroAd?.allowAdRequest = false
            switcher.clearTimer()
        }
    }

    fun removeCornerRadius() {
        (heroContainer as? CardView)?.radius = 0f
    }

    /**
     * Turning ads off stops the rotation and blocks ad requests; turning them back on lets the
     * next resume restart it.
     */
    fun setAdAvailable(adAvailable: Boolean) {
        this.adAvailable = adAvailable
        if (!adAvailable) {
            switcher?.let {
                it.clearTimer()
                heroAd?.allowAdRequest = false
            }
        }
    }

    /** Ad requests are allowed only while ads are available; a fetch is tried either way. */
    fun setAllowAdRequest(allowAdRequest: Boolean) {
        heroAd?.allowAdRequest = allowAdRequest && adAvailable
        heroAd?.fetchAd()
    }

    /** Whether the hero shows a song (a tap on it opens the playlist rather than a show). */
    open fun getIsSongHero(): Boolean = false

    companion object {
        const val AD_CHECK_DELAY_MS = 5000L
    }
}
