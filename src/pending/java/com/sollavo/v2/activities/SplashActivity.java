package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real SplashActivity comes with a later change. */
public class SplashActivity extends Activity {
}
