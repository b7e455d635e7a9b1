/*
 * Runs the full-screen player page. onCreate inflates the detached controls and description
 * layouts, builds an ExpandedPlayerViewModel over an ExpandedPlayerRepository, and subscribes to
 * that model's LiveData streams. Most screen changes come from those observers: text, icons,
 * dialogs, toasts and new activities. The rest of the UI (pager, bottom sheet, hero view and click
 * listeners) is set up only after the client-state stream reports LOADED. Transport taps, YouTube
 * callbacks and voice commands go to the base class for audio, or to the view model when the video
 * player is active. Lifecycle events and the download broadcast receiver follow the activity's
 * start/pause/stop order.
 */
package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.SpeedListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.utils.SleepTimerManager
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.MiniPlayerView
import com.nobexinc.v2.rc.R

/**
 * Acts as the YouTube init, state and playback listener, so every player event can be passed to
 * the view model as a PlaybackService state. It is also the pager adapter's creation callback, the
 * click handler for the action icons, and a SollavoClient state listener.
 */
class ExpandedPlayerActivity : DrawerBaseActivity(),
    YouTubePlayer.OnInitializedListener,
    YouTubePlayer.PlayerStateChangeListener,
    YouTubePlayer.PlaybackEventListener,
    ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
    View.OnClickListener,
    SollavoClient.StateListener {

    /**
     * Action icons inside the pager's player page. They are found in inflateMiniPlayer, but they
     * only send taps to onClick after setupButtonsPress runs, which happens once the client has
     * loaded.
     */
    private lateinit var playlist: ImageView
    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var moreActions: ImageView
    private lateinit var favoriteStationActions: ImageView

    /**
     * Wrapper layouts around the icons. Observers switch their visibility, and setupPlayerButtons
     * gives them a common vector background.
     */
    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var playerFavoritesStation: LinearLayout
    private lateinit var playerMoreButton: LinearLayout
    private lateinit var playerPlaylistButton: LinearLayout

    /**
     * Views of the optional description page. The show, song and page-refresh observers fill them,
     * and updateMiniPlayerUI manages the duration pair.
     */
    private lateinit var descriptionTitle: TextView
    private lateinit var descriptionSubtitle: TextView
    private lateinit var descriptionTime: TextView
    private lateinit var descriptionDuration: TextView
    private lateinit var descriptionTimeImg: ImageView
    private lateinit var descriptionDurationImg: ImageView
    private lateinit var descriptionText: TextView

    /**
     * Mirrors the last value of homePlayerLiveData and is reported through isMainScreen.
     */
    private var mainScreen: Boolean = false
    /**
     * Set to true when the activity finishes because of CLOSE_OPENED_KEY or the should-finish
     * stream. onStop checks it to skip handleShowOnExit.
     */
    private var forceClosed: Boolean = false

    /**
     * Assigned only when bottomSheetExists() is true in setupBottomSheet. The playlist click,
     * onPlayerImagePressed and the post-click observer read it, so they depend on that branch
     * having run.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var pagerAdapter: ExpandedPlayerAdapter

    /**
     * Inflated without a parent so that ExpandedPlayerAdapter can add it as a pager page. The
     * description view is also passed in only when the model asks for a description.
     */
    private lateinit var inflatedPlayerView: View
    private lateinit var inflatedPlayerDescriptionView: View
    /**
     * Created in setupMainComponents. Until then, the safe calls in the menu observer and in
     * BottomOptionItemSelected do nothing.
     */
    private var actionsDialog: MenuFragmentDialog? = null

    var shouldContinuePlayAfterPreroll = true
    var prerollAdBuilder: AlertDialog.Builder? = null
    /**
     * Rebuilt on every true emission of prerollDialogLiveData, together with a new dialog builder.
     */
    var prerollAdView: WebView? = null

    /**
     * Null means no receiver is registered. It is created lazily by observeDownloadNotifications
     * and cleared by stopObservingDownloadNotifications.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Built in setupPlayerViewModel during onCreate. onNewIntent checks isInitialized before
     * deciding whether to reuse it or build it.
     */
    lateinit var expandedViewModel: ExpandedPlayerViewModel

    /**
     * Ignores every value. Its only effect is to give downloadLiveData an active observer while
     * the activity is started.
     */
    private val downloadObserver = Observer<Any?> { }

    /**
     * Shows the "frameUrl" page in a WebView dialog when GcmRegisterUtils.checkForLiveActivity(this)
     * returns true; after "time" seconds the dialog closes and the show plays.
     */
    private val prerollDialogObserver = Observer<Map<String, Any?>> { params ->
            prerollAdView = WebView(this)
            prerollAdView?.loadUrl(params["frameUrl"].toString())
            prerollAdBuilder = AlertDialog.Builder(this).setView(prerollAdView)
            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                val dialog = prerollAdBuilder?.show()
                android.os.Handler(mainLooper).postDelayed({ dialog?.dismiss(); if (shouldContinuePlayAfterPreroll) playShow() }, (params["time"] as Int) * 1000L)
            }
    }

    /**
     * true means a reminder already exists, so the remove dialog is offered. false offers the add
     * dialog.
     */
    private val reminderObserver = Observer<Boolean> { hasReminder ->
        if (hasReminder) {
            removeReminderDialog()
        } else {
            addReminderDialog()
        }
    }

    /**
     * Negative-button handlers for the subscription and reminder dialogs. Each one only dismisses
     * its dialog.
     */
    private val subscriptionDialogListener =
        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

    private val addReminderCancelListener =
        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

    private val removeReminderCancelListener =
        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }


    /**
     * Chooses the back-arrow drawable that matches the locale direction: the forward arrow for
     * right-to-left locales and the black arrow otherwise.
     */
    override fun getNavigationResId(): Int {
            val localeUtils = LocaleUtils.getInstance()
            return if (localeUtils.isRtlLocale) {
                R.drawable.ic_player_arrow_forward
            } else {
                R.drawable.ic_player_arrow_black
            }
        }

    override fun isMainScreen(): Boolean {
        Logger.logD("$TAG : Is main screen: $mainScreen")
        return mainScreen
    }

    /**
     * Falls back to the literal text "null" when the intent has no "source" extra, so the value
     * passed to the view model is never a null reference.
     */
    override fun getPageSourceValue(): String {
            return intent.getStringExtra("source") ?: "null"
        }

    override fun getTip(): String = expandedViewModel.tip

    override fun getDrawerItemType(): PageModel.Type = PageModel.Type.FULLPLAYERHOME

    /**
     * Reports only the view model's video-playing state.
     */
    override fun isPlaying(): Boolean {
            return expandedViewModel.playingVideo()
        }

    /**
     * False when clientFeatures is missing or when no page model exists for FULLPLAYERHOME.
     * Otherwise it returns that page model's floating-ad flag.
     */
    override fun isFloatingPage(): Boolean {
        return SollavoDataStore.getInstance().clientFeatures?.let { features ->
            val pageModel =
                SollavoDataStore.getInstance().clientFeatures.getPageModel(drawerItemType)
            pageModel?.isFloatingAd() ?: false
        } ?: false
    }

    protected override fun shouldInflateMenu(): Boolean {
        return false
    }

    override fun getScrollView(): RecyclerView? = null

    protected override fun showShadow(): Boolean {
        return false
    }

    protected override fun retryMainModelRequest() {}

    /**
     * Bar presses are allowed only when the base class allows them and the video player is not
     * active.
     */
    protected override fun canHandleBarPress(): Boolean {
        return super.canHandleBarPress() && !expandedViewModel.isVideoPlayer
    }

    /**
     * The order matters. The detached layouts must exist before the view model is built, and the
     * model must exist before setupObservers subscribes to its streams. On Lollipop and later, the
     * status bar is drawn with the player colour.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor =
                ContextCompat.getColor(this, R.color.player_status_bar_color)
        }
        // A new instance starts as not force-closed, so a normal finish still runs
        // handleShowOnExit in onStop.
        forceClosed = false

        setContentView(R.layout.expanded_player_activity)
        inflateMiniPlayer()
        setupPlayerViewModel(savedInstanceState)
        setupObservers()
    }

    /**
     * When Chromecast is enabled, inflates the cast menu and attaches the media-route button. Any
     * exception from that setup is printed and the menu is still reported as created. Otherwise
     * the base class builds the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Logger.logD("$TAG : On create options menu.")
        if (SollavoDataStore.getInstance().isChromecastEnabled) {
            menuInflater.inflate(R.menu.settings_cast_menu, menu)
            try {
                CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Creates a new repository and view model every time it is called. onNewIntent calls it only
     * when no model exists yet, so an existing model is never replaced.
     */
    private fun setupPlayerViewModel(savedInstance: Bundle?) {
        Logger.logD("$TAG : Setup Expanded ViewModel")
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        val repo = ExpandedPlayerRepository(this, clientFeatures)
        expandedViewModel = ExpandedPlayerViewModel(repo)
        setupRepository(intent, savedInstance)
    }

    /**
     * Loads the intent and any saved bundle into the model. The last played show is passed only in
     * on-demand-only mode. Downloads are treated as disabled when clientFeatures is null, and the
     * download manager is attached in either case.
     */
    private fun setupRepository(
        intent: Intent,
        savedInstance: Bundle?
    ) {
        Logger.logD("$TAG: Setup player repository")
        expandedViewModel.setup(intent, savedInstance)
        expandedViewModel.setIsOndemandOnly(isOnDemandOnly)
        if (isOnDemandOnly) {
            expandedViewModel.setLastPlayedShow(latestPlayedShow)
        }
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        val isDownloadEnabled = clientFeatures?.isDownloadsEnabled(false) ?: false
        val downloadManager = ShowsDownloadManager.getInstance(this, isDownloadEnabled)
        expandedViewModel.attachDownloadManager(downloadManager)
        expandedViewModel.setPageSourceValue(pageSourceValue)
    }

    /**
     * Inflates both pager pages without attaching them to a parent. The inherited miniPlayerView
     * is pointed at the player inside the pager page, which is separate from the
     * R.id.player_container view in the content layout that onResume also configures.
     */
    private fun inflateMiniPlayer() {
        Logger.logD("$TAG : Inflate an expanded player for View pager")
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflatedPlayerView =
            inflater.inflate(R.layout.expanded_mini_player, null, false)
        inflatedPlayerDescriptionView =
            inflater.inflate(R.layout.description_player_view, null, false)
        miniPlayerView = inflatedPlayerView.findViewById(R.id.miniPlayer)
        likeAction = inflatedPlayerView.findViewById(R.id.likeAction)
        dislikeAction = inflatedPlayerView.findViewById(R.id.dislikeAction)
        moreActions = inflatedPlayerView.findViewById(R.id.moreActions)
        favoriteStationActions = inflatedPlayerView.findViewById(R.id.favoriteStationActions)
        playlist = inflatedPlayerView.findViewById(R.id.playlist)

        playerPlaylistButton = inflatedPlayerView.findViewById(R.id.playerPlaylistButton)
        playerFavoritesStation = inflatedPlayerView.findViewById(R.id.playerFavoritesStation)
        playerLikeButton = inflatedPlayerView.findViewById(R.id.playerLikeButton)
        playerDislikeButton = inflatedPlayerView.findViewById(R.id.playerDislikeButton)
        playerMoreButton = inflatedPlayerView.findViewById(R.id.playerMoreButton)

        descriptionTitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutTitle)
        descriptionSubtitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutSubtitle)
        descriptionTime = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDate)
        descriptionDuration = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDuration)
        descriptionTimeImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDateImg)
        descriptionDurationImg =
            inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDurationImg)
        descriptionText = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDescription)

        // Must run after the five wrapper layouts are found, because it sets their backgrounds.
        setupPlayerButtons()
    }


    /**
     * Every subscription is tied to this activity's lifecycle, so callbacks arrive only while it
     * is at least started and stop when it is destroyed.
     */
    private fun setupObservers() {
        Logger.logD("$TAG : Setup observers")
        // A null show is ignored. For a show, the subtitle is cleared and the date row is hidden
        // when showAddDate is empty and shown again when it is not. The description falls back
        // from description to summary to an empty string.
        expandedViewModel.showContentLiveData.observe(this, Observer { showModel ->
            Logger.logD("$TAG : showModel livedata changed. New value is: $showModel")
            if (showModel != null) {
                findViewById<HeroViewV2>(R.id.showDetailsHeroView).setShow(
                    showModel,
                    LikeView.LikeViewState.FULL_PLAYER
                )
                Logger.logD("$TAG: setup player description")
                descriptionTitle.text = showModel.name
                descriptionSubtitle.text = ""
                descriptionTime.text = expandedViewModel.showAddDate
                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                } else {
                    descriptionTime.visibility = View.VISIBLE
                    descriptionTimeImg.visibility = View.VISIBLE
                }
                descriptionText.text = showModel.description ?: showModel.summary ?: ""
            }
        })

        // Songs always hide the date row and use the artist as the subtitle. A missing summary
        // becomes an empty string.
        expandedViewModel.songLiveData.observe(this, Observer { songModel ->
            Logger.logD("$TAG : songModel liedata changed. New value is $songModel")
            if (songModel != null) {
                findViewById<HeroViewV2>(R.id.showDetailsHeroView).setSong(
                    songModel,
                    LikeView.LikeViewState.FULL_PLAYER
                )
                descriptionTitle.text = songModel.title
                descriptionSubtitle.text = songModel.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = songModel.summary ?: ""
            }
        })

        // Repeats the show and song handling for whichever model type a refresh delivers. Values
        // of any other type leave the screen unchanged.
        expandedViewModel.pageRefreshLiveData.observe(this, Observer { model ->
            Logger.logD("$TAG : pageRefres livedata changed.")
            when (model) {
                is SongModel -> {
                    Logger.logD("$TAG : set SongModel to HeroView")
                    findViewById<HeroViewV2>(R.id.showDetailsHeroView).setSong(
                        model,
                        LikeView.LikeViewState.FULL_PLAYER
                    )
                    descriptionTitle.text = model.title
                    descriptionSubtitle.text = model.artist
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                    descriptionText.text = model.summary ?: ""
                }

                is ShowModel -> {
                    Logger.logD("$TAG : set ShowModel to HeroView")
                    findViewById<HeroViewV2>(R.id.showDetailsHeroView).setShow(
                        model,
                        LikeView.LikeViewState.FULL_PLAYER
                    )
                    descriptionTitle.text = model.name
                    descriptionSubtitle.text = ""
                    descriptionTime.text = expandedViewModel.showAddDate
                    if (TextUtils.isEmpty(descriptionTime.text)) {
                        descriptionTime.visibility = View.GONE
                        descriptionTimeImg.visibility = View.GONE
                    } else {
                        descriptionTime.visibility = View.VISIBLE
                        descriptionTimeImg.visibility = View.VISIBLE
                    }
                    descriptionText.text = model.description ?: model.summary ?: ""
                }
            }
        })

        // In full-player-home mode, runs the GCM check, switches to the drawer icon, asks for the
        // favourites button visibility (the answer comes back through favoriteVisibilityLiveData)
        // and unlocks the drawer. Otherwise it hides the favourites button and locks the drawer.
        expandedViewModel.homePlayerLiveData.observe(this, Observer { isFullPlayer ->
            mainScreen = isFullPlayer
            Logger.logD("$TAG : isFullPlayerHome livedata changed. Is full player home: $isFullPlayer")
            if (isFullPlayer) {
                expandedViewModel.checkGCM()
                toolbar.setNavigationIcon(R.drawable.ic_drawer_black)
                Logger.logD("$SETUP_TAG : Request favorites button visibility")
                expandedViewModel.requestFavoritesButtonVisibility()
                unlockDrawer()
            } else {
                playerFavoritesStation.visibility = View.GONE
                lockDrawer()
            }
        })

        // Making the button visible also triggers checkStationInFavorites, whose result arrives
        // through favoriteStationLiveData.
        expandedViewModel.favoriteVisibilityLiveData.observe(this, Observer { isVisible ->
            playerFavoritesStation.visibility = if (isVisible) {
                expandedViewModel.checkStationInFavorites()
                View.VISIBLE
            } else {
                View.GONE
            }
        })

        // Picks one of four icons from two flags: favourite or not, and video station or not. For
        // example, a favourite on a non-video station gets ic_player_favorite_selected_background.
        // The selected state is set to match.
        expandedViewModel.favoriteStationLiveData.observe(this, Observer { isFavoriteStation ->
            val resId: Int
            if (isFavoriteStation.first) {
                resId = if (SollavoDataStore.getInstance().isVideoStation) {
                    R.drawable.ic_player_favorite_selected
                } else {
                    R.drawable.ic_player_favorite_selected_background
                }
                favoriteStationActions.isSelected = true
                favoriteStationActions.setImageResource(resId)
            } else {
                resId = if (SollavoDataStore.getInstance().isVideoStation) {
                    R.drawable.ic_player_favorite
                } else {
                    R.drawable.ic_player_favorite_background
                }
                favoriteStationActions.isSelected = false
                favoriteStationActions.setImageResource(resId)
            }
        })

        // A null type is ignored. VIDEOPLAYER swaps the hero and rating buttons for the YouTube
        // container and commits the player fragment even if state has already been saved. Calling
        // init(this) then leads to onInitializationSuccess or onInitializationFailure. LIVEPLAYER
        // checks full-player-home only when a connection is available. POSTPLAYER shows the
        // playlist button and registers the download receiver.
        expandedViewModel.checkPlayerType().observe(this, Observer { type ->
            Logger.logD("$TAG : Player type livedata changed.")
            if (type != null) {
                when (type) {
                    MiniPlayerView.PlayerType.VIDEOPLAYER -> {
                        Logger.logD("$TAG : Current player type is VIDEOPLAYER")
                        findViewById<View>(R.id.showDetailsHeroView)?.visibility = View.GONE
                        playerLikeButton.visibility = View.GONE
                        playerDislikeButton.visibility = View.GONE
                        findViewById<FrameLayout>(R.id.youtube_container)?.apply {
                            visibility = View.VISIBLE
                        }
                        playerPlaylistButton.visibility = View.VISIBLE
                        expandedViewModel.manageVideoPlayer()
                        Logger.logD("$TAG : create a video player view")
                        val fragment = expandedViewModel.getYoutubePlayer()
                        supportFragmentManager.beginTransaction()
                            .replace(
                                R.id.youtube_container,
                                fragment
                            )
                            .commitAllowingStateLoss()
                        fragment.init(this)
                    }

                    MiniPlayerView.PlayerType.LIVEPLAYER -> {
                        Logger.logD("$TAG : Current player is LIVEPLAYER")
                        playerPlaylistButton.visibility = View.GONE
                        if (ConnectionListener.getInstance().checkConnection()) {
                            Logger.logD("$SETUP_TAG : Current player is LIVEPLAYER. Check FullPlayerHome")
                            expandedViewModel.checkFullPlayerHome()
                        } else {
                            Logger.logD("$TAG : No Internet connection")
                        }
                    }

                    MiniPlayerView.PlayerType.POSTPLAYER -> {
                        Logger.logD("$TAG : Current player type is POSTPLAYER")
                        playerPlaylistButton.visibility = View.VISIBLE
                        observeDownloadNotifications()
                    }
                }
            }
        })

        // Reads key 0 as the full-screen flag and key 1 as the toolbar title. Only a Boolean false
        // forces portrait orientation. A missing or non-Boolean flag leaves the orientation
        // unchanged.
        expandedViewModel.videoPlayerLiveData.observe(this, Observer { map ->
            Logger.logD("$TAG : video player livedata changed. New value is: $map")
            val isFullScreen = map?.get(0)
            if (isFullScreen is Boolean) {
                if (!isFullScreen) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            setToolbarTitle(map?.get(1) as String?)
        })

        expandedViewModel.downloadLiveData.observe(this, downloadObserver)

        // The Boolean in first decides whether to play, and second is passed to playNow.
        expandedViewModel.playNowLiveData.observe(this, Observer { pair ->
            Logger.logD("$TAG : Play now livedata changed. New value is $pair")
            if (pair.first) {
                playNow(pair.second)
            }
        })

        expandedViewModel.playShowLiveData.observe(this, Observer { isPlay ->
            Logger.logD("$TAG : Play show livedata changed. ")
            if (isPlay) {
                playShow()
            }
        })

        // Expects "image", "click" and "time" entries. time is parsed as an integer, so a
        // non-numeric value throws NumberFormatException. The intent is only built and stored in
        // preRollIntent here, not sent.
        expandedViewModel.prerollIntentLiveData.observe(this, Observer { params ->
            Logger.logD("$TAG : preroll livedata changed. ")

            val image = params["image"].toString()
            val click = params["click"].toString()
            val time = Integer.parseInt(params["time"].toString())

            preRollIntent = Intent(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED)
            preRollIntent.putExtra(PlaybackService.IS_PREROLL_KEY, true)
            preRollIntent.putExtra(PlaybackService.PREROLL_IMAGE_URL_KEY, image)
            preRollIntent.putExtra(PlaybackService.PREROLL_CLICK_URL_KEY, click)
            preRollIntent.putExtra(PlaybackService.PREROLL_DURATION_KEY, time)
        })

        expandedViewModel.prerollDialogLiveData.observe(this, prerollDialogObserver)

        expandedViewModel.soundCloudLiveData.observe(this, Observer { scLink ->
            Logger.logD("$TAG : SoundCloud live data changed. Open SC link: $scLink")
            openSCLink(scLink)
        })

        // Unpacks the "show", "isDeepLink" and "preroll" entries and passes them to play. Show and
        // preroll may be null, but isDeepLink is cast as a non-null Boolean.
        expandedViewModel.onPlayLiveData.observe(this, Observer {
            Logger.logD("$TAG : on Play livedata changed")
            play(
                it?.get("show") as ShowModel?,
                it?.get("isDeepLink") as Boolean, it?.get("preroll") as PrerollModel?
            )
        })

        // A true value gives the player item list a vertical LinearLayoutManager.
        expandedViewModel.startLiveData.observe(this, Observer { start ->
            Logger.logD("$TAG : Start livedata changed. ")
            if (start) {
                val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                findViewById<RecyclerView>(R.id.player_items_list).layoutManager = mLayoutManager
            }
        })

        // Only hides the playlist button. Other observers are responsible for showing it.
        expandedViewModel.checkIsPlayable().observe(this, Observer { isPlayable ->
            Logger.logD("$TAG : isPlayable livedata changed. isPlayable: $isPlayable")
            if (!isPlayable) {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // A non-null adapter is attached to the list and shows the playlist button. A null value
        // hides the button.
        expandedViewModel.genericLiveData.observe(this, Observer {
            Logger.logD("$TAG : GenericListAdapter livedata changed.")
            playerPlaylistButton.visibility = if (it != null) {
                findViewById<RecyclerView>(R.id.player_items_list).adapter = it
                View.VISIBLE
            } else {
                View.GONE
            }
        })

        // Marks the close as forced before finishing, so onStop does not run handleShowOnExit.
        expandedViewModel.shoulFinishLiveData().observe(this, Observer {
            if (it) {
                Log.e(TAG, "onCreate. Show is null or force close. Closing activity.")
                forceClosed = true
                finish()
            }
        })

        // State 3 shows the model's download error message, if there is one, as a long toast.
        // States 1, 2 and any other value change nothing on screen.
        expandedViewModel.downloadStateLiveData.observe(this, Observer { state ->
            Logger.logD("$TAG : Download state livedata changed. ")
            when (state) {
                ShowsDownloadManager.STATUS_FAILURE -> expandedViewModel.getDownloadErrorMessage()?.apply {
                    Toast.makeText(
                        this@ExpandedPlayerActivity,
                        this,
                        Toast.LENGTH_LONG
                    ).show()
                }

                ShowsDownloadManager.STATUS_DOWNLOADING, ShowsDownloadManager.STATUS_DOWNLOADED -> {
                }
            }
        })

        // The pair holds the chosen item and whether the user is subscribed. It is ignored for
        // video. For audio, a subscribed user plays the item as the next show, and other users see
        // a subscription warning dialog. The sheet is collapsed in every case.
        expandedViewModel.postClickLiveData().observe(this, Observer {
            Logger.logD("$TAG : on Post from bottom sheet pressed. Is subscribed ti listen it: ${it.second}")
            if (!expandedViewModel.isVideoPlayer) {
                if (it.second) {
                    playNextShow(it.first, true)
                } else {
                    Logger.logD("$TAG : User not subscribed. Show warning dialog")
                    val dialog = AlertDialog.Builder(this)
                        .setTitle(LocaleUtils.getInstance().getString(R.string.subscription_dialog_title))
                        .setMessage(LocaleUtils.getInstance().getString(R.string.subscription_dialog_message))
                        .setPositiveButton(
                            LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button),
                            subscriptionDialogListener
                        )
                    dialog.show()
                }
            }
            Logger.logD("$TAG : hide bottom sheet after selecting an item")
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        })

        // Opens PodcastsResultActivity with the emitted value as the "title" extra.
        expandedViewModel.podcastResultLiveData().observe(this, Observer {
            Logger.logD("$TAG : podcast result livedata changed")
            val intent = Intent(this, PodcastsResultActivity::class.java)
            intent.putExtra("title", it)
            startActivity(intent)
        })

        // The emitted message is only logged. The toast always shows the fixed voice-command error
        // string.
        expandedViewModel.toastLiveData().observe(this, Observer {
            Logger.logD("$TAG : Toast livedata changed. Display new Toast with message: $it")
            Toast.makeText(
                this,
                LocaleUtils.getInstance().getString(R.string.voice_command_bad_request),
                Toast.LENGTH_LONG
            ).show()
        })

        // The pair is a Rating and a string resource id. IDLE, UNLIKE and UNDISLIKE clear both
        // icons, while LIKE and DISLIKE select exactly one. A resource id of 0 or less means no
        // toast.
        expandedViewModel.likeStateLiveData().observe(this, Observer {
            it?.apply {
                if (first == Rating.IDLE || first == Rating.UNLIKE || first == Rating.UNDISLIKE) {
                    likeAction.isSelected = false
                    dislikeAction.isSelected = false
                } else if (first == Rating.LIKE) {
                    likeAction.isSelected = true
                    dislikeAction.isSelected = false
                } else if (first == Rating.DISLIKE) {
                    likeAction.isSelected = false
                    dislikeAction.isSelected = true
                }
                if (second > 0) {
                    Toast.makeText(
                        this@ExpandedPlayerActivity,
                        LocaleUtils.getInstance().getString(second),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        // Attaches the emitted menu to the actions dialog and shows it under the "actions_dialog"
        // tag. Nothing happens before setupMainComponents has created the dialog.
        expandedViewModel.menuLiveData().observe(this, Observer {
            actionsDialog?.attachMenu(it)
            actionsDialog?.show(supportFragmentManager, "actions_dialog")
        })

        expandedViewModel.reminderLiveData.observe(this, reminderObserver)

        // LOADED releases the rest of the UI setup. Any other state restarts loading: station
        // configuration for the full radio app, otherwise SollavoClient.start.
        expandedViewModel.nobeClientLiveData.observe(this, Observer { state ->
            if (state === SollavoClient.ClientState.LOADED) {
                Logger.logD("$SETUP_TAG: can continue to load content")
                continueLoadContent()
            } else {
                Logger.logD("$SETUP_TAG: cannot continue to load player ")
                if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                    configureStations(this)
                } else {
                    SollavoClient.start(this)
                }
            }
        })
    }

    /**
     * Runs once the client reports LOADED. setupMainComponents runs first so the actions dialog
     * exists before click listeners can open menus. Playlist setup and the auto-play check run
     * last, after the views they affect are ready.
     */
    private fun continueLoadContent() {
        setupMainComponents()
        setupBottomSheet()
        configureHeroView()
        setupButtonsPress()
        setupBottomSheetForVideo()

        expandedViewModel.setupPlaylist()
        expandedViewModel.checkForAutoPlay()
    }

    /**
     * Creates the vector background once from the current theme and assigns the same drawable to
     * all five wrappers.
     */
    private fun setupPlayerButtons() {
        val drawable = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_player_background,
            theme
        )
        playerLikeButton.background = drawable
        playerDislikeButton.background = drawable
        playerPlaylistButton.background = drawable
        playerMoreButton.background = drawable
        playerFavoritesStation.background = drawable
    }


    /**
     * All five icons send their taps to onClick, which dispatches on the view id.
     */
    private fun setupButtonsPress() {
        Logger.logD("$TAG : Setup button click listener")
        likeAction.setOnClickListener(this)
        dislikeAction.setOnClickListener(this)
        moreActions.setOnClickListener(this)
        favoriteStationActions.setOnClickListener(this)
        playlist.setOnClickListener(this)
    }

    /**
     * With a description page, the pager gets two pages and the tab indicator is shown. Otherwise
     * the pager has a single page and the indicator is hidden. The indicator is read as a
     * HorizontalScrollView when its visibility is set and as a TabLayout when it is linked to the
     * pager.
     */
    private fun setupMainComponents() {
        Logger.logD("$TAG : setup main components")
        val adapter: ExpandedPlayerAdapter
        if (expandedViewModel.shouldAttachDescription()) {
            findViewById<HorizontalScrollView>(R.id.playerSwitchIndicator).visibility =
                View.VISIBLE
            adapter =
                ExpandedPlayerAdapter(
                    this,
                    inflatedPlayerView,
                    inflatedPlayerDescriptionView
                )
        } else {
            findViewById<HorizontalScrollView>(R.id.playerSwitchIndicator).visibility = View.GONE
            adapter =
                ExpandedPlayerAdapter(
                    this,
                    inflatedPlayerView
                )
        }
        pagerAdapter = adapter
        findViewById<ViewPager>(R.id.playerControlsPager).adapter =
            pagerAdapter
        findViewById<TabLayout>(R.id.playerSwitchIndicator).setupWithViewPager(
            findViewById(
                R.id.playerControlsPager
            )
        )

        // The hero's own like view is hidden, and the actions dialog is created with this activity
        // as its listener.
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).hideLikeView()
        actionsDialog = MenuFragmentDialog()
        actionsDialog?.attachListener(this)
    }

    /**
     * When the model has a bottom sheet, the slide offset becomes the alpha of the
     * R.id.player_container mini player. For example, an offset of 0.5 gives alpha 0.5, and a
     * fully expanded sheet at 1 is opaque. Without a sheet, the list and the playlist button are
     * hidden.
     */
    private fun setupBottomSheet() {
        Logger.logD("$TAG: Setup bottom sheet")
        if (expandedViewModel.bottomSheetExists()) {
            playerPlaylistButton.visibility = View.VISIBLE
            bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
            bottomSheetBehavior.setBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(view: View, newState: Int) {

                }

                override fun onSlide(view: View, slideOffset: Float) {
                    findViewById<MiniPlayerView>(R.id.player_container).alpha = slideOffset
                }
            })
        } else {
            findViewById<View>(R.id.list_parent).visibility = View.GONE
            playerPlaylistButton.visibility = View.GONE
        }
    }

    /**
     * Turns off the blur and show info on the hero view, then configures its image and redraws it.
     */
    private fun configureHeroView() {
        Logger.logD("$TAG : Configure expanded player HeroView")
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).setBlurBackground(false)
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).setShowInfoVisibility(false)
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).configureHeroImage()
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).invalidate()
    }

    /**
     * The listener runs on every layout pass but acts only for video. It sizes the list container
     * to the mini player height plus the playlist button height, for example 300 + 48 = 348
     * pixels. It writes the value only when it differs from the current height.
     */
    private fun setupBottomSheetForVideo() {
        Logger.logD("$TAG: setup Bottom sheet for video")
        miniPlayerView.viewTreeObserver.addOnGlobalLayoutListener {
            if (expandedViewModel.isVideoPlayer) {
                val params = findViewById<ViewGroup>(R.id.list_parent).layoutParams
                if (params.height != miniPlayerView.height + playerPlaylistButton.height) {
                    params.height = miniPlayerView.height + playerPlaylistButton.height
                    findViewById<ViewGroup>(R.id.list_parent).layoutParams = params
                }
            }
        }
    }

    /**
     * Called from onMiniPlayerCreated. The full-player-home result returns through
     * homePlayerLiveData.
     */
    private fun setupExpandedPlayer() {
        Log.d(TAG, "setup expanded player.")
        Log.d(SETUP_TAG, "setup expanded player.")
        expandedViewModel.checkFullPlayerHome()
        expandedViewModel.setupPlaylist()
    }

    /**
     * The receiver object is created only once but registered on every call. The filter already
     * limits it to DOWNLOAD_STATUS_CHANGED, and onReceive checks the action again before passing
     * the intent to the model.
     */
    private fun observeDownloadNotifications() {
        Logger.logD("$TAG : Observer download notifications ")
        if (downloadReceiver == null) {
            downloadReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED == action) {
                        expandedViewModel.handleDownloadStateChanged(intent)
                    }
                }
            }
        }
        val intentFilter = IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)
        registerReceiver(downloadReceiver, intentFilter)
    }

    /**
     * Clearing the field after unregistering means the next observe call creates and registers a
     * new receiver.
     */
    private fun stopObservingDownloadNotifications() {
        Logger.logD("$TAG : Stop observing download notifications")
        if (null != downloadReceiver) {
            unregisterReceiver(downloadReceiver)
            downloadReceiver = null
        }
    }

    override fun onPlayerImagePressed() {
        Logger.logD("$TAG : On player Image pressed. Close bottom sheet")
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Runs the chosen bottom-menu action, then dismisses the actions dialog whatever the item was.
     */
    override fun BottomOptionItemSelected(item: MenuItem) {
        Logger.logD("$TAG: On bottom action click")
        when (item.itemId) {
            R.id.actionContactUs -> {
                expandedViewModel.onContactUsActionClick()
                AnalyticsHelper.fullPlayerActionClick("contact_us")
            }
            R.id.actionDownload -> {
                // Downloads start only when storage permission is already granted. Otherwise
                // permission is requested on Android M and later, and allowReadWriteOperation runs
                // the same download action.
                if (checkForStoragePermission()) {
                    expandedViewModel.onDownloadActionClick()
                    AnalyticsHelper.fullPlayerActionClick("download")
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestStoragePermission()
                    }
                }
            }
            R.id.actionRemoveDownload -> {
                expandedViewModel.onDownloadActionClick(true)
            }
            // Shows a speed picker in which entry 3 of R.array.speed_list is replaced by the
            // localized "normal" label, so the array must have at least four entries. The chosen
            // position is saved so the picker opens on it next time.
            R.id.actionPlayerSpeed -> {
                AnalyticsHelper.fullPlayerActionClick("speed_change")
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.speed_layout, null, false)
                val speedDialog = AlertDialog.Builder(this).setView(view).show()

                val speedList = view.findViewById<ListView>(R.id.speed_list)

                val array = resources.getStringArray(R.array.speed_list)
                array[PreferenceSettings.DEFAULT_SPEED_POSITION] = LocaleUtils.getInstance().getString(R.string.speed_normal)
                val adapter = SpeedListAdapter(this, R.layout.speed_list_item, array)
                adapter.setSelectedPosition(PreferenceSettings.getInstance().getSpeedPosition())
                speedList.adapter = adapter

                speedList.setOnItemClickListener { parent, _, position, _ ->
                    var speed = parent.getItemAtPosition(position) as String
                    val pref = PreferenceSettings.getInstance()
                    pref.setSpeedPosition(position)
                    // Entries without a dot and longer than one character become "1". For example,
                    // the localized normal label becomes speed 1.0, "1.5" stays 1.5 and "2" stays
                    // 2. Pitch is always 1.0.
                    if (!speed.lowercase().contains(".") && speed.length > 1) {
                        speed = "1"
                    }
                    AnalyticsHelper.fullPlayerSpeedChanged(speed)

                    fastForwarding(speed.toFloat(), 1.0F)

                    speedDialog.dismiss()
                }
            }
            // A few durations, and cancel while a timer runs; the service stops playback when
            // the timer runs out.
            R.id.actionSleepTimer -> {
                val minutes = intArrayOf(15, 30, 60)
                val items = minutes.map { getString(R.string.sleep_timer_minutes, it) }.toMutableList()
                if (SleepTimerManager.getInstance().isRunning) {
                    items.add(getString(R.string.sleep_timer_cancel))
                }
                AlertDialog.Builder(this).setTitle(R.string.sleep_timer)
                    .setItems(items.toTypedArray()) { _, which ->
                        if (which < minutes.size) {
                            PlaybackServiceHelper.startSleepTimer(this, minutes[which] * 60_000L)
                        } else {
                            PlaybackServiceHelper.stopSleepTimer(this)
                        }
                    }.show()
            }
            R.id.speech_recognition -> {
                onVoiceButtonPressed()
            }
            R.id.actionShare -> {
                expandedViewModel.onShareActionClick()
                AnalyticsHelper.fullPlayerActionClick("share")
            }
            R.id.actionReminder -> {
                expandedViewModel.onReminderActionClick()
            }
        }
        actionsDialog?.dismiss()
    }

    override fun allowReadWriteOperation() {
        expandedViewModel.onDownloadActionClick()
    }

    /**
     * While a show is downloading, a dialog asks first. The positive button runs the base close,
     * and both buttons dismiss the dialog. That dialog appears only when checkForLiveActivity
     * returns true. Without a download, the base close runs at once.
     */
    override fun closeExpandedPlayer() {
        Logger.logD("$TAG : closeExpandedPlayer()")
        if (expandedViewModel.isShowDownloading) {
            Logger.logD("$TAG : currently downloading. Show warning dialog")
            // Show warning dialog
            val builder = AlertDialog.Builder(this)
            val listener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    super@ExpandedPlayerActivity.closeExpandedPlayer()
                }
                dialog.dismiss()
            }
            builder.setTitle(expandedViewModel.getDownloadDialogTitle())
            builder.setMessage(expandedViewModel.getDownloadDialogMessage())
            builder.setPositiveButton(expandedViewModel.getDownloadDialogPositive(), listener)
            builder.setNegativeButton(expandedViewModel.getDownloadDialogNegative(), listener)
            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                builder.show()
            }
        } else {
            super.closeExpandedPlayer()
        }
    }

    /**
     * closePage and onBackPressed both go through closeExpandedPlayer so the download warning
     * applies to them too.
     */
    override fun closePage() {
        Logger.logD("$TAG: Close Expanded player")
        closeExpandedPlayer()
    }

    /**
     * Speed and pitch go straight to the PlaybackService instance, bypassing the view model.
     */
    override fun fastForwarding(speed: Float, pitch: Float) {
        Logger.logD("$TAG : fast forwarding")
        PlaybackService.getInstance().setPlayerSpeed(speed, pitch)
    }

    /**
     * Does nothing when the features provide no click URL. Otherwise it appends the client id with
     * "&" when the URL already has a query and "?" when it does not. For example, "game?lang=en"
     * becomes "game?lang=en&id=<clientId>".
     */
    override fun gameUrlClicked() {
        val dataStore = SollavoDataStore.getInstance()
        val features = dataStore.clientFeatures

        val url = features?.radioClickUrl()
        val title = LocaleUtils.getInstance().getString(R.string.player_click_url)

        if (url != null) {
            val urlTags = if (url.contains("?")) "&" else "?"

            val clientModel = SollavoDataStore.getInstance().getClientModel(false)
            val webIntent = WebActivity.getWebActivityIntent(
                this,
                url + urlTags + "id=" + clientModel.clientId,
                title,
                false,
                false,
                false
            )
            startActivity(webIntent)
        }
    }

    override fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        return expandedViewModel.isCommandAvailable(command)
    }

    /**
     * A failed model fetch is only logged.
     */
    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("$TAG : notifyModelFetchedFailed()")
    }

    /**
     * The base class handles the fetched model before the view model sees it.
     */
    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        Logger.logD("$TAG : new model fetched with notification name: $notificationName")
        super.notifiedModelFetched(notificationName, model)
        expandedViewModel.onModelFetched(notificationName, model)
    }

    override fun onAdStarted() {
        Logger.logD("$TAG : YouTube player. on ad started")
    }

    override fun onBackPressed() {
        Logger.logD("$TAG : On back pressed. Close player")
        closeExpandedPlayer()
    }

    /**
     * This routing pattern repeats for every transport tap. Audio goes to the base activity, and
     * the video player is driven through the view model.
     */
    override fun onBackwardTapped() {
        Log.d(TAG, "On Backward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped()
        } else {
            expandedViewModel.onBackwardTapped()
        }
    }

    override fun onBackwardTapped30() {
        Log.d(TAG, "On Backward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped30()
        } else {
            expandedViewModel.onBackwardTapped30()
        }
    }

    /**
     * Any buffering callback, whatever its flag, is reported as LOADING.
     */
    override fun onBuffering(isBuffering: Boolean) {
        Logger.logD("$TAG: YouTube player buffering")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.LOADING)
    }

    /**
     * The playlist icon toggles the sheet. A collapsed sheet expands, and any other state,
     * including dragging or settling, collapses it.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.likeAction -> {
                Logger.logD("$TAG : On LIKE button pressed")
                expandedViewModel.onLikeActionClick()
            }
            R.id.dislikeAction -> {
                Logger.logD("$TAG : on DISLIKE button pressed")
                expandedViewModel.onDislikeActionClick()
            }
            R.id.moreActions -> {
                Logger.logD("$TAG : On MORE OPTIONS button pressed")
                expandedViewModel.onMoreActionClick()
            }
            R.id.favoriteStationActions -> {
                Logger.logD("$TAG : On FAVORITES STATION button pressed")
                expandedViewModel.onFavoritesActionClick()
            }
            R.id.playlist -> {
                Logger.logD("$TAG : on PLAYLIST button pressed")
                AnalyticsHelper.fullPlayerBottomSheetOpened()
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    Logger.logD("$TAG: on bottom sheet pressed. Open it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    Logger.logD("$TAG: on bottom sheet pressed. Close it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
    }

    override fun onDescriptionCreated() {
        Logger.logD("$TAG: on description created")
    }

    /**
     * Tells the model about the error, then reads the fallback pair: first is the URL and second
     * is the page title, both cast to String. The activity finishes before the web page is opened.
     */
    override fun onError(reason: YouTubePlayer.ErrorReason?) {
        Logger.logD("$TAG : YouTube player. On Error loading content. Try to open in WebView")
        expandedViewModel.onError(reason)
        Toast.makeText(
            this, LocaleUtils.getInstance().getString(R.string.redirect_to_webview),
            Toast.LENGTH_SHORT
        ).show()
        val url = expandedViewModel.getVideoUrl()?.first as String
        val page = expandedViewModel.getVideoUrl()?.second as String
        val webIntent = WebActivity.getWebActivityIntent(
            this@ExpandedPlayerActivity, url, page, false, false, false
        )

        finish()
        startActivity(webIntent, null, true, false, false)
    }

    override fun onForwardTapped() {
        Log.d(TAG, "On Forward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped()
        } else {
            expandedViewModel.onForwardTapped()
        }
    }

    override fun onForwardTapped30() {
        Log.d(TAG, "On Forward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped30()
        } else {
            expandedViewModel.onForwardTapped30()
        }
    }

    /**
     * Follows the same web fallback as onError, but finishes first and shows the model's redirect
     * text.
     */
    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        error: YouTubeInitializationResult?
    ) {
        finish()
        Log.d(TAG, "Failed to initialize the YoutubePlayer. Try to open the video in Web")
        Toast.makeText(this, expandedViewModel.webViewRedirectString, Toast.LENGTH_SHORT)
            .show()
        val url = expandedViewModel.getVideoUrl()?.first as String
        val page = expandedViewModel.getVideoUrl()?.second as String
        val webIntent = WebActivity.getWebActivityIntent(
            this@ExpandedPlayerActivity, url, page, false, false, false
        )
        startActivity(webIntent, null, true, false, false)
    }

    /**
     * Passes the player and its restored flag to the model and joins the content-layout mini
     * player to it. Any exception during this setup finishes the activity.
     */
    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        youTubePlayer: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        try {
            expandedViewModel.attachYouTubePlayer(youTubePlayer, wasRestored)
            Logger.logD("$TAG: Is youtube player successfully initialised - ${youTubePlayer != null}")
            findViewById<MiniPlayerView>(R.id.player_container).joinToYouTube(youTubePlayer)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onLoaded(videoId: String?) {
        Logger.logD("$TAG : YouTube player. On loaded")
    }

    override fun onLoading() {
        Logger.logD("$TAG : YouTube player. on loading")
    }

    /**
     * The model receives both mini player views and the current playback state before
     * setupExpandedPlayer asks it for the home check and the playlist.
     */
    override fun onMiniPlayerCreated() {
        Logger.logD("$TAG: on player created. Setup expanded player ")
        Logger.logD("$SETUP_TAG: on player created. Setup expanded player ")
        expandedViewModel.setCurrentPlayer(
            miniPlayerView,
            findViewById(R.id.player_container),
            PlaybackServiceHelper.getPlaybackState()
        )
        setupExpandedPlayer()
    }


    override fun onVideoStarted() {
        Logger.logD("$TAG : YouTube player. on video started")
    }

    /**
     * A close request force-finishes this instance. Any other intent is loaded into the existing
     * model with no saved bundle, or builds the model if none exists yet.
     */
    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logD("$TAG : On new Intent triggered")
        if (intent.getBooleanExtra(CLOSE_OPENED_KEY, false)) {
            forceClosed = true
            finish()
        } else {
            // if expandedViewModel is lateInit, check it.
            if (::expandedViewModel.isInitialized) {
                setupRepository(intent, null)
            } else {
                setupPlayerViewModel(null)
            }
        }
    }

    /**
     * The toolbar home button opens the drawer in full-player-home mode and closes the player
     * otherwise.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                Logger.logD("$TAG : home button pressed:")
                if (expandedViewModel.isFullPlayerHome) {
                    openDrawer()
                    Logger.logD("$TAG : It's a full player. Open Drawer")
                } else {
                    closeExpandedPlayer()
                    Logger.logD("$TAG : It's a simple player. close it.")
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unregisters the download receiver. It is registered again only when the player-type observer
     * next sees POSTPLAYER.
     */
    override fun onPause() {
        super.onPause()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onPause called")
        stopObservingDownloadNotifications()
        expandedViewModel.onPause()
    }

    override fun onPauseTapped() {
        Log.d(TAG, "On Pause button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onPauseTapped()
        } else {
            expandedViewModel.pauseVideo()
        }
    }

    override fun onPaused() {
        Logger.logD("$TAG: YouTube video paused")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.PAUSED)
    }

    override fun onPlayTapped() {
        Log.d(TAG, "On Play button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            // A stop from the notification forgets the played show: play plays the show shown here.
            if (PlaybackDataStore.getInstance().playedShow == null) {
                PlaybackDataStore.getInstance().playedShow = expandedViewModel.showContentLiveData.value
            }
            super.onPlayTapped()
        } else {
            expandedViewModel.playVideo()
        }
    }

    override fun onPlaybackStateChanged(playbackState: PlaybackService.PlaybackState?) {
        Logger.logD("$TAG : onPlaybackStateDidChanged()")
    }

    override fun onPlaying() {
        Logger.logD("$TAG: YouTube player playing")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.PLAYING)
    }

    /**
     * Both mini players show the current station name. The pager player gets the station logo,
     * while the content-layout player gets the local dropdown icon and shares the pager player's
     * callback, so both send controls to one handler.
     */
    override fun onResume() {
        super.onResume()
        val found = findViewById<HeroViewV2>(R.id.showDetailsHeroView)?.visibility == View.VISIBLE
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onResume called. Heroview success found $found")
        expandedViewModel.onResume()
        miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName())
        findViewById<MiniPlayerView>(R.id.player_container).setPlayerStationName(
            SollavoDataStore.getInstance().getCurrentStationName()
        )

        miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl())
        findViewById<MiniPlayerView>(R.id.player_container).setPlayerStationLogo(
            ImageUtils.generateLocalPath(R.drawable.ic_dropdown_black)
        )
        findViewById<MiniPlayerView>(R.id.player_container).setPlayerCallback(miniPlayerView.getPlayerCallback())

        findViewById<HeroViewV2>(R.id.showDetailsHeroView).setAllowAdRequest(true)
    }

    /**
     * The model's bundle is merged in before super saves state. On recreation it comes back
     * through setupRepository as savedInstance.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Logger.logD("$TAG : onSaveInstanceState")
        outState.putAll(expandedViewModel.saveInstance())
        super.onSaveInstanceState(outState)
    }

    override fun onSeekTo(newPositionMillis: Int) {
        Logger.logD("$TAG: Youtube player. OnSeekTo")
    }

    /**
     * Data validity is checked again on every start, after the model's own onStart.
     */
    override fun onStart() {
        super.onStart()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStart called")
        expandedViewModel.onStart()
        expandedViewModel.checkForValidData()
    }

    /**
     * handleShowOnExit runs only on a normal finish. It is skipped when the activity is merely
     * stopped (isFinishing is false, for example when backgrounded) or was force-closed. The
     * hero's switch timer is cleared in every case.
     */
    override fun onStop() {
        super.onStop()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStop called: $this")
        expandedViewModel.onStop()
        findViewById<HeroViewV2>(R.id.showDetailsHeroView).clearSwitchTimer()
        if (isFinishing && !forceClosed) {
            expandedViewModel.handleShowOnExit()
        } else {
            Logger.logD("$TAG: Cannot handle show on exit, because isFinishing = $isFinishing and isForceClose = $forceClosed")
        }
    }

    override fun onStopTapped() {
        Log.d(TAG, "On Stop button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onStopTapped()
        } else {
            expandedViewModel.stopVideo()
        }
    }

    override fun onStopped() {
        Logger.logD("$TAG: YouTube player stopped")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.INITIAL)
    }

    /**
     * A false result from addReminder means no show was found and only a toast is shown. On
     * success a toast is shown and the model is told through reminderAdded. The dialog is shown
     * only when checkForLiveActivity returns true.
     */
    private fun addReminderDialog() {
        Logger.logD("$TAG: Display reminder dialog to user")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_message))
        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { _, _ ->
            if (!expandedViewModel.addReminder()) {
                Logger.logD("$TAG: Cannot find any show for reminding")
                Toast.makeText(
                    this,
                    LocaleUtils.getInstance().getString(R.string.reminder_not_found_toast),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this,
                    LocaleUtils.getInstance().getString(R.string.reminder_added_toast),
                    Toast.LENGTH_SHORT
                ).show()
                expandedViewModel.reminderAdded()
            }
        }.setNegativeButton(
            LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title),
            addReminderCancelListener
        )
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    /**
     * Confirming removes the reminder and shows a toast. Cancelling only dismisses the dialog.
     * Display uses the same live-activity check.
     */
    private fun removeReminderDialog() {
        Logger.logD("$TAG: Hide reminder dialog")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message))
            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { _, _ ->
                expandedViewModel.removeReminder()
                Toast.makeText(
                    this,
                    LocaleUtils.getInstance().getString(R.string.reminder_removed_toast),
                    Toast.LENGTH_SHORT
                ).show()

            }
            .setNegativeButton(
                LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title),
                removeReminderCancelListener
            )
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    /**
     * The end of a video advances the same way a forward tap does.
     */
    override fun onVideoEnded() {
        Logger.logD("$TAG : YouTube player. On video ended")
        onForwardTapped()
    }

    /**
     * Voice commands for pause, next, previous and resume reuse the tap handlers, so they follow
     * the same audio and video routing.
     */
    override fun pauseCommand() {
        Logger.logD("$TAG: on Pause pressed")
        onPauseTapped()
    }

    override fun playNext() {
        Logger.logD("$TAG: on Next button pressed")
        onForwardTapped()
    }

    override fun playPrevious() {
        Logger.logD("$TAG: on Previous button pressed")
        onBackwardTapped()
    }

    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        Logger.logD("$TAG : refreshPage()")
        expandedViewModel.refreshPage(show, song, isLive)
    }

    override fun resumePlaying() {
        Logger.logD("$TAG: on Play button pressed - resume playing")
        onPlayTapped()
    }

    /**
     * Rewinds go straight to the PlaybackService instance.
     */
    override fun rewinds(speed: Float) {
        Logger.logD("$TAG : rewinds player with speed: $speed")
        PlaybackService.getInstance().rewindsPlayback(speed)
    }

    /**
     * Every title change first forces a white toolbar and tints the dropdown image and station
     * name black.
     */
    override fun setToolbarTitle(title: String?) {
        Logger.logD("$TAG : set toolbar Title")
        findViewById<FrameLayout>(R.id.toolbar_container).background =
            ContextCompat.getDrawable(this, R.color.white)

        val color = ContextCompat.getColor(this, R.color.black)
        findViewById<ImageView>(R.id.dropdownImage).setColorFilter(
            color, PorterDuff.Mode.MULTIPLY
        )
        findViewById<TextView>(R.id.popupStationName).setTextColor(color)

        super.setToolbarTitle(title)
    }

    /**
     * Only a LOADED client triggers a data validity check. A null client or any other state does
     * nothing.
     */
    override fun stateChanged(client: SollavoClient?) {
        Logger.logD("$SETUP_TAG: SollavoClient loaded state - ${client?.state}")

        if (client?.state === SollavoClient.ClientState.LOADED) {
            expandedViewModel.checkForValidData()
        }
    }

    /**
     * After the base update, the model receives the state with its second argument set to false.
     * The duration row is shown only when the model's duration is non-empty, and its icon always
     * matches the text's visibility.
     */
    override fun updateMiniPlayerUI(playbackState: PlaybackService.PlaybackState) {
        Logger.logD("$TAG: Update player UI")
        super.updateMiniPlayerUI(playbackState)
        expandedViewModel.setPlayerState(playbackState, false)

        descriptionDuration.visibility = if (TextUtils.isEmpty(expandedViewModel.duration)) {
            View.GONE
        } else {
            descriptionDuration.text = expandedViewModel.duration
            View.VISIBLE
        }
        descriptionDurationImg.visibility = descriptionDuration.visibility
    }

    /**
     * Intent extra keys and log tags. Within this class, only CLOSE_OPENED_KEY is read, in
     * onNewIntent.
     */
    companion object {

        private const val TAG = "ExpandedPlayerActivity"
        private const val SETUP_TAG = "ExpandedSETUP"

        const val USER_SUBSCRIBED_KEY = "com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
        const val USER_LOGGEDIN_KEY = "com.sollavo.activities.expanded.USER_LOGGEDIN_KEY"
        const val FROM_DEEP_LINK = "com.sollavo.activities.expanded.FROMDEEPLINK"
        const val PLAYED_POST_SHOW = "com.sollavo.activities.expanded.PLAYED_POST_SHOW"
        const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
        const val CLOSE_OPENED_KEY = "com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY"
        const val ISPLAYABLE = "com.sollavo.activities.expanded.ISPLAYABLE"
        const val ENDLESS_KEY = "com.sollavo.activities.expanded.ENDLESS"
        const val SHAREDNAME_KEY = "com.sollavo.activities.expanded.SHAREDNAME"
        const val AUTOOPENPLAYER = "com.sollavo.activities.expanded.AUTOOPENPLAYER"
        const val AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY"
        const val AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"


        /**
         * Lets Java callers build a video intent without a Companion reference. All the work is
         * delegated to ExpandedPlayerViewModel.getVideoIntent.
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
            return ExpandedPlayerViewModel.getVideoIntent(
                context,
                url,
                title,
                summary,
                allowsLandscape,
                showMenuButton,
                enableBanners
            )
        }
    }

}
