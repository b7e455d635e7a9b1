package com.sollavo.v2.activities;

import android.app.Activity;

/** Compile-only shell: the real ReportProblemActivity comes with a later change. */
public class ReportProblemActivity extends Activity {
}
