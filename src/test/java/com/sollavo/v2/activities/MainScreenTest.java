package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.RecentQueriesProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service the screens bound goes, and so does the action they asked of it last. */
    @After
    public void stopService() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
    }

    /** The main screen of the first station, as the launcher opens it, with its tabs made. */
    static ActivityController<TabsBaseActivity> openMainScreen(Intent intent) throws Exception {
        driver.loadClient();
        driver.bind();
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class, intent).setup();
        await(() -> tabs(controller.get()).size() > 0);
        return controller;
    }

    static List<String> tabs(TabsBaseActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.menuItemTabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The next screen the activity opened, past the full player that the main screen asks to close. */
    static Intent nextScreen(android.app.Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false));
        return intent;
    }

    @Test
    public void launcherShowsTheErrorWhileTheServerIsDown_retryOpensTheMainScreenWithTheServersTabs() throws Exception {
        StationServerSupport.stop();
        AppConfigDataStore.getInstance().setConfig(new JSONObject());
        SollavoDataStore.getInstance().clear();
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        driver.bind();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> splash.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);

        StationServerSupport.server();
        splash.findViewById(R.id.retry_button).performClick();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        TabsBaseActivity screen = Robolectric.buildActivity(TabsBaseActivity.class, main).setup().get();
        await(() -> tabs(screen).size() > 0);
        assertEquals(Arrays.asList("Home", "Podcasts", "Videos", "Schedule", "Playlist"), tabs(screen));
    }

    @Test
    public void aTabGivenByExtraOrDeepLinkIsSelected_aDeepLinkedSidePageOpensItsScreen() throws Exception {
        ActivityController<TabsBaseActivity> controller = openMainScreen(new Intent().putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "videos"));
        TabsBaseActivity screen = controller.get();
        ViewPager2 pager = screen.findViewById(R.id.tabMainMenu);
        assertEquals(2, pager.getCurrentItem());

        screen.onNewIntent(new Intent().putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\":\"schedule\",\"clickurl\":\"x\"}"));
        controller.pause().resume();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("x", screen.getIntent().getStringExtra("clickurl"));

        screen.getIntent().putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\":\"contact\"}");
        controller.pause().resume();
        assertEquals(ReportProblemActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void theDrawerListsTheSidePagesAndOpensOne() throws Exception {
        TabsBaseActivity screen = openMainScreen(new Intent()).get();
        ListView drawer = screen.findViewById(R.id.drawer_list);
        assertEquals(8, drawer.getAdapter().getCount());
        nextScreen(screen);
        drawer.performItemClick(null, 6, 6);
        Intent opened = nextScreen(screen);
        assertEquals(RecordVoiceActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theExitExtraStopsPlaybackAndCloses() throws Exception {
        driver.loadClient();
        driver.bind();
        TabsBaseActivity screen = Robolectric.buildActivity(TabsBaseActivity.class, new Intent().putExtra("exit", true)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals("com.sollavo.core.player.action.STOP", PlaybackServiceHelper.getLastAction());
    }

    @Test
    public void choosingAnotherStationReopensTheScreenWithItsPages() throws Exception {
        TabsBaseActivity screen = openMainScreen(new Intent()).get();
        screen.findViewById(R.id.toolbar_title).performClick();
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(1));
        await(() -> screen.isFinishing());
        assertEquals("1002", SollavoDataStore.getInstance().getCurrentStationId());
        TabsBaseActivity reopened = Robolectric.buildActivity(TabsBaseActivity.class, nextScreen(screen)).setup().get();
        await(() -> tabs(reopened).size() > 0);
        assertEquals(Arrays.asList("Home", "Podcasts", "Schedule", "Activity"), tabs(reopened));
    }

    @Test
    public void searchFiltersTheTabAndIsKept_shareFavouriteAndEditFavourites() throws Exception {
        TabsBaseActivity screen = openMainScreen(new Intent().putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "podcast")).get();
        await(() -> screen.searchView != null);
        screen.searchView.setQuery("Morning", true);
        ListView podcasts = screen.getTabsMenuAdapter().getActuallyVisibleFragment(1).getView().findViewById(R.id.page_list);
        await(() -> podcasts.getAdapter().getCount() > 0);
        for (int i = 0; i < podcasts.getAdapter().getCount(); i++) {
            TextView title = podcasts.getAdapter().getView(i, null, podcasts).findViewById(android.R.id.text1);
            assertTrue(title.getText().toString().contains("Morning"));
        }
        screen.searchView.setQuery("", false);
        assertTrue(podcasts.getAdapter().getCount() > 1);
        try (Cursor recent = app.getContentResolver().query(Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/suggestions"),
                null, null, null, null)) {
            assertTrue(recent.moveToFirst());
        }

        ResolveInfo shareTarget = new ResolveInfo();
        shareTarget.activityInfo = new ActivityInfo();
        shareTarget.activityInfo.packageName = "com.example.share";
        shareTarget.activityInfo.name = "com.example.share.Share";
        shareTarget.activityInfo.applicationInfo = new ApplicationInfo();
        shareTarget.activityInfo.applicationInfo.packageName = "com.example.share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareTarget);
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_share));
        Intent share = nextScreen(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/alpha", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_add_station_to_favorites));
        assertTrue(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_add_station_to_favorites));
        assertFalse(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));

        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_edit));
        assertTrue(PreferenceSettings.getInstance().getFavoritesInEditMode());
        screen.BottomOptionItemSelected(screen.dialog.getMenuItemById(R.id.action_done));
        assertFalse(PreferenceSettings.getInstance().getFavoritesInEditMode());
    }
}
