/*
 * Connects an expanded-player screen to ExpandedPlayerRepository. UI actions, lifecycle calls and
 * setters are forwarded to the repository. Repository callbacks arrive through the listener
 * interface and are turned into LiveData values the screen observes. Private MutableLiveData
 * fields are written only by this class and exposed as read-only LiveData. Some getters instead
 * return the repository's own state or LiveData directly, read fresh on each access. Values set
 * from the caller's thread use setValue. The two coroutine-based methods use postValue, because
 * they run on a background dispatcher.
 */
package com.sollavo.v2.models

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.Model
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView
import com.nobexinc.v2.rc.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Also serves as the repository's ExpandedRepositoryListener. The overridden callbacks (play,
 * onPlayNow, onPlayShow, openSCLink and the preroll creators) are how the repository pushes events
 * back into LiveData.
 */
class ExpandedPlayerViewModel(private val playerRepository: ExpandedPlayerRepository) : ViewModel(), ExpandedPlayerRepository.ExpandedRepositoryListener {

    init {
        // Registers this instance as the repository's listener as soon as it is built, so
        // callbacks reach this object rather than an earlier listener.
        playerRepository.listener = this
    }

    private val _showLiveData = MutableLiveData<ShowModel?>()

    private val _songLiveData = MutableLiveData<SongModel?>()

    private val _pageRefreshLiveData = MutableLiveData<Model>()

    /**
     * Written only by checkForValidData, with a snapshot of the global SollavoClient.state.
     */
    private val _nobeClientLiveData = MutableLiveData<SollavoClient.ClientState>()

    private val _playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()

    /**
     * Holds whatever map setupVideoPlayer returns, keyed by Int; manageVideoPlayer can also set it
     * to null.
     */
    private val _videoPlayerLiveData = MutableLiveData<Map<Int, Any?>?>()

    private val _downloadLiveData = MutableLiveData<Boolean>()

    /**
     * Map with the keys "image", "click" and "time", built in onCreatePrerollIntent.
     */
    private val _prerollIntentLiveData = MutableLiveData<Map<String, Any?>>()

    /**
     * The first component is always true when set; the second carries the preroll, which may be
     * null.
     */
    private val _playNowLiveData = MutableLiveData<Pair<Boolean, PrerollModel?>>()

    private val _playShowLiveData = MutableLiveData<Boolean>()

    /**
     * Map with the keys "frameUrl" and "time", built in onCreatePrerollDialog.
     */
    private val _prerollDialogLiveData = MutableLiveData<Map<String, Any?>>()

    private val _soundCloudLiveData = MutableLiveData<String>()

    /**
     * Map with the keys "show", "isDeepLink" and "preroll", built in play.
     */
    private val _onPlayLiveData = MutableLiveData<Map<String, Any?>>()

    private val _homePlayerLiveData = MutableLiveData<Boolean>()

    /**
     * Pairs the favorite flag with the drawable resource to show: true goes with ic_star_selected
     * and false with ic_star.
     */
    private val _favoriteStationLiveData = MutableLiveData<Pair<Boolean, Int>>()

    private val _favoriteVisibilityLiveData = MutableLiveData<Boolean>()

    /**
     * Set to true only in onStart, after the repository has handled the start.
     */
    private val _startLiveData = MutableLiveData<Boolean>()

    private val _genericLiveData = MutableLiveData<GenericListAdapter>()

    /**
     * Filled from a background coroutine with the result of the repository's reminder action.
     */
    private val _reminderLiveData = MutableLiveData<Boolean>()

    fun addReminder() = playerRepository.addReminder()

    fun attachDownloadManager(downloadManager: ShowsDownloadManager) {
        // Stores the manager on the repository, which reads it when handling downloads.
        playerRepository.downloadManager = downloadManager
    }

    fun attachYouTubePlayer(youtubePlayer: YouTubePlayer?, wasRestored: Boolean) {
        with(playerRepository) {
            mYouTubePlayer = youtubePlayer
            // The player is stored first, so configuration runs against this player, which may be
            // null. wasRestored is passed through unchanged.
            configureYouTubePlayer(wasRestored)
        }
    }

