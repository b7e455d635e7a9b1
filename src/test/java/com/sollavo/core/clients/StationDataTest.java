/*
 * Runs the client and data store against a local station server. Setup clears the current station,
 * starts the client and waits for the LOADED state, so every test begins with features already
 * loaded. The recorder listener fills the fetched and failed maps by notification key, and tests
 * wait on those maps while the store fetches. Later tests check that uploads and play/end events
 * reach the server's records, and that the audio endpoints return stable bytes that differ by
 * name.
 */
package com.sollavo.core.clients;

import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.testing.StationServerSupport.fetch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.testing.StationServerSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    /**
     * Each state the start callback reports, in order. The first test compares the whole list, so
     * an extra or repeated state makes it fail.
     */
    private final List<SollavoClient.ClientState> states = new ArrayList<>();
    /**
     * Holds the last model delivered per notification key. A later delivery for the same key
     * overwrites it, which is why the resend check clears the map first.
     */
    private final Map<String, Object> fetched = new HashMap<>();
    /**
     * Holds the error per notification key for requests that fail.
     */
    private final Map<String, Throwable> failed = new HashMap<>();
    private final DataStore.ModelsListener recorder = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String key, Object model) {
            fetched.put(key, model);
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            failed.put(key, error);
        }
    };
    private StationServer server;

    @Before
    public void startClient() throws Exception {
        // Handle to the station server, used to read the uploads and events it has recorded.
        server = StationServerSupport.server();
        // The data store is a singleton shared by all tests. Clearing the station means the client
        // picks its own; the first test expects "1001" after loading.
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoClient.INSTANCE.start(client -> states.add(client.getState()), true);
        // Blocks until loading is done. Without this wait, the getters in the tests could read
        // models that are not yet fetched.
        await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
    }

    @Test
    public void clientLoadsTheFeaturesAndPagesOfTheCurrentStation() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Comparing the list's toString also checks there are exactly two states, for example that
        // LOADING was not reported twice.
        assertEquals("[LOADING, LOADED]", states.toString());
        assertEquals("1001", store.getCurrentStationId());
        assertEquals("Alpha FM", store.getCurrentStationName());
        assertEquals(2, store.getStationsInfo().length);
        assertEquals("alpha-home", store.getPageFeatures().getPageModel(PageModel.Type.HOME).getSource());
        assertEquals("sub_monthly", store.getClientFeatures().getPageModel(PageModel.Type.SUBSCRIPTION).getSource());
        assertEquals(2500, store.getClientFeatures().getExoplayerSettings().getExoMinBufferMs());
    }

    @Test
    public void listenersReceiveWhatTheyAskForAndFailuresOfWhatTheServerRefuses() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // A feed's notification key is the feed prefix plus the feed source. The refused key is
        // built the same way from a source the server does not know.
        String feed = SollavoDataStore.FEED_REQUEST_NOTIFICATION + "alpha-home";
        String refused = SollavoDataStore.FEED_REQUEST_NOTIFICATION + "no-such-feed";
        // Listeners are registered before the getters below, so the first deliveries are not
        // missed.
        store.registerListeners(recorder, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, feed, refused,
                SollavoDataStore.TILE_NOTIFICATION);

        // Nothing is cached yet, so each getter answers null. The wait below depends on these
        // calls having started the fetches.
        assertNull(store.getCurrentShow());
        assertNull(store.getFeed("alpha-home"));
        assertNull(store.getFeed("no-such-feed"));
        // Expects three deliveries (current show, feed and tiles) and one failure (the refused
        // feed).
        await(() -> fetched.size() == 3 && failed.size() == 1);

        ShowModel show = (ShowModel) fetched.get(SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        assertTrue(show.isLive() && show.isEndless());
        assertTrue(show.getStreamUrl().endsWith("/stations/1001/live.wav"));
        assertEquals(show, store.getCurrentShow());
        FeedModel feedModel = (FeedModel) fetched.get(feed);
        // The tile notification carries the same list as the delivered feed's tiles.
        assertEquals(feedModel.getTiles(), fetched.get(SollavoDataStore.TILE_NOTIFICATION));
        // The number of distinct tile types equals the number of TileModel types, so the feed
        // holds at least one tile of every type.
        assertEquals(TileModel.Type.values().length, feedModel.getTiles().stream().map(TileModel::getType).distinct().count());
        assertTrue(failed.containsKey(refused));
        // A refused fetch leaves nothing cached, so the getter still answers null.
        assertNull(store.getFeed("no-such-feed"));

        // Cleared so the wait below passes only on a delivery caused by resend.
        fetched.clear();
        store.resend(feed);
        await(() -> fetched.containsKey(feed));
        // Unregistering stops the shared store from calling this recorder in later tests.
        store.unregisterListeners(recorder, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, feed, refused,
                SollavoDataStore.TILE_NOTIFICATION);
    }

    @Test
    public void switchingTheStationChangesWhatTheStoreServes() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.registerListener(recorder, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        // Only starts the fetch; the result arrives through the listener.
        store.getCurrentShow();
        await(() -> fetched.containsKey(SollavoDataStore.CURRENT_SHOW_NOTIFICATION));

        // After the switch, the cached show is gone: getCurrentShow answers null and fetches the
        // new station's show. The map is cleared after the switch, so the wait needs a delivery
        // made after it.
        store.setCurrentStation("1002");
        fetched.clear();
        assertNull(store.getCurrentShow());
        await(() -> fetched.containsKey(SollavoDataStore.CURRENT_SHOW_NOTIFICATION));
        assertTrue(store.getCurrentShow().getStreamUrl().endsWith("/stations/1002/live.wav"));
        assertEquals("Beta Radio", store.getCurrentStationName());
        assertEquals(1, store.getCurrentStationIndex());
        // Page features are dropped on a switch too; getPageFeatures(false) starts their fetch.
        assertNull(store.getPageFeatures());
        store.getPageFeatures(false);
        await(() -> store.getPageFeatures() != null);
        assertEquals("beta-home", store.getPageFeatures().getPageModel(PageModel.Type.HOME).getSource());
        store.unregisterListener(recorder, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
    }

    @Test
    public void uploadsAndEventsReachTheServerAndAreStored() throws Exception {
        File clip = File.createTempFile("clip", ".mp3");
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4, 5});
        List<Object> outcomes = new java.util.concurrent.CopyOnWriteArrayList<>(); // the upload answers on its own thread
        // The listener records the HTTP status code on success, or "failed".
        new FilesUploader(FilesUploader.Type.RECORD, new FilesUploader.OnResponseListener() {
            @Override
            public void onFailure() {
                outcomes.add("failed");
            }

            @Override
            public void onSuccess(Response response) {
                outcomes.add(response.code());
            }
        }).sendRecord(clip.getPath(), "hello station");
        // The server records this as an "end" event with the reason, the error flag and the
        // current station id.
        new OnEndRequest("player stopped", true).send();
        new OnPlayRequest().send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model response) {
                outcomes.add(response);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String message) {
                outcomes.add(error);
            }
        });
        // Two outcomes are the upload answer and the OnPlayRequest answer, in either order. A
        // failure also counts as an outcome, so the lines below check for 200 and a PrerollModel.
        await(() -> outcomes.size() == 2 && !server.events("end").isEmpty());

        assertTrue(outcomes.contains(200));
        // Takes the newest upload, because the server's record may hold uploads from other tests.
        Map<String, Object> upload = server.uploads().get(server.uploads().size() - 1);
        assertEquals("RECORD", upload.get("type"));
        assertEquals("hello station", upload.get("message"));
        // Five bytes were written to the clip, so the recorded size is 5.
        assertEquals(5L, ((Number) upload.get("size")).longValue());
        Map<String, Object> end = server.events("end").get(server.events("end").size() - 1);
        assertEquals("player stopped", end.get("reason"));
        assertEquals(Boolean.TRUE, end.get("isError"));
        // "1001" is the station chosen during setup.
        assertEquals("1001", end.get("stationId"));
        // get() throws if the play request failed, which fails the test.
        PrerollModel preroll = (PrerollModel) outcomes.stream().filter(o -> o instanceof PrerollModel).findFirst().get();
        assertNotNull(preroll.getAudioUrl());
    }

    @Test
    public void eachAudioStreamHasTheToneOfItsName() throws Exception {
        // Fetching the same name twice gives identical bytes; a different name gives different
        // bytes.
        byte[] show = fetch("audio/show-101.wav");
        assertArrayEquals(show, fetch("audio/show-101.wav"));
        assertFalse(Arrays.equals(show, fetch("audio/show-102.wav")));
    }
}
