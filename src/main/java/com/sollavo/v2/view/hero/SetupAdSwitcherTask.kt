package com.sollavo.v2.view.hero

import com.sollavo.v2.utils.HeroAdSwitcher

/**
 * Runs once a hero's ad view has had time to report an ad: when one is available it makes the
 * hero's HeroAdSwitcher, whose switches RootHeroAdSwitchListener applies to the
 * hero's views. Without an ad no switcher is made and the hero never rotates.
 */
internal class SetupAdSwitcherTask(val rootHeroView: RootHeroView) : Runnable {

    override fun run() {
        if (rootHeroView.switcher == null && rootHeroView.isAdAvailable()) {
            rootHeroView.switcher = HeroAdSwitcher(rootHeroView.context, RootHeroAdSwitchListener(this))
            rootHeroView.onSwitcherReady()
        }
    }
}
