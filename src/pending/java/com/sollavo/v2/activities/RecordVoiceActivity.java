package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real RecordVoiceActivity comes with a later change. */
public class RecordVoiceActivity extends Activity {
}
