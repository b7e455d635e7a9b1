/*
 * Builds the home screen of a station app, which is either a grid of feed tiles in a RecyclerView
 * or, when the data store says to use the default home, a single hero image with a title, a
 * subtitle and a blurred backdrop. Data comes from SollavoDataStore notifications: feeds go through
 * setFeed into the adapter, current show and playing songs update the hero, and fetch failures
 * drive the error container. Tile clicks are routed by tile type to show details, deep links, app
 * launches, web pages or station switches. setupCreatedView must run before onResume, because it
 * creates the grid layout manager that onResume resizes. Listeners registered in onResume are
 * removed in onPause. Shared fields such as useDefault, mPlayingSongs and mLiveShow come from
 * BaseFragment and steer both layouts.
 */
package com.sollavo.v2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.home.HomeAdapter;
import com.sollavo.v2.adapter.home.HomeTilesAdapter;
import com.sollavo.v2.adapter.home.SectionHomeAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.HomeTilesDivider;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.hero.HeroView;
import com.sollavo.v2.view.hero.RootHeroView;
import com.sollavo.v2.view.NativeAdView;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the HOME page that also acts as the click listener for every tile the adapter
 * shows, so all tile navigation passes through onTileClick, onHeroClick and onLongTileClick below.
 */
public class HomeFragment extends BaseFragment implements HomeTilesAdapter.OnItemClickListener {

    /**
     * Bundle key under which _didCheckForAutoPlay is written in onSaveInstanceState and read back
     * in setupCreatedView, so the flag survives recreation.
     */
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.v2.HomeFragment.STATE_DIDCHECKFORAUTOPLAY";
    private static final String TAG = HomeFragment.class.getSimpleName();
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    private ImageView imgBackground;
    /**
     * Holds the default hero layout; setupCreatedView shows it only when useDefault is true and
     * hides it otherwise.
     */
    View defaultContainer;

    private NativeAdView adView;

    private HomeTilesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mProgressBar;
    private FeedModel _feedModel;
    /**
     * Restored from the saved state in setupCreatedView, defaulting to false when there is no
     * saved bundle, and written back on save.
     */
    private boolean _didCheckForAutoPlay;
    /**
     * Created only by setupHeroAdSwitcher, when the default home is used and an ad is available,
     * so it may stay null and every use checks it first.
     */
    private HeroAdSwitcher switcher;
    /**
     * Created in setupCreatedView and read in onResume and in the span lookup; onResume would fail
     * if it ran before setupCreatedView.
     */
    private GridLayoutManager manager;
    /**
     * Index of the first PLAYLIST page, with -1 meaning none was found; filled by
     * checkForPlayListItem from the tabs and by the hero branch of displayShowDetails from the
     * feature pages.
     */
    int playListPosition = -1;
    /**
     * Set as a side effect of checkForPlayListItem and used by the hero image click to switch the
     * view pager, so it is only valid after that check returned true.
     */
    TabsBaseActivity baseActivity;
    /**
     * Becomes true once getImageUrl is given a song; the hero image click listener opens the
     * playlist only while this is true.
     */
    private boolean isSongImage = false;
    /**
     * Filled inside the station-switch callback of changeStation and passed to startActivities;
     * the first entry is always the TabsBaseActivity intent that gets the flags and extras.
     */
    ArrayList<Intent> intentsList = new ArrayList<>();
    /**
     * Kept so setBackgroundBlurImage can fetch the same decoded image that updateDefaultHomePage
     * asked the view to show.
     */
    ImageRequest imageRequest;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    public RecyclerView getScrollView() {
        return mRecyclerView;
    }


    /**
     * Switches the store to the given station, records its logo, reports the change, stops
     * playback and flags the hosting activity; assumes the host is a DrawerBaseActivity, otherwise
     * the cast throws.
     */
    private void changeStation(StationInfo info) {
        SollavoDataStore.getInstance().setCurrentStation(info.getId());
        AppConfigDataStore.getInstance().setStationLogoUrl(info.getLogoResourceId());
        AnalyticsHelper.reportStationChanged(info.getName());
        PlaybackServiceHelper.stop(getContext(), true, true);
        ((DrawerBaseActivity) getActivity()).setStationSwitched(true);
    }

