/*
 * Drives PlaybackService through ServiceDriver, with shadows for the audio track and the media
 * session and controller. Setup loads the client and waits for the current show, because playLive
 * plays that show. The test walks one session through play, pause and resume by helper calls, a
 * pause sent as a media-button start intent, play and pause key events sent through a
 * MediaControllerCompat, and a final stop.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.SessionKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, SessionKeys.Session.class, SessionKeys.Controller.class})
public class LivePlaybackTest {

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;

    @Before
    public void loadStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driver.loadClient();
        // Starts the show fetch; the wait below blocks until it is cached.
        SollavoDataStore.getInstance().getCurrentShow();
        driver.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
    }

    @After
    public void stopService() {
        driver.destroy();
    }

    @Test
    public void playsTheStationLiveAndObeysPauseResumeStopAndMediaButtons() throws Exception {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);

        PlaybackService service = PlaybackService.getInstance();
        // Live playback records the station's current show as the played show.
        assertEquals(show, PlaybackDataStore.getInstance().getPlayedShow());
        // The foreground notification's title is the show name.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(show.getName(), notification.extras.getString(Notification.EXTRA_TITLE));
        // The controller is bound to the service's session token, so its playback state mirrors
        // the service.
        MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        PlaybackServiceHelper.pause(app);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        PlaybackServiceHelper.resume(app);
        driver.await(PlaybackServiceHelper::isPlaying);

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Sends the pause key as an ACTION_MEDIA_BUTTON intent through onStartCommand, with start
        // id 99.
        driver.controller().withIntent(button).startCommand(0, 99);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        // Key events sent through the controller reach the service by way of the session.
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        driver.await(PlaybackServiceHelper::isPlaying);
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);

        PlaybackServiceHelper.stop(app);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        // After the stop, the session state is STOPPED, matching the service's INITIAL state.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }
}
