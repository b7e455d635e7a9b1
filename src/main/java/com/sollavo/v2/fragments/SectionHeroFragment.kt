/*
 * Shows one hero image with Fresco and passes its item to a callback on tap. setImage may come
 * before or after the view exists: if before, onCreateView draws the stored item; if after, the
 * image is drawn at once. The Android scale type is mapped to Fresco's.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.models.section.HeroItem

/**
 * One image of a section hero's carousel: shows its HeroItem's image and hands the item on when
 * tapped.
 */
class SectionHeroFragment : Fragment() {

    private var heroItem: HeroItem? = null
    private var scaleType = ImageView.ScaleType.CENTER_CROP
    private var onClick: ((HeroItem) -> Unit)? = null

    fun setImage(heroItem: HeroItem, scaleType: ImageView.ScaleType, onClick: (HeroItem) -> Unit) {
        this.heroItem = heroItem
        this.scaleType = scaleType
        this.onClick = onClick
        (view as? SimpleDraweeView)?.let { show(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val image = SimpleDraweeView(inflater.context)
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        show(image)
        return image
    }

    private fun show(image: SimpleDraweeView) {
        // Without an item nothing is drawn, so a fragment created before setImage stays blank
        // until setImage is called.
        val item = heroItem ?: return
        image.hierarchy.setActualImageScaleType(frescoScaleType(scaleType))
        image.setImageURI(item.url)
        // onClick is read at tap time, and a null callback makes the tap do nothing.
        image.setOnClickListener { onClick?.invoke(item) }
    }

    /**
     * CENTER_CROP and MATRIX fall to the else branch and become CENTER_CROP.
     */
    private fun frescoScaleType(scaleType: ImageView.ScaleType): ScalingUtils.ScaleType = when (scaleType) {
        ImageView.ScaleType.FIT_CENTER -> ScalingUtils.ScaleType.FIT_CENTER
        ImageView.ScaleType.FIT_START -> ScalingUtils.ScaleType.FIT_START
        ImageView.ScaleType.FIT_END -> ScalingUtils.ScaleType.FIT_END
        ImageView.ScaleType.FIT_XY -> ScalingUtils.ScaleType.FIT_XY
        ImageView.ScaleType.CENTER -> ScalingUtils.ScaleType.CENTER
        ImageView.ScaleType.CENTER_INSIDE -> ScalingUtils.ScaleType.CENTER_INSIDE
        else -> ScalingUtils.ScaleType.CENTER_CROP
    }
}