    /**
     * Resets playListPosition, then scans the tabs of a TabsBaseActivity host for the first
     * PLAYLIST page. Returns true with playListPosition and baseActivity set on a match; returns
     * false with playListPosition at -1 when the host is missing, of another type, or has no such
     * tab.
     */
    private boolean checkForPlayListItem() {
        playListPosition = -1;

        if (getActivity() != null && getActivity() instanceof TabsBaseActivity) {
            baseActivity = (TabsBaseActivity) getActivity();

            final List<PageModel> pages = baseActivity.getTabsMenuAdapter().getPages();
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getType() == PageModel.Type.PLAYLIST) {
                    playListPosition = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The adapter class is chosen only on first creation: a sectioned feed gets
     * SectionHomeAdapter, a flat one HomeAdapter. A later call with a different isSection keeps
     * the existing adapter. Ad requests start only if the fragment is actually visible, and the
     * current show is pushed at once so the hero is filled before the first feed update.
     */
    private void createAdapterIfNeeded(boolean isSection){
        if (mAdapter == null) {
            mAdapter = isSection ? new SectionHomeAdapter(getActivity(), getLifecycle()) : new HomeAdapter(getActivity(), getLifecycle());
            mAdapter.setOnItemClickListener(this);
            mAdapter.setAllowAdRequest(isActuallyVisible);
            updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        }

        // Attaching happens on every call, so the adapter is bound even if it was created before
        // the recycler view existed.
        if(mRecyclerView != null){
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void displayShowDetails(TileModel model, View view) {
        ShowModel show = model.getShow();
        if (show == null) {
            try {
                show = new ShowModel(model.getTitle(), model.getImageUrl(), model.getTime());
            } catch (JSONException e) {
                Logger.logE("Failed to create fallback show object", e);
            }
        }

        if (show != null) {
            displayShowDetails(show, getCreatedView().findViewById(R.id.home_tile_image), "showImage", model.isEndless());
        }
    }

    /**
     * Opens show details with autoplay on; endless is passed straight through to the five-argument
     * overload.
     */
    private void displayShowDetails(ShowModel show, View view, String sharedName, boolean endless) {
        displayShowDetails(show, view, sharedName, true, endless);
    }

    /**
     * Getting previously playing song image or show image
     */
    private String getImageUrl(ShowModel show, SongModel song, boolean useSong) {
        // When useSong is true and the song has an image, that image wins; otherwise the show
        // image is used, and the result stays null when neither gives one.
        String url = null;
        isSongImage = false;
        if (song != null) {
            url = song.getImageUrl();
            isSongImage = true;
        }
        if (!useSong || url == null) {
            if (show != null) {
                url = show.getImageUrl();
                isSongImage = false;
            }
        }

        return url;
    }

    /**
     * Falls back step by step: summary, then description, then show name; with no show at all, the
     * current station name is shown instead.
     */
    private String getShowSubtitle(ShowModel show) {
        if (show != null) {
            if (!TextUtils.isEmpty(show.getSummary())) {
                return show.getSummary();
            }
            if (!TextUtils.isEmpty(show.getDescription())) {
                return show.getDescription();
            }
            return show.getName();
        }
        // Reached only when show is null, so the station name doubles as subtitle and title in
        // that case.
        return  SollavoDataStore.getInstance().getCurrentStationName();
    }

    private String getShowTitle(ShowModel show) {
        if (show != null) {
            return show.getName();
        }
        return  SollavoDataStore.getInstance().getCurrentStationName();
    }

    /**
     * The song title is used only with useSong and a non-empty value; an empty or null title falls
     * back to getShowTitle, which in turn falls back to the station name.
     */
    private String getTitle(ShowModel show, SongModel song, boolean useSong) {
        String title = null;
        if (song != null && useSong) {
            title = song.getTitle();
        }
        if (TextUtils.isEmpty(title)) {
            title = getShowTitle(show);
        }

        return title;
    }

    /**
     * Same pattern as getTitle: the song artist when useSong is set, else the show subtitle chain.
     * For example, a song with an empty artist and a show with only a description yields the
     * description.
     */
    private String getSubtitle(SongModel song, ShowModel show, boolean useSong) {
        String subtitle = null;
        if (useSong && song != null) {
            subtitle = song.getArtist();
        }

        if (TextUtils.isEmpty(subtitle)) {
            subtitle = getShowSubtitle(show);
        }

        return subtitle;
    }

    /**
     * Looks up every view this class drives; all later view access assumes this ran first from
     * setupCreatedView.
     */
    private void initViews(View v) {
        Logger.logD("HOME_TEST: initViews for:"+this);
        mRecyclerView = v.findViewById(R.id.recyclerView);
        adView = v.findViewById(R.id.heroAd);
        mProgressBar = v.findViewById(R.id.loadingProgressBar);

        // Default home page views
        defaultContainer = v.findViewById(R.id.default_home_container);

        imgBackground = v.findViewById(R.id.blure_background_image);
        showImage = v.findViewById(R.id.default_hero_image);
        title = v.findViewById(R.id.default_station_name);
        subtitle = v.findViewById(R.id.default_station_summary);
    }

    /**
     * Starts the TV screen only when client features exist and give a TV URL; without them the
     * menu action does nothing.
     */
    private void onLiveTvClick() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            String url = features.getTVURL();
            if (url != null) {
                // Should stop just music
                PlaybackServiceHelper.stop(getActivity().getApplicationContext());
                KissTVActivity.startTVActivity(getActivity(), url, true, false);
            }
        }
    }

    /**
     * Opens a market link in whatever app resolves it. If none does, the market scheme prefix is
     * swapped for the Play Store web path, so a details link keeps its query, and the page opens
     * in WebActivity.
     */
    private Intent openMarketApp(String clickUrl, String title) {
        Intent intent;
        Uri link = Uri.parse(clickUrl);
        intent = new Intent(Intent.ACTION_VIEW, link);
        // NO_HISTORY keeps the external screen out of the back stack, and MULTIPLE_TASK lets it
        // start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            String marketUrl = clickUrl.replace("market://", "https://play.google.com/store/apps/");
            intent = WebActivity.getWebActivityIntent(getActivity(), marketUrl, title, false, false, false);
        }
        return intent;
    }

    /**
     * Same pattern as openMarketApp for WhatsApp links: the app handles the whatsapp scheme when
     * installed, otherwise the scheme is rewritten to the WhatsApp web API host and shown in
     * WebActivity.
     */
    private Intent openWhatsApp(String clickUrl, String title) {
        Intent intent;
        Uri link = Uri.parse(clickUrl);
        intent = new Intent(Intent.ACTION_VIEW, link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            String webUrl = clickUrl.replace("whatsapp://", "https://api.whatsapp.com/");
            intent = WebActivity.getWebActivityIntent(getActivity(), webUrl, title, false, false, false);
        }
        return intent;
    }

    /**
     * Only PODCAST and VIDEOS page types open a screen; any other page type leaves startActivity
     * null and the click is ignored.
     */
    private void openPrivateCollection(TileModel model) {
        Log.d(TAG, "Private collection lite clicked. Tile name is " + model.getTitle());
        Intent startActivity = null;
        if (model.getPageType() == PageModel.Type.PODCAST) {
            startActivity = new Intent(getActivity(), PodcastsActivity.class);
        } else if (model.getPageType() == PageModel.Type.VIDEOS) {
            startActivity = new Intent(getActivity(), VideosActivity.class);
        }

        if (startActivity != null) {
            // The source and title extras are added only when the tile has a source; that source
            // is also saved as the last selected one. A missing title is replaced by the tile's
            // localized title.
            if (model.getSource() != null) {
                startActivity.putExtra("source", model.getSource());
                PreferenceSettings.getInstance().setLastSelectedSources(model.getSource());
                String title = model.getTitle();
                if (title == null) {
                    title = model.getTileTitle(getActivity());
                }
                startActivity.putExtra("title", title);
            }
            startActivity.putExtra("is_ondemand_supported", false);

            startActivity(startActivity);
        }
    }

    /**
     * Used for sectioned feeds: passes title, subtitle, cover and source to the premium podcasts
     * screen, with a fixed SKU name.
     */
    private void openPrivateCollectionForSection(TileModel model) {
        Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, model.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, model.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, model.getCoverUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, model.getSource());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
        startActivity(intent);
    }

