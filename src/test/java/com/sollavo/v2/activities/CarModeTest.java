/*
 * Tests the car-mode screen under Robolectric. Opened from the drawer's CAR row, it shows the song
 * on air and the station name, toggles live playback, starts speech recognition and closes. Opened
 * with a past show and AUTOPLAY, it either resumes from a stored position or, when the client
 * features say so, opens the show's external link in WebActivity. Tests that change features serve
 * an edited copy of the server data through StationServerSupport. Teardown stops that server, so a
 * later StationServerSupport.server() call starts it again with the default data.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class CarModeTest {

    private final ServiceDriver driver = new ServiceDriver();
    /**
     * Set only by open; it stays null when a test never opens the screen, hence the check in
     * tearDown.
     */
    private ActivityController<CarModeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is taken down through its lifecycle before the driver is destroyed.
            controller.pause().stop().destroy();
        }
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        StationServerSupport.stop();
    }

    /** The client loaded from the server with the client features changed so, and the service bound. */
    private void load(String feature, String changed) throws Exception {
        // For example, "shouldUseExoPlayer": true becomes false in client-features.json; text that
        // is not found leaves the file as it was. The server is restarted on the same port before
        // the client loads, so the client reads the edited features.
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures(feature, changed));
        driver.loadClient();
        driver.bind();
    }

    /** The past episode with an end time and an external link. */
    private ShowModel eveningDrive() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The first call only starts the fetch and may return null; the test polls until a call
        // returns the shows, then reads them once more.
        store.getShows(false, "alpha-listen-again");
        await(() -> store.getShows(false, "alpha-listen-again") != null);
        // findFirst().get() throws if no show is named Evening Drive, which fails the test.
        return store.getShows(false, "alpha-listen-again").getAllShows().stream()
                .filter(show -> show.getName().equals("Evening Drive")).findFirst().get();
    }

    private CarModeActivity open(Intent intent) {
        controller = Robolectric.buildActivity(CarModeActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void opensFromItsPage_showsTheSongOnAir_playStopVoiceAndClose() throws Exception {
        driver.loadClient();
        driver.bind();
        TabsBaseActivity main = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        await(() -> MainScreenTest.tabs(main).size() > 0);
        ListView drawer = main.findViewById(R.id.drawer_list);
        int car = 0;
        while (((PageModel) drawer.getAdapter().getItem(car)).getType() != PageModel.Type.CAR) {
            car++;
        }
        MainScreenTest.nextScreen(main);
        drawer.performItemClick(null, car, car);
        Intent opened = MainScreenTest.nextScreen(main);
        assertEquals(CarModeActivity.class.getName(), opened.getComponent().getClassName());

        CarModeActivity screen = open(opened);
        // the station announces its song on air
        SollavoDataStore.getInstance().resend(SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        TextView title = screen.findViewById(R.id.radio_show_name);
        await(() -> title.getText().length() > 0);
        // The view with id radio_show_name holds the current song's title, and radio_song_name
        // holds the station name.
        assertEquals(SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong().getTitle(), title.getText().toString());
        assertEquals("Alpha FM", ((TextView) screen.findViewById(R.id.radio_song_name)).getText().toString());

        // The play button starts the live stream, and the icon inside it pauses it again.
        screen.findViewById(R.id.car_play_stop_button).performClick();
        driver.await(PlaybackServiceHelper::isPlaying);
        assertTrue(PlaybackDataStore.getInstance().getPlayedShow().isLive());
        screen.findViewById(R.id.car_play_stop_icon).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);

        screen.findViewById(R.id.voice_recognition_button).performClick();
        Intent voice = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // The voice button starts a recognizer intent rather than handling speech itself, and its
        // prompt must mention live.
        assertTrue(voice.getStringExtra(RecognizerIntent.EXTRA_PROMPT).contains("live"));

        screen.findViewById(R.id.close_car_mode).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPastShowResumesAtItsStoredPositionOnceItsStreamAnswers() throws Exception {
        // Plays without ExoPlayer, through the app's other player.
        load("\"shouldUseExoPlayer\": true", "\"shouldUseExoPlayer\": false");
        ShowModel show = eveningDrive();
        // A stored position of 20 000 for the show's stream URL is saved before the screen opens.
        PreferenceSettings.getInstance().saveShowPosition(show.getStreamUrl(), 20_000, 30_000);
        open(new Intent().putExtra(CarModeActivity.SHOW_MODEL_KEY, show).putExtra(CarModeActivity.AUTOPLAY, true));
        // Playing at 20 000 or more shows that it resumed rather than started from zero.
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackService.getInstance().getPosition() >= 20_000);
        assertEquals(show.getStreamUrl(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
    }

    @Test
    public void aPastShowWithAnExternalLinkOpensItWhenTheFeaturesSaySo() throws Exception {
        // With isSCInWebView on, AUTOPLAY opens the show's getLawStreamUrl in WebActivity instead
        // of playing it.
        load("\"isSCInWebView\": false", "\"isSCInWebView\": true");
        ShowModel show = eveningDrive();
        CarModeActivity screen = open(new Intent().putExtra(CarModeActivity.SHOW_MODEL_KEY, show).putExtra(CarModeActivity.AUTOPLAY, true));
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(show.getLawStreamUrl(), link.getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));
    }

    @Test
    public void autoplayWithNoShowKnownYetOpensTheScreenWithoutPlaying() throws Exception {
        driver.loadClient();
        driver.bind();
        // With both the played show and the current show cleared, AUTOPLAY has nothing to start;
        // the screen must stay open anyway.
        PlaybackDataStore.getInstance().setPlayedShow(null);
        SollavoDataStore.getInstance().setCurrentShow(null);
        CarModeActivity screen = open(new Intent().putExtra(CarModeActivity.AUTOPLAY, true));
        assertFalse(screen.isFinishing());
        assertFalse(PlaybackServiceHelper.isPlaying());
    }
}
