/*
 * Keeps at most one partial wake lock. Acquire drops any held lock before taking a new one, and
 * release clears it; both methods are synchronized on the single instance.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while the wake-up alarm rings.
 */
public class WakeLocker {

    /**
     * Ten minutes: the timed acquire lets the lock lapse even if release is never called.
     */
    private static final long MAX_HOLD_MS = 10 * 60 * 1000;

    private static WakeLocker instance;

    private PowerManager.WakeLock wakeLock;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    public synchronized void acquire(Context context) {
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sollavo:alarm");
        wakeLock.acquire(MAX_HOLD_MS);
    }

    public synchronized void release() {
        // The timed lock may already have lapsed, and releasing a lock that is no longer held
        // throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
