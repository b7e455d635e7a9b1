package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real AlarmActivity comes with a later change. */
public class AlarmActivity extends Activity {
}
