/*
 * Robolectric tests that drive the tabbed main screen against a local station server and check
 * what its home tiles, voice commands and menu open. Each test starts with openMain. It starts the
 * server, picks a station, loads the client, binds the playback service through the shared driver
 * and builds the main activity. It then drains the intents the main screen already started, so
 * later checks see only the test's own. The helpers click a tile by title, speak words through the
 * more-options menu, start live play and wait for a list to fill. tearDown destroys the driver,
 * clears the last playback action and stops the server, so static state does not pass from one
 * test to the next.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.fragments.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PagesTest {

    /**
     * Binds the playback service and waits on playback conditions for the tests and helpers;
     * tearDown destroys it.
     */
    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openMain; home, openTile, speak and playLive all read it, so each test must call
     * openMain first.
     */
    private TabsBaseActivity main;

    @After
    public void tearDown() {
        driver.destroy();
        // The last action is set through a static call, so it is cleared here to keep one test's
        // action out of the next test.
        PlaybackServiceHelper.setLastAction(null);
        StationServerSupport.stop();
    }

    /** The station's main screen on its home tab, every screen it opened so far taken. */
    private void openMain(String stationId) throws Exception {
        // The server is brought up before the station is chosen and the client is started, because
        // the load below is awaited against it.
        StationServerSupport.server();
        SollavoDataStore.getInstance().setCurrentStation(stationId);
        SollavoClient.INSTANCE.start(client -> { }, true);
        // The service is bound and the activity built only after the client reports LOADED, so the
        // home tab has data to show.
        await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
        driver.bind();
        main = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        // The feed is looked up by the home fragment's page source, the same key openTile uses, so
        // that lookup cannot return null afterwards.
        await(() -> home() != null && home().getView() != null && SollavoDataStore.getInstance().getFeed(home().getPageSourceValue()) != null);
        // The empty body is intended: each call pops one started intent until none are left, so
        // the next getNextStartedActivity returns only what the test itself starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    private HomeFragment home() {
        // Tab 0 is taken as home; the cast fails if another fragment sits there.
        return (HomeFragment) main.getTabsMenuAdapter().getActuallyVisibleFragment(0);
    }

    /** The screen the home tile opens. */
    private <T extends Activity> T openTile(String title, Class<T> screen) {
        // Every tile whose title matches is clicked with position 0. With duplicate titles more
        // than one screen would start, and only the first is checked below.
        for (TileModel tile : SollavoDataStore.getInstance().getFeed(home().getPageSourceValue()).getTiles()) {
            if (title.equals(tile.getTitle())) {
                home().onTileClick(tile, 0, home().getView());
            }
        }
        // If no tile matched, no intent was started and the call on opened below fails.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The screen is built from the very intent that was started, so its extras reach the
        // activity unchanged.
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /** The screen the main screen opens for the words spoken after "Voice" is chosen from its more options. */
    private Intent speak(String words) {
        // Drained first so that the intent read after the menu click is the speech request and not
        // one left over.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // Clicking the more item opens a popup menu; the voice item's listener is then invoked
        // directly, after checking that the item is visible.
        shadowOf(main).clickMenuItem(R.id.action_more);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(more.getMenu().findItem(R.id.speech_recognition).isVisible());
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.speech_recognition));
        Intent voice = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // The recognizer's answer is faked as a successful result whose EXTRA_RESULTS list holds
        // the one phrase.
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        // Tests expect null here when the words open no screen, for example "open podcasts" or
        // "good morning".
        return MainScreenTest.nextScreen(main);
    }

    private void playLive() throws Exception {
        main.getMiniPlayerView().findViewById(R.id.mini_player_play).performClick();
        // The click only starts playback; the driver waits until the service reports playing.
        driver.await(PlaybackServiceHelper::isPlaying);
    }

    private static ListView list(Activity screen, int id) throws Exception {
        ListView list = screen.findViewById(id);
        // Waits until an adapter is set and holds at least one row, so reading position 0 cannot
        // go out of range.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static String title(ListView list, int position) {
        Object item = list.getAdapter().getItem(position);
        // Post rows give their model title. Other rows are rendered through the adapter and read
        // from their text1 view, which assumes such a row has that view.
        return item instanceof PostModel ? ((PostModel) item).getTitle() : ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void thePodcastCollectionTileListsItsPostsAndPlaysOneInTheFullPlayer() throws Exception {
        // The station id is passed as a string; the Podcasts tile of its home feed is expected to
        // open PodcastsActivity.
        openMain("1002");
        PodcastsActivity screen = openTile("Podcasts", PodcastsActivity.class);
        assertEquals("Podcasts", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        ListView posts = list(screen, R.id.page_list);
        assertEquals("Beta Book Club", title(posts, 0));
        // Clicking the first post must start the full player with autoplay on and the same show,
        // whose name is read from the parcelable extra.
        posts.performItemClick(null, 0, 0);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false));
        assertEquals("Beta Book Club", ((ShowModel) player.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY")).getName());
    }

    @Test
    public void theVideoCollectionTileListsItsVideosAndOpensOne() throws Exception {
        openMain("1002");
        VideosActivity screen = openTile("Videos", VideosActivity.class);
        ListView videos = list(screen, R.id.page_list);
        // The expected video is the first post the data store holds for the "beta-videos"
        // collection, not what the row shows, so the click URL can be compared.
        PostModel first = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, "beta-videos", false).getPosts().get(0);
        videos.performItemClick(null, 0, 0);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(first.getClickURL(), player.getStringExtra("com.sollavo.activities.expanded.WEB_URL_KEY"));
    }

    @Test
    public void unpaidAPremiumPodcastAsksToSubscribe() throws Exception {
        openMain("1001");
        PremiumPodcastsActivity screen = openTile("Premium Podcasts", PremiumPodcastsActivity.class);
        ListView posts = list(screen, R.id.premium_list);
        // Row 1 is the premium podcast; nothing has been bought in this test, so the click must
        // ask to subscribe instead of playing.
        int premium = 1;
        assertEquals("Studio Secrets", title(posts, premium));
        posts.performItemClick(null, premium, premium);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("$2.99"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run after the dialog click so the screen start it posts has happened
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PlaybackServiceHelper.isPlaying());
    }

    @Test
    public void paidAPremiumPodcastPlays() throws Exception {
        // The subscription "sub1" is granted before the main screen opens, so the premium list
        // treats the same row as paid and plays it.
        BillingClient.grantPurchaseForTesting(app, BillingClient.SkuType.SUBS, "sub1");
        openMain("1001");
        PremiumPodcastsActivity screen = openTile("Premium Podcasts", PremiumPodcastsActivity.class);
        ListView posts = list(screen, R.id.premium_list);
        posts.performItemClick(null, 1, 1);
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && "Studio Secrets".equals(PlaybackDataStore.getInstance().getPlayedShow().getName()));
    }

    @Test
    public void whileTheLiveStreamPlays_spokenOnDemandWordsListTheirPodcasts_openAndAPageSelectsItsTab() throws Exception {
        openMain("1001");
        playLive();
        // Spoken while live playback runs. "on demand heroes" must open the podcast results screen
        // with "heroes" as its title, the words after the command.
        Intent opened = speak("on demand heroes");
        assertEquals(PodcastsResultActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("heroes", opened.getStringExtra("title"));
        PodcastsResultActivity screen = Robolectric.buildActivity(PodcastsResultActivity.class, opened).setup().get();
        ListView results = list(screen, R.id.page_list);
        // Every listed result must contain the searched word, compared in lower case.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            assertTrue(title(results, i).toLowerCase().contains("heroes"));
        }
        // "open podcasts" starts no screen and instead moves the main pager from tab 0 to tab 1.
        assertNull(speak("open podcasts"));
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.tabMainMenu)).getCurrentItem());
    }

    @Test
    public void wordsThatNameNoCommandChangeNothing() throws Exception {
        openMain("1001");
        playLive();
        // Words that match no command return no screen, leave the pager on tab 0, keep playback
        // going and leave the main screen open.
        assertNull(speak("good morning"));
        assertEquals(0, ((ViewPager2) main.findViewById(R.id.tabMainMenu)).getCurrentItem());
        assertTrue(PlaybackServiceHelper.isPlaying());
        assertFalse(main.isFinishing());
    }

    @Test
    public void liveTvOpensFromTheHomeMenuAndPlaysTheStationsTvStream() throws Exception {
        // The served station data has its TV feature flag switched from false to true, so the home
        // menu's TV item opens the TV screen.
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures("\"isKissTVEnabled\": false", "\"isKissTVEnabled\": true"));
        openMain("1001");
        shadowOf(main).clickMenuItem(R.id.action_tv);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(KissTVActivity.class.getName(), opened.getComponent().getClassName());
        KissTVActivity tv = Robolectric.buildActivity(KissTVActivity.class, opened).setup().get();
        // The player is read from the activity's private field by reflection, so this test depends
        // on the field being named "player".
        SimpleExoPlayer player = ReflectionHelpers.getField(tv, "player");
        await(player::isPlaying);
        // The media item's URI must equal the TV URL from the client features the server sent.
        assertEquals(SollavoDataStore.getInstance().getClientFeatures().getTVURL(), player.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
