/*
 * Subclasses implement transport, buffering and connection handling, while the base keeps the
 * context, stream URL, current state, last show and lost-connection flag for them. setState stores
 * each state and reports it, with an optional extra string, to the single registered listener.
 */
package com.sollavo.core.player;

import android.content.Context;

import com.sollavo.core.models.ShowModel;

/**
 * A player back end behind one interface: its state, reported to one listener, and the stream it
 * plays.
 */
public abstract class PlayerWrapper {

    /**
     * toSessionState in MediaSessionUtils maps these states to session states for controllers.
     */
    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper player, State state, String extra);
    }

    protected Context _context;
    protected String _streamUrl;
    /**
     * Stays IDLE until a subclass first calls setState.
     */
    protected State _currentState = State.IDLE;
    protected ShowModel latestShow;
    protected boolean internetGone;
    /**
     * Only one listener at a time; setting a new one replaces the old one.
     */
    private StateListener listener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public State getState() {
        return _currentState;
    }

    public void setState(State state) {
        // Reports the state with a null extra.
        setState(state, null);
    }

    public void setState(State state, String extra) {
        // The state is stored before the listener is called, so a listener that calls getState
        // sees the new value; with no listener the state is only recorded.
        _currentState = state;
        if (listener != null) {
            listener.onStateChanged(this, state, extra);
        }
    }

    /** Null unregisters. */
    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /** The show whose stream was last given to the player. */
    public ShowModel getPlayedShow() {
        return latestShow;
    }

    public abstract void bufferingOnLostConnection();

    public abstract void changePlayedUrl(String url);

    public abstract void connectionBack();

    public abstract void forcedStop();

    public abstract int getBufferedPosition();

    public abstract String getDataSource();

    public abstract int getDuration();

    public abstract int getPosition();

    public abstract float getVolume();

    public abstract boolean isPlaying();

    public abstract boolean isSeekEnabled();

    public abstract void pause();

    public abstract void prepareAsync();

    public abstract void prepareAsync(boolean autoPlay);

    public abstract void release();

    public abstract void reset();

    /** Moves by the given seconds (negative: back) and returns the new position. */
    public abstract int rewinds(float seconds);

    public abstract void seekTo(int position);

    public abstract void setDataSource(String streamUrl);

    public abstract void setInternetLost(boolean internetLost);

    public abstract void setPlayingSpeed(float speed, float pitch);

    public abstract void setPosition(int position);

    public abstract void setVolume(float volume, boolean isVolumeAdjusted);

    public abstract void start();

    public abstract void stop();
}
