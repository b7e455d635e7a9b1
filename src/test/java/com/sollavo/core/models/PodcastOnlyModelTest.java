/*
 * Saves a PodcastOnlyModel through PreferenceSettings and reads back the last-played show. The 42
 * 000 position is kept when the last constructor argument is false, and it reads back as 0 when
 * that argument is true.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;

import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastOnlyModelTest {

    @Test
    public void theLastPodcastResumesWhereItStoppedUnlessItPlayedToTheEnd() throws Exception {
        ShowModel show = new ShowModel(new JSONObject("{'name':'Deep Cuts','streamUrl':'http://x/deep.wav'}"));
        PreferenceSettings settings = PreferenceSettings.getInstance();

        settings.saveShow(new PodcastOnlyModel(42_000, show, 1L, false));
        assertEquals(42_000, settings.getLastPlayedShow().getPlayedPosition());
        assertEquals(show, settings.getLastPlayedShow().getPlayedShow());

        settings.saveShow(new PodcastOnlyModel(42_000, show, 2L, true));
        assertEquals(0, settings.getLastPlayedShow().getPlayedPosition());
    }
}
