package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Compile-only shell: the real ExpandedPlayerActivity comes with a later change. Asked only to
 * close an opened full player, it closes.
 */
public class ExpandedPlayerActivity extends Activity {

    public static Intent getVideoIntent(Context context, String url, String title, String description, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        return new Intent(context, ExpandedPlayerActivity.class)
                .putExtra("com.sollavo.activities.expanded.VIDEO_URL_KEY", url)
                .putExtra("com.sollavo.activities.expanded.VIDEO_TITLE_KEY", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false)) {
            finish();
        }
    }
}