    fun bottomSheetExists() = playerRepository.bottomSheetAvailable()

    fun checkForAutoPlay() = playerRepository.checkShouldAutoPlay()

    /**
     * Uses setValue, so it must run on the main thread, and it notifies observers even when the
     * state is unchanged.
     */
    fun checkForValidData() = _nobeClientLiveData.setValue(SollavoClient.state)

    fun checkFullPlayerHome() = _homePlayerLiveData.setValue(playerRepository.isFullPlayerAsHome)

    fun checkGCM() = playerRepository.checkGCM()

    fun checkIsPlayable() = playerRepository.getPlayableLiveData()

    fun checkPlayerType() = playerRepository.playerType

    /**
     * Runs on GlobalScope, so results are sent with postValue and the returned Job is not tied to
     * the ViewModel. Example: the station is a favorite at the first check but is removed within
     * the one-second wait. The second check fails, nothing is posted, and observers keep their
     * previous value.
     */
    fun checkStationInFavorites() = GlobalScope.launch {
        // Apps that are not the full Sollavo radio never query favorites and always report false
        // with the plain star icon.
        if (!playerRepository.isFullSollavoRadio()) {
            Logger.logD("Check for station in favorites. It's not a Sollavo radio app")
            _favoriteStationLiveData.postValue(false to R.drawable.ic_star)
        } else if (!playerRepository.checkStationInFavorites()) {
            Logger.logD("Check for station in favorites. Station NOT in favorites")
            _favoriteStationLiveData.postValue(false to R.drawable.ic_star)
        } else {
            // Waits a second before marking the station as a favorite, unless it was removed meanwhile
            delay(1000L)
            // Rechecks after the delay; only a still-positive answer posts the selected star.
            if (playerRepository.checkStationInFavorites()) {
                Logger.logD("Check for station in favorites. Station in favorites")
                _favoriteStationLiveData.postValue(true to R.drawable.ic_star_selected)
            }
        }
    }

    fun getDownloadDialogMessage() = playerRepository.getDownloadDialogMessage()

    fun getDownloadDialogNegative() = playerRepository.getDownloadDialogNegative()

    fun getDownloadDialogPositive() = playerRepository.getDownloadDialogPositive()

    fun getDownloadDialogTitle() = playerRepository.getDownloadDialogTitle()

    fun getDownloadErrorMessage() = playerRepository.downloadErrorMessage

    val downloadLiveData: LiveData<Boolean> get()  = _downloadLiveData

    /**
     * Each of these get() properties reads the repository again on every access rather than
     * caching a value.
     */
    val downloadProgress get() = playerRepository.percentProgress

    val downloadStateLiveData get() = playerRepository.previousDownloadState

    val duration get() = playerRepository.getDuration()

    val favoriteStationLiveData: LiveData<Pair<Boolean, Int>> get() = _favoriteStationLiveData

    val favoriteVisibilityLiveData: LiveData<Boolean> get() = _favoriteVisibilityLiveData

    val genericLiveData: LiveData<GenericListAdapter> get() = _genericLiveData

    val homePlayerLiveData: LiveData<Boolean> get() = _homePlayerLiveData

    val nobeClientLiveData: LiveData<SollavoClient.ClientState> get() = _nobeClientLiveData

    val onPlayLiveData: LiveData<Map<String, Any?>> get() = _onPlayLiveData

    val pageRefreshLiveData: LiveData<Model> get() = _pageRefreshLiveData

    val playNowLiveData: LiveData<Pair<Boolean, PrerollModel?>> get() = _playNowLiveData

    val playShowLiveData: LiveData<Boolean> get() = _playShowLiveData

    val playerTypeLiveData: LiveData<MiniPlayerView.PlayerType> get() = _playerTypeLiveData

    val prerollDialogLiveData: LiveData<Map<String, Any?>> get() = _prerollDialogLiveData

    val prerollIntentLiveData: LiveData<Map<String, Any?>> get() = _prerollIntentLiveData

    val reminderLiveData: LiveData<Boolean> get() = _reminderLiveData

    val showAddDate get() = playerRepository.postTime

    /**
     * Hands out the repository's mShow as it stands.
     */
    val showContentLiveData get() = playerRepository.mShow

