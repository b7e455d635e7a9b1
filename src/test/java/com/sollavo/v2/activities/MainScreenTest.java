/*
 * Robolectric tests of the main tabbed screen and of the launcher that opens it. They cover a
 * server outage and retry, tab choice by extra, deep link and right-to-left locale, the drawer,
 * the exit extra, changing station, search with its suggestions, share and favourites, the mini
 * player and media session, the rating prompt, and the subscription check run on resume.
 * openMainScreen, tabs and nextScreen are static so other test classes can reuse them. Each test
 * drives screens through its own ServiceDriver, which the @After method destroys. Several tests
 * call nextScreen only to throw away intents already queued, so that the next call returns the
 * screen just opened.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.SessionKeys;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.sollavo.v2.utils.RecentQueriesProvider;
import com.sollavo.v2.view.MiniPlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A new driver comes with each test instance, since JUnit makes one instance for each test.
     */
    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens and the service they bound go, and so does the action they asked of it last. */
    @After
    public void stopService() {
        driver.destroy();
        // The last action is static in PlaybackServiceHelper, so a test reading it would otherwise
        // see the one before.
        PlaybackServiceHelper.setLastAction(null);
    }

    /** The main screen of the first station, as the launcher opens it, with its tabs made. */
    static ActivityController<TabsBaseActivity> openMainScreen(ServiceDriver driver, Intent intent) throws Exception {
        // The client loads and the service binds before the screen opens; tabs are built later, so
        // the helper waits for at least one.
        driver.loadClient();
        driver.bind();
        ActivityController<TabsBaseActivity> controller = driver.open(TabsBaseActivity.class, intent);
        await(() -> tabs(controller.get()).size() > 0);
        return controller;
    }

    /**
     * Reads the tab titles in display order; a tab with no text gives the string "null".
     */
    static List<String> tabs(TabsBaseActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.menuItemTabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The next screen the activity opened, past the full player that the main screen asks to close. */
    public static Intent nextScreen(android.app.Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false));
        return intent;
    }

    @Test
    public void launcherShowsTheErrorWhileTheServerIsDown_retryOpensTheMainScreenWithTheServersTabs() throws Exception {
        // The server is stopped and the config, station data, current station and client state are
        // reset, so the splash starts from nothing and meets the outage.
        StationServerSupport.stop();
        AppConfigDataStore.getInstance().setConfig(new JSONObject());
        SollavoDataStore.getInstance().clear();
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        driver.bind();
        SplashActivity splash = driver.open(SplashActivity.class, null).get();
        await(() -> splash.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);

        // The server is needed again before the retry, so server() is called here only for that
        // effect.
        StationServerSupport.server();
        splash.findViewById(R.id.retry_button).performClick();
        // peek waits without taking the intent, which the next line then removes.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        TabsBaseActivity screen = driver.open(TabsBaseActivity.class, main).get();
        await(() -> tabs(screen).size() > 0);
        // The tab titles and their order come from the served station data.
        assertEquals(Arrays.asList("Home", "Podcasts", "Videos", "Schedule", "Playlist"), tabs(screen));
    }

    @Test
    public void aTabGivenByExtraOrDeepLinkIsSelected_aDeepLinkedSidePageOpensItsScreen() throws Exception {
        // The "videos" extra selects pager index 2.
        ActivityController<TabsBaseActivity> controller = openMainScreen(driver, new Intent().putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "videos"));
        TabsBaseActivity screen = controller.get();
        ViewPager2 pager = screen.findViewById(R.id.tabMainMenu);
        assertEquals(2, pager.getCurrentItem());

        // The new intent's page JSON takes effect on resume: the schedule tab is index 3, and its
        // clickurl is copied onto the activity's intent.
        screen.onNewIntent(new Intent().putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\":\"schedule\",\"clickurl\":\"x\"}"));
        controller.pause().resume();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("x", screen.getIntent().getStringExtra("clickurl"));

        // A page that is not a tab, here "contact", opens its own screen instead of selecting a
        // tab.
        screen.getIntent().putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\":\"contact\"}");
        controller.pause().resume();
        assertEquals(ReportProblemActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void inARightToLeftLanguageOpeningAPageSelectsItsTab() throws Exception {
        driver.loadClient();
        driver.bind();
        // LocaleUtils is a singleton, so the finally block puts English back even when an
        // assertion fails, keeping later tests unaffected.
        LocaleUtils.getInstance().setLocalization("he", null);
        try {
            TabsBaseActivity screen = driver.open(TabsBaseActivity.class, new Intent()).get();
            await(() -> tabs(screen).size() > 0);
            ViewPager2 pager = screen.findViewById(R.id.tabMainMenu);
            // In Hebrew the pager index still matches the page: podcast is 1 and home is 0.
            screen.openPage(PageModel.Type.PODCAST, false);
            assertEquals(1, pager.getCurrentItem());
            screen.openPage(PageModel.Type.HOME, false);
            assertEquals(0, pager.getCurrentItem());
        } finally {
            LocaleUtils.getInstance().setLocalization("en", null);
        }
    }

    @Test
    public void theDrawerListsTheSidePagesAndOpensOne() throws Exception {
        TabsBaseActivity screen = openMainScreen(driver, new Intent()).get();
        ListView drawer = screen.findViewById(R.id.drawer_list);
        // The drawer has 8 entries for this station; the subscription test later sees 7 once the
        // subscription page is dropped.
        assertEquals(8, drawer.getAdapter().getCount());
        nextScreen(screen);
        // Position 6 is the record-voice page.
        drawer.performItemClick(null, 6, 6);
        Intent opened = nextScreen(screen);
        assertEquals(RecordVoiceActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theExitExtraStopsPlaybackAndCloses() throws Exception {
        driver.loadClient();
        driver.bind();
        // Built directly and only created, because the screen finishes inside onCreate; it is
        // destroyed by hand at the end.
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class, new Intent().putExtra("exit", true));
        TabsBaseActivity screen = controller.create().get();
        assertTrue(screen.isFinishing());
        assertEquals("com.sollavo.core.player.action.STOP", PlaybackServiceHelper.getLastAction());
        controller.destroy();
    }

    @Test
    public void choosingAnotherStationReopensTheScreenWithItsPagesAndReportsTheChange() throws Exception {
        TabsBaseActivity screen = openMainScreen(driver, new Intent()).get();
        // Clicking the toolbar title shows the station chooser; its listener is called directly
        // with item 1, the second station.
        screen.findViewById(R.id.toolbar_title).performClick();
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(1));
        await(() -> screen.isFinishing());
        // The station change is reported through a log line, which ShadowLog keeps.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Analytics: station_changed Beta Radio".equals(log.msg)));
        assertEquals("1002", SollavoDataStore.getInstance().getCurrentStationId());
        TabsBaseActivity reopened = driver.open(TabsBaseActivity.class, nextScreen(screen)).get();
        await(() -> tabs(reopened).size() > 0);
        // The reopened screen shows the second station's own tabs, not the first one's.
        assertEquals(Arrays.asList("Home", "Podcasts", "Schedule", "Activity"), tabs(reopened));
    }

    @Test
    public void searchFiltersTheTabAndIsKept_shareFavouriteAndEditFavourites() throws Exception {
        // The "podcast" extra opens tab 1, which is the fragment whose list is filtered below.
        TabsBaseActivity screen = openMainScreen(driver, new Intent().putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "podcast")).get();
        // The search view exists only once the options menu is built, so it is awaited.
        await(() -> screen.searchView != null);
        // Submitting the query, the true argument, saves it as a recent query; the provider query
        // below checks that.
        screen.searchView.setQuery("Morning", true);
        ListView podcasts = screen.getTabsMenuAdapter().getActuallyVisibleFragment(1).getView().findViewById(R.id.page_list);
        await(() -> podcasts.getAdapter().getCount() > 0);
        for (int i = 0; i < podcasts.getAdapter().getCount(); i++) {
            TextView title = podcasts.getAdapter().getView(i, null, podcasts).findViewById(android.R.id.text1);
            assertTrue(title.getText().toString().contains("Morning"));
        }
        // Clearing the query without submitting brings back more than one podcast.
        screen.searchView.setQuery("", false);
        assertTrue(podcasts.getAdapter().getCount() > 1);
        try (Cursor recent = app.getContentResolver().query(Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/suggestions"),
                null, null, null, null)) {
            assertTrue(recent.moveToFirst());
        }
        // Robolectric's search manager gives no searchable info, so the suggestions adapter that
        // SearchView builds from it is set here; the query is tapped twice from it.
        Cursor suggested = app.getContentResolver().query(Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, null, new String[]{""}, null);
        screen.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(app, android.R.layout.simple_list_item_1, suggested,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        AutoCompleteTextView field = screen.searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        for (int i = 0; i < 2; i++) {
            screen.searchView.setQuery("", false);
            // Position 0 is the first suggestion, "Morning"; the field is cleared each time so the
            // query can only come from the tap.
            field.getOnItemClickListener().onItemClick(null, null, 0, 0);
            assertEquals("Morning", screen.searchView.getQuery().toString());
        }
        screen.searchView.setQuery("", false);

        // The package manager needs an app that handles text/plain ACTION_SEND for the share item
        // to start a chooser.
        ResolveInfo shareTarget = new ResolveInfo();
        shareTarget.activityInfo = new ActivityInfo();
        shareTarget.activityInfo.packageName = "com.example.share";
        shareTarget.activityInfo.name = "com.example.share.Share";
        shareTarget.activityInfo.applicationInfo = new ApplicationInfo();
        shareTarget.activityInfo.applicationInfo.packageName = "com.example.share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareTarget);
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_share));
        // The started intent is a chooser whose EXTRA_INTENT holds the send intent with the
        // station's link.
        Intent share = nextScreen(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/alpha", share.getStringExtra(Intent.EXTRA_TEXT));

        // The favourite item toggles, so a second press removes what the first added.
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_add_station_to_favorites));
        assertTrue(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_add_station_to_favorites));
        assertFalse(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));

        // Edit and done set and clear the favourites edit mode kept in PreferenceSettings.
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_edit));
        assertTrue(PreferenceSettings.getInstance().getFavoritesInEditMode());
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_done));
        assertFalse(PreferenceSettings.getInstance().getFavoritesInEditMode());
    }

    @Test
    @Config(shadows = {RealTimeAudioTrack.class, SessionKeys.Session.class, SessionKeys.Controller.class, SessionKeys.Controls.class})
    public void theMiniPlayerShowsAndDrivesPlayback_aTapOpensTheFullPlayer_playFromSearchPlaysThroughTheSession() throws Exception {
        TabsBaseActivity screen = openMainScreen(driver, new Intent()).get();
        MiniPlayerView mini = screen.getMiniPlayerView();
        TextView title = mini.findViewById(R.id.mini_player_title);

        // One button plays and pauses; the title is checked only once a played show is known.
        mini.findViewById(R.id.mini_player_play).performClick();
        driver.await(PlaybackServiceHelper::isPlaying);
        driver.await(() -> PlaybackDataStore.getInstance().getPlayedShow() != null
                && title.getText().toString().equals(PlaybackDataStore.getInstance().getPlayedShow().getName()));
        mini.findViewById(R.id.mini_player_play).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);

        // Intents already queued are dropped, so the next call returns the one opened by tapping
        // the mini player.
        nextScreen(screen);
        mini.performClick();
        Intent player = nextScreen(screen);
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player is given the same show as the mini player, so the names match.
        assertEquals(title.getText().toString(), ((ShowModel) player.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY")).getName());

        // Play-from-search goes through the media session, so the controller must be attached
        // first.
        driver.await(() -> MediaControllerCompat.getMediaController(screen) != null);
        // The query "beta" picks station 1002 and starts it playing.
        screen.onNewIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "beta"));
        driver.await(() -> "1002".equals(SollavoDataStore.getInstance().getCurrentStationId()) && PlaybackServiceHelper.isPlaying());
    }

    @Test
    public void theRatingPromptShowsTenSecondsIntoTheSecondLaunch() throws Exception {
        ActivityController<TabsBaseActivity> first = openMainScreen(driver, new Intent());
        first.pause().stop().destroy();
        // Timed after the first launch has closed; the prompt must not appear before 10000 ms of
        // wall-clock time.
        long opening = System.currentTimeMillis();
        TabsBaseActivity screen = openMainScreen(driver, new Intent()).get();
        driver.await(() -> screen.getSupportFragmentManager().findFragmentByTag("rating_dialog") != null);
        assertTrue(System.currentTimeMillis() - opening >= 10000);
    }

    @Test
    public void theSubscriptionIsCheckedOnResume_unpaidPromptsToSubscribe_aServerOnlySubscriptionIsAProblem_paidDropsThePage() throws Exception {
        PreferenceSettings.getInstance().setDialogFiringTime(1);
        ActivityController<TabsBaseActivity> controller = openMainScreen(driver, new Intent());
        TabsBaseActivity screen = controller.get();
        SubscriptionPresenter presenter = ReflectionHelpers.getField(screen, "presenter");
        // No purchase and no server subscription exist yet, so the presenter settles on
        // UNSUBSCRIBED.
        driver.await(() -> presenter.getStatus() == SubscriptionPresenter.SubscriptionState.UNSUBSCRIBED);
        // The prompt waits a random 15 to 60 s on its own timer; its task runs now.
        ((TimerTask) ReflectionHelpers.getField(presenter, "timerTask")).run();
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        nextScreen(screen);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt opens the subscription page once pending work is delivered.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.deliver();
        assertEquals(SubscriptionActivity.class.getName(), nextScreen(screen).getComponent().getClassName());

        // commit writes synchronously, so the user and email are stored before the token request
        // is sent.
        app.getSharedPreferences("registration", 0).edit().putString("user", "7").putString("email", "ann@example.com").commit();
        new SubscribeTokenRequest("server-token", "ann@example.com").send();
        // Waits until the server's client features mark the account as subscribed.
        driver.await(() -> SollavoDataStore.getInstance().getClientFeatures(true) != null && SollavoDataStore.getInstance().getClientFeatures().isSubscribed());
        // On resume the server reports a subscription that billing lacks, which gives ERROR and a
        // second dialog, distinct from the prompt.
        controller.pause().resume();
        driver.await(() -> presenter.getStatus() == SubscriptionPresenter.SubscriptionState.ERROR);
        driver.await(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());

        // With a real purchase the check gives SUBSCRIBED, and the drawer drops the subscription
        // page, going from 8 entries to 7.
        BillingClient.grantPurchaseForTesting(app, BillingClient.SkuType.SUBS, "sub_monthly");
        controller.pause().resume();
        driver.await(() -> presenter.getStatus() == SubscriptionPresenter.SubscriptionState.SUBSCRIBED);
        ListView drawer = screen.findViewById(R.id.drawer_list);
        driver.await(() -> drawer.getAdapter().getCount() == 7);
    }
}
