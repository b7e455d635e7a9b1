package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel

/**
 * The home feed's list: an optional hero row followed by the feed's tiles or sections. Subclasses
 * say what each row is; this class hands RecyclerView's calls on to them, binding each holder with
 * its position in the feed ([getTilePosition]).
 */
abstract class HomeTilesAdapter<VH : HomeViewHolder>(val context: Context, val lifecycle: Lifecycle) :
    RecyclerView.Adapter<VH>() {

    interface OnItemClickListener {
        fun onTileClick(tile: TileModel, position: Int, view: View)
        fun onLongTileClick(tile: TileModel, position: Int, view: View)
        fun onHeroClick(show: ShowModel?, heroView: View)
    }

    abstract fun createHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun getItemType(position: Int): Int

    /** True for a row that takes the whole width of the grid. */
    abstract fun isHeader(position: Int): Boolean

    abstract fun getItemsCount(): Int

    /** The feed position of an adapter position, negative for the hero row. */
    abstract fun getTilePosition(position: Int): Int

    abstract fun setCurrentShow(show: ShowModel?)

    abstract fun setPlayingSong(song: SongModel?)

    abstract fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean)

    abstract fun search(query: String)

    abstract fun setOnItemClickListener(listener: OnItemClickListener)

    /** Stops the hero views following the lifecycle. */
    abstract fun removeObserver()

    abstract fun setAllowAdRequest(allowAdRequest: Boolean)

    override fun getItemViewType(position: Int): Int = getItemType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = createHolder(parent, viewType)

    override fun getItemCount(): Int = getItemsCount()

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.onBindView(getTilePosition(position))
    }
}
