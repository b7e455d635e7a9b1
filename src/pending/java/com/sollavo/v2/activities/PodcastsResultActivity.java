package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real PodcastsResultActivity comes with a later change. */
public class PodcastsResultActivity extends Activity {
}
