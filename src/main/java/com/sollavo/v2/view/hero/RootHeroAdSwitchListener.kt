/*
 * Applies each switch that a HeroAdSwitcher reports to the hero's ad view and hero container,
 * which it reaches through the SetupAdSwitcherTask that made it. Each change is posted to the main
 * thread, so the views are touched only there.
 */
package com.sollavo.v2.view.hero

import android.os.Handler
import android.os.Looper
import android.view.View
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.HeroAdSwitcher

internal class RootHeroAdSwitchListener(private val setup: SetupAdSwitcherTask) :

    HeroAdSwitcher.HeroAdSwitchListener {

    /**
     * A null type, or any type other than the two below, changes nothing.
     */
    override fun onSwitch(type: HeroAdSwitcher.TopContainerType?) {
        Handler(Looper.getMainLooper()).post {
            type?.let {
                when (type) {
                    HeroAdSwitcher.TopContainerType.HEROVIEW -> {
                        Logger.logD("HeroView: switch to display an ad")
                        // If the ad is missing or has failed, both views stay as they are, so the
                        // hero remains in view.
                        if (setup.rootHeroView.heroAd != null && !setup.rootHeroView.heroAd!!.isAdFailed()) {
                            setup.rootHeroView.heroAd!!.visibility = View.VISIBLE
                            if (setup.rootHeroView.heroContainer != null) {
                                setup.rootHeroView.heroContainer!!.visibility = View.INVISIBLE
                            }
                        }
                    }
                    HeroAdSwitcher.TopContainerType.AD -> {
                        Logger.logD("HeroView: switch to display a HeroView")
                        if (setup.rootHeroView.heroAd != null) {
                            // The ad is taken out of layout and asked for a new one while the hero
                            // shows.
                            setup.rootHeroView.heroAd!!.visibility = View.GONE
                            setup.rootHeroView.heroAd!!.fetchAd()
                        }
                        if (setup.rootHeroView.heroContainer != null) {
                            setup.rootHeroView.heroContainer!!.visibility = View.VISIBLE
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
