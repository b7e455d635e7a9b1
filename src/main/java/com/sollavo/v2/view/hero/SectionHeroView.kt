package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.adapter.home.SectionHeroAdapter
import com.nobexinc.v2.rc.R

/**
 * Hero row of a sectioned home feed: a carousel of hero images (heroesList, one
 * SectionHeroFragment each in a ViewPager2) that moves on to the next image after each item's
 * delay (seconds) while the screen is resumed, and alternates with a native ad (RootHeroView).
 * A tap on an image hands its HeroItem to onHeroClick.
 */
class SectionHeroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RootHeroView(context, attrs) {

    var fragmentActivity: FragmentActivity? = null
    var heroesList: ArrayList<HeroItem>? = null

    /** Gets the HeroItem of the image tapped. */
    var onHeroClick: ((HeroItem) -> Unit)? = null

    private val pager: ViewPager2
    private var adapter: SectionHeroAdapter? = null
    private var timerStarted = false
    private val switchHandler = Handler(Looper.getMainLooper())
    private val switchRunnable = Runnable { showNextHero() }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_section_hero, this, true)
        pager = ViewCompat.requireViewById<ViewPager2>(this, R.id.sectionHeroPager)
        if (!isInEditMode) {
            setupAdViews()
        }
    }

    /**
     * Shows fragmentActivity's heroesList (a new list starts from its first image) and starts the
     * rotation: the first move comes delay milliseconds after the current image's own delay.
     */
    fun startHeroSwitchTimer(delay: Int) {
        switchHandler.removeCallbacks(switchRunnable)
        val activity = fragmentActivity ?: return
        val heroes = heroesList ?: return
        if (adapter?.items !== heroes) {
            adapter = SectionHeroAdapter(activity, heroes, object : SectionHeroAdapter.OnImageClick {
                override fun onClick(heroItem: HeroItem) {
                    onHeroClick?.invoke(heroItem)
                }
            })
            pager.adapter = adapter
        }
        timerStarted = true
        scheduleNext(delay.toLong())
    }

    private fun scheduleNext(extraDelay: Long) {
        val heroes = adapter?.items ?: return
        if (heroes.size > 1) {
            switchHandler.postDelayed(switchRunnable, extraDelay + heroTime(heroes[pager.currentItem]))
        }
    }

    private fun showNextHero() {
        val count = adapter?.itemCount ?: 0
        if (count > 1) {
            pager.currentItem = (pager.currentItem + 1) % count
            scheduleNext(0)
        }
    }

    private fun heroTime(heroItem: HeroItem): Long =
        if (heroItem.delay > 0) heroItem.delay * 1000L else DEFAULT_HERO_TIME_MS

    override fun startSwitchTimer() {
        super.startSwitchTimer()
        if (timerStarted) {
            switchHandler.removeCallbacks(switchRunnable)
            scheduleNext(0)
        }
    }

    override fun stopSwitchTimer() {
        super.stopSwitchTimer()
        switchHandler.removeCallbacks(switchRunnable)
    }

    override fun clearSwitchTimer() {
        super.clearSwitchTimer()
        timerStarted = false
        switchHandler.removeCallbacks(switchRunnable)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        switchHandler.removeCallbacks(switchRunnable)
    }

    companion object {
        /** An item without a delay of its own shows this long. */
        const val DEFAULT_HERO_TIME_MS = 5000L
    }
}
