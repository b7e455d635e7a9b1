package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;

/** A collection of videos on a screen of its own: a tap opens the video player. */
public class VideosActivity extends PodcastsActivity {

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }
}
