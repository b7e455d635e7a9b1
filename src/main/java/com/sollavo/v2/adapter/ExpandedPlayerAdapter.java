/*
 * Backs a ViewPager with ready-made views: the player page alone, or the player and then the
 * description. instantiateItem attaches a page only when it has no parent and then tells the host
 * which page was created, position 0 being the player; each view is its own key, so destroyItem
 * detaches it and isViewFromObject compares identity.
 */
package com.sollavo.v2.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.nobexinc.v2.rc.R;

/**
 * The full player's pages: the player, and the show's description when there is one.
 */
public class ExpandedPlayerAdapter extends PagerAdapter {

    public interface ExpandedAdapterViewCreatedListener {
        void onMiniPlayerCreated();

        void onDescriptionCreated();
    }

    private final ExpandedAdapterViewCreatedListener host;
    /**
     * Fixed at construction; its length, 1 or 2, is the page count.
     */
    private final View[] pages;

    public ExpandedPlayerAdapter(ExpandedAdapterViewCreatedListener host, View playerPage) {
        this.host = host;
        pages = new View[]{playerPage};
    }

    public ExpandedPlayerAdapter(ExpandedAdapterViewCreatedListener host, View playerPage, View descriptionPage) {
        this.host = host;
        pages = new View[]{playerPage, descriptionPage};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages[position];
        // Adding a view that already has a parent throws, so a page that is still attached stays
        // as it is.
        if (page.getParent() == null) {
            container.addView(page);
        }
        // The host hears of a page on every instantiation, not only the first.
        if (position == 0) {
            host.onMiniPlayerCreated();
        } else {
            host.onDescriptionCreated();
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getContext().getString(position == 0 ? R.string.player_controls : R.string.player_description);
    }
}
