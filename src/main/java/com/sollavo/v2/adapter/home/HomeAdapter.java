/*
 * Feeds a home-screen RecyclerView with an optional hero row at position 0, followed by one row
 * for each feed tile. setFeeds, setCurrentShow and setPlayingSong store the hero mode, hero image,
 * ratio, tiles, current show and playing song, and most of these calls end in a full
 * notifyDataSetChanged. getItemType reads that stored state to pick the hero kind or a plain tile
 * for each row. createHolder then builds a HeroViewHolder or a TileViewHolder, and getTilePosition
 * turns adapter positions into tile indexes by removing the hero offset. The hero views are
 * registered as lifecycle observers as they are created, so removeObserver is needed to unregister
 * them.
 */
package com.sollavo.v2.adapter.home;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.TwitterTextView;
import com.sollavo.v2.view.hero.HeroView;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeAdapter extends HomeTilesAdapter<HomeViewHolder> {
    private static final String TAG = HomeAdapter.class.getSimpleName();
    /**
     * View-type ids. TYPE_SHOW and TYPE_SONG only ever occur at position 0, and every other row is
     * TYPE_FEED.
     */
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;

    private Context context;
    private Lifecycle lifecycle;
    /**
     * True only when the features model asks for three columns with tile margins, or when the
     * constructor's fallback sets it. It picks the tile layout and changes title alignment, image
     * sizing, scale type and subtitle text.
     */
    private boolean isTileHasMargins = false;


    /**
     * The adapter's own copy of the tile list. setFeed clears and refills it, so the caller's list
     * object is never held here.
     */
    private final List<TileModel> mTiles = new ArrayList<>();

    private FeedModel.HeroType mHeroType;

    private String mHeroImage;
    private float mHeroRatio;

    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;


    /**
     * The most recently created hero, which receives later ad-request changes. heroViews keeps
     * every hero created so far.
     */
    private HeroView heroView;
    private final List<HeroView> heroViews = new ArrayList<>();

    private OnItemClickListener mListener;

    /**
     * Cached so that heroes created after setAllowAdRequest still start with the latest value.
     */
    private boolean allowAdRequest = false;
    private boolean isAdAvailable = false;

    public HomeAdapter(Context context, Lifecycle lifecycle) {
        super(context, lifecycle);
        try {
            this.context = context;
            this.lifecycle = lifecycle;
            // Feature flags are read once here. A null model leaves margins and the extra ad off.
            PageFeatureModel featureModel = SollavoDataStore.getInstance().getFeaturesModel();

            if (featureModel != null) {
                isTileHasMargins = featureModel.getNumOfColumns() == 3 && featureModel.getUseTileMargin();
                isAdAvailable = featureModel.isExtraAdAvailable();
            }
        } catch (NullPointerException exception) {
            // If a NullPointerException occurs while reading the features, the margin tile layout
            // is turned on and the extra ad is turned off.
            exception.printStackTrace();
            isTileHasMargins = true;
            isAdAvailable = false;
        }
    }

    @Override
    public void removeObserver() {
        // Every hero view created so far is unregistered, not only the latest one.
        if (lifecycle != null) {
            for (HeroView view : heroViews) {
                lifecycle.removeObserver(view);
            }
        }
    }

    @Override
    public void setAllowAdRequest(boolean allowAdRequest) {
        // The value is stored before it is pushed to the current hero, so heroes built later pick
        // it up in createHolder.
        this.allowAdRequest = allowAdRequest;
        if (heroView != null) {
            heroView.setAllowAdRequest(allowAdRequest);
        }
    }

    private int calculateHeroHeight(Context context) {
        // The hero takes 30% of the screen height with integer math, e.g. a screen 2000 px tall
        // gives 2000 * 30 / 100 = 600 px.
        return context.getResources().getDisplayMetrics().heightPixels * 30 / 100;
    }

    @NotNull
    @Override
    public HomeViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e("Timing", "onCreateViewHolder");

        if (viewType == TYPE_FEED) {
            // The margin layout is used only for the three-column margin mode. Every other
            // configuration inflates the alternative tile layout.
            int layoutId = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View tile = inflater.inflate(layoutId, parent, false);
            Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");

            return new TileViewHolder(tile);
        }

        // Every non-tile view type builds a fresh HeroView and replaces the tracked one, so ad
        // settings reach only the latest hero; heroViews keeps them all for removeObserver.
        heroView = new HeroView(parent.getContext());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                calculateHeroHeight(parent.getContext())
        );
        heroView.setLayoutParams(params);

        // Ad availability, lifecycle registration and the ad-request flag are applied before the
        // holder is returned, so the hero is fully set up before its first bind.
        heroView.setAdAvailable(isAdAvailable);

        heroView.removeCornerRadius();
        if (lifecycle != null)
            lifecycle.addObserver(heroView);
        heroViews.add(heroView);
        heroView.setAllowAdRequest(allowAdRequest);
        return new HeroViewHolder(heroView);
    }

    @Override
    public int getItemType(int position) {
        // Only position 0 can be a hero. If no hero type has been set yet, every row is a tile.
        if (position != 0) return TYPE_FEED;

        if (mHeroType == null) return TYPE_FEED;
        switch (mHeroType) {
            case SHOW:
                return mCurrentShow != null ? TYPE_SHOW : TYPE_FEED;
            case IMAGE:
                // IMAGE mode asks for a hero row when an image or a show is set, as isHeader
                // does; the count and click logic follow this type.
                return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage) ? TYPE_SHOW : TYPE_FEED;
            case SONG:
                // SONG mode prefers the playing song. It falls back to the current show, and with
                // neither set there is no hero row.
                return mPlayingSong != null ? TYPE_SONG : mCurrentShow != null ? TYPE_SHOW : TYPE_FEED;
            default:
                return TYPE_FEED;
        }
    }

    @Override
    public boolean isHeader(int position) {
        if (position != 0) return false;

        if (mHeroType == null) return false;
        switch (mHeroType) {
            case SHOW:
            case IMAGE:
                // This header check is separate from getItemType and can disagree with it, for
                // example SHOW mode with an image but no show gets no hero view type there.
                return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
            case SONG:
                return mPlayingSong != null || mCurrentShow != null;
            default:
                return false;
        }
    }

    @Override
    public int getItemsCount() {
        // A header row is counted only when position 0 resolves to a hero type, e.g. 5 tiles plus
        // a show hero gives 6 rows.
        int headerCount = (getItemViewType(0) != TYPE_FEED) ? 1 : 0;
        return mTiles.size() + headerCount;
    }

    @Override
    public int getTilePosition(int adapterPosition) {
        // Removes the hero offset: with a hero, adapter position 3 maps to tile index 2. Without
        // one, positions map straight across. A result below 0 means there is no valid tile.
        return (getItemViewType(0) != TYPE_FEED) ? adapterPosition - 1 : adapterPosition;
    }

    @Override
    public void setCurrentShow(ShowModel show) {
        Log.d(TAG, "setting current show");
        // A null show is ignored entirely, so the current show can never be cleared through this
        // method.
        if (show == null) return;
        // Equality goes through ShowModel.equals. An equal show keeps the existing instance and
        // causes no refresh.
        boolean isCurrentShowEquals = show.equals(mCurrentShow);
        if (!isCurrentShowEquals)
            mCurrentShow = show;

        // In SONG mode the show only matters when no song is playing, so a refresh is issued here
        // for show changes only then.
        if (mHeroType != null && mHeroType == FeedModel.HeroType.SONG && mPlayingSong != null) return;
        if (isCurrentShowEquals) return;
        Log.d(TAG, "current show is set");

        notifyDataSetChanged();
    }

    @Override
    public void setPlayingSong(SongModel song) {
        Log.d(TAG, "setting current song");
        // Unlike setCurrentShow, null is accepted and clears the song. Because the equality check
        // needs a non-null current song, setting null over null still counts as a change.
        boolean isCurrentSongEquals = mPlayingSong != null && mPlayingSong.equals(song);
        if (!isCurrentSongEquals)
            mPlayingSong = song;

        // A refresh happens only in SONG mode or while no hero type is set. In other modes the
        // song is stored silently and shown after the next full refresh.
        if (mHeroType != null && mHeroType != FeedModel.HeroType.SONG) return;
        if (isCurrentSongEquals) return;

        Log.d(TAG, "current song is set");
        notifyDataSetChanged();
    }

    public void setFeed(List<TileModel> tiles) {
        // The old tiles are dropped before the new ones are copied. A null list leaves the feed
        // empty, but a refresh is still issued.
        mTiles.clear();
        if (tiles != null)
            mTiles.addAll(tiles);

        notifyDataSetChanged();
    }

    public void setHeroType(FeedModel.HeroType heroType) {
        // A repeated non-null type is ignored. Setting null while the type is already null still
        // triggers a refresh.
        if (mHeroType != null && mHeroType == heroType) return;
        mHeroType = heroType;

        notifyDataSetChanged();
    }

    public void setHeroImage(String heroImage) {
        // String equality is used, so the same URL in a new String object does not refresh. A null
        // image replacing null does refresh.
        if (mHeroImage != null && mHeroImage.equals(heroImage)) return;
        mHeroImage = heroImage;

        notifyDataSetChanged();
    }

    public void setHeroRatio(float heroRatio) {
        // Exact float comparison: any different value, however small the difference, triggers a
        // refresh.
        if (mHeroRatio == heroRatio) return;
        mHeroRatio = heroRatio;

        notifyDataSetChanged();
    }

    @Override
    public void setFeeds(@Nullable FeedModel feedModel, boolean isSilent) {
        // A null feed leaves all current state untouched.
        if (feedModel == null) return;

        // Each setter may call notifyDataSetChanged on its own, so one feed update can refresh the
        // list up to four times. The hero type is applied first so that the later refreshes see
        // the new mode.
        setHeroType(feedModel.getHeroType());
        setHeroImage(feedModel.getHeroImage());
        setHeroRatio(feedModel.getHeroRatio());

        setFeed(feedModel.getTiles());
    }

    @Override
    public int getItemCount() {
        // Same counting rule as getItemsCount, so both counts stay equal.
        int headerCount = (getItemViewType(0) != TYPE_FEED) ? 1 : 0;
        return headerCount + mTiles.size();
    }

    @Override
    public void search(@NotNull String query) {}

    @Override
    public void setOnItemClickListener(@NonNull OnItemClickListener listener) {
        mListener = listener;
    }

    public class HeroViewHolder extends HomeViewHolder {

        HeroView heroView;

        HeroViewHolder(View itemView) {
            super(itemView);
            heroView = (HeroView) itemView;
            // The hero keeps the fixed 30% height that createHolder gives it instead of using its
            // measured size.
            heroView.needToUseMeasuredDimension(false);

            // The background blur is off when the app-config full-radio flag is set or when the
            // client features ask for a stretched hero.
            final boolean useBlur = !AppConfigDataStore.getInstance().isFullSollavoRadioApp() &&
                    !SollavoDataStore.getInstance().getClientFeatures().isStretchedHero();

            heroView.setBlurBackground(useBlur);
        }

        @Override
        public void handleClick(@NotNull View v) {
            // Only SHOW mode makes the hero clickable, and only when this holder's row still
            // resolves to a show hero. In IMAGE and SONG modes, clicks on the hero do nothing.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW &&
                    HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
                mListener.onHeroClick(mCurrentShow, heroView);
            }
        }

        @Override
        public void onBindView(int position) {
            // The ratio is applied on every bind, because a recycled hero may have been bound
            // under a different ratio.
            heroView.setImageRatio(mHeroRatio);

            switch (getItemViewType()) {
                case TYPE_SHOW:
                    // A show-type row shows the plain image only in IMAGE mode with a non-empty
                    // image. In every other case, such as IMAGE mode with only a show set, it
                    // shows the current show with its like control.
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME);
                    }
                    break;
                case TYPE_SONG:
                    heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME);
                    break;
            }
        }
    }

    public class TileViewHolder extends HomeViewHolder implements View.OnLongClickListener {

        TextView tvTitle;
        ImageView socialImg;
        TwitterTextView tvSubtitle;
        ViewGroup imagesContainer;
        ViewGroup textContainer;
        SimpleDraweeView ivImage;
        CardView webTile;
        CardView originalTile;
        WebView tileWebView;
        int numOfColumns;
        int defaultHeight = 0;
        View itemView;

        /**
         * Holders are created only for TYPE_FEED rows, so every view lookup here targets the tile
         * layout inflated in createHolder.
         */
        TileViewHolder(View itemView) {
            super(itemView);
            try {

                this.itemView = itemView;
                tvTitle = itemView.findViewById(R.id.home_tile_title);
                socialImg = itemView.findViewById(R.id.social_icon);
                // Right-aligned titles apply only to the margin layout under an RTL locale, and
                // not when isGalatzApp is true.
                if (isTileHasMargins
                        && !AppConfigDataStore.getInstance().isGalatzApp()
                        && LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle.setGravity(Gravity.RIGHT);
                }
                tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle);
                ivImage = itemView.findViewById(R.id.home_tile_image);
                imagesContainer = itemView.findViewById(R.id.images_container);
                textContainer = itemView.findViewById(R.id.tile_text_container);
                webTile = itemView.findViewById(R.id.webTileHolder);
                originalTile = itemView.findViewById(R.id.originalTileHolder);
                tileWebView = itemView.findViewById(R.id.tileWebView);
                itemView.setOnLongClickListener(this);

                // The column count comes from the client features, not from the features model the
                // constructor reads.
                numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();

                DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
                // One or two columns make the tile a square of screen width divided by columns,
                // e.g. 1080 px wide with 2 columns gives 540 x 540. With more columns,
                // defaultHeight stays 0 and the layout's own size is used.
                if (numOfColumns <= 2) {
                    defaultHeight = displayMetrics.widthPixels / numOfColumns;
                    GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(defaultHeight, defaultHeight);
                    itemView.setLayoutParams(params);
                }
                // One column lets the text wrap its content. Otherwise the text takes weight 40,
                // which matches the image's weight 60 in changeImageContainerSize.
                if (numOfColumns == 1) {
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textContainer.setLayoutParams(textParams);
                } else {
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40);
                    textContainer.setLayoutParams(textParams);
                }
            } catch (Exception e) {
                // Any failure during setup is printed and swallowed. The holder is still returned,
                // and any fields not yet assigned stay null.
                e.printStackTrace();
            }

        }

        private void changeImageContainerSize(boolean shouldExpand) {
            // The margin layout keeps its image container size unless isGalatzApp is true.
            if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) return;
            LinearLayout.LayoutParams imageParams;
            // Expanding is used when there is no image: the container takes its content height,
            // and if it is a CardView its corner radius and compat padding are removed.
            if (shouldExpand) {
                imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (imagesContainer instanceof CardView) {
                    ((CardView) imagesContainer).setRadius(0f);
                    ((CardView) imagesContainer).setUseCompatPadding(false);
                }
            } else {
                imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60);
                if (numOfColumns == 1) {
                    // With one column the image gets a fixed 60% of defaultHeight, e.g. 1080 * 60
                    // / 100 = 648 px. With more columns it gets weight 60 of the tile height.
                    imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight * 60 / 100);
                }
            }
            if (numOfColumns == 1) {
                // A single-column tile drops the square height set in the constructor and wraps
                // its content instead.
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            imagesContainer.setLayoutParams(imageParams);
        }

        /**
         * Returns the corner badge drawable for a tile type, using the mirrored variant under an
         * RTL locale.
         */
        @DrawableRes
        private int getDrawableResId(TileModel tile) {
            boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
            switch (tile.getType()) {
                case INSTAGRAM:
                    return isRtl ? R.drawable.ic_tile_instagram_rtl : R.drawable.ic_tile_instagram;
                case FACEBOOK:
                    return isRtl ? R.drawable.ic_tile_facebook_rtl : R.drawable.ic_tile_facebook;
                case TWITTER:
                    return isRtl ? R.drawable.ic_tile_twitter_rtl : R.drawable.ic_tile_twitter;
                case VIDEO:
                    return isRtl ? R.drawable.ic_tile_video_rtl : R.drawable.ic_tile_video;
                case STREAM:
                case LISTEN_AGAIN:
                    return isRtl ? R.drawable.ic_tile_listen_rtl : R.drawable.ic_tile_listen;
                case PRIVATE_COLLECTION:
                    return isRtl ? R.drawable.ic_tile_private_collection_rtl : R.drawable.ic_tile_private_collection;
                case PODCAST:
                    return isRtl ? R.drawable.ic_tile_podcast_rtl : R.drawable.ic_tile_podcast;
                case PAGE_LINK:
                    return isRtl ? R.drawable.link_rtl : R.drawable.link;
                default:
                    // Types without their own badge are matched by the click URL's scheme prefix,
                    // ignoring case. Anything else, including an empty URL, gets the article
                    // badge.
                    String url = tile.getClickUrl();
                    if (!TextUtils.isEmpty(url)) {
                        if (url.toLowerCase().startsWith("market:")) {
                            return isRtl ? R.drawable.ic_tile_playmarket_rtl : R.drawable.ic_tile_playmarket;
                        } else if (url.toLowerCase().startsWith("whatsapp:")) {
                            return isRtl ? R.drawable.ic_tile_whatsap_rtl : R.drawable.ic_tile_whatsap;
                        }
                    }
                    return isRtl ? R.drawable.ic_tile_article_rtl :R.drawable.ic_tile_article;
            }
        }

        @Override
        public void handleClick(@NotNull View view) {
            if (mListener != null) {
                // getAdapterPosition gives -1 when the holder has no position, so the index can
                // come out negative. Such clicks are only logged.
                int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) {
                int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onLongTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
            // The long click is always consumed, even when there is no listener or the position is
            // invalid, so no normal click follows it.
            return true;
        }

        @Override
        public void onBindView(int position) {
            TileModel tile = mTiles.get(position);

            // Web tiles show only the WebView card. All other tiles show the native card. Both
            // visibilities are set on every bind because holders are recycled between the two
            // kinds.
            if (tile.getType() == TileModel.Type.WEB) {
                webTile.setVisibility(View.VISIBLE);
                originalTile.setVisibility(View.GONE);
                tileWebView.clearFocus();
                // Every touch is consumed, so the page itself receives no touches. Only the
                // finger-up event turns into a tile click through handleClick.
                tileWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            handleClick(view);
                        }
                        return true;
                    }
                });

                tileWebView.getSettings().setLoadWithOverviewMode(true);
                tileWebView.getSettings().setUseWideViewPort(false);
                // Zoom is off, and the page loads at 100% scale with its overview fitted and no
                // scroll bars, so it reads as a static card.
                tileWebView.setInitialScale(100);
                tileWebView.getSettings().setBuiltInZoomControls(true);
                tileWebView.getSettings().setDisplayZoomControls(false);

                tileWebView.getSettings().setSupportZoom(false);
                tileWebView.getSettings().setAppCacheEnabled(true);
                tileWebView.getSettings().setDatabaseEnabled(true);
                tileWebView.getSettings().setDomStorageEnabled(true);
                tileWebView.setHorizontalScrollBarEnabled(false);
                tileWebView.setVerticalScrollBarEnabled(false);

                tileWebView.setWebChromeClient(new WebChromeClient());
                tileWebView.setWebViewClient(new WebViewClient());
                String ua = tileWebView.getSettings().getUserAgentString();
                tileWebView.getSettings().setUserAgentString(ua);
                // The page is loaded again each time the holder is bound.
                tileWebView.loadUrl(tile.getSourceUrl());
            } else {
                webTile.setVisibility(View.GONE);
                originalTile.setVisibility(View.VISIBLE);

                if (!isTileHasMargins) {
                    // Only layouts without tile margins get a rounded card, using the
                    // tab_indicator dimension as the radius.
                    originalTile.setRadius(context.getResources().getDimension(R.dimen.tab_indicator));
                }

                if (!AppConfigDataStore.getInstance().isGalatzApp()) {
                    // The title is made visible again first, because a recycled holder may have
                    // hidden it for an earlier tile. Empty text then hides it.
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }

                    tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color));

                } else {
                    // When isGalatzApp is true the title text is not rebound, so only whatever
                    // text it already holds decides whether it is hidden.
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }
                    tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.gray7));
                }

                EnumSet<TileModel.Type> noTitleTileTypes = EnumSet.of(TileModel.Type.FACEBOOK,
                        TileModel.Type.TWITTER,
                        TileModel.Type.VIDEO,
                        TileModel.Type.PODCAST,
                        TileModel.Type.INSTAGRAM);

                // These types never show a title, whatever text was set above.
                if (noTitleTileTypes.contains(tile.getType()))
                    tvTitle.setVisibility(View.GONE);


                // INVISIBLE rather than GONE keeps the badge's space in the layout. The badge is
                // shown only for the social types listed next.
                socialImg.setVisibility(View.INVISIBLE);
                EnumSet<TileModel.Type> socialTypes = EnumSet.of(TileModel.Type.FACEBOOK,
                        TileModel.Type.TWITTER,
                        TileModel.Type.VIDEO,
                        TileModel.Type.TWITTER_NEWS,
                        TileModel.Type.INSTAGRAM);

                if (socialTypes.contains(tile.getType())) {
                    int imageId = getDrawableResId(tile);
                    socialImg.setImageResource(imageId);
                    socialImg.setVisibility(View.VISIBLE);
                }

                // Subtitle formatting stays active only for TWITTER tiles. All other types show
                // the subtitle with formatting suppressed.
                tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);

                // In the margin layout, STREAM tiles and the isGalatzApp case show the tile title
                // as the subtitle, and other tiles show their subtitle. In every other layout the
                // subtitle always shows the title.
                if (isTileHasMargins) {
                    if (!AppConfigDataStore.getInstance().isGalatzApp()) {
                        if (tile.getType() == TileModel.Type.STREAM) {
                            tvSubtitle.setText(tile.getTitle());
                        } else {
                            tvSubtitle.setText(tile.getTileSubtitle());
                        }
                    } else {
                        tvSubtitle.setText(tile.getTitle());
                    }
                } else {
                    tvSubtitle.setText(tile.getTitle());
                    if (tvTitle.getVisibility() == View.GONE) {
                        // With no visible title the subtitle becomes the main text: 18sp for one
                        // column, 12sp otherwise, and it takes over the title's top padding.
                        float size = numOfColumns == 1 ? 18f : 12f;
                        tvSubtitle.setTextSize(size);
                        tvSubtitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
                    } else {
                        tvTitle.setTextSize(14f);
                        tvSubtitle.setTextSize(12f);
                        tvSubtitle.setPadding(0, 0, 0, 0);
                        tvTitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
                    }

                }

                setImage(tile);
            }
        }

        public void setImage(TileModel tile) {
            String imageUrl = tile.getImageUrl();
            // A tile without a URL, or with a zero thumbnail width or height, shows no image and
            // lets the text area expand.
            if (TextUtils.isEmpty(imageUrl) || tile.getThumbnailWidth() == 0 || tile.getThumbnailHeight() == 0) {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            } else {
                ivImage.setVisibility(View.VISIBLE);
                changeImageContainerSize(false);
                ImageRequest request =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Passing the old controller lets Fresco reuse it for the recycled view. Animated
                // images play automatically, and progressive JPEGs render as they load.
                AbstractDraweeController controller = controllerBuilder.setOldController(ivImage.getController())
                        .setAutoPlayAnimations(true)
                        .setImageRequest(request)
                        .build();
                // Margin tiles fit the whole image inside the view. Other tiles crop from the
                // centre to fill it.
                ScalingUtils.ScaleType scaleType = (isTileHasMargins) ? ScalingUtils.ScaleType.FIT_CENTER :
                        ScalingUtils.ScaleType.CENTER_CROP;


                // A fresh hierarchy is built on every bind so the scale type always matches the
                // current layout mode. The album placeholder shows both while loading and on
                // failure.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setFailureImage(R.drawable.album_cover_placeholder)
                        .setPlaceholderImage(R.drawable.album_cover_placeholder)
                        .setActualImageScaleType(scaleType)
                        .build();
                ivImage.setHierarchy(hierarchy);
                ivImage.setController(controller);
            }
        }
    }

}
