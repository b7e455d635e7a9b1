/*
 * Stand-in for the YouTube Android Player API's androidx player fragment (the API is not served).
 * Initialising fails with SERVICE_MISSING when the YouTube app is not installed, as the real one
 * does; otherwise it hands out a plain player. The player takes a video or playlist id (an id that
 * is not in YouTube's form is not playable), reports loading, playing, paused and ended through the
 * listeners set on it, and keeps its own clock: each video lasts VIDEO_MILLIS and plays in real time.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragmentX extends Fragment {

    public static final int VIDEO_MILLIS = 180_000;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getContext() == null || !YouTubeIntents.isYouTubeInstalled(getContext())) {
                listener.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
            } else {
                listener.onInitializationSuccess(null, new Player(), false);
            }
        });
    }

    private static final class Player implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable end = this::ended;
        private PlaybackEventListener playback;
        private PlayerStateChangeListener state;
        private String video;
        private int position;
        private long startedAt = -1;

        @Override public void setPlayerStyle(PlayerStyle style) { }

        @Override public void setPlaybackEventListener(PlaybackEventListener listener) { playback = listener; }

        @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { state = listener; }

        @Override public void loadVideo(String videoId) { load(videoId); }

        @Override public void loadPlaylist(String playlistId) { load(playlistId); }

        private void load(String id) {
            stopClock();
            position = 0;
            if (state != null) state.onLoading();
            if (id == null || !id.matches("[A-Za-z0-9_-]{11,}")) {
                video = null;
                if (state != null) state.onError(ErrorReason.NOT_PLAYABLE);
                return;
            }
            video = id;
            if (state != null) {
                state.onLoaded(id);
                state.onVideoStarted();
            }
            play();
        }

        @Override public void play() {
            if (video == null || isPlaying()) return;
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, VIDEO_MILLIS - position);
            if (playback != null) playback.onPlaying();
        }

        @Override public void pause() {
            if (!isPlaying()) return;
            stopClock();
            if (playback != null) playback.onPaused();
        }

        @Override public void seekToMillis(int millis) {
            boolean playing = isPlaying();
            stopClock();
            position = Math.max(0, Math.min(millis, VIDEO_MILLIS));
            if (playback != null) playback.onSeekTo(position);
            if (playing) play();
        }

        @Override public int getCurrentTimeMillis() {
            return isPlaying() ? (int) Math.min(VIDEO_MILLIS, position + SystemClock.uptimeMillis() - startedAt) : position;
        }

        @Override public int getDurationMillis() { return video == null ? 0 : VIDEO_MILLIS; }

        @Override public boolean isPlaying() { return startedAt >= 0; }

        @Override public void release() { stopClock(); video = null; }

        private void stopClock() {
            position = getCurrentTimeMillis();
            startedAt = -1;
            handler.removeCallbacks(end);
        }

        private void ended() {
            stopClock();
            position = VIDEO_MILLIS;
            if (playback != null) playback.onStopped();
            if (state != null) state.onVideoEnded();
        }
    }
}
