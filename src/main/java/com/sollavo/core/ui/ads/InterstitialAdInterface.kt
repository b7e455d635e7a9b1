package com.sollavo.core.ui.ads

/** An ad that shows over the app's screens. */
interface InterstitialAdInterface {

    enum class AdType { OGURY }

    fun getAdType(): AdType

    fun load()

    fun isAdLoaded(): Boolean

    fun isAdLoading(): Boolean

    fun isAdShowing(): Boolean

    fun cancelAll()
}
