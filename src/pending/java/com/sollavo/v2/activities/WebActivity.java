package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Compile-only shell: the real WebActivity comes with a later change; its intent is already this. */
public class WebActivity extends Activity {

    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowLandscape, boolean showMenuButton, boolean showSummary) {
        return new Intent(context, WebActivity.class)
                .putExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY", url)
                .putExtra("com.sollavo.kiss.WebActivity.WEB_TITLE_KEY", title)
                .putExtra("com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY", allowLandscape)
                .putExtra("com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY", showMenuButton);
    }
}
