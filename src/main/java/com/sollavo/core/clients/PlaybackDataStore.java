/*
 * Holds the played show and the one before it, and announces each change to listeners of
 * PLAYED_SHOW_CHANGED_NOTIFICATION through DataStore's main-thread posting. The auto-play settings
 * are read from PreferenceSettings on every call.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The show the player plays or last played.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;
    private ShowModel previousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public synchronized ShowModel getPlayedShow() {
        return playedShow;
    }

    /**
     * The fields change under the lock, but listeners are notified after it is released; the
     * notification carries the new show, which may be null.
     */
    public void setPlayedShow(ShowModel show) {
        synchronized (this) {
            previousShow = playedShow;
            playedShow = show;
        }
        notifyFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    /** Undoes the last change of the played show. */
    public void returnPreviousShow() {
        // Only one step back: called twice, it swaps the two shows back and forth, because
        // setPlayedShow stores the current show as the previous one.
        setPlayedShow(previousShow);
    }

    public synchronized boolean isPlayedShowLive() {
        // A show counts as live only when it is both live and endless; no played show counts as
        // not live.
        return playedShow != null && playedShow.isLive() && playedShow.isEndless();
    }

    public boolean shouldAutoPlay() {
        return PreferenceSettings.getInstance().isAutoPlay();
    }

    public boolean shouldAutoReconnectOverCellular() {
        return PreferenceSettings.getInstance().isReconnectOverCellular();
    }
}
