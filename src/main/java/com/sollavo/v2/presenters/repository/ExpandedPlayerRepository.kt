/*
 * Holds the state and logic behind the expanded player screen. It reads the launching Intent,
 * settles which show to display and which player type applies (video, live or post), and drives
 * playback, downloads, reminders, likes, favorites and the YouTube player for that screen. The
 * screen calls setup first, then setMiniPlayer once its player views exist, and forwards its
 * lifecycle to onStart, onResume, onPause and onStop, which register with and release the shared
 * singletons. Results reach the screen through the LiveData fields it observes and through
 * ExpandedRepositoryListener for playback and preroll steps. Callbacks from DataStore,
 * RemindersManager, the playlist adapter and LikeDislikeManager arrive through the implemented
 * interfaces.
 */
package com.sollavo.v2.presenters.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.ActionBarListener
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.utils.LinkChecker
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.KissActionBar
import com.sollavo.v2.view.MiniPlayerView
import com.nobexinc.v2.rc.R
import java.util.ArrayList
import java.util.EnumSet
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * _context serves as a plain Context, but checkGCM casts it to AppCompatActivity and
 * configureYouTubePlayer wires it as the YouTube listener, so those calls need the hosting
 * activity. Most checks tolerate a null clientFeatureModel, but isDownloadAvailable dereferences
 * it with !! and throws when it is null.
 */
