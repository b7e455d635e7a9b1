/*
 * Tests that start playback from app screens and check what follows: media session skips through a
 * show's list, play in the full player after a notification stop, and car mode's labels. openMain
 * loads the client through the driver, binds the service and opens the main screen. It then waits
 * for the home feed's "Listen Again" text and discards the screen already started.
 * playMorningDrive builds on it by tapping that tile and opening the full player the tap starts.
 * tearDown also clears the played show, since later assertions read that store.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.FullPlayerTest.findText;
import static com.sollavo.v2.activities.FullPlayerTest.tap;
import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playing from the screens: the session's skips, the full player's play after a stop, car mode's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlayingFromScreensTest {

    private final ServiceDriver driver = new ServiceDriver();
    /**
     * Set by openMain; home() reads it.
     */
    private TabsBaseActivity main;

    @After
    public void tearDown() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        // The played show sits in a shared store that the skip and resume tests read, so it is
        // cleared between tests.
        PlaybackDataStore.getInstance().setPlayedShow(null);
        StationServerSupport.stop();
    }

    /** The main screen as the launcher opens it, once its home feed shows. */
    private void openMain() throws Exception {
        driver.loadClient();
        driver.bind();
        main = driver.open(TabsBaseActivity.class, new Intent()).get();
        // The "Listen Again" text is the tile that playMorningDrive taps, so it must be on screen
        // before the test goes on.
        await(() -> home() != null && home().getView() != null && findText(home().getView(), "Listen Again") != null);
        // Pops the screen the main activity started while loading, so the next nextScreen call
        // returns the one a tap opens.
        nextScreen(main);
    }

    private HomeFragment home() {
        return (HomeFragment) main.getTabsMenuAdapter().getActuallyVisibleFragment(0);
    }

    /** "Morning Drive" from its home tile, in the full player that the tap opens, playing. */
    private ExpandedPlayerActivity playMorningDrive() throws Exception {
        openMain();
        tap(findText(home().getView(), "Listen Again"));
        // The full player is built from the intent the tap started, and the test waits until the
        // service plays show-101's audio.
        ExpandedPlayerActivity player = driver.open(ExpandedPlayerActivity.class, nextScreen(main)).get();
        driver.awaitPlaying("/audio/show-101.wav");
        return player;
    }

    @Test
    public void theSessionsSkipsWalkTheListOfTheShowPlayedFromItsTile() throws Exception {
        playMorningDrive();
        // the list runs from the oldest episode to the newest: Midday Mix comes before Morning Drive
        driver.sessionCallback().onSkipToPrevious();
        // Skipping back plays show-102, named Midday Mix; skipping forward from it returns to
        // show-101, Morning Drive.
        driver.awaitPlaying("/audio/show-102.wav");
        assertEquals("Midday Mix", PlaybackDataStore.getInstance().getPlayedShow().getName());
        driver.sessionCallback().onSkipToNext();
        driver.awaitPlaying("/audio/show-101.wav");
        assertEquals("Morning Drive", PlaybackDataStore.getInstance().getPlayedShow().getName());
    }

    @Test
    public void afterAStopFromTheNotificationThePlayersPlayPlaysItsShowFromWhereItStopped() throws Exception {
        ExpandedPlayerActivity player = playMorningDrive();
        View bar = player.findViewById(R.id.player_container);
        // Forward 30 jumps ahead, and the wait ends once the position reaches 30,000 ms, so a
        // stored position of at least that much can be expected.
        bar.findViewById(R.id.mini_player_forward30).performClick();
        driver.await(() -> PlaybackServiceHelper.getPosition() >= 30_000);

        // Every action titled Stop on the service's last foreground notification is sent, as a
        // press on the notification would.
        Notification notification = shadowOf(PlaybackService.getInstance()).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            if ("Stop".contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        // After the stop the service is back in its INITIAL state, not just paused.
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        // The stored position is keyed by the stream URL of the show in the full player's intent.
        // It must be at least 30,000 ms, and the failure message shows the stored value.
        String stream = player.getIntent().<com.sollavo.core.models.ShowModel>getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY).getStreamUrl();
        int stored = PreferenceSettings.getInstance().getShowPosition(stream);
        assertTrue(String.valueOf(stored), stored >= 30_000);

        // Play on the same bar must restart show-101 and reach at least the stored position, not
        // start again from 0.
        bar.findViewById(R.id.mini_player_play).performClick();
        driver.awaitPlaying("/audio/show-101.wav");
        driver.await(() -> PlaybackServiceHelper.getPosition() >= stored);
        assertEquals("Morning Drive", PlaybackDataStore.getInstance().getPlayedShow().getName());
    }

    @Test
    public void carModeFromTheDrawerShowsTheShowOnAirAndTheSongAtOnce() throws Exception {
        openMain();
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Car mode is opened only once both the current show and the playing songs are known,
        // because the assertions read them.
        await(() -> store.getCurrentShow() != null && store.getPlayingSongs() != null);
        ListView drawer = main.findViewById(R.id.drawer_list);
        int car = 0;
        // Linear search for the drawer's CAR page; if there is none, getItem runs past the end and
        // the test fails.
        while (((PageModel) drawer.getAdapter().getItem(car)).getType() != PageModel.Type.CAR) {
            car++;
        }
        drawer.performItemClick(null, car, car);
        CarModeActivity screen = driver.open(CarModeActivity.class, nextScreen(main)).get();
        // on the air the song's title takes the show line, and the station the song line
        assertEquals(store.getPlayingSongs().getCurrentSong().getTitle(), ((TextView) screen.findViewById(R.id.radio_show_name)).getText().toString());
        // With a song on the air, the song line shows the station name.
        assertEquals("Alpha FM", ((TextView) screen.findViewById(R.id.radio_song_name)).getText().toString());
    }
}
