/*
 * A full-screen car-mode player screen. It finds a show to display (the intent extra, else the
 * played show, else the latest played or current show), shows it in a stripped-down hero view with
 * title and subtitle lines, and offers play/stop and voice buttons. Play requests go through
 * invokePlay, which reloads the running stream, plays live, plays the stream, or opens the law
 * stream link, sometimes after a LinkChecker probe. The field mShow is shared state: onCreate sets
 * it, and played-show notifications (registered in onStart, removed in onStop) and
 * onNewCurrentShow replace it and redraw the hero view. Playback state callbacks swap the
 * play/pause icon and the buffering spinner.
 */
package com.sollavo.v2.activities;

import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroViewV2;
import com.sollavo.v2.view.LikeView;
import com.nobexinc.v2.rc.R;

import java.util.EnumSet;

/**
 * Serves as click listener for the play/stop icon, its holder view and the voice button; the close
 * button has its own listener.
 */
public class CarModeActivity extends DrawerBaseActivity implements
        RemindersManager.Listener, View.OnClickListener {
    private static final String TAG = "ExpandedPlayerActivity";
    /**
     * May stay null when no source yields a show; onResume and refreshPage then return early, and
     * onCreate checks it before calling invokePlay, which needs it non-null.
     */
    private ShowModel mShow;
    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
    /**
     * Int extra mapped through ShowSwitcherAsync.SwitchType.fromKey and stored in preferences; an
     * absent extra gives key 0.
     */
    public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";
    /**
     * When true, invokePlay takes the stream branch even if the show's tense is not PAST.
     */
    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";
    /**
     * The value "hero" turns off autoplay in onCreate.
     */
    public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";
    /**
     * Must be true, together with a resolved show, for onCreate to start playback on first
     * creation.
     */
    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
    private HeroViewV2 mHeroView;
    ImageView closeCarMode;
    View playStopHolder;
    ImageView voiceButton;
    ImageView playStopButton;
    ProgressBar mProgressBar;
    TextView seekTitle, seekSubTitle;
    /**
     * False only when the SHAREDNAME_KEY extra equals "hero".
     */
    boolean shouldStartPlay;
    TextView exitTitle;

    protected static final String ALLOW_LANDSCAPE_KEY =
            "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY =
            "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";

    @Override
    public void onClick(View v) {
        // The icon and its holder view trigger the same toggle.
        switch (v.getId()) {
            case R.id.car_play_stop_button:
            case R.id.car_play_stop_icon:
                PlaybackService playBackService = PlaybackService.getInstance();
                // A missing service counts as not playing, so the tap goes to the play path.
                boolean playing = playBackService != null && playBackService.isPlaying();
                if (playing) {
                    onPauseTapped();
                    AnalyticsHelper.carModeEvent(PlayerWrapper.State.STOPPED);
                } else {
                    onPlayTapped();
                }
                break;
            case R.id.voice_recognition_button:
                onVoiceButtonPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves through closeExpandedPlayer rather than the default back handling.
        closeExpandedPlayer();

    }

    /**
     * Decides whether invokePlay probes the stream URL with LinkChecker before playing. The native
     * player wrapper gives true; otherwise an ExoPlayer client feature gives false; otherwise only
     * a show that is both endless and live skips the check. The last branch needs mShow non-null.
     */
    private boolean shouldCheckLink() {
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null && playbackService.getPlayerClass() == NativePlayerWrapper.class) {
            return true;
        } else if (SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer()) {
            return false;
        } else {
            return !(mShow.isEndless() && mShow.isLive());
        }
    }

    /**
     * Starts the show through the playback helper and records it as the played show, so
     * getStoredPosition and setupExpandedPlayer find it later. It then refreshes the mini player
     * and logs a STARTED event.
     */
    private void play(ShowModel show) {
        PlaybackServiceHelper.play(CarModeActivity.this, show, getPageSourceValue());
        PlaybackDataStore.getInstance().setPlayedShow(show);
        refreshMiniPlayer();
        AnalyticsHelper.carModeEvent(PlayerWrapper.State.STARTED);
    }

    /**
     * Example: a PAST show with the SC-in-webview feature and a non-empty law stream URL opens
     * that link instead of playing. The same show without the feature, but needing a link check,
     * plays only if LinkChecker reports the stream URL valid. ONGOING shows go to playLive. Any
     * other tense without the ENDLESS extra does nothing.
     */
    private void invokePlay() {
        // The same show already playing is not restarted; only the reload flag is set.
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) &&
                PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true);
            return;
        }
        DateHelper.Tense tense = mShow.getTense();
        if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY, false)) {
            // The SC-in-webview feature takes precedence over the link check, although
            // shouldCheckLink is still evaluated first.
            boolean shouldUseSCForPastShows =
                    SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
            boolean isShowWithChecker = shouldCheckLink();
            if (shouldUseSCForPastShows) {
                // An ENDLESS show that is not past, or a past show with no law stream URL, plays
                // normally even with this feature on.
                if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
                    // Recorded as played here because play(), which normally records it, is not
                    // called on this path.
                    PlaybackDataStore.getInstance().setPlayedShow(mShow);
                    openSCLink(mShow.getLawStreamUrl());
                } else {
                    play(mShow);
                }
            } else if (isShowWithChecker) {
                // On a valid response the stream plays; otherwise the law stream URL is opened
                // instead.
                new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
                    @Override
                    public void valid() {
                        play(mShow);
                    }

                    @Override
                    public void invalid() {
                        openSCLink(mShow.getLawStreamUrl());
                    }
                }).execute();
            } else {
                play(mShow);
            }
        } else if (tense == DateHelper.Tense.ONGOING) {
            PlaybackServiceHelper.playLive(CarModeActivity.this);
        }
    }


    /**
     * Strips the hero view for car mode: no corner radius, blur, show info, like view or ad. It
     * then configures the image and forces a redraw.
     */
    private void configureHeroView(HeroViewV2 heroView) {
        heroView.removeCornerRadius();
        heroView.setBlurBackground(false);
        heroView.setShowInfoVisibility(false);
        heroView.setLikeViewVisibility(false);
        heroView.setAdAvailable(false);
        heroView.configureHeroImage();
        heroView.invalidate();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These layout flags let content lay out behind the system bars while keeping stable
        // insets; they are applied only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Requests a 32-bit RGBA surface for the window.
        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);
        mHeroView = findViewById(com.nobexinc.wls_80949683.rc.R.id.showDetailsHeroView);
        configureHeroView(mHeroView);
        // The extra may be absent; setupExpandedPlayer then falls back to the other sources.
        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        setupExpandedPlayer();
        int mByShows = getIntent().getIntExtra(BY_SHOWS_KEY, 0);
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.fromKey(mByShows));
        closeCarMode = findViewById(R.id.close_car_mode);
        lockDrawer();
        seekTitle = findViewById(R.id.radio_show_name);
        seekSubTitle = findViewById(R.id.radio_song_name);
        mProgressBar = findViewById(R.id.bufferingAudio);
        // mutate() gives this bar its own drawable state, so the white tint does not spread to
        // other views that share the same drawable.
        Drawable mDrawable = mProgressBar.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        mProgressBar.setIndeterminateDrawable(mDrawable);
        closeCarMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeExpandedPlayer();
                AnalyticsHelper.carModeEvent(PlayerWrapper.State.PLAYBACK_COMPLETE);
            }
        });
        playStopButton = findViewById(R.id.car_play_stop_icon);
        playStopButton.setOnClickListener(this);
        playStopHolder = findViewById(R.id.car_play_stop_button);
        playStopHolder.setOnClickListener(this);
        voiceButton = findViewById(R.id.voice_recognition_button);
        voiceButton.setOnClickListener(this);
        // The voice button stays visible while client features are not loaded; it is hidden only
        // when features exist and voice is disabled.
        if (SollavoDataStore.getInstance().getClientFeatures() != null
                && !SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled()) {
            voiceButton.setVisibility(View.GONE);
        }
        exitTitle = findViewById(R.id.exit_car_mode_title);
        // Replaces the exit title's layout text with its localized string from LocaleUtils.
        getLocaleStrings();
        boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
        String playTrackName = getIntent().getStringExtra(SHAREDNAME_KEY);
        // Example: a SHAREDNAME_KEY of "hero" gives false; null or any other name gives true.
        shouldStartPlay = !(playTrackName != null && playTrackName.equals("hero"));
        // Only on a fresh creation; a recreated activity does not start playback again.
        if (savedInstanceState == null) {
            // This is a non-short-circuit &. Both values are plain booleans, so the result is the
            // same as &&. With no show found above there is nothing to play.
            if (mShow != null && shouldStartPlay & autoPlay) {
                PlaybackService.setShouldReload(true);
                invokePlay();
            } else if (getStoredPosition() > 0) {
                PlaybackService.setShouldReload(false);
            }
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CAR;
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected String getToolbarTitle() {
        return "";
    }


    /**
     * True only when client features exist and the CAR page model is marked as a floating ad.
     */
    @Override
    protected boolean isFloatingPage() {
        boolean isFloating = false;
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            PageModel page =
                    SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            if (page != null && page.isFloatingAd()) {
                isFloating = true;
            }
        }
        return isFloating;
    }

    /**
     * Returns the resume position of the last played item, or 0 when there is none. Outside
     * on-demand-only mode it reads the position saved under the played show's stream URL, but a
     * show that is both live and endless gives 0. In on-demand-only mode it uses the last played
     * podcast's position.
     */
    public int getStoredPosition() {
        if (!isOnDemandOnly) {
            final ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow != null) {
                boolean isEndless = playedShow.isLive() && playedShow.isEndless();
                if (!isEndless) {
                    return PreferenceSettings.getInstance()
                            .getShowPosition(playedShow.getStreamUrl());
                }
            }
        } else {
            PodcastOnlyModel podcast = PreferenceSettings.getInstance().getLastPlayedShow();
            if (podcast != null) {
                return podcast.getPlayedPosition();
            }
        }
        return 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeExpandedPlayer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The show and song lines show at once what the data store holds, not only after a new fetch.
        refreshPageFromStore();
        // Without a show there is nothing to draw, so the hero view and download steps are
        // skipped.
        if (mShow == null) {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
            return;
        }
        Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));
        setupHeroView();

        final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // Client features are read without a null check here, unlike in onCreate.
        if (!clientFeatures.isDownloadsEnabled(false)) {
            return;
        }

        // Download state is refreshed only for past shows.
        if (mShow.getTense() == DateHelper.Tense.PAST) {
            refreshDownloadState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops this activity as schedule listener while it is not in the foreground.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);

        // Stops the service only when the screen is finishing and nothing is playing or buffering.
        // Outside on-demand-only mode, stop gets false when the screen was opened from a
        // notification (and that flag is then cleared), and true otherwise. In on-demand-only mode
        // it always gets false.
        if (isFinishing() && !PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering()) {
            Logger.logE("ERROR: CarModeActivity will stop service");
            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().getOpenedFromNotification()) {
                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                } else {
                    PlaybackServiceHelper.stop(this, true);
                }
            } else {
                PlaybackServiceHelper.stop(this, false);
            }
        }
    }

    @Override
    public void onScheduleLoaded() {
        // The listener is removed after one result, whether the load succeeded or failed.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {
        if (key.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {
        super.notifiedModelFetched(key, model);
        // Compares by reference, so a new but equal model object still replaces mShow and redraws
        // the hero view.
        if (key.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) && model != null) {
            if (mShow != model) {
                mShow = (ShowModel) model;
                setupHeroView();
            }
        }
    }


    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void showErrorMessage(String msg) {

    }

    @Override
    protected void hideErrorContainer() {

    }

    /**
     * Applies a MULTIPLY color filter and returns the same drawable object it was given.
     */
    public Drawable getDrawableInColor(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits played-show updates to the time this
        // screen is started.
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    /**
     * Returns early when downloads are disabled; otherwise passes mShow's status and progress to
     * setDownloadState with no file size.
     */
    private void refreshDownloadState() {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }

        final ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this,
                isDownloadEnabled(false));
        final int status = downloadManager.getStatus(mShow);
        // progress is only read while the download is running (status 1)
        float progress = status == ShowsDownloadManager.STATUS_DOWNLOADING
                ? downloadManager.getProgress(mShow)
                : 0;

        setDownloadState(status, progress, null);
    }

    private void setDownloadState(int status, float progress, String fileSize) {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fallback order when the intent carries no show: the playback store's played show, then in
     * on-demand-only mode the latest played show, otherwise the data store's current show. mShow
     * can still end up null, in which case only an error is logged.
     */
    private void setupExpandedPlayer() {
        if (mShow == null) {
            mShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (mShow == null) {
                if (isOnDemandOnly) {
                    mShow = getLatestPlayedShow();
                } else {
                    mShow = SollavoDataStore.getInstance().getCurrentShow();
                }
            }
        }
        if (mShow == null) {
            Log.e(TAG, "onCreate. Show is null. Closing activity.");
        }
    }

    private void setupHeroView() {
        mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
    }

    /**
     * mShow is replaced even with null; the hero view is redrawn only for a non-null show.
     */
    @Override
    protected void onNewCurrentShow(ShowModel currentShow) {
        super.onNewCurrentShow(currentShow);
        mShow = currentShow;
        if (mShow != null) {
            Log.d(TAG, "onNewCurrentShow. Show is null. Closing activity.");
            setupHeroView();
        }
    }

    private void getLocaleStrings() {
        exitTitle.setText(LocaleUtils.getInstance().getString(exitTitle.getText()));
    }

    /**
     * Example: a live stream with a song titled "X" returns "X". For a non-live stream, the show
     * name replaces the song title whenever a show is given. A null or empty result falls back to
     * the current station name.
     */
    private String getTitle(ShowModel showModel, SongModel songModel, boolean isLiveStream) {
        String title = null;
        if (songModel != null)
            title = songModel.getTitle();
        // The unbraced if on the next line belongs to this condition.
        if (!isLiveStream || title == null)
            if (showModel != null)
                title = showModel.getName();
        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }

    /**
     * Nothing is updated, including the title lines, while mShow is null. Non-live streams always
     * draw mShow and ignore the passed show. Live streams draw the song first, then the passed
     * show.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel nowPlaying, boolean isLiveStream) {
        if (mShow == null) {
            return;
        } else {
            if (!isLiveStream) {
                mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
            } else {
                if (nowPlaying != null)
                    mHeroView.setSong(nowPlaying, LikeView.LikeViewState.CAR);
                else if (show != null)
                    mHeroView.setShow(show, LikeView.LikeViewState.CAR);
            }
        }
        if (seekTitle != null)
            seekTitle.setText(getTitle(show, nowPlaying, isLiveStream));
        if (seekSubTitle != null)
            seekSubTitle.setText(getSubtitle(nowPlaying, show, isLiveStream));
    }

    /**
     * Example: on a live stream with a song whose artist is non-null, the result is the station
     * name. Otherwise it is the show summary when a show is given, else the station name. The
     * artist only serves as a presence test and is never returned.
     */
    private String getSubtitle(SongModel songModel, ShowModel showModel, boolean isLiveStream) {
        String subTitle = null;
        boolean isSongModelExist = songModel != null;
        if (isSongModelExist)
            subTitle = songModel.getArtist();
        if (isLiveStream && isSongModelExist && subTitle != null)
            return SollavoDataStore.getInstance().getCurrentStationName();
        if (showModel != null)
            return showModel.getSummary();
        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
        // States not listed here leave both views unchanged.
        switch (state) {
            case PLAYING:
                playStopButton.setImageResource(R.drawable.ic_record_pause);
                playStopButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case PAUSED:
            case INITIAL:
            case ERROR:
                playStopButton.setVisibility(View.VISIBLE);
                playStopButton.setImageResource(R.drawable.ic_record_play);
                mProgressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                playStopButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // Voice commands on this screen are limited to going live, stopping and closing the page.
        EnumSet<SpeechToTextUtil.Command> availableCommands =
                EnumSet.of(SpeechToTextUtil.Command.LIVE,
                        SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE);
        return availableCommands.contains(command);
    }

    @Override
    protected String getTip() {
        String tipLive = LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live);
        String tipStop = LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop);
        String tipClosePage = LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);
        // The three tips are joined with nothing between them.
        return tipLive + tipStop + tipClosePage;
    }

}
