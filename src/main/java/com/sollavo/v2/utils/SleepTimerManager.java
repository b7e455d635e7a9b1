package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The sleep timer: stops playback when it runs out.
 */
public class SleepTimerManager {

    private static SleepTimerManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopPlayback = () -> PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
    private long endTime;

    public static synchronized SleepTimerManager getInstance() {
        if (instance == null) {
            instance = new SleepTimerManager();
        }
        return instance;
    }

    /** Playback stops after the given milliseconds; an earlier timer is replaced. */
    public void start(long delayMs) {
        handler.removeCallbacks(stopPlayback);
        handler.postDelayed(stopPlayback, delayMs);
        endTime = SystemClock.uptimeMillis() + delayMs;
    }

    public void stop() {
        handler.removeCallbacks(stopPlayback);
        endTime = 0;
    }

    /** Whether a timer runs, so the player can offer to cancel it. */
    public boolean isRunning() {
        return SystemClock.uptimeMillis() < endTime;
    }
}