class ExpandedPlayerRepository(
    private val _context: Context,
    private val clientFeatureModel: ClientFeaturesModel?

) :
    DataStore.ModelsListener, RemindersManager.Listener, GenericListAdapter.GenericListListener,
    LikeDislikeManager.LikeDislikeManagerListener {

    companion object {

        private const val TAG1 = "ExpandedSETUP"
        private const val TAG = "ExpandedRepository"

        /**
         * These are Intent extra keys shared with ExpandedPlayerActivity. getVideoIntent writes
         * them and handleIntent and setupVideoPlayer read them back, so renaming a key means
         * changing it on both sides.
         */
        const val TITLE_KEY: String = "com.sollavo.activities.expanded.WEB_TITLE_KEY"
        const val URL_KEY: String = "com.sollavo.activities.expanded.WEB_URL_KEY"
        const val SHOW_MENU_BUTTON_KEY: String =
            "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY"
        const val SUMMARY_KEY: String = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY"
        const val ALLOW_LANDSCAPE_KEY: String =
            "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY"

        /**
         * Builds the intent that opens the screen on a video. AS_HOME_KEY is always false here, so
         * handleIntent sets reallyUseFull false and isFullPlayerAsHome ends false for every video
         * launch. A non-empty url later makes isVideoPlayer true, and setPlayerType then picks
         * VIDEOPLAYER. A null title or summary is left out, and readers then get null for that
         * extra.
         */
        @JvmStatic
        fun getVideoIntent(
            context: Context,
            url: String,
            title: String?,
            summary: String?,
            allowsLandscape: Boolean,
            showMenuButton: Boolean,
            enableBanners: Boolean
        ): Intent {
            val intent = Intent(context, ExpandedPlayerActivity::class.java)
            intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape)
            intent.putExtra(URL_KEY, url)
            intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
            intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)

            if (title != null) {
                intent.putExtra(TITLE_KEY, title)
            }
            if (summary != null) {
                intent.putExtra(SUMMARY_KEY, summary)
            }

            // The banner flag goes under a literal key rather than a constant of this class, so
            // any reader must use the same string.
            intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners)

            return intent
        }

    }


    /**
     * These are the actions isActionAvailable reports on. SHARE and FAVORITES_STATIONS have no
     * flag of their own and always report true.
     */
    enum class PlayerActions {

        SHARE,
        CONTACT_US,
        VOICE,
        DOWNLOAD,
        REMINDER,
        SPEED,
        FAVORITES_STATIONS
    }

    /**
     * prepareMenu fills this from onStart. onMoreActionClick reads it, so calling that before
     * onStart throws an uninitialized-property error.
     */
    lateinit var actionsMenu: Menu
    /**
     * Emits actionsMenu once onMoreActionClick has set each item's visibility and icon.
     */
    private val _menuLiveData = MutableLiveData<Menu>()
    val menu: LiveData<Menu>
        get() = _menuLiveData

    /**
     * Only setMiniPlayer assigns player and topPlayer. Any method that touches them before that
     * throws, which is why onStart, onStop and setPlayerState test ::player.isInitialized first.
     */
    lateinit var player: MiniPlayerView
    private lateinit var topPlayer: MiniPlayerView

    // state
    private val _isPlayable = MutableLiveData<Boolean>()
    /**
     * handleIntent sets this from the ISPLAYABLE extra, defaulting to true. setupMiniPlayer,
     * onStop, refreshPage and onModelFetched read its value with !!, so handleIntent must run
     * before any of them.
     */
    val isPlayable: LiveData<Boolean>
        get() = _isPlayable

    /**
     * True asks the screen to close. The CLOSE_OPENED_KEY extra sets it straight away, and
     * onResume recomputes it from whether there is anything left to show.
     */
    private val _shouldFinish = MutableLiveData<Boolean>()
    val shouldFinish: LiveData<Boolean>
        get() = _shouldFinish

    /**
     * Empty means no video, and handleIntent derives isVideoPlayer from it. Playlist navigation
     * and item clicks overwrite it with the chosen post's clickURL, and saved video positions are
     * keyed by it.
     */
    private var videoUrl: String = ""


    /**
     * The screen must assign this before onStart, before setPlayerType runs for a past post show
     * and before any download action. onStart and onStop catch its absence; the other uses do not.
     */
    lateinit var downloadManager: ShowsDownloadManager
    private lateinit var intent: Intent
    /**
     * getValidShow reads this during setup, and getStoredPosition and handleShowOnExit read it
     * later. It must therefore be set before setup to change which fallback show is chosen.
     */
    var isOnDemandOnly: Boolean = false
    /**
     * Holds the last status accepted by setDownloadState, as a ShowsDownloadManager status code.
     */
    private val _previousDownloadState = MutableLiveData<Int>()
    val previousDownloadState: LiveData<Int>
        get() = _previousDownloadState
    /**
     * Holds the whole percent of the running download. It changes only while the status is
     * DOWNLOADING.
     */
    var percentProgress = 0
    var downloadErrorMessage: String? = null

    /**
     * The show on screen. handleIntent and getValidShow fill it, and onModelFetched replaces it
     * when PlaybackDataStore or SollavoDataStore report a different show.
     */
    private val _mShow = MutableLiveData<ShowModel?>()
    val mShow: LiveData<ShowModel?>
        get() = _mShow


    private val _reminderExistsLiveData = MutableLiveData<Boolean>()
    val reminderExists: LiveData<Boolean>
        get() = _reminderExistsLiveData

    /**
     * Pairs a clicked playlist post's show with whether the user may open it, as computed in
     * onItemClick.
     */
    private val _postClickLiveData = MutableLiveData<Pair<ShowModel?, Boolean>>()
    val postClick: LiveData<Pair<ShowModel?, Boolean>>
        get() = _postClickLiveData

    private val _podcastResultLiveData = MutableLiveData<String>()
    val podcastResult: LiveData<String>
        get() = _podcastResultLiveData

    private val _toastLiveData = MutableLiveData<String>()
    val toast: LiveData<String>
        get() = _toastLiveData

    /**
     * The screen sets this once the YouTube player is ready. onStop and a NOT_PLAYABLE error
     * release it and set it back to null, so every use checks for null.
     */
    var mYouTubePlayer: YouTubePlayer? = null

    /**
     * Comes from AS_HOME_KEY, defaulting to true. False marks a screen that was not opened as
     * home, even when the app config has a full player home page.
     */
    private var reallyUseFull: Boolean = true
    var isFullPlayerAsHome: Boolean = false
    /**
     * Makes checkShouldAutoPlay run its logic only once. onModelFetched clears it to allow one
     * more check after the current show changes.
     */
    private var didCheckAutoplay = false
    private var isAutoPlay: Boolean = false
    private var isEndless: Boolean = false
    /**
     * Holds the last state given to setMiniPlayer or setPlayerState. setMiniPlayer replays it onto
     * newly attached player views.
     */
    private var playbackState: PlaybackService.PlaybackState = PlaybackService.PlaybackState.INITIAL
    private var isLoggedIn: Boolean = false
    private var isSubscribedIn: Boolean = false
    /**
     * Date text of the post that matches the played show. It starts from the ADD_DATE_KEY extra,
     * and searchForData rebuilds it when the played show changes; it is empty when no post
     * matches.
     */
    var postTime: String? = null
    private val _playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()
    val playerType: LiveData<MiniPlayerView.PlayerType>
        get() = _playerTypeLiveData

    private var sharedName: String? = ""
    private var shouldStartPlay = false
    private var isFromDeepLink = false
    private var isContinuous = false
    /**
     * Null tells checkShouldAutoPlay this is a fresh start. A bundle, as written by saveInstance,
     * means the screen was restored.
     */
    var savedInstanceState: Bundle? = null
    /**
     * Passed to SollavoDataStore.getPosts to select the video list. The default is the literal
     * text "null", not a null reference.
     */
    var pageSourceValue: String = "null"

    /**
     * When a download completes and this is not null, it is written to preferences under the
     * action bar show's stream URL.
     */
    private var downloadedShowBmp: Bitmap? = null
    /**
     * Pairs the new rating with a message resource id, or with -1 when no message should be shown.
     */
    private val _likeStatusLiveData = MutableLiveData<Pair<Rating, Int>>()
    val likeStatus: LiveData<Pair<Rating, Int>>
        get() = _likeStatusLiveData

    var listener: ExpandedRepositoryListener? = null
    /**
     * These flags feed isActionAvailable. contactUsExists, downloadUrlExists and isVoiceDisabled
     * come from the show in getValidShow; speedExists and remindersExists come from setPlayerType.
     */
    private var contactUsExists: Boolean = false

    private var downloadUrlExists: Boolean = false
    private var isVideoPlayer: Boolean = false
    private var speedExists: Boolean = false
    private var remindersExists: Boolean = false
    private var isReminderAdded: Boolean = false
    private var isVoiceDisabled: Boolean = false
    /**
     * invokePlay reloads this from PreferenceSettings on each preroll check instead of keeping it
     * between calls.
     */
    private var mLastPrerollRequestTime: Long = 0
    /**
     * Resolved on first use. Kotlin's lazy caches the result, so a null returned then stays null
     * for the life of this object, and isPlaying then always reports false.
     */
    private val mPlaybackService: PlaybackService? by lazy { PlaybackService.getInstance() }
    private lateinit var likeDislikeManager: LikeDislikeManager
    var lastPlayedShow: ShowModel? = null
    private lateinit var actionBarListener: ActionBarListener

    /**
     * The screen implements this to carry out playback. play, onPlayNow and onPlayShow start
     * audio, the two onCreatePreroll methods show a preroll ad first, and openSCLink receives a
     * link to open instead of playing in the player.
     */
    interface ExpandedRepositoryListener {
        fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?)

        fun onPlayNow(prerollModel: PrerollModel?)
        fun onPlayShow()
        fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int)
        fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?)
        fun openSCLink(streamUrl: String?)
    }


    /**
     * Reads the length from the YouTube player for the video type and from the playback service
     * otherwise, using 0 when either is missing. Anything up to 1000 ms gives an empty string: 999
     * ms or an unknown duration shows nothing, while 61000 ms is formatted by DateHelper.
     */
    fun getDuration(): String {
        val mTime = if (_playerTypeLiveData.value != MiniPlayerView.PlayerType.VIDEOPLAYER) {
            mPlaybackService?.duration ?: 0
        } else {
            mYouTubePlayer?.durationMillis ?: 0
        }

        Logger.logD("ExpandedRepository: get duration of the playback: $mTime")
        return if (mTime > 1000) {
            DateHelper.formatMillisToString(mTime.toLong())
        } else {
            ""
        }
    }

    fun getPlayableLiveData(): LiveData<Boolean> {
        return isPlayable
    }

    /**
     * The entry point, to be called once before anything else. actionBarListener and
     * likeDislikeManager are created before handleIntent because getValidShow, reached from it,
     * hands the chosen show to both. isFullPlayerAsHome is first set from the page config and then
     * narrowed by the intent.
     */
    fun setup(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : setup")

        isFullPlayerAsHome = isFullPlayerHome()
        actionBarListener = ActionBarListener(_context)
        likeDislikeManager = LikeDislikeManager(this)
        handleIntent(intent, savedInstanceState)
    }

    /**
     * Copies every launch extra into fields and LiveData, then settles the show with getValidShow.
     * Missing extras fall back to defaults: playable and as-home default to true, and the rest to
     * false or null.
     */
    private fun handleIntent(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Handle Intent")

        this.intent = intent
        this._mShow.value = intent.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)
        this.videoUrl = intent.getStringExtra(URL_KEY) ?: ""

        // Any non-empty URL marks this as a video screen, and setPlayerType then chooses
        // VIDEOPLAYER ahead of any show.
        this.isVideoPlayer = !TextUtils.isEmpty(videoUrl)

        this.reallyUseFull =
            intent.getBooleanExtra(ExpandedPlayerActivity.AS_HOME_KEY, true)
        // The screen is the full player home only when the config has such a page and the intent
        // did not set AS_HOME_KEY to false.
        this.isFullPlayerAsHome = isFullPlayerAsHome && reallyUseFull
        this._isPlayable.value = intent.getBooleanExtra(ExpandedPlayerActivity.ISPLAYABLE, true)
        this.isContinuous = intent.getBooleanExtra("continuousPlay", false)

        this._shouldFinish.value =
            intent.getBooleanExtra(ExpandedPlayerActivity.CLOSE_OPENED_KEY, false)
        this.isEndless = intent.getBooleanExtra(ExpandedPlayerActivity.ENDLESS_KEY, false)
        this.isFromDeepLink = intent.getBooleanExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, false)
        this.sharedName = intent.getStringExtra(ExpandedPlayerActivity.SHAREDNAME_KEY)
        // Only the shared name "hero" turns autoplay off for this launch; null or any other name
        // leaves shouldStartPlay true.
        this.shouldStartPlay = this.sharedName == null || sharedName != "hero"
        this.isAutoPlay = intent.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false)
        this.isLoggedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", false)
        this.isSubscribedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", false)
        this.postTime = intent.getStringExtra(ExpandedPlayerActivity.ADD_DATE_KEY)
        this.getValidShow(this._mShow.value)
        this.savedInstanceState = savedInstanceState
    }

    /**
     * Picks the show in this order: the one passed in, then the show PlaybackDataStore is playing,
     * then lastPlayedShow in on-demand mode or SollavoDataStore's current show otherwise. The
     * result may still be null. It then derives the download, contact and voice flags from that
     * show and hands it to the action bar and the like manager.
     */
    private fun getValidShow(mSelectedShow: ShowModel?) {
        Logger.logD("ExpandedRepository : Try to get valid show to play")
        if (mSelectedShow == null) {
            Logger.logD("ExpandedRepository: Show is null, try to get the played show")

            _mShow.value = PlaybackDataStore.getInstance().playedShow

            Logger.logD("ExpandedRepository: Show exists ${(this._mShow.value != null)}")

            if (this._mShow.value == null) {
                if (this.isOnDemandOnly) {
                    // In on-demand mode, lastPlayedShow must be set before setup; the !! throws
                    // otherwise.
                    this._mShow.value = this.lastPlayedShow!!
                } else {
                    this._mShow.value = SollavoDataStore.getInstance().currentShow
                    Logger.logD("ExpandedRepository: Show still null, try to get the current show. Show exists ${(this._mShow.value != null)}")
                }
            }

        } else {
            Logger.logD("ExpandedRepository: Show is not null: $_mShow.value")
        }

        this.downloadUrlExists = _mShow.value != null && !TextUtils.isEmpty(_mShow.value?.downloadURL)
        this.contactUsExists = _mShow.value != null && _mShow.value?.getInTouch != null
        // Voice is off when the features disable it, when the player type is already VIDEOPLAYER,
        // or when there is no connection; a null feature set alone leaves it on. The player type
        // is read as it stands now, because setPlayerType runs later from setMiniPlayer.
        this.isVoiceDisabled = (this.clientFeatureModel != null
                && !this.clientFeatureModel.isVoiceEnabled
                || this._playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER
                || !ConnectionListener.getInstance().checkConnection())

        this.actionBarListener.setShow(_mShow.value)

        // The like manager's model is updated only for a non-null show.
        this.mShow.value?.let { likeDislikeManager.setFavModel(it) }
    }

    /**
     * Asks the download manager for the show's status, and for its progress only while it is
     * downloading, then passes both to setDownloadState. Does nothing when the features disable
     * downloads (checked with isSinglePodcastList false).
     */
    private fun refreshDownloadState() {
        Logger.logD("ExpandedRepository: Refresh download state")

        if (!this.isDownloadAvailable(false)) {
            return
        }

        val status = this.downloadManager.getStatus(_mShow.value)
        var progress = 0.0f
        if (status == ShowsDownloadManager.STATUS_DOWNLOADING) {
            progress = this.downloadManager.getProgress(_mShow.value)
        }
        this.setDownloadState(status, progress, null)

    }

    /**
     * Handles a broadcast from the download manager. An intent without an ID (read as
     * Long.MIN_VALUE) applies to the current show, while one whose ID belongs to another show is
     * ignored. A missing status defaults to 0 and a missing progress to 0.0.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        Logger.logD("ExpandedRepository: Handle download state changed")
        val id = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE)
        if (id != Long.MIN_VALUE) {
            if (id != this.downloadManager.identifier(_mShow.value)) {
                return
            }
        }
        val status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, 0)
        val progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0.0f)
        val message = intent.getStringExtra("MESSAGE_KEY")
        this.setDownloadState(status, progress, message)
    }

    /**
     * Ignored when downloads are disabled. Otherwise it records the error text and, for a finished
     * download, stores the show bitmap under the action bar show's stream URL, which requires that
     * show to be set. The last line publishes every accepted state to observers.
     */
    private fun setDownloadState(state: Int, progress: Float, errorMessage: String?) {
        if (!this.isDownloadAvailable(false)) {
            return
        }

        Logger.logD("ExpandedRepository : set Download state")

        this.downloadErrorMessage = errorMessage
        // 0 - unknown, 1 - downloading, 2 - downloaded, 3 - failure
        when (state) {
            ShowsDownloadManager.STATUS_DOWNLOADED -> {
                Logger.logD("ExpandedRepository : DOWNLOADED")
                if (this.downloadedShowBmp != null) {
                    PreferenceSettings.getInstance().writeShowBitmap(actionBarListener.getShow()!!.streamUrl, downloadedShowBmp)
                }
            }
            ShowsDownloadManager.STATUS_FAILURE -> {
                Logger.logD("ExpandedRepository : FAILURE")
                this._previousDownloadState.value = ShowsDownloadManager.STATUS_UNKNOWN
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_UNKNOWN -> {
                Logger.logD("ExpandedRepository : UNKNOWN")
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_DOWNLOADING -> {
                // Progress is a fraction rounded to the nearest percent: 0.456 gives 46, 0.004
                // gives 0 and 0.996 gives 100.
                this.percentProgress = (100 * progress).roundToInt()
                Logger.logD("ExpandedRepository : DOWNLOADING")
            }
        }

        this._previousDownloadState.value = state

    }

    /**
     * Response handler for the preroll request that invokePlay sends. An audio preroll starts at
     * once through onPlayNow, and also gets a click-through screen when both the image and click
     * URL exist. An iframe preroll opens a dialog if its duration is positive, and otherwise plays
     * with no preroll. A response with neither, an exception, or a failed request plays the show
     * directly.
     */
    private fun getOnPlayHandler() = object : ModelRequest.ResponseHandler {
        override fun onFailure(request: ModelRequest, error: Throwable, content: String) {
            Log.d("Preroll", "Failure getting the the preroll ad")
            listener?.onPlayShow()
        }

        override fun onSuccess(request: ModelRequest, model: Model) {
            // The response must be a PrerollModel; the cast throws for any other model.
            val prerollModel = model as PrerollModel
            val audioURL = prerollModel.audioUrl
            val iFrameURL = prerollModel.iFrameUrl
            if (!TextUtils.isEmpty(audioURL)) {
                listener?.onPlayNow(prerollModel)
                val duration = prerollModel.duration
                Log.d("Preroll", "Preroll success response. Duration is $duration seconds")
                val image = prerollModel.imageUrl
                val clickUrl = prerollModel.clickUrl
                if (image != null && clickUrl != null) {
                    listener?.onCreatePrerollIntent(image, clickUrl, duration)
                }
            } else if (!TextUtils.isEmpty(iFrameURL)) {
                try {
                    val duration = prerollModel.duration
                    if (duration > 0) {
                        listener?.onCreatePrerollDialog(duration, iFrameURL)
                    } else {
                        listener?.onPlayNow(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onPlayShow()
                }
            } else {
                listener?.onPlayShow()
            }
        }
    }

    /**
     * Hands the show to the listener. Every call in this class passes a null prerollModel.
     */
    protected fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?) {
        Logger.logD("ExpandedRepository: Play called")
        listener?.play(show, isFromDeepLink, prerollModel)
    }

    /**
     * Returns the resume position. In on-demand mode it reads the last played podcast's position;
     * otherwise it looks up the played show's saved position by stream URL, skipping shows that
     * are both live and endless. 0 means there is nothing to resume.
     */
    private fun getStoredPosition(): Int {
        var position = 0
        Logger.logD("ExpandedRepository : get last stored position")

        if (this.isOnDemandOnly) {
            val podcast = PreferenceSettings.getInstance().lastPlayedShow
            if (podcast != null) {
                position = podcast.playedPosition.toInt()
            }

        } else {
            val show = PlaybackDataStore.getInstance().playedShow

            if (show != null && !(show.isLive && show.isEndless)) {
                position = PreferenceSettings.getInstance().getShowPosition(show.streamUrl)

            }
        }
        return position
    }

    /**
     * Runs its logic once per didCheckAutoplay. On a fresh start it plays the selected show when
     * autoplay was requested and the launch was not "hero"; otherwise it sets reload false when a
     * saved position exists. After a restore it prepares the show again if the saved post URL
     * matches it, and otherwise falls back to the live player type.
     */
    fun checkShouldAutoPlay() {
        var url = ""
        var lastShow: String?
        if (!didCheckAutoplay) {
            Logger.logD("ExpandedRepository : Check should auto play")
            didCheckAutoplay = true
            if (savedInstanceState == null) {
                if (isAutoPlay && shouldStartPlay) {
                    PlaybackService.setShouldReload(true)
                    Logger.logD("ExpandedRepository: should start autoplay selected show")
                    this.invokePlay()
                } else {
                    if (getStoredPosition() > 0) {
                        PlaybackService.setShouldReload(false)
                    }
                }
            } else {
                Log.d("ExpandedRepository", "Data in savedInstanceStat exists")

                // PLAYED_POST_SHOW exists only if saveInstance ran while the type was POSTPLAYER.
                // A missing key gives the empty default and leads to the else branch.
                lastShow =
                    savedInstanceState?.getString(ExpandedPlayerActivity.PLAYED_POST_SHOW, "")
                if (this._mShow.value != null) {
                    if (!TextUtils.isEmpty(_mShow.value?.streamUrl)) {
                        url = _mShow.value?.streamUrl!!
                    }
                }
                // Both URLs must be non-empty and equal. A saved URL alongside an empty current
                // stream URL counts as no match.
                if (!TextUtils.isEmpty(lastShow) && !TextUtils.isEmpty(url) && TextUtils.equals(
                        lastShow,
                        url
                    )
                ) {
                    PlaybackDataStore.getInstance().playedShow = this._mShow.value

                    PlaybackServiceHelper.prepare(_context, _mShow.value)
                    Logger.logD("ExpandedRepository: Prepare show to play after restore")

                } else {


                    Logger.logD("ExpandedSETUP: PlayerRepository. check for autoplay. Set player to LIVE")
                    this._playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Already did check for autoplay")
        }
    }

    /**
     * Chooses how to start the selected show. If that show is already the played one and is
     * playing, it only sets reload and returns. A null show counts as ONGOING. A show that is
     * endless and not in the past plays live only when ongoing, so a future endless show starts
     * nothing. Otherwise, when the features require waiting for a preroll, a preroll is requested
     * at most once per AdsManager interval. In every remaining case the show plays through
     * playWithSoundCloudCheck.
     */
    private fun invokePlay() {
        Logger.logD("ExpandedRepository : Check is should auto play")

        if (_mShow.value != null && _mShow.value == PlaybackDataStore.getInstance().playedShow
            && PlaybackServiceHelper.isPlaying()
        ) {
            PlaybackService.setShouldReload(true)
            Log.d(TAG, "Current played show is the same as selected. Exit from auto play.")
            return
        }

        val userFeatures = SollavoDataStore.getInstance().clientFeatures
        val state: DateHelper.Tense? = if (_mShow.value != null) {
            _mShow.value?.tense
        } else {
            DateHelper.Tense.ONGOING
        }

        if (state != DateHelper.Tense.PAST && isEndless) {
            if (state == DateHelper.Tense.ONGOING) {
                Log.d(TAG, "play live")
                PlaybackServiceHelper.playLive(_context)
            }
        } else if (userFeatures != null && userFeatures.shouldWaitForPreRoll()) {
            val currentTime: Long = System.currentTimeMillis()
            val timeInterval: Long = AdsManager.getAdTimeInterval()
            val request: ModelRequest = OnPlayRequest()

            // No service counts as paused, which skips the preroll request and plays directly.
            val isPaused =
                if (mPlaybackService == null) true else mPlaybackService!!.isPaused
            val preferenceUtils = PreferenceSettings.getInstance()
            mLastPrerollRequestTime = preferenceUtils.previousPrerollTime

            // For example, with a 600000 ms interval and the last preroll 300000 ms ago, too
            // little time has passed and the show plays without a preroll; at 700000 ms the
            // request is prepared instead.
            if (currentTime - mLastPrerollRequestTime > timeInterval && !isPaused) {
                request.setHandler(getOnPlayHandler())

                if (isPlaying()) {
                    mPlaybackService?.saveLatestPlayedStation()
                }
                // The played show and the preroll time are stored before the response arrives, so
                // a repeat within the interval takes the direct path even while this request is
                // pending.
                PlaybackDataStore.getInstance().playedShow = _mShow.value

                PreferenceSettings.getInstance().previousPrerollTime = currentTime
            } else {
                // The show's tense must be non-null here; the !! throws for a show without one.
                playWithSoundCloudCheck(state!!)
            }

            request.send()
        } else {
            playWithSoundCloudCheck(state!!)
        }
    }

    /**
     * With SoundCloud-in-webview on, a past show that has a lawStreamUrl is marked as played and
     * handed to openSCLink, while every other show goes to play. SollavoDataStore's clientFeatures
     * must be non-null when this runs.
     */
    private fun playWithSoundCloudCheck(state: DateHelper.Tense) {
        Logger.logD("ExpandedRepository : try to play with SC check")

        val scInWebView = SollavoDataStore.getInstance().clientFeatures!!.isSCInWebView

        val shouldUseCrawler: Boolean = checkForChecker()

        if (scInWebView) {
            if (state == DateHelper.Tense.PAST
                && !TextUtils.isEmpty(_mShow.value?.lawStreamUrl)
            ) {
                PlaybackDataStore.getInstance().playedShow = _mShow.value
                listener?.openSCLink(_mShow.value?.lawStreamUrl)
            } else {
                play(_mShow.value, isFromDeepLink, null)
            }
        } else if (shouldUseCrawler) {
            LinkChecker(_mShow.value?.streamUrl, object : LinkChecker.ResponseListener {
                override fun invalid() {
                    listener?.openSCLink(_mShow.value?.lawStreamUrl)
                }

                override fun valid() {
                    play(_mShow.value, isFromDeepLink, null)
                }
            }).execute()
        } else {
            play(_mShow.value, isFromDeepLink, null)
        }
    }

    /**
     * Uses the description when it exists, otherwise the summary. A description made only of
     * spaces trims to an empty string, which is not null, so the summary is never tried and the
     * result is false.
     */
    fun shouldAttachDescription(): Boolean {
        val show = _mShow.value
        val description = show?.description?.trim()?.toString()
            ?: show?.summary?.trim()?.toString()
        val attach: Boolean = !TextUtils.isEmpty(description ?: "")

        Logger.logD("ExpandedRepository: Should Attach description to player: $attach")
        return attach
    }

    /**
     * Returns false when there is no feature model.
     */
    fun bottomSheetAvailable(): Boolean {
        val isAvailable = clientFeatureModel?.isPlayerItemsAvailable ?: false
        Logger.logD("ExpandedRepository: Check if bottom sheet playlist available: $isAvailable")

        return isAvailable
    }

    /**
     * For a screen that is not playable, both views are set up as a scheduled show; a playable
     * screen leaves them untouched. handleIntent must already have set _isPlayable.
     */
    private fun setupMiniPlayer() {
        Logger.logD("ExpandedRepository : setup MiniPlayer")

        if (!_isPlayable.value!!) {
            this.player.setupScheduledShow(false)
            this.topPlayer.setupScheduledShow(false)
        }
    }

    /**
     * Attaches the player views, and may be called more than once. The order matters: the playback
     * state is stored first, then player and topPlayer are assigned before setPlayerType calls
     * methods on both, and the stored state is replayed onto the new views at the end.
     */
    fun setMiniPlayer(
        miniPlayer: MiniPlayerView,
        topPlayer: MiniPlayerView,
        playbackState: PlaybackService.PlaybackState
    ) {
        Logger.logD("ExpandedRepository : set MiniPlayer along with topPlayer in bottom sheet")
        this.storeLastPlayerState(playbackState)
        // The pager creates its player once the screen shows, after onStart, so the volume
        // monitoring moves to the new player here.
        if (::player.isInitialized) {
            this.player.volumeMonitoring(false)
        }
        this.player = miniPlayer
        this.player.volumeMonitoring(true)
        this.topPlayer = topPlayer

        setPlayerType()
        setupMiniPlayer()
        Logger.logD("ExpandedRepository: Setup expanded player. Configure miniPlayer. Set is continuous: $isContinuous")
        // full player

        this.player.setContinuousPlay(this.isContinuous)
        this.player.setSeekControlsVisibility()
        this.player.setPlaybackState(this.playbackState)

        // top player
        this.topPlayer.setContinuousPlay(this.isContinuous)
        this.topPlayer.setSeekControlsVisibility()
        this.topPlayer.setPlaybackState(this.playbackState)

    }

    /**
     * Only a post player saves its stream URL. After a restore, checkShouldAutoPlay compares it to
     * decide between preparing the show again and switching to the live type.
     */
    fun saveInstance(): Bundle {
        val bundle = Bundle()
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER && _mShow.value != null) {
            bundle.putString(ExpandedPlayerActivity.PLAYED_POST_SHOW, _mShow.value?.streamUrl)
        }
        return bundle
    }

    /**
     * Creates a new fragment for the current videoUrl on every call.
     */
    fun getYoutubePlayer(): PlayerYouTubeFrag {
        return PlayerYouTubeFrag.newInstance(this.videoUrl)
    }

    /**
     * Pairs the video URL with the title extra, which may be null.
     */
    fun getVideoUrl(): Pair<String, String?> {
        return Pair(videoUrl, intent.getStringExtra(TITLE_KEY))
    }

    /**
     * Builds the playlist adapter for the current player type, with this object as its listener;
     * the result may be null.
     */
    fun setupPlaylist(): GenericListAdapter? {
        Logger.logD("ExpandedRepository : setup playlist")

        return FullPlayerUtils.getInstance().setupList(_context, this, _playerTypeLiveData.value)
    }

    @SuppressLint("UseSparseArrays")
    fun setupVideoPlayer(): Map<Int, Any> {
        Logger.logD("ExpandedRepository : setup video player")

        SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)

        val canRotate = intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)
        val title = intent.getStringExtra(TITLE_KEY)
        val summary = intent.getStringExtra(SUMMARY_KEY)

        this.player.setPlayed(title, summary)
        this.topPlayer.setPlayed(title, summary)

        Logger.logD("ExpandedRepository: Set player params: title = $title and subtitle = summary")

        return hashMapOf<Int, Any>(
            0 to canRotate,
            1 to title.orEmpty(),
            2 to summary.orEmpty()
        )
    }

    /**
     * Call this after mYouTubePlayer is set. The context becomes the playback and state listener
     * only if it implements those interfaces, and both views are joined to the player. With
     * restore true nothing is loaded, so the player's current state is kept; otherwise videoUrl is
     * loaded, after an empty one is replaced by a fixed default URL.
     */
    fun configureYouTubePlayer(restore: Boolean) {
        Logger.logD("ExpandedRepository : setup YouTube player")

        mYouTubePlayer?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)

        if (_context is YouTubePlayer.PlaybackEventListener) {
            mYouTubePlayer?.setPlaybackEventListener(_context)
        }
        if (_context is YouTubePlayer.PlayerStateChangeListener) {
            mYouTubePlayer?.setPlayerStateChangeListener(_context)
        }
        player.joinToYouTube(mYouTubePlayer)
        topPlayer.joinToYouTube(mYouTubePlayer)
        if (videoUrl.isEmpty())
            videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        if (!restore) {
            loadYoutubeUrl(videoUrl)
        }
    }

    /**
     * Registers for played-show changes, the download manager and reminder schedule callbacks,
     * rebuilds the menu and turns volume monitoring back on; onStop undoes each registration. It
     * returns false for the full player home, after flagging the tab load as successful, and
     * otherwise whether the features allow player items (false with no features).
     */
    fun onStart(): Boolean {
        Logger.logD("ExpandedRepository : onStart()")

        PlaybackDataStore.getInstance()
            .registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)
        try {
            Logger.logD("ExpandedRepository : try to register download manager")
            // If registration throws, or downloadManager was never assigned, the error is printed
            // and startup continues.
            this.downloadManager.register()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        RemindersManager.getInstance().setOnScheduleReadyListener(this)
        this.prepareMenu()

        if (::player.isInitialized) {
            this.player.volumeMonitoring(true)
        }

        return if (isFullPlayerAsHome) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true)
            false
        } else clientFeatureModel?.isPlayerItemsAvailable ?: false
    }

    /**
     * Undoes onStart and releases what this screen holds. A non-playable screen whose played show
     * has no stream URL makes PlaybackDataStore go back to its previous show. Before the download
     * manager is released, the current show's download is removed unless it has finished.
     */
    fun onStop() {
        Logger.logD("ExpandedRepository : onStop()")
        FullPlayerUtils.getInstance().setListener(null)
        RemindersManager.getInstance().setOnScheduleReadyListener(null)
        PlaybackDataStore.getInstance().unregisterListener(
            this,
            PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION
        )

        if (::player.isInitialized) {
            this.player.volumeMonitoring(false)
        }

        if (!this._isPlayable.value!!
            && PlaybackDataStore.getInstance().playedShow != null
            && TextUtils.isEmpty(PlaybackDataStore.getInstance().playedShow?.streamUrl)
        ) {
            PlaybackDataStore.getInstance().returnPreviousShow()
        }


        try {
            mYouTubePlayer?.let {
                Logger.logD("ExpandedRepository : release YouTube player")
                mYouTubePlayer?.release()
                mYouTubePlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The schedule listener is dropped only for a live player with a reminders page, the same
        // condition under which setPlayerType loaded the schedule.
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER && this.isRemindersPageExists()) {
            RemindersManager.getInstance().unregisterScheduleListener()
            Logger.logD("ExpandedRepository : unregister schedule listener")
        }

        try {
            Logger.logD("ExpandedRepository : Release download manager")

            if (_mShow.value != null) {
                if (this.downloadManager.getStatus(_mShow.value!!) != ShowsDownloadManager.STATUS_DOWNLOADED) {
                    this.downloadManager.remove(_mShow.value!!)
                }
            }

            this.downloadManager.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onBackwardTapped30() {
        Logger.logD("ExpandedRepository: On backward 30 tapped")
        calculateSeekPosition(-30)
    }

    /**
     * Moves the YouTube position by the given number of seconds and clamps it to the video. At
     * 20000 ms, -30 gives -10000, which seeks to 0; at 50000 ms of 60000, +30 gives 80000, which
     * seeks to 60000. Player errors are caught and printed.
     */
    private fun calculateSeekPosition(second: Int) {
        try {
            mYouTubePlayer?.let {
                var time: Int = it.currentTimeMillis + (second * 1000)

                time = if (time < 0) {
                    0
                } else if (time > mYouTubePlayer?.durationMillis!!) {
                    mYouTubePlayer?.durationMillis!!
                } else time

                mYouTubePlayer?.seekToMillis(time)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onForwardTapped30() {
        Logger.logD("ExpandedRepository: on forward 30 tapped")

        calculateSeekPosition(30)
    }

    /**
     * Only NOT_PLAYABLE is handled: the player is released and both views are detached from it, so
     * later video calls find null and do nothing. Other reasons are ignored.
     */
    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        Logger.logD("ExpandedRepository: YouTube player on Error")

        when (errorReason) {
            YouTubePlayer.ErrorReason.NOT_PLAYABLE -> {
                mYouTubePlayer?.release()
                mYouTubePlayer = null
                this.player.joinToYouTube(null)
                this.topPlayer.joinToYouTube(null)
                Log.d(TAG, "YouTube video play Error. Video not playable. Try to open video in Web")
            }
            else -> {
            }
        }
    }


    /**
     * A pending true is set again so observers receive it once more. Otherwise the screen should
     * close only when there is no show, the type is not video and it is not the full player home.
     */
    fun onResume() {
        Logger.logD("ExpandedRepository : onResume()")
        if (this._shouldFinish.value != null && this._shouldFinish.value == true) {
            this._shouldFinish.value = true
        } else {
            val haveData = this._mShow.value != null || _playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER || isFullPlayerAsHome

            this._shouldFinish.value = !haveData
        }
    }

    /**
     * The PopupMenu exists only to provide an inflated Menu. Its anchor is a new View that is
     * never attached, and the popup is never shown. Each onStart replaces actionsMenu.
     */
    private fun prepareMenu() {
        Logger.logD("ExpandedRepository: Prepare bottom sheet menu")
        val popup = PopupMenu(_context, View(_context))
        actionsMenu = popup.menu
        popup.menuInflater.inflate(R.menu.player_sheet_menu, actionsMenu)
    }


    /**
     * Builds the voice dialog hint from string pieces that match the command sets in
     * isCommandAvailable. A screen that is not home, with a played show that is not live and
     * endless, gets the show tip, stop or resume depending on whether it is playing, and close
     * page. The full player home gets live, stop and open page. Every other case gets live, stop
     * and close page.
     */
    fun getTip(): String {
        Logger.logD("ExpandedRepository: Get tip for voice recognition dialog")

        val isPlaying = this.isPlaying()
        var tip = ""

        if (!isFullPlayerAsHome && !(PlaybackDataStore.getInstance().playedShow == null
                    || PlaybackDataStore.getInstance().playedShow?.isEndless!!
                    && PlaybackDataStore.getInstance().playedShow?.isLive!!)
        ) {
            tip =
                (LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show))
            if (isPlaying) {
                tip = (tip
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop))
            } else {
                tip = (tip
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume))
            }
            tip = (tip
                    + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))

        } else if (isFullPlayerAsHome) {
            tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page)


        } else {
            tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page)

        }
        return tip

    }

    /**
     * Requires a show, because the analytics call dereferences its name first. Returns the
     * scheduler's result and leaves isReminderAdded unchanged; reminderAdded sets that flag.
     */
    fun addReminder(): Boolean {
        val currentShow = _mShow.value
        Logger.logD("ExpandedRepository: Add reminder for show: $currentShow")

        AnalyticsHelper.reminderStateAction(currentShow!!.name, true)

        return RemindersManager.getInstance().scheduleReminder(_mShow.value, false)
    }

    /**
     * On the home screen, LIVE, STOP and OPEN_PAGE are allowed. With no played show, or a live and
     * endless one, LIVE, STOP and CLOSE_PAGE are allowed. Otherwise NEXT, PREVIOUS and CLOSE_PAGE
     * are allowed, plus STOP while playing or RESUME while not. A null command is in no set, so it
     * gives false.
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        Logger.logD("ExpandedRepository: check if command $command available")

        if (isFullPlayerAsHome) {
            return EnumSet.of(
                SpeechToTextUtil.Command.LIVE,
                SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.OPEN_PAGE
            )
                .contains(
                    command
                )
        } else {
            if (PlaybackDataStore.getInstance().playedShow == null
                || PlaybackDataStore.getInstance().playedShow?.isEndless!!
                && PlaybackDataStore.getInstance().playedShow?.isLive!!
            ) {
                return EnumSet.of(
                    SpeechToTextUtil.Command.LIVE,
                    SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.CLOSE_PAGE
                )
                    .contains(
                        command
                    )
            }
        }

        return if (isPlaying()) {
            EnumSet.of(
                SpeechToTextUtil.Command.NEXT,
                SpeechToTextUtil.Command.PREVIOUS,
                SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.CLOSE_PAGE
            ).contains(command)
        } else {
            EnumSet.of(
                SpeechToTextUtil.Command.NEXT,
                SpeechToTextUtil.Command.PREVIOUS,
                SpeechToTextUtil.Command.RESUME,
                SpeechToTextUtil.Command.CLOSE_PAGE
            ).contains(command)
        }
    }

    /**
     * Always stores the state so setMiniPlayer can replay it later. Once the views exist, the top
     * view always gets the state and the main view only when setToMiniPlayer is true.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState, setToMiniPlayer: Boolean) {
        this.storeLastPlayerState(state)
        if (::player.isInitialized) {
            if (setToMiniPlayer) {
                this.player.setPlaybackState(state)
            }

            this.topPlayer.setPlaybackState(state)

        }

    }

    private fun storeLastPlayerState(playbackState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository: Store last playback state: $playbackState")
        this.playbackState = playbackState
    }

    /**
     * Clears postTime, then scans the cached posts for those whose show has the same stream URL.
     * The last match with a calendar sets the time text, so with no match postTime stays empty.
     */
    private fun searchForData(show: ShowModel) {
        this.postTime = ""
        val posts = FullPlayerUtils.getInstance().getPosts()
        if (posts != null) {
            for (post in posts) {
                if (post.getShow() != null && TextUtils.equals(
                        post.getShow()!!.streamUrl,
                        show.streamUrl
                    )
                ) {
                    val calendar = post.getCalendar()
                    if (calendar != null)
                        this.postTime = DateHelper.getPlayerTime(calendar)
                }
            }
        }
    }

    /**
     * Decides the type in this order: a video URL gives VIDEOPLAYER; a show that is live and
     * endless, or whose stream URL equals the current show's, gives LIVEPLAYER; any other show
     * gives POSTPLAYER; no show gives LIVEPLAYER. It then sets the speed and reminder flags,
     * refreshes the download state for a past post show or loads the reminder schedule for a live
     * one, and finally pushes the type to both views.
     */
    private fun setPlayerType() {
        Logger.logD("ExpandedRepository : set correct player type")

        if (isVideoPlayer) {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.VIDEOPLAYER
            speedExists = false
            remindersExists = false
        } else if (_mShow.value != null) {
            val currentShow = SollavoDataStore.getInstance().currentShow
            val isCurrent = currentShow != null
                    && TextUtils.equals(_mShow.value?.streamUrl, currentShow.streamUrl)

            val isLive = (_mShow.value!!.isEndless && _mShow.value!!.isLive) || (isCurrent
                    || _mShow.value == null && this.isFullPlayerAsHome)

            if (isLive) {
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
                speedExists = false
                remindersExists = this.isRemindersPageExists()
            } else {
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.POSTPLAYER
                speedExists = true
                remindersExists = false
            }
        } else {
            // With no show, the speed and reminder flags keep their earlier values.
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
        }

        Logger.logD("ExpandedRepository: Current player type is ${_playerTypeLiveData.value}")

        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER) {
            val hasDownload =
                this.isDownloadAvailable(false) && (_mShow.value != null && _mShow.value?.tense == DateHelper.Tense.PAST)
            if (hasDownload) {
                this.refreshDownloadState()
            }
        } else if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
            if (this.isRemindersPageExists()) {
                Logger.logD("ExpandedRepository : load scheduled")
                RemindersManager.getInstance().loadSchedule()
            }
        }

        player.setPlayerType(_playerTypeLiveData.value)
        topPlayer.setPlayerType(_playerTypeLiveData.value)
    }

    /**
     * True only when a SCHEDULE tab page exists and the page list contains a REMINDERS page. The
     * first SCHEDULE tab decides: if the pages have no REMINDERS entry, false is returned without
     * checking later tabs.
     */
    private fun isRemindersPageExists(): Boolean {
        Logger.logD("ExpandedRepository : Check if reminder page exists")

        if (clientFeatureModel != null && clientFeatureModel.pagesModel != null) {
            val pageModelList = clientFeatureModel.pagesModel

            pageModelList?.tabPages?.forEach { pageModel ->
                if (pageModel.type == PageModel.Type.SCHEDULE) {
                    pageModelList.pages?.forEach { pageModel ->
                        if (pageModel.type == PageModel.Type.REMINDERS) {
                            return true
                        }
                    }
                    return false
                }
            }
        }

        return false
    }

    fun shouldFinishActivity(): LiveData<Boolean> {
        return shouldFinish
    }

    /**
     * Casts the context to AppCompatActivity, so it throws when the repository was built with any
     * other context. The push IDs are null when there is no feature model.
     */
    fun checkGCM() {
        val activity = _context as AppCompatActivity
        val utils = GcmRegisterUtils(activity)
        utils.checkGcm(
            this.clientFeatureModel?.pushRegId,
            this.clientFeatureModel?.pushSenderId
        )

    }

    fun reminderAdded() {
        this.isReminderAdded = true
    }

    override fun onScheduleLoaded() {
        // isReminderAdded is written on the main thread, as the reminder actions write it and the
        // menu build reads it.
        GlobalScope.launch(Dispatchers.Main) {
            Logger.logD("ExpandedRepository: On scheduled list loaded ")

            // The new flag only affects the reminder icon the next time onMoreActionClick builds
            // the menu.
            isReminderAdded = RemindersManager.getInstance().hasReminder(_mShow.value)
        }
    }

    /**
     * Asks the manager on every call instead of reading isReminderAdded, so the answer follows the
     * latest loaded schedule.
     */
    fun onReminderActionClick(): Boolean {
        return RemindersManager.getInstance().hasReminder(mShow.value)
    }

    /**
     * Reports the failure to observers as a connection error toast.
     */
    override fun onScheduleLoadFailed() {

        Logger.logD("ExpandedRepository: On scheduled loading failed")
        _toastLiveData.value = LocaleUtils.getInstance()
            .getString(R.string.connection_error_message)

    }

    /**
     * When videoUrl has no list=, it loads the single video ID that follows the last v= in url;
     * otherwise it loads the playlist ID that follows the last list=. For example, a URL ending in
     * v=xyz loads xyz, and one ending in list=xyz loads that playlist. The check reads videoUrl
     * while the ID is cut from url, so callers pass videoUrl itself.
     */
    private fun loadYoutubeUrl(url: String?) {
        Logger.logD("ExpandedRepository : Load YouTube video")

        if (TextUtils.isEmpty(url)) {
            videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        }
        if (this.videoUrl.lastIndexOf("list=") == -1) {
            var video: String? = null
            if (url != null) {
                video = url.substring(url.lastIndexOf("v=") + 2)
            }
            mYouTubePlayer?.loadVideo(video)
        } else {
            var list: String? = null
            if (url != null) {
                list = url.substring(url.lastIndexOf("list=") + 5)
            }
            mYouTubePlayer?.loadPlaylist(list)
        }

    }

    /**
     * Returns the model the page should show and makes it the action bar and like target. With no
     * show it returns null. A non-live update, a screen that is not playable, or a post player
     * keeps the show. A live update uses the song when one is given, and otherwise the show when a
     * show was passed; with neither, the top view is told and null is returned.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean): Model? {
        Logger.logD("ExpandedRepository : refresh page called")

        return if (_mShow.value == null) {
            null
        } else if (!isLive
            || !_isPlayable.value!!
            || _playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER
        ) {
            actionBarListener.setShow(_mShow.value)
            mShow.value?.let { likeDislikeManager.setFavModel(it) }

            Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")

            _mShow.value

        } else {
            if (song != null) {
                actionBarListener.setSong(song)
                likeDislikeManager.setFavModel(song)
                Logger.logD("ExpandedRepository : set song model for like manager and actionBar")

                song
            } else {
                if (show != null) {
                    actionBarListener.setShow(_mShow.value)
                    mShow.value?.let { likeDislikeManager.setFavModel(it) }
                    Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")

                    _mShow.value
                } else {
                    this.topPlayer.setPlayed(show, song, isLive)
                    null
                }
            }
        }
    }

    /**
     * Stops playback first, then removes the file and publishes the manager's new status with zero
     * progress and an empty message.
     */
    private fun onRemoveDownloadTapped() {
        Logger.logD("ExpandedRepository : on remove downloaded pressed")


        if (this.isPlaying()) {
            PlaybackServiceHelper.stop(this._context, false)
        }
        this.downloadManager.remove(_mShow.value)
        this.setDownloadState(
            this.downloadManager.getStatus(_mShow.value),
            0.0f,
            ""
        )

    }

    fun isFullSollavoRadio(): Boolean {
        return AppConfigDataStore.getInstance().isFullSollavoRadioApp
    }

    /**
     * The show counts as live when it is both live and endless; otherwise PlaybackDataStore
     * decides from the played show.
     */
    private fun isLiveShow(): Boolean {
        var isLive = _mShow.value?.isLive == true && _mShow.value?.isEndless == true

        if (!isLive) {
            isLive = PlaybackDataStore.getInstance().isPlayedShowLive
        }
        Logger.logD("ExpandedRepository: check if show Live: $isLive")

        return isLive
    }

    /**
     * Requires clientFeatureModel, which is dereferenced with !!.
     */
    private fun isDownloadAvailable(isSinglePodcastList: Boolean): Boolean {
        return this.clientFeatureModel!!.isDownloadsEnabled(isSinglePodcastList)
    }

    /**
     * Relays the message to podcastResult observers.
     */
    override fun setPodcastsResult(message: String?) {
        _podcastResultLiveData.value = message
    }

    private fun checkForChecker(): Boolean {
        return false
    }

    fun getWebViewRedirectString(): String {
        return LocaleUtils.getInstance().getString(R.string.redirect_to_webview)
    }

    /**
     * Relays the message to toast observers.
     */
    override fun showToast(message: String?) {
        _toastLiveData.value = message
    }

    /**
     * False when there is no service. Otherwise true if the service is playing or the helper
     * reports playing or buffering, so buffering counts as playing.
     */
    private fun isPlaying(): Boolean {
        return mPlaybackService != null
                && (mPlaybackService!!.isPlaying
                || PlaybackServiceHelper.isPlaying()
                || PlaybackServiceHelper.isBuffering())

    }

    /**
     * Runs when the screen is left. If playback is active or the last action was play, it stops
     * only a non-live show, and only on a screen not opened as home while the config has a full
     * player home. Otherwise it stops playback: with false in on-demand mode, with false after a
     * notification launch (clearing that flag so it applies once), and with true in all other
     * cases.
     */
    fun handleShowOnExit() {
        Logger.logD("ExpandedRepository : Handle show on exit")

        if (PlaybackServiceHelper.isPlaying()
            || PlaybackServiceHelper.isBuffering()
            || TextUtils.equals(
                PlaybackServiceHelper.getLastAction(), PlaybackService.ACTION_PLAY
            )
        ) {
            if (isFullPlayerHome() && !this.reallyUseFull && !this.isLiveShow()) {
                Logger.logD(
                    ("ExpandedRepository : Stop playback, because isFullPlayerAsHome: "
                            + isFullPlayerHome()) + " and really not use full: " + !this.reallyUseFull + " and not is live " + !this.isLiveShow()
                )
                PlaybackServiceHelper.stop(this._context, true)
            }
        } else {
            Logger.logE("ERROR: ExpandedPlayerActivity will stop service")

            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().openedFromNotification) {
                    PlaybackServiceHelper.stop(this._context, false)
                    PreferenceSettings.getInstance().openedFromNotification = false
                    Logger.logD("ExpandedRepository : Stop playback. because it was opened from notification.")
                } else {
                    PlaybackServiceHelper.stop(this._context, true)
                    Logger.logD("ExpandedRepository : Stop playback. because it was NOT opened from notification. Clear show")

                }
            } else {
                PlaybackServiceHelper.stop(this._context, false)
                Logger.logD("ExpandedRepository : Stop playback. Because it's on demand only.")

            }
        }
    }

    /**
     * For the video type, saves the position and duration under videoUrl. The video is marked
     * finished only when the position equals the duration exactly, so a pause a few milliseconds
     * before the end does not count. YouTube player errors are caught.
     */
    fun onPause() {
        Logger.logD("ExpandedRepository : onPause")

        try {
            if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER && mYouTubePlayer != null) {
                PreferenceSettings.getInstance()
                    .saveShowPosition(
                        videoUrl,
                        mYouTubePlayer!!.currentTimeMillis,
                        mYouTubePlayer!!.durationMillis
                    )
                PreferenceSettings.getInstance()
                    .setShowFinished(videoUrl, mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Checks the station model held by SollavoDataStore, the same one onFavoritesActionClick adds
     * or removes.
     */
    fun checkStationInFavorites(): Boolean {
        Logger.logD("ExpandedRepository : Check station in favorites")

        return PreferenceSettings.getInstance()
            .checkStationInFavorites(SollavoDataStore.getInstance().stationModel)
    }

    /**
     * Delegates to the action bar listener, which acts on the show or song last given to it by
     * getValidShow or refreshPage.
     */
    fun onShareActionClick() {
        Log.d(TAG, "Share show tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null)

    }

    fun onContactUsActionClick() {
        Log.d(TAG, "Contact us tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null)
    }

    /**
     * Sets the rating and applies it; the result comes back through onManagedLikeState.
     */
    fun onLikeActionClick() {
        Logger.logD("ExpandedRepository: On like action click")

        likeDislikeManager.changeLikeState(Rating.LIKE)
        likeDislikeManager.manageLikeState()
    }

    fun onDislikeActionClick() {
        Logger.logD("ExpandedRepository: On dislike action click")
        likeDislikeManager.changeLikeState(Rating.DISLIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * false starts a download through the action bar; true removes the stored one.
     */
    fun onDownloadActionClick(removeDownload: Boolean) {
        if (!removeDownload) {
            Logger.logD("ExpandedRepository : on player download pressed")
            actionBarListener.onActionTapped(
                KissActionBar.ActionBarItemType.Download,
                null
            )
        } else {
            this.onRemoveDownloadTapped()
        }

    }
    fun onFavoritesActionClick(): Boolean {
        var isStationInFavorites = false
        // The return value is true only when the station was just added; otherwise it is removed.
        if (!checkStationInFavorites()) {
            isStationInFavorites = true
            PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().stationModel)
            Logger.logD("ExpandedRepository: on add station to favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("add_station_to_favorites")
        } else {
            isStationInFavorites = false
            PreferenceSettings.getInstance().removeFromFavorites(SollavoDataStore.getInstance().stationModel)
            Logger.logD("ExpandedRepository: on remove station from favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("remove_station_from_favorites")
        }
        return isStationInFavorites
    }

    /**
     * Looks up videoUrl among the VIDEOS posts. If the current video is the first entry,
     * previousMedia is still that entry, so the same video reloads. In the seek branch
     * previousMedia stays null and nothing new is loaded. Loading happens only when the YouTube
     * player exists: it pauses, loads the URL and updates both views.
     */
    fun onBackwardTapped() {
        Logger.logD("ExpandedRepository: on backward tapped")

        try {
            val videos = SollavoDataStore.getInstance()
                .getPosts(PostsModel.Type.VIDEOS, this.pageSourceValue, false)
            var previousMedia: PostModel? = null

            if (videos != null) {
                val mediaPlaylist: ArrayList<PostModel> = videos.getPosts()
                val position = try {

                    mYouTubePlayer?.currentTimeMillis ?: 0

                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }


                // Within the first 10 seconds switch to the previous video, otherwise restart the current one
                if (position < 10000) {
                    var currentIndex = -1
                    for (i in 0 until mediaPlaylist.size) {
                        previousMedia = mediaPlaylist[i]
                        if (previousMedia!!.clickURL == videoUrl) {
                            currentIndex = i
                            break
                        }
                    }
                    if (currentIndex - 1 >= 0) {
                        previousMedia = mediaPlaylist[currentIndex - 1]
                    }
                } else {
                    try {
                        mYouTubePlayer?.seekToMillis(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            if (previousMedia != null) {
                try {
                    Logger.logD("ExpandedRepository: Previous video exists. Try to play it")
                    if (this.mYouTubePlayer != null) {
                        this.videoUrl = previousMedia.clickURL
                        this.mYouTubePlayer?.pause()
                        loadYoutubeUrl(this.videoUrl)
                        player.setPlayed(previousMedia.title, previousMedia.summary)
                        topPlayer.setPlayed(previousMedia.title, previousMedia.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds videoUrl among the VIDEOS posts and loads the next entry. On the last entry nextPost
     * stays that entry, so it reloads. When videoUrl is not in the list, the index stays -1 and
     * the first entry is loaded. An empty or missing list leaves nextPost null, and nothing
     * happens.
     */
    fun onForwardTapped() {
        Logger.logD("ExpandedRepository: On Forward tapped")

        try {
            val videos = SollavoDataStore.getInstance()
                .getPosts(PostsModel.Type.VIDEOS, this.pageSourceValue, false)
            var nextPost: PostModel? = null
            if (videos != null) {
                val mediaPlaylist: ArrayList<PostModel> = videos.getPosts()
                var currentIndex = -1
                for (i in 0 until mediaPlaylist.size) {
                    nextPost = mediaPlaylist[i]
                    if (nextPost!!.clickURL == videoUrl) {
                        currentIndex = i
                        break
                    }
                }

                if (currentIndex + 1 < mediaPlaylist.size) {
                    nextPost = mediaPlaylist[currentIndex + 1]
                }
            }

            if (nextPost != null) {
                try {
                    Logger.logD("ExpandedRepository: Next video exists. try tp play it")
                    if (this.mYouTubePlayer != null) {
                        this.videoUrl = nextPost.clickURL
                        this.mYouTubePlayer?.pause()
                        loadYoutubeUrl(this.videoUrl)
                        player.setPlayed(nextPost.title, nextPost.summary)
                        topPlayer.setPlayed(nextPost.title, nextPost.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resumes the YouTube player if there is one; errors are caught and printed.
     */
    fun playVideo() {
        try {
            if (this.mYouTubePlayer != null) {
                this.mYouTubePlayer?.play()
                Logger.logD("ExpandedRepository : YouTube player. Play video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * False when there is no player or when the player throws.
     */
    fun playingVideo(): Boolean {
        return try {
            Log.d(TAG, "Check if Youtube playing now")
            this.mYouTubePlayer != null && this.mYouTubePlayer!!.isPlaying
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Saves the position and the finished flag the same way onPause does, then pauses.
     */
    fun pauseVideo() {
        try {
            if (this.mYouTubePlayer != null) {
                PreferenceSettings.getInstance()
                    .saveShowPosition(
                        videoUrl,
                        mYouTubePlayer!!.currentTimeMillis,
                        mYouTubePlayer!!.durationMillis
                    )
                PreferenceSettings.getInstance()
                    .setShowFinished(videoUrl, mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)
                this.mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Pause video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Identical to pauseVideo: the player is paused, not released, so it can still be resumed.
     */
    fun stopVideo() {
        try {
            if (this.mYouTubePlayer != null) {
                PreferenceSettings.getInstance()
                    .saveShowPosition(
                        videoUrl,
                        mYouTubePlayer!!.currentTimeMillis,
                        mYouTubePlayer!!.durationMillis
                    )
                PreferenceSettings.getInstance()
                    .setShowFinished(videoUrl, mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)

                this.mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Stop video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun videoPlayer(): Boolean {
        return _playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER
    }




    /**
     * Requires a show. Clears isReminderAdded immediately, so the next menu shows the not-added
     * icon.
     */
    fun removeReminder() {
        Logger.logD("ExpandedRepository: Remove reminder for show: ${_mShow.value}")

        AnalyticsHelper.reminderStateAction(_mShow.value!!.name, false)

        RemindersManager.getInstance().removeReminders(_mShow.value)
        isReminderAdded = false
    }

    /**
     * state must not be null. withMessage selects the manager's message resource; otherwise -1
     * signals that there is no message.
     */
    override fun onManagedLikeState(state: Rating?, withMessage: Boolean) {
        Logger.logD("ExpandedRepository: On Manage Like state")

        _likeStatusLiveData.value = state!! to if (withMessage) {
            likeDislikeManager.getResId()
        } else {
            -1
        }
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedRepository: On model fetched failed for notification: $notificationName")

    }

    /**
     * PLAYED_SHOW_CHANGED replaces the show when it differs, after rebuilding postTime.
     * CURRENT_SHOW matters only on the full player home: the new current show replaces the show
     * and, when nothing is playing, autoplay is checked again as a fresh start. PLAYING_SONGS
     * passes the current song to the action bar for a playable live player.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (notificationName == PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) {
            if (model != null && _mShow.value != model) {

                // searchForData takes the new model directly, so it can run before the assignment.
                this.searchForData(model as ShowModel)
                this._mShow.value = model
                Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : PLAYED_SHOW_CHANGED_NOTIFICATION. Show changed.")


            }
        }

        if (notificationName == SollavoDataStore.CURRENT_SHOW_NOTIFICATION) {

            if (isFullPlayerAsHome && model != null && _mShow.value != model) {
                Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Show changed.")

                this._mShow.value = model as ShowModel
                if (!isPlaying()) {
                    Logger.logD("ExpandedSETUP: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Check autoplay")

                    // Clearing both fields makes checkShouldAutoPlay treat this as a fresh start.
                    this.savedInstanceState = null
                    this.didCheckAutoplay = false
                    this.checkShouldAutoPlay()
                }
            }
        }
        if (notificationName == SollavoDataStore.PLAYING_SONGS_NOTIFICATION) {

            if (model != null && _isPlayable.value!! && _playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
                this.actionBarListener.setSong((model as PlayingSongsModel).getCurrentSong())
            }
        }
    }

    /**
     * Recomputes every menu item from the current state before publishing the menu. Later checks
     * only hide items, so their order decides the result. For example, a downloaded post show
     * shows remove download, and with no connection that item stays while download, share and
     * contact us are hidden. Speed is hidden for live and video types, and reminder for anything
     * but a live player with a reminders page.
     */
    fun onMoreActionClick() {
        Logger.logD("ExpandedRepository: On more action click")


        if (this.isDownloadAvailable(false) && this.checkDownloadAvailable()
            && _playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER
        ) {
            if (this.downloadManager.getStatus(mShow.value) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = true
                Logger.logD("ExpandedRepository: Download available. Show Downloaded. Display 'remove downloaded' action")

            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = true
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download available. Display Download action")
            }
        } else {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download not available. Hide this action")
        }


        // Outside on-demand mode, a show without a download URL hides download even if the check
        // above had shown it.
        if (!isOnDemandOnly && !(mShow.value != null && !TextUtils.isEmpty(mShow.value!!.downloadURL))
        ) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false

            Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")

        }


        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER && this.isRemindersPageExists()) {
            if (isReminderAdded) {
                actionsMenu.findItem(R.id.actionReminder)
                    .setIcon(R.drawable.ic_reminder_added)
                Logger.logD("ExpandedRepository: Reminder available and added ")
            } else {
                actionsMenu.findItem(R.id.actionReminder)
                    .setIcon(R.drawable.ic_alarm_white)
                Logger.logD("ExpandedRepository: Reminder is Available and NOT added")
            }
        } else {
            actionsMenu.findItem(R.id.actionReminder).isVisible = false
            Logger.logD("ExpandedRepository: Reminder not available. Hide Reminder action")
        }

        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER || _playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            actionsMenu.findItem(R.id.actionPlayerSpeed).isVisible = false
            Logger.logD("ExpandedRepository: Player type is Video or Live. Remove the speed button")

        }

        if (!ConnectionListener.getInstance().checkConnection()) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            actionsMenu.findItem(R.id.actionShare).isVisible = false
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: No Internet connection")

        }

        if (mShow.value == null || mShow.value!!.getInTouch == null) {
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")

        }

        if (isVoiceDisabled) {
            actionsMenu.findItem(R.id.speech_recognition).isVisible = false
            Logger.logD("ExpandedRepository: Voice not available. Hide this action")
        }

        _menuLiveData.value = actionsMenu

    }

    /**
     * model must be a PostModel. Access is allowed when the user is logged in and subscribed, or
     * when the show is not premium. For example, a premium show for a logged-in user without a
     * subscription gives false, and a post without a show gives null paired with true. For the
     * video type, the post's clickURL becomes the new video.
     */
    override fun onItemClick(model: Model?, view: View?, position: Int) {
        Logger.logD("ExpandedRepository: On full player playlist item pressed")

        val post = model as PostModel
        val isPremium = post.getShow() != null && post.getShow()!!.isPremium
        val hasRights = isLoggedIn && isSubscribedIn
        _postClickLiveData.value = post.getShow() to (hasRights ||
                !isPremium)

        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            try {
                if (this.mYouTubePlayer != null) {
                    videoUrl = post.clickURL
                    this.mYouTubePlayer?.pause()
                    loadYoutubeUrl(videoUrl)
                    player.setPlayed(post.title, post.summary)
                    topPlayer.setPlayed(post.title, post.summary)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(model: Model?, position: Int) {
    }

    /**
     * Asks Fresco for a decoded image resized to 70 by 70 and reads whatever result is ready at
     * that moment. When none is ready yet, or the result is not a bitmap, or an error occurs, the
     * placeholder drawable is returned instead.
     */
    fun loadImage(): Bitmap {
        Logger.logD("ExpandedRepository: Load image")

        if (_mShow.value != null) {
            val imageUrl = _mShow.value?.imageUrl
            if (!TextUtils.isEmpty(imageUrl)) {
                val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setResizeOptions(ResizeOptions(70, 70)).build()
                val imagePipeline: ImagePipeline = Fresco.getImagePipeline()
                val dataSource: DataSource<CloseableReference<CloseableImage>> =
                    imagePipeline.fetchDecodedImage(request, _context)
                // The result and its request are released at the end, so a copy of the bitmap is
                // returned.
                val reference = dataSource.result
                try {
                    if (reference != null) {
                        val result = reference.get()
                        if (result != null && result is CloseableBitmap) {
                            return result.underlyingBitmap.copy(result.underlyingBitmap.config, false)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    CloseableReference.closeSafely(reference)
                    dataSource.close()
                }
            }
        }
        val drawable: Drawable = _context.resources.getDrawable(R.drawable.album_cover_placeholder)
        return drawable.toBitmap()
    }

    /**
     * With the wifi-only setting off, any connection is accepted and the result is true. With it
     * on, before Lollipop the legacy wifi network info decides. From Lollipop on, the first
     * network with wifi transport decides, and no wifi network gives false.
     */
    private fun checkDownloadAvailable(): Boolean {
        var isDownloadAvailable = false
        val settings = PreferenceSettings.getInstance()
        isDownloadAvailable = if (settings.downloadViaWifi) {
            val manager =
                _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected else {
                var available = false
                val list = manager.allNetworks
                for (network in list) {
                    val caps = manager.getNetworkCapabilities(network)
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        available = manager.getNetworkInfo(network).isConnected
                        break
                    }
                }
                available
            }
        } else {
            true
        }

        return isDownloadAvailable
    }


    fun getDownloadDialogTitle(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_title)
    }

    fun getDownloadDialogMessage(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_message)
    }

    fun getDownloadDialogPositive(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_positive)
    }

    fun getDownloadDialogNegative(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_negative)
    }

    /**
     * Returns the flags set by getValidShow and setPlayerType. VOICE is the inverse of
     * isVoiceDisabled, and any other action is true.
     */
    fun isActionAvailable(action: PlayerActions): Boolean {

        return when (action) {
            PlayerActions.SPEED -> {
                speedExists
            }
            PlayerActions.CONTACT_US -> {
                contactUsExists
            }
            PlayerActions.VOICE -> {
                !isVoiceDisabled
            }
            PlayerActions.DOWNLOAD -> {
                downloadUrlExists
            }
            PlayerActions.REMINDER -> {
                remindersExists
            }
            else -> true
        }

    }

    /**
     * True if any page has the given type; a null or empty list gives false.
     */
    private fun searchForFullPlayerType(
        pages: List<PageModel>?,
        fullPlayerHome: PageModel.Type
    ): Boolean {
        if (pages != null && !pages.isEmpty()) {
            for (page in pages) {
                if (page.getType() == fullPlayerHome) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Requires downloadManager to be set.
     */
    fun isShowDownloading(): Boolean {
        Logger.logD("ExpandedRepository : check if show downloading")

        return _mShow.value != null && this.downloadManager.getStatus(_mShow.value!!) == ShowsDownloadManager.STATUS_DOWNLOADING
    }

    /**
     * Looks for a FULLPLAYERHOME page, first in the client features and then in SollavoDataStore's
     * page features; either one is enough. setup and handleShowOnExit each call it, so each reads
     * the config as it is at that moment.
     */
    private fun isFullPlayerHome(): Boolean {
        Logger.logD("ExpandedRepository : check is Full player as home")
        val fullPlayerHome = PageModel.Type.FULLPLAYERHOME
        val featureModel = clientFeatureModel
        val fullFeatures = SollavoDataStore.getInstance().pageFeatures
        val isFeatures = featureModel != null && featureModel.getPagesModel() != null && featureModel.getPagesModel()!!
            .getPages() != null
        val isFull = fullFeatures != null && fullFeatures.getPagesModel() != null && fullFeatures.getPagesModel()!!.getPages() != null

        if (isFeatures && searchForFullPlayerType(featureModel!!.getPagesModel()!!.getPages(), fullPlayerHome)) {
            return true
        }

        if (isFull && searchForFullPlayerType(fullFeatures!!.getPagesModel()!!.getPages(), fullPlayerHome)) {
            return true
        }

        return false
    }

}