    /**
     * Parses a tile click URL of the form station/page/action. For example "12/podcast/abc" gives
     * station "12", page "podcast", action "abc" and a non-simple link; "podcast/abc" fails the
     * integer parse, so page "podcast" and action "abc" with no station; "podcast" alone is a
     * simple link to that page. An empty or null URL does nothing.
     */
    private void openTileDeepLink(String clickUrl) {

        if (!TextUtils.isEmpty(clickUrl)) {
            String page = "";
            String action = "";
            String stationId = null;
            boolean simpleLink;
            // Supposed: [station id]/[page name]/...
            boolean isClickUrlWithStationId = clickUrl.contains("/");
            boolean isStationChanged;

            // Without a slash the whole URL is tried as a station id and also used as the page
            // key; a number such as "12" counts as a station change, anything else leaves
            // stationId null.
            if (!isClickUrlWithStationId) {
                int parsedStationId = -1;
                try {
                    stationId = clickUrl;
                    parsedStationId = Integer.parseInt(stationId);
                } catch (Exception e) {
                    e.printStackTrace();
                    stationId = null;
                }

                // Only a parsed id of zero or more counts as a station; a negative number such as
                // "-3" is treated like no station.
                isStationChanged = parsedStationId > -1;
                page = clickUrl;
                simpleLink = true;
            } else {
                int slashIndex = clickUrl.indexOf('/');
                int parsedStationId = -1;

                try {
                    stationId = clickUrl.substring(0, slashIndex);
                    parsedStationId = Integer.parseInt(stationId);
                } catch (Exception e) {
                    e.printStackTrace();
                    stationId = null;
                }

                // A station id in front shifts page and action one segment to the right; without a
                // valid id the first segment is the page.
                isStationChanged = parsedStationId > -1;
                // Try to change the station
                if (isStationChanged) {
                    int pageStartIndex = slashIndex + 1;
                    int nextSlashIndex = clickUrl.indexOf('/', pageStartIndex);
                    if (nextSlashIndex != -1) {
                        page = clickUrl.substring(pageStartIndex, nextSlashIndex);
                        action = clickUrl.substring(nextSlashIndex + 1);
                    } else {
                        page = clickUrl.substring(pageStartIndex);
                    }
                } else {
                    page = clickUrl.substring(0, slashIndex);
                    action = clickUrl.substring(slashIndex + 1);
                }
                // A link is simple when no action follows the page, for example "12/podcast" or
                // "12/podcast/" both leave action empty.
                simpleLink = TextUtils.isEmpty(action);
            }

            // When the page key gives no type but a station was named, the link falls back to
            // HOME, so "12" alone switches station and opens home.
            PageModel.Type pageType = PageModel.Type.fromKey(page);
            if (pageType == null && isStationChanged) {
                pageType = PageModel.Type.HOME;
            }

            if (pageType != null) {
                if (isStationChanged) {
                    // The full app switches station asynchronously through the private
                    // changeStation below; other builds switch at once and restart the task with
                    // an intent stack.
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        changeStation(stationId, pageType, simpleLink, action, page);
                    } else {
                        // The stack always starts with TabsBaseActivity on a cleared task; a side
                        // page adds its own activity on top, while a tab page is selected through
                        // extras instead.
                        final List<Intent> intentList = new ArrayList<>();
                        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                        PageModel pageModel = null;
                        if (features != null) {
                            // With a station id the page is looked up in that station's pages;
                            // when the station or its pages are missing, pageModel stays null and
                            // only the tabs screen opens.
                            if (TextUtils.isEmpty(stationId)) {
                                pageModel = features.getPageModel(pageType);
                            } else {
                                if (features.getStation(stationId) != null && features.getStation(stationId).getPagesModel() != null) {
                                    pageModel = features.getStation(stationId).getPagesModel().getPage(pageType);
                                }
                            }
                            intentList.add(new Intent(getActivity(), TabsBaseActivity.class));
                            intentList.get(0).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            if (simpleLink) {
                                // Only a simple link asks the restarted tabs screen to autoplay.
                                intentList.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                            }
                            if (pageModel != null) {
                                if (pageModel.isItSidePage()) {
                                    intentList.add(new Intent(getActivity(), pageType.getActivityClass()));
                                } else {
                                    intentList.get(0).putExtra("com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB", page);
                                    if (!simpleLink) {
                                        intentList.get(0).putExtra("clickurl", action);
                                    }
                                }
                            }
                        }

                        // The store is switched only if the id matches a known station; with no
                        // match the intents still start on the current station.
                        List<StationInfo> stations = Arrays.asList(SollavoDataStore.getInstance().getStationsInfo());
                        for (StationInfo info : stations) {
                            if (info.getId().equals(stationId)) {
                                changeStation(info);
                                break;
                            }
                        }

                        // The list is copied to an array because startActivities takes an array;
                        // the first intent becomes the root and later ones stack on it.
                        final Intent[] intents = new Intent[intentList.size()];
                        for (int i = 0; i < intentList.size(); i++) {
                            intents[i] = intentList.get(i);
                        }

                        getActivity().startActivities(intents);
                    }
                } else {
                    // With no station change the link stays in the current activity: side pages
                    // open through the drawer, tab pages through the tab menu; both casts assume a
                    // TabsBaseActivity host.
                    ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                    if (features != null) {
                        if (features.getPageModel(pageType) != null) {
                            if (features.getPageModel(pageType).isItSidePage()) {
                                // Side pages keyed "web" are skipped here and nothing opens for
                                // them.
                                if (!page.equals("web")) {
                                    final List<PageModel> pages = ((TabsBaseActivity) getActivity()).getDrawerAdapter().getPages();
                                    for (int i = 0; i < pages.size(); i++) {
                                        if (pages.get(i).getType() == pageType) {
                                            // Directly opening the page in the drawer without having the station switched
                                            ((DrawerBaseActivity) getActivity()).onPageSelect(i, 1);
                                            ((DrawerBaseActivity) getActivity()).onDrawerClosed(null);

                                            break;
                                        }
                                    }
                                }
                            } else {
                                final List<PageModel> pages = ((TabsBaseActivity) getActivity()).getTabsMenuAdapter().getPages();
                                for (int i = 0; i < pages.size(); i++) {
                                    if (pages.get(i).getType() == pageType) {
                                        // For a non-simple link the action is stored on the
                                        // activity's own intent before the tab is selected, so the
                                        // tab page can read it as its click URL.
                                        if (!simpleLink) {
                                            // Set actual clickUrl to proceed clicktype page
                                            Intent intent = getActivity().getIntent();
                                            intent.putExtra("clickurl", action);
                                            getActivity().setIntent(intent);
                                        }

                                        ((TabsBaseActivity) getActivity()).selectNeededTab(i);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the feed and updates the list. A null feed clears the adapter and shows the progress
     * bar in place of the list; a non-null feed fills the adapter, or the default hero when
     * useDefault is set, and shows the list.
     */
    private void setFeed(FeedModel feed) {
        _feedModel = feed;

        // A feed counts as sectioned only when it has at least one section; this choice picks the
        // adapter class and whether the search item shows.
        boolean isSection = _feedModel != null && _feedModel.getSections() != null && _feedModel.getSections().size() > 0;

        if (_feedModel == null) {
            if (mAdapter != null) {
                mAdapter.setFeeds(null, true);
            }

            // This null-feed path uses both views without null checks, so it relies on initViews
            // having run.
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

        } else {
            if (!useDefault) {
                createAdapterIfNeeded(isSection);
                mAdapter.setFeeds(_feedModel, true);
            } else {
                Log.e(TAG, "HomeFragment.setFeed() Will be configured default Home page");
                setDefaultHomePage();
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                Logger.logD(TAG + ": recycler tiles list is NULL");
            }
        }

        // Search is offered only for sectioned feeds; the cast assumes the parent is a
        // TabsBaseActivity.
        if (parentActivity != null) {
            ((TabsBaseActivity) parentActivity).setSearchItemVisible(isSection);
        }
    }

    /**
     * Only the default home has a hero ad slot, so the switcher is set up only when useDefault is
     * true and the ad view reports an ad; the listener posts each switch to the main thread
     * because the callback may arrive on another thread.
     */
    private void setupHeroAdSwitcher() {
        if (useDefault && adView.isAdAvailable()) {
            switcher = new HeroAdSwitcher(getActivity(), new HeroAdSwitcher.HeroAdSwitchListener() {
                @Override
                public void onSwitch(final HeroAdSwitcher.TopContainerType type) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            switch (type) {

                                case HEROVIEW:
                                    adView.setVisibility(View.VISIBLE);
                                    showImage.setVisibility(View.INVISIBLE);
                                    break;
                                case AD:
                                    adView.setVisibility(View.GONE);
                                    showImage.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    });
                }
            });

            // The first ad fetch is allowed only if the fragment is already visible; later
            // visibility changes go through setMenuVisibility.
            setupSimpleHomeAd(isActuallyVisible);
        }
    }

    /**
     * Always updates the request permission, but fetches only when asked to and when client
     * features carry an ads model; otherwise no fetch is made.
     */
    private void setupSimpleHomeAd(boolean requestAd) {
        if(adView != null){
            adView.setAllowAdRequest(requestAd);
            if(requestAd){
                ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                if (features != null) {
                    AdsModel ads = features.getFeatureAds();
                    if (ads != null) {
                        adView.attachAdsModel(ads);
                        adView.fetchAd();
                    }
                }
            }
        }
    }

    /**
     * A null show is ignored, so the adapter keeps the last show it had, even after a failed
     * current-show fetch.
     */
    private void updateCurrentShow(ShowModel show) {
        Log.d(TAG, "updateCurrentShow: " + (show != null ? show.getName() : null));
        if (show != null) {
            if (mAdapter != null) {
                mAdapter.setCurrentShow(show);
            }
        }
    }

    /**
     * Fills the default hero: text first, then the image, then the blurred backdrop once the image
     * loads. It returns early when the fragment is detached, so no resource access happens then.
     */
    private void updateDefaultHomePage(ShowModel show, SongModel song, boolean useSong) {
        if (!isAdded()) {
            return;
        }
        if (title != null) {
            title.setText(getTitle(show, song, useSong));
        }

        if (subtitle != null) {
            subtitle.setText(getSubtitle(song, show, useSong));
        }

        String uri = getImageUrl(show, song, useSong);

        Uri imageUri;

        // A missing or invalid image URL falls back to a URI built from the station's logo
        // resource id as an encoded path, which assumes a current station info exists.
        if (!TextUtils.isEmpty(uri) && URLUtil.isValidUrl(uri)) {
            imageUri = Uri.parse(uri);
        } else {
            StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
            String logoResourceId = stationInfo.getLogoResourceId();
            imageUri = new Uri.Builder()
                    .encodedPath(logoResourceId)
                    .build();
        }

        imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).build();

        // Both the final image and a failure refresh the blurred background; on failure it falls
        // back to the placeholder whenever the pipeline has no result.
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, @Nullable Animatable anim) {
                if (imageInfo == null) {
                    return;
                }
                setBackgroundBlurImage();
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d(TAG, "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                setBackgroundBlurImage();
            }
        };

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener)
                .setAutoPlayAnimations(true).setImageRequest(imageRequest).build();

        if (isAdded()) {
            // The hierarchy scales the image to fit and shows the album placeholder when loading
            // fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getActivity().getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .build();
            showImage.setHierarchy(hierarchy);
        }


        showImage.setController(controller);

        showImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The hero image opens the playlist tab only when the picture came from a song and
                // a playlist tab exists. It stays closed while non-live content is playing,
                // meaning the service plays and the played show is null or not live.
                if (isSongImage && checkForPlayListItem()) {
                    boolean canOpenPlaylist = true;
                    ShowModel currentShowModel = PlaybackDataStore.getInstance().getPlayedShow();
                    PlaybackService playbackService = PlaybackService.getInstance();
                    if (playbackService != null && playbackService.isPlaying() && (currentShowModel == null || !currentShowModel.isLive())) {
                        canOpenPlaylist = false;
                    }

                    if (playListPosition != -1 & canOpenPlaylist) {

                        baseActivity.getViewPager().setCurrentItem(playListPosition);
                    }
                }
            }
        });
    }

