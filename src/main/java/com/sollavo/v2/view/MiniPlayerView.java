package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;

/**
 * The bar under the screen that shows what the service plays, with a play/pause button; a tap
 * on the bar opens the full player.
 */
public class MiniPlayerView extends LinearLayout {

    private final SimpleDraweeView logo;
    private final TextView title;
    private final TextView subtitle;
    private final ImageButton playButton;
    private ShowModel show;
    private PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
    private Runnable onPlayerBarClick;

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);
        logo = findViewById(R.id.mini_player_logo);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        playButton = findViewById(R.id.mini_player_play);
        playButton.setOnClickListener(v -> onPlayPauseTapped());
        setOnClickListener(v -> callOnPlayerBarClick());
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
        if (show != null) {
            title.setText(show.getName());
            subtitle.setText(show.getSummary());
            if (show.getImageUrl() != null) {
                logo.setImageURI(show.getImageUrl());
            }
        }
        boolean active = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        playButton.setImageResource(active ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(getContext().getString(active ? R.string.pause : R.string.play));
    }

    private void onPlayPauseTapped() {
        Context context = getContext();
        if (state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING) {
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
