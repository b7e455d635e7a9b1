package com.sollavo.v2.view.hero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.RatioImageView
import com.nobexinc.v2.rc.R

/**
 * Hero row of the home feed: a show, a song or an image with title, subtitle and like bar, which
 * alternates with a native ad (RootHeroView). The same views and rules as HeroViewV2's hero.
 */
class HeroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RootHeroView(context, attrs) {

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var likeView: LikeView
    private lateinit var likeBarContainer: ViewGroup
    lateinit var imageView: RatioImageView
        private set

    private val imageUtils = ImageUtils(context)
    private var imageUrl: String? = null
    private var imageRatio = 0f
    private var blurBackground = false
    private var songHero = false
    private var request: ImageRequest? = null
    private var failCount = 0

    /** The new layout is only the GALATZ applet's on its stations 16035 and 49428, as in HeroViewV2. */
    private val useOldHero: Boolean = AppConfigDataStore.getInstance().appletID != "GALATZ" ||
            (SollavoDataStore.getInstance().currentStationId != "16035" &&
                    SollavoDataStore.getInstance().currentStationId != "49428")

    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFailure(id: String?, throwable: Throwable?) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ")
            // the same URL may be tried again five times; the sixth failure keeps it
            if (failCount < 5) {
                imageUrl = null
                failCount++
            } else {
                failCount = 0
            }
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            if (!blurBackground) {
                return
            }
            // the decoded image is there only when the pipeline holds it in memory; it and its
            // request are released once the blur is made
            val dataSource = request?.let { Fresco.getImagePipeline().fetchDecodedImage(it, context) }
            val result = dataSource?.result
            try {
                val bitmap = (result?.get() as? CloseableBitmap)?.underlyingBitmap ?: return
                // the blur works on a copy, the pipeline's bitmap stays as it is
                val blurred = imageUtils.getBlurredBackground(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false), 160, 90)
                if (blurred != null && !blurred.isRecycled) {
                    ImageUtils.setBackground(imageView, blurred)
                }
            } catch (e: RuntimeException) {
                Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ", e)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.useMeasuredDimension(true)
            } catch (e: OutOfMemoryError) {
                Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ", e)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.useMeasuredDimension(true)
            } finally {
                CloseableReference.closeSafely(result)
                dataSource?.close()
            }
        }
    }

    init {
        val rtl = LocaleUtils.getInstance().isRtlLocale
        val layout = if (useOldHero) {
            if (rtl) R.layout.view_hero_rtl_old else R.layout.view_hero_old
        } else {
            if (rtl) R.layout.view_hero_rtl else R.layout.view_hero
        }
        LayoutInflater.from(context).inflate(layout, this, true)
        if (!isInEditMode) {
            titleView = ViewCompat.requireViewById<TextView>(this, R.id.hero_title)
            subtitleView = ViewCompat.requireViewById<TextView>(this, R.id.hero_subtitle)
            likeView = ViewCompat.requireViewById<LikeView>(this, R.id.hero_like_view)
            likeBarContainer = ViewCompat.requireViewById<ViewGroup>(this, R.id.newHeroLikeBarContainer)
            imageView = ViewCompat.requireViewById<RatioImageView>(this, R.id.hero_img)
            ImageUtils.addImg(imageView)
            // activity transitions animate this view as the "hero" element
            ViewCompat.setTransitionName(this, "hero")
            setupAdViews()
        }
    }

    override fun getIsSongHero(): Boolean = songHero

    /** false: the image takes its height from its ratio; true: the size its layout gives it. */
    fun needToUseMeasuredDimension(need: Boolean) {
        imageView.useMeasuredDimension(need)
    }

    fun setBlurBackground(isToBlur: Boolean) {
        blurBackground = isToBlur
    }

    /** A ratio (width / height) above 0 applies from the next image on. */
    fun setImageRatio(imageRatio: Float) {
        this.imageRatio = imageRatio
    }

    fun hideLikeView() {
        likeBarContainer.visibility = View.INVISIBLE
    }

    fun showLikeView() {
        likeBarContainer.visibility = View.VISIBLE
    }

    /** The same non-empty URL again changes nothing; no URL leaves the station's logo. */
    fun setImage(imageUrl: String?) {
        if (!TextUtils.isEmpty(this.imageUrl) && this.imageUrl == imageUrl) {
            return
        }
        // the old look with blur shows the whole image, the blurred copy filling the background
        val scaleType = if (blurBackground && useOldHero) ScalingUtils.ScaleType.FIT_CENTER else ScalingUtils.ScaleType.CENTER_CROP
        if (imageRatio > 0) {
            imageView.setImageRatio(imageRatio)
        }
        this.imageUrl = imageUrl
        request = if (TextUtils.isEmpty(imageUrl)) null else ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
            .setProgressiveRenderingEnabled(true)
            .setLocalThumbnailPreviewsEnabled(true)
            .build()
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setAutoPlayAnimations(true)
            .setControllerListener(controllerListener)
            .setOldController(imageView.controller)
            .build()

        // 0: the station has no logo of its own, the app's logo stands in
        var stationLogo = SollavoDataStore.getInstance().currentStationInfo?.stationLogoResourceId ?: 0
        if (stationLogo == 0) {
            stationLogo = R.drawable.logo_station
        }
        imageView.hierarchy = GenericDraweeHierarchyBuilder(resources)
            .setActualImageScaleType(scaleType)
            .setFailureImage(stationLogo, ScalingUtils.ScaleType.CENTER_INSIDE)
            .setPlaceholderImage(stationLogo, ScalingUtils.ScaleType.CENTER_INSIDE)
            .build()
        imageView.controller = controller
    }

    /** Offline, the image kept for the show (under its stream URL) stands in for its own. */
    fun setShow(showModel: ShowModel?, state: LikeView.LikeViewState) {
        setTitle(showModel?.name)
        setSubtitle(showModel?.summary)
        if (showModel != null) {
            if (ConnectionListener.getInstance().checkConnection()) {
                setImage(showModel.imageUrl)
            } else {
                showKeptImage(showModel.streamUrl)
            }
        }
        songHero = false
        likeView.setShow(showModel, state)
    }

    fun setSong(songModel: SongModel?, state: LikeView.LikeViewState) {
        setTitle(songModel?.title)
        setSubtitle(songModel?.artist)
        if (songModel != null) {
            setImage(songModel.imageUrl)
        }
        songHero = true
        likeView.setSong(songModel, state)
    }

    private fun showKeptImage(streamUrl: String?) {
        try {
            imageView.setImageBitmap(PreferenceSettings.getInstance().readShowBitmap(streamUrl, false))
            imageUrl = null
        } catch (e: RuntimeException) {
            Logger.logE("HeroView: no kept image", e)
        }
    }

    private fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /** An empty subtitle is INVISIBLE, not GONE, so the hero keeps its height. */
    private fun setSubtitle(subtitle: CharSequence?) {
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.INVISIBLE
        }
    }
}
