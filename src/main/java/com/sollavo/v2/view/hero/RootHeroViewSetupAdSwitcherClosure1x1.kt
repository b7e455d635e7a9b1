package com.sollavo.v2.view.hero

import android.os.Handler
import android.os.Looper
import android.view.View
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.HeroAdSwitcher

internal class RootHeroViewSetupAdSwitcherClosure1x1(private val outer: SetupAdSwitcherListener) :

    HeroAdSwitcher.HeroAdSwitchListener {

    override fun onSwitch(type: HeroAdSwitcher.TopContainerType?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            type?.let {
                when (type) {
                    HeroAdSwitcher.TopContainerType.HEROVIEW -> {
                        Logger.logD("HeroView: switch to display an ad")
                        if (outer.rootHeroView.heroAd != null && !outer.rootHeroView.heroAd!!.isAdFailed()) {
                            outer.rootHeroView.heroAd!!.visibility = View.VISIBLE
                            if (outer.rootHeroView.heroContainer != null) {
                                outer.rootHeroView.heroContainer!!.visibility = View.INVISIBLE
                            }
                        }
                    }
                    HeroAdSwitcher.TopContainerType.AD -> {
                        Logger.logD("HeroView: switch to display a HeroView")
                        if (outer.rootHeroView.heroAd != null) {
                            outer.rootHeroView.heroAd!!.visibility = View.GONE
                            outer.rootHeroView.heroAd!!.fetchAd()
                        }
                        if (outer.rootHeroView.heroContainer != null) {
                            outer.rootHeroView.heroContainer!!.visibility = View.VISIBLE
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
