/*
 * Lists a page's data as two-line rows and opens the full player on a tap. onResume registers for
 * getNotificationKey and shows whatever load(false) already holds; later data comes in through
 * notifiedModelFetched. showItems turns a model into Items with toItems and filters them by the
 * search query. Subclasses change the data by overriding getNotificationKey, load and toItems, and
 * the tap by overriding onItemTapped.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab page that lists what its page's source serves, by title and subtitle; a tap opens the
 * full player with the item's show. Here: the source's shows.
 */
public class PageListFragment extends BaseFragment {

    /** One row: what it shows and the show it opens. */
    protected static class Item {
        final String title;
        final String subtitle;
        final ShowModel show;
        /**
         * The row's source object, which subclasses cast back in onItemTapped. show may be null,
         * and a tap then does nothing here.
         */
        final Object model;

        Item(String title, String subtitle, ShowModel show, Object model) {
            this.title = title;
            this.subtitle = subtitle;
            this.show = show;
            this.model = model;
        }
    }

    /**
     * Every row of the last model before filtering; the adapter holds only the rows that match the
     * query.
     */
    private final List<Item> items = new ArrayList<>();
    private ArrayAdapter<Item> adapter;
    /**
     * Never null: searchProcessing turns null into the empty string, which matches every row.
     */
    private String query = "";

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_list, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        // The adapter first binds text1 itself, and the override then writes the title and
        // subtitle over it.
        adapter = new ArrayAdapter<Item>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).subtitle);
                return row;
            }
        };
        ListView list = view.findViewById(R.id.page_list);
        list.setAdapter(adapter);
        // The position counts among the filtered rows in the adapter, not in items.
        list.setOnItemClickListener((parent, row, position, id) -> onItemTapped(adapter.getItem(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on top of the base page keys. Both reach notifiedModelFetched, which keeps
        // only this key.
        SollavoDataStore.getInstance().registerListener(this, getNotificationKey());
        // Shows cached data at once. load(false) asks for no new fetch, and a null result leaves
        // the list as it was.
        showItems(load(false));
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationKey());
    }

    /** The key under which the data store announces this page's data. */
    protected String getNotificationKey() {
        return SollavoDataStore.SHOWS_NOTIFICATION + getPageSourceValue();
    }

    /** The page's data as the store holds it (null while it is fetched); with request, fetched again. */
    protected Object load(boolean request) {
        return SollavoDataStore.getInstance().getShows(request, getPageSourceValue());
    }

    protected List<Item> toItems(Object model) {
        List<Item> rows = new ArrayList<>();
        for (ShowModel show : ((ShowsModel) model).getAllShows()) {
            rows.add(new Item(show.getName(), show.getSummary(), show, show));
        }
        return rows;
    }

    protected void onItemTapped(Item item) {
        // Rows without a show are ignored, and the player is asked to autoplay.
        if (item.show != null) {
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", item.show);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
        }
    }

    /** Shows the items of the model, filtered by the search query. */
    protected void showItems(Object model) {
        // adapter is null until setupCreatedView has run, so a model that arrives before the view
        // exists is dropped.
        if (model == null || adapter == null) {
            return;
        }
        items.clear();
        items.addAll(toItems(model));
        adapter.clear();
        for (Item item : items) {
            // Case-insensitive substring match: the query "jazz" keeps "Late Jazz Hour". With a
            // non-empty query, rows without a title are dropped.
            if (TextUtils.isEmpty(query) || (item.title != null && item.title.toLowerCase().contains(query.toLowerCase()))) {
                adapter.add(item);
            }
        }
    }

    @Override
    public void notifiedModelFetched(String key, Object model) {
        if (getNotificationKey().equals(key)) {
            hideErrorContainer();
            showItems(model);
        }
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
        // items holds the unfiltered rows, so the error shows only when no row has been loaded,
        // not when the query hides them all.
        if (getNotificationKey().equals(key) && items.isEmpty()) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // The return value is not used; the rows change only when a notification or a later load
        // brings data.
        load(true);
    }

    @Override
    public void searchProcessing(String query) {
        this.query = query == null ? "" : query;
        // Rebuilds from the stored model rather than filtering the adapter's rows, so clearing the
        // query brings every row back.
        showItems(load(false));
    }

    @Override
    public void refreshAdapter() {
        showItems(load(false));
    }
}
