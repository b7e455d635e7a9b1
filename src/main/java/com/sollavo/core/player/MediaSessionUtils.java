/*
 * The playback service passes itself in, and this object keeps its media session active, with a
 * callback that turns controller commands into PlaybackServiceHelper calls, StationSwitcher
 * switches or plays of shows found among the current station's podcasts. Player states arrive
 * through onStateChanged, which publishes the session state, rebuilds metadata from the data
 * stores and then posts or refreshes the notification. buildNotification reads the state and
 * metadata fields set just before it. serviceStartedForeground follows the startForeground and
 * stopForeground calls made here, and androidAutoPlay decides whether a station switch shows as
 * connecting. The public state methods are synchronized on this object.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.utils.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The playback service's media session: the state and metadata that the lock screen, the car and
 * other controllers show, the media notification that keeps the service in the foreground, and
 * the commands those controllers send (play a station or an on-demand item, search, skip).
 */
public class MediaSessionUtils implements DataStore.ModelsListener {

    /**
     * One id for startForeground, notify and cancel, so each call replaces or removes the same
     * notification rather than adding another.
     */
    static final int NOTIFICATION_ID = 18650;
    /**
     * buildNotification creates this channel on every build from O on; creating it again with the
     * same id does not add a second channel.
     */
    private static final String CHANNEL_ID = "sollavo_playback";
    /**
     * Advertised with every playback state set here, so controllers offer the same commands in any
     * state; each maps to a SessionCallback method.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    private final PlaybackService service;
    private final MediaSessionCompat session;
    /**
     * Null until setPendingIntent is called; it is the notification's tap intent.
     */
    private PendingIntent contentIntent;
    /**
     * True after startForeground, false after stopForeground; onStateChanged uses it to refresh
     * the notification without entering the foreground again.
     */
    private boolean serviceStartedForeground;
    /** True once a controller (the car, the assistant) started playback through the session. */
    private boolean androidAutoPlay;
    /**
     * Replaced, not appended to, by each search whose text matches no station name; it may be
     * empty after a search that found nothing.
     */
    private List<MediaSessionCompat.QueueItem> searchResult = new ArrayList<>();
    /**
     * The last state given to onStateChanged; buildNotification reads it to choose between the
     * Play and Pause actions.
     */
    private PlayerWrapper.State state = PlayerWrapper.State.IDLE;
    /**
     * Null until callManageMetadata first runs; until then the notification falls back to the
     * station name as its title.
     */
    private MediaMetadataCompat metadata;
    public boolean managedMetadata;

    public MediaSessionUtils(PlaybackService service) {
        this.service = service;
        session = new MediaSessionCompat(service, "PlaybackService");
        // With these flags, media buttons and transport controls reach SessionCallback.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new SessionCallback());
        // Made active at once so controllers can see the session before anything plays.
        session.setActive(true);
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return session.getSessionToken();
    }

    public MediaSessionCompat getMediaSession() {
        return session;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        contentIntent = pendingIntent;
        // The same intent opens from the notification and from controllers that show the session's
        // activity.
        session.setSessionActivity(pendingIntent);
    }

    public void setParams(Bundle extras) {
        session.setExtras(extras);
    }

    public boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    public void setAndroidAutoPlay(boolean androidAutoPlay) {
        this.androidAutoPlay = androidAutoPlay;
    }

    /** The results of the last search, as queue items whose ids index the station's posts. */
    public List<MediaSessionCompat.QueueItem> getSearchResult() {
        return searchResult;
    }

    /** Puts the service in the foreground at once, before there is anything to play. */
    public synchronized void publishFakeNotification() {
        // There may be no metadata yet, so the title is the current station's name and the text is
        // empty.
        service.startForeground(NOTIFICATION_ID, buildNotification());
        serviceStartedForeground = true;
    }

