/*
 * Feeds a ListView with the drawer's pages, one plain row per page showing its title as looked up
 * through LocaleUtils; setPages and removePages change the list and then ask the view to redraw.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The side pages of the navigation drawer, one row with its title each.
 */
public class DrawerMenuAdapter extends BaseAdapter {

    private final Context context;
    private List<PageModel> pages = new ArrayList<>();

    public DrawerMenuAdapter(Context context) {
        this.context = context;
    }

    public List<PageModel> getPages() {
        return pages;
    }

    public void setPages(List<PageModel> pages) {
        // A private copy: later changes to the caller's list don't reach the adapter, and
        // removePages can call removeIf even if an unmodifiable list was passed.
        this.pages = new ArrayList<>(pages);
        notifyDataSetChanged();
    }

    public void removePages(PageModel.Type type) {
        pages.removeIf(page -> page.getType() == type);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public PageModel getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after setPages or removePages.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, else inflates the platform's
        // simple_list_item_1, whose root is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(LocaleUtils.getInstance().getString(getItem(position).getTitle()));
        return row;
    }
}
