/*
 * Shows the played show, or with no show the station's name and logo, plus a play/pause button
 * whose icon follows the last PlaybackState given. A play/pause tap goes to the PlayerCallback
 * when one is set, and otherwise straight to PlaybackServiceHelper. Seek and skip buttons appear
 * only with a callback, depending on the player type. The mute button sends mute or unmute intents
 * to PlaybackService, and while it is shown a broadcast receiver keeps its icon in step with the
 * service's volume.
 */
package com.sollavo.v2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.youtube.player.YouTubePlayer;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;

/**
 * The bar under the screen that shows what the service plays, with a play/pause button; a tap
 * on the bar opens the full player.
 */
public class MiniPlayerView extends LinearLayout {

    public enum PlayerType { VIDEOPLAYER, LIVEPLAYER, POSTPLAYER }

    /** The full player's transport controls. */
    public interface PlayerCallback {
        void onPlayTapped();

        void onPauseTapped();

        void onForwardTapped30();

        void onBackwardTapped30();

        void onForwardTapped();

        void onBackwardTapped();
    }

    private final SimpleDraweeView logo;
    private final TextView title;
    private final TextView subtitle;
    private final ImageButton playButton;
    private ShowModel show;
    /**
     * Holds the last state handed in through update. It starts as INITIAL, so a first tap with no
     * callback and no show starts live playback.
     */
    private PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
    private Runnable onPlayerBarClick;
    private PlayerCallback playerCallback;
    private PlayerType playerType;
    private YouTubePlayer youTubePlayer;
    private boolean continuousPlay;
    private final ImageButton back30;
    private final ImageButton forward30;
    private final ImageButton previous;
    private final ImageButton next;
    private final ImageButton mute;
    /**
     * Set only from the service's volume in showMuted, and it decides which action the next mute
     * tap sends.
     */
    private boolean muted;
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the volume extra counts as full volume, so the icon shows
            // unmuted.
            showMuted(intent.getFloatExtra(PlaybackService.VOLUME_KEY, 1f));
        }
    };

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);
        logo = findViewById(R.id.mini_player_logo);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        playButton = findViewById(R.id.mini_player_play);
        playButton.setOnClickListener(v -> onPlayPauseTapped());
        setOnClickListener(v -> callOnPlayerBarClick());
        back30 = findViewById(R.id.mini_player_back30);
        forward30 = findViewById(R.id.mini_player_forward30);
        // These buttons are shown only while playerCallback is set (see
        // setSeekControlsVisibility), and these taps depend on that.
        back30.setOnClickListener(v -> playerCallback.onBackwardTapped30());
        forward30.setOnClickListener(v -> playerCallback.onForwardTapped30());
        previous = findViewById(R.id.mini_player_previous);
        next = findViewById(R.id.mini_player_next);
        previous.setOnClickListener(v -> playerCallback.onBackwardTapped());
        next.setOnClickListener(v -> playerCallback.onForwardTapped());
        mute = findViewById(R.id.mini_player_mute);
        // muted is not flipped here; the icon changes only when the service broadcasts its new
        // volume.
        mute.setOnClickListener(v -> getContext().startService(new Intent(getContext(), PlaybackService.class)
                .setAction(muted ? PlaybackService.ACTION_UNMUTE : PlaybackService.ACTION_MUTE)));
    }

    public PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        playerCallback = callback;
        setSeekControlsVisibility();
    }

    public void setPlayerType(PlayerType type) {
        playerType = type;
        setSeekControlsVisibility();
    }

    public void setContinuousPlay(boolean continuous) {
        // Takes effect at the next setSeekControlsVisibility, which setPlayerCallback and
        // setPlayerType call.
        continuousPlay = continuous;
    }

    /** The ±30 s buttons show in the full player for a show that is not live; previous and next for a video. */
    public void setSeekControlsVisibility() {
        // Example: with a callback set, continuous play off and type POSTPLAYER, the ±30 s buttons
        // show but previous/next do not. Type LIVEPLAYER hides the ±30 s buttons too, and a null
        // type with a callback still shows them.
        int visibility = playerCallback != null && !continuousPlay && playerType != PlayerType.LIVEPLAYER ? VISIBLE : GONE;
        back30.setVisibility(visibility);
        forward30.setVisibility(visibility);
        previous.setVisibility(playerCallback != null && playerType == PlayerType.VIDEOPLAYER ? VISIBLE : GONE);
        // Copies previous's visibility, so it has to run after previous is set.
        next.setVisibility(previous.getVisibility());
    }

    /** Controls go to the YouTube player while one is joined; null detaches it. */
    public void joinToYouTube(YouTubePlayer player) {
        // While a player is joined, play/pause decides between playing and paused from the YouTube
        // player, not from the service's state.
        youTubePlayer = player;
    }

    /** A scheduled show that is not playable yet has no play button. */
    public void setupScheduledShow(boolean playable) {
        playButton.setVisibility(playable ? VISIBLE : GONE);
    }

    public void setPlaybackState(PlaybackService.PlaybackState playbackState) {
        // Keeps the current show and changes only the state and the button icon.
        update(show, playbackState);
    }

    public void setPlayed(String name, String summary) {
        title.setText(name);
        subtitle.setText(summary);
    }

    public void setPlayed(ShowModel playedShow, SongModel song, boolean isLive) {
        // A live song fills the title and subtitle without replacing the stored show. Otherwise
        // the show is redrawn with the current state.
        if (isLive && song != null) {
            setPlayed(song.getTitle(), song.getArtist());
        } else if (playedShow != null) {
            update(playedShow, state);
        }
    }

    /** While on, the bar has a mute button and follows the service's volume. */
    public void volumeMonitoring(boolean on) {
        // The mute button's visibility records whether the receiver is registered, so a repeated
        // call with the same value returns here instead of registering or unregistering twice.
        if (on == (mute.getVisibility() == VISIBLE)) {
            return;
        }
        mute.setVisibility(on ? VISIBLE : GONE);
        if (on) {
            PlaybackService service = PlaybackService.getInstance();
            // Without a running service the icon shows unmuted, as at volume 1.
            showMuted(service != null ? service.getVolume() : 1f);
            getContext().registerReceiver(volumeReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
        } else {
            getContext().unregisterReceiver(volumeReceiver);
        }
    }

    /** The service mutes by turning the volume down to 0.001. */
    private void showMuted(float volume) {
        // Example: a volume of 0 or 0.0005 counts as muted, and 0.002 does not.
        muted = volume <= 0.001f;
        mute.setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        mute.setContentDescription(getContext().getString(muted ? R.string.unmute : R.string.mute));
    }

    public void setOnPlayerBarClickListener(Runnable listener) {
        onPlayerBarClick = listener;
    }

    /** Opens the full player as a tap on the bar does. */
    public void callOnPlayerBarClick() {
        if (onPlayerBarClick != null) {
            onPlayerBarClick.run();
        }
    }

    public void setPlayerStationName(String name) {
        // Station name and logo show only while no show is set, so they never overwrite a show's
        // title or image.
        if (show == null) {
            title.setText(name);
        }
    }

    public void setPlayerStationLogo(String url) {
        if (show == null && url != null) {
            logo.setImageURI(url);
        }
    }

    /** Shows the played show (null: the station) and the playback state. */
    public void update(ShowModel playedShow, PlaybackService.PlaybackState playbackState) {
        show = playedShow;
        state = playbackState;
        // A null show leaves title, subtitle and logo as last set, and a show without an image URL
        // keeps the previous logo.
        if (show != null) {
            title.setText(show.getName());
            subtitle.setText(show.getSummary());
            if (show.getImageUrl() != null) {
                logo.setImageURI(show.getImageUrl());
            }
        }
        // LOADING counts as active, so the button offers pause while the stream buffers.
        boolean active = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        playButton.setImageResource(active ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(getContext().getString(active ? R.string.pause : R.string.play));
    }

    private void onPlayPauseTapped() {
        Context context = getContext();
        boolean playing = youTubePlayer != null ? youTubePlayer.isPlaying()
                : state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        // The first matching case wins. With a callback, the tap becomes pause or play in the full
        // player; without one, it acts on the service. Example: with no callback, state PAUSED
        // resumes, and state INITIAL plays a stored non-live show or, with no show or a live one,
        // plays live.
        if (playerCallback != null && playing) {
            playerCallback.onPauseTapped();
        } else if (playerCallback != null) {
            playerCallback.onPlayTapped();
        } else if (state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING) {
            PlaybackServiceHelper.pause(context);
        } else if (state == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(context);
        } else if (show != null && !show.isLive()) {
            PlaybackServiceHelper.play(context, show);
        } else {
            PlaybackServiceHelper.playLive(context);
        }
    }
}
