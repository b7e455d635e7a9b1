/*
 * Sends playback to the connected cast session through its RemoteMediaClient, looking the client
 * up again on each call so that a dropped session leaves each method without a client.
 * setDataSource stores the URL only in IDLE, and prepareAsync then loads it as a live or buffered
 * stream, depending on the played show in PlaybackDataStore. Volume and connection flags are kept
 * locally and sent to the receiver when a session is there.
 */
package com.sollavo.core.player;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.core.clients.PlaybackDataStore;

/**
 * Plays the stream on the cast receiver of the connected cast session, through its remote media
 * client.
 */
public class CastPlayerWrapper extends PlayerWrapper {

    private final SessionManager sessionManager;
    /**
     * Cached so that getVolume still answers while no session is connected; starts at full volume.
     */
    private float volume = 1;

    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
    }

    private RemoteMediaClient client() {
        CastSession session = sessionManager != null ? sessionManager.getCurrentCastSession() : null;
        // Null both without a session and when the session is not connected, so callers treat
        // either case as no receiver.
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Outside IDLE the new URL is ignored; reset or changePlayedUrl is needed to switch
        // streams.
        if (_currentState == State.IDLE) {
            _streamUrl = streamUrl;
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean autoPlay) {
        RemoteMediaClient client = client();
        // Fails with ERROR rather than loading nothing when there is no connected session or no
        // URL set.
        if (client == null || _streamUrl == null) {
            setState(State.ERROR, "CastPlayerWrapper. No cast session to play on");
            return;
        }
        boolean live = PlaybackDataStore.getInstance().isPlayedShowLive();
        // The load starts at position 0; the state is set right after the request is sent, without
        // waiting for the receiver to confirm it.
        client.load(new MediaInfo.Builder(_streamUrl)
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .build(), autoPlay, 0);
        setState(autoPlay ? State.STARTED : State.PREPARED);
    }

    @Override
    public void changePlayedUrl(String url) {
        // Skips the IDLE check in setDataSource, so the URL is replaced and loaded with autoplay
        // in any state.
        _streamUrl = url;
        latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        prepareAsync(true);
    }

    @Override
    public void start() {
        RemoteMediaClient client = client();
        if (client != null) {
            client.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void pause() {
        RemoteMediaClient client = client();
        // Only a STARTED player pauses, so PAUSED is never entered from IDLE or STOPPED.
        if (client != null && _currentState == State.STARTED) {
            client.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void stop() {
        RemoteMediaClient client = client();
        if (client != null) {
            client.stop();
        }
        // STOPPED is set even when no session is there to stop.
        setState(State.STOPPED);
    }

    @Override
    public void forcedStop() {
        stop();
    }

    @Override
    public void release() {
    }

    @Override
    public void reset() {
        if (_currentState != State.IDLE) {
            setState(State.IDLE);
        }
    }

    @Override
    public boolean isPlaying() {
        RemoteMediaClient client = client();
        return client != null && client.isPlaying();
    }

    @Override
    public boolean isSeekEnabled() {
        // Both getDuration and getPosition give -1 without a client, so seeking is disabled then.
        return getDuration() > 0;
    }

    @Override
    public int getPosition() {
        RemoteMediaClient client = client();
        // The receiver's millisecond position is cast to int.
        return client != null ? (int) client.getApproximateStreamPosition() : -1;
    }

    @Override
    public int getBufferedPosition() {
        return getPosition();
    }

    @Override
    public int getDuration() {
        RemoteMediaClient client = client();
        return client != null ? (int) client.getStreamDuration() : -1;
    }

    @Override
    public void seekTo(int position) {
        RemoteMediaClient client = client();
        if (client != null) {
            client.seek(position);
        }
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    @Override
    public int rewinds(float seconds) {
        // From 30000 ms, seconds -10 gives 20000; with no client the position is -1, so seconds 5
        // gives 4999, and the seek is then skipped.
        int position = Math.max(0, getPosition() + (int) (seconds * 1000));
        seekTo(position);
        return position;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume, boolean isVolumeAdjusted) {
        // isVolumeAdjusted is not used; the value is cached even when no client takes it.
        this.volume = volume;
        RemoteMediaClient client = client();
        if (client != null) {
            client.setStreamVolume(volume);
        }
    }

    /** The receiver plays at its own speed. */
    @Override
    public void setPlayingSpeed(float speed, float pitch) {
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        // These methods only update internetGone; the receiver is not told of connection changes.
        internetGone = internetLost;
    }

    @Override
    public void bufferingOnLostConnection() {
        internetGone = true;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }
}
