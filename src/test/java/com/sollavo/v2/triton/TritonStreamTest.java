package com.sollavo.v2.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.PlayerWrapper;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class TritonStreamTest {

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;

    @Before
    public void loadStationWithTriton() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures(
                "\"isTritonSupported\": false", "\"isTritonSupported\": true"));
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoClient.INSTANCE.start(client -> { }, true);
        driver.await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
        SollavoDataStore.getInstance().getCurrentShow();
        driver.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
    }

    @After
    public void backToTheUsualServer() throws Exception {
        driver.destroy();
        StationServerSupport.stop();
    }

    private PlayerWrapper player() {
        return ReflectionHelpers.getField(PlaybackService.getInstance(), "playerWrapper");
    }

    @Test
    public void liveStreamComesFromTritonAndAFailedStreamAsksTritonAgain() throws Exception {
        driver.await(() -> !TritonRequestHelper.getInstance().getStream().isEmpty());
        String triton = TritonRequestHelper.getInstance().getStream();
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl().replace("stations/1001/live.wav", "RAD_RADIO_SC"), triton);

        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);
        assertEquals(triton, player().getDataSource());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlaybackService.getInstance().onStateChanged(player(), PlayerWrapper.State.ERROR, "stream failed");
        assertTrue(TritonRequestHelper.getInstance().getStream().isEmpty());
        driver.await(() -> !TritonRequestHelper.getInstance().getStream().isEmpty());
        driver.await(PlaybackServiceHelper::isPlaying);
    }
}
