/*
 * A frame layout that shows a hero card with a title, a subtitle, a like bar and a large image
 * loaded through Fresco, and that can take turns with a native ad. The constructor reads the
 * full-player attribute and picks the old or new layout from the applet and station IDs. It then
 * inflates that layout and schedules a delayed check that may create the ad switcher. Callers set
 * content through setModel, setShow, setSong or setPost, which reach setImage; setImage stores its
 * request in a field that the shared listener reads back when the final image arrives, to build an
 * optional blurred background.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.hero.RootHeroView;
import com.nobexinc.v2.rc.R;

public class HeroViewV2 extends FrameLayout implements LifecycleObserver {

    public static final String HERO_VIEW_TAG = "HeroViewTag";

    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private RatioImageView mIvImage;
    /**
     * URL of the last requested image; setImage skips a call whose URL equals it, and the failure
     * listener nulls it so the same URL can be requested again.
     */
    private String mImageUrl;

    private ViewGroup likeBarContainer;
    private boolean mBlurBackground;

    private float imageRatio;

    private NativeAdView heroAd;
    private View heroContainer;

    private LikeView mLikeView;
    private ImageUtils mImageUtils;

    private boolean useMeasuredDimension = false;
    private boolean useOldHero = true;
    private boolean isSongHero = false;

    /**
     * Underlying bitmap of the last final image, or null when the pipeline had none in memory; it
     * is package-visible and is replaced on every final image.
     */
    Bitmap relatedBitmap;
    /**
     * Most recent request built by setImage; onFinalImageSet fetches it again, so it must be
     * assigned before the controller that uses the listener is attached.
     */
    private ImageRequest request;
    private int failCount;


    /**
     * One listener instance is attached to every controller that setImage builds, so all image
     * loads share the failure counter and the blur handling.
     */
    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {

        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");

            // Failures are never reset by a success: the first five each clear mImageUrl and add
            // one, and the sixth sets the count back to 0 without clearing, so a repeat of that
            // URL is skipped once before the cycle restarts.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            // Whatever the count, a failed load switches the image to center crop.
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // The pipeline is asked again for the decoded image of the current request so the
            // bitmap itself can be used for the blur. A result exists only if the image is already
            // held in memory; otherwise there is no bitmap, and the earlier image's blurred
            // background is cleared. The result and its request are released at the end.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> result = dataSource.getResult();

            relatedBitmap = null;
            // An animated image has no single bitmap to blur
            if (result != null && result.get() instanceof CloseableBitmap) {
                relatedBitmap = ((CloseableBitmap) result.get()).getUnderlyingBitmap();
            }

            if (mBlurBackground) {
                try {
                    if (relatedBitmap != null) {
                        // The blur works on a copy because the pipeline's bitmap is released by
                        // the close calls at the end of this method; the blur takes the fixed
                        // arguments 160 and 90.
                        Bitmap relatedBitmapSrc = relatedBitmap.copy(relatedBitmap.getConfig(), false);
                        if (relatedBitmapSrc != null) {
                            Bitmap blurredBitmap = mImageUtils.getBlurredBackground(relatedBitmapSrc, 160, 90);
                            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, blurredBitmap);
                            }
                        }
                    } else {
                        ImageUtils.setBackground(mIvImage, null);
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimension(true);
                    mIvImage.invalidate();
                }
            }
            // Both the image reference and the data source are closed on every path, whether or
            // not a bitmap was found.
            CloseableReference.closeSafely(result);
            dataSource.close();
        }
    };

    public HeroViewV2(Context context) {
        this(context, null);
    }

    /**
     * Read from the HeroView_isFullPlayer attribute; when true the full-player layout is used no
     * matter which hero style was chosen.
     */
    boolean isFullPlayer;
    /**
     * Starts true; setAdAvailable can clear it, and it gates the switcher's creation, the
     * lifecycle timer calls, ad requests and the ad's top margin.
     */
    boolean isAdAvailable;

    public HeroViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);
        try {
            isFullPlayer = a.getBoolean(R.styleable.HeroView_isFullPlayer, false);
        } finally {
            a.recycle();
        }

        // The new hero is used only when the applet ID equals one fixed value and the current
        // station ID is one of two fixed values; any other applet, or that applet with another
        // station, sets useOldHero back to true.
        useOldHero = false;
        isAdAvailable = true;

        failCount = 0;

        if (!AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            useOldHero = true;
        } else {
            if (!SollavoDataStore.getInstance().getCurrentStationId().equals("16035") && !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")) {
                useOldHero = true;
            }
        }

        initView(context);
    }

    /**
     * Chooses among five layouts: the full-player one, or old or new hero in RTL or LTR form; in
     * the layout editor it stops after inflating, leaving every view field null.
     */
    private void initView(Context context) {
        int res;
        if (!isFullPlayer) {
            if (useOldHero) {
                if (LocaleUtils.getInstance().isRtlLocale()) {
                    res = R.layout.view_hero_rtl_old;
                } else {
                    res = R.layout.view_hero_old;
                }
            } else {
                if (LocaleUtils.getInstance().isRtlLocale()) {
                    res = R.layout.view_hero_rtl;
                } else {
                    res = R.layout.view_hero;
                }
            }
        } else {
            res = R.layout.view_hero_full_player;
        }

        LayoutInflater.from(context).inflate(res, this, true);
        if (isInEditMode()) {
            return;
        }

        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);
        mImageUtils = new ImageUtils(context);
        heroAd = findViewById(R.id.heroAd);

        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // The ads model is attached only when both the client features and their ads feature
        // exist; otherwise the ad view keeps whatever default it has.
        if (clientFeatures != null) {
            AdsModel adsModel = clientFeatures.getFeatureAds();
            if (adsModel != null)
                heroAd.attachAdsModel(adsModel);
        }

        heroContainer = findViewById(R.id.heroContainer);
        // Gives the whole view the shared-element transition name used for hero transitions.
        ViewCompat.setTransitionName(this, "hero");

        // Called last because its delayed task reads heroAd and heroContainer, which must already
        // be found.
        setupAdSwitcher();

    }

    // offline fallback: show the stored bitmap of the show
    private void setBmpImage(String showImgUrlSrc) {
        // Used when there is no connection; any exception while reading or setting the stored
        // bitmap is printed and the current image is left as it was.
        try {
            Bitmap tmpBitmap = PreferenceSettings.getInstance().readShowBitmap(showImgUrlSrc, false);
            mIvImage.setImageBitmap(tmpBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    HeroAdSwitcher switcher;

    /**
     * After RootHeroView.AD_CHECK_DELAY_MS on the constructing thread's handler, a switcher is
     * created only if ads are still allowed and the ad view reports an ad; otherwise switcher
     * stays null and the lifecycle methods do nothing.
     */
    private void setupAdSwitcher() {
        Handler handler = new Handler();
        Runnable runnable = () -> {
            if (isAdAvailable && heroAd.isAdAvailable()) {
                // Each switch callback is reposted to the main looper so the visibility changes
                // run on the main thread, whatever thread the switcher calls from.
                switcher = new HeroAdSwitcher(getContext(), type -> new Handler(Looper.getMainLooper()).post(() -> {
                    switch (type) {
                        // On HEROVIEW the ad is shown and the hero container is made INVISIBLE,
                        // keeping its space; if the ad has failed nothing changes and the hero
                        // stays visible.
                        case HEROVIEW:
                            Logger.logD("HeroView: switch to display an ad");
                            if (heroAd != null && !heroAd.isAdFailed()) {
                                heroAd.setVisibility(VISIBLE);
                                heroContainer.setVisibility(INVISIBLE);
                            }
                            break;
                        // On AD the ad is hidden and a new one is fetched for the next turn, and
                        // the hero container is shown again.
                        case AD:
                            Logger.logD("HeroView: switch to display a HeroView");
                            if (heroAd != null) {
                                heroAd.setVisibility(GONE);
                                heroAd.fetchAd();
                            }
                            heroContainer.setVisibility(VISIBLE);
                            break;
                    }
                }));
            }
        };
        handler.postDelayed(runnable, RootHeroView.AD_CHECK_DELAY_MS);
    }

    /**
     * Resume allows ad requests and starts the switcher, pause blocks them and stops it, and
     * destroy blocks them and clears the timer; before the delayed setup creates a switcher all
     * three do nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(true);
            switcher.setup(true);
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.setup(false);
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.clearTimer();
        }
    }

    /**
     * After 200 ms the image is set to fill its parent; on API 17 and older the height is the
     * view's current pixel height instead of MATCH_PARENT.
     */
    public void configureHeroImage() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    frameLayoutParams.height = getHeight();
                }
                mIvImage.setLayoutParams(frameLayoutParams);
                mIvImage.useMeasuredDimension(true);
                mIvImage.invalidate();
            }
        }, 200);

    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void hideLikeView() {
        likeBarContainer.setVisibility(View.INVISIBLE);
    }

    public void needToUseMeasuredDimension(boolean need) {
        useMeasuredDimension = need;
    }

    public void removeCornerRadius() {
        if (heroContainer instanceof CardView) {
            ((CardView) heroContainer).setRadius(0);
        }
    }

    /**
     * Turning ads off clears the timer and blocks requests, but turning them back on neither
     * restarts the timer nor creates a switcher that was never built.
     */
    public void setAdAvailable(boolean adAvailable) {
        isAdAvailable = adAvailable;
        if (!isAdAvailable) {
            if (switcher != null) {
                switcher.clearTimer();
                heroAd.setAllowAdRequest(false);
            }
        }
    }

    /**
     * Requests are allowed only when both the argument and isAdAvailable are true, yet fetchAd is
     * called either way.
     */
    public void setAllowAdRequest(boolean allowAdRequest) {
        heroAd.setAllowAdRequest(allowAdRequest && isAdAvailable);
        heroAd.fetchAd();
    }

    public void setBlurBackground(boolean isToBlur) {
        mBlurBackground = isToBlur;
    }

    /**
     * Example: with blur on and the old hero, a new URL gets FIT_CENTER; with either flag off it
     * gets CENTER_CROP; the same non-empty URL as before returns at once without rebuilding
     * anything.
     */
    public void setImage(String imageUrl) {
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) {
            return;
        }
        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;

        if (mBlurBackground && useOldHero) {
            scaleType = ScalingUtils.ScaleType.FIT_CENTER;
        }

        // The stored ratio is applied only when positive; at its default of 0 the view keeps
        // whatever ratio it already has, such as one set by setPost.
        if (imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }

        mImageUrl = imageUrl;
        request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();
        // Passing the current controller lets Fresco reuse it rather than build a new one for each
        // image.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .setOldController(mIvImage.getController())
                .build();

        int stationLogoRes = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
        // A station logo ID of 0 means none, so the bundled logo is used as both placeholder and
        // failure image.
        if (stationLogoRes == 0) {
            stationLogoRes = R.drawable.logo_station;
        }

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)
                .setFailureImage(stationLogoRes, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(stationLogoRes, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(controller);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setLikeViewVisibility(boolean isVisible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isVisible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only show and song models are handled; any other model is ignored and the view keeps its
     * current content.
     */
    public void setModel(Model showModel, LikeView.LikeViewState state) {
        if (showModel instanceof ShowModel) {
            setShow((ShowModel) showModel, state);
        }
        if (showModel instanceof SongModel) {
            setSong((SongModel) showModel, state);
        }
    }

    public void setPost(PostModel post, LikeView.LikeViewState state) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The post's ratio goes straight to the image view, but setImage then overrides it when a
        // positive imageRatio has been stored.
        mIvImage.setImageRatio((float) post.getImageRatio(1.7777777910232544));
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong(), state);
    }

    public void setShow(ShowModel showModel, LikeView.LikeViewState state) {
        setTitle(showModel.getName());
        setSubtitle(showModel.getSummary());
        // Offline, the stored bitmap is looked up by the show's stream URL, not its image URL, and
        // mImageUrl is left unchanged.
        if (ConnectionListener.getInstance().checkConnection()) {
            setImage(showModel.getImageUrl());
        } else {
            setBmpImage(showModel.getStreamUrl());
        }
        isSongHero = false;
        mLikeView.setShow(showModel, state);

    }

    // show title, description and the given image, without touching the like view
    public void setShow(ShowModel showModel, String showImgUrlSrc) {
        setTitle(showModel.getName());
        setSubtitle(showModel.getDescription());

        setImage(showImgUrlSrc);

        isSongHero = false;
    }

    /**
     * INVISIBLE keeps the title and subtitle in the layout, so hiding them does not move the other
     * views.
     */
    public void setShowInfoVisibility(boolean isVisible) {
        int visibility = isVisible ? VISIBLE : INVISIBLE;

        mTvTitle.setVisibility(visibility);
        mTvSubtitle.setVisibility(visibility);
    }

    public void setSong(SongModel songModel, LikeView.LikeViewState state) {
        setTitle(songModel.getTitle());
        setSubtitle(songModel.getArtist());
        setImage(songModel.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(songModel, state);
    }

    /**
     * An empty or null subtitle hides the view but keeps its old text and its space, while
     * setTitle below sets any text, empty included.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(View.VISIBLE);
        } else {
            mTvSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * The cast requires the ad view's parent to be a RelativeLayout; when ads are off the margin
     * is not changed.
     */
    public void setTopMargin(int topMargin) {
        if (isAdAvailable) {
            RelativeLayout.LayoutParams adParam = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            adParam.topMargin = topMargin;
            heroAd.setLayoutParams(adParam);
        }
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(View.VISIBLE);
    }
}
