/*
 * Turns a section's tiles into RecyclerView items, sizing each from the screen width and the
 * section's items-per-row value. The constructor reads the feature settings once to set the margin
 * style. That flag picks the layout inflated in createHolder and steers sizing, text and image
 * choices in the holder. onBindViewHolder first rescales the item's layout params in
 * calculateWidth. The holder's onBindView then shows either an embedded web page for WEB tiles or
 * the card with title, subtitle, social icon and a Fresco image. Clicks and long clicks go to the
 * supplied listener along with the tile at the holder's adapter position.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.TileModel.Type
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.TwitterTextView
import com.nobexinc.v2.rc.R
import java.util.EnumSet
import java.util.Locale
import kotlin.math.min

/**
 * mTiles is indexed by adapter position for binding and clicks, and its size also limits the
 * column count, so it must not change size without the adapter being notified.
 */
class ScrollTilesAdapter(
    private val context: Context,
    private val sectionParent: SectionModel,
    private val mTiles: ArrayList<TileModel>,
    private var mListener: HomeTilesAdapter.OnItemClickListener)
    : RecyclerView.Adapter<HomeViewHolder>() {

    /**
     * Read by every holder when it is created and bound; changing it after holders exist affects
     * only later inflations and binds.
     */
    var isTileHasMargins: Boolean = false

    init {
        try {
            val featuresModel = SollavoDataStore.getInstance().featuresModel
            // When featuresModel is null the flag keeps its false default; otherwise it is true
            // only for exactly three columns with useTileMargin set.
            featuresModel?.let {
                isTileHasMargins = (featuresModel.numOfColumns == 3) && featuresModel.useTileMargin
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            // A NullPointerException while reading the settings falls back to the margin style
            // rather than the new layout.
            isTileHasMargins = true
        }
    }

    /**
     * All view fields are looked up once in init and reused across rebinds of this recycled
     * holder.
     */
    inner class TileViewHolder(itemView: View) : HomeViewHolder(itemView), View.OnLongClickListener {

        private var tvTitle: TextView? = null
        private var socialImg: ImageView? = null
        private var tvSubtitle: TwitterTextView? = null
        private var ivImage: SimpleDraweeView? = null
        private var imagesContainer: ViewGroup? = null
        private var textContainer: ViewGroup? = null

        private var webTile: CardView? = null
        private var originalTile: CardView? = null
        private var tileWebView: WebView? = null

        private var numOfColumns: Int = 0
        private var defaultWidth: Int = 0

        override fun handleClick(v: View) {
            val position = adapterPosition
            Logger.logD(TAG + ": Handle tile click at position: " + position)
            // adapterPosition is negative when the holder is no longer tied to an item, so the
            // guard keeps mTiles from being indexed with it.
            if (position >= 0) {
                mListener.onTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = adapterPosition
            Logger.logD(TAG + ": Handle long tile click at position: " + position)
            if (position >= 0) {
                mListener.onLongTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click for the same gesture.
            return true
        }

        init {
            try {
                tvTitle = itemView.findViewById(R.id.home_tile_title)
                socialImg = itemView.findViewById(R.id.social_icon)
                // Only the margin-style RTL layout, outside the isGalatzApp build, right-aligns
                // the title.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp && LocaleUtils.getInstance().isRtlLocale)
                    tvTitle?.let { it.gravity = Gravity.RIGHT }
                tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle)
                ivImage = itemView.findViewById(R.id.home_tile_image)
                imagesContainer = itemView.findViewById(R.id.images_container)
                textContainer = itemView.findViewById(R.id.tile_text_container)

                webTile = itemView.findViewById(R.id.webTileHolder)
                originalTile = itemView.findViewById(R.id.originalTileHolder)
                tileWebView = itemView.findViewById(R.id.tileWebView)

                itemView.setOnLongClickListener(this)
                // Capped by the tile count so a short section fills the screen, e.g. itemsPerRaw 4
                // with 2 tiles gives 2 columns.
                numOfColumns = min(sectionParent.itemsPerRaw, mTiles.size)
                // For example a 1080 px screen with 3 columns gives 360 px.
                defaultWidth = itemView.context.resources.displayMetrics.widthPixels / numOfColumns
                // Above two columns the tile is taller than wide, e.g. 360 / 0.6428571428571429
                // gives 560; with one or two columns it is square.
                val height = if (numOfColumns > 2) (defaultWidth / 0.6428571428571429).toInt() else defaultWidth
                // calculateWidth later replaces these params and reads their width and height to
                // keep the same aspect ratio.
                itemView.layoutParams = GridLayoutManager.LayoutParams(defaultWidth, height)

                // A single column lets the text wrap its content; otherwise the text container
                // takes a weighted share (40) of the tile's height.
                if (numOfColumns == 1) {
                    textContainer?.let { container ->
                        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }

                } else {
                    textContainer?.let {
                        it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40f)
                    }
                }
            } catch (e: Exception) {
                // Exceptions are only printed, so construction finishes with whatever views were
                // found before the failure.
                e.printStackTrace()
            }
        }

        private fun changeImageContainerSize(isHiddenImage: Boolean) {
            // Only the new layout, or the isGalatzApp build, resizes the image container; the
            // margin style keeps the XML sizes.
            if (!isTileHasMargins || AppConfigDataStore.getInstance().isGalatzApp) {
                val imageParams: LinearLayout.LayoutParams =
                    if (isHiddenImage) {
                        val container = imagesContainer
                        // With no image the card loses its corner radius and compat padding, so
                        // the text sits flush.
                        if (container is CardView) {
                            container.radius = 0f
                            container.useCompatPadding = false
                        }
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else {
                        // Uses the width that calculateWidth set when positive, falling back to
                        // the width computed in init.
                        val width = if (itemView.layoutParams.width > 0)
                            itemView.layoutParams.width
                        else
                            defaultWidth

                        // For one or two columns the height is width / 1.7777777777, e.g. 640
                        // gives 360. With more columns it is the width minus small_padding on both
                        // sides.
                        if (numOfColumns <= 2) {
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (width / 1.7777777777f).toInt()
                            )
                        } else {
                            val spaceBetween = context.resources.getDimensionPixelSize(R.dimen.small_padding)
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                width - (2 * spaceBetween)
                            )
                        }
                    }

                if (numOfColumns == 1) {
                    // A single-column tile wraps its height around the resized image and text
                    // instead of the fixed height from init.
                    itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                imagesContainer!!.layoutParams = imageParams
            }
        }

        fun setImage(tile: TileModel) {
            var imageUrl = tile.getImageUrl()
            // Hidden when there is no URL or either thumbnail dimension is 0.0, except in the
            // isGalatzApp build, which always shows the image view.
            val isHiddenImagesContainer = (TextUtils.isEmpty(imageUrl)
                    || tile.thumbnailWidth == 0.0 || tile.getThumbnailHeight() == 0.0)
                    && !AppConfigDataStore.getInstance().isGalatzApp
            changeImageContainerSize(isHiddenImagesContainer)
            if (isHiddenImagesContainer) {
                ivImage!!.visibility = View.GONE
                return
            }
            ivImage!!.visibility = View.VISIBLE

            val stationInfo = SollavoDataStore.getInstance().currentStationInfo
            var placeholderId = stationInfo.stationLogoResourceId
            // A zero resource id means the station has no bundled logo, so the app's default logo
            // drawable is used as placeholder and failure image.
            if (placeholderId == 0) placeholderId = R.drawable.logo_station
            // Can only be empty here in the isGalatzApp build, where the station logo URL stands
            // in for the missing tile image.
            if (TextUtils.isEmpty(imageUrl))
                imageUrl = AppConfigDataStore.getInstance().stationLogoUrl

            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .build()

            // Passing the old controller lets Fresco reuse the recycled view's controller for the
            // new request.
            val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(ivImage!!.controller)
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                .build()


            // The margin style shows the whole image inside the box; the new layout crops it to
            // fill the container.
            val scaleType = if (isTileHasMargins) ScalingUtils.ScaleType.FIT_CENTER
            else ScalingUtils.ScaleType.CENTER_CROP

            val hierarchy = GenericDraweeHierarchyBuilder(context.resources)
                .setFailureImage(placeholderId, ScalingUtils.ScaleType.FIT_CENTER)
                .setPlaceholderImage(placeholderId, ScalingUtils.ScaleType.FIT_CENTER)
                .setActualImageScaleType(scaleType)
                .build()
            // The hierarchy is set before the controller so the placeholder and scale type apply
            // to the new request.
            ivImage!!.hierarchy = hierarchy
            ivImage!!.controller = controller
        }

        @DrawableRes
        private fun getDrawableResId(tile: TileModel): Int {
            val isRtlLocale = LocaleUtils.getInstance().isRtlLocale
            val type = tile.type
            if (type != null) {
                when (type) {
                    Type.FACEBOOK -> return if (isRtlLocale) R.drawable.ic_tile_facebook_rtl else R.drawable.ic_tile_facebook
                    Type.TWITTER -> return if (isRtlLocale) R.drawable.ic_tile_twitter_rtl else R.drawable.ic_tile_twitter
                    Type.INSTAGRAM -> return if (isRtlLocale) R.drawable.ic_tile_instagram_rtl else R.drawable.ic_tile_instagram
                    Type.VIDEO -> return if (isRtlLocale) R.drawable.ic_tile_video_rtl else R.drawable.ic_tile_video
                    Type.LISTEN_AGAIN, Type.STREAM -> return if (isRtlLocale) R.drawable.ic_tile_listen_rtl else R.drawable.ic_tile_listen
                    Type.PODCAST -> return if (isRtlLocale) R.drawable.ic_tile_podcast_rtl else R.drawable.ic_tile_podcast
                    Type.PRIVATE_COLLECTION -> return if (isRtlLocale) R.drawable.ic_tile_private_collection_rtl else R.drawable.ic_tile_private_collection
                    Type.PAGE_LINK -> return if (isRtlLocale) R.drawable.link_rtl else R.drawable.link
                    else -> {}
                }
            }
            val clickUrl = tile.clickUrl
            if (!TextUtils.isEmpty(clickUrl)) {
                // The scheme check is case-insensitive, so "MARKET:" matches as well; clickUrl is
                // non-null here because it is not empty.
                if (clickUrl!!.lowercase(Locale.getDefault()).startsWith("market:")) {
                    return if (isRtlLocale) R.drawable.ic_tile_playmarket_rtl else R.drawable.ic_tile_playmarket
                }
                if (clickUrl.lowercase(Locale.getDefault()).startsWith("whatsapp:")) {
                    return if (isRtlLocale) R.drawable.ic_tile_whatsap_rtl else R.drawable.ic_tile_whatsap
                }
            }
            return if (isRtlLocale) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
        }

        override fun onBindView(position: Int) {

            val tile = mTiles[position]
            Logger.logD(TAG + ": Setup tile at position: " + position)
            // Enum identity comparison, equivalent to == for enum constants.
            if (tile.type === Type.WEB) {
                webTile!!.visibility = View.VISIBLE
                originalTile!!.visibility = View.GONE
                // Dropping focus keeps a recycled web view from holding focus from an earlier
                // bind.
                tileWebView!!.clearFocus()
                // taps on the web content open the tile
                tileWebView!!.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        handleClick(v)
                    }
                    // Returning true consumes every touch event, so the page itself receives no
                    // scrolls or link taps.
                    true
                }
                // The settings are reapplied on every bind because the same web view is reused for
                // different tiles.
                tileWebView!!.settings.setLoadWithOverviewMode(true)
                tileWebView!!.settings.useWideViewPort = false
                tileWebView!!.setInitialScale(100)
                tileWebView!!.settings.builtInZoomControls = true
                tileWebView!!.settings.setDisplayZoomControls(false)
                tileWebView!!.settings.setSupportZoom(false)
                tileWebView!!.settings.setAppCacheEnabled(true)
                tileWebView!!.settings.databaseEnabled = true
                tileWebView!!.settings.domStorageEnabled = true
                tileWebView!!.isHorizontalScrollBarEnabled = false
                tileWebView!!.isVerticalScrollBarEnabled = false
                tileWebView!!.webChromeClient = WebChromeClient()
                tileWebView!!.webViewClient = WebViewClient()

                val userAgent = tileWebView!!.settings.userAgentString
                tileWebView!!.settings.userAgentString = userAgent
                // The page is reloaded on each bind, even when the holder is rebound to the same
                // tile.
                tileWebView!!.loadUrl(tile.sourceUrl)
            } else {
                webTile!!.visibility = View.GONE
                originalTile!!.visibility = View.VISIBLE
                if (!isTileHasMargins) {
                    // Only the new layout gets rounded corners, using the tab_indicator dimension
                    // as the radius.
                    originalTile!!.radius = context.resources.getDimension(R.dimen.tab_indicator)
                }

                if (!AppConfigDataStore.getInstance().isGalatzApp) {
                    tvTitle!!.visibility = View.VISIBLE
                    val title = tile.tileName
                    // tileName wins over title; if both are empty the title view is hidden.
                    tvTitle!!.text = if (TextUtils.isEmpty(title)) tile.title else title
                    if (TextUtils.isEmpty(tvTitle!!.text)) tvTitle!!.visibility = View.GONE
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color))
                } else {
                    if (TextUtils.isEmpty(tvTitle!!.text)) tvTitle!!.visibility = View.GONE
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.gray7))
                }

                // Social tiles never show a title, which later routes the subtitle choice and text
                // sizes through the title-hidden branches.
                if (EnumSet.of(Type.FACEBOOK, Type.TWITTER, Type.VIDEO, Type.INSTAGRAM).contains(tile.type)) {
                    tvTitle!!.visibility = View.GONE
                }

                // INVISIBLE, not GONE, keeps the icon's space reserved so text does not shift
                // between tile types.
                socialImg!!.visibility = View.INVISIBLE
                if (EnumSet.of(Type.FACEBOOK, Type.TWITTER, Type.VIDEO, Type.TWITTER_NEWS, Type.INSTAGRAM).contains(tile.type)) {
                    val resId = getDrawableResId(tile)
                    socialImg!!.setImageResource(resId)
                    socialImg!!.visibility = View.VISIBLE
                }

                // Only Twitter tiles keep the subtitle's formatting.
                tvSubtitle!!.setSuppressFormatting(tile.type != Type.TWITTER)
                // The branches are checked in order: the margin style (outside isGalatzApp) shows
                // the title for STREAM tiles and the tile subtitle otherwise. A hidden title moves
                // the title text into the subtitle; otherwise getSubtitle is used.
                when {
                    (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) -> {
                        if (tile.type == Type.STREAM) {
                            tvSubtitle!!.text = tile.title
                        } else {
                            tvSubtitle!!.text = tile.tileSubtitle
                        }
                    }
                    tvTitle!!.visibility == View.GONE -> {
                        tvSubtitle!!.text = tile.title
                    }
                    else -> {
                        tvSubtitle!!.text = tile.getSubtitle()
                    }
                }

                // Text sizes and padding are set only for the new layout; a lone subtitle borrows
                // the title's top padding and grows to 18 in a single column.
                if (!isTileHasMargins && tvTitle!!.visibility == View.GONE) {
                    val size = if(numOfColumns==1) 18f else 12f
                    tvSubtitle!!.textSize = size
                    tvSubtitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                } else if (!isTileHasMargins) {
                    tvTitle!!.textSize = 14f
                    tvSubtitle!!.textSize = 12f
                    tvSubtitle!!.setPadding(0, 0, 0, 0)
                    tvTitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                }

                // The image is set last, since container sizing reads the item width that
                // calculateWidth already applied.
                setImage(tile)
            }
        }
    }

    private fun calculateWidth(holder: HomeViewHolder, position: Int) {
        // Does nothing when the holder has no layout params yet, e.g. if its init failed before
        // setting them.
        val layoutParams = holder.itemView.layoutParams
        if (layoutParams != null) {
            var width = context.resources.displayMetrics.widthPixels
            // A scrolling section with more tiles than itemsPerRaw lays out its row across 90% of
            // the screen width.
            val delta =
                    if (sectionParent.scroll
                            && mTiles.size > sectionParent.itemsPerRaw) 10.0
                    else 0.0
            width -= (width * delta / 100).toInt()
            val tilesPerRow = min(mTiles.size, sectionParent.itemsPerRaw)
            // Example: 1080 px with delta 10 gives 972. With 3 tiles per row and a padding of p
            // the item width is (972 - 2p) / 3.
            val itemWidth = (width - context.resources.getDimensionPixelSize(R.dimen.home_tile_padding) * 2) / tilesPerRow
            val ratio = itemWidth.toFloat() / layoutParams.width
            // The height is scaled by the same ratio as the width, keeping the tile's aspect from
            // the previous params.
            val itemHeight = (layoutParams.height * ratio).toInt()
            val itemParams = ViewGroup.MarginLayoutParams(itemWidth, itemHeight)
            if (position == mTiles.size - 1) {
                // Only the last tile gets an end margin equal to the row padding.
                itemParams.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
            }
            holder.itemView.layoutParams = itemParams
        }
    }

    private fun createHolder(): HomeViewHolder {
        val layoutId: Int
        // The margin style inflates the older tile layout; otherwise the newer one.
        if (isTileHasMargins) {
            layoutId = R.layout.item_home_tile
            Logger.logD(TAG + ": Get OLD tiles layout")
        } else {
            layoutId = R.layout.item_home_tile_new
            Logger.logD(TAG + ": Get NEW tiles layout")
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent the root's XML layout params are not applied; the holder's init sets
        // its own params instead.
        val holderView = inflater.inflate(layoutId, null, false)
        val holder = TileViewHolder(holderView)
        Logger.logD(TAG + ": + onCreateViewHolder. Created TileViewHolder")
        return holder
    }

    override fun getItemCount(): Int {
        return mTiles.size
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        calculateWidth(holder, position)
        holder.onBindView(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // viewType is ignored; every item uses the same holder type.
        return createHolder()
    }

    companion object {
        private val TAG = ScrollTilesAdapter::class.java.simpleName
    }
}