    val showLiveData: LiveData<ShowModel?> get() = _showLiveData

    val songLiveData: LiveData<SongModel?> get() = _songLiveData

    val soundCloudLiveData: LiveData<String> get() = _soundCloudLiveData

    val startLiveData: LiveData<Boolean> get() = _startLiveData

    /**
     * Each read calls the repository's getTip again.
     */
    val tip get() = playerRepository.getTip()

    val videoPlayerLiveData: LiveData<Map<Int, Any?>?> get() = _videoPlayerLiveData

    fun getVideoUrl() = playerRepository.getVideoUrl()

    val webViewRedirectString get() = playerRepository.getWebViewRedirectString()

    fun getYoutubePlayer() = playerRepository.getYoutubePlayer()

    fun handleDownloadStateChanged(intent: Intent) {
        playerRepository.handleDownloadStateChanged(intent)
    }

    fun handleShowOnExit() {
        playerRepository.handleShowOnExit()
    }

    fun isActionAvailable(action: ExpandedPlayerRepository.PlayerActions) = playerRepository.isActionAvailable(action)

    fun isCommandAvailable(command: SpeechToTextUtil.Command?) = playerRepository.isCommandAvailable(command)

    val isFullPlayerHome get() = playerRepository.isFullPlayerAsHome

    val isShowDownloading get() = playerRepository.isShowDownloading()

    val isVideoPlayer get() = playerRepository.videoPlayer()

    fun likeStateLiveData() = playerRepository.likeStatus

    fun manageVideoPlayer() {
        // Replaces the video state with the repository's freshly built setup. This must be called
        // on the main thread.
        _videoPlayerLiveData.value = playerRepository.setupVideoPlayer()
    }

    fun menuLiveData() = playerRepository.menu

    fun onBackwardTapped() {
        playerRepository.onBackwardTapped()
    }

    fun onBackwardTapped30() {
        playerRepository.onBackwardTapped30()
    }

    fun onContactUsActionClick() {
        playerRepository.onContactUsActionClick()
    }

