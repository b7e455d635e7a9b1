package com.sollavo.v2.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Rotation of a hero and a native ad in the same place: while set up as visible, it tells its
 * listener every time one of them has been shown for its time. The listener gets the container
 * shown until then: HEROVIEW means "show the ad now", AD means "show the hero again" (and fetch
 * the next ad). The calls come on the main looper.
 */
public class HeroAdSwitcher {

    public enum TopContainerType {
        HEROVIEW, AD
    }

    public interface HeroAdSwitchListener {
        void onSwitch(TopContainerType type);
    }

    /** How long the hero shows before the ad. */
    static final long HERO_TIME_MS = 20000;
    /** How long the ad shows before the hero. */
    static final long AD_TIME_MS = 10000;

    private final Handler handler;
    private final HeroAdSwitchListener listener;
    private TopContainerType shown = TopContainerType.HEROVIEW;
    private boolean running;

    private final Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            TopContainerType wasShown;
            synchronized (HeroAdSwitcher.this) {
                if (!running) {
                    return;
                }
                wasShown = shown;
                shown = wasShown == TopContainerType.HEROVIEW ? TopContainerType.AD : TopContainerType.HEROVIEW;
                handler.postDelayed(this, timeOf(shown));
            }
            listener.onSwitch(wasShown);
        }
    };

    public HeroAdSwitcher(Context context, HeroAdSwitchListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    /** Visible: the rotation runs (or goes on from where it was paused); not visible: it pauses. */
    public synchronized void setup(boolean visible) {
        if (visible == running) {
            return;
        }
        running = visible;
        handler.removeCallbacks(switchRunnable);
        if (visible) {
            handler.postDelayed(switchRunnable, timeOf(shown));
        }
    }

    /** Stops the rotation, when its screen goes away; set up again, it goes on from where it was. */
    public synchronized void clearTimer() {
        running = false;
        handler.removeCallbacks(switchRunnable);
    }

    private static long timeOf(TopContainerType type) {
        return type == TopContainerType.HEROVIEW ? HERO_TIME_MS : AD_TIME_MS;
    }
}
