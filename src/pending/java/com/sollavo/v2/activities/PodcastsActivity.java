package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real PodcastsActivity comes with a later change. */
public class PodcastsActivity extends Activity {
}
