/*
 * Adapts an ExoPlayer instance to the PlayerWrapper state machine and turns its callbacks into
 * wrapper states through setState. prepareAsync builds the track selector, load control and
 * OkHttp-backed data sources, then picks a media source from the URL's last path segment and
 * prepares the player with it. A runnable posted once per second on the wrapper's handler counts
 * seconds spent buffering or in error. It restarts the player once, or stops and releases it for
 * live shows, and is removed when the player first reports READY. Buffer sizes are static fields
 * that the constructor may overwrite from remote client features, so every later instance shares
 * them. Most controls act only in the states they list.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.audiomonster.AudioMonster;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.nobexinc.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

/**
 * The player receives this instance as its event, audio and analytics listener, and the track
 * selector receives it as its invalidation listener, so those callbacks all arrive on this object.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.EventListener, TrackSelector.InvalidationListener,
        CacheDataSource.EventListener, CacheWriter.ProgressListener, AudioListener, MediaSourceEventListener, AudioRendererEventListener,
        AnalyticsListener {

    public static final String PLAYBACK_ACTION = "playbackAction";
    private static final String TAG = "ExoPlayerWrapper";

    /**
     * Shared by every instance; buildDataSourceFactory hands it to the data sources only when
     * asked, while prepareAsync gives the track selector its own fresh meter.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Size in bytes of each DefaultAllocator allocation, 65536 by default; the constructor
     * replaces it with a positive remote value.
     */
    private static int BUFFER_SEGMENT_SIZE = 64 * 1024;

    /**
     * Minimum and maximum buffered media for DefaultLoadControl, in milliseconds.
     */
    private static int MIN_BUFFER_MS = 5000;
    private static int MAX_BUFFER_MS = 10000;
    private static int BUFFER_SEGMENT_COUNT = 256;
    private static int MIN_LOAD_RETRY_COUNT = 5;

    /**
     * Buffer needed before playback starts, and before it resumes after a rebuffer, in
     * milliseconds.
     */
    private static int MIN_PLAYABLE_DURATION = 6000;
    private static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;

    /**
     * Threshold counted in buffering-listener ticks: (6000 * 3) / 1000 = 18. It is computed once
     * when the class loads, so a later change of MIN_PLAYABLE_DURATION in the constructor leaves
     * it at 18.
     */
    private static int MIN_BUFFERING_TIME = (MIN_PLAYABLE_DURATION * 3) / 1000;
    private static int TIME_INTERVAL = 1000;

    /**
     * Created on the constructing thread; the buffering listener and setPlayingSpeed both post to
     * it, so they run on that thread's looper.
     */
    private Handler handler;
    private Handler mainHandler;

    private SimpleExoPlayer _player;
    private MediaCodecRenderer _audioTrackRenderer;

    private String userAgent;
    private DataSource.Factory mediaDataSourceFactory;

    /**
     * Consecutive ticks spent buffering with no error, consecutive ticks in the error state, and
     * restarts done by the listener in this prepare cycle; prepareAsync resets the first and
     * third.
     */
    private int bufferingSecsCount = 0;
    private int errorBufferingSecCount = 0;
    /**
     * Set by load and player errors and cleared when the player reaches READY; while it is set,
     * the listener counts error ticks instead of buffering ticks.
     */
    private boolean isError = false;
    /**
     * Set from outside through setInternetLost; separate from the inherited internetGone flag,
     * which bufferingOnLostConnection and connectionBack toggle.
     */
    private boolean internetLost = false;
    private int reInitCount = 0;
    /**
     * Lets a tick that was already posted return without reposting after removeBufferingListener;
     * prepareAsync clears it again.
     */
    private boolean isKillListener = false;


    /**
     * Rebuilt on each prepareAsync before the data source factories read it.
     */
    private OkHttpClient okHttpClient;

    /**
     * Last volume passed to setVolume; prepareAsync resets it to 1.0.
     */
    private float _currentVolume;
    private DefaultTrackSelector trackSelector;


    /**
     * Copies each positive remote exoplayer setting into the static buffer fields. Zero or
     * negative values keep the current value, and because the fields are static, the result
     * carries over to later instances.
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        // The no-argument Handler binds to the current thread's Looper, so the constructor has to
        // run on a thread that has one.
        handler = new Handler();
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            ClientFeaturesModel.ExoplayerSettings exoplayerSettings = SollavoDataStore.
                    getInstance()
                    .getClientFeatures()
                    .getExoplayerSettings();

            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }

                if (exoplayerSettings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }

                if (exoplayerSettings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }

                if (exoplayerSettings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }
    }

    // Runs every TIME_INTERVAL ms; re-inits the player once if it stays buffering too long,
    // and stops a live stream that keeps buffering or failing.
    private Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            // Set by removeBufferingListener; returning here without reposting ends the chain of
            // ticks.
            if(isKillListener) {
                return;
            }

            // Branches that restart, stop or release the player clear this: a restart posts a new
            // chain through prepareAsync, and a stop ends monitoring.
            boolean rescheduleListener = true;
            // Normal path, with no playback error and no lost connection: only ticks spent in
            // STATE_BUFFERING count, and any other player state resets the count.
            if (!isError && !internetLost) {
                errorBufferingSecCount = 0;

                if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING) {
                    // With the defaults this reaches 18 after about 18 seconds of unbroken
                    // buffering, at one tick per second.
                    bufferingSecsCount++;
                } else {
                    bufferingSecsCount = 0;
                    errorBufferingSecCount = 0;
                }

                // The first overrun in a cycle restarts the player. The next overrun stops a live
                // show.
                if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                    if (reInitCount < 1) {
                        Log.d(TAG, "Player in buffering already 10 seconds. Start re-init player.");
                        restartPlayer();
                        // prepareAsync inside restartPlayer has just reset reInitCount to 0, so
                        // this increment leaves it at 1 and the next overrun takes the stop
                        // branch.
                        ++reInitCount;
                        bufferingSecsCount = 0;
                        rescheduleListener = false;
                    } else {
                        // For a show that is not live nothing is stopped, and the listener keeps
                        // ticking. bufferingSecsCount stays at or above the threshold, so this
                        // check repeats every second while buffering lasts.
                        if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        } else {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            // stop, recording ACTION_STOP and release tear the player down;
                            // release also sets isKillListener, and rescheduleListener is false,
                            // so monitoring ends until the next prepareAsync.
                            stop();
                            PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                            release();
                            reInitCount = 0;
                            bufferingSecsCount = 0;
                            String connectionErrorText = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            Toast.makeText(SollavoApplication.getAppContext(), connectionErrorText, Toast.LENGTH_LONG).show();
                            rescheduleListener = false;
                        }
                    }
                }
            } else {
                // Error or lost-connection path: the buffering count and restart allowance start
                // over, so a recovery later gets a fresh restart.
                bufferingSecsCount = 0;
                reInitCount = 0;

                // Only errors with the connection present are counted; while internetLost is true
                // the listener just keeps ticking.
                if (isError && !internetLost) {
                    if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                        Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                    } else {
                        ++errorBufferingSecCount;
                        // The same 18-tick threshold with the defaults, here counting seconds
                        // spent in the error state of a live show.
                        if(errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            stop();
                            PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                            release();
                            errorBufferingSecCount = 0;
                            String connectionErrorText = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            try {
                                Toast.makeText(SollavoApplication.getAppContext(), connectionErrorText, Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            rescheduleListener = false;
                        }
                    }
                }
            }

            // Reposting from inside run keeps a single pending tick per chain.
            if (rescheduleListener) {
                handler.postDelayed(bufferingListener, TIME_INTERVAL);
            }
        }
    };


    /**
     * Sets the kill flag before removing callbacks, so a pending tick is dropped and one already
     * running returns early.
     */
    private void removeBufferingListener(){
        if (handler != null && bufferingListener != null) {
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Order matters: stop moves the state to STOPPED, release nulls the player and kills the
     * listener, and prepareAsync builds a new player for the same _streamUrl and posts a new
     * listener chain.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }


    /**
     * Moves to PREPARING unless the state is already PREPARING or ERROR, so an error is not masked
     * by the connection loss.
     */
    @Override
    public void bufferingOnLostConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());

        if(!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void changePlayedUrl(String url) {
        // With a live player the source is swapped in place: stop, prepare with position and state
        // reset, autoplay from 0, and report PREPARING. With no player or an empty URL it falls
        // back to prepareAsync, which does nothing for an empty URL.
        _streamUrl = url;
        latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        if(_player != null && !TextUtils.isEmpty(_streamUrl)) {
            // Unlike prepareAsync, the URL is always parsed as a URI here, with no local-file
            // fallback.
            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));

            _player.stop();
            _player.prepare(mediaSource, true, true);
            _player.setPlayWhenReady(true);
            _player.seekTo(0);
            String changedSourceText = ". Changed ondemand show and as a result, changed played URL.";
            Log.d(TAG, changedSourceText);
            setState(State.PREPARING, TAG + changedSourceText);
            trackStreamUrl();
        } else {
            prepareAsync();
        }
    }

    @Override
    public void connectionBack() {
        // Clears only internetGone; internetLost changes only through setInternetLost.
        internetGone = false;
    }

    @Override
    public void forcedStop() {
        // Reports STOPPED from any state, unlike stop, which acts only in listed states, and it
        // does not rewind.
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED, TAG + ". Forced stop player.");
    }

    @Override
    public int getBufferedPosition() {
        // Precondition: _player must exist. The buffered position in milliseconds is narrowed to
        // int.
        return (int) _player.getBufferedPosition();
    }

    public PlaybackParameters getCurrentPlaybackParameters() {
        // Precondition: _player must exist.
        return _player.getPlaybackParameters();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public int getDuration() {
        // Duration is only queried in states where the player has a source; -1 means unknown, as
        // the player's C.TIME_UNSET does for a live stream.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                long duration = _player.getDuration();
                // Example: a 185000 ms track returns 185000, and a live stream reporting
                // C.TIME_UNSET returns -1.
                return duration == C.TIME_UNSET ? -1 : (int) duration;
            } catch (Exception ex) {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public int getPosition() {
        // After PLAYBACK_COMPLETE with a known duration, the duration is returned instead of the
        // player's position, so progress reads as full.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }

            try {
                return (int) _player.getCurrentPosition();
            } catch (Exception ex) {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public boolean isPlaying() {
        // True only when a player exists, the wrapper is not in ERROR, the player is READY and
        // playWhenReady is set. A paused or buffering player counts as not playing.
        State state = _currentState;
        boolean isPlayerNotReadyToPlay = _player == null || state == State.ERROR
                                        || _player.getPlaybackState() != Player.STATE_READY
                                        || !_player.getPlayWhenReady();
        return !isPlayerNotReadyToPlay;
    }

    @Override
    public boolean isSeekEnabled() {
        return _player != null && _player.isCurrentWindowSeekable();
    }

    /**
     * The audio, cache, load and timeline callbacks only log, apart from onLoadError,
     * onPlayerError and onPlayerStateChanged, which drive the wrapper state.
     */
    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioDisabled(DecoderCounters decoderCounters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters decoderCounters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "Exoplayer V2. onAudioInputFormatChanged");
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Log.d(TAG, "Exoplayer V2. onAudioSessionId");
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.d(TAG, "Exoplayer V2. onAudioSinkUnderrun");
    }

    @Override
    public void onCacheIgnored(int reason) {
        Logger.logD("ExoPlayerWrapper: Cache Ignored");

    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        Logger.logD("ExoPlayerWrapper: Cached data in Exoplayer");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // The error is reported to the server log before any state change.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        String errorMessage = error != null ? error.getMessage() : "UNKNOWN";
        // PREPARING is set only while not playing, so a failed background load during playback
        // leaves the shown state alone.
        if (!isPlaying()) {
            setState(State.PREPARING, TAG + ". Load Error: " + errorMessage);
        }

        // True only for live shows, which lets the buffering listener count error ticks toward
        // stopping them; for on-demand shows this clears the flag.
        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
        Logger.logE(TAG + ": ExtractorMediaSourcesEvents. onLoadError: " + errorMessage);

    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        Log.e(TAG, "onLoadingChanged(). Is loading = " + loading);
    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onMediaPeriodCreated");
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onMediaPeriodReleased");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.e(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // When internetGone is set, everything after the server log is skipped, so an error caused
        // by a known connection loss leaves the state at PREPARING.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        if (!internetGone) {
            // If the service's stop flag is set, playback is stopped through the service helper,
            // with the show's live status passed along.
            if(PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context,PlaybackDataStore.getInstance().isPlayedShowLive());
            }

            // A message containing "429" moves the wrapper to REDIRECT instead of ERROR. Any other
            // error goes to ERROR with the best message available.
            if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("429")) {
                setState(State.REDIRECT, TAG + ". Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                String errorMessage;
                try {
                    if (error != null) {
                        // Falls back to the source exception's message when the error's own
                        // message is empty. The catch covers getSourceException, which throws for
                        // errors that are not of source type.
                        errorMessage = error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.getSourceException().getMessage();
                    } else {
                        errorMessage = "UNKNOWN";
                    }

                    setState(State.ERROR, TAG + ". Playing error: " + errorMessage);
                } catch (Exception ex1) {
                    setState(State.ERROR, TAG + ". Playing error: " + error);
                }
            }
            Logger.logE("ERROR: Exoplayer got an error " + error.getMessage());
            // Lets the buffering listener count error ticks; cleared on the next READY.
            isError = true;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // READY maps to STARTED or PREPARED depending on playWhenReady. It also ends buffering
        // monitoring: the counters and isError reset and the listener is removed, so it watches
        // only the stretch from prepareAsync to the first READY.
        if (playbackState == Player.STATE_READY) {
            trackStreamUrl();

            if (playWhenReady) {
                setState(State.STARTED);
                Log.e(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
            } else {
                setState(State.PREPARED);
                Log.e(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
            }

            bufferingSecsCount = 0;
            isError = false;
            removeBufferingListener();
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
        }

        // ENDED maps to PLAYBACK_COMPLETE, which getPosition then reports as the full duration.
        if (playbackState == Player.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE, TAG + ". Playing complete for " + _streamUrl);
            Log.e(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE)");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
        }

        // Both buffering branches set PREPARING; they differ only in the server log, which records
        // whether internetLost was set.
        if (internetLost && playbackState == Player.STATE_BUFFERING) {
            Log.e(TAG, "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING, TAG + " is loading the data");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");

        } else if (playbackState == Player.STATE_BUFFERING) {
            Log.e(TAG, "onPlayerStateChanged(). playbackState is buffering: " + (playbackState == Player.STATE_BUFFERING));
            setState(State.PREPARING, TAG + " is loading the data");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
        }

        if (playbackState == Player.STATE_IDLE) {
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
    }

    @Override
    public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
        Logger.logD("ExoPlayerWrapper: CacheUtil onProgress");
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onReadingStarted");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");
    }

    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        Log.e(TAG, "onTimelineChanged");
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.e(TAG, "onTracksChanged" + trackSelections);
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void pause() {
        // Acts only from STARTED or PAUSED. Elsewhere, such as PREPARING, the call is ignored and
        // playWhenReady stays as it was.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");

            setState(State.PAUSED, TAG + "playing was paused manually");
        }
    }

    @Override
    public void prepareAsync() {
        // Defaults to autoplay.
        prepareAsync(true);
    }

    @Override
    public void release() {
        // The listener is removed before release so the player no longer calls back into this
        // wrapper. _player and trackSelector become null, and the wrapper state is left unchanged;
        // reset is what sets IDLE.
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            Logger.logE("ERROR: ExoPlayer. 'release' Remove buffering position listener");
            _player = null;
            trackSelector = null;
            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    @Override
    public void reset() {
        // Returning to IDLE is what lets setDataSource accept a new URL.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState( State.IDLE, "reset the player");
        }
    }

    @Override
    public int rewinds(float seconds) {
        // Relative seek; seconds may be negative. Example: from 30000 ms with seconds -10 the
        // target is 20000 and is sought. With -40 the target is -10000, no seek happens, and
        // -10000 is still returned. The target is not clamped to the duration.
        long currentPosition = _player.getCurrentPosition();
        long setPosition = (long) (currentPosition + (seconds * 1000));
        if (setPosition >= 0) {
            _player.seekTo(setPosition);
            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();
                // The division is on longs, so Math.round gets an already truncated value: a 10500
                // ms jump reports 10 seconds.
                long sec_diff = Math.round(Math.abs(setPosition - currentPosition) / 1000);
                if (seconds > 0) {
                    AudioMonster.getInstance().addData("PLAYER_FORWARD", sec_diff + " seconds");
                } else {
                    AudioMonster.getInstance().addData("PLAYER_BACKWARD", sec_diff + " seconds");
                }
            }
        }
        return (int) setPosition;
    }

    @Override
    public void seekTo(int position) {
        // Ignored outside the listed states; unlike setPosition, it does not check isSeekEnabled.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(position);
        }
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Accepted only in IDLE; in any other state the old URL is kept and the call is only
        // logged.
        if (_currentState == State.IDLE) {
            _streamUrl = streamUrl;
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        this.internetLost = internetLost;
    }

    @Override
    public void setPlayingSpeed(final float speed, final float pitch) {
        // Runs on the wrapper's handler, the thread that builds and releases the player. The player
        // may be released before it runs, which is why the null check and the NullPointerException
        // catch are both present.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The audio SDK records the requested speed even when no player exists to apply
                // it.
                final PlaybackParameters params = new PlaybackParameters(speed, pitch);
                if (isAudioSDKAvailable()) {
                    initAudioSdkIfNeeded();
                    AudioMonster.getInstance().addData("PLAYER_SPEED", "x" + speed);
                }

                if (_player == null) {
                    return;
                }

                try {
                    _player.setPlaybackParameters(params);

                } catch (NullPointerException npe) {
                    Log.e(TAG, "Cannot set the new parameters to the player instance", npe);
                }
            }
        });
    }

    @Override
    public void setPosition(int position) {
        // Seeks only when the current window is seekable, so a live stream ignores the request.
        // Exceptions from the player are logged and dropped.
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);

        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                if (isSeekEnabled()) {
                    _player.seekTo(position);
                }
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public void setVolume(float volume, boolean isVolumeAdjusted) {
        // The value is stored even with no player; the next prepareAsync resets the stored value
        // to 1.0.
        Logger.logD(TAG  + " setVolume volume=" + volume);
        if (_player != null) {
            _player.setVolume(volume);
        }
        _currentVolume = volume;
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // Sets STARTED at once, without waiting for READY; in the listed states _player is used
        // without a null check.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            trackStreamUrl();

            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // PREPARING is included, so a player stuck buffering can be stopped; after stopping, the
        // position is moved back to 0.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }

            setState(State.STOPPED, TAG + ". Was stopped with state" + _currentState );
        }
    }

    @Override
    public void prepareAsync(boolean autoPlay) {
        // With an empty URL nothing is built, no listener is posted and the state stays as it was.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // Resets the monitoring counters and reopens the listener chain; the first tick runs
            // one TIME_INTERVAL later.
            bufferingSecsCount = 0;
            reInitCount = 0;
            isKillListener = false;

            handler.postDelayed(bufferingListener, TIME_INTERVAL);
            mainHandler =  new Handler();

            Context context = _context != null? _context : SollavoApplication.getAppContext();
            // A fresh meter per prepare drives adaptive track choice for this player.
            DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            trackSelector.init(this, mBandwidthMeter);

            // true trims allocator memory on reset; each allocation is BUFFER_SEGMENT_SIZE bytes.
            DefaultAllocator allocator = new DefaultAllocator(true, BUFFER_SEGMENT_SIZE);

            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // The four values map in order to minimum buffer, maximum buffer, buffer needed to
            // start, and buffer needed to resume after a rebuffer, all in milliseconds.
            DefaultLoadControl loadControl = loadControlBuilder.setAllocator(allocator)
                    .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER)
                    .createDefaultLoadControl();

            // The buffer values in effect are sent to the server log for each prepare.
            ServerLogHelper.getInstance(context).sendExoplayerLog(MIN_BUFFER_MS, MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

            // Lazy preparation is off, so the source starts preparing as soon as prepare is
            // called.
            _player = new SimpleExoPlayer.Builder(context)
                    .setLoadControl(loadControl)
                    .setTrackSelector(trackSelector)
                    .setUseLazyPreparation(false)
                    .build();
            // ExoPlayer 2.14 throws where older versions warned, as the show switcher's background task reaches the player from its own thread
            _player.setThrowsWhenUsingWrongThread(false);

            // Registered before prepare, so the first state changes reach onPlayerStateChanged.
            _player.addListener(this);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
            // false: the player does not handle audio focus itself.
            _player.setAudioAttributes(attributes, false);
            _player.addAudioListener(this);
            _player.addAnalyticsListener(this);
            // This flag decides whether READY later maps to STARTED or PREPARED.
            _player.setPlayWhenReady(autoPlay);

            _currentVolume = 1.0f;
            // Must be set before buildDataSourceFactory, which passes it to the HTTP factories.
            userAgent = Util.getUserAgent(context, TAG);

            // Retries failed connections and follows redirects, including those between http and
            // https.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .eventListener(new EventListener() {
                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                        }
                    });

            // When client features exclude HTTP/2, the client is limited to HTTP/1.1.
            if (SollavoDataStore.getInstance().getClientFeatures() != null
                    && SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2()) {
                builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }

            // Must be built before buildDataSourceFactory reads okHttpClient on the next line.
            okHttpClient = builder.build();
            mediaDataSourceFactory = buildDataSourceFactory(true);
            // A URL starting with "http" (so also "https") is parsed as a URI; any other string is
            // treated as a local file path.
            MediaSource mediaSource = buildMediaSource(_streamUrl.startsWith("http") ? Uri.parse(_streamUrl) : Uri.fromFile(new File(_streamUrl)));

            // resetPosition and resetState are both true, so each prepare starts from a clean
            // timeline.
            _player.prepare(mediaSource, true, true);
            // Without autoplay the state is left alone until READY reports PREPARED.
            if (autoPlay) {
                setState(State.PREPARING, TAG + "prepareAsync");
            }

            trackStreamUrl();
        }
    }

    private void setupCertificate(OkHttpClient.Builder builder, String url) {
        // Applies only to URLs containing "sollavo" on API 23 and below. The bundled certificate
        // becomes the only trusted root for the builder, and it also becomes the process-wide
        // default for HttpsURLConnection.
        if (!TextUtils.isEmpty(url) && url.contains("sollavo") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                AssetManager assetManager = SollavoApplication.getAppContext().getAssets();
                InputStream in = new BufferedInputStream(assetManager.open("sollavo.crt"));
                java.security.cert.Certificate ca;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                ca = cf.generateCertificate(in);
                Logger.logD("ca=" + ((X509Certificate) ca).getSubjectDN());

                in.close();

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                // load(null, null) creates an empty keystore, so the one certificate added next is
                // its only entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

                tmf.init(keyStore);

                HttpsURLConnection.setDefaultSSLSocketFactory(getSslFactory(tmf));

                // The first trust manager from the default algorithm is used as the
                // X509TrustManager for OkHttp.
                builder.sslSocketFactory(getSslFactory(tmf), (X509TrustManager)tmf.getTrustManagers()[0]);
                // Connection specs are tried in list order: TLS 1.2 only, then the compatible TLS
                // set, then cleartext for plain http URLs.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds a new TLS context from the given trust managers, with default key managers
     * and random source (the null arguments).
     */
    private SSLSocketFactory getSslFactory(TrustManagerFactory tmf) throws  Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * The returned factory sends network reads through OkHttp, so the client's retry, redirect and
     * protocol settings apply, while file and other local URIs use DefaultDataSourceFactory's own
     * handling. The meter is the shared static one when useBandwidthMeter is true, and null
     * otherwise.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        DataSource.Factory defaultDataSourceFactory = new DefaultDataSourceFactory(_context, bandwidthMeter, buildDefaultHttpDataSource());
        DataSource.Factory okHttpDataSourceFactory = new DefaultDataSourceFactory(_context, bandwidthMeter, buildOkHttpDataSourceFactory(bandwidthMeter));

        return okHttpDataSourceFactory;
    }

    private DefaultHttpDataSourceFactory buildDefaultHttpDataSource() {
        // Connect and read timeouts of 8000 ms each, with redirects between protocols allowed.
        return new DefaultHttpDataSourceFactory(userAgent, 8000, 8000, true);
    }

    private OkHttpDataSourceFactory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, bandwidthMeter);
    }

    /**
     * The type is inferred from the last path segment alone, so a query string does not affect it:
     * ".../live.m3u8" selects HLS, ".../stream.mpd" selects DASH, and ".../stream" or
     * ".../song.mp3" selects TYPE_OTHER, a progressive source.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String streamPathSegment = !TextUtils.isEmpty(uri.getLastPathSegment())? uri.getLastPathSegment() : "";
        int contentType = Util.inferContentType(streamPathSegment);
        MediaSource mediaSource;

        switch (contentType) {
            case C.TYPE_SS: {
                // For SmoothStreaming and DASH, chunks load through mediaDataSourceFactory, which
                // has the bandwidth meter, and manifests load through a factory without one.
                SsMediaSource.Factory factory = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false));
                mediaSource = factory.createMediaSource(uri);
            }
                break;
            case C.TYPE_DASH: {
                DashMediaSource.Factory factory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false));
                mediaSource = factory.createMediaSource(uri);
            }
                break;
            case C.TYPE_HLS: {
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(buildDataSourceFactory(false));
                mediaSource = factory.createMediaSource(uri);
            }
                break;
            case C.TYPE_OTHER: {
                // Constant-bitrate seeking estimates positions from the bitrate, so files with no
                // seek index can still seek.
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(buildDataSourceFactory(false), extractorsFactory);
                mediaSource = factory.createMediaSource(uri);
            }
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + contentType);
            }
        }

        // The single source is wrapped in a ConcatenatingMediaSource.
        return new ConcatenatingMediaSource(mediaSource);
    }

    /**
     * Acts only for URLs containing ".mp3" and when client features enable the audio SDK; it
     * attaches the current player and records the URL. It is called on prepare, start, URL change
     * and each READY, so it may run several times for one stream.
     */
    private void trackStreamUrl() {
        if (_streamUrl.contains(".mp3") && isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            AudioMonster.getInstance().initPlayer(_player);
            AudioMonster.getInstance().addData("TrackUrl", _streamUrl);
        }
    }

    /**
     * False while client features have not been loaded.
     */
    private boolean isAudioSDKAvailable() {
        final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        return clientFeatures != null && clientFeatures.isAudioSDKAvailable();
    }

    private void initAudioSdkIfNeeded() {
        // Initializes the audio SDK singleton with the key from client features. Once getInstance
        // returns non-null, later calls do nothing.
        if (AudioMonster.getInstance() == null) {
            final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            final boolean readyForInit = clientFeatures != null && clientFeatures.isAudioSDKAvailable();
            if (readyForInit) {
                AudioMonster.init(SollavoApplication.getAppContext(), clientFeatures.getAudioSdkKey());
                Logger.logD("PositionUpdater: Init Audio Monster SDK");
            }
        }
    }

}
