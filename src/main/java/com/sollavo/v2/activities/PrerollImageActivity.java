/*
 * Shows a full-screen image ad before playback. The image URL, click URL and display time come
 * from intent extras under PlaybackService's preroll keys. The image loads through Fresco, with a
 * spinner that hides on success or failure and the station logo as the failure image. The screen
 * closes after the given number of seconds through a handler, or when the ad is tapped, which
 * first opens the click URL in WebActivity. onDestroy clears any pending delayed finish.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.nobexinc.v2.rc.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class PrerollImageActivity extends PlayerBaseActivity {
    SimpleDraweeView prerollImage;
    CircularProgressBar loadingBar;
    /** Holds the delayed finish; onDestroy drops it if it is still pending. */
    private final Handler finishHandler = new Handler();

    /**
     * setOldController lets Fresco reuse the view's current controller. Both final callbacks hide
     * the spinner, so it also disappears when loading fails.
     */
    private void loadImage(String url) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());

        ControllerListener finalListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                loadingBar.setVisibility(View.GONE);
            }
        };
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(prerollImage.getController())
                .setControllerListener(finalListener)
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                .build();

        // A logo id of 0 means the station has no logo resource, so the bundled station logo is
        // used.
        int logoId = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
        if(logoId == 0){
            logoId = R.drawable.logo_station;
        }

        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFailureImage(logoId, ScalingUtils.ScaleType.FIT_CENTER)
                .build();
        prerollImage.setHierarchy(hierarchy);
        prerollImage.setController(controller);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preroll_image);
        prerollImage = findViewById(R.id.activity_preroll_image);
        loadingBar = findViewById(R.id.loadingIndicator);

        // Defaults to 0 when absent, which posts the finish with no delay.
        int duration = getIntent().getIntExtra(PlaybackService.PREROLL_DURATION_KEY, 0);
        String adImageUrl = getIntent().getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY);
        final String prerollClickUrl = getIntent().getStringExtra(PlaybackService.PREROLL_CLICK_URL_KEY);
        loadImage(adImageUrl);

        prerollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the ad opens its click URL and closes this screen; onDestroy then drops
                // the delayed finish.
                Intent intent = WebActivity.getWebActivityIntent(PrerollImageActivity.this, prerollClickUrl, "", false, false, false);
                startActivity(intent, null, false, false, false);
                finish();
            }
        });

        // postDelayed takes milliseconds, so duration is treated as seconds: 5 gives 5000 ms.
        finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, duration * 1000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, so the delayed
        // finish cannot run after destruction.
        finishHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Playback, page and model callbacks are ignored, since this screen only shows the ad.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel nowPlaying, boolean isLiveStream) {

    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {

    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {

    }

    @Override
    protected void retryMainModelRequest() {

    }
}
