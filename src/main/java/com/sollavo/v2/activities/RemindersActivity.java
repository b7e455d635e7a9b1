package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;

/** The reminders of the station's shows on a screen of their own. */
public class RemindersActivity extends FavoritesActivity {

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }
}
