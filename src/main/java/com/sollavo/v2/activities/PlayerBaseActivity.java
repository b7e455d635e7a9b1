package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.Logger;

/**
 * Base of every screen that follows playback: it connects a media controller to PlaybackService,
 * hears the service's playback state broadcast, and hands the data store's notifications of the
 * current show, the playing songs and the played show on to the screen.
 */
public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener {

    private static final String[] STATION_NOTIFICATIONS = {
            SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION};

    private MediaBrowserCompat mediaBrowser;

    private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        MediaControllerCompat.setMediaController(PlayerBaseActivity.this,
                                new MediaControllerCompat(PlayerBaseActivity.this, mediaBrowser.getSessionToken()));
                        onMediaControllerConnected();
                    }
                }, null);
        mediaBrowser.connect();
    }

    /** Runs once the media controller of the playback session is attached to this screen. */
    protected void onMediaControllerConnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(playbackStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        SollavoDataStore.getInstance().registerListeners(this, STATION_NOTIFICATIONS);
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(playbackStateReceiver);
        SollavoDataStore.getInstance().unregisterListeners(this, STATION_NOTIFICATIONS);
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onDestroy() {
        mediaBrowser.disconnect();
        super.onDestroy();
    }

    protected void onPlaybackBroadcast(Intent intent) {
        PlaybackService.PlaybackState state = (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
        if (state != null) {
            onPlaybackStateChanged(state);
        }
    }

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

    /** New now-playing data: the show on air or played, its current song, and whether it is live. */
    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isLiveStream);

    /** The retry button of the error view asks for the screen's main data again. */
    protected void retryMainModelRequest() {
    }

    protected void onNewCurrentShow(ShowModel show) {
    }

    @Override
    public final void onModelFetched(String key, Object model) {
        notifiedModelFetched(key, model);
    }

    @Override
    public final void onModelFetchFailed(String key, Throwable error) {
        notifiedModelFetchFailed(key, error);
    }

    protected void notifiedModelFetched(String key, Object model) {
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(key)) {
            onNewCurrentShow((ShowModel) model);
        }
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(key) || SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(key)) {
            refreshPageFromStore();
        }
    }

    /** Hands refreshPage the show on air and the playing song that the data store holds. */
    protected void refreshPageFromStore() {
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        refreshPage(show, songs != null ? songs.getCurrentSong() : null, songs != null && songs.getIsLive());
    }

    protected void notifiedModelFetchFailed(String key, Throwable error) {
        Logger.logE("PlayerBaseActivity: " + key + " failed", error);
    }

    /**
     * Starts a screen. With checkConnection it is not started while the device is offline; with
     * clearTop the screens above an existing instance close; with finishCurrent this one closes.
     */
    public void startActivity(Intent intent, Bundle options, boolean checkConnection, boolean clearTop, boolean finishCurrent) {
        if (checkConnection && !ConnectionListener.getInstance().checkConnection()) {
            PlaybackService.showConnectionLostMessage(this);
            return;
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent, options);
        if (finishCurrent) {
            finish();
        }
    }
}
