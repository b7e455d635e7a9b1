package com.sollavo.v2.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.PageListFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tab pages of the main screen, one fragment per page, each given its page's source; a side
 * page's screen has its own page alone.
 */
public class TabsMenuAdapter extends FragmentStateAdapter {

    private final FragmentActivity activity;
    /** The screen's own page (at ownDrawerIndex) when it is a side page, or null. */
    private final PageModel ownSidePage;
    private List<PageModel> pages;

    public TabsMenuAdapter(FragmentActivity activity, List<PageModel> pages, int ownDrawerIndex) {
        super(activity);
        this.activity = activity;
        ownSidePage = ownDrawerIndex >= 0 && pages.get(ownDrawerIndex).isItSidePage() ? pages.get(ownDrawerIndex) : null;
        this.pages = shownPages(pages);
    }

    public List<PageModel> getPages() {
        return pages;
    }

    public void setPages(ArrayList<PageModel> pages) {
        this.pages = shownPages(pages);
        notifyDataSetChanged();
    }

    /** A side page's screen shows its own page alone, any other screen the pages given. */
    private List<PageModel> shownPages(List<PageModel> pages) {
        return new ArrayList<>(ownSidePage != null ? Collections.singletonList(ownSidePage) : pages);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        PageModel page = pages.get(position);
        BaseFragment fragment;
        switch (page.getType()) {
            case HOME:
                fragment = new HomeFragment();
                break;
            case FAVORITES:
                fragment = new FavoritesFragment();
                break;
            case REMINDERS:
                fragment = new RemindersFragment();
                break;
            case VIDEOS:
            case PODCAST:
                fragment = new VideosFragment();
                break;
            default:
                fragment = new PageListFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putString(BaseFragment.SOURCE_KEY, page.getSource());
        arguments.putString(BaseFragment.TYPE_KEY, page.getType().getKey());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /** A page keeps its fragment while it stays among the pages. */
    @Override
    public long getItemId(int position) {
        return (pages.get(position).getType().getKey() + "/" + pages.get(position).getSource()).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (int i = 0; i < pages.size(); i++) {
            if (getItemId(i) == itemId) {
                return true;
            }
        }
        return false;
    }

    /** The fragment of the page at the position, once the pager has made it. */
    public BaseFragment getActuallyVisibleFragment(int position) {
        if (position < 0 || position >= pages.size()) {
            return null;
        }
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
    }

    public Map<Integer, BaseFragment> getTotalFragments() {
        Map<Integer, BaseFragment> fragments = new LinkedHashMap<>();
        for (int i = 0; i < pages.size(); i++) {
            BaseFragment fragment = getActuallyVisibleFragment(i);
            if (fragment != null) {
                fragments.put(i, fragment);
            }
        }
        return fragments;
    }

    public CharSequence getPageTitle(int position) {
        return LocaleUtils.getInstance().getString(pages.get(position).getTitle());
    }
}
