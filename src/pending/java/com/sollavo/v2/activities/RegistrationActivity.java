package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real RegistrationActivity comes with a later change. */
public class RegistrationActivity extends Activity {
}
