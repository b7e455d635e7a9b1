package com.sollavo.v2.activities;

import android.os.Bundle;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.VideosFragment;

/**
 * A collection of podcasts on a screen of its own (extras "source" and "title"): the list of its
 * posts from the server; a tap plays the post's show in the full player.
 */
public class PodcastsActivity extends DrawerBaseActivity {

    protected VideosFragment list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        setToolbarTitle(getIntent().getStringExtra("title"));
        list = (VideosFragment) getSupportFragmentManager().findFragmentById(R.id.page_container);
        if (list == null) {
            Bundle arguments = new Bundle();
            arguments.putString(BaseFragment.SOURCE_KEY, getPageSourceValue());
            arguments.putString(BaseFragment.TYPE_KEY, getDrawerItemType().getKey());
            list = new VideosFragment();
            list.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, list).commitNow();
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLiveStream) {
    }
}
