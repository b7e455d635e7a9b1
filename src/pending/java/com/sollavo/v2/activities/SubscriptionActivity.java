package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real SubscriptionActivity comes with a later change. */
public class SubscriptionActivity extends Activity {
}
