/*
 * Lists the liked shows from the favorites manager under a fixed notification key rather than one
 * per source. The model is a list of ShowModel with one row each, and load ignores its request
 * flag. In edit mode a tap unlikes the show and reloads the list, so the row disappears at once.
 */
package com.sollavo.v2.fragments;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The liked shows. In edit mode a tap takes a show off the list; otherwise it opens the show.
 */
public class FavoritesFragment extends PageListFragment {

    @Override
    protected String getNotificationKey() {
        return "FAVORITES";
    }

    @Override
    protected Object load(boolean request) {
        return FavoritesManager.getInstance().getLikedShows();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Item> toItems(Object model) {
        List<Item> rows = new ArrayList<>();
        for (ShowModel show : (List<ShowModel>) model) {
            rows.add(new Item(show.getName(), show.getSummary(), show, show));
        }
        return rows;
    }

    @Override
    protected void onItemTapped(Item item) {
        if (PreferenceSettings.getInstance().getFavoritesInEditMode()) {
            FavoritesManager.getInstance().setLiked(item.show, false);
            refreshAdapter();
        } else {
            super.onItemTapped(item);
        }
    }
}
