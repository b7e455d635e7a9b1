/*
 * Lists the playback speeds through ArrayAdapter, bolding the row at selectedPosition.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The playback speeds, the chosen one in bold.
 */
public class SpeedListAdapter extends ArrayAdapter<String> {

    /**
     * Stays 0 until it is set, so the first row starts bold; setting it doesn't redraw the list.
     */
    private int selectedPosition;

    public SpeedListAdapter(Context context, int itemLayout, String[] items) {
        super(context, itemLayout, items);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Normal is set explicitly because a recycled row may have been bold; the item layout's
        // root must be a TextView for the cast above.
        view.setTypeface(null, position == selectedPosition ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
