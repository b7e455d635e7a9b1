package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real CarModeActivity comes with a later change. */
public class CarModeActivity extends Activity {
}
