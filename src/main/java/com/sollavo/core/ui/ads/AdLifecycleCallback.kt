package com.sollavo.core.ui.ads

/** Hears an ad's load, display and close. */
interface AdLifecycleCallback {

    fun onAdLoaded()

    fun onAdFailedToLoad(type: InterstitialAdInterface.AdType, code: Int, message: String)

    fun onAdDisplayed()

    fun onAdClosed()
}
