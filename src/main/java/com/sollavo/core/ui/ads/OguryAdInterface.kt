package com.sollavo.core.ui.ads

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel

/** The floating ad: set up from the ad settings, shown on the pages that allow it. */
interface OguryAdInterface : InterstitialAdInterface {

    fun interstitialShown()

    fun setBlackListActivities(values: Array<out Class<out Activity>>)

    fun setBlackListFragments(values: Array<out Class<out Fragment>>)

    fun setWhiteList(values: Array<out String>)

    fun setListener(adLoadListener: AdLifecycleCallback)

    fun setPageAvailable(isAvailable: Boolean, activity: Activity)

    fun setupWithAdsModel(adsModel: AdsModel)

    fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean
}