    public synchronized void onStateChanged(PlayerWrapper.State newState) {
        state = newState;
        // Live streams have no known position, so the position is unknown and the speed is 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(toSessionState(newState), PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
        // Metadata is rebuilt before the notification so that its title and text match the new
        // state.
        callManageMetadata();
        // STARTED or PREPARING enters the foreground; any other state only refreshes the
        // notification, and only if the service is foreground or the state is PAUSED. For example,
        // ERROR after playing refreshes it with a Play action, while IDLE before any foreground
        // posts nothing.
        if (newState == PlayerWrapper.State.STARTED || newState == PlayerWrapper.State.PREPARING) {
            service.startForeground(NOTIFICATION_ID, buildNotification());
            serviceStartedForeground = true;
        } else if (serviceStartedForeground || newState == PlayerWrapper.State.PAUSED) {
            notificationManager().notify(NOTIFICATION_ID, buildNotification());
        }
    }

    public synchronized void onPlay() {
        // Reactivates the session before entering the foreground.
        session.setActive(true);
        service.startForeground(NOTIFICATION_ID, buildNotification());
        serviceStartedForeground = true;
    }

    /** Paused: the notification stays, but the service may leave the foreground. */
    public synchronized void onPause() {
        // Passing false keeps the notification on screen; notify then redraws it with the paused
        // state.
        service.stopForeground(false);
        serviceStartedForeground = false;
        notificationManager().notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Leaves the foreground. Between the two streams of a station switch the notification stays,
     * and a switch the car asked for shows as connecting.
     */
    public synchronized void onStop(boolean isStationSwitching) {
        // Connecting only when both hold: a station switch with androidAutoPlay true gives
        // STATE_CONNECTING, and a switch without it, or any plain stop, gives STATE_STOPPED.
        int sessionState = isStationSwitching && androidAutoPlay
                ? PlaybackStateCompat.STATE_CONNECTING : PlaybackStateCompat.STATE_STOPPED;
        session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(ACTIONS)
                .setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
        // The notification is removed on a plain stop and kept during a switch, when the next
        // stream follows at once.
        service.stopForeground(!isStationSwitching);
        serviceStartedForeground = false;
    }

    public synchronized void onDestroy() {
        // The session is deactivated and released before the notification is cancelled; it cannot
        // be used again afterwards.
        session.setActive(false);
        session.release();
        notificationManager().cancel(NOTIFICATION_ID);
    }

    /** Publishes what plays: the played show, else the current station's show, with its song. */
    public synchronized void callManageMetadata() {
        // A played on-demand show takes precedence over the station's current show.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = SollavoDataStore.getInstance().getCurrentShow();
        }
        SongModel song = currentSong(show);
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        // A show with no name or an empty one falls back to the station name.
        String title = show != null && !TextUtils.isEmpty(show.getName()) ? show.getName() : station;
        // "Artist - Title" while a song is known, else the station name again.
        String subtitle = song != null ? song.getArtist() + " - " + song.getTitle() : station;
        // Song art first, then show art, else no art URI.
        String image = song != null && song.getImageUrl() != null ? song.getImageUrl()
                : show != null ? show.getImageUrl() : null;
        metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, station)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, show != null ? show.getStreamUrl() : null)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image)
                .build();
        session.setMetadata(metadata);
    }

    /** The song on air, while the show is the live one. */
    private static SongModel currentSong(ShowModel show) {
        // Any show that is not both live and endless gives no song. With no show at all, the
        // playing song is still looked up.
        if (show != null && !(show.isLive() && show.isEndless())) {
            return null;
        }
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        return songs != null ? songs.getCurrentSong() : null;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        CharSequence title = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
        CharSequence text = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) : null;
        // PREPARING counts as playing, so a buffering stream offers Pause.
        boolean playing = state == PlayerWrapper.State.STARTED || state == PlayerWrapper.State.PREPARING;
        long toggle = playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
        // The toggle is action 0, the only one in the compact view; swiping the notification away
        // sends a stop through the media button receiver.
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(title != null ? title : SollavoDataStore.getInstance().getCurrentStationName())
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.logo_station))
                .setColor(ContextCompat.getColor(service, R.color.accentDark))
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP))
                .addAction(new NotificationCompat.Action(0, LocaleUtils.getInstance().getString(playing ? R.string.pause : R.string.play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, toggle)))
                .addAction(new NotificationCompat.Action(0, LocaleUtils.getInstance().getString(R.string.stop),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP)))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * IDLE, STOPPED and PLAYBACK_COMPLETE take the default and report stopped.
     */
    private static int toSessionState(PlayerWrapper.State state) {
        switch (state) {
            case STARTED:
                return PlaybackStateCompat.STATE_PLAYING;
            case PREPARING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case PREPARED:
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case ERROR:
            case REDIRECT:
                return PlaybackStateCompat.STATE_ERROR;
            default:
                return PlaybackStateCompat.STATE_STOPPED;
        }
    }

    /**
     * Values other than down and up give "ACTION_" followed by the number, for example 5 gives
     * "ACTION_5".
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            default:
                return "ACTION_" + action;
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /** Plays the station's live stream: at once when it is current, after the switch otherwise. */
    private void playStation(String stationId) {
        StationSwitcher switcher = StationSwitcher.getInstance(null);
        // The listener is set before the switch is asked for, so the live stream starts once the
        // switch completes.
        switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(service));
        // A false result means no switch is under way, so the live stream plays now or once the
        // current show is known.
        if (!switcher.playSelectedStation(stationId)) {
            playLiveWhenShowKnown();
        }
    }

    private void playLiveWhenShowKnown() {
        if (SollavoDataStore.getInstance().getCurrentShow() != null) {
            PlaybackServiceHelper.playLive(service);
        } else {
            // Waits for the current show; onModelFetched or onModelFetchFailed then ends the wait.
            SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        }
    }

    @Override
    public void onModelFetched(String key, Object model) {
        // Unregistering first makes the wait one-shot, so later fetches of the same key start
        // nothing.
        SollavoDataStore.getInstance().unregisterListener(this, key);
        PlaybackServiceHelper.playLive(service);
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {
        SollavoDataStore.getInstance().unregisterListener(this, key);
        // A failed fetch reports an error instead of leaving the controller waiting.
        onStateChanged(PlayerWrapper.State.ERROR);
    }

    /** Playing stops what played before and forgets it; then the show becomes the played one. */
    private void playShow(ShowModel show) {
        // The show is recorded as played only after play is called, so the previous played show is
        // still in place while playback starts.
        PlaybackServiceHelper.play(service, show);
        PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    /** The posts the car browses and searches: all podcasts of the current station. */
    private static PostsModel stationPosts() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        // Callers treat a null result as an empty list of posts.
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        /** A media key sent to the session goes to the service as MediaButtonReceiver sends it; the service handles it. */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Copies the intent and redirects it to PlaybackService, started as a foreground
            // service. Returning true keeps the session from applying its default key handling.
            ContextCompat.startForegroundService(service, new Intent(mediaButtonEvent).setClass(service, PlaybackService.class));
            return true;
        }

        @Override
        public void onPlay() {
            // Every command that starts playback from a controller sets this flag; pause, stop and
            // seek leave it as it is.
            androidAutoPlay = true;
            // Only a paused service resumes; in any other state the current station's live stream
            // starts.
            if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
                PlaybackServiceHelper.resume(service);
            } else {
                playLiveWhenShowKnown();
            }
        }

        @Override
        public void onPause() {
            PlaybackServiceHelper.pause(service);
        }

        @Override
        public void onStop() {
            PlaybackServiceHelper.stop(service);
        }

        @Override
        public void onSeekTo(long position) {
            // The controller's long position is narrowed to int for the service.
            service.setPosition((int) position);
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        /** A live station skips to the next or previous station; an on-demand item to the next or previous item. */
        private void skip(int direction) {
            ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
            // With nothing played, or a live endless show, skipping changes the station; for
            // example, skip(-1) on a live stream moves to the previous station.
            if (played == null || (played.isLive() && played.isEndless())) {
                androidAutoPlay = true;
                StationSwitcher switcher = StationSwitcher.getInstance(null);
                switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(service));
                // The switcher starts from the current station's index so that the direction
                // counts from it.
                switcher.setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());
                switcher.switchToStation(direction);
            } else if (direction > 0) {
                PlaybackServiceHelper.nextButtonPressed(service);
            } else {
                PlaybackServiceHelper.previousButtonPressed(service);
            }
        }

        /**
         * Media ids are station ids (the live stream) or stream URLs of on-demand items; the
         * browse items' extras carry the show and its station.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            androidAutoPlay = true;
            String show = extras != null ? extras.getString("mediaItemShow") : null;
            String stationId = extras != null ? extras.getString("mediaItemStationParent") : null;
            try {
                // A show's JSON plays that show; the value "LIVE" falls through to the station
                // branch.
                if (show != null && !"LIVE".equals(show)) {
                    playShow(new ShowModel(new JSONObject(show)));
                } else if (stationId != null || isStation(mediaId)) {
                    // The station id from the extras takes precedence over the media id.
                    playStation(stationId != null ? stationId : mediaId);
                } else {
                    // Any other id is matched against the stream URLs of the station's podcasts,
                    // and the first match plays.
                    PostsModel posts = stationPosts();
                    for (PostModel post : posts != null ? posts.getPosts() : new ArrayList<PostModel>()) {
                        if (post.getShow() != null && mediaId.equals(post.getShow().getStreamUrl())) {
                            playShow(post.getShow());
                            return;
                        }
                    }
                    // No matching podcast reports an error.
                    onStateChanged(PlayerWrapper.State.ERROR);
                }
            } catch (JSONException e) {
                Logger.logE("MediaSessionUtils: unreadable show of " + mediaId, e);
                // Show JSON that cannot be parsed also reports an error rather than playing.
                onStateChanged(PlayerWrapper.State.ERROR);
            }
        }

        /** Plays the station named in the query, else the first of the podcasts that match it. */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            androidAutoPlay = true;
            // Trimmed and lower-cased with the root locale, so matching does not depend on the
            // device locale; a null query becomes "".
            String text = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
            for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                // The empty check is needed because every name contains ""; without it an empty
                // query would play the first station. For example, "jazz" matches "Morning Jazz".
                if (!text.isEmpty() && station.getName().toLowerCase(Locale.ROOT).contains(text)) {
                    playStation(station.getId());
                    return;
                }
            }
            if (text.isEmpty()) {
                // An empty query plays the current station live.
                playLiveWhenShowKnown();
                return;
            }
            List<MediaSessionCompat.QueueItem> results = new ArrayList<>();
            PostsModel posts = stationPosts();
            List<PostModel> list = posts != null ? posts.getPosts() : new ArrayList<PostModel>();
            for (int i = 0; i < list.size(); i++) {
                PostModel post = list.get(i);
                // Matching uses the same lower-cased containment test on titles, and posts without
                // a show are skipped.
                if (post.getShow() != null && post.getTitle().toLowerCase(Locale.ROOT).contains(text)) {
                    // Posts without an image use a local path to the station logo.
                    String image = post.getImageUrl() != null ? post.getImageUrl() : ImageUtils.generateLocalPath(R.drawable.logo_station);
                    results.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(post.getShow().getStreamUrl())
                            .setTitle(post.getTitle())
                            .setIconUri(Uri.parse(image))
                            .build(), i));
                }
            }
            // Replaced even when empty, so a failed search clears the previous results.
            searchResult = results;
            if (results.isEmpty()) {
                onStateChanged(PlayerWrapper.State.ERROR);
            } else {
                // The first match in list order plays.
                playShow(list.get((int) results.get(0).getQueueId()).getShow());
            }
        }

        private boolean isStation(String id) {
            // A linear scan for an exact, case-sensitive id match.
            for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                if (station.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }
}
