package com.sollavo.v2.activities;

import android.os.Bundle;

/** The podcasts of all the station's collections whose title holds the query (extra "title"). */
public class PodcastsResultActivity extends PodcastsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list.searchProcessing(getIntent().getStringExtra("title"));
    }

    /** "null" asks the server for the posts of every source. */
    @Override
    public String getPageSourceValue() {
        return "null";
    }
}