    override fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?) {
        // Observers look up the preroll values by these exact string keys.
        HashMap<String, Any?>().apply {
            put("frameUrl", iFrameURL)
            put("time", prerollTime)
            _prerollDialogLiveData.value = this
        }
    }

    override fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int) {
        // Each call creates a new map, so an observer never sees a map that is later changed.
        HashMap<String, Any?>().apply {
            put("image", prerollImage)
            put("click", prerollClick)
            put("time", prerollTime)
            _prerollIntentLiveData.value = this
        }
    }

    fun onDislikeActionClick() {
        playerRepository.onDislikeActionClick()
    }

    fun onDownloadActionClick(isRemoved: Boolean = false) {
        playerRepository.onDownloadActionClick(isRemoved)
    }

    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        playerRepository.onError(errorReason)
    }

    /**
     * The repository toggles the favorite and returns the new state. with() pairs it with the
     * matching icon. Example: a return of true posts (true, ic_star_selected). The expression
     * yields Unit, not the Boolean.
     */
    fun onFavoritesActionClick() = with(playerRepository.onFavoritesActionClick()) {
        _favoriteStationLiveData.value = this to if (this) R.drawable.ic_star_selected else R.drawable.ic_star
    }

    fun onForwardTapped() {
        playerRepository.onForwardTapped()
    }

    fun onForwardTapped30() {
        playerRepository.onForwardTapped30()
    }

    fun onLikeActionClick() {
        playerRepository.onLikeActionClick()
    }

    fun onModelFetched(notificationName: String?, model: Any?) {
        playerRepository.onModelFetched(notificationName, model)
    }

    fun onMoreActionClick() {
        playerRepository.onMoreActionClick()
    }

    fun onPause() {
        playerRepository.onPause()
    }

    override fun onPlayNow(prerollModel: PrerollModel?) {
        // Always marks the request as active. A null prerollModel means the play goes ahead
        // without a preroll.
        _playNowLiveData.value = true to prerollModel
    }

    override fun onPlayShow() {
        // Sends a one-shot true; observers receive it again on every call, even though the value
        // does not change.
        _playShowLiveData.value = true
    }

    /**
     * The repository call runs inside the coroutine, off the caller's thread, and its Boolean
     * result is posted once available.
     */
    fun onReminderActionClick() = GlobalScope.launch {
        _reminderLiveData.postValue(playerRepository.onReminderActionClick())
    }

    fun onResume() {
        playerRepository.onResume()
    }

    fun onShareActionClick() {
        playerRepository.onShareActionClick()
    }

    fun onStart() {
        // The repository's start handling finishes before observers of startLiveData are told the
        // screen has started.
        playerRepository.onStart()
        _startLiveData.value = true
    }

    fun onStop() {
        playerRepository.onStop()
    }

    override fun openSCLink(streamUrl: String?) {
        // The URL may be null, and observers receive it unchanged.
        _soundCloudLiveData.value = streamUrl
    }

    fun pauseVideo() {
        playerRepository.pauseVideo()
    }

    /**
     * The "isDeepLink" entry carries isFromDeepLink, so observers can tell a deep-link play from
     * any other.
     */
    override fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?) {
        // A new map per call packs the show, deep-link flag and preroll for the single
        // onPlayLiveData observer.
        HashMap<String, Any?>().apply {
            put("show", show)
            put("isDeepLink", isFromDeepLink)
            put("preroll", prerollModel)
            _onPlayLiveData.value = this
        }
    }

    fun playVideo() {
        playerRepository.playVideo()
    }

    fun playingVideo() = playerRepository.playingVideo()

    fun podcastResultLiveData() = playerRepository.podcastResult

    fun postClickLiveData() = playerRepository.postClick

    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        // The repository decides which Model reflects the given show, song and live flag; that
        // result is what observers redraw from.
        _pageRefreshLiveData.value = playerRepository.refreshPage(show, song, isLive)
    }

    fun reminderAdded() {
        playerRepository.reminderAdded()
    }

    fun removeReminder() {
        playerRepository.removeReminder()
    }

    fun requestFavoritesButtonVisibility() {
        // Favorites are offered only when the repository reports the full radio app, matching the
        // early exit in checkStationInFavorites.
        _favoriteVisibilityLiveData.value = playerRepository.isFullSollavoRadio()
    }

    fun saveInstance() = playerRepository.saveInstance()

    /**
     * When no playback state is given, the repository receives INITIAL along with the two mini
     * players.
     */
    fun setCurrentPlayer(player: MiniPlayerView,
                         topPlayer: MiniPlayerView,
                         playbackState: PlaybackService.PlaybackState = PlaybackService.PlaybackState.INITIAL) {
        playerRepository.setMiniPlayer(player, topPlayer, playbackState)
    }

    fun setIsOndemandOnly(isOndemandOnly: Boolean) {
        playerRepository.isOnDemandOnly = isOndemandOnly
    }

    fun setLastPlayedShow(lastPlayedShow: ShowModel?) {
        playerRepository.lastPlayedShow = lastPlayedShow
    }

    fun setPageSourceValue(pageSource: String) {
        playerRepository.pageSourceValue = pageSource
    }

    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean = true) {
        playerRepository.setPlayerState(state, updateMiniPlayer)
    }

    fun setup(intent: Intent, savedInstanceState: Bundle?) {
        playerRepository.setup(intent, savedInstanceState)
    }

    fun setupPlaylist() {
        // Publishes the adapter the repository builds for the playlist.
        _genericLiveData.value = playerRepository.setupPlaylist()
    }

    fun shoulFinishLiveData() = playerRepository.shouldFinishActivity()

    fun shouldAttachDescription() = playerRepository.shouldAttachDescription()

    fun stopVideo() {
        playerRepository.stopVideo()
    }

    fun toastLiveData() = playerRepository.toast

    companion object {
        @JvmStatic
        fun getVideoIntent(
                context: Context,
                url: String,
                title: String?,
                summary: String?,
                allowsLandscape: Boolean,
                showMenuButton: Boolean,
                enableBanners: Boolean
        ) = ExpandedPlayerRepository.getVideoIntent(context, url, title, summary, allowsLandscape, showMenuButton, enableBanners)
    }
}
