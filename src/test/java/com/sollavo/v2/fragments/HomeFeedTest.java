/*
 * Robolectric tests of the home tab on the main screen. They cover a failed feed and its retry,
 * the hero kinds of sectioned and flat feeds, and where hero and tile taps lead. They also cover
 * the hero alternating with a native ad, and the hero following show and song updates. openHome
 * brings up the station server, selects a station, loads the client and binds the playback
 * service. It can then stop the server so the feed fails, and finally builds the main activity and
 * waits for the home fragment's view. tile finds tiles by title in the data store's feed for the
 * home fragment's page source. stopService tears down the activity, service, last playback action
 * and server after each test.
 */
package com.sollavo.v2.fragments;

import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.v2.activities.FullPlayerTest.findText;
import static com.sollavo.v2.activities.FullPlayerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.models.TileModel;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.MainScreenTest;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.hero.HeroView;
import com.sollavo.v2.view.hero.SectionHeroView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final ServiceDriver driver = new ServiceDriver();
    private ActivityController<TabsBaseActivity> controller;
    private TabsBaseActivity screen;

    @After
    public void stopService() {
        controller.pause().stop().destroy();
        driver.destroy();
        // Cleared so one test's last playback action is not seen by the next.
        PlaybackServiceHelper.setLastAction(null);
        StationServerSupport.stop();
    }

    /** The main screen of the station, on its home tab. */
    private TabsBaseActivity openHome(String stationId, boolean serverUp) throws Exception {
        // Called only to have the station server running; the returned server is not needed here.
        StationServerSupport.server();
        SollavoDataStore.getInstance().setCurrentStation(stationId);
        SollavoClient.INSTANCE.start(client -> { }, true);
        await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
        driver.bind();
        // Stopping only after the client has loaded and the service is bound makes the home tab's
        // own feed request the one that fails.
        if (!serverUp) {
            StationServerSupport.stop();
        }
        controller = Robolectric.buildActivity(TabsBaseActivity.class, new Intent()).setup();
        screen = controller.get();
        // Both the fragment and its view are awaited, since either may still be null right after
        // setup.
        await(() -> home() != null && home().getView() != null);
        return screen;
    }

    private HomeFragment home() {
        // Index 0 of the tabs adapter is the home tab.
        return (HomeFragment) screen.getTabsMenuAdapter().getActuallyVisibleFragment(0);
    }

    private Intent nextScreen() {
        return MainScreenTest.nextScreen(screen);
    }

    private TileModel tile(String title) {
        // Reads the feed from the data store rather than the views, so tiles that are not on
        // screen can still be clicked; a missing title fails with its name.
        for (TileModel tile : SollavoDataStore.getInstance().getFeed(home().getPageSourceValue()).getTiles()) {
            if (title.equals(tile.getTitle())) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void aFailedFeedShowsTheError_retryShowsTheSectionsWithTheirHeroAndTiles() throws Exception {
        openHome("1001", false);
        View error = home().getView().findViewById(R.id.error_container);
        await(() -> error.getVisibility() == View.VISIBLE);

        // The server is brought back before retry so the second feed request succeeds.
        StationServerSupport.server();
        home().getView().findViewById(R.id.retry_button).performClick();
        View feed = home().getView();
        // The wait ends only once all three sections, On air, Stream and Listen Again, are on
        // screen.
        await(() -> findText(feed, "On air") != null && findText(feed, "Stream") != null && findText(feed, "Listen Again") != null);
        assertEquals(View.GONE, error.getVisibility());
        // In a sectioned feed the first row of the list is a section hero.
        assertTrue(((RecyclerView) feed.findViewById(R.id.recyclerView)).getChildAt(0) instanceof SectionHeroView);
    }

    @Test
    public void aFlatFeedsHeroShowsTheShowOnAir() throws Exception {
        // Station 1002 serves a flat feed, whose first row is a plain hero showing the current
        // show's name.
        openHome("1002", true);
        View feed = home().getView();
        await(() -> SollavoDataStore.getInstance().getCurrentShow() != null
                && findText(feed, SollavoDataStore.getInstance().getCurrentShow().getName()) != null);
        View hero = ((RecyclerView) feed.findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(hero instanceof HeroView);
        assertNotNull(findText(feed, "Beta Book Club"));
    }

    @Test
    public void heroAndTileTapsOpenTheirScreens() throws Exception {
        openHome("1001", true);
        View feed = home().getView();
        await(() -> findText(feed, "Listen Again") != null);
        // Takes the screen started while the home came up, so later nextScreen calls return only
        // what the taps start.
        nextScreen();

        // Child 0 of a ViewPager2 is its internal RecyclerView; each of its children is a page
        // whose first child is clicked.
        RecyclerView heroImages = (RecyclerView) ((ViewPager2) feed.findViewById(R.id.sectionHeroPager)).getChildAt(0);
        // Waits until a hero page is bound and has content to click.
        await(() -> heroImages.getChildCount() > 0 && ((ViewGroup) heroImages.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) heroImages.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(PremiumPodcastsActivity.class.getName(), nextScreen().getComponent().getClassName());

        tap(findText(feed, "Listen Again"));
        Intent player = nextScreen();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The tapped show reaches the expanded player as a parcelable under this key.
        assertEquals("Morning Drive", ((ShowModel) player.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY")).getName());

        // Tile clicks go straight to the fragment with position 0 and the feed view, so the tile
        // need not be laid out.
        home().onTileClick(tile("Alpha FM Website"), 0, feed);
        Intent web = nextScreen();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com", web.getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));

        home().onTileClick(tile("Live Session: The Lanterns"), 0, feed);
        // A video tile opens the web screen with the video's URL.
        assertEquals("https://www.youtube.com/watch?v=abc123", nextScreen().getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));

        home().onTileClick(tile("Premium Podcasts"), 0, feed);
        assertEquals(PremiumPodcastsActivity.class.getName(), nextScreen().getComponent().getClassName());

        home().onTileClick(tile("Alpha Games"), 0, feed);
        // An app tile starts an intent whose data is the market URI for that app.
        assertEquals("market://details?id=com.example.alphagames", nextScreen().getDataString());

        home().onTileClick(tile("Our podcasts"), 0, feed);
        // Idling lets the posted tab switch run; the Our podcasts tile moves the main menu pager
        // to tab 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager2) screen.findViewById(R.id.tabMainMenu)).getCurrentItem());
    }

    @Test
    public void theHeroAlternatesWithTheStandInNativeAd() throws Exception {
        openHome("1002", true);
        RecyclerView list = home().getView().findViewById(R.id.recyclerView);
        await(() -> list.getChildAt(0) instanceof HeroView);
        HeroView hero = (HeroView) list.getChildAt(0);
        // The clock is advanced 26 s so the hero has handed over to the ad, then 11 s more, 37 s
        // in all, so it has switched back and the ad is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(View.VISIBLE, hero.getHeroAd().getVisibility());
        assertNotNull(findText(hero.getHeroAd(), "native-unit-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, hero.getHeroAd().getVisibility());
    }

    @Test
    public void heroesWithoutAHeroTypeTopTheSectionsAcrossTheWholeRow() throws Exception {
        // Empty texts leave the client features unchanged; only the station file is edited below.
        Path data = StationServerSupport.dataWithClientFeatures("", "");
        Path station = data.resolve("station-1001.json");
        // Removes every exact occurrence of this text, so the heroes of station 1001 have no hero
        // type; if the text were absent, the file would be left as it was.
        Files.writeString(station, Files.readString(station).replace("\"heroType\": \"SHOW\", ", ""));
        StationServerSupport.serve(data);
        openHome("1001", true);
        View feed = home().getView();
        await(() -> findText(feed, "On air") != null && findText(feed, "Stream") != null);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        assertTrue(list.getChildAt(0) instanceof SectionHeroView);
        // A hero with no hero type spans the whole row, so its width equals the list's.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
    }

    @Test
    public void aSongHeroWithNoSongOnAirShowsEachNewShow() throws Exception {
        openHome("1002", true);
        RecyclerView list = home().getView().findViewById(R.id.recyclerView);
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Current show and playing songs must both be loaded first, so the updates below replace
        // the loaded state instead of racing the first load.
        await(() -> store.getCurrentShow() != null && store.getPlayingSongs() != null
                && findText(list, store.getCurrentShow().getName()) != null);
        // A songs model that is not live means no song is on air.
        home().onModelFetched(SollavoDataStore.PLAYING_SONGS_NOTIFICATION, new PlayingSongsModel(new JSONObject("{\"isLive\": false}")));
        // One second is idled so the song update is handled before the show update arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home().onModelFetched(SollavoDataStore.CURRENT_SHOW_NOTIFICATION, new ShowModel(new JSONObject("{\"id\": \"199\", \"name\": \"Late Requests\"}")));
        // The song hero must now show the new show's name.
        await(() -> findText(list, "Late Requests") != null);
    }
}