    /**
     * Passes the current song to the adapter only for live song data; null or non-live data clears
     * it.
     */
    private void updateHeroPlayingSong(PlayingSongsModel songs) {
        Log.d(TAG, "updateHeroPlayingSong");
        if (mAdapter != null) {
            if (songs != null && songs.getIsLive()) {
                Log.d(TAG, "updateHeroPlayingSong isLive");
                mAdapter.setPlayingSong(songs.getCurrentSong());
            } else {
                mAdapter.setPlayingSong(null);
            }
        } else {
            Log.e(TAG, "adapter is null");
        }
    }

    /**
     * Shows the list again unless the default hero is in use; any NullPointerException raised here
     * is logged instead of thrown.
     */
    @Override
    protected void hideErrorContainer() {
        try {
            super.hideErrorContainer();
            if (!useDefault) {
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.getMessage());
        }
    }

    /**
     * A feed failure shows the connection error only when nothing is on screen yet, that is no
     * feed or an empty tile list; a failed current-show fetch is passed on as a null show.
     */
    @Override
    public void notifiedModelFetchFailed(String notification, Throwable t) {

        if (notification.equals("FEED_REQUEST_NOTIFICATION" + getPageSourceValue())) {
            if (_feedModel == null || _feedModel.getTiles().size() == 0) {
                // When detached, an empty message is used because localized strings need an
                // attached fragment.
                showErrorMessage(isAdded() ? LocaleUtils.getInstance().getString(R.string.connection_error_message) : "");
            }
        } else if (notification.equals("CURRENT_SHOW_NOTIFICATION")) {
            updateCurrentShow(null);
        }
    }

