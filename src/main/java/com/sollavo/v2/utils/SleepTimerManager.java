package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The sleep timer: stops playback when it runs out.
 */
public class SleepTimerManager {

    private static SleepTimerManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopPlayback = () -> PlaybackServiceHelper.stop(SollavoApplication.getAppContext());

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
    }

    public void stop() {
        handler.removeCallbacks(stopPlayback);
    }
}
