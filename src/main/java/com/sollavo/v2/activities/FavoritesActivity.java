package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;

/**
 * A side page of the main screen on a screen of its own, under its page's title (extra "title"):
 * here the liked shows.
 */
public class FavoritesActivity extends TabsBaseActivity {

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    /** The page's title stands where the main screen names its station. */
    @Override
    public void setToolbarTitle(String title) {
        super.setToolbarTitle(getIntent().getStringExtra("title"));
    }
}
