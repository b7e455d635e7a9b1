/*
 * Builds a RecyclerView home screen from sections: an optional hero row at position 0, then for
 * each non-empty section a title row followed by one row holding a nested grid or horizontal strip
 * of its tiles. setFeeds hands a feed to the UI thread, where convertToPair groups tiles by
 * section into originalItems and copies them to items, the list that rows and search read.
 * Position arithmetic rests on every section taking exactly two rows, so getItemsCount,
 * getFeedType, getSectionItem and getProperItem all walk items in steps of two, with one row added
 * or subtracted when position 0 holds a hero. The show, song, image and hero type fields decide
 * which hero view is created and what it binds, and setCurrentShow and setPlayingSong refresh the
 * list only when a change can affect that hero.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.NestedScrollableHost
import com.sollavo.v2.view.hero.HeroView
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView
import com.nobexinc.v2.rc.R

class SectionHomeAdapter : HomeTilesAdapter<HomeViewHolder> {

    /**
     * Used by setFeeds to post work to the UI thread, and handed to each section hero view when it
     * binds.
     */
    var fragmentActivity: FragmentActivity

    /**
     * True only when the features model asks for three columns with tile margins.
     */
    private var isTileHasMargins: Boolean = false

    /**
     * Rows currently shown, one pair of section and tiles per section; search replaces it with a
     * filtered copy of originalItems.
     */
    private val items = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    /**
     * Full grouping from the last convertToPair; search always filters from here, so clearing the
     * query restores every section.
     */
    private val originalItems = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()

    private var mListener: HomeTilesAdapter.OnItemClickListener? = null

    /**
     * Together with mPlayingSong, mHeroImage and mHeroType, decides whether position 0 is a hero
     * row and which view type it gets.
     */
    private var mCurrentShow: ShowModel? = null
    private var mPlayingSong: SongModel? = null

    private var mHeroImage: String? = null

    private var mHeroType: FeedModel.HeroType? = null
    private var mHeroRatio: Float = 0f
    /**
     * The most recently created hero view; setAllowAdRequest forwards only to this one.
     */
    private var heroView: RootHeroView? = null
    private var allowAdRequest: Boolean = false
    private var isAdAvailable: Boolean = false
    /**
     * Two rows per section in items, not counting the hero row; recomputed after each change to
     * items.
     */
    private var totalItemsCount: Int = 0

    /**
     * When not null it takes precedence in getItemType, so position 0 becomes a scrolling section
     * hero even if mHeroType is set.
     */
    internal var heroesList: ArrayList<HeroItem>? = null

    /**
     * Every hero view created so far, so removeObserver can detach each one from the lifecycle.
     */
    private val heroViews = ArrayList<RootHeroView>()

    /**
     * Reads column and ad settings from the shared features model; if that model is null, both
     * flags keep their default false.
     */
    constructor(fragmentActivity: FragmentActivity, lifecycle: Lifecycle) : super(fragmentActivity, lifecycle) {
        this.fragmentActivity = fragmentActivity
        try {
            val sollavoDataStore = SollavoDataStore.getInstance()
            val featuresModel = sollavoDataStore.featuresModel
            if (featuresModel != null) {
                // Example: numOfColumns 3 with useTileMargin true turns margins on; two columns
                // never do.
                isTileHasMargins = featuresModel.numOfColumns == 3 && featuresModel.useTileMargin
                isAdAvailable = featuresModel.isExtraAdAvailable
            }
        } catch (e: NullPointerException) {
            // If reading the features throws a null pointer exception, margins are turned on and
            // the extra ad is turned off.
            e.printStackTrace()
            isTileHasMargins = true
            isAdAvailable = false
        }

    }

    constructor(
        fragmentActivity: FragmentActivity,
        lifecycle: Lifecycle,
        items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>>
    ) : this(fragmentActivity, lifecycle) {
        // Seeds both lists with the given pairs, so rows exist before any feed arrives.
        originalItems.addAll(items)
        this.items.addAll(originalItems)
        calculateItemsCount()
    }

    /**
     * The hero height is 30% of the screen height. For example, a 2000 px tall screen gives a 600
     * px hero.
     */
    private fun calculateHeroHeight(context: Context): Int {
        val displayHeight = context.resources.displayMetrics.heightPixels
        var heightPercents = 30
        return displayHeight * heightPercents / 100
    }

    /**
     * Each section is a title row plus a tile row; for example, 3 sections give 6 rows.
     */
    private fun calculateItemsCount() {
        totalItemsCount = items.size * 2
    }

    /**
     * Synchronized because search and binding read the same lists; setFeeds runs this on the UI
     * thread.
     */
    @Synchronized
    fun convertToPair(tilesList: ArrayList<TileModel>, sectionsList: ArrayList<SectionModel>) {
        if (originalItems.size > 0)
            originalItems.clear()
        Logger.logD("$TAG: Started filtering the Tiles model to specific section model")
        sectionsList.forEach { section ->
            val tilesSubList = ArrayList<TileModel>()
            // With collections, a tile must match a supported type and one of the collections by
            // its source, and tiles are added collection by collection, so their order follows
            // supportedCollections. Without collections, type alone decides.
            if (section.supportedCollections.size > 0) {

                section.supportedCollections.forEach { collection ->
                    tilesList.forEach { tileModel ->
                        if (section.supportedTypes.contains(tileModel.type) && collection == tileModel.source)
                            tilesSubList.add(tileModel)

                    }
                }
            } else
                tilesList.forEach { tileModel ->
                    if (section.supportedTypes.contains(tileModel.type))
                        tilesSubList.add(tileModel)
                }

            // A section with no matching tile gets no rows at all.
            if (!tilesSubList.isEmpty())
                originalItems.add(Pair(section, tilesSubList))

            // bundle HeroItems and tiles
            tilesList.forEach {
                heroesList?.let { heroes ->
                    for (heroItem in heroes) {
                        if (it.source == heroItem.openList) {
                            heroItem.relatedTile = it
                            break
                        }
                    }
                }
            }

        }

        // Replacing items drops any search filter that was active.
        items.clear()

        items.addAll(originalItems)

        Logger.logD("$TAG: Finished filtering the Tiles model to specific section model")
        calculateItemsCount()
    }

    override fun setOnItemClickListener(listener: HomeTilesAdapter.OnItemClickListener) {
        mListener = listener
    }

    override fun getItemsCount(): Int {
        // One row is added only when position 0 holds a hero type. Example: 3 sections with a show
        // hero give 6 + 1 = 7 rows, and without a hero 6.
        var emptyHeaderSpace = if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) {
            1
        } else {
            0
        }
        return totalItemsCount + emptyHeaderSpace


    }

    override fun isHeader(position: Int): Boolean {
        // At position 0 the row counts as a header only when the chosen hero has something to
        // show. If it doesn't, or no hero type is set, a non-empty heroesList still makes it a
        // header.
        if (position == 0 && (mHeroType != null || heroesList != null)) {
            var isPositionHasContent = false
            when (mHeroType) {
                FeedModel.HeroType.IMAGE, FeedModel.HeroType.SHOW -> //Check if each hero (image,show) has or dont have content
                    isPositionHasContent = mCurrentShow != null || !TextUtils.isEmpty(mHeroImage)
                FeedModel.HeroType.SONG ->
                    isPositionHasContent = mPlayingSong != null || mCurrentShow != null
                else -> {
                }
            }

            if (!isPositionHasContent && heroesList != null) {
                Logger.logD("Check for section header")
                isPositionHasContent = heroesList!!.isNotEmpty()
            }

            return isPositionHasContent
        }
        // Past position 0, section titles and tile rows both count as headers.
        return getItemViewType(position) == TYPE_SECTION || getItemViewType(position) == TYPE_SCROLL
    }

    override fun getItemType(position: Int): Int {
        // Position 0 picks a hero kind; TYPE_SCROLL there means no hero, and getItemsCount and
        // getTilePosition then add or subtract no row.
        if (position == 0 && (mHeroType != null || heroesList != null)) {
            // A non-null heroesList wins even when it is empty.
            if (heroesList != null)
                return TYPE_SCROLL_HERO
            when (mHeroType) {
                // IMAGE always gives TYPE_SHOW; HeroViewHolder then shows the image, or the
                // current show if the image is empty.
                FeedModel.HeroType.IMAGE -> return TYPE_SHOW
                // A SONG hero falls back to the current show when no song plays, and to no hero
                // when neither exists.
                FeedModel.HeroType.SONG -> return if (mPlayingSong != null) TYPE_SONG else if (mCurrentShow != null) TYPE_SHOW else TYPE_SCROLL
                FeedModel.HeroType.SHOW -> return if (mCurrentShow != null) TYPE_SHOW else TYPE_SCROLL
                else -> return TYPE_SCROLL
            }
        }
        return getFeedType(position)
    }

    /**
     * Even positions are section titles and odd ones are tile rows. Example with a hero: position
     * 3 becomes 2, which equals count 2 after the first step, so TYPE_SECTION; position 4 becomes
     * 3, passes 2 and lies below 4, so TYPE_SCROLL. Positions past the last section also give
     * TYPE_SCROLL.
     */
    private fun getFeedType(position: Int): Int {
        var newPos = position

        // The hero row is only subtracted when a hero type or a heroes list is set. Without those,
        // position 0 would be counted as the first section title.
        if (mHeroType != null || heroesList != null)
            newPos = getTilePosition(newPos)

        var count = 0
        for (item in items.indices) {
            if (newPos == count) return TYPE_SECTION
            count += 2
            if (newPos == count) return TYPE_SECTION
            if (newPos > count) continue
            else
                return TYPE_SCROLL
        }

        return TYPE_SCROLL
    }


    override fun getTilePosition(position: Int): Int {
        // Shifts by one only when position 0 holds a hero, turning list positions into section-row
        // positions; for example, with a hero, list position 1 becomes 0, the first section title.
        return if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) {
            position - 1
        } else {
            position
        }
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        Log.d("Timing", "onCreateViewHolder")

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        when (viewType) {
            TYPE_SHOW, TYPE_SONG -> {
                // The latest hero view is kept so setAllowAdRequest can reach it. It is also
                // registered with the lifecycle so it follows start and stop events, and kept in
                // heroViews so removeObserver can unregister it.
                heroView = HeroView(parent.context)
                val lp1 = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView?.layoutParams = lp1
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.removeCornerRadius()
                lifecycle?.addObserver(heroView!!)
                heroViews.add(heroView!!)
                return HeroViewHolder(heroView!!)
            }
            // Same setup as the show hero but for the rotating section hero, which is tracked in
            // heroView and heroViews too.
            TYPE_SCROLL_HERO -> {
                heroView = SectionHeroView(parent.context)
                val lp1 = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView?.layoutParams = lp1
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.removeCornerRadius()
                lifecycle?.addObserver(heroView!!)
                heroViews.add(heroView!!)
                return ScrollHeroViewHolder(heroView!!)
            }
            TYPE_SECTION -> {
                // Section titles reuse the spinner_item layout; styling applies only when its root
                // is a TextView, and SectionViewHolder only sets text in that case.
                val sectionSpinnerItem: View = inflater.inflate(R.layout.spinner_item, parent, false)
                if (sectionSpinnerItem is TextView) {
                    sectionSpinnerItem.setTextColor(ContextCompat.getColor(context, R.color.black))
                    sectionSpinnerItem.setAllCaps(false)
                    sectionSpinnerItem.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimensionPixelSize(R.dimen.section_text_size).toFloat()
                    )
                }

                val lp = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                lp.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                sectionSpinnerItem.layoutParams = lp

                Logger.logD("$TAG: onCreateViewHolder. Created SectionViewHolder")
                return SectionViewHolder(sectionSpinnerItem)
            }
            // Content layout
            else -> {
                // Tile rows get only a start margin here; ScrollableViewHolder adds the end margin
                // for non-scrolling grids when binding.
                val view: View = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val lp = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.layoutParams = lp
                return ScrollableViewHolder(view)
            }
        }
    }

    /**
     * Returns the section pair whose two rows contain the position: 0 and 1 give items[0], 2 and 3
     * give items[1], and anything past the end gives null.
     */
    private fun getProperItem(position: Int): Any? {

        var count = 0
        for (item in items.indices) {
            count += 2
            if (position >= count) continue
            else {
                return items[item]
            }
        }
        return null
    }

    /**
     * Returns the section model for a title row at an even position: 0 gives items[0], 2 gives
     * items[1], 4 gives items[2]. Odd positions give null.
     */
    private fun getSectionItem(position: Int): Any? {
        if (position == 0) {
            return items[0].first
        }

        var count = 0
        for (item in items.indices) {
            count += 2
            if (position == count) {
                return items[item + 1].first
            }
        }

        return null
    }


    /**
     * Binds a section title row; taps on it do nothing.
     */
    inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {

        override fun onBindView(position: Int) {
            if (itemView is TextView) {
                // The cast needs an even section-row position, which is what getFeedType assigns
                // to title rows.
                val item = getSectionItem(position) as SectionModel
                (itemView as TextView).text = item.title
            }
        }

        override fun handleClick(v: View) {
        }

    }


    /**
     * Each bind builds a fresh layout manager and ScrollTilesAdapter for the section's tiles, so
     * recycled rows carry no tiles from an earlier section.
     */
    inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun onBindView(position: Int) {
            val item = getProperItem(position)
            if (item is Pair<*, *>
                && item.second is ArrayList<*>
            ) {
                // The nested list is set up only when the inflated root is a NestedScrollableHost.
                if (itemView is NestedScrollableHost) {
                    val scrollView = itemView.findViewById<RecyclerView>(R.id.bottomMenuList)!!
                    // Layout direction follows the locale, so right-to-left languages lay tiles
                    // out from the right.
                    scrollView.layoutDirection =
                        if (LocaleUtils.getInstance().isRtlLocale) RecyclerView.LAYOUT_DIRECTION_RTL else RecyclerView.LAYOUT_DIRECTION_LTR
                    if (item.first is SectionModel) {
                        val sectionModel: SectionModel = item.first as SectionModel
                        // Scrolling sections use a single row moving sideways. Otherwise the
                        // column count is the smaller of the tile count and getItemsPerRaw; for
                        // example, 5 tiles with 3 per row give 3 columns, and 2 tiles give 2.
                        val span = if (sectionModel.scroll) 1 else if ((item.second as ArrayList<TileModel>).size > sectionModel.getItemsPerRaw())
                            sectionModel.getItemsPerRaw()
                        else
                            (item.second as ArrayList<TileModel>).size
                        val tilesOrientation =
                            if (sectionModel.scroll) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
                        val layoutManager =
                            object : GridLayoutManager(context, span, tilesOrientation, false) {
                                // The grid sits inside the scrolling home list
                                override fun canScrollVertically(): Boolean = false
                            }
                        if (!sectionModel.scroll) {
                            var params = itemView.layoutParams as ViewGroup.MarginLayoutParams
                            params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                            itemView.layoutParams = params
                        }

                        scrollView.layoutManager = layoutManager
                        // mListener is passed with !!, so setOnItemClickListener must run before
                        // any tile row binds.
                        scrollView.adapter = ScrollTilesAdapter(context,
                            sectionModel,
                            item.second as ArrayList<TileModel>,
                            mListener!!
                        )
                    }
                }
            }
        }

        override fun handleClick(v: View) {
        }
    }

    /**
     * Matches the query anywhere in a tile title, ignoring case, so "jazz" keeps a tile titled
     * "Smooth Jazz". Sections without a match drop out, shifting the rows of those after them. An
     * empty query restores all sections; heroes are never filtered.
     */
    override fun search(query: String) {
        val isQueryEmpty = TextUtils.isEmpty(query)

        val filteredItems: ArrayList<Pair<SectionModel, ArrayList<TileModel>>> =
            ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()

        if (!isQueryEmpty) {

            originalItems.forEach {
                val filteredTileList = ArrayList<TileModel>()
                it.second.forEach { tileModel ->
                    if (tileModel.title.contains(query, true))
                        filteredTileList.add(tileModel)
                }

                if (!filteredTileList.isEmpty()) {
                    Logger.logD("Add filtered list for the section")
                    filteredItems.add(Pair(it.first, ArrayList(filteredTileList)))
                }
            }

        } else {
            filteredItems.clear()
            filteredItems.addAll(originalItems)
        }

        items.clear()
        items.addAll(filteredItems)

        // The row count must be recomputed before notifyDataSetChanged, or the list would read the
        // old count.
        calculateItemsCount()
        notifyDataSetChanged()
    }

    /**
     * Every hero view created so far is removed from the lifecycle.
     */
    override fun removeObserver() {
        // Detaching matters because each hero view was added as a lifecycle observer in
        // createHolder.
        heroViews.forEach { lifecycle.removeObserver(it) }
    }

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        // A null feed is ignored and the current rows stay as they are.
        Logger.logD("SectionsAdapter: set feeds model: ${feedModel != null}")
        if (feedModel != null) {
            // The hero fields and lists are updated on the UI thread, where the list reads them,
            // followed by notifyDataSetChanged when updateAdapter is true.
            fragmentActivity.runOnUiThread {
                // The hero setters run without notify, so with updateAdapter false the list is not
                // refreshed here.
                setHeroType(feedModel.heroType)
                setHeroImage(feedModel.heroImage)
                setHeroRatio(feedModel.heroRatio)
                heroesList = feedModel.heroes
                convertToPair(feedModel.tiles, feedModel.sections)
                if (updateAdapter)
                    notifyDataSetChanged()
            }
        }
    }

    override fun setCurrentShow(show: ShowModel?) {
        Log.d(TAG, "setting current show")
        // The new show is always stored. A refresh is skipped when the hero is a playing song, since
        // that hero is driven by setPlayingSong, or when the show did not change.
        val isSetted = show == mCurrentShow

        if (!isSetted)
            mCurrentShow = show

        if (mHeroType != null && mHeroType == FeedModel.HeroType.SONG && mPlayingSong != null)
            return

        if (isSetted)
            return

        Log.d(TAG, "current show is set")
        notifyDataSetChanged()
    }

    override fun setPlayingSong(song: SongModel?) {
        Log.d(TAG, "setting current song")
        // Only an equal non-null song counts as unchanged, so passing null twice still refreshes.
        // The refresh is skipped when a hero type other than SONG is set; with no hero type it
        // still runs.
        val isSetted = mPlayingSong != null && mPlayingSong == song

        if (!isSetted)
            mPlayingSong = song

        if (mHeroType != null && mHeroType != FeedModel.HeroType.SONG)
            return

        if (isSetted)
            return

        Log.d(TAG, "current song is set")
        notifyDataSetChanged()
    }

    private fun setHeroImage(image: String?, notify: Boolean = false) {
        // The shortcut applies only when an image is already stored; notify defaults to false,
        // which setFeeds relies on to refresh once at the end.
        if (mHeroImage != null && mHeroImage == image)
            return

        mHeroImage = image

        if (notify)
            notifyDataSetChanged()
    }

    private fun setHeroType(type: FeedModel.HeroType?, notify: Boolean = false) {
        // Same pattern as setHeroImage: with notify false the caller must refresh the list itself.
        if (mHeroType != null && mHeroType == type)
            return

        mHeroType = type

        if (notify)
            notifyDataSetChanged()
    }

    private fun setHeroRatio(ratio: Float, notify: Boolean = false) {
        // Exact float comparison; a first call with 0f returns early because the field starts at
        // 0f.
        if (mHeroRatio == ratio)
            return

        mHeroRatio = ratio

        if (notify)
            notifyDataSetChanged()
    }

    /**
     * Holds the show or song hero created for TYPE_SHOW and TYPE_SONG.
     */
    inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {
        var heroView: HeroView = itemView as HeroView

        init {
            this.heroView.needToUseMeasuredDimension(false)
            // The background is blurred unless the app is the full radio app or the client asks
            // for a stretched hero.
            this.heroView.setBlurBackground(
                !(AppConfigDataStore.getInstance().isFullSollavoRadioApp || SollavoDataStore.getInstance()
                    .clientFeatures.isStretchedHero)
            )
        }


        override fun handleClick(v: View) {
            // A tap reports the current show only for a SHOW hero type whose row is currently
            // TYPE_SHOW; other taps are ignored.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW && getItemViewType(
                    adapterPosition
                ) == TYPE_SHOW
            ) {
                mListener!!.onHeroClick(mCurrentShow, heroView)
                return
            }
        }

        override fun onBindView(position: Int) {
            // The ratio is applied on every bind, so a new ratio from setFeeds reaches the view
            // after the next refresh.
            heroView.setImageRatio(mHeroRatio)
            when (itemViewType) {
                // An IMAGE hero with a non-empty image shows the image without the like view;
                // otherwise the current show is shown with its like view.
                TYPE_SHOW -> if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                    heroView.hideLikeView()
                    heroView.setImage(mHeroImage)
                } else {
                    heroView.showLikeView()
                    heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
                }

                TYPE_SONG -> heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
            }
        }
    }


    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        // The flag reaches only the latest hero view; views created earlier keep the value they
        // had.
        this.allowAdRequest = allowAdRequest
        if (heroView != null)
            heroView?.setAllowAdRequest(allowAdRequest)
    }

    /**
     * Binds the rotating hero built from heroesList.
     */
    inner class ScrollHeroViewHolder(itemView: View) : HomeViewHolder(itemView) {
        var heroView: SectionHeroView = itemView as SectionHeroView


        override fun handleClick(v: View) {
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW && getItemViewType(
                    adapterPosition
                ) == TYPE_SHOW
            ) {
                mListener!!.onHeroClick(mCurrentShow, heroView)
                return
            }
        }

        override fun onBindView(position: Int) {
            heroView.fragmentActivity = fragmentActivity
            heroView.heroesList = heroesList
            // A tapped hero is reported as a click on its related tile, with the hero's index in
            // heroesList or -1 if absent; heroes without a related tile do nothing.
            heroView.onHeroClick = { hero -> hero.relatedTile?.let { mListener?.onTileClick(it, heroesList?.indexOf(hero) ?: -1, heroView) } }
            // The switch timer restarts from 0 on every bind.
            heroView.startHeroSwitchTimer(0)
        }
    }

    /**
     * View type ids returned by getItemType; createHolder switches on them, so they must stay
     * distinct, and any other value gets the tile row layout.
     */
    companion object {
        private val TAG = SectionHomeAdapter::class.java.simpleName
        private val TYPE_SHOW = 0
        private val TYPE_SONG = 1
        private val TYPE_SECTION = 3
        private val TYPE_SCROLL = 4
        private val TYPE_SCROLL_HERO = 5
    }
}
