package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real TabsBaseActivity comes with a later change. */
public class TabsBaseActivity extends Activity {
}
