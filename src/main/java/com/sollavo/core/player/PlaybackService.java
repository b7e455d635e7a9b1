/*
 * Runs audio playback as a media browser service: start intents, media-button events, audio-focus
 * callbacks and Cast state changes all end up in play, pause and stop, which drive one
 * PlayerWrapper picked on each call (a Cast wrapper while a Cast session is connected, otherwise
 * an ExoPlayerWrapper). The wrapper reports back through onStateChanged, which locks Wi-Fi,
 * schedules reconnects or the paused stop timer, restores saved positions, moves from a preroll to
 * the content stream and broadcasts MESSAGE_PLAYBACK_STATE_CHANGED while checkAppInForeground is
 * true. Positions of non-continuous streams are written to PreferenceSettings on pause, stop, skip
 * and every 5 s while listening, and read back by getStoredPosition. Browser clients see stations,
 * a live item and on-demand posts through onGetRoot, onLoadChildren and onSearch. Reconnects and
 * the stop timer share one single-thread scheduled executor, while main-thread handlers poll
 * volume and connectivity once a second.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.audiomonster.AudioMonster;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.nobexinc.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Serves as the state listener of whichever PlayerWrapper is current, receives audio focus changes
 * in onAudioFocusChange, and registers as a DataStore models listener for podcast posts while
 * building station children; its two model callbacks have empty bodies.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements
        PlayerWrapper.StateListener,
        AudioManager.OnAudioFocusChangeListener,
        DataStore.ModelsListener {

    private static final String TAG = PlaybackService.class.getSimpleName();
    private static final String LOG_TAG = "PlaybackService: ";

    /**
     * Root ID handed to callers that fail package validation; onLoadChildren answers it with an
     * empty list, so such a caller can connect but browses nothing.
     */
    private static final String MEDIA_ID_EMPTY_ROOT = "sollavo.media.root.empty";
    private static final String MEDIA_ID_ROOT = "sollavo.media.root";

    /**
     * Browse extras: the search flag is put on the root returned to allowed callers so they can
     * call onSearch, and the group title hint labels the section an item is shown under
     * ("Stations", "On Demand", "Search Results").
     */
    private static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    private static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse" +
            ".CONTENT_STYLE_GROUP_TITLE_HINT";

    /**
     * Intent actions dispatched by the switch in onStartCommand; parseMediaIntent maps media key
     * codes onto STOP, NEXT, PREVIOUS, PLAY, RESUME and PAUSE.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_SLEEPTIMER_START = "com.sollavo.core.player.action.SLEEPTIMER_START";
    public static final String ACTION_SLEEPTIMER_STOP = "com.sollavo.core.player.action.SLEEPTIMER_STOP";
    public static final String ACTION_SNOOZE = "com.sollavo.core.alarm.ACTION_SNOOZE";
    public static final String ACTION_DISMISS = "com.sollavo.core.alarm.ACTION_DISMISS";
    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";

    /**
     * Extras of the MESSAGE_PLAYBACK_STATE_CHANGED broadcast: the PlaybackState value, whether the
     * message reports an error or redirect, and the player's extra string.
     */
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";

    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";

    /**
     * STATE_CHANGED carries the state extras above, or IS_PREROLL_KEY alone when
     * sendPrerollBroadcast announces a preroll; VOLUME_CHANGED carries VOLUME_KEY from
     * notifyVolume.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback" + ".STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback" + ".STATE_REDIRECT";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback" + ".STATION_SWITCHED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback" + ".VOLUME_CHANGED";
    public static final String MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback" + ".MEDIA_BUTTON_PRESSED";

    /**
     * parseIntent reads SOURCE_KEY, STREAM_URL_KEY, PREROLL_URL_KEY and
     * NOTIFICATION_CONTINUOUS_KEY from play and prepare intents.
     */
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";


    /**
     * Once autoReconnectAttemptCount reaches this, shouldAutoReconnect returns false, so an ERROR
     * is reported instead of retried; a successful PREPARED or STARTED resets the count.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    /**
     * Counted in one-second ticks of startInternetMonitoring: after 30 offline ticks with a
     * reconnect pending (and shouldUseExoPlayer false) playback is stopped.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;
    /**
     * Seconds per attempt: attemptReconnect waits this times the attempt number, so 3 s before the
     * first retry and 6 s before the second.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;

    /**
     * Period of the primaryVolumeUpdater loop.
     */
    private static final int VOLUME_MONITOR_RATE_MS = 1000;

    /**
     * Gates saving the last played show for on-demand-only clients in saveLatestPlayedStation; set
     * true whenever the player reaches PREPARED or STARTED, and settable from outside through
     * setShouldReload.
     */
    static boolean shouldReload = true;


    /**
     * Current player; created on demand by getPlayerWrapper, dropped there when the needed class
     * changes (Cast connected or not), and nulled by releasePlayerWrapper.
     */
    private PlayerWrapper playerWrapper;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set by pause and cleared by play and stop; makes the media PLAY key map to RESUME and the
     * headset hook to PLAY, and suppresses the preroll request in sendOnPlayRequest.
     */
    private boolean isPaused;
    /**
     * Player volume remembered by mute, put back by unmute and by the focus gain that ends
     * ducking.
     */
    private float previousAudioVolume;
    /**
     * contentStreamUrl is the main stream, prerollUrl the ad stream, and currentStreamUrl whatever
     * play was last given; isPlayingPreroll compares the last two.
     */
    private String contentStreamUrl;
    private String prerollUrl;
    private String currentStreamUrl;
    private String source;
    /**
     * monitoredVolume is the last player volume seen by primaryVolumeUpdater;
     * currentAudioStreamVolume is the music stream level it diffs against to report volume steps.
     */
    private float monitoredVolume;
    private int currentAudioStreamVolume;
    private boolean sampleVolume;
    /**
     * True for continuous streams: positions are not saved, play always reloads the source (except
     * right after a preroll), the Triton stream may replace the URL, and a PAUSED state schedules
     * the 30 s stop.
     */
    private boolean isContinuous;
    private boolean isStationSwitching;
    /**
     * While set, play returns at once unless the wrapper is a NativePlayerWrapper, stop uses
     * forcedStop(), and saveLatestPlayedStation stores nothing; ACTION_PLAY, ACTION_PREPARE and
     * ACTION_RESUME clear it.
     */
    private boolean isForcedStop;
    private AudioManager audioManager;

    /**
     * Both futures run on executor; scheduledStop is the pending stop after a continuous pause,
     * scheduledReconnect the pending retry from attemptReconnect, and getPlaybackState reports
     * LOADING while the latter is pending.
     */
    private ScheduledFuture scheduledStop;
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Retries made since the last successful start or the last play intent; also scales the retry
     * delay.
     */
    private int autoReconnectAttemptCount;
    private static PlaybackService instance;
    private long mLastPrerollRequestTime;
    /**
     * Set once the content stream (not the preroll) reached PREPARED or STARTED; without it
     * shouldAutoReconnect never retries, so a stream that fails at first try is not looped.
     */
    private boolean hadAnySuccess;
    private boolean audioDidDuck;
    /**
     * isMuteSticky makes onAudioFocusChange ignore all changes; isAudioFocusLost marks a transient
     * loss so that a later gain resumes and stop() keeps focus and the wrapper.
     */
    private boolean isMuteSticky;
    private boolean isAudioFocusLost;
    /**
     * Keeps the once-a-second startInternetMonitoring loop alive; stop and ACTION_PAUSE clear it,
     * and the loop ends on its next tick.
     */
    private boolean shouldMonitoring;
    /**
     * Used only when shouldUseExoPlayer is false: doReconnect marks that the connection dropped
     * during playback, and stopReconnectTimer counts offline seconds toward
     * MAXIMUM_RECONNECT_TIMER.
     */
    private boolean doReconnect = false;
    private int stopReconnectTimer = 0;
    /**
     * Set on CONNECTED; while true, NOT_CONNECTED and NO_DEVICES_AVAILABLE are treated as a lost
     * Cast session. It is cleared only when those events arrive while online, so a drop caused by
     * losing the network keeps reacting.
     */
    private boolean wasConnectedToCast = false;
    /**
     * Limits the error broadcast for auto-reconnected failures to one per play intent; ACTION_PLAY
     * and ACTION_PREPARE reset it.
     */
    private boolean lostConnectionHasBeenShowed = false;
    /**
     * One thread runs both scheduled reconnects and the paused stop timer; their runnables post
     * back to the main looper or call PlaybackServiceHelper.
     */
    private ScheduledExecutorService executor;

    /**
     * When false, startInternetMonitoring runs its own offline pause and reconnect logic; when
     * true, shouldAutoReconnect retries a non-continuous stream only while offline.
     */
    private boolean shouldUseExoPlayer = true;
    /**
     * True only when the current start command is a media-button STOP; stop() then clears the
     * played show unless it is a live endless one.
     */
    private boolean isFromMediaButton = false;
    PackageValidator mPackageValidator;
    private MediaSessionUtils mMediaSessionUtils;
    private SessionManager sessionManager = null;
    /**
     * Remembers that playback should resume once Cast reconnects; set by the Cast state listener
     * and acted on in its CONNECTED case and in startInternetMonitoring.
     */
    private boolean needContinueToPlay = false;
    /**
     * Keeps playedPositionListener rescheduling itself; play sets it for non-continuous streams,
     * and pause, stop and terminal player states clear it.
     */
    private boolean shouldListen = true;
    /**
     * Replaced on each rescheduling in playedPositionListener, because a cancelled Timer cannot
     * take new tasks.
     */
    private Timer timer = new Timer();
    private AppVisibilityListener castVisibilityListener;
    private CastStateListener castStateListener;

    public static void setShouldReload(boolean value) {
        shouldReload = value;
    }

    /**
     * Set in onCreate; callers get null before the service has been created.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * A null context falls back to the application context; a NullPointerException raised while
     * making the toast is printed and swallowed.
     */
    public static void showConnectionLostMessage(Context context) {
        String text = LocaleUtils.getInstance().getString(R.string.connection_lost);

        if (context == null) {
            context = SollavoApplication.getAppContext();
        }

        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setForcedStop(boolean isForcedStop) {
        this.isForcedStop = isForcedStop;
    }

    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR, REDIRECT;

        /**
         * PREPARING maps to LOADING, STARTED to PLAYING and STOPPED to INITIAL; every state not
         * listed, such as PREPARED, IDLE or PLAYBACK_COMPLETE, lands in the default and becomes
         * PAUSED.
         */
        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return ERROR;
                case REDIRECT:
                    return REDIRECT;
                case PAUSED:
                default:
                    return PAUSED;
            }
        }
    }

    /**
     * Both handlers are created with the service on the main thread, so the volume and
     * connectivity loops run on the main looper.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();
    private NotificationManager nManager;
    private Bundle mSessionExtras;
    /**
     * Result of an on-play request sent with waitForPreroll: playback starts only after the reply,
     * with the preroll when the reply holds an audio URL and with the content stream on an empty
     * URL or on failure.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model response) {

            // The reply is cast without a type check, and its URL is kept in prerollUrl so that
            // isPlayingPreroll is true while it plays.
            preroll = (PrerollModel) response;
            prerollUrl = preroll != null ? preroll.getAudioUrl() : null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl);
            } else {
                Log.d(TAG, "Server response success, but preroll not found. Start playing the original stream");
                play(contentStreamUrl);
            }

        }

        @Override
        public void onFailure(ModelRequest request, Throwable exception, String message) {
            Log.d(TAG, "Server response failure. Start playing the original stream");
            play(contentStreamUrl);
        }
    };

    /**
     * Last preroll returned by the server; assigned only by mOnPlayHandler.
     */
    PrerollModel preroll;

    /**
     * Sets up the media session and its token, the static instance, the scheduler and the Cast
     * listeners; flags that gate playback are reset here so a recreated service starts from a
     * clean state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");

        mMediaSessionUtils = new MediaSessionUtils(this);

        // When checkAppInForeground is false at creation, a placeholder notification is published
        // through MediaSessionUtils.
        if (!GcmRegisterUtils.checkAppInForeground(this)) {
            mMediaSessionUtils.publishFakeNotification();
        }

        Intent sessionIntent = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        // Tapping the session opens TabsBaseActivity; FLAG_UPDATE_CURRENT reuses the same request
        // code 99 each time the service is created.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSessionUtils.setPendingIntent(pi);

        mSessionExtras = new Bundle();
        // The slot reservation flags are put into the session extras before they are handed to the
        // session with setParams.
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);

        mMediaSessionUtils.setParams(
                mSessionExtras);

        // The browser service needs this token before clients can connect.
        setSessionToken(mMediaSessionUtils.getMediaSessionToken());

        // get starting Audio Stream Volume
        currentAudioStreamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

        // getInstance returns this from here on; it is assigned before Cast setup, whose listeners
        // read its fields.
        instance = this;
        wasConnectedToCast = false;

        CompatFroyo.createAudioFocus();

        // A single thread, so a reconnect and a stop timer never run at the same moment.
        executor = Executors.newScheduledThreadPool(1);

        mPackageValidator = new PackageValidator(this);

        // isContinuous starts true, so until a play intent says otherwise positions are not saved.
        isContinuous = true;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;
        needContinueToPlay = false;

        // Cast listeners are registered only when the data store enables Chromecast; otherwise
        // sessionManager stays null and getWrapperClass always picks ExoPlayerWrapper.
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                // When the app goes to the background with nothing playing or buffering, an active
                // Cast session is ended so it does not outlive the app; during playback the
                // session is kept.
                castVisibilityListener = new AppVisibilityListener() {
                    @Override
                    public void onAppEnteredBackground() {
                        Logger.logD(TAG + ": CastContext.AppVisibilityListener() " + "AppEnteredBackground. Do nothing");
                        // The empty branch keeps the session while playing or buffering.
                        if ((isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying())) {
                        } else if (sessionManager != null && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                            if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                                sessionManager.endCurrentSession(true);
                                Logger.logD(TAG + ": CastContext.AppVisibilityListener(). " + "App not playing and sessionManager is not null and connected to Chromecast. End current session");
                            }
                        }
                    }

                    @Override
                    public void onAppEnteredForeground() {
                        Logger.logD(TAG + ": CastContext.AppVisibilityListener() " + "AppEnteredForeground. Do nothing");
                    }
                };
                CastContext.getSharedInstance(this).addAppVisibilityListener(castVisibilityListener);

                // Kept for getWrapperClass, CastPlayerWrapper and stop(), which read the current
                // Cast session through it.
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                if (sessionManager != null) {
                    castStateListener = new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int newState) {
                            // Cast state changes move needContinueToPlay and wasConnectedToCast
                            // and push a matching player state to clients; the two disconnect
                            // cases share the same logic.
                            switch (newState) {
                                // Reacts only after a connection existed. If offline while the
                                // last action was PLAY, playback is marked to resume; if already
                                // marked and back online with more than one route, the route at
                                // index 1 is selected. Clients are then shown STOPPED.
                                case CastState.NO_DEVICES_AVAILABLE: {
                                    if (wasConnectedToCast) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - " + "NO_DEVICES_AVAILABLE || NOT_CONNECTED");

                                        if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                        } else if (needContinueToPlay && checkInternetConnection() && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                            // Selecting a route asks MediaRouter to reconnect; the
                                            // CONNECTED case then resumes the show.
                                            MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                        }

                                        if (checkInternetConnection()) {
                                            //the devices are gone while we are online, so the session is over
                                            Log.d(TAG, "Disconnected from Chromecast: no devices available");
                                            // Cleared only when online, so an offline disconnect
                                            // still counts as a lost session on the next event.
                                            wasConnectedToCast = false;
                                        }

                                        // Passing through onStateChanged updates wake lock, stop
                                        // timer, broadcasts and the media session the same way a
                                        // real player stop would.
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                    } else {
                                        needContinueToPlay = false;
                                    }
                                }
                                break;
                                case CastState.NOT_CONNECTED: {
                                    // Same handling as NO_DEVICES_AVAILABLE; the extra state test
                                    // in the online check is always true inside this case.
                                    if (wasConnectedToCast) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - " + "NO_DEVICES_AVAILABLE || NOT_CONNECTED");

                                        if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                        } else if (needContinueToPlay && checkInternetConnection() && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                            MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                        }

                                        if (newState == CastState.NOT_CONNECTED && checkInternetConnection()) {
                                            //we have disconnected manually
                                            Log.d(TAG, "Disconnected from Chromecast manually");
                                            wasConnectedToCast = false;
                                        }

                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                    } else {
                                        needContinueToPlay = false;
                                    }
                                }
                                break;
                                // A new connection takes over from local playback. If something
                                // plays or buffers locally, it is stopped and clients see LOADING
                                // until CONNECTED resumes it; if offline with a pending PLAY, the
                                // same LOADING is shown and the current route is unselected.
                                case CastState.CONNECTING: {
                                    //for ability to start playing cast after
                                    // disconnecting by losing internet connection
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - " + "CONNECTING");

                                    // Checks both this service's player and the helper's state,
                                    // since a prepare may still be buffering.
                                    if (isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                                        stop();

                                        // The last action is set to STOP here so later disconnect
                                        // events do not treat playback as running.
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);

                                        Logger.logD(TAG + ": CastContext.CastStateListener() - " + "App is playing. Stop playing and set player to buffering state");
                                    } else if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - " + "App is not playing, but the last action - ACTION_PLAY and no Internet. Continue preparing");
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);

                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);

                                        // Unselecting drops back from the connecting route while
                                        // there is no network.
                                        MediaRouter.getInstance(PlaybackService.this).unselect(0);
                                    }
                                }
                                break;

                                // Resumes only when a resume was pending, a show is known and
                                // checkAppInForeground is true; PlaybackServiceHelper.play then
                                // reaches play, where getWrapperClass now picks the Cast wrapper.
                                case CastState.CONNECTED: {
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - " + "CONNECTED");

                                    // The flag is cleared after one use, whether or not the show
                                    // was played.
                                    if (needContinueToPlay) {
                                        ShowModel playingShow = PlaybackDataStore.getInstance().getPlayedShow();

                                        if (playingShow != null && GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                                            if (PlaybackDataStore.getInstance().shouldAutoPlay()) {
                                                Logger.logD(TAG + ": CastContext.CastStateListener() - " + "Autoplay is ON. Start playing show:" + playingShow.getName());
                                                PlaybackServiceHelper.play(PlaybackService.this, playingShow);
                                            } else {
                                                // With autoplay off, any local playback is stopped
                                                // and clients are shown STOPPED instead of starting
                                                // on the Cast device.
                                                stop();
                                                PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                                PlaybackService.this.onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                            }
                                        }

                                        needContinueToPlay = false;
                                    }

                                    // Marks that a session existed, so a later disconnect is acted
                                    // on.
                                    wasConnectedToCast = true;
                                }
                                break;
                            }
                        }
                    };
                    CastContext.getSharedInstance(this).addCastStateListener(castStateListener);
                }
            } catch (Exception ex) {
                // Any failure during Cast setup leaves sessionManager null, and the service then
                // plays only locally.
                ex.printStackTrace();
                sessionManager = null;
            }
        }
    }

    /**
     * Tears down in order: stop the volume loop, stop playback (which also saves the position),
     * release the session, detach from the Cast context, then stop the timer thread and the
     * executor.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");

        // The volume loop ends on its next tick once sampleVolume is false.
        stopVolumeMonitoring();

        Logger.logE("ERROR: Call stop() in onDestroy");
        // stop() saves the position and releases focus and player while the wrapper and session
        // still exist.
        stop();

        if (mMediaSessionUtils != null) {
            mMediaSessionUtils.onDestroy();
        }

        // The cast context outlives the service: its listeners would keep this instance reacting.
        if (castVisibilityListener != null) {
            // Listeners are null when Chromecast is disabled or setup failed before registering
            // them.
            CastContext.getSharedInstance(this).removeAppVisibilityListener(castVisibilityListener);
        }
        if (castStateListener != null) {
            CastContext.getSharedInstance(this).removeCastStateListener(castStateListener);
        }

        // Cancels any scheduled position save.
        timer.cancel();
        // shutdown lets the executor's thread end; no new reconnect or stop timer can be scheduled
        // after this.
        executor.shutdown();

        super.onDestroy();
    }

    /**
     * Only media browser clients are bound; any other action gets null. Before binding, client
     * features, the current show and the playing songs are requested so the browse tree and
     * metadata have data.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Playback service onBind has been called");
        // A fresh bind resets the Android Auto play flag in MediaSessionUtils.
        mMediaSessionUtils.setAndroidAutoPlay(false);
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            // Features are requested with the flag set only when none are cached yet.
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();

            return super.onBind(intent);
        }
        return null;
    }


    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package "
                    + clientPackageName);
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        // Allowed callers get the real root, with search enabled so onSearch is reachable.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);

        return new BrowserRoot(MEDIA_ID_ROOT, extras);
    }

    /**
     * Answers a browse request synchronously through fillMediaBrowserResult, except for the empty
     * root of rejected callers.
     */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);

        // Rejected callers browse only this root and always get an empty list.
        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());

        } else {
            fillMediaBrowserResult(result, parentMediaId);

            // On the first real browse, the last loaded station is published once to the session
            // as paused metadata, so a client shows something before playback; managedMetadata
            // stops repeats.
            if (!mMediaSessionUtils.managedMetadata) {
                showLastLoadedStation();
            }
        }
    }

    /**
     * Builds playable items from the session's current search results on a background task; the
     * result is detached first, because it is filled after this method returns.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onSearch(@NonNull String query, Bundle extras,
                         @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        // detach must come before returning; sendResult is then called later from onPostExecute.
        result.detach();
        // The query string is not used here; the items come from whatever search result list
        // MediaSessionUtils holds.
        final List<MediaSessionCompat.QueueItem> searchResults = mMediaSessionUtils.getSearchResult();

        // With no results the session goes to ERROR and the client gets null at once.
        if (searchResults != null && searchResults.size() > 0) {
            new AsyncTask<Void, Void, Boolean>() {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (aBoolean) {
                        result.sendResult(mediaItems);
                    } else {
                        result.sendResult(null);
                    }
                    super.onPostExecute(aBoolean);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    String stationId = SollavoDataStore.getInstance().getCurrentStationId();

                    // The podcast posts of the current station are read from the data store
                    // without a forced reload.
                    PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);

                    for (MediaSessionCompat.QueueItem queueItem : searchResults) {

                        // Each queue item's ID is used as an index into that station's post list,
                        // so the IDs must be positions in the same list.
                        PostModel postModel = postsModel.getPosts().get((int) queueItem.getQueueId());

                        Bundle bundle = new Bundle();
                        bundle.putString("mediaItemShow", postModel.getShow().toString());
                        bundle.putString("mediaItemStationParent", stationId);
                        bundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Search Results");

                        // The item keeps the queue item's media ID, title and icon, and is
                        // playable.
                        MediaBrowserCompat.MediaItem mediaItem = generateBrowseableMediaItemByGenre(queueItem.getDescription().getTitle().toString(), queueItem.getDescription().getIconUri().toString(), queueItem.getDescription().getMediaId(), true, bundle);

                        mediaItems.add(mediaItem);
                    }
                    // An empty list is turned into a null result in onPostExecute.
                    return mediaItems.size() > 0;
                }
            }.execute();
        } else {
            mMediaSessionUtils.onStateChanged(PlayerWrapper.State.ERROR);
            result.sendResult(null);
        }
    }

    /**
     * Builds one of three browse levels from parentMediaId: the root lists stations, a station ID
     * lists a LIVE item and an On Demand folder, and an ID containing "On_Demand" lists that
     * station's podcast posts.
     */
    private void fillMediaBrowserResult(Result<List<MediaBrowserCompat.MediaItem>> result, String parentMediaId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        MediaBrowserCompat.MediaItem mediaItem;

        // One bundle is shared by every station item at the root level, and reused for the LIVE
        // item.
        Bundle bundle = new Bundle();

        // Each station becomes a browsable folder whose media ID is the station ID, so opening it
        // comes back here as the station case.
        if (MEDIA_ID_ROOT.equalsIgnoreCase(parentMediaId)) {
            //Retrieve stations
            StationInfo[] stationInfo = SollavoDataStore.getInstance().getStationsInfo();


            for (StationInfo info : stationInfo) {
                if (info != null) {
                    String title = info.getName();
                    String mediaId = info.getId();

                    // A station without a logo uses the local logo_station drawable path.
                    String imageUrl = !TextUtils.isEmpty(info.getLogoResourceId()) ? info.getLogoResourceId() : ImageUtils.generateLocalPath(R.drawable.logo_station);

                    bundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Stations");

                    mediaItem = generateBrowseableMediaItemByGenre(title, imageUrl, mediaId, false, bundle);
                    mediaItems.add(mediaItem);
                }

            }

        } else if (parentMediaId.contains("On_Demand")) {//If user opened On Demand list
            // Strips the marker to get the station ID, e.g. "42On_Demand" becomes "42".
            String stationId = parentMediaId.replace("On_Demand", "").trim();

            //Check if posts for station already exist
            PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);

            // Posts not cached yet: an empty list is sent now, and a background thread polls the
            // data store once a second, at most 7 times (counter 0 to 6), then asks the browser to
            // reload this folder.
            if (postsModel == null) {
                new Thread(() -> {
                    int counter = 0;

                    while (counter <= 6) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Logger.logD(TAG + ": ON DEMAND: GET POSTS FOR STATION: " + stationId);

                        if (SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null",
                                "null", stationId, false) != null) {

                            Logger.logD(TAG + ": POSTS FOR STATION: " + stationId + " EXISTS. END LOOP");
                            // notifyChildrenChanged is posted to the main looper, and the client
                            // then calls onLoadChildren again, which finds the posts and takes the
                            // else branch.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                //Posts are fetched and we can notify the adapter with fetched data
                                Logger.logD(TAG + ": NOTIFY CHILDREN CHANGED FOR ID: " + parentMediaId);
                                notifyChildrenChanged(parentMediaId);

                            });
                            // Returning ends the polling as soon as the posts exist; after 7
                            // misses the thread only logs.
                            return;
                        }

                        counter++;
                    }

                    Logger.logD(TAG + ": CANNOT GET POSTS FOR STATION: " + stationId + " END LOOP");

                }).start();
            } else {
                Logger.logD(TAG + ": Posts are not empty. Fill the list");
                // Each post becomes a playable item whose media ID is the show's stream URL, with
                // the show and station in the extras.
                for (PostModel postModel : postsModel.getPosts()) {
                    Bundle postBundle = new Bundle();
                    postBundle.putString("mediaItemShow", postModel.getShow().toString());
                    postBundle.putString("mediaItemStationParent", stationId);
                    postBundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "On Demand");

                    mediaItem = generateBrowseableMediaItemByGenre(postModel.getTitle(), postModel.getImageUrl(), postModel.getShow().getStreamUrl(), true, postBundle);
                    mediaItems.add(mediaItem);
                }
            }
        } else //user is opening station content
        {
            // Station level: parentMediaId must be a station ID, because getStationIndex is used
            // directly as an array index.
            Logger.logD("Add Live Item");
            StationInfo[] stationsInfo = SollavoDataStore.getInstance().getStationsInfo();

            StationInfo info = stationsInfo[SollavoDataStore.getInstance().getStationIndex(parentMediaId)];
            String imageURL = !TextUtils.isEmpty(info.getLogoResourceId()) ? info.getLogoResourceId() : ImageUtils.generateLocalPath(R.drawable.logo_station);
            String superParentId = info.getId();

            bundle.putString("mediaItemShow", "LIVE");
            bundle.putString("mediaItemStationParent", parentMediaId); //station id
            // The LIVE item is playable and uses the station ID as its media ID; the "LIVE" extra
            // marks it as the live stream.
            mediaItem = generateBrowseableMediaItemByGenre("LIVE", imageURL, superParentId, true, bundle);
            Logger.logD("CAR: ROOT REQUEST POSTS FOR STATION: " + parentMediaId);
            // A forced podcast posts fetch is started now so the On Demand folder is likely cached
            // when opened.
            SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", parentMediaId, true);
            // Registers for the podcast posts key; onModelFetched and onModelFetchFailed have
            // empty bodies.
            SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");
            mediaItems.add(mediaItem);

            Logger.logD("Add On demand Item");

            // The On Demand folder ID is the station ID plus the marker, which the On_Demand
            // branch strips again.
            String onDemandId = info.getId() + "On_Demand";

            String imageUrlOnDemand = !TextUtils.isEmpty(info.getLogoResourceId()) ? info.getLogoResourceId() : ImageUtils.generateLocalPath(R.drawable.logo_station);
            // This folder is browsable, not playable, and gets a fresh empty bundle.
            mediaItem = generateBrowseableMediaItemByGenre("On Demand", imageUrlOnDemand, onDemandId, false, new Bundle());
            mediaItems.add(mediaItem);
        }

        // Every branch sends a result here; the poll thread in the On_Demand branch triggers a
        // later reload rather than a second result.
        result.sendResult(mediaItems);
    }


    /**
     * Wraps title, icon and extras into a MediaItem; the flag is FLAG_PLAYABLE when isPlayable is
     * true, otherwise FLAG_BROWSABLE.
     */
    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String title, String imageURL, String mediaId, boolean isPlayable, Bundle extras) {
        // ImageUtils turns the URL or local path into the icon URI.
        Uri mediaUri = ImageUtils.generateLocalUri(imageURL);
        MediaDescriptionCompat description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(mediaId)
                        .setExtras(extras)
                        .setTitle(title)
                        .setIconUri(mediaUri)
                        .build();

        return new MediaBrowserCompat.MediaItem(description, isPlayable ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Closing the app's task asks PlaybackServiceHelper to stop playback.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logD(TAG + ": onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        PlaybackServiceHelper.stop(this, true);
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Returns the wrapper's duration, or -1 when there is no wrapper or it throws;
     * saveLatestPlayedStation treats -1 as "nothing played".
     */
    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    public boolean canSeek() {
        return playerWrapper != null && playerWrapper.isSeekEnabled();
    }

    /**
     * Same -1 fallback as getDuration.
     */
    public int getBufferedPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getBufferedPosition();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * With no wrapper, full volume (1.0) is reported.
     */
    public float getVolume() {
        return playerWrapper != null ? playerWrapper.getVolume() : 1.0f;
    }

    public void setVolume(float volume, boolean animate) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, animate);
        }
    }

    /**
     * Returns -1 without a wrapper; only a NullPointerException from the wrapper is caught here.
     */
    public int getPosition() {
        if (playerWrapper != null) {
            try {

                return playerWrapper.getPosition();
            } catch (NullPointerException ex) {
                ex.printStackTrace();

            }
        }

        return -1;
    }

    /**
     * Seeks on the main thread, posting there when called from another thread such as the show
     * switcher.
     */
    public void setPosition(final int position) {
        if (playerWrapper != null) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() -> playerWrapper.setPosition(position));
            } else {
                playerWrapper.setPosition(position);
            }
        }
    }


    /**
     * Feeds track details of the current on-demand show to AudioMonster, only when the audio SDK
     * is enabled, the wrapper has a played show that is not live and endless, and the wrapper's
     * stream is that show's URL.
     */
    private void handlePlayedShow() {
        if (checkAMSDKAndInitIfNeeded()) {
            ShowModel currentShow = getPlayerWrapper() != null ? getPlayerWrapper().getPlayedShow() : null;
            PlayingSongsModel tracks = SollavoDataStore.getInstance().getPlayingSongs();
            final SongModel currentSong = tracks != null ? tracks.getCurrentSong() : null;

            if (currentShow != null) {
                if (!(currentShow.isLive() && currentShow.isEndless())) {
                    // Check if stream is valid. There is side effect, when data source of exoplayer already changed
                    // at this time, but stream not actually started
                    boolean isSessionValid = !TextUtils.isEmpty(getPlayerWrapper()._streamUrl) && !TextUtils.isEmpty(currentShow.getStreamUrl()) && TextUtils.equals(getPlayerWrapper()._streamUrl, currentShow.getStreamUrl());
                    if (isSessionValid) {
                        Logger.logD("handlePlayedShow(): AMonster: Handle playing show ");

                        AudioMonster.getInstance().addData(AudioMonster.AudioTrackField.PARENT_ID.key, currentShow.getParentTag());
                        AudioMonster.getInstance().addData(AudioMonster.AudioTrackField.URL.key, getPlayerWrapper()._streamUrl);

                        // isLive is passed as false, so the show name and summary take precedence
                        // over the current song.
                        AudioMonster.getInstance().addData("TrackName", getTitle(currentShow, currentSong, false));
                        AudioMonster.getInstance().addData("TrackDesc", getSubtitle(currentShow, currentSong, false));
                        AudioMonster.getInstance().addData("TrackArtwork", getImageURL(currentShow, currentSong));

                        AudioMonster.getInstance().addData("AppVersion", Utils.getVersionName());

                        if (playerWrapper != null) {
                            // The duration is reported in whole seconds, e.g. 95400 ms becomes
                            // "95".
                            AudioMonster.getInstance().addData("streamDuration", "" + (playerWrapper.getDuration() / 1000));
                            AudioMonster.getInstance().addData("playerInstance", playerWrapper + "");
                        }
                    } else {
                        Logger.logD("handlePlayedShow(): AMonster: Stream is not valid. Session is bad");
                    }

                } else {
                    Logger.logD("handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ");
                }
            }
        }
    }

    /**
     * Switches to another stream in place through the existing wrapper, used after a skip or to
     * restart live playback; an empty or null URL leaves the stored URLs as they were.
     */
    public void changePlayedParams(final String streamUrl, String prerollUrl, boolean isContinuous) {
        if (streamUrl != null && streamUrl.length() > 0) {
            this.contentStreamUrl = streamUrl;
            currentStreamUrl = streamUrl;
        }

        this.isContinuous = isContinuous;
        this.prerollUrl = prerollUrl;

        // Clients see LOADING before the new URL is loaded.
        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);

        // Sends the on-play request without a handler, so no preroll is fetched for this switch.
        sendOnPlayRequest();
        getPlayerWrapper().changePlayedUrl(streamUrl);
    }

    /**
     * Stores the show for on-demand-only clients as the last played one; the given position is
     * kept only when the show has the same stream URL as the one already saved, otherwise 0 is
     * stored.
     */
    public void setLatestPlayedShow(final int position, final ShowModel showModel, final long timestamp, final boolean isRemovePosition) {
        if (showModel == null) {
            return;
        }
        try {
            PodcastOnlyModel latestPlayedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            PodcastOnlyModel podcast;
            if (latestPlayedShow != null && latestPlayedShow.getPlayedShow() != null) {
                // Example: saved show "a.mp3" and new show "a.mp3" keep position 120000; a new
                // show "b.mp3" is stored at 0.
                podcast = TextUtils.equals(latestPlayedShow.getPlayedShow().getStreamUrl(), showModel.getStreamUrl())
                        ? new PodcastOnlyModel(position, showModel, timestamp, isRemovePosition)
                        : new PodcastOnlyModel(0, showModel, timestamp, isRemovePosition);
            } else {
                podcast = new PodcastOnlyModel(0, showModel, timestamp, isRemovePosition);
            }

            PreferenceSettings.getInstance().saveShow(podcast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds Wi-Fi during playback; the lock is created once and is not reference counted, so
     * repeated acquire calls are undone by a single release.
     */
    private void lockWifi() throws NullPointerException {
        if (wifiLock == null) {
            Context applicationContext = getApplicationContext();
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            // Without reference counting, lockWifi can run on every PREPARING or STARTED state
            // without stacking holds.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /**
     * Releasing a lock that is not held is done only after it was created.
     */
    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Discards the current player: its listener is detached first, so state changes during reset
     * are not delivered to this service; the volume loop is also stopped.
     */
    private void releasePlayerWrapper() {
        if (this.playerWrapper != null) {
            this.playerWrapper.setStateListener(null);

            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            this.playerWrapper.reset();
            this.stopVolumeMonitoring();
            this.playerWrapper = null;
        }
    }

    /**
     * Copies the play intent into the service fields and resets per-play reconnect state; a
     * pending reconnect from the previous stream is cancelled.
     */
    private void parseIntent(Intent startIntent) {
        source = startIntent.getStringExtra(SOURCE_KEY);
        // The show switcher looks the source's shows up in the data store when a skip comes: they are asked for now.
        if (!TextUtils.isEmpty(source) && PreferenceSettings.getInstance().getSwitchType() == ShowSwitcherAsync.SwitchType.SHOWS) {
            SollavoDataStore.getInstance().getShows(false, source);
        }
        final String playedUrl = startIntent.getStringExtra(STREAM_URL_KEY);

        // A missing or empty stream URL keeps the previous contentStreamUrl, so a play intent
        // without a URL replays the last stream.
        if (playedUrl != null && playedUrl.length() > 0) {
            contentStreamUrl = playedUrl;
        }

        // Without the extra, the current isContinuous value stays.
        isContinuous = startIntent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        // Taken as is: an intent without a preroll sets prerollUrl to null.
        this.prerollUrl = startIntent.getStringExtra(PREROLL_URL_KEY);

        // Cancels any pending reconnect that would otherwise replay the old currentStreamUrl.
        cancelPendingReconnections();
    }

    /**
     * Reports a play to the server and ignores the reply.
     */
    private void sendOnPlayRequest() {
        new OnPlayRequest().send();
    }

    /**
     * Reports a play and, if waitForPreroll is set, no preroll was requested within AdsManager's
     * interval and the player is not paused, lets mOnPlayHandler start playback after the reply;
     * otherwise the content stream plays at once.
     */
    private void sendOnPlayRequest(boolean waitForPreroll) {
        long delta = System.currentTimeMillis() - mLastPrerollRequestTime;
        long adTimeInterval = AdsManager.getAdTimeInterval();
        boolean shouldRequestPreroll = delta > adTimeInterval;

        ModelRequest request = new OnPlayRequest();
        // Example: with a 600000 ms interval and the last preroll request 700000 ms ago, the
        // request waits for a preroll; 100000 ms ago, content plays right away.
        if (waitForPreroll && shouldRequestPreroll && !isPaused) {
            request.setHandler(mOnPlayHandler);
            // The time is recorded when the request is made, so the interval counts from the
            // request, not from when the preroll played.
            mLastPrerollRequestTime = System.currentTimeMillis();
            Log.d(TAG, "Send on play request. Waiting for server response");
        } else {
            play(contentStreamUrl);
            Log.d(TAG, "Send on play request without waiting for response");
        }

        // The request is sent in both branches; only the first attaches a handler.
        request.send();
    }

    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            // cancel(false) does not interrupt a reconnect already running; it only posts the play
            // to the main looper.
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Decides whether an ERROR is retried; fewer than MAXIMUM_RECONNECT_ATTEMPTS retries and at
     * least one successful content start are needed in both cases.
     */
    private boolean shouldAutoReconnect() {
        boolean didExceedMaximumAttempts = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS;

        // Continuous streams retry on Wi-Fi or when reconnect over cellular is allowed; otherwise,
        // with shouldUseExoPlayer set, a stream is retried only while there is no connection.
        return isContinuous && !didExceedMaximumAttempts && hadAnySuccess
                ? Utils.areWeWifi() || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
                : !didExceedMaximumAttempts && hadAnySuccess && shouldUseExoPlayer ?
                !checkInternetConnection() : false;
    }

    /**
     * Schedules one delayed replay of currentStreamUrl on the executor; any earlier pending retry
     * is cancelled first, so only one is ever pending.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();

        // The count rises before the delay is computed: attempt 1 waits 3 s, attempt 2 waits 6 s.
        autoReconnectAttemptCount++;

        Runnable reconnect = new Runnable() {
            @Override
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");

                // The executor thread posts play to the main looper, where the player is driven.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        play(currentStreamUrl);
                    }
                });
            }
        };

        scheduledReconnect = executor.schedule(reconnect, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }

    /**
     * A continuous stream that stays paused is stopped after 30 s; any other state cancels the
     * pending stop.
     */
    private void updateStopTimer(PlayerWrapper.State state) {
        if (state == PlayerWrapper.State.PAUSED && isContinuous) {
            // An already pending stop is kept, so repeated PAUSED states do not push the deadline
            // out.
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        PlaybackServiceHelper.stop(PlaybackService.this, false);
                        scheduledStop = null;
                    }
                };

                Logger.logD("Scheduling stop timer");
                // The runnable calls PlaybackServiceHelper.stop from the executor thread.
                scheduledStop = executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
            }
        } else if (scheduledStop != null) {
            Logger.logD("Canceling stop timer");
            try {
                scheduledStop.cancel(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            scheduledStop = null;
        }
    }

    /**
     * Central handler for player state changes: first the special ERROR-retry and REDIRECT paths,
     * then Wi-Fi lock and end-of-stream handling, then start-of-playback work, the stop timer, the
     * client broadcast, and finally the media session or the end-of-show action.
     */
    @Override
    public void onStateChanged(PlayerWrapper player, PlayerWrapper.State state, String extra) {
        Logger.logD("onStateChanged: PlaybackService.onStateChanged() Came state is: " + state);

        // Every state is recorded to AudioMonster when the SDK is enabled.
        logPlayerState(state);
        // A retryable error is shown as LOADING instead of ERROR: the error broadcast goes out
        // once per play intent, the recursive PREPARING call updates Wi-Fi lock, stop timer and
        // clients, then the stream is retried.
        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
                sendErrorMessageBroadcast(state);
                lostConnectionHasBeenShowed = true;
            }
            // This nested call sets the visible state to LOADING; getPlaybackState also maps ERROR
            // to LOADING while a retry is pending.
            onStateChanged(player, PlayerWrapper.State.PREPARING, null);

            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            boolean useTritonRetry = clientFeatures != null && clientFeatures.isTritonSupported();

            // With Triton support, the helper is told the stream failed and play runs at once,
            // fetching the Triton stream again inside play; otherwise a delayed reconnect is
            // scheduled.
            if (useTritonRetry) {
                TritonRequestHelper.getInstance().notifyStreamFailed();
                play(currentStreamUrl);
            } else {
                attemptReconnect();
            }
            return;
        } else if (state == PlayerWrapper.State.REDIRECT) {
            // A redirect is reported as an error-flagged broadcast with state REDIRECT, the show
            // is saved with its position flagged for removal, and the end of play is sent to the
            // server; the stop timer and media session are not updated.
            handlePlayedShow();
            PlaybackState playbackState = PlaybackState.convert(state);

            Intent broadcast = new Intent();
            broadcast.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            broadcast.putExtra(PLAYBACK_ERROR_KEY, true);
            broadcast.putExtra(PLAYBACK_STATE_KEY, playbackState);

            if (shouldSendBroadcast()) {
                sendBroadcast(broadcast);
            }

            setLatestPlayedShow(getPosition(), PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);
            new OnEndRequest(extra, false).send();

            return;
        } else if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
            // Terminal states. During a preroll only PLAYBACK_COMPLETE and ERROR matter: clients
            // see LOADING and the content stream is played next, so a failing preroll does not
            // block the content.
            if (isPlayingPreroll()) {
                if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                    onStateChanged(player, PlayerWrapper.State.PREPARING, null);

                    // Preroll is over: continue with the content stream
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl); ");
                            // Posted, so play runs after this state callback has returned.
                            play(contentStreamUrl);
                        }
                    });
                }
            } else {
                Logger.logD("PlaybackService: onStateChanged. Not playing PREROLL ");
                // Outside a preroll the Wi-Fi lock is released on ERROR, IDLE, PLAYBACK_COMPLETE,
                // STOPPED and PAUSED.
                unlockWifi();
                // These three end the listening session; the server end request carries true only
                // for ERROR. IDLE and PLAYBACK_COMPLETE do not send it.
                if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                    shouldListen = false;
                    new OnEndRequest(extra, state == PlayerWrapper.State.ERROR).send();
                }
            }
        } else {
            // Every other state (PREPARING, PREPARED, STARTED and so on) holds Wi-Fi, including
            // the preroll's terminal states.
            lockWifi();
        }

        // Playback has begun: the retry count resets, the 5 s position saver starts, and an
        // on-demand stream jumps forward to its stored position.
        if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
            handlePlayedShow();
            // Playback starting
            autoReconnectAttemptCount = 0;

            // Starts the save loop only when play set shouldListen, i.e. for non-continuous
            // streams.
            playedPositionListener();

            boolean playingPreroll = isPlayingPreroll();

            // Prerolls and Cast playback are not seeked; the check uses the class the service
            // would pick now.
            if (!playingPreroll && !getPlayerClass().equals(CastPlayerWrapper.class)) {
                int storedPosition = getStoredPosition();
                // Seeks only forward, so a user seek beyond the stored position is kept when
                // STARTED follows PREPARED; a stored 0 means no seek.
                if (getPosition() < storedPosition && storedPosition > 0) {
                    setPosition(storedPosition);
                }
            }

            cancelPendingReconnections();

            // Only the content stream counts as success; a preroll that starts does not enable
            // retries.
            if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                hadAnySuccess = true;
            }

            if (playingPreroll) {
                sendPrerollBroadcast();
            }

            // Re-enables on-demand-only position saving that a caller may have disabled.
            shouldReload = true;
        }

        // Runs for every state that reaches here, so any non-PAUSED state cancels a pending stop.
        updateStopTimer(state);

        PlaybackState playbackState = PlaybackState.convert(state);
        Intent broadcast = new Intent();
        broadcast.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        broadcast.putExtra(PLAYBACK_STATE_KEY, playbackState);
        broadcast.putExtra(PLAYBACK_ERROR_KEY, false);
        broadcast.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);

        Logger.logD("PlaybackService: onStateChanged() Will send broadcast with state: " + state);
        // Clients are told only while checkAppInForeground is true.
        if (shouldSendBroadcast()) {
            sendBroadcast(broadcast);
        }
        // A non-preroll stream ended. If the show is unknown or live and endless, the live stream
        // is restarted; otherwise the show switcher moves to the next show. The media session is
        // not updated in this branch.
        if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow == null) {
                Logger.logD("PlaybackService: onStateChanged() PLAYBACK_COMPLETE. Played show is null. Try to get played show from player");
                playedShow = getPlayerWrapper() != null ? getPlayerWrapper().getPlayedShow() : null;
            }

            // Example: a show with isLive() and isEndless() both true, or no show at all, is
            // restarted rather than skipped.
            boolean isLiveOrUnknown = playedShow == null || (playedShow.isEndless() && playedShow.isLive());
            if (isLiveOrUnknown) {
                Log.e(TAG, "onPlayerStateChanged(). The stream is live(not preroll), but it was finished. Something wrong with LIVE. Restart player");
                // When the played show has a different URL than contentStreamUrl, the show's own
                // URL and preroll are loaded as a continuous stream; otherwise the same content
                // URL is reloaded.
                if (playedShow != null && !TextUtils.equals(playedShow.getStreamUrl(), contentStreamUrl)) {
                    changePlayedParams(playedShow.getStreamUrl(), playedShow.getPrerollUrl(), true);
                } else {
                    getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
                    getPlayerWrapper().changePlayedUrl(contentStreamUrl);
                }
            } else {

                // The switcher reports its states back through onMediaSessionStateChanges and
                // changes the stream through onShowChanged.
                skipTo(ACTION_SKIP_TO_NEXT, state);
            }
        } else {
            mMediaSessionUtils.onStateChanged(state);

        }
    }

    /**
     * Saves at the wrapper's current position; -1 without a wrapper, which the overload ignores.
     */
    public void saveLatestPlayedStation() {
        saveLatestPlayedStation(getPosition());
    }

    /**
     * Persists the position of a non-continuous, not force-stopped stream. Both position and
     * duration must be positive; a position within 1000 ms of the end counts as finished.
     */
    public void saveLatestPlayedStation(int position) {
        if (isForcedStop || isContinuous) {
            Logger.logD(TAG + ": Cannot store position. Force closed: " + isForcedStop + " or is Live: " + isContinuous);
        } else {
            boolean nonZeroPosition = position > 0;
            int playTime = getDuration();
            boolean nonZeroTotalTime = playTime > 0;

            if (nonZeroPosition && nonZeroTotalTime) {
                // Example: duration 600000 ms and position 599500 ms give 500 < 1000, so the show
                // is finished; at 598000 ms it is not.
                boolean didPlayToEnd = playTime - position < 1000;
                // On-demand-only clients store the whole show record through setLatestPlayedShow,
                // flagged as finished when at the end, and only while shouldReload is true.
                if (isOnDemandOnly()) {
                    if (shouldReload) {
                        setLatestPlayedShow(position, PlaybackDataStore.getInstance()
                                        .getPlayedShow(), System.currentTimeMillis(),
                                didPlayToEnd);
                    }
                } else if (!TextUtils.isEmpty(currentStreamUrl)) {
                    // Positions are keyed by stream URL, and a downloaded show is saved under both
                    // its remote and local URLs so that getStoredPosition finds it whichever one
                    // is played next.
                    if (!didPlayToEnd) {
                        Logger.logD(TAG + ": Show is not finished. Store the last played position. ");
                        ShowModel playedShow = getPlayerWrapper().getPlayedShow();

                        if (playedShow != null) {
                            // An empty local URI means the show has no downloaded copy.
                            String localUrl = ShowsDownloadManager.getInstance(this).getLocalURI(playedShow);
                            if (!TextUtils.isEmpty(localUrl)) {
                                // Playing the remote stream while a local copy exists: both keys
                                // are written.
                                if (!TextUtils.equals(localUrl, currentStreamUrl)) {
                                    PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, playTime);
                                    PreferenceSettings.getInstance().saveShowPosition(localUrl, position, playTime);
                                } else {
                                    // Playing the local copy: the show's remote URL is written too
                                    // when it differs.
                                    if (!TextUtils.equals(currentStreamUrl, playedShow.getStreamUrl())) {
                                        PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, playTime);
                                        PreferenceSettings.getInstance().saveShowPosition(playedShow.getStreamUrl(), position, playTime);
                                    }
                                }
                            } else {
                                // No download record but the current stream is local (see
                                // isLocalFileStream): the position goes under the show's remote
                                // URL.
                                if (isLocalFileStream(currentStreamUrl)) {
                                    PreferenceSettings.getInstance().saveShowPosition(playedShow.getStreamUrl(), position, playTime);
                                } else {
                                    PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, playTime);
                                }
                            }
                        } else {
                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, playTime);
                        }

                    } else {
                        // A finished show loses its stored position and is flagged finished, so it
                        // starts from the beginning next time.
                        PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                        Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                        PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
                    }
                }
            } else {
                Logger.logD(TAG + ": Cannot store position. Nothing was played");
            }
        }
    }

    private boolean isLocalFileStream(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);

        String scheme = uri.getScheme();
        // Any URI that is not http or https counts as local, including file and content URIs and
        // plain file paths (no scheme).
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }

        return true;
    }

    /**
     * Finds where playback should resume, or 0. On-demand-only clients use the last played show
     * record when its URL matches the current stream (or no stream is set); others use the
     * position stored for the played show, under its local URI when downloaded.
     */
    public int getStoredPosition() {
        int result = 0;
        boolean isOnDemandOnly = isOnDemandOnly();
        if (isOnDemandOnly) {
            PodcastOnlyModel latestPlayedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            if (latestPlayedShow != null && latestPlayedShow.getPlayedShow() != null) {
                // With currentStreamUrl empty, the saved position is used regardless of which show
                // it belongs to.
                boolean shouldGetPlayedPosition = TextUtils.equals(latestPlayedShow.getPlayedShow().getStreamUrl(), currentStreamUrl) || TextUtils.isEmpty(currentStreamUrl);
                if (shouldGetPlayedPosition) {
                    result = latestPlayedShow.getPlayedPosition();
                }
            }

        } else {
            ShowModel currentShowModel = PlaybackDataStore.getInstance().getPlayedShow();
            if (currentShowModel != null) {
                boolean isLive = currentShowModel.isLive() && currentShowModel.isEndless();
                ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this);
                // The lookup key matches saveLatestPlayedStation, which writes both local and
                // remote keys for downloaded shows.
                boolean isDownloaded = downloadManager.getStatus(currentShowModel) == ShowsDownloadManager.STATUS_DOWNLOADED;
                if (!isLive) {
                    if (!isDownloaded) {
                        result = PreferenceSettings.getInstance().getShowPosition(currentShowModel.getStreamUrl());
                    } else {
                        result = PreferenceSettings.getInstance().getShowPosition(downloadManager.getLocalURI(currentShowModel));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Any exception, e.g. client features not loaded yet, counts as false.
     */
    private boolean isOnDemandOnly() {
        boolean isPodcastOnly = false;
        try {
            isPodcastOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        } catch (Exception ex) {
            isPodcastOnly = false;
        }
        return isPodcastOnly;
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    /**
     * Reports the state without creating a player; an ERROR with a retry still pending is shown as
     * LOADING.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;
        if (instance != null) {
            // With existingOnly set, no wrapper is created here, but a wrapper of the wrong class
            // is still stopped and dropped.
            PlayerWrapper wrapper = getPlayerWrapper(true);
            state = wrapper != null ? PlaybackState.convert(wrapper.getState()) : state;
            if (state == PlaybackState.ERROR && (scheduledReconnect != null && !scheduledReconnect.isDone())) {
                state = PlaybackState.LOADING;
            }
        }
        return state;
    }

    /**
     * Any exception from the wrapper counts as not playing.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            isPlaying = playerWrapper != null && playerWrapper.isPlaying();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isPlaying;
    }

    public boolean isPlayerInitialized() {
        return playerWrapper != null;
    }

    /**
     * True when the last stream handed to play is the preroll URL; with both null, false. Example:
     * prerollUrl null and currentStreamUrl "x" gives false.
     */
    public boolean isPlayingPreroll() {
        if (prerollUrl == null && currentStreamUrl == null) {
            return false;
        }

        return TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * Publishes the station's metadata as a paused session; managedMetadata is set so
     * onLoadChildren does this once.
     */
    private void showLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.managedMetadata = true;
    }

    /**
     * Starts or resumes url: gets audio focus, then either reloads the wrapper's source (with the
     * Triton stream for continuous content) or resumes the paused source in place. Any exception
     * is turned into an ERROR state, which may schedule a retry.
     */
    public void play(final String url, boolean startOnPrepare) {
        try {
            // A forced stop blocks playing until a play, prepare or resume intent clears it; a
            // NativePlayerWrapper is exempt.
            if (isForcedStop && !(this.playerWrapper instanceof NativePlayerWrapper)) {
                Logger.logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);

                return;
            }

            // Focus is requested before the URL is checked, so a null URL still takes focus.
            int audioFocusRequest = requestAudioFocus();

            switch (audioFocusRequest) {
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Logger.logD("PlaybackService.play() - Audio focus not granted. Cannot start playing.");
                    return;
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    break;
                // Delayed focus prepares the player without starting it.
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    Logger.logD("PlaybackService.play() - Audio focus temporary busy. Should prepare player but not start playing");
                    startOnPrepare = false;
                    break;
            }

            // Playing again ends any transient focus loss, so a later gain does not replay.
            isAudioFocusLost = false;

            if (url == null) {
                return;
            }

            // Computed before currentStreamUrl is overwritten, so it tells whether the previous
            // stream was the preroll.
            boolean isPlayingPreroll = isPlayingPreroll();

            currentStreamUrl = url;
            PlayerWrapper wrapper = getPlayerWrapper();

            if (wrapper == null) {
                return;
            }

            // Resume in place only when all three fail: a non-continuous stream (or one after a
            // preroll), the same URL as the loaded source, and a PAUSED wrapper. Example: pausing
            // a podcast and replaying its URL calls start(); a live stream is always reloaded.
            final boolean shouldUpdateDataSource = (isContinuous && !isPlayingPreroll) || !url.equals(wrapper.getDataSource()) || wrapper.getState() != PlayerWrapper.State.PAUSED;
            if (shouldUpdateDataSource) {
                String streamToPlay = url;
                // Continuous streams use the Triton stream when one is ready; if it is empty the
                // plain URL plays and a new Triton request is made.
                if (isContinuous) {
                    ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                    final boolean shouldUseTriton = clientFeatures != null && clientFeatures.isTritonSupported();
                    if (shouldUseTriton) {
                        String triton = TritonRequestHelper.getInstance().getStream();
                        Logger.logD("Triton stream is: " + triton);
                        boolean isTritonStreamReady = !TextUtils.isEmpty(triton);

                        if (isTritonStreamReady) {
                            streamToPlay = triton;
                        } else {
                            TritonRequestHelper.getInstance().repeatRequest();
                        }
                    } else {
                        Logger.logD(TAG + "Triton is not supported. Skip it.");
                    }
                }
                Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                // reset, setDataSource, prepareAsync must run in this order for the new source to
                // load.
                wrapper.reset();
                wrapper.setDataSource(streamToPlay);
                wrapper.prepareAsync(startOnPrepare);
            } else {
                Logger.logE("ERROR: player will be start.");
                // Resuming in place keeps the buffered position.
                wrapper.start();
            }
            // Only non-continuous streams turn on position listening, which playedPositionListener
            // checks once playback starts.
            if (!isContinuous) {
                shouldListen = true;
                Log.d(TAG, "Start position listener");
            } else {
                shouldListen = false;
            }
            Log.d(TAG, "Play called for [" + wrapper + "]");
            Log.d(TAG, "Original connection is " + ConnectionListener.getInstance().getNetworkType(getApplicationContext()));

            // Cleared here, so the next sendOnPlayRequest may ask for a preroll again.
            isPaused = false;
            mMediaSessionUtils.onPlay();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error goes through onStateChanged like a player failure, so shouldAutoReconnect
            // may schedule a retry.
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    public void play(final String url) {
        play(url, true);
    }

    /**
     * Does nothing unless the wrapper is playing; the position is saved after pausing, and Wi-Fi
     * and position listening are released.
     */
    public void pause() {
        Log.d(TAG, "pause called");
        if (!isPlaying()) {
            return;
        }

        unlockWifi();
        getPlayerWrapper().pause();
        shouldListen = false;
        // Saved after pause so the stored position matches where playback stopped.
        saveLatestPlayedStation();
        isPaused = true;
        mMediaSessionUtils.onPause();
    }

    /**
     * Stops playback and saves state; focus and the player are kept only while focus is
     * transiently lost, so a later gain can resume. The media session is stopped even when an
     * earlier step throws.
     */
    public void stop() {
        Log.d(TAG, "stop called");
        try {
            // The playback speed setting is reset with every stop.
            PreferenceSettings.getInstance().clearSpeedPosition();

            shouldListen = false;
            // Saved before the player is stopped, while its position and duration can still be
            // read.
            saveLatestPlayedStation();
            isPaused = false;
            unlockWifi();

            Logger.logE("ERROR: player will be stopped");
            // Ends the connectivity loop on its next tick.
            shouldMonitoring = false;

            if (!isForcedStop) {
                // getPlayerWrapper creates a wrapper if none exists, which the release below drops
                // again.
                getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");

            } else {
                getPlayerWrapper().forcedStop();
                Logger.logE("ERROR: Forced stop.");

            }

            // After a transient loss, focus and player stay, so the GAIN case of
            // onAudioFocusChange can replay.
            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }

            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isLive = show.isLive() && show.isEndless();

                // A STOP from a media button forgets an on-demand show; live endless shows stay
                // selected.
                if (!isLive && isFromMediaButton) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }

            // With the app in the background, an active Cast session is ended together with
            // playback.
            if (!GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {

                    sessionManager.endCurrentSession(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error occurred in PlaybackService.onStop.", e);
        }
        // The flag comes from the last STOP intent, so MediaSessionUtils can tell a station switch
        // apart from a real stop.
        mMediaSessionUtils.onStop(isStationSwitching);
    }

    /**
     * Translates media-button intents into actions, ensures foreground state on Android O and
     * later, then dispatches on the action. A NullPointerException anywhere, such as a null intent
     * given to a restarted sticky service or an intent without an action, stops this start
     * request.
     */
    @Override
    public int onStartCommand(final Intent startIntent, int flags, final int startId) {
        Log.e(TAG, "onStartCommand has been called");

        AlarmWakeUpManager.getInstance().setContext(this);

        try {
            String action = startIntent.getAction();
            isFromMediaButton = false;
            boolean isMediaButtonIntent = false;

            // Media buttons are turned into one of the action strings, or "" for unhandled keys,
            // which matches no case below.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(startIntent);
                PlaybackServiceHelper.setLastAction(action);
                // Only a STOP from a media button sets this flag for stop().
                isFromMediaButton = TextUtils.equals(action, ACTION_STOP);
                isMediaButtonIntent = true;
            }

            Log.d(TAG, "onStartCommand action: " + action);

            // From O on, a started service must call startForeground; this is done for media
            // buttons, empty actions, and whenever MediaSessionUtils has not yet gone foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (TextUtils.isEmpty(action) || isMediaButtonIntent || !mMediaSessionUtils.isServiceStartedForeground()) {
                    // start foreground state
                    startForeground(MediaSessionUtils.NOTIFICATION_ID, getNotification(SollavoDataStore.getInstance()
                            .getCurrentStationName()));
                }
            }

            // A null action throws NullPointerException here, which the catch below handles.
            switch (action) {
                case ACTION_PREPARE:
                case ACTION_PLAY:
                    parseIntent(startIntent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());

                    // A new play clears a forced stop and allows one more lost-connection error
                    // broadcast.
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;

                    // A preroll from the intent plays first; onStateChanged switches to the
                    // content stream when it completes or fails.
                    if (prerollUrl != null) {
                        Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        play(prerollUrl);
                    } else {
                        Log.d("Preroll", "Preroll not found");
                        if (ACTION_PREPARE.equals(action)) {
                            play(contentStreamUrl, false);
                        } else {
                            play(contentStreamUrl);
                        }
                    }
                    stopReconnectTimer = 0;
                    // Reports the play without waiting, since the preroll came from the intent.
                    sendOnPlayRequest();

                    Logger.logE("ERROR: onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    doReconnect = false;

                    // Monitoring runs only while shouldMonitoring is true; it is set before
                    // starting the loop.
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    // Media-button actions are logged to the server as manual clicks.
                    if (isMediaButtonIntent) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, currentStreamUrl, "", isContinuous);
                    }
                    break;
                case ACTION_PAUSE:
                    pause();

                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;

                    if (isMediaButtonIntent) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE, currentStreamUrl, "", isContinuous);
                    }

                    break;
                case ACTION_RESUME:
                    // Resume replays the preroll if it was the last stream; otherwise the content
                    // stream plays at once, with the play reported without a preroll.
                    isForcedStop = false;
                    if (isPlayingPreroll()) {
                        play(prerollUrl);
                    } else {
                        sendOnPlayRequest(false);
                    }

                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;

                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isMediaButtonIntent) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME, currentStreamUrl, "", isContinuous);
                    }
                    break;
                case ACTION_STOP:
                    // A stop intent can mark a station switch, which is passed to the media
                    // session in stop().
                    isStationSwitching = startIntent.getBooleanExtra("isStationSwitch", false);

                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    stop();

                    if (isMediaButtonIntent) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP, currentStreamUrl, "", isContinuous);
                    }
                    break;
                case ACTION_VOLUME_SET:
                    float nextVolume = startIntent.getFloatExtra(PlaybackService.VOLUME_KEY, -1);
                    // A missing extra gives -1, and 0 is ignored too; only volumes above 0 are
                    // applied, with animation.
                    if (nextVolume > 0) {
                        setVolume(nextVolume, true);
                    }
                    break;
                case ACTION_MUTE:
                    // A sticky mute to 0.001 makes onAudioFocusChange ignore all focus changes
                    // until unmute.
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;
                // PLAYBACK_COMPLETE is passed as the state, as if the current show had ended.
                case ACTION_SKIP_TO_NEXT:
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case ACTION_SKIP_TO_PREVIOUS:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case ACTION_SLEEPTIMER_START:
                    // Without the extra the sleep timer starts with 0.
                    final long value = startIntent.getLongExtra("sleepTimerTime", 0);

                    SleepTimerManager.getInstance().start(value);
                    break;
                case ACTION_SLEEPTIMER_STOP:
                    SleepTimerManager.getInstance().stop();
                    break;
                // Snooze stops the alarm sound and reschedules it.
                case ACTION_SNOOZE:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    AlarmWakeUpManager.getInstance().snoozeAlarm(false);
                    break;
                case ACTION_DISMISS:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    final Intent intent = new Intent(this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The full radio app opens the splash screen with the alarm station
                    // preselected.
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        intent.putExtra("station_to_load", "alarm_station");
                    }
                    startActivity(intent);
                    break;
            }

        } catch (NullPointerException ex) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            ex.printStackTrace();
            // Only this start ID is stopped; on O and later the media session is also stopped and
            // its notification removed.
            stopSelf(startId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mMediaSessionUtils != null) {
                    mMediaSessionUtils.onStop(true);
                }
            }
        }

        // Sticky: the system may restart the service with a null intent, which the catch above
        // handles.
        return START_STICKY;
    }

    /**
     * Maps a media-button key event to an action string. Only key-down events count; up events and
     * unknown keys give "".
     */
    private String parseMediaIntent(@NonNull Intent startIntent) {
        KeyEvent event = startIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int action = event != null ? event.getAction() : -1;
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(action));
        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return ACTION_STOP;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return ACTION_SKIP_TO_NEXT;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return ACTION_SKIP_TO_PREVIOUS;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // PLAY resumes a paused stream in place and starts a new play otherwise.
                    return isPaused ? ACTION_RESUME : ACTION_PLAY;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;
                // The headset hook only plays when paused; while playing it maps to "" and does
                // nothing.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPaused) {
                        return ACTION_PLAY;
                    }
                    break;
            }
        }
        return "";
    }

    /**
     * Builds the minimal notification used for startForeground; on O and later a low-importance
     * channel is created first.
     */
    private Notification getNotification(String title) {
        final String CHANNEL_ID = "sollavo_hack_notification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            if (getNotificationManager() != null) {
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
        }

        // Needs logo_station to be a bitmap drawable; any other drawable type fails this cast.
        Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.logo_station)).getBitmap();

        // setWhen(0) and auto cancel keep the notification plain.
        return new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title).setAutoCancel(true).setSmallIcon(R.drawable.ic_notification).setLargeIcon(largeIcon).setColor(ContextCompat.getColor(this, R.color.accentDark)).setWhen(0)

                .build();
    }

    /**
     * Created once and cached.
     */
    private NotificationManager getNotificationManager() {
        if (null == nManager) {
            nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return nManager;
    }


    /**
     * Restores the volume saved by the last mute and ends sticky mute, so focus changes are
     * handled again.
     */
    public void unmute() {

        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);
        isMuteSticky = false;
    }

    /**
     * Saves the current volume for unmute or focus gain, then sets the new one; a sticky mute
     * blocks focus handling.
     */
    public void mute(boolean asSticky, float volume) {

        previousAudioVolume = getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + volume);
        setVolume(volume, false);
        isMuteSticky = asSticky;
        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    /**
     * Returns the class getWrapperClass would pick now, not the class of the current wrapper.
     */
    public Class getPlayerClass() {
        return getWrapperClass();
    }

    /**
     * Reacts to audio focus: permanent loss stops, transient loss pauses and keeps focus, duck
     * lowers volume, and gain resumes or restores volume. With no player, focus is given up;
     * during a sticky mute nothing happens.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        // No player means nothing to react to, so focus is abandoned and further changes stop
        // arriving.
        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");

            return;
        }

        if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");

            return;
        }

        // Active includes buffering reported by PlaybackServiceHelper, so focus loss during
        // loading is handled too.
        boolean isPlayerActive = playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
        Logger.logE("onAudioFocusChange: CAME FOCUS = " + focusChange);

        switch (focusChange) {
            // Replays only after a transient loss while nothing plays, unless a speech stop
            // command asked for silence; the stop command is cleared on every gain.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (isAudioFocusLost && !isPlayerActive) {
                    if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                        play(currentStreamUrl);
                    }

                    isAudioFocusLost = false;
                }

                SpeechToTextUtil.getInstance().clearStopCommand();

                // Undoes a duck by animating back to the volume saved by mute.
                if (audioDidDuck) {
                    setVolume(previousAudioVolume, true);
                    audioDidDuck = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlayerActive && !isMuteSticky) {
                    // isAudioFocusLost is cleared first, so the stop triggered through the helper
                    // abandons focus and releases the player.
                    isAudioFocusLost = false;

                    PlaybackServiceHelper.stop(PlaybackService.this, false);

                    Logger.logD("onAudioFocusChange: We lost the audio focus for an unbounded amount of time");
                } else {
                    Logger.logD("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.");

                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlayerActive) {
                    // Set before pause so a later gain replays, and so a stop meanwhile keeps
                    // focus and player.
                    isAudioFocusLost = true;
                    pause();

                    Logger.logD("onAudioFocusChange: Lost focus for a short time");
                } else {
                    isAudioFocusLost = false;
                    Logger.logD("onAudioFocusChange: Player not playing. Nothing to pause. No need to resume");

                }
                break;
            // Ducking uses a non-sticky mute to 0.001, so the next gain still runs.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlayerActive) {
                    mute(false, 0.001f);
                    audioDidDuck = true;
                    Logger.logD("onAudioFocusChange(): We lost the TRANSIENT audio can duck");
                }
                break;
        }
    }

    /**
     * Names the four focus codes handled by onAudioFocusChange; any other value throws
     * RuntimeException, including from its log line.
     */
    public static String audioFocusChangeToString(int audioFocusState) {
        switch (audioFocusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * A new request clears the duck flag, so a later gain does not restore an older volume.
     */
    private int requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        return CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Returns the current wrapper, replacing it when the Cast connection state calls for another
     * class. When existingOnly is false, a missing wrapper is created and the volume loop started.
     * The listener is set on every call.
     */
    private PlayerWrapper getPlayerWrapper(boolean existingOnly) {
        // Example: an ExoPlayerWrapper while a Cast session has just connected is stopped,
        // released and replaced by a CastPlayerWrapper.
        boolean shouldResetPlayer = this.playerWrapper != null && this.playerWrapper.getClass() != getWrapperClass();

        if (shouldResetPlayer) {
            Log.d(TAG, "Player should be changed. Old player is " + this.playerWrapper.getClass());
            try {
                this.playerWrapper.stop();
                this.playerWrapper.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.playerWrapper = null;
        }

        // With existingOnly set, no wrapper is created. Read-only callers such as getPlaybackState do
        // not start a player.
        if (this.playerWrapper == null && !existingOnly) {
            // The class is checked again here, since the Cast session can change between calls.
            Class wrapperClass = getWrapperClass();
            if (wrapperClass == CastPlayerWrapper.class) {
                if (!(this.playerWrapper instanceof CastPlayerWrapper)) {
                    boolean isPlaying = isPlaying();

                    if (isPlaying) {
                        stop();
                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                    }
                }

                // The Cast wrapper plays through sessionManager's current session.
                this.playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else {
                Log.d(TAG, "Create new instance of Exoplayer");
                this.playerWrapper = new ExoPlayerWrapper(this);
            }

            // Each new wrapper starts volume sampling; releasePlayerWrapper stops it.
            this.startVolumeMonitoring();
        }

        if (this.playerWrapper != null) {
            // Setting the listener on every call keeps this service receiving states even for a
            // wrapper whose listener was cleared.
            this.playerWrapper.setStateListener(this);
        }

        return this.playerWrapper;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * Cast is chosen only for a connected Cast session; without a session manager, or when reading
     * it throws, ExoPlayerWrapper is used.
     */
    private Class getWrapperClass() {
        Session castSession = null;

        try {
            castSession = sessionManager != null ? sessionManager.getCurrentCastSession() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (castSession != null && castSession.isConnected()) {
            Log.e(TAG, "getWrapperClass(). Current player is  Cast player for chromecast");

            return CastPlayerWrapper.class;
        }

        Log.e(TAG, "getWrapperClass(). Current player is Exoplayer");

        return ExoPlayerWrapper.class;
    }

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        return audioManager;
    }

    /**
     * Broadcasts the player volume, only while checkAppInForeground is true.
     */
    private void notifyVolume(float volume) {

        if (!shouldSendBroadcast()) {
            return;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
        broadcast.putExtra(VOLUME_KEY, volume);
        sendBroadcast(broadcast);
    }

    /**
     * Lets callers mark a transient focus loss, which decides in stop() whether focus and player
     * are kept.
     */
    public void setAudioFocusLost(boolean audioFocusLost) {
        isAudioFocusLost = audioFocusLost;
    }

    /**
     * Samples volumes every second while sampleVolume is true: a change of the system music level
     * is sent to the server as a step, and a change of the player volume is broadcast.
     */
    private void primaryVolumeUpdater() {
        boolean shouldResampleVolume = sampleVolume && getAudioManager() != null;

        if (shouldResampleVolume) {
            try {
                float currentPlayerVolume = getVolume();

                int currentSystemVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

                // Example: a baseline of 7 and a current level of 9 report a step of +2, and 9
                // becomes the new baseline.
                int stepVolume = currentSystemVolume - currentAudioStreamVolume;

                if (stepVolume != 0) {
                    boolean isPlayedShow = PlaybackDataStore.getInstance()
                                                    .getPlayedShow() != null;
                    if (isPlayedShow) {
                        RecordEventRequest.newVolumeChangedRequest(
                                PlaybackDataStore.getInstance().getPlayedShow(), stepVolume).send();
                    }

                    currentAudioStreamVolume = currentSystemVolume;
                }

                Logger.logI("Current volume: " + currentSystemVolume);

                // Compared against the last sample, so each player volume change is broadcast
                // once.
                if (currentPlayerVolume != monitoredVolume) {
                    notifyVolume(currentPlayerVolume);
                }

                monitoredVolume = currentPlayerVolume;
            } catch (Exception ex) {
                Logger.logE(TAG + "Error working with volume", ex);
            }

            // Rescheduled even after an exception; the loop ends only when sampleVolume is false
            // on the next tick.
            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * Once-a-second connectivity check while shouldMonitoring is true. It flags lost internet on
     * the wrapper, and when shouldUseExoPlayer is false it pauses on loss, replays on return, and
     * stops after MAXIMUM_RECONNECT_TIMER offline seconds.
     */
    private void startInternetMonitoring() {
        if (!shouldMonitoring) {
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring);
            return;
        }

        // After 30 offline ticks with a reconnect pending, playback is stopped and the loop ends
        // on its next tick.
        if (!shouldUseExoPlayer && stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
            PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());

            Logger.logE("ERROR: Stopped playing from InternetMonitoring");
            doReconnect = false;

            shouldMonitoring = false;
            String text = LocaleUtils.getInstance().getString(R.string.connection_error_message);

            if (playerWrapper instanceof NativePlayerWrapper) {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }

        if (checkInternetConnection()) {
            // Back online with a pending reconnect: the content stream is replayed and the offline
            // counter reset.
            if (!shouldUseExoPlayer && doReconnect) {
                if (contentStreamUrl != null) {
                    if (playerWrapper instanceof NativePlayerWrapper) {
                        NativePlayerWrapper nativePlayerWrapper = (NativePlayerWrapper) getPlayerWrapper();
                        nativePlayerWrapper.internetGain();
                    }
                    play(contentStreamUrl);

                    Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");

                    stopReconnectTimer = 0;
                } else {
                    Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.player_error_general), Toast.LENGTH_LONG).show();
                }
                doReconnect = false;
            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(false);
            }

            // If a Cast connection exists and playback was waiting on it, the route at index 1 is
            // selected to reconnect.
            Class playerClazz = getWrapperClass();
            boolean isCastConnected = playerClazz.equals(CastPlayerWrapper.class);
            boolean shouldContinueAfterSignalGain = isCastConnected && needContinueToPlay;

            if (shouldContinueAfterSignalGain && MediaRouter.getInstance(this).getRoutes().size() > 1) {
                MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));

            }

        } else {
            if (!shouldUseExoPlayer) {
                // Shows the lost-connection message only when the drop is new; both sides of the
                // non-short-circuit & are evaluated.
                boolean byReconnectingAppNotLost = !doReconnect & stopReconnectTimer < MAXIMUM_RECONNECT_TIMER;

                if (byReconnectingAppNotLost) {
                    doReconnect = true;
                    showConnectionLostMessage(this);
                }

                // Counts offline seconds up to the stop limit.
                stopReconnectTimer++;

                if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                    pause();
                    NativePlayerWrapper nativePlayerWrapper = (NativePlayerWrapper) getPlayerWrapper();
                    nativePlayerWrapper.bufferingOnLostConnection();
                }
            }

            // The wrapper is told about the loss in every mode.
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(true);
            }
        }


        // Reposts itself; each call runs its own chain.
        internetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startInternetMonitoring();
            }
        }, 1000);
    }

    /**
     * Online means an active network that is connected; any exception counts as offline.
     */
    public boolean checkInternetConnection() {
        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * True when an error would not be retried, so the caller should stop instead.
     */
    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }

    /**
     * Starts sampling at once; the first call also schedules the next tick.
     */
    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    /**
     * Only clears the flag; the loop stops when its next tick sees it.
     */
    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Seeks relative to the current position and saves the position the wrapper returns.
     */
    public void rewindsPlayback(float seconds) {
        if (playerWrapper != null) {
            saveLatestPlayedStation(playerWrapper.rewinds(seconds));
        }
    }

    public void setPlayerSpeed(float speed, float pitch) {
        if (playerWrapper != null) {
            playerWrapper.setPlayingSpeed(speed, pitch);
        } else {
            Log.e(TAG, "Cannot handle fastforwarding because player in ull");
            // With no player, the speed setting is reset to its default.
            PreferenceSettings.getInstance().setSpeedPosition(PreferenceSettings.DEFAULT_SPEED_POSITION);
        }
    }

    /**
     * Runs the show switcher for next or previous. Its callbacks save the old position before
     * changing the played show, switch the stream as non-continuous, update the media session, or
     * stop playback when there is no show to switch to.
     */
    public void skipTo(final String action, final PlayerWrapper.State state) {
        // The stop callback receives the service through this weak reference.
        WeakReference<PlaybackService> context = new WeakReference<PlaybackService>(this);

        new ShowSwitcherAsync(RegistrationManager.getInstance(this), action, state, new ShowSwitcherAsync.OnShowChangedListener() {
            @Override
            public void onMediaSessionStateChanges(PlayerWrapper.State state) {
                mMediaSessionUtils.onStateChanged(state);
            }

            @Override
            public void onShowChanged(ShowModel model) {
                // Saving before setPlayedShow stores the position under the outgoing show.
                if (model != null) {
                    saveLatestPlayedStation();
                    PlaybackDataStore.getInstance().setPlayedShow(model);
                    refreshOnDemandOnlyShow(model);
                    changePlayedParams(model.getStreamUrl(), model.getPrerollUrl(), false);
                } else {
                    // No next or previous show: playback stops.
                    PlaybackServiceHelper.stop(context.get(), false);
                }
            }

            // A seek inside the same show is saved first, then applied.
            @Override
            public void onPositionSet(int position) {
                saveLatestPlayedStation(position);
                setPosition(position);
            }

            @Override
            public int onGetPosition() {
                return getPosition();
            }

            @Override
            public String onGetSources() {
                return source;
            }
        }).execute();
    }

    /**
     * For on-demand-only clients, the new show is recorded as last played at position 0.
     */
    private void refreshOnDemandOnlyShow(ShowModel playedShow) {
        boolean isPodcastOnly = isOnDemandOnly();
        if (isPodcastOnly) {
            try {
                PodcastOnlyModel shownPodcast = new PodcastOnlyModel(0, playedShow, System.currentTimeMillis(), false);
                PreferenceSettings.getInstance().saveShow(shownPodcast);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void playedPositionListener() {

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread hands the save to the main looper, where the player is driven.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        saveLatestPlayedStation();
                        playedPositionListener();
                    }
                });
            }
        };

        // Positions are saved every 5 s while shouldListen is true. Each run schedules the next
        // one, and a fresh Timer is used each time; the previous one is cancelled, so only one
        // timer thread runs.
        if (shouldListen) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(timerTask, 5000);

        } else {
            timer.cancel();
        }
    }

    /**
     * Broadcasts are sent only while checkAppInForeground is true.
     */
    private boolean shouldSendBroadcast() {
        return GcmRegisterUtils.checkAppInForeground(this);
    }

    /**
     * Sends the error-flagged state broadcast used once per play when a retry starts.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State state) {
        if (!shouldSendBroadcast()) {
            return;
        }
        PlaybackState playbackState = PlaybackState.convert(state);

        Intent broadcast = new Intent();
        broadcast.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        broadcast.putExtra(PLAYBACK_ERROR_KEY, true);
        broadcast.putExtra(PLAYBACK_STATE_KEY, playbackState);

        sendBroadcast(broadcast);
    }

    /**
     * Announces a preroll with only IS_PREROLL_KEY; receivers get no PLAYBACK_STATE_KEY from this
     * broadcast.
     */
    private void sendPrerollBroadcast() {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(IS_PREROLL_KEY, true);
            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");
            sendBroadcast(intent);
        }
    }

    /**
     * Records each player state to AudioMonster when the SDK is enabled.
     */
    private void logPlayerState(PlayerWrapper.State state) {
        if (checkAMSDKAndInitIfNeeded()) {
            AudioMonster.getInstance().addData("LastPlayerState", state.name());
        }
    }

    /**
     * True when client features enable the audio SDK, which is initialised with the key from
     * client features on first use. With no features loaded, the answer is false.
     */
    private boolean checkAMSDKAndInitIfNeeded() {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        boolean isAudioSdkAvailable = clientFeaturesModel != null && clientFeaturesModel.isAudioSDKAvailable();

        if (isAudioSdkAvailable) {
            // Init audio monster
            if (AudioMonster.getInstance() == null) {
                AudioMonster.init(getApplicationContext(), clientFeaturesModel.getAudioSdkKey());
                Logger.logD(TAG + ": Init Audio Monster SDK");

            }
        }
        return isAudioSdkAvailable;
    }

    /**
     * Without isLive, a show name wins over the song title; the station name is used when both are
     * empty. Example: song "A" and show "B" give "B"; with isLive true, "A".
     */
    private String getTitle(ShowModel currentShow, SongModel currentSong, boolean isLive) {
        String result = currentSong != null ? currentSong.getTitle() : null;

        if (!isLive && currentShow != null) {
            result = currentShow.getName();
        }

        result = TextUtils.isEmpty(result) ? SollavoDataStore.getInstance().getCurrentStationName() : result;
        return result;
    }

    /**
     * Uses "artist - title" only for live shows with a song; otherwise the show summary, then its
     * description, then the station name.
     */
    private String getSubtitle(ShowModel currentShow, SongModel currentSong, boolean isLive) {
        String result = currentSong != null ? currentSong.getArtist() + " - " + currentSong.getTitle() : null;

        if (!isLive || TextUtils.isEmpty(result)) {
            if (currentShow != null) {
                result = currentShow.getSummary();
                result = TextUtils.isEmpty(result) ? currentShow.getDescription() : result;
            }
        }

        result = TextUtils.isEmpty(result) ? SollavoDataStore.getInstance().getCurrentStationName() : result;
        return result;
    }

    /**
     * The show image wins, and the song image is used only when the show has none (null).
     */
    private String getImageURL(ShowModel currentShow, SongModel currentSong) {
        String result = currentShow != null ? currentShow.getImageUrl() : null;

        if (result == null && currentSong != null) {
            result = currentSong.getImageUrl();
        }

        return result;
    }

    @Override
    public void onModelFetched(String key, Object model) {

    }

    @Override
    public void onModelFetchFailed(String key, Throwable exception) {

    }
}
