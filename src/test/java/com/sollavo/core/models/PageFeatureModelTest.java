/*
 * Checks how PageFeatureModel reads a features JSON that holds per-station pages and settings
 * under stationInfo, plus app-wide keys. The per-station getters answer for whichever station
 * SollavoDataStore reports as current, so a test switches stations and reads the same model again.
 * Other tests cover full-radio mode, defaults for missing keys, a parcel round trip and HeroItem
 * parsing. tearDown resets the shared app config and current station so that no test leaks
 * settings into the next.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.section.HeroItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageFeatureModelTest {

    /**
     * Single-quoted JSON, which org.json accepts. Station A has four pages, one of an unknown
     * type; B has two pages; station C is absent.
     */
    private static final String FEATURES = "{"
            + "'stationInfo':{"
            + " 'A':{'name':'Alpha FM','logoUrl':'http://x/a.png','isPlaylistEnabled':true,"
            + "  'onDemandShareText':'hear A','twitterShareText':'tweet A','pages':["
            + "   {'type':'home','title':'Home','source':'homeA'},"
            + "   {'type':'favorites','title':'Likes','params':{'shows':true,'songs':false}},"
            + "   {'type':'reminders','title':'Remind','isSidePage':true},"
            + "   {'type':'unknown-kind','title':'Skipped'}]},"
            + " 'B':{'name':'Beta FM','pages':["
            + "   {'type':'podcast','title':'Podcasts','source':'podB'},"
            + "   {'type':'web','title':'Site','isSidePage':true,'params':{'url':'http://b'}}]}},"
            + "'message':{'title':'Hello','URL':'http://m','operation':'redirect'},"
            + "'featurePush':true,'pushSenderID':'123','isWhiteBackground':true,'numOfColumns':3,"
            + "'homeTileMargin':true,'shouldUseExoPlayer':true,'isChromecastOn':true,"
            + "'reverseSchedule':true,'isPersonalizedMode':true,'isLimitedAdsCount':false}";

    @After
    public void tearDown() {
        // An empty config clears isFullRadioApp, which one test sets.
        AppConfigDataStore.getInstance().setConfig(new JSONObject());
        SollavoDataStore.getInstance().setCurrentStation(null);
    }

    @Test
    public void pagesAndSettingsFollowTheCurrentStation() throws Exception {
        PageFeatureModel model = new PageFeatureModel(new JSONObject(FEATURES));

        SollavoDataStore.getInstance().setCurrentStation("A");
        PagesModel pages = model.getPagesModel();
        // Three pages, because the unknown-kind page is dropped from A's four. Two tab pages,
        // because the reminders page is a side page.
        assertEquals(3, pages.getPages().size());
        assertEquals(2, pages.getTabPages().size());
        assertEquals("homeA", model.getPageModel(PageModel.Type.HOME).getSource());
        assertTrue(model.isRemindersEnabled());
        assertTrue(model.getPageModel(PageModel.Type.REMINDERS).isItSidePage());
        // The favorites page params give shows true and songs false.
        assertTrue(model.isFavoriteShowsEnabled());
        assertFalse(model.isFavoriteSongsEnabled());
        assertTrue(model.isPlaylistEnabled());
        assertEquals("hear A", model.getOnDemandshareText());
        assertEquals("tweet A", model.getTwitterShareText());

        SollavoDataStore.getInstance().setCurrentStation("B");
        // B lists no home page, so the lookup answers null.
        assertNull(model.getPageModel(PageModel.Type.HOME));
        // Looks a page up by both type and source.
        assertEquals("podB", model.getPageModel(PageModel.Type.PODCAST, "podB").getSource());
        assertEquals("http://b", model.getPageModel(PageModel.Type.WEB).getParam("url"));
        // B has no reminders page and no isPlaylistEnabled key, so both answer false.
        assertFalse(model.isRemindersEnabled());
        assertFalse(model.isPlaylistEnabled());

        // C has no stationInfo entry: pages are null, flags false and share text an empty string.
        SollavoDataStore.getInstance().setCurrentStation("C");
        assertNull(model.getPagesModel());
        assertFalse(model.isFavoriteShowsEnabled());
        assertEquals("", model.getTwitterShareText());

        // These settings are app-wide and read the same with C current. The message source is null
        // although the message has a title, a URL and an operation.
        assertTrue(model.isMessageExists());
        assertEquals("Hello", model.getMessageTitle());
        assertEquals("http://m", model.getRedirectUrl());
        assertNull(model.getMessageSource());
        assertEquals(3, model.getNumOfColumns());
        assertTrue(model.getUseTileMargin());
        assertTrue(model.isPushEnabled());
        assertEquals("123", model.getPushSenderId());
        assertTrue(model.isChromecastOn());
        assertTrue(model.isReversed());
        assertTrue(model.isPersonalizedMode());
        assertFalse(model.isLimitedAdsCount());
    }

    @Test
    public void fullRadioAppRegistersStationsAndKeepsPagesGlobal() throws Exception {
        // The flag is set before the model is built.
        AppConfigDataStore.getInstance().setConfig(new JSONObject("{'isFullRadioApp':true}"));
        PageFeatureModel model = new PageFeatureModel(new JSONObject(FEATURES));

        SollavoDataStore.getInstance().setCurrentStation("A");
        // In full-radio mode, getPagesModel returns the very object stored under GLOBAL_PAGES_KEY
        // even with A current, and A has no entry of its own.
        assertSame(model.getStation(PageFeatureModel.GLOBAL_PAGES_KEY).getPagesModel(), model.getPagesModel());
        assertNull(model.getStation("A"));
        // Both stations are registered in JSON order, A first. The logo URL is what
        // getLogoResourceId returns.
        assertEquals(2, AppConfigDataStore.getInstance().getStations().size());
        assertEquals("Alpha FM", AppConfigDataStore.getInstance().getStations().get(0).getName());
        assertEquals("http://x/a.png", AppConfigDataStore.getInstance().getStations().get(0).getLogoResourceId());
    }

    @Test
    public void missingKeysGiveTheDefaults() throws Exception {
        // homeTileMargin is true here, yet getUseTileMargin answers false below, unlike with
        // FEATURES, where numOfColumns is 3.
        PageFeatureModel model = new PageFeatureModel(new JSONObject("{'numOfColumns':2,'homeTileMargin':true}"));
        SollavoDataStore.getInstance().setCurrentStation("A");
        assertNull(model.getPagesModel());
        assertFalse(model.isFavoriteSongsEnabled());
        assertFalse(model.isPlaylistEnabled());
        assertFalse(model.isMessageExists());
        assertFalse(model.getUseTileMargin());
        assertFalse(model.getShouldUseExoPlayer());
        assertFalse(model.isChromecastOn());
        // isLimitedAdsCount defaults to true when the key is missing, unlike the other flags.
        assertTrue(model.isLimitedAdsCount());
        assertEquals("", model.getDetailedTerms());
        // With no numOfColumns key the count is 1.
        assertEquals(1, new PageFeatureModel(new JSONObject("{}")).getNumOfColumns());
    }

    @Test
    public void survivesAParcelRoundTrip() throws Exception {
        PageFeatureModel model = new PageFeatureModel(new JSONObject(FEATURES));
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise the creator would read from the end of
        // the written data.
        parcel.setDataPosition(0);
        PageFeatureModel copy = PageFeatureModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(model, copy);
        // Per-station data survives the parcel: B's podcast page is read from the copy after
        // switching.
        SollavoDataStore.getInstance().setCurrentStation("B");
        assertEquals("podB", copy.getPageModel(PageModel.Type.PODCAST).getSource());
        assertEquals(3, copy.getNumOfColumns());
        assertEquals("Hello", copy.getMessageTitle());
    }

    @Test
    public void heroItemReadsItsKeysOrDefaults() throws Exception {
        HeroItem hero = new HeroItem(new JSONObject("{'hero_url':'http://h.png','list':'top','delay':5}"));
        assertEquals("http://h.png", hero.getUrl());
        assertEquals("top", hero.getOpenList());
        assertEquals(5, hero.getDelay());
        assertNull(hero.getRelatedTile());

        // A non-numeric delay falls back to 0, and missing string keys fall back to "".
        HeroItem empty = new HeroItem(new JSONObject("{'delay':'soon'}"));
        assertEquals("", empty.getUrl());
        assertEquals("", empty.getOpenList());
        assertEquals(0, empty.getDelay());
    }
}
