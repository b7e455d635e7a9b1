package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the home feed. A tap on the row goes to [handleClick]; [onBindView] gets the row's
 * position among the feed's items (the hero row shifts the tiles by one).
 */
abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener { handleClick(it) }
    }

    abstract fun onBindView(position: Int)

    abstract fun handleClick(v: View)
}
