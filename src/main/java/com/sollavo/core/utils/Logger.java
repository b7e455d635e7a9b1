/*
 * Thin wrappers over android.util.Log that give every message one fixed tag, so the app's output
 * can be filtered together. The overloads taking a Throwable add its stack trace.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }
}
