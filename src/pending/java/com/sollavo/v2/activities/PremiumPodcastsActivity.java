package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real PremiumPodcastsActivity comes with a later change. */
public class PremiumPodcastsActivity extends Activity {
}
