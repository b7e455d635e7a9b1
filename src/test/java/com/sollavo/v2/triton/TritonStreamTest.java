/*
 * Robolectric tests of the Triton live stream. Before each test, the station server is served with
 * Triton support switched on, the client is loaded, and a current show is fetched. They check that
 * TritonRequestHelper's stream replaces the live URL and is what the player plays, and that a
 * player error while a network is up clears the stream and asks again. They also check that the
 * served Triton answer matches the WAV it streams, that another mount can be requested, and that a
 * malformed answer leaves the helper ready for the next request. player reads the service's
 * playerWrapper field by reflection.
 */
package com.sollavo.v2.triton;

import static com.sollavo.testing.StationServerSupport.fetch;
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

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
        // The first call's result is ignored; the wait below polls until a show is returned.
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
        // The Triton URL shares the live URL's server base, with the path stations/1001/live.wav
        // replaced by RAD_RADIO_SC.
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl().replace("stations/1001/live.wav", "RAD_RADIO_SC"), triton);

        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);
        assertEquals(triton, player().getDataSource());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set before the error, so the service handles the failure
        // with a network up.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlaybackService.getInstance().onStateChanged(player(), PlayerWrapper.State.ERROR, "stream failed");
        // The error clears the stream at once; the waits below need a new Triton answer and
        // playback to resume.
        assertTrue(TritonRequestHelper.getInstance().getStream().isEmpty());
        driver.await(() -> !TritonRequestHelper.getInstance().getStream().isEmpty());
        driver.await(PlaybackServiceHelper::isPlaying);
    }

    @Test
    public void tritonDescribesTheStreamItServes() throws Exception {
        String answer = new String(fetch("api/livestream?version=1.9&mount=RAD_RADIO"), StandardCharsets.UTF_8);
        // WAV header fields are little-endian: bytes 8 to 11 hold WAVE, 20 the format, 22 the
        // channels, 24 the sample rate and 28 the byte rate.
        ByteBuffer wav = ByteBuffer.wrap(fetch("RAD_RADIO_SC")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("WAVE", new String(wav.array(), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(1, wav.getShort(20)); // PCM
        // Bitrate is 8 times the byte rate; for 44100 Hz, 16-bit stereo, 176400 bytes per second
        // give 1411200.
        int bitrate = 8 * wav.getInt(28);
        assertTrue(answer, answer.contains("<format>WAV</format><bitrate>" + bitrate + "</bitrate>"));
        assertTrue(answer, answer.contains("container=\"wav\""));
        assertTrue(answer, answer.contains("samplerate=\"" + wav.getInt(24) + "\" codec=\"pcm\" bitrate=\"" + bitrate
                + "\" channels=\"" + wav.getShort(22) + "\""));
    }

    /** The station server's data with Triton on and the app configuration changed by the replacement. */
    private static Path withAppConfig(String text, String replacement) throws Exception {
        Path data = StationServerSupport.dataWithClientFeatures("\"isTritonSupported\": false", "\"isTritonSupported\": true");
        Path config = data.resolve("app-config.json");
        Files.writeString(config, Files.readString(config).replace(text, replacement));
        return data;
    }

    @Test
    public void anotherMountIsAskedForThatMount() throws Exception {
        // KISS_FM is added to the configured Triton mounts so a request for it is allowed.
        StationServerSupport.serve(withAppConfig("\"tritonMounts\": [\"RAD_RADIO\"]", "\"tritonMounts\": [\"RAD_RADIO\", \"KISS_FM\"]"));
        TritonRequestHelper.send("KISS_FM");
        // The stream for a mount ends with that mount followed by _SC.
        driver.await(() -> TritonRequestHelper.getInstance().getStream().endsWith("/KISS_FM_SC"));
    }

    @Test
    public void aMalformedAnswerLeavesTritonFreeForTheNextRequest() throws Exception {
        byte[] good = fetch("api/livestream?version=1.9&mount=RAD_RADIO");
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back when the config is rewritten.
        HttpServer triton = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        triton.createContext("/", exchange -> {
            // Only KISS_FM requests reach getAndIncrement, because of the short-circuit; the first
            // gets a truncated XML answer, and every later request gets the good one fetched
            // above.
            boolean first = exchange.getRequestURI().getQuery().contains("KISS_FM") && asked.getAndIncrement() == 0;
            byte[] answer = first ? "<live_stream_config><".getBytes(StandardCharsets.UTF_8) : good;
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        triton.start();
        try {
            // The app config's livestream URL is moved from the station server base to this local
            // server.
            StationServerSupport.serve(withAppConfig("{base}/api/livestream", "http://localhost:" + triton.getAddress().getPort() + "/api/livestream"));
            // The client is started again so it loads the rewritten config.
            SollavoClient.INSTANCE.start(client -> { }, true);
            driver.await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
            TritonRequestHelper.send("KISS_FM");
            driver.await(() -> asked.get() == 1);
            // A malformed answer must still clear isProcessing, or the repeated request below
            // would not go out.
            driver.await(() -> !(boolean) ReflectionHelpers.getField(TritonRequestHelper.getInstance(), "isProcessing"));
            TritonRequestHelper.getInstance().repeatRequest();
            driver.await(() -> !TritonRequestHelper.getInstance().getStream().isEmpty());
        } finally {
            // Stopped in finally with no delay, so a failed wait does not leave the port open.
            triton.stop(0);
        }
    }
}
