/*
 * Tests on-demand, podcast and live playback controls with PlaybackService and a station server.
 * The helpers fetch a show list or podcast list: the first call starts the fetch, then they wait
 * until the store has cached the result. play() starts a show, records it in PlaybackDataStore,
 * lets the driver deliver, and waits until it is both playing and the played show. Tests cover
 * seeking, rewinding, speed, resuming from a saved position, next and previous in each switch
 * mode, next without cached client features, volume and mute intents, volume events, and the sleep
 * timer.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlaybackControlsTest {

    /**
     * Feed sources for the on-demand show list and the podcast list.
     */
    private static final String SHOWS = "alpha-listen-again";
    private static final String PODCASTS = "alpha-podcasts";

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;
    private StationServer server;

    @Before
    public void loadStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driver.loadClient();
        server = StationServerSupport.server();
    }

    @After
    public void stopService() {
        driver.destroy();
    }

    /**
     * Finds a show by exact name in the cached list. If no show matches, it throws an
     * AssertionError carrying the name.
     */
    private ShowModel show(String name) throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.getShows(false, SHOWS);
        driver.await(() -> store.getShows(false, SHOWS) != null);
        for (ShowModel show : store.getShows(false, SHOWS).getAllShows()) {
            if (show.getName().equals(name)) {
                return show;
            }
        }
        throw new AssertionError(name);
    }

    private List<PostModel> podcasts() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.getPosts(PostsModel.Type.PODCASTS, PODCASTS, false);
        driver.await(() -> store.getPosts(PostsModel.Type.PODCASTS, PODCASTS, false) != null);
        return store.getPosts(PostsModel.Type.PODCASTS, PODCASTS, false).getPosts();
    }

    /**
     * Waits for both conditions, so a playing state left over from an earlier show does not end
     * the wait early.
     */
    private void play(ShowModel show, String source) throws Exception {
        PlaybackServiceHelper.play(app, show, source);
        PlaybackDataStore.getInstance().setPlayedShow(show);
        driver.deliver();
        driver.await(() -> PlaybackServiceHelper.isPlaying() && show.equals(PlaybackDataStore.getInstance().getPlayedShow()));
    }

    private void awaitPlaying(String name) throws Exception {
        // Checks the played show for null before reading its name, because the wait can poll
        // before any show is set.
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && name.equals(PlaybackDataStore.getInstance().getPlayedShow().getName()));
    }

    @Test
    public void playsAnOnDemandShowSeeksRewindsChangesSpeedAndResumesWhereItStopped() throws Exception {
        ShowModel show = show("Midday Mix");
        play(show, SHOWS);
        PlaybackService service = PlaybackService.getInstance();
        assertTrue(service.canSeek());

        service.setPosition(12_000);
        driver.await(() -> service.getPosition() >= 12_000);
        // The wait accepts any position in [0, 10 000). From at least 12 000, the rewind must
        // therefore move back by more than 2 000.
        service.rewindsPlayback(-5);
        driver.await(() -> service.getPosition() >= 0 && service.getPosition() < 10_000);

        service.setPlayerSpeed(2f, 1f);
        // Reads the private playerWrapper field by reflection to check the speed the player
        // actually applied.
        ExoPlayerWrapper player = ReflectionHelpers.getField(service, "playerWrapper");
        driver.await(() -> player.getCurrentPlaybackParameters().speed == 2f && PlaybackServiceHelper.isPlaying());

        PlaybackServiceHelper.pause(app);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        int stopped = service.getPosition();
        PlaybackServiceHelper.stop(app);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        // On stop, the position is saved under the show's stream URL and matches the paused
        // position within 1 000 ms.
        assertEquals(stopped, PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()), 1_000);

        play(show, SHOWS);
        // Playing the same show again starts at or after the saved position.
        driver.await(() -> PlaybackService.getInstance().getPosition() >= stopped);
    }

    @Test
    public void nextAndPreviousFollowTheSwitchMode() throws Exception {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // In SHOWS mode, next goes from Midday Mix to Morning Drive and previous goes back.
        settings.setSwitchType(ShowSwitcherAsync.SwitchType.SHOWS);
        play(show("Midday Mix"), SHOWS);
        PlaybackServiceHelper.nextButtonPressed(app);
        awaitPlaying("Morning Drive");
        PlaybackServiceHelper.previousButtonPressed(app);
        awaitPlaying("Midday Mix");

        PlaybackService.getInstance().setPosition(15_000);
        driver.await(() -> PlaybackService.getInstance().getPosition() >= 15_000);
        // At 15 s in, previous restarts the same show instead of switching: the position drops
        // below 10 s and Midday Mix stays playing.
        PlaybackServiceHelper.previousButtonPressed(app);
        driver.await(() -> PlaybackService.getInstance().getPosition() < 10_000);
        awaitPlaying("Midday Mix");

        settings.setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        List<PostModel> posts = podcasts();
        play(posts.get(0).getShow(), PODCASTS);
        // Item 1 is premium, and next from item 0 lands on item 2, so the premium item is skipped.
        assertTrue(posts.get(1).getShow().isPremium());
        PlaybackServiceHelper.nextButtonPressed(app);
        awaitPlaying(posts.get(2).getShow().getName());

        settings.setSwitchType(ShowSwitcherAsync.SwitchType.FAVORITES);
        // In FAVORITES mode, next moves between liked shows: from Night Beats to Evening Drive.
        FavoritesManager.getInstance().setLiked(show("Night Beats"), true);
        FavoritesManager.getInstance().setLiked(show("Evening Drive"), true);
        play(show("Night Beats"), SHOWS);
        PlaybackServiceHelper.nextButtonPressed(app);
        awaitPlaying("Evening Drive");
    }

    @Test
    public void nextFindsTheShowBeforeTheClientFeaturesAreLoaded() throws Exception {
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.SHOWS);
        play(show("Midday Mix"), SHOWS);
        // Takes the store's private cache and removes the client features entry, whose key is the
        // notification plus "@". The finally block puts it back so other tests still find it.
        Map<String, Object> cache = ReflectionHelpers.getField(SollavoDataStore.getInstance(), "cache");
        String key = SollavoDataStore.CLIENT_FEATURES_NOTIFICATION + "@";
        Object features = cache.remove(key);
        try {
            PlaybackServiceHelper.nextButtonPressed(app);
            awaitPlaying("Morning Drive");
        } finally {
            cache.put(key, features);
        }
    }

    @Test
    public void sleepTimerStopsPlaybackAndVolumeCanBeSetMutedAndReported() throws Exception {
        SollavoDataStore.getInstance().getCurrentShow();
        driver.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);
        PlaybackService service = PlaybackService.getInstance();

        // Sets the volume to 0.4 by intent. Mute then gives 0.001 rather than 0, and unmute
        // restores 0.4.
        Intent volume = new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_VOLUME_SET)
                .putExtra(PlaybackService.VOLUME_KEY, 0.4f);
        // Each intent uses its own start id (100, 101, 102).
        driver.controller().withIntent(volume).startCommand(0, 100);
        assertEquals(0.4f, service.getVolume(), 0.0001);
        driver.controller().withIntent(new Intent(PlaybackService.ACTION_MUTE)).startCommand(0, 101);
        assertEquals(0.001f, service.getVolume(), 0.0001);
        driver.controller().withIntent(new Intent(PlaybackService.ACTION_UNMUTE)).startCommand(0, 102);
        assertEquals(0.4f, service.getVolume(), 0.0001);

        // Counts volume events before raising the music stream by two steps; the first new event
        // must report 2 steps.
        int events = server.events("volume").size();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        driver.await(() -> server.events("volume").size() > events);
        assertEquals(2L, ((Number) server.events("volume").get(events).get("steps")).longValue());

        PlaybackServiceHelper.startSleepTimer(app, 3_000);
        driver.deliver();
        // Timed after deliver, so the check only passes if playback stops at least 3 000 ms after
        // the timer request was handled.
        long start = SystemClock.uptimeMillis();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertTrue(SystemClock.uptimeMillis() - start >= 3_000);
    }
}
