package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;

/** Compile-only shell: the real KissTVActivity comes with a later change. */
public class KissTVActivity extends Activity {

    public static void startTVActivity(Activity activity, String url, boolean allowLandscape, boolean showMenuButton) {
        activity.startActivity(new Intent(activity, KissTVActivity.class).putExtra("url", url));
    }
}