    @Override
    public void notifiedModelFetched(String notification, Object result) {

        // The content error shows only for a null result while the feed or the playing songs are
        // still missing; any other notification hides the error container, even one that changes
        // nothing visible.
        if (result == null && (_feedModel == null || mPlayingSongs == null)) {
            showErrorMessage(isAdded() ? LocaleUtils.getInstance().getString(R.string.generic_content_error_message) : "");
        } else {
            hideErrorContainer();
        }

        if (result == null) {
            return;
        }

        // Notification keys for feeds and podcast posts carry the page source suffix, so each home
        // page instance reacts only to its own data.
        if (("FEED_REQUEST_NOTIFICATION" + getPageSourceValue()).equals(notification)) {
            Log.e("Timing", "FeedModel came from notifiedModelFetched()");
            FeedModel feed = (FeedModel) result;
            setFeed(feed);
        } else if (("PODCAST_POSTS_NOTIFICATION" + getPageSourceValue()).equals(notification)) {
            Log.e("Timing", "PostsModel came from notifiedModelFetched()");
            PostsModel posts = (PostsModel) result;
            // Only the first post's show is used as the current show; an empty list leaves the
            // show unchanged.
            if (posts.getPosts().size() > 0) {
                ShowModel show = posts.getPosts().get(0).getShow();
                updateCurrentShow(show);
            }
        } else if ("CURRENT_SHOW_NOTIFICATION".equals(notification)) {
            ShowModel show = (ShowModel) result;
            updateCurrentShow(show);
            onNewCurrentShow(show);
        } else if ("PLAYING_SONGS_NOTIFICATION".equals(notification)) {
            PlayingSongsModel song = (PlayingSongsModel) result;
            updateHeroPlayingSong(song);
            // The songs are stored after the adapter update so setDefaultHomePage reads the new
            // value.
            mPlayingSongs = song;

            if (useDefault) {
                setDefaultHomePage();
            }
        } else if ("TILE_NOTIFICATION".equals(notification)) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * The menu with the TV action is inflated only when the client features enable TV.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.isKissTVEnabled()) {
            inflater.inflate(R.menu.main, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The adapter's observer is removed on destroy so it no longer reports to this fragment after
     * that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logD("HOME_TEST: Destroy for:"+this);
        if(mAdapter != null){
            mAdapter.removeObserver();
        }
    }

    /**
     * Hero clicks use the "hero" shared name, which lets displayShowDetails skip the details
     * screen for song heroes.
     */
    @Override
    public void onHeroClick(ShowModel show, View v) {
        if (show != null && v != null) {
            displayShowDetails(show, v, "hero", false);
        }
    }

    @Override
    public void onLongTileClick(TileModel tileModel, int position, View v) {
        AnalyticsHelper.reportHomeTileLongPress(tileModel.getType(), position);
    }

    @Override
    protected void onNewCurrentShow(ShowModel show) {
        super.onNewCurrentShow(show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the TV action is handled here; other items go to the base class.
        switch (item.getItemId()) {
            case R.id.action_tv:
                onLiveTvClick();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so feed and tile notifications reach this fragment
        // only while it is resumed.
        SollavoDataStore.getInstance().unregisterListeners(this,
                "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");
    }

    /**
     * Each resume reapplies the column count, reloads the cached feed and refreshes show and song
     * data, so changes made while the fragment was away appear.
     */
    @Override
    public void onResume() {
        Logger.logD("HOME_TEST: onResume for:"+this);
        super.onResume();

        PageFeatureModel model = SollavoDataStore.getInstance().getFeaturesModel();
        int columns = 1;
        if (model != null) {
            columns = model.getNumOfColumns();
        }
        // A missing or non-positive column count is forced to 1, since a grid needs at least one
        // span.
        if (columns < 1) {
            columns = 1;
        }

        manager.setSpanCount(columns);

        FeedModel feed = SollavoDataStore.getInstance().getFeed(getPageSourceValue());
        setFeed(feed);
        // On-demand-only clients have no live show, so the hero uses the show of the first cached
        // podcast post; any failure, such as no posts, leaves it null.
        isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        if (!isOnDemandOnly) {
            updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
            updateHeroPlayingSong(SollavoDataStore.getInstance().getPlayingSongs());
        } else {
            ShowModel baseShow = null;
            try {
                PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, getPageSourceValue(), false);
                baseShow = posts.getPosts().get(0).getShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateCurrentShow(baseShow);
        }
        SollavoDataStore.getInstance().registerListeners(this,
                "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");

        // A second refresh half a second later redraws tiles whose data arrived just after resume;
        // it does nothing when no adapter exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }, 500);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports closing the home and stops the switcher timer so ad rotation does not run while
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
        if (useDefault && switcher != null) {
            switcher.clearTimer();
        }
    }

    /**
     * Routes each tile click by type after reporting it with its position.
     */
    @Override
    public void onTileClick(TileModel model, int position, View v) {
        AnalyticsHelper.reportOpenHomeTile(model.getType(), position);

        switch (model.getType()) {
            case PODCAST:
            case STREAM:
            case LISTEN_AGAIN:
                Log.d(TAG, "Listen_Again or Podcast or Stream tile clicked");
                displayShowDetails(model, v);
                break;

            case PRIVATE_COLLECTION:
                // Sectioned feeds open the premium screen; flat feeds open the podcast or video
                // list.
                boolean isSection = _feedModel != null && _feedModel.getSections() != null && _feedModel.getSections().size() > 0;
                if (isSection) {
                    openPrivateCollectionForSection(model);
                } else {
                    openPrivateCollection(model);
                }
                break;

            case PAGE_LINK:
                Log.d(TAG, "PageLInk tile clicked");
                openTileDeepLink(model.getClickUrl());
                break;

            case LAUNCH_APP:
                String appName = model.getPackageName();
                Logger.logD("LaunchApp: " + appName);

                // A null launch intent means the package is not installed; the market scheme is
                // tried next, and the web store page only if no app handles it.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appName);
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                    }
                }
                break;

            case WEB:
                // Web tiles with an empty URL are logged and ignored.
                if (!TextUtils.isEmpty(model.getClickUrl())) {
                    Intent startingIntent = null;
                    switch (model.getViewType()) {
                        case EXTERNAL:
                            Log.e(TAG, "Web tile should be opened via external web browser.");
                            startingIntent = new Intent(Intent.ACTION_VIEW);
                            String webUrl = model.getClickUrl();
                            if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                                webUrl = "http://" + webUrl;
                            }
                            startingIntent.setData(Uri.parse(webUrl));
                            break;

                        case INTERNAL:
                            Log.e(TAG, "Web tile should be opened via internal web page.");
                            startingIntent = WebActivity.getWebActivityIntent(getActivity(), model.getClickUrl(), model.getTitle(), false, false, true);
                            break;
                    }

                    if (startingIntent != null) {
                        ((PlayerBaseActivity) getActivity()).startActivity(startingIntent, null, true, false, false);
                    }
                } else {
                    Log.e(TAG, "Web tile has empty click Url. Do not do anything");
                }
                break;

            default:
                Log.d(TAG, "Unknown tile type clicked");
                String clickUrl = model.getClickUrl();
                if (!TextUtils.isEmpty(clickUrl)) {
                    String title = model.getTitle();
                    String desc = model.getSummary();
                    boolean isYoutube = false;
                    // Video tiles stop music first. isYoutube is true when the YouTube app is not
                    // installed, and then the video opens as a web page.
                    if (model.getType() == TileModel.Type.VIDEO) {
                        // Should stop just music
                        PlaybackServiceHelper.stop(getActivity().getApplicationContext());

                        isYoutube = !YouTubeIntents.isYouTubeInstalled(getActivity());
                    }
                    if (isYoutube || model.getType() != TileModel.Type.VIDEO) {
                        Intent intent;
                        // The scheme check ignores case, so "MARKET:" and "market:" both go to
                        // openMarketApp.
                        if (clickUrl.toLowerCase().startsWith("market:")) {
                            intent = openMarketApp(clickUrl, title);
                        } else if (clickUrl.toLowerCase().startsWith("whatsapp:")) {
                            intent = openWhatsApp(clickUrl, title);
                        } else {
                            // The last flag is true for every non-video tile and false for videos.
                            intent = WebActivity.getWebActivityIntent(getActivity(), clickUrl, title, false, false, model.getType() != TileModel.Type.VIDEO);
                        }
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    } else {
                        // With the YouTube app installed, the video opens in the expanded player.
                        Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), clickUrl, title, desc, false, false, false);
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                }
        }
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    /**
     * Only the default home has hero text to refresh; in tile mode the call does nothing.
     */
    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean useSong) {
        if (useDefault) {
            setDefaultHomePage(show, song, useSong);
        }
    }

    /**
     * Retry resends both the feed and the playing songs, since notifiedModelFetched shows an error
     * while either is missing.
     */
    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    /**
     * Search is delegated to the adapter; it does nothing before an adapter exists.
     */
    @Override
    public void searchProcessing(String query) {
        if (mAdapter != null) {
            mAdapter.search(query);
        }
    }

    protected void setDefaultHomePage(ShowModel show, SongModel song, boolean useSong) {
        updateDefaultHomePage(show, song, useSong);
    }

    /**
     * Tracks whether the page is shown. In the default home a hidden page hides the ad and shows
     * the image, and a shown page fetches an ad; in tile mode only the adapter's ad permission
     * changes.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (switcher != null) {
            switcher.setup(menuVisible);
        }
        if (useDefault) {
            // Assumes adView exists when useDefault is true, since it is only looked up in
            // initViews.
            adView.setAllowAdRequest(menuVisible);
            if (!menuVisible) {
                adView.setVisibility(View.GONE);
                showImage.setVisibility(View.VISIBLE);
            } else{
                adView.fetchAd();
            }
        } else if (mAdapter != null) {
            mAdapter.setAllowAdRequest(menuVisible);
        }
    }

    /**
     * useDefault is read from the store before the views are set up, because the visibility and ad
     * setup below depend on it.
     */
    @Override
    public void setupCreatedView(View v, Bundle savedInstanceState) {
        Logger.logD("HOME_TEST: setupCreatedView for:"+this);
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();
        initViews(v);
        int visibility = useDefault ? View.VISIBLE : View.GONE;
        Logger.logD(TAG + ": Set default how visibility to  - " + (useDefault ? "VISIBLE" : "GONE"));
        defaultContainer.setVisibility(visibility);
        _didCheckForAutoPlay = savedInstanceState != null && savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false);

        PageFeatureModel model = SollavoDataStore.getInstance().getFeaturesModel();
        int columns = 1;
        if (model != null) {
            columns = model.getNumOfColumns();
        }
        if (columns < 1) {
            columns = 1;
        }

        manager = new GridLayoutManager(getActivity(), columns);
        // Header items take the whole row and tiles take one span; with 3 columns a header spans 3
        // while each tile spans 1. This lookup assumes an adapter is attached.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isRowStart = mAdapter.isHeader(position);
                return isRowStart ? manager.getSpanCount() : 1;
            }
        });

        mRecyclerView.setLayoutManager(manager);

        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }

        // Tile margins add a divider sized to the span count on a white background; without
        // margins only a single column gets the screen background colour.
        if (model != null && model.getUseTileMargin()) {
            mRecyclerView.addItemDecoration(new HomeTilesDivider(getActivity(), manager.getSpanCount()));
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            if (columns == 1) {
                mRecyclerView.setBackgroundColor(getResources().getColor(R.color.screen_bg));
            }
        }

        // Parallax for the hero: when the first child is a HeroView, its image moves by half the
        // scroll in the other direction. For a top of -100 the image moves 50 down.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View view = recyclerView.getChildAt(0);
                if (view instanceof HeroView) {
                    HeroView hero = (HeroView) view;
                    float translation = -((float) view.getTop()) / 2.0f;
                    hero.getImageView().setTranslationY(translation);
                }
            }
        });

        StationInfo currentStationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (currentStationInfo != null && !TextUtils.isEmpty(currentStationInfo.getName())) {
            setToolbarTitle(currentStationInfo.getName());
        }
        // Runs last, after useDefault and the views are set.
        setupHeroAdSwitcher();
    }

    /**
     * Hides the list whenever the base class shows the error message.
     */
    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Picks the show to display, preferring the played show and then the live show. Song text and
     * image are used only when that show is the live show, is live, and any song data is also
     * live.
     */
    protected void setDefaultHomePage() {
        ShowModel displayingShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (displayingShow == null) {
            displayingShow = mLiveShow;
        }
        // For example, a played show that differs from mLiveShow gives false, so show details are
        // used even when a song is known.
        boolean useSong = displayingShow != null && displayingShow.equals(mLiveShow) && displayingShow.isLive();
        SongModel song = null;
        if (mPlayingSongs != null) {
            song = mPlayingSongs.getCurrentSong();
            useSong = useSong && mPlayingSongs.getIsLive();
        }

        updateDefaultHomePage(displayingShow, song, useSong);
    }

    /**
     * Full-app station switch: image caches and lists are cleared, playback stops, and the client
     * restarts from INITIAL. Navigation waits for the client to report LOADED while the fragment
     * is still attached, then the tasks start from the built intent stack.
     */
    private void changeStation(final String stationId, final PageModel.Type pageType, final boolean simpleLink, final String link, final String page) {
        try {
            Fresco.getImagePipeline().clearCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageUtils.clearLists();
        SollavoDataStore.getInstance().setCurrentStation(stationId);
        PlaybackServiceHelper.stop(getContext(), true, true);
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(new SollavoClient.StateListener() {
            @Override
            public void stateChanged(SollavoClient client) {
                if (client.getState() == SollavoClient.ClientState.LOADED && isAdded()) {
                    PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getPageFeatures();
                    if (pageFeatures != null) {
                        PageModel pageModel;
                        if (TextUtils.isEmpty(stationId)) {
                            pageModel = pageFeatures.getPageModel(pageType);
                        } else {
                            // With a station id the page is looked up in the "global_pages"
                            // station, falling back to the top-level pages when that entry is
                            // missing.
                            StationModel station = pageFeatures.getStation("global_pages");
                            if (station != null) {
                                pageModel = station.getPagesModel().getPage(pageType);
                                Log.e(TAG, "Cannot switch to station " + stationId + ". Station not found");
                            } else {
                                pageModel = pageFeatures.getPageModel(pageType);
                            }
                        }
                        boolean isSidePage = pageModel != null && pageModel.isItSidePage();
                        intentsList.add(new Intent(getActivity(), TabsBaseActivity.class));
                        intentsList.get(0).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (simpleLink) {
                            intentsList.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                        }
                        if (isSidePage) {
                            intentsList.add(new Intent(getActivity(), pageType.getActivityClass()));
                        } else {
                            // This path uses the PAGE_TO_OPEN extra, while the non-full-app path
                            // in openTileDeepLink uses SELECTED_TAB.
                            Map<String, String> pageToOpen = new HashMap<>();
                            pageToOpen.put("page", page);
                            pageToOpen.put("clickurl", simpleLink ? "" : link);
                            intentsList.get(0).putExtra("com.nobexinc.TabsBaseActivity.PAGE_TO_OPEN", new JSONObject(pageToOpen).toString());
                        }
                    }
                    // Saves the new station as recent and last opened, and sets it in the store. A
                    // non-empty WLS value turns off the default home; an empty one turns it on.
                    // Any failure while building this JSON is only printed.
                    try {
                        Log.e(TAG, "Station switching. Station id -  " + stationId);
                        JSONObject stationJson = new JSONObject();
                        StationModel station = pageFeatures != null ? pageFeatures.getStation("global_pages") : null;
                        if (station == null) {
                            // Without the station's own entry it is kept by its id, with no details
                            station = new StationModel(new JSONObject());
                        }
                        stationJson.put("ID", stationId);
                        stationJson.put("type", "station");
                        stationJson.put("Name", station.getStationName());
                        stationJson.put("Description", station.getStationStrapline());
                        stationJson.put("stationIconURL", station.getStationLogoUrl());
                        stationJson.put("WLS", station.getStationWLS());
                        stationJson.put("ShareLink", station.getStationShareLink());
                        ListStationModel listStation = new ListStationModel(stationJson);
                        PreferenceSettings.getInstance().writeRecentList(listStation);
                        PreferenceSettings.getInstance().writeStation("lastOpenedStation", listStation);
                        SollavoDataStore.getInstance().setListStationModel(listStation);
                        if (!TextUtils.isEmpty(station.getStationWLS())) {
                            SollavoDataStore.getInstance().setUseDefaultHome(false);
                            SollavoDataStore.getInstance().setIsOurApp(true);
                            AnalyticsHelper.reportStationChanged(listStation.getName());
                        } else {
                            SollavoDataStore.getInstance().setUseDefaultHome(true);
                            SollavoDataStore.getInstance().setIsOurApp(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Activities start only if the page features gave an intent; otherwise the
                    // switch leaves the current screen in place.
                    if (intentsList.size() > 0) {
                        final Intent[] intents = new Intent[intentsList.size()];
                        for (int i = 0; i < intentsList.size(); i++) {
                            intents[i] = intentsList.get(i);
                        }
                        getActivity().startActivities(intents);
                    }
                }
            }
        }, true);
    }

    /**
     * Opens the expanded player for a show, carrying autoplay, endless and the shared name as
     * extras. For the "hero" name it first needs page features: without them it returns without
     * opening anything, and with a playlist page a song hero is not opened.
     */
    private void displayShowDetails(ShowModel show, View view, String sharedName, boolean autoplay, boolean endless) {
        boolean openDetails = true;
        if (sharedName.equals("hero")) {
            PageFeatureModel featuresModel = SollavoDataStore.getInstance().getFeaturesModel();
            if (featuresModel == null || featuresModel.getPagesModel() == null) {
                return;
            }
            final List<PageModel> pages = featuresModel.getPagesModel().getPages();
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getType() == PageModel.Type.PLAYLIST) {
                    playListPosition = i;
                    break;
                }
            }
            // A song hero opens the playlist page instead of the show details
            if (playListPosition != -1) {
                // The view passed with the "hero" name is the hero row the adapters made.
                openDetails = !(view instanceof RootHeroView && ((RootHeroView) view).getIsSongHero());
            }
        }
        if (openDetails) {
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", show);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", autoplay);
            intent.putExtra("com.sollavo.activities.expanded.ENDLESS", endless);
            intent.putExtra("com.sollavo.activities.expanded.SHAREDNAME", sharedName);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            // After starting, the push-up and hold animations replace the default transition.
            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, sharedName).toBundle();
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    /**
     * Blurs the current hero image into the background view. When the pipeline has no decoded
     * result, the album placeholder is blurred instead. A loaded bitmap is copied before blurring,
     * so the blur works on the copy and not on the pipeline's bitmap.
     */
    private void setBackgroundBlurImage() {
        Bitmap backgroundBitmap;
        DataSource<CloseableReference<CloseableImage>> imageSource = null;
        CloseableReference<CloseableImage> closeableImage = null;
        try {
            if (!isAdded() || imageRequest == null) {
                return;
            }

            // A new fetch for the same request is made; it has no result unless the decoded image
            // is already there, such as from cache after onFinalImageSet.
            imageSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getActivity().getApplicationContext());
            if (!imageSource.hasResult()) {
                final ImageUtils imageUtils = new ImageUtils(getActivity());
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.album_cover_placeholder);
                // The same blur values, 40 and 30, are used for both the placeholder and the real
                // image.
                backgroundBitmap = imageUtils.getBlurredBackground(bitmap, 40, 30);
                ImageUtils.setBackground(imgBackground, backgroundBitmap);
                return;
            }
            closeableImage = imageSource.getResult();
            // An animated image has no single bitmap to blur
            Bitmap bitmap = closeableImage.get() instanceof CloseableBitmap ? ((CloseableBitmap) closeableImage.get()).getUnderlyingBitmap() : null;
            if (bitmap == null || getActivity() == null) {
                return;
            }

            final ImageUtils imageUtils = new ImageUtils(getActivity());
            backgroundBitmap = imageUtils.getBlurredBackground(bitmap.copy(bitmap.getConfig(), false), 40, 30);
        } catch (IllegalStateException e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
            return;
        } finally {
            // The pipeline's image and its request are released once the blurred copy is made
            CloseableReference.closeSafely(closeableImage);
            if (imageSource != null) {
                imageSource.close();
            }
        }
        try {
            ImageUtils.setBackground(imgBackground, backgroundBitmap);
        } catch (Exception exception) {
            Log.e(TAG, "Cannot set blur background with error: ", exception);
        }
    }

}
