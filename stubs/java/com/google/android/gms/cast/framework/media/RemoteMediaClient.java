/*
 * Stand-in for the Google Cast framework (see CastContext): the media player of a cast receiver.
 * It keeps the loaded stream's play state and position as a receiver would report them.
 */
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean playing;
    private long position;
    private long playingSince;
    private double volume = 1;

    public synchronized void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        position = playPosition;
        playing = false;
        if (autoplay) {
            play();
        }
    }

    public synchronized void play() {
        if (mediaInfo != null && !playing) {
            playing = true;
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        position = getApproximateStreamPosition();
        playing = false;
    }

    public synchronized void stop() {
        pause();
        mediaInfo = null;
        position = 0;
    }

    public synchronized void seek(long position) {
        this.position = position;
        playingSince = SystemClock.elapsedRealtime();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getApproximateStreamPosition() {
        return playing ? position + SystemClock.elapsedRealtime() - playingSince : position;
    }

    /** Unknown (0) until a receiver reports it. */
    public synchronized long getStreamDuration() {
        return 0;
    }

    public synchronized void setStreamVolume(double volume) {
        this.volume = volume;
    }
}
