/*
 * Plays a long on-demand stream from the test server, then stops the server, drops the network and
 * seeks, and checks that playback passes through LOADING and back to INITIAL no sooner than 9 s
 * later. ServiceDriver carries each service start to PlaybackService and runs the main looper
 * while the test waits.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class StreamErrorTest {

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;

    @Before
    public void loadStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driver.loadClient();
    }

    @After
    public void stopService() {
        driver.destroy();
        StationServerSupport.stop();
    }

    @Test
    public void anOnDemandStreamThatBreaksOfflineIsRetriedTwiceThenStopped() throws Exception {
        // The audio address comes from the first station's logo address with the image path
        // swapped out, so the stream is served by the same server the test later stops.
        String url = SollavoDataStore.getInstance().getStationsInfo()[0].getLogoResourceId()
                .replace("images/alpha.png", "audio/long.wav?seconds=600");
        PlaybackServiceHelper.play(app, url);
        driver.deliver();
        driver.await(PlaybackServiceHelper::isPlaying);
        PlaybackService service = PlaybackService.getInstance();

        StationServerSupport.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The seek comes after both the server stop and the null network, so any fetch it leads to
        // meets both.
        service.setPosition(300_000);

        long start = System.currentTimeMillis();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.LOADING);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        long elapsed = System.currentTimeMillis() - start;
        // 9 000 ms is the sum of the two gaps the message names, 3 s plus 6 s; await gives up
        // after 30 s of real time.
        assertTrue("two reconnects, 3 s and 6 s apart: " + elapsed, elapsed >= 9_000);
    }
}
