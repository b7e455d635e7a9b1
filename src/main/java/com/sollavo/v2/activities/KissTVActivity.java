/*
 * Plays one stream URL full screen on a surface view. startTVActivity packs the URL and the
 * landscape flag into the intent's extras, and onCreate reads them back to build and prepare a
 * player. onStart and onStop only switch playback on and off, while onDestroy releases the player.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.nobexinc.v2.rc.R;

/** The station's live TV: its stream played full screen with ExoPlayer. */
public class KissTVActivity extends AppCompatActivity {

    private static final String URL_KEY = "com.sollavo.kiss.tv.URL_KEY";
    private static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.tv.ALLOW_LANDSCAPE_KEY";

    private SimpleExoPlayer player;

    public static void startTVActivity(Activity activity, String url, boolean allowLandscape, boolean showMenuButton) {
        activity.startActivity(new Intent(activity, KissTVActivity.class)
                .putExtra(URL_KEY, url).putExtra(ALLOW_LANDSCAPE_KEY, allowLandscape));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as allowed, so only an explicit false locks the screen to
        // portrait.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_kiss_tv);
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(findViewById(R.id.tv_surface));
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra(URL_KEY)));
        player.prepare();
    }

    @Override
    protected void onStart() {
        super.onStart();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing here keeps the prepared media, so coming back to the screen resumes without
        // preparing again.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // A released player can't be used again; each new instance of the screen builds its own in
        // onCreate.
        player.release();
        super.onDestroy();
    }
}
