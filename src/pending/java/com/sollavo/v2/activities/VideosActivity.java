package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real VideosActivity comes with a later change. */
public class VideosActivity extends Activity {
}
