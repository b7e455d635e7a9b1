/*
 * Sends playback commands to PlaybackService as intents and reads its state through the service's
 * static instance. The play, prepare, pause, resume, stop and skip methods log a playable event to
 * the server for the stored played show. They record the action in the static lastAction and pass
 * an intent with an action and extras to startService, which posts the actual start to the main
 * thread. State queries fall back to INITIAL, 0 or false when no service instance exists.
 * lastAction and startPlayingTime are static and shared by every caller; play, prepare and resume
 * read lastAction to decide whether to stop first or do nothing.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;

public class PlaybackServiceHelper {

    private static final String TAG = "ServiceHelper";

    /**
     * Holds the last command sent, or whatever setLastAction stored; null until the first command.
     * play and prepare stop the player first when it equals ACTION_PLAY, and resume returns early
     * in that case.
     */
    private static String lastAction;
    /**
     * Wall-clock millis taken when the last play, prepare or skip intent was built; 0 until then.
     * pause, resume and stop leave it unchanged.
     */
    private static long startPlayingTime;

    /**
     * Logs the given action for show, then asks a running service to switch stream and preroll in
     * place without sending an intent. With no service instance only the log is sent, and
     * lastAction is never changed here.
     */
    public static void changePlayedShow(Context context, ServerLogHelper.PlayAction action, final ShowModel show) {
        Logger.logD(TAG + ": Change played show");
        try {
            // The continuous flag is true only for shows that are both live and endless. Any
            // exception from logging is printed and ignored, so it never blocks the switch below.
            ServerLogHelper.getInstance(context).sendPlaybleLog(action, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService == null) return;
        playbackService.changePlayedParams(show.getStreamUrl(), show.getPrerollUrl(), false);
    }

    /**
     * Returns 0 when no service instance exists, otherwise whatever the service reports.
     */
    public static int getDuration() {
        final PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            return playbackService.getDuration();
        }
        return 0;
    }

    public static String getLastAction() {
        return lastAction;
    }

    /**
     * Defaults to INITIAL when the service is not running, which makes isIdle true and isPlaying
     * false then.
     */
    public static PlaybackService.PlaybackState getPlaybackState() {
        PlaybackService.PlaybackState playbackState = PlaybackService.PlaybackState.INITIAL;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            playbackState = playbackService.getPlaybackState();
        }
        return playbackState;
    }

    public static int getPosition() {
        final PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            return playbackService.getPosition();
        }
        return 0;
    }

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }

    public static boolean isBuffering() {
        return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    /**
     * The state is fetched three times. Because PLAYING and LOADING are outside the idle set, the
     * two extra checks can only change the result if the state moves between reads.
     */
    public static boolean isIdle() {
        PlaybackService.PlaybackState playbackState = getPlaybackState();
        EnumSet<PlaybackService.PlaybackState> idleStates = EnumSet.of(PlaybackService.PlaybackState.PAUSED, PlaybackService.PlaybackState.INITIAL, PlaybackService.PlaybackState.ERROR);
        return idleStates.contains(playbackState) && !isPlaying() && !isBuffering();
    }

    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    /**
     * False when no service instance exists.
     */
    public static boolean isPlayingPreroll() {
        final PlaybackService playbackService = PlaybackService.getInstance();
        return playbackService != null && playbackService.isPlayingPreroll();
    }

    /**
     * Sets lastAction to ACTION_PLAY rather than a skip action, so a later resume returns early
     * and a later play or prepare stops first. The intent carries no stream URL, only a false
     * continuous flag.
     */
    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context) {
        Logger.logD(TAG + ": Next button pressed");
        lastAction = PlaybackService.ACTION_PLAY;
        if (context == null) context = SollavoApplication.getAppContext();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_SKIP_TO_NEXT);
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent);
    }

    /**
     * Sends ACTION_PAUSE whatever the current state, unlike resume, which checks for PAUSED first.
     * The pause log is sent only when a played show is stored.
     */
    public static void pause(Context context) {
        Logger.logD(TAG + ": Pause playback");
        if (context == null) context = SollavoApplication.getAppContext();
        lastAction = PlaybackService.ACTION_PAUSE;
        try {
            if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PAUSE);
        startService(context, intent);
    }

    /**
     * All play overloads end here. It stops first when the last command was play or the service is
     * playing or loading. For example, choosing a second stream while one plays sends STOP, then
     * PLAY, and both pass through startService's post, so they reach the service in that order.
     */
    private static void play(Context context, String streamUrl, String prerollUrl, boolean isContinuous, String sourceKey) {
        boolean shouldStopPlayer = TextUtils.equals(lastAction, PlaybackService.ACTION_PLAY) || isPlaying() || isBuffering();
        Logger.logD(TAG + ": Play for stream [" + streamUrl + "] called");
        if (shouldStopPlayer) {
            Logger.logD(TAG + ": Should stop player before start");
            // This stop clears the stored played show unless the client is on-demand only, and in
            // that case the play log below is skipped.
            stop(context);
        }
        try {
            if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                // Logs the new streamUrl together with the name of the stored played show and the
                // caller's continuous flag.
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl, show.getName(), isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastAction = PlaybackService.ACTION_PLAY;
        // The app-context fallback applies only from here on; stop and the log call above received
        // the caller's value.
        if (context == null) context = SollavoApplication.getAppContext();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
        // Source and preroll extras are added only when non-null, so the service sees them as
        // absent rather than null.
        if (sourceKey != null) {
            intent.putExtra(PlaybackService.SOURCE_KEY, sourceKey);
        }
        if (prerollUrl != null) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
        }
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent);
    }

    /**
     * Plays the current show's stream as continuous with no preroll. With no current show nothing
     * is sent, yet the stored played show is still set to null. Because the store is updated after
     * play, the play log carries the name of the show stored before.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context) {
        Logger.logD(TAG + ": Play called for live stream");
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        String streamUrl = null;

        if (currentShow != null) {
            streamUrl = currentShow.getStreamUrl();
            play(context, streamUrl, null, true, null);
        }
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
    }

    /**
     * Works like play but sends ACTION_PREPARE and decides to stop first only from lastAction, not
     * from the service state. The server log still uses the play action.
     */
    private static void prepare(Context context, String streamUrl, String prerollUrl, boolean isContinuous, String sourceKey) {
        Logger.logD(TAG + ": Prepare player");
        if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
            Logger.logD(TAG + ": Should stop player before preparing");
            stop(context);
        }
        try {
            if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl, show.getName(), isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With lastAction set to ACTION_PREPARE, a following resume is not skipped, but resume
        // only sends an intent when the state is PAUSED.
        lastAction = PlaybackService.ACTION_PREPARE;
        if (context == null) context = SollavoApplication.getAppContext();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PREPARE);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
        // Here sourceKey must also be non-empty, whereas play adds it whenever it is non-null.
        if (!TextUtils.isEmpty(sourceKey)) {
            intent.putExtra(PlaybackService.SOURCE_KEY, sourceKey);
        }
        if (prerollUrl != null) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
        }
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent);
    }

    /**
     * Mirrors nextButtonPressed, including setting lastAction to ACTION_PLAY.
     */
    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context) {
        Logger.logD(TAG + ": Previous button pressed");
        lastAction = PlaybackService.ACTION_PLAY;
        if (context == null) context = SollavoApplication.getAppContext();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_SKIP_TO_PREVIOUS);
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent);
    }

    /**
     * Does nothing, not even logging, when the last action was ACTION_PLAY. Otherwise it logs a
     * resume and records ACTION_RESUME, but sends the intent only in the PAUSED state.
     */
    public static void resume(Context context) {
        Logger.logD(TAG + ": Resume playback");
        if (context == null) context = SollavoApplication.getAppContext();
        if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
            return;
        }
        try {
            if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastAction = PlaybackService.ACTION_RESUME;
        // With no service instance the state reads as INITIAL, so no intent goes out and the
        // service is not started by a resume.
        if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(PlaybackService.ACTION_RESUME);
            startService(context, intent);
        }
    }

    /**
     * Lets callers overwrite the value that play, prepare and resume branch on. Any string,
     * including null, is stored as is.
     */
    public static void setLastAction(String lastAction) {
        PlaybackServiceHelper.lastAction = lastAction;
    }

    /**
     * Posting to the main looper means the start runs after the caller returns, even on the main
     * thread, and intents sent in sequence keep their order. From API 26 on,
     * startForegroundService is used. A null context drops the intent silently.
     */
    private static void startService(final Context context, final Intent intent) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (context != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                    Logger.logD("PlaybackServiceHelper: Start foreground service");
                } else {
                    context.startService(intent);
                    Logger.logD("PlaybackServiceHelper: Start service");
                }
            }
        });
    }

    /**
     * Unlike the other commands, this starts the service at once on the calling thread with no
     * null-context fallback, so context must be non-null. lastAction is left untouched.
     */
    public static void startSleepTimer(Context context, long sleepTime) {
        Logger.logD(TAG + ": Start sleep timer");
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_SLEEPTIMER_START);
        // The duration goes under a literal key rather than a PlaybackService constant.
        intent.putExtra("sleepTimerTime" , sleepTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
        }
    }

    /**
     * Clears the stored played show unless the client is on-demand only, and marks the stop as no
     * station switch.
     */
    public static void stop(Context context) {
        stop(context, true);
    }

    /**
     * Uses the same direct start as startSleepTimer, with no extras, so context must be non-null.
     */
    public static void stopSleepTimer(Context context) {
        Logger.logD(TAG + ": Stop sleep timer");
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_SLEEPTIMER_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
        }
    }

    public static void stop(Context context, boolean clearNowPlaying) {
        stop(context, clearNowPlaying, false);
    }

    /**
     * Logs a stop for the stored show, records ACTION_STOP and posts the intent. The played show
     * is cleared only when clearNowPlaying is true and the client is not on-demand only. If
     * reading client features throws, ondemand stays false and the show is cleared. Clearing
     * happens right away, before the posted intent reaches the service.
     */
    public static void stop(Context context, boolean clearNowPlaying, boolean isStationSwitch) {
        Logger.logD(TAG + ": Stop playback. Clear now playing show: " + clearNowPlaying);
        try {
            if (context == null) context = SollavoApplication.getAppContext();
            try {
                if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastAction = PlaybackService.ACTION_STOP;
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(PlaybackService.ACTION_STOP);
            // The station-switch flag travels under a literal key for the service to read.
            intent.putExtra("isStationSwitch" , isStationSwitch);
            startService(context, intent);
            if (clearNowPlaying) {
                boolean ondemand = false;
                try {
                    ondemand = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!ondemand) {
                    Logger.logD(TAG + ": Clear now playing show");
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // if stopping failed, stop the running service directly
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopSelf();
            }
        }
    }

    /**
     * Stores the current show before playing, so the play log names it. prerollModel must be
     * non-null whenever a current show exists, since its audio URL is read.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, PrerollModel prerollModel) {
        Logger.logD(TAG + ": Play live stream with preroll");
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
        String streamUrl = null;
        if (currentShow != null) {
            streamUrl = currentShow.getStreamUrl();
            play(context, streamUrl, prerollModel.getAudioUrl(), true, null);
        }
    }

    /**
     * Continuity here follows isLive alone, while the ShowModel overloads with a preroll model or
     * source key require live and endless.
     */
    public static void play(Context context, ShowModel show) {
        play(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    /**
     * Uses the same isLive-only continuity as the matching play overload, and passes no source
     * key.
     */
    public static void prepare(Context context, ShowModel show) {
        prepare(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    /**
     * Non-continuous, with no preroll and no source key.
     */
    public static void play(Context context, String streamUrl) {
        play(context, streamUrl, null, false, null);
    }

    /**
     * prerollModel must be non-null here; the next overload accepts null.
     */
    public static void play(Context context, String streamUrl, PrerollModel prerollModel) {
        play(context, streamUrl, prerollModel.getAudioUrl(), false, null);
    }

    /** A downloaded show's file, after the preroll when there is one, in the list of the source. */
    public static void play(Context context, String streamUrl, PrerollModel prerollModel, String sourceKey) {
        // A null prerollModel simply leaves out the preroll extra.
        play(context, streamUrl, prerollModel != null ? prerollModel.getAudioUrl() : null, false, sourceKey);
    }

    /**
     * A live show that is not endless plays as non-continuous. prerollModel must be non-null.
     */
    public static void play(Context context, ShowModel show, PrerollModel prerollModel) {
        boolean isContinuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), prerollModel.getAudioUrl(), isContinuous, null);
    }

    public static void play(Context context, ShowModel show, PrerollModel prerollModel, String sourceKey) {
        boolean isContinuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), prerollModel.getAudioUrl(), isContinuous, sourceKey);
    }

    /**
     * Takes the preroll from the show itself rather than from a separate model.
     */
    public static void play(Context context, ShowModel show, String sourceKey) {
        boolean isContinuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), show.getPrerollUrl(), isContinuous, sourceKey);
    }
}
