/*
 * Supplies a ViewPager2 with one SectionHeroFragment per HeroItem in items, with the page count
 * taken from the list size. Each fragment's image click is routed back through the OnImageClick
 * listener given at construction.
 */
package com.sollavo.v2.adapter.home

import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.fragments.SectionHeroFragment

import java.util.ArrayList

/**
 * Adapter for hero images, one fragment per item
 */
class SectionHeroAdapter(
    activity: FragmentActivity,
    var items: ArrayList<HeroItem>,
    private val imageClickListener: OnImageClick
) :
    FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        val heroItem = items[position]

        val fragment = SectionHeroFragment()
        // Each page shows its item's image center-cropped, and the click lambda hands the tapped
        // item to the shared listener.
        fragment.setImage(heroItem, ImageView.ScaleType.CENTER_CROP) { item ->
            imageClickListener.onClick(item)
        }
        return fragment
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnImageClick {
        fun onClick(heroItem: HeroItem)
    }
}
