/*
 * Runs the main tabbed screen: a ViewPager2 of page fragments paired with a TabLayout, plus a
 * toolbar menu for search, sharing, favorites, casting and filtering. onCreate and onNewIntent
 * read the launch extras and may hand off to ExpandedPlayerActivity. They then build the tabs
 * through setupTabs and setupTabItems from the tab pages in SollavoDataStore's features model. Once
 * SollavoClient reports LOADED, either when onResume checks it or through stateChanged, the pages
 * are pushed into TabsMenuAdapter, feed listeners are registered, any pending deep-link JSON is
 * routed to a tab or drawer page, and the tab mode is recalculated. Every page change goes through
 * onSelectedPage, which uses the manualSwitching flag to decide on interstitials and sets menu
 * item visibility. Rating and subscription dialogs are requested on each resume, and the rating
 * dialog is held back while an ad is displayed.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SocialNetworksHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.DrawerMenuAdapter;
import com.sollavo.v2.adapter.TabsMenuAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.sollavo.v2.rating.RatingDialog;
import com.sollavo.v2.triton.TritonRequestHelper;
import com.sollavo.v2.utils.RecentQueriesProvider;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.utils.SubsciptionEventImpl;
import com.sollavo.v2.view.MiniPlayerView;
import com.nobexinc.v2.rc.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TabsBaseActivity extends DrawerBaseActivity implements SollavoClient.StateListener {

    /**
     * Intent extra key. When it is true, openFullPlayerHomeIfNeeded starts ExpandedPlayerActivity
     * as the home screen and finishes this activity before any tabs are built.
     */
    public static final String FULL_PLAYER_HOME_KEY = "com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME";
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.v2.HomeFragment.STATE_DIDCHECKFORAUTOPLAY";

    /**
     * Intent extra key holding a page type key. setupTabs reads it only when isSollavoRadio is
     * false, and setupTabItems compares it, ignoring case, with each tab's type key to choose the
     * starting tab.
     */
    public static final String SELECTED_TAB_KEY = "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";

    /**
     * Intent extra key holding a JSON string. onResume reads it and openNextActivityIfNeeded
     * routes it. After a successful parse it is overwritten with an empty string, so later resumes
     * skip it.
     */
    public static final String PAGE_TO_OPEN_KEY = "com.nobexinc.TabsBaseActivity.PAGE_TO_OPEN";


    protected static final String TAG = "TabBaseActivity";
    /**
     * Index of the page whose type equals getDrawerItemType() and whose source equals
     * getPageSourceValue(), among the tab pages and a side page's screen's own page. getOwnIndex
     * sets it to -1 when no page matches, and the value is passed to every new TabsMenuAdapter.
     */
    protected int mOwnDrawerIndex = 0;
    TabLayout tabs;
    private TabsMenuAdapter mTabMenuAdapter;

    private ViewPager2 mViewPager;
    /**
     * The pager callback and the tab mediator that setupTabs set up last; its next call replaces
     * them, so each page change runs onSelectedPage once.
     */
    private ViewPager2.OnPageChangeCallback mPageChangeCallback;
    private TabLayoutMediator mTabLayoutMediator;

    /**
     * True means the next page selection came from the user. Code that moves the pager itself sets
     * this to false first, so onSelectedPage skips most interstitials; onSelectedPage always sets
     * it back to true afterwards.
     */
    boolean manualSwitching = true;

    /**
     * Read from AppConfigDataStore in onContentViewSet. When it is true, the tab preselection from
     * intent extras is ignored, and in RTL locales the pager always starts on the last page.
     */
    boolean isSollavoRadio;
    /**
     * Page type key taken from the intent in setupTabs. setupTabItems uses it to pick the initial
     * tab.
     */
    String tabIndex;

    /**
     * Optional source filter paired with tabIndex. When it is empty, the first tab of the matching
     * type is chosen; when it is set, the page source must also match, ignoring case.
     */
    String tabSource;

    SearchView searchView;
    private MenuItem tabSearchItem;
    /**
     * Raw deep-link JSON from PAGE_TO_OPEN_KEY, read again on every onResume because onNewIntent
     * may replace the intent.
     */
    String pageToOpen;

    /**
     * Selects remote-playback routes. onResume uses it to start an active route scan, but only
     * when mMediaRouter could be obtained.
     */
    MediaRouteSelector mSelector;
    MenuItem mediaRouteMenuItem;
    MediaRouter mMediaRouter;
    /** Added in onResume for the active route scan and removed in onPause; it reacts to nothing. */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    };
    /**
     * Set in onCreate when a last played show exists and is not live. In onResume's loaded branch
     * a true value opens the full player through the mini player bar click, and the flag is then
     * cleared so this happens only once.
     */
    private boolean shouldRestoreFullPlayer = false;
    /**
     * Becomes true once openNextActivityIfNeeded has parsed a deep link without an exception.
     * While it is true, setupTabItems does not move the pager, so rebuilding the tabs keeps the
     * tab the deep link selected.
     */
    private boolean successProcessedDeepLink = false;
    /**
     * Holds at most one pending rating task. requestRatingDialog cancels the previous Timer before
     * scheduling a new one, and onStop cancels it.
     */
    private Timer ratingTimer;
    private RatingDialog ratingDialog;
    private Runnable mDrawerClosedRunnable;

    /**
     * True between onAdDisplayed and onAdClosed. The rating timer task checks it and does not show
     * the rating dialog while an ad is on screen.
     */
    boolean isAdVisible = false;

    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    protected void onContentViewSet() {
        // Read here so the tab setup that follows, which branches on isSollavoRadio, sees the
        // app-level setting.
        isSollavoRadio = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        setToolbarTitle(getToolbarTitle());
        super.onContentViewSet();
    }

    @Override
    protected boolean showStationSpinner() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An "exit" extra records a STOP action, stops the running PlaybackService if one exists,
        // and closes the activity. The early return skips all UI setup, so nothing below runs for
        // such an intent.
        if (getIntent().getBooleanExtra("exit", false)) {
            PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");

            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopSelf();
            }
            finish();
            return;
        }
        SocialNetworksHelper.init(this);
        setContentView(R.layout.activity_tab_base);

        // Reset so that the first setupTabItems call is allowed to move the pager to the tab
        // requested by the intent.
        successProcessedDeepLink = false;
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        // Push registration is checked only when client features are already loaded, using the
        // registration id and sender id they carry.
        if (clientFeaturesModel != null) {
            GcmRegisterUtils gcmRegisterUtils = new GcmRegisterUtils(this);
            gcmRegisterUtils.checkGcm(clientFeaturesModel.getPushRegId(), clientFeaturesModel.getPushSenderId());
        }

        // Cleared on every fresh launch (and again in onNewIntent), so the autoplay check can run
        // again for this screen.
        PreferenceSettings.getInstance().setDidCheckForAutoplay(false);
        // True only for a non-live played show; a null played show leaves it false.
        this.shouldRestoreFullPlayer = PlaybackDataStore.getInstance().getPlayedShow() != null && !PlaybackDataStore.getInstance().getPlayedShow().isLive();

        // Try open full player. During this process, the activity maybe finished
        openFullPlayerHomeIfNeeded();
        // The station name from the store replaces the title set in onContentViewSet, but only
        // when it is non-empty.
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            setToolbarTitle(info.getName());
        }

        // Handles a media "play from search" launch by passing the query and all extras to the
        // session's transport controls. Nothing happens when the intent has no extras or no media
        // controller is attached yet.
        initSearchControls(getIntent());

        // MediaRouter.getInstance can throw. In that case the field stays null and onResume skips
        // route scanning.
        try {
            mMediaRouter = MediaRouter.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
            mMediaRouter = null;
        }
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();


        // The tabs are built before the registration check, so the screen already exists
        // underneath when RegistrationActivity is started on top.
        setupTabs();
        checkRegistration();
    }

    private void checkRegistration() {
        // RegistrationActivity opens only for an unregistered user, and only when client features
        // ask for login first and the user has not skipped authorization before. IS_SKIP_AVAILABLE
        // lets that screen offer a skip.
        if (!RegistrationManager.getInstance(this).isRegistered()) {

            PageFeatureModel customFeature = SollavoDataStore.getInstance().getClientFeatures();
            boolean shouldShowRegistration = customFeature != null && customFeature.isShowLoginFirst() && !PreferenceSettings.getInstance().isAuthorizationSkipped();

            if (shouldShowRegistration) {
                Intent intent = new Intent(this, RegistrationActivity.class);
                intent.putExtra(RegistrationActivity.IS_SKIP_AVAILABLE, true);
                startActivity(intent);
            }
        }
    }

    // Prepares the station switch that runs once the drawer is closed
    @Override
    protected void onStationSelected(StationInfo stationInfo) {
        // The runnable stores the new station id, reports the change, stops playback and marks the
        // station as switched before restart(true). As a result, the old station's stream is
        // stopped before the screen is rebuilt for the new one.
        mDrawerClosedRunnable = new Runnable() {
            @Override
            public void run() {
                SollavoDataStore.getInstance().setCurrentStation(stationInfo.getId());
                AnalyticsHelper.reportStationChanged(stationInfo.getName());
                PlaybackServiceHelper.stop(getApplicationContext());
                setStationSwitched(true);
                restart(true);
            }
        };
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (mDrawerClosedRunnable != null) {
            Runnable switchStation = mDrawerClosedRunnable;
            mDrawerClosedRunnable = null;
            switchStation.run();
        }
    }


    /**
     * Wires the toolbar SearchView: searchable info from this activity's component, an
     * always-expanded field, a localized hint, right gravity in RTL locales, and listeners that
     * pass every change and every submit to the visible fragment. Nothing is wired when the
     * SearchManager is null.
     */
    private void setupSearchManager(SearchManager searchManager) {
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            if (info != null) {
                searchView.setSearchableInfo(info);
            }

            searchView.setIconifiedByDefault(false);

            String queryHint = getResources().getString(R.string.search_hint);
            LocaleUtils localeUtils = LocaleUtils.getInstance();
            // The resource string is passed through LocaleUtils, so the hint follows the app's own
            // localization and not only the device resources.
            queryHint = localeUtils.getString(queryHint);

            searchView.setQueryHint(queryHint);

            if (localeUtils.isRtlLocale()) {
                searchView.setGravity(Gravity.RIGHT);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit runs the same fragment filtering as typing, then saves the query as
                    // a recent suggestion and hides the keyboard. Returning true tells SearchView
                    // the submit is handled.
                    searchProcessing(query);
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(TabsBaseActivity.this,
                            RecentQueriesProvider.AUTHORITY, RecentQueriesProvider.MODE);
                    suggestions.saveRecentQuery(query, null);

                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke filters the visible fragment live. Returning false leaves
                    // the default handling, such as suggestions, in place.
                    searchProcessing(newText);
                    return false;
                }
            });

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false lets SearchView handle selection by keyboard focus itself.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {

                    // Tapping a suggestion puts its text in the field and submits it. The submit
                    // runs onQueryTextSubmit, which filters the fragment and saves the query
                    // again.
                    String suggestion = getSuggestion(position);
                    searchView.setQuery(suggestion, true);

                    return true;
                }
            });
        }
    }

    private void openFullPlayerHomeIfNeeded() {
        openFullPlayerHomeIfNeeded(getIntent());
    }

    /**
     * Has two paths. With FULL_PLAYER_HOME_KEY set, it copies the autoplay flag, marks the
     * expanded player as usable as home, finishes this activity and returns true so callers stop.
     * Otherwise it still starts ExpandedPlayerActivity with CLOSE_OPENED_ACTIVITY, clears
     * shouldRestoreFullPlayer and returns false so normal setup continues.
     */
    private boolean openFullPlayerHomeIfNeeded(Intent intent) {
        Intent fullPlayerIntent = new Intent(this, ExpandedPlayerActivity.class);

        final boolean fullPlayerHome = intent.getBooleanExtra(FULL_PLAYER_HOME_KEY, false);
        if (fullPlayerHome) {
            // The autoplay value is read from the launch intent under one key and passed to the
            // expanded player under that activity's own key.
            fullPlayerIntent.putExtra(ExpandedPlayerActivity.AUTOPLAY, intent.getBooleanExtra("com.sollavo.KissBaseActivity.AUTOPLAY", false));
            fullPlayerIntent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true);
            // REORDER_TO_FRONT brings an existing ExpandedPlayerActivity to the front instead of
            // stacking a second instance.
            fullPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(fullPlayerIntent);
            finish();
            return true;
        } else {
            fullPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            fullPlayerIntent.putExtra(ExpandedPlayerActivity.CLOSE_OPENED_KEY, true);
            startActivity(fullPlayerIntent);
            shouldRestoreFullPlayer = false;
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initSearchControls(Intent intent) {
        // Acts only on the media play-from-search action; any other intent action is ignored.
        if (TextUtils.equals(intent.getAction(), MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String query = bundle.getString(SearchManager.QUERY);
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
                if (mediaController != null) {
                    MediaControllerCompat.getMediaController(this).getTransportControls()
                            .playFromSearch(query, bundle);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // If the new intent asks for the full-player home, this activity has already been
        // finished, so the rest of the intent handling is skipped.
        if (openFullPlayerHomeIfNeeded(intent)) {
            return;
        }
        PreferenceSettings.getInstance().setDidCheckForAutoplay(false);
        // setIntent must come before setupTabs. setupTabs reads SELECTED_TAB_KEY and "source" from
        // getIntent(), and onResume reads PAGE_TO_OPEN_KEY from it.
        setIntent(intent);
        setToolbarTitle(getToolbarTitle());
        setupTabs();
        super.onNewIntent(intent);
        initSearchControls(intent);
    }

    /**
     * Besides returning the current station name, this records in SollavoDataStore whether a page of
     * getDrawerItemType() exists in the features model. If the model is null or has no such page,
     * the default home is used. calculateTabsWidth later reads that flag, which is why callers
     * sometimes invoke this only for the side effect.
     */
    protected String getToolbarTitle() {

        PageModel.Type selectedPageType = getDrawerItemType();

        PageModel homePage = SollavoDataStore.getInstance().getFeaturesModel() == null ? null : SollavoDataStore.getInstance().getFeaturesModel().getPageModel(selectedPageType);
        if (homePage != null) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
            Log.d(TAG, "HOME page found. Set use default page to false ");
        } else {
            SollavoDataStore.getInstance().setUseDefaultHome(true);
            Log.d(TAG, "HOME page not found. Set use default page to true");
        }
        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    protected void onStart() {
        super.onStart();

        // Marks the tab screen as loaded each time it starts. onDestroy clears the mark unless
        // this activity is the full-player home.
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
    }

    @Override
    public void BottomOptionItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share: {
                AnalyticsHelper.shareClick();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Without a station model the shared text is empty. The chooser opens only when
                // checkForNeedAppExists accepts the intent, and a missing handler is ignored.
                String link = SollavoDataStore.getInstance().getStationModel() != null ? SollavoDataStore.getInstance().getStationModel().getShareLink() : "";
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                try {
                    if (checkForNeedAppExists(shareIntent)) {
                        startActivity(Intent.createChooser(shareIntent, "Select an action"));
                    }
                } catch (android.content.ActivityNotFoundException ignored) {

                }
                break;
            }
            case R.id.filter_menu_item:
                AnalyticsHelper.filterClick();
                generateFilterList();
                break;
            case R.id.action_contact_us:
                ShowModel currentShowModel = SollavoDataStore.getInstance().getCurrentShow();
                onPlayerContactTapped(currentShowModel);
                break;
            case R.id.action_send_triton:
                TritonRequestHelper.send("RAD_RADIO");
                break;
            case R.id.speech_recognition:
                onVoiceButtonPressed();
                break;
            case R.id.action_add_station_to_favorites: {
                // Toggles the current station's favorite state and switches the icon to match the
                // new state.
                boolean isFavorite = checkStationInFavorites(SollavoDataStore.getInstance().getStationModel());
                if (!isFavorite) {
                    PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.in_favorite));
                } else {
                    removeFromFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.not_in_favorites));
                }
                AnalyticsHelper.addToFavoritesClick();
                break;
            }
            // Edit and Done flip the stored favorites edit mode. refreshFavoritesAdapter then
            // redraws only a visible FavoritesFragment and rebuilds the menu so the two items
            // swap.
            case R.id.action_edit:
                AnalyticsHelper.favoritesEditClick();
                PreferenceSettings.getInstance().setFavoritesInEditMode(true);
                refreshFavoritesAdapter();
                break;
            case R.id.action_done:
                AnalyticsHelper.favoritesDoneClick();
                PreferenceSettings.getInstance().setFavoritesInEditMode(false);
                refreshFavoritesAdapter();
                break;
        }
        super.BottomOptionItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favorites, share and contact items are visible only in the full radio app; share
        // also needs a non-empty share link.
        super.onCreateOptionsMenu(menu);
        String link = SollavoDataStore.getInstance().getStationModel() != null ? SollavoDataStore.getInstance().getStationModel().getShareLink() : null;
        dialog.setMenuItemVisibility(R.id.action_add_station_to_favorites, AppConfigDataStore.getInstance().isFullSollavoRadioApp());
        dialog.setMenuItemVisibility(R.id.action_share, AppConfigDataStore.getInstance().isFullSollavoRadioApp() && !TextUtils.isEmpty(link));
        dialog.setMenuItemVisibility(R.id.action_contact_us, AppConfigDataStore.getInstance().isFullSollavoRadioApp());
        dialog.setMenuItemVisibility(R.id.speech_recognition, true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        tabSearchItem = menu.findItem(R.id.search_menu_item);
        // searchView must be assigned before setupSearchManager, which uses it directly.
        searchView = (SearchView) tabSearchItem.getActionView();
        // The Cast button is created only when Chromecast is enabled, and a failure leaves
        // mediaRouteMenuItem null. When Chromecast is disabled, the route item is hidden.
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                        menu, R.id.media_route_menu_item);
            } catch (Exception e) {
                mediaRouteMenuItem = null;
                e.printStackTrace();
            }
        } else {
            menu.findItem(R.id.media_route_menu_item).setVisible(false);
        }
        setupSearchManager(searchManager);
        if (checkStationInFavorites(SollavoDataStore.getInstance().getStationModel())) {
            // When the station is already a favorite, the filled icon is set one second later
            // through a Handler on this thread, not during menu creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.getMenuItemById(R.id.action_add_station_to_favorites).setIcon(ContextCompat.getDrawable(TabsBaseActivity.this, R.drawable.in_favorite));
                }
            }, 1000);
        }

        // Runs after the menu items exist, because it toggles search, filter, edit and done on
        // them.
        setButtonsVisibility();

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // For a menu whose class is MenuBuilder, this calls its non-public
        // setOptionalIconsVisible(true) by reflection so overflow items show icons. A missing
        // method is only logged; any other reflective failure is rethrown as a RuntimeException.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String link = SollavoDataStore.getInstance().getStationModel() != null ? SollavoDataStore.getInstance().getStationModel().getShareLink() : "";
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                try {
                    if (checkForNeedAppExists(shareIntent)) {
                        startActivity(Intent.createChooser(shareIntent, "Select an action"));
                    }
                } catch (android.content.ActivityNotFoundException ex) {
                }
                break;
            case R.id.search_menu_item:
                // Analytics receives the lower-cased simple class name of the fragment at the
                // pager's current position.
                AnalyticsHelper.searchClick(mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem()).getClass().getSimpleName().toLowerCase());
                break;
            case R.id.action_add_station_to_favorites: {
                boolean isFavorite = checkStationInFavorites(SollavoDataStore.getInstance().getStationModel());
                if (!isFavorite) {
                    PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.in_favorite));
                } else {
                    removeFromFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.not_in_favorites));
                }
                break;
            }
            case R.id.action_edit:
                PreferenceSettings.getInstance().setFavoritesInEditMode(true);
                refreshFavoritesAdapter();
                break;
            case R.id.action_done:
                PreferenceSettings.getInstance().setFavoritesInEditMode(false);
                refreshFavoritesAdapter();
                break;
            case R.id.filter_menu_item:
                generateFilterList();
                break;
            case R.id.media_route_menu_item:
                AnalyticsHelper.chromecastClick(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void calculateTabsWidth() {
        List<PageModel> pages = mTabMenuAdapter.getPages();
        // Stores the use-default-home flag that getToolbarTitle and setupTabItems keep up to date.
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();

        int totalWidth = 0;
        // Adds up the measured widths of the tab views inside the TabLayout's first child, its tab
        // strip. Before layout these widths are 0.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ViewGroup tabsViewGroup = (ViewGroup) tabs.getChildAt(0);
            View tabView = tabsViewGroup.getChildAt(i);
            if (tabView != null) {
                totalWidth += tabView.getWidth();
            }

        }

        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        // A single tab page that is not the default home hides the bar. Otherwise MODE_FIXED is
        // used when the tabs fit: for example, three 300 px tabs on a 1080 px screen total 900, so
        // they fit. A total of 0 (not yet measured) or wider than the screen gives
        // MODE_SCROLLABLE.
        if (pages.size() == 1 && !useDefault) {
            tabs.setVisibility(View.GONE);
        } else {
            tabs.setVisibility(View.VISIBLE);
            if (totalWidth > 0 && totalWidth <= screenWidth) {
                tabs.setTabMode(TabLayout.MODE_FIXED);
            } else {
                tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageToOpen = getIntent().getStringExtra(PAGE_TO_OPEN_KEY);
        if (mMediaRouter != null) {
            // Starts an active route scan while the screen is resumed; onPause stops it.
            mMediaRouter.addCallback(mSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
        // Both dialogs are requested on every resume. The rating request replaces any earlier
        // pending timer.
        requestRatingDialog();
        requestSubscriptionDialog();

        // Only a LOADED client gets the full refresh here. Otherwise configureStations(this) is
        // called, and the same work then runs from stateChanged when loading finishes.
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "TabsBaseActivity onResume. Sollavo Client has state LOADED");
            setCorrectStationName();
            // The listener keys include getPageSourceValue(), so each source gets its own feed
            // notifications. onPause unregisters exactly the same keys.
            SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.FEED_REQUEST_NOTIFICATION + getPageSourceValue(), SollavoDataStore.TILE_NOTIFICATION);
            //Set initial PlayBack State
            onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());

            MiniPlayerView playerView = getMiniPlayerView();
            playerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
            playerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
            refreshMenuDrawer();
            invalidateOptionsMenu();
            PreferenceSettings.getInstance().setActivityIsLaunched(true);
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().getPagesModel() != null) {
                // Called only for its side effect of refreshing the use-default-home flag before
                // the pages and tab width are set.
                getToolbarTitle();
                ArrayList<PageModel> pages = new ArrayList<>(SollavoDataStore.getInstance().getFeaturesModel().getPagesModel().getTabPages());
                mTabMenuAdapter.setPages(pages);
                Logger.logD("HOME_TEST: TabsBaseActivity, onResume. Set pages");
            }
            // The deep link is processed after the adapter gets its pages, so the tab indexes it
            // resolves refer to the current page list.
            if (!TextUtils.isEmpty(pageToOpen)) {
                openNextActivityIfNeeded(pageToOpen);
            }

            if (shouldRestoreFullPlayer) {
                getMiniPlayerView().callOnPlayerBarClick();
                shouldRestoreFullPlayer = false;
            }
            // Runs last so the tab mode reflects the pages just set.
            calculateTabsWidth();
        } else {
            configureStations(this);
        }
    }

    private void refreshFavoritesAdapter() {
        // Only a visible FavoritesFragment is redrawn. The menu is rebuilt in every case so the
        // Edit and Done items match the stored mode.
        BaseFragment currentPodcastFragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        if (currentPodcastFragment != null && currentPodcastFragment.isActuallyVisible() && currentPodcastFragment instanceof FavoritesFragment) {
            currentPodcastFragment.refreshAdapter();
        }
        invalidateOptionsMenu();
    }

    protected void onPause() {
        super.onPause();

        // Mirrors the registration done in onResume and stateChanged, so no feed callbacks arrive
        // while the screen is paused.
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.FEED_REQUEST_NOTIFICATION + getPageSourceValue(), SollavoDataStore.TILE_NOTIFICATION);
        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    /**
     * Returns the index of the first page with the same type, ignoring the source, or 0 when none
     * matches. An unmatched page therefore selects the first tab.
     */
    private int findPageIndex(List<PageModel> pages, PageModel pageModel) {
        int index = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getType() == pageModel.getType()) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Routes a notification payload with the JSON fields clickurl, showid, source and page. The
     * candidates are the client-feature pages followed by the page-feature pages. With an empty
     * source, the first page of the requested type wins; otherwise the first page whose source
     * matches ignoring case wins. For example, source "News" matches a page with source "news" and
     * skips a same-type page with source "sports".
     */
    private void openNextActivityIfNeeded(String extraDataOfNotification) {

        try {
            JSONObject jsonExtra = new JSONObject(extraDataOfNotification);
            String clickUrl = jsonExtra.optString("clickurl");
            String showId = jsonExtra.optString("showid");
            String sourceId = jsonExtra.optString("source");

            String pageValue = jsonExtra.optString("page");
            // An unrecognized page value gives a null type; then nothing is opened, but the
            // payload is still cleared below.
            PageModel.Type pageType = PageModel.Type.fromKey(pageValue);

            List<PageModel> totalPages = new ArrayList<>();

            if (pageType != null) {
                PageModel suitablePage;
                ClientFeaturesModel customFeatures = SollavoDataStore.getInstance().getClientFeatures();
                PageFeatureModel features = SollavoDataStore.getInstance().getPageFeatures();

                if (customFeatures != null) {
                    totalPages.addAll(customFeatures.getPagesModel().getPages());
                }

                if (features != null) {
                    totalPages.addAll(features.getPagesModel().getPages());
                }

                if (totalPages.size() > 0) {
                    suitablePage = null;
                    for (int i = 0; i < totalPages.size(); i++) {
                        if (totalPages.get(i).getType() == pageType) {
                            if (TextUtils.isEmpty(sourceId)) {
                                suitablePage = totalPages.get(i);
                            } else if (totalPages.get(i).getSource().toLowerCase().equals(sourceId.toLowerCase())) {
                                suitablePage = totalPages.get(i);
                            } else {
                                continue;
                            }
                            break;
                        }

                    }

                    if (suitablePage != null) {
                        // Tab pages turn off the next interstitial, store clickurl and showid in
                        // this activity's intent, and move the pager. Side pages are looked up in
                        // the drawer adapter, selected through onPageSelect, and
                        // onDrawerClosed(null) is then called directly.
                        if (!suitablePage.isItSidePage()) {
                            int neededPageIndex = findPageIndex(mTabMenuAdapter.getPages(), suitablePage);
                            manualSwitching = false;
                            getIntent().putExtra("clickurl", clickUrl);
                            getIntent().putExtra("showid", showId);
                            selectNeededTab(neededPageIndex);

                        } else {
                            int neededPageIndex = findPageIndex(getDrawerAdapter().getPages(), suitablePage);
                            onPageSelect(neededPageIndex, 1);
                            onDrawerClosed(null);
                        }
                    }
                }
            }
            // Clearing the key stops later resumes from routing the same payload. The success flag
            // is also set when no page matched, because only an exception sets it to false.
            getIntent().putExtra(PAGE_TO_OPEN_KEY, "");
            successProcessedDeepLink = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            successProcessedDeepLink = false;
        }
    }


    public DrawerMenuAdapter getDrawerAdapter() {
        return mDrawerMenuAdapter;
    }

    /**
     * Subclasses override this to choose which page type they represent. It drives getToolbarTitle
     * and getOwnIndex.
     */
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }


    /**
     * Returns true as soon as any page is of type HOME; a null list gives false.
     */
    private boolean isIncludeHomePage(List<PageModel> pages) {
        boolean isIncludeHomePage = false;
        if (pages != null) {
            for (PageModel page : pages) {
                if (page.getType() == PageModel.Type.HOME) {
                    isIncludeHomePage = true;
                    break;
                }
            }
        }
        return isIncludeHomePage;
    }

    /**
     * Rebuilds the adapter on every call. It copies the tab pages (an empty list when features are
     * missing), attaches a new TabsMenuAdapter, and then decides the initial tab.
     */
    private void setupTabItems() {
        Logger.logD("Setup Tabs items");
        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getFeaturesModel();
        List<PageModel> pages = pageFeatureModel != null && pageFeatureModel.getPagesModel() != null ?
                new ArrayList<>(pageFeatureModel.getPagesModel().getTabPages()) : new ArrayList<>();
        // A side page's screen adds its own page, which the adapter then shows alone.
        PageModel ownPage = pageFeatureModel != null ? pageFeatureModel.getPageModel(getDrawerItemType()) : null;
        if (ownPage != null && ownPage.isItSidePage()) {
            pages.add(ownPage);
        }

        boolean isIncludeHomePage = isIncludeHomePage(pages);
        // A HOME tab forces use-default-home to false. Its absence does not set the flag to true
        // here; getToolbarTitle does that.
        if (isIncludeHomePage) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
        }
        int selectedTabIndex = 0;
        LocaleUtils localization = LocaleUtils.getInstance();
        boolean isRTL = localization.isRtlLocale();
        mOwnDrawerIndex = getOwnIndex(pages);

        Log.e(TAG, "Create new tab Adapter");
        mTabMenuAdapter = new TabsMenuAdapter(this, pages, mOwnDrawerIndex);
        mViewPager.setAdapter(mTabMenuAdapter);
        List<PageModel> menuItems = mTabMenuAdapter.getPages();

        // tabIndex matches a page's type key ignoring case. When tabSource is set, the page source
        // must match too, so two pages of the same type are told apart by their source.
        if (!isSollavoRadio && tabIndex != null && !TextUtils.isEmpty(tabIndex)) {
            for (PageModel model : menuItems) {
                if (model.getType().getKey().toLowerCase().equals(tabIndex.toLowerCase())) {
                    if (TextUtils.isEmpty(tabSource) || model.getSource().toLowerCase().equals(tabSource.toLowerCase())) {
                        selectedTabIndex = menuItems.indexOf(model);
                        break;
                    }

                }
            }
        }
        // The pager is forced to LTR in setupTabs, so in RTL locales the last index is the visual
        // start. Without a requested tab above 0, RTL moves to the last page, and the full radio
        // app always does. In LTR the pager stays on 0 unless a later tab was requested. Each move
        // clears manualSwitching first, and no move happens after a processed deep link.
        if (isRTL && menuItems.size() > 0) {
            if (!isSollavoRadio) {
                if (selectedTabIndex > 0 && selectedTabIndex < menuItems.size()) {
                    if (!successProcessedDeepLink) {
                        manualSwitching = false;
                        mViewPager.setCurrentItem(selectedTabIndex);
                    }
                } else {
                    if (!successProcessedDeepLink) {
                        manualSwitching = false;
                        mViewPager.setCurrentItem(menuItems.size() - 1);
                    }
                }
            } else {
                if (!successProcessedDeepLink) {
                    manualSwitching = false;
                    mViewPager.setCurrentItem(menuItems.size() - 1);
                }
            }
        } else if (!isSollavoRadio) {
            if (selectedTabIndex > 0 && selectedTabIndex < menuItems.size()) {
                if (!successProcessedDeepLink) {
                    manualSwitching = false;
                    mViewPager.setCurrentItem(selectedTabIndex);
                }
            }
        }

        calculateTabsWidth();
    }

    /**
     * Returns the first page whose type equals getDrawerItemType() and whose source equals
     * getPageSourceValue() exactly, with case counted, or -1 when none does.
     */
    public int getOwnIndex(List<PageModel> pages) {
        for (int i = 0; i < pages.size(); i++) {
            PageModel pageModel = pages.get(i);
            if (pageModel.getType() == getDrawerItemType() && pageModel.getSource().equals(getPageSourceValue())) {
                return i;
            }
        }
        return -1;
    }


    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The pager is shown again when the error container is hidden, and it is hidden in
        // showErrorMessage, so only one of the two is visible.
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        super.showErrorMessage(errorMessage);
        mViewPager.setVisibility(View.GONE);
    }


    @Override
    public void stateChanged(SollavoClient client) {

        if (client.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "SollavoClient state changed to LOADED");
            setToolbarTitle(getToolbarTitle());
            setupTabs();
            SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.FEED_REQUEST_NOTIFICATION + getPageSourceValue(), SollavoDataStore.TILE_NOTIFICATION);
            //Set initial PlayBack State
            onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());

            MiniPlayerView playerView = getMiniPlayerView();
            playerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
            playerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
            // Marks the tab screen as loaded, matching what onStart does.
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
            refreshMenuDrawer();
            PreferenceSettings.getInstance().setActivityIsLaunched(true);
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().getPagesModel() != null) {
                getToolbarTitle();
                ArrayList<PageModel> pages = new ArrayList<>(SollavoDataStore.getInstance().getFeaturesModel().getPagesModel().getTabPages());
                mTabMenuAdapter.setPages(pages);
                Logger.logD("HOME_TEST: TabsBaseActivity, stateChanged. Set pages");
            }
            calculateTabsWidth();
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceSettings.getInstance().setActivityIsLaunched(false);
        // The loaded mark survives when this activity acts as the full-player home; the ads
        // manager is destroyed in every case.
        if (!isFullPlayerHome()) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(false);
        }
        AdsManager.getInstance(this).destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewCurrentShow(ShowModel currentShow) {
        super.onNewCurrentShow(currentShow);
        // Each new current show runs the autoplay check again, after super has handled the show.
        checkForAutoPlay();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    private void searchForRequestedShow(ArrayList<String> uniqueIds) {
        BaseFragment currentFragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());

        // The requested ids reach only a visible VideosFragment; any other fragment type ignores
        // the request.
        if (currentFragment != null && currentFragment.isActuallyVisible() && currentFragment instanceof VideosFragment) {
            Log.d(TAG, "called search for " + currentFragment.getClass());
            currentFragment.searchForRequestedShow(uniqueIds);
        }
    }

    public void playShow(ArrayList<String> uniqueIds) {
        // A null or empty id list is ignored. For each PODCAST tab, the pager moves there if it is
        // not current, which does not run a search. If that tab is already current, the ids are
        // passed to the visible fragment.
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            return;
        }
        for (int i = 0; i < mTabMenuAdapter.getPages().size(); i++) {
            if (mTabMenuAdapter.getPages().get(i).getType() == PageModel.Type.PODCAST) {
                if (mViewPager.getCurrentItem() != i) {
                    selectNeededTab(i);
                } else {
                    searchForRequestedShow(uniqueIds);
                }
            }
        }
    }

    private void searchProcessing(String query) {
        BaseFragment currentFragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        // Queries go only to the fragment at the current pager position, and only while it is
        // actually visible.
        if (currentFragment != null && currentFragment.isActuallyVisible()) {
            Log.d(TAG, "called search for " + currentFragment.getClass());
            currentFragment.searchProcessing(query);
        }
    }

    @Override
    protected void refreshPage(ShowModel selectedShow, SongModel currentSong, boolean isLoading) {
        // Passes the show and song state to every fragment created so far, at whatever positions
        // getTotalFragments holds them, and then refreshes the drawer.
        if (mTabMenuAdapter != null) {
            Map<Integer, BaseFragment> baseFragments = mTabMenuAdapter.getTotalFragments();
            for (BaseFragment currentFragment : baseFragments.values()) {
                if (currentFragment != null) {
                    currentFragment.refreshPage(selectedShow, currentSong, isLoading);
                }
            }
        }
        refreshMenuDrawer();
    }

    protected void retryMainModelRequest() {
        // Sends again the same feed key this screen listens for, plus the playing-songs
        // notification.
        SollavoDataStore.getInstance().resend(SollavoDataStore.FEED_REQUEST_NOTIFICATION + getPageSourceValue());
        SollavoDataStore.getInstance().resend(SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
    }

    public TabsMenuAdapter getTabsMenuAdapter() {
        return mTabMenuAdapter;
    }

    @Override
    public void openPage(PageModel.Type pageType, boolean isDrawerPage) {
        // Tab pages switch the pager to the first tab of that type; nothing happens when no tab
        // has it. Drawer pages are handled by super.
        if (!isDrawerPage) {
            for (int i = 0; i < mTabMenuAdapter.getPages().size(); i++) {
                if (mTabMenuAdapter.getPages().get(i).getType() == pageType) {
                    selectNeededTab(i);
                    break;
                }
            }
        } else {
            super.openPage(pageType, true);
        }
    }

    /**
     * Called from the pager callback for every selection, both user and programmatic. It resets
     * the search UI, decides on an interstitial and sets menu visibility from the page type.
     */
    public void onSelectedPage(int position) {

        List<PageModel> pageModels = mTabMenuAdapter.getPages();
        PlaybackService service = PlaybackService.getInstance();
        try {
            // A failure while re-initializing ads is only logged, so the tab switch continues.
            AdsManager.getInstance(this).reInitAdsIfNeed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PageModel pageItem = pageModels.get(position);

        // The search query is cleared and the field collapsed, so text typed on the previous tab
        // is not carried over to the new one.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
        }
        if (tabSearchItem != null) {
            tabSearchItem.collapseActionView();
        }
        boolean isPlaying = service != null && service.isPlaying();

        boolean isSearchAvailable = false;
        boolean favoritesTapped = false;

        switch (pageItem.getType()) {
            case HOME:
                Logger.logD("Make switch to Home Tab");
                Bundle homeBundle = new Bundle();
                homeBundle.putString("source", pageItem.getSource());
                // Most types request the interstitial with the same argument 3, and only when
                // manualSwitching shows the user made the switch.
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                break;
            case ACTIVITY:
                Logger.logD("Make switch to Activity Tab");

                Bundle activityBundle = new Bundle();
                activityBundle.putString("source", pageItem.getSource());
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                break;
            case PLAYLIST:
                Logger.logD("Make switch to Playlist Tab");

                Bundle playlistBundle = new Bundle();
                playlistBundle.putString("source", pageItem.getSource());
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                break;
            case VIDEOS:
                Logger.logD("Make switch to Videos Tab");

                Bundle videoBundle = new Bundle();
                videoBundle.putString("source", pageItem.getSource());
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                // Search stays available only for VIDEOS, SCHEDULE, PODCAST and REMINDERS.
                isSearchAvailable = true;
                break;
            case SCHEDULE:
                Logger.logD("Make switch to Scheduled Tab");

                Bundle scheduledBundle = new Bundle();
                scheduledBundle.putString("source", pageItem.getSource());
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                isSearchAvailable = true;
                break;
            case FAVORITES:
                Logger.logD("Make switch to Favorites Tab");

                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                favoritesTapped = true;
                break;
            case PODCAST:
                Logger.logD("Make switch to Podcasts Tab");

                Bundle podcastBundle = new Bundle();
                podcastBundle.putString("source", pageItem.getSource());
                // Remembers the selected podcast source in PreferenceSettings each time a podcast
                // tab is shown.
                PreferenceSettings.getInstance().setLastSelectedSources(pageItem.getSource());
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                isSearchAvailable = true;
                break;
            case SETTINGS:
                Logger.logD("Make switch to Settings Tab");

                // SETTINGS requests the interstitial even on programmatic switches.
                AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                break;
            case REMINDERS:
                Logger.logD("Make switch to Reminders Tab");

                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                isSearchAvailable = true;
                break;
            case CONTACT:
                Logger.logD("Make switch to Contact us Tab");

                ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
                // The contact tab needs a current show with get-in-touch data. Without it a toast
                // is shown and the case ends without an interstitial.
                if (currentShow == null || currentShow.getGetInTouch() == null) {
                    Toast.makeText(this, "feature not available", Toast.LENGTH_SHORT).show();
                    break;
                }
                Bundle contactUsBundle = new Bundle();

                contactUsBundle.putParcelable("SHOW_MODEL_KEY", currentShow);
                AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                break;
            case WEB:
                Logger.logD("Make switch to Web Tab");
                String url = (String) pageItem.getParam("url");
                Bundle webBundle = new Bundle();
                webBundle.putString(WebActivity.WEB_URL_KEY, url);
                if (manualSwitching) {
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3);
                }
                break;
            default:

                break;
        }

        // Reset here so that only the one programmatic selection that cleared it skips the
        // interstitial.
        manualSwitching = true;

        //set correct visibility of items in menu
        if (tabSearchItem != null) {
            tabSearchItem.setVisible(isSearchAvailable);
        }

        // Edit shows on the Favorites tab outside edit mode and Done shows inside it; both are
        // hidden on other tabs. This runs only when the menu has both items.
        if (dialog.getMenuItemById(R.id.action_edit) != null && dialog.getMenuItemById(R.id.action_done) != null) {

            boolean isEditMode = PreferenceSettings.getInstance().getFavoritesInEditMode();
            dialog.setMenuItemVisibility(R.id.action_edit, favoritesTapped && !isEditMode);
            dialog.setMenuItemVisibility(R.id.action_done, favoritesTapped && isEditMode);
        }
    }

    /**
     * Called from onCreate, onNewIntent and stateChanged. It binds the pager and tab bar, reads
     * the tab extras, rebuilds the adapter through setupTabItems and attaches a TabLayoutMediator.
     */
    protected void setupTabs() {

        Log.e(TAG, "setup all tabs");

        mViewPager = findViewById(R.id.tabMainMenu);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // The pager is forced to LTR whatever the locale; in RTL setupTabItems starts on the last
        // page, the visual start.
        mViewPager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mViewPager.requestDisallowInterceptTouchEvent(true);
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page change, including setCurrentItem calls made by this class, goes
                // through onSelectedPage.
                onSelectedPage(position);
            }
        };
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        // isWhiteBackground() chooses which of the two TabLayouts in the layout is used.
        tabs = findViewById(isWhiteBackground() ? R.id.menuItemTabs_white : R.id.menuItemTabs);
        tabs.setVisibility(View.VISIBLE);
        // In the full radio app the intent's tab extras are not read, so tabIndex and tabSource
        // keep their earlier values.
        if (!isSollavoRadio) {
            tabIndex = getIntent().getStringExtra(SELECTED_TAB_KEY);
            tabSource = getIntent().getStringExtra("source");
        }
        setupTabItems();

        // With autoRefresh set to true, the mediator labels the tabs again from the adapter's page
        // titles when the adapter's data changes. The previous mediator, bound to the previous
        // adapter, is detached first.
        if (mTabLayoutMediator != null) {
            mTabLayoutMediator.detach();
        }
        mTabLayoutMediator = new TabLayoutMediator(tabs, mViewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(mTabMenuAdapter.getPageTitle(position));
            }
        });
        mTabLayoutMediator.attach();
    }

    public String getUniquePayload(String extraName) {
        return getUniquePayload(extraName, true);
    }

    /**
     * When isFromPush is true, the extra is replaced by an empty string after it is read. A
     * payload "abc" is returned once, and later calls return the empty string. The default
     * overload always uses this one-shot mode.
     */
    public String getUniquePayload(String extraName, boolean isFromPush) {
        String targetSource = getIntent().getStringExtra(extraName);
        if (isFromPush) {
            getIntent().putExtra(extraName, "");
        }
        return targetSource;
    }

    public MiniPlayerView getPlayer() {
        return getMiniPlayerView();
    }

    public ViewPager2 getViewPager() {
        return mViewPager;
    }

    public int getPopupWindowHeight() {
        // Returns the tab bar height plus the pager height in pixels. When isGalatzApp() is true
        // it returns WRAP_CONTENT instead.
        if (!AppConfigDataStore.getInstance().isGalatzApp()) {
            return tabs.getHeight() + mViewPager.getHeight();
        }
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public SearchView getSearchViewForFragments() {
        return searchView;
    }

    @Override
    public void startPodcastsResult(String query) {
        Intent intent = new Intent(this, PodcastsResultActivity.class);
        intent.putExtra("title", query);
        startActivity(intent);
    }

    public void selectNeededTab(int neededIndex) {
        // The index is a position in the adapter's pages, which the LTR pager shows in that order
        // in every locale, so it is the pager item as is. Nothing happens before setupTabs has
        // created the pager.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(neededIndex);
        }
    }

    public void setFilterItemVisibility(boolean visibility) {
        dialog.setMenuItemVisibility(R.id.filter_menu_item, visibility);
    }

    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
        // A null played show counts as live. Live or endless content allows LIVE, STOP, ON_DEMAND
        // and OPEN_PAGE; other content allows NEXT, PREVIOUS, STOP and OPEN_PAGE.
        boolean isPlayingLiveContentNow = currentShow == null || currentShow.isEndless() || currentShow.isLive();
        if (isPlayingLiveContentNow) {
            return EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.ON_DEMAND, SpeechToTextUtil.Command.OPEN_PAGE).contains(command);
        } else
            return EnumSet.of(SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS, SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.OPEN_PAGE).contains(command);
    }

    private void generateFilterList() {
        BaseFragment currentFragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        // The filter list is built only by the fragment at the current position, and only while it
        // is visible.
        if (currentFragment != null && currentFragment.isActuallyVisible()) {
            currentFragment.generateFilterList();
        }
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 column of the suggestion row at the given position. The
     * cursor is the adapter's own, so it stays open. It returns an empty string when the adapter
     * gives no row.
     */
    private String getSuggestion(int position) {

        String selectedSuggestion = "";
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        if (cursor != null) {
            int indexColumnSuggestion = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            selectedSuggestion = cursor.getString(indexColumnSuggestion);
        }

        return selectedSuggestion;
    }

    private void requestSubscriptionDialog() {
        // The first call creates the presenter with its callbacks; later calls ask the existing
        // presenter to check the subscription again.
        if (presenter == null) {
            presenter = new SubscriptionPresenter(this, new SubscriptionModelV2(this, RegistrationManager.getInstance(this), ""), new SubsciptionEventImpl() {
                @Override
                public void onSubscribePressed() {
                    // Subscribe opens the SUBSCRIPTION page as a drawer page, which openPage
                    // passes to super.
                    openPage(PageModel.Type.SUBSCRIPTION, true);
                }

                @Override
                public void checkSubscription() {
                    String packageyaho = "?sku=sub_1&package=" + getPackageName();
                    // Opens the Play Store subscription management screen with ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                    startActivity(intent);
                }

                @Override
                public void onTokenIsNotValid() {
                    presenter.createTokenInvalidDialog();
                }

                @Override
                public void onSubscriptionValid() {
                    // A valid subscription removes the subscription page.
                    removeSubscriptionPage();
                }

                @Override
                public void onSubscriptionProblem() {
                    presenter.createErrorDialog();
                }
            });
        } else {
            presenter.checkSubscriptionExists();
        }
    }

    private void requestRatingDialog() {
        // Nothing is scheduled unless client features turn ratings on and the app is in the
        // foreground. Otherwise the task runs 10000 ms later on the Timer's own thread.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        boolean areRatingsOn = features != null && features.isRatingOn();

        if (!areRatingsOn) {
            return;
        }

        if (!GcmRegisterUtils.checkAppInForeground(this)) {
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // This body runs on the Timer thread. All fragment and dialog work is posted to
                // the UI thread through runOnUiThread.
                if (!isAdVisible) {
                    if (ratingDialog == null) {
                        ratingDialog = new RatingDialog();
                    }

                    if (ratingDialog.canShowRatingDialog()) {
                        // When the subscription presenter could show its dialog, it is asked to
                        // reschedule it with argument 1 before the rating dialog is shown.
                        if (presenter != null && presenter.canBeShown()) {
                            presenter.rescheduleDialog(1);
                        }
                        runOnUiThread(() -> {
                            Logger.logD(TAG + ": requestRatingDialog. Can show rating dialog.");
                            // Any showing instance and any fragment tagged "rating_dialog" are
                            // removed first, so show never adds a second fragment with that tag.
                            // The state-loss variants allow this to run after the state was saved.
                            if (ratingDialog != null && (ratingDialog.isVisible() || ratingDialog.isAdded())) {
                                Logger.logD(TAG + ": requestRatingDialog. Rating dialog already exists. Dismiss it.");
                                ratingDialog.dismissAllowingStateLoss();
                            }
                            Fragment dialog = getSupportFragmentManager().findFragmentByTag("rating_dialog");
                            if (dialog != null) {
                                Logger.logD(TAG + ": requestRatingDialog. Fragment with tag 'rating_dialog' already exists. Remove it from Fragment manager");
                                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                            }
                            // Finishing state, foreground state and visibility are checked again,
                            // because they may have changed during the 10 s delay. show can still
                            // throw IllegalStateException, which is only logged.
                            if (!isFinishing() && GcmRegisterUtils.checkAppInForeground(TabsBaseActivity.this) && isActivityVisible) {
                                try {
                                    ratingDialog.show(getSupportFragmentManager(), "rating_dialog");
                                } catch (IllegalStateException e) {
                                    Logger.logE(TAG + ": Cannot show Rating dialog for some reason", e);
                                }
                            }
                        });
                    } else {
                        Logger.logD(TAG + ": requestRatingDialog. Cannot show rating dialog. Already rated or Never ask selected, or first launch");
                    }
                } else {
                    Logger.logD(TAG + ": requestRatingDialog. Cannot show rating dialog. Ad is displaying");
                }
            }
        };

        // A cancelled Timer cannot be reused, so any pending task is cancelled and a new Timer is
        // created for each request.
        if (ratingTimer != null) {
            ratingTimer.cancel();
            ratingTimer.purge();

        }
        ratingTimer = new Timer();
        ratingTimer.schedule(task, 10000);
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "TabBaseActivity.onStop() has been called.");
        // On stop, the activity is marked as not launched and the presenter is told not to fire
        // its dialog. The rating timer is cancelled so no dialog appears while the screen is
        // stopped.
        PreferenceSettings.getInstance().setActivityIsLaunched(false);
        if (presenter != null) {
            presenter.abortFiringTheDialog();
        }
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
        if (ratingTimer != null) {
            ratingTimer.cancel();
            ratingTimer.purge();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {
        // Fetch failures are passed only to visible fragments, so hidden fragments are not told
        // about the failure.
        for (Map.Entry<Integer, BaseFragment> entry : mTabMenuAdapter.getTotalFragments().entrySet()) {
            BaseFragment fragment = entry.getValue();
            if (fragment != null && fragment.isActuallyVisible()) {
                fragment.notifiedModelFetchFailed(key, error);
            }
        }
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {
        // Successful fetches go to super first and then to every visible fragment.
        super.notifiedModelFetched(key, model);
        for (Map.Entry<Integer, BaseFragment> entry : mTabMenuAdapter.getTotalFragments().entrySet()) {
            BaseFragment fragment = entry.getValue();
            if (fragment != null && fragment.isActuallyVisible()) {
                fragment.notifiedModelFetched(key, model);
            }
        }
    }


    public void setSearchItemVisible(boolean visible) {
        if (tabSearchItem != null) {
            tabSearchItem.setVisible(visible);
        }
    }

    /**
     * The position comes from the first visible fragment in getTotalFragments (0 if none) and is
     * used as an index into the pages. Search shows for PODCAST, REMINDERS, SCHEDULE and VIDEOS,
     * and the filter item is always hidden here. Edit or Done also require the pager's current
     * page to be FAVORITES. An empty page list hides everything, and exceptions are only logged so
     * menu creation still finishes.
     */
    private void setButtonsVisibility() {
        try {
            Log.e(TAG, "onCreateOptionsMenu has been called. " + mTabMenuAdapter.getTotalFragments());
            int tabPosition = 0;
            for (Map.Entry<Integer, BaseFragment> m : mTabMenuAdapter.getTotalFragments().entrySet()) {
                BaseFragment baseFragment = m.getValue();
                if (baseFragment != null && baseFragment.isActuallyVisible()) {
                    tabPosition = m.getKey();
                    break;
                }
            }
            if (mTabMenuAdapter.getPages().size() > 0) {
                setFilterItemVisibility(false);
                PageModel.Type pageType = mTabMenuAdapter.getPages().get(tabPosition).getType();

                boolean isSearchAvailable = EnumSet.of(PageModel.Type.PODCAST, PageModel.Type.REMINDERS, PageModel.Type.SCHEDULE, PageModel.Type.VIDEOS).contains(pageType);
                setSearchItemVisible(isSearchAvailable);

                if (pageType == PageModel.Type.FAVORITES) {
                    boolean isEditMode = PreferenceSettings.getInstance().getFavoritesInEditMode();
                    boolean favoritesTapped = false;
                    if (mTabMenuAdapter != null && mViewPager != null) {
                        PageModel.Type selectedPageType = mTabMenuAdapter.getPages().get(mViewPager.getCurrentItem()).getType();
                        if (selectedPageType == PageModel.Type.FAVORITES) {
                            favoritesTapped = true;
                        }
                    }

                    dialog.setMenuItemVisibility(R.id.action_edit, favoritesTapped && !isEditMode);
                    dialog.setMenuItemVisibility(R.id.action_done, favoritesTapped && isEditMode);
                } else {
                    dialog.setMenuItemVisibility(R.id.action_done, false);
                    dialog.setMenuItemVisibility(R.id.action_edit, false);
                }
            } else {
                tabSearchItem.setVisible(false);
                dialog.setMenuItemVisibility(R.id.action_done, false);
                dialog.setMenuItemVisibility(R.id.action_edit, false);
                setFilterItemVisibility(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosed() {
        // Clears the ad flag and asks for the rating dialog again, which starts a new 10 s delay.
        super.onAdClosed();
        isAdVisible = false;
        requestRatingDialog();
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        // Set after super so the pending rating task, when it runs, sees that an ad is showing and
        // skips the dialog.
        isAdVisible = true;
    }
}
