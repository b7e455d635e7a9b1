/*
 * Tests the playback service as a media browser service, using a real MediaBrowserCompat connected
 * to the service that the driver creates. The test browses stations and shows, plays by media id
 * and by search, searches, and skips to the next station. connect routes Robolectric's bindService
 * for the service's component to the binder from onBind, then waits for the connection; disconnect
 * undoes both after each test. browse subscribes to a parent id and waits until the callback has
 * stored a non-empty child list in the shared map.
 */
package com.sollavo.v2.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaBrowserTest {

    private final ServiceDriver driver = new ServiceDriver();
    /**
     * Filled by subscription callbacks and read by browse; a parent's entry is removed before each
     * subscribe so a list from an earlier browse cannot end the wait.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> children = new HashMap<>();
    private MediaBrowserCompat browser;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        driver.loadClient();

        PlaybackService service = driver.create();
        ComponentName component = new ComponentName(app, PlaybackService.class);
        // The binder comes from onBind with the media browser service interface action, so the
        // connect below reaches this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        driver.await(browser::isConnected);
    }

    @After
    public void disconnect() {
        browser.disconnect();
        driver.destroy();
    }

    private List<MediaBrowserCompat.MediaItem> browse(String parentId) throws Exception {
        children.remove(parentId);
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.put(id, items);
            }
        });
        // The wait needs a non-empty list, so an empty first load does not end it.
        driver.await(() -> children.containsKey(parentId) && !children.get(parentId).isEmpty());
        return children.get(parentId);
    }

    @Test
    public void browsesStationsAndTheirShowsPlaysOneSearchesAndSwitchesStation() throws Exception {
        // The root lists the two served stations, Alpha FM first.
        List<MediaBrowserCompat.MediaItem> stations = browse(browser.getRoot());
        assertEquals(2, stations.size());
        assertEquals("Alpha FM", stations.get(0).getDescription().getTitle().toString());

        // A station's media id is its station id; its first child is the live item and its second
        // leads to on-demand shows.
        List<MediaBrowserCompat.MediaItem> station = browse("1001");
        assertEquals("LIVE", station.get(0).getDescription().getTitle().toString());
        List<MediaBrowserCompat.MediaItem> onDemand = browse(station.get(1).getMediaId());
        MediaBrowserCompat.MediaItem item = onDemand.get(0);
        assertTrue(item.isPlayable());

        // The session callback is driven directly, as a media controller would, passing the item's
        // own extras.
        driver.sessionCallback().onPlayFromMediaId(item.getMediaId(), item.getDescription().getExtras());
        driver.await(PlaybackServiceHelper::isPlaying);
        // An on-demand item's media id is the stream URL of the show it plays.
        assertEquals(item.getMediaId(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());

        driver.sessionCallback().onPlayFromSearch("heroes", new Bundle());
        driver.await(() -> "Local Heroes".equals(PlaybackDataStore.getInstance().getPlayedShow().getName()));
        List<MediaBrowserCompat.MediaItem> found = new ArrayList<>();
        browser.search("heroes", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.addAll(items);
            }
        });
        driver.await(() -> !found.isEmpty());
        assertEquals("Local Heroes", found.get(0).getDescription().getTitle().toString());

        // Playing the station id with the live item's extras returns to live play, which
        // skip-to-next then moves on from.
        driver.sessionCallback().onPlayFromMediaId("1001", station.get(0).getDescription().getExtras());
        driver.await(() -> PlaybackDataStore.getInstance().isPlayedShowLive() && PlaybackServiceHelper.isPlaying());
        driver.sessionCallback().onSkipToNext();
        // The null check stops the wait from throwing while the next station's show is not yet
        // set; the URL must point at station 1002's live stream.
        driver.await(() -> PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/stations/1002/live.wav")
                && PlaybackServiceHelper.isPlaying());
        assertEquals("1002", SollavoDataStore.getInstance().getCurrentStationId());
    }
}
