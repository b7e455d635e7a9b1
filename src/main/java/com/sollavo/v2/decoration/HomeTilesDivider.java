package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;

/**
 * Equal space around the tiles of a home grid: between the columns, at both sides and under each
 * tile. Rows that take the whole width (the hero) keep their place.
 */
public class HomeTilesDivider extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public HomeTilesDivider(Context context, int spanCount) {
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.home_tiles_divider);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof GridLayoutManager.LayoutParams) || spanCount < 1) {
            return;
        }
        GridLayoutManager.LayoutParams gridParams = (GridLayoutManager.LayoutParams) params;
        if (gridParams.getSpanSize() >= spanCount) {
            return;
        }
        int column = gridParams.getSpanIndex();
        // the start side of column c gets spacing - c * spacing / n, its end side (c + 1) * spacing / n
        int start = spacing - column * spacing / spanCount;
        int end = (column + 1) * spacing / spanCount;
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        outRect.left = rtl ? end : start;
        outRect.right = rtl ? start : end;
        outRect.top = spacing / 2;
        outRect.bottom = spacing / 2;
    }
}
