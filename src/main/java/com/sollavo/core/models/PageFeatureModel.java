/*
 * Turns a feature-configuration JSON object into a map of StationModel entries, an optional
 * string-to-string message, and a set of feature flags with per-key defaults, all filled by
 * setJSONObject. The page, share-text and playlist lookups first pick a station key: the current
 * station id from SollavoDataStore, or GLOBAL_PAGES_KEY when AppConfigDataStore reports the full
 * app. They then read that entry from the stations map. Until setJSONObject has parsed a
 * stationInfo or message object, those fields stay null and the lookups fall back to null, false
 * or an empty string.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureModel extends Model {

    private static final String ON_DEMAND_CATEGORY_KEY = "isShowOnDemandCategories";
    private final String HERO_STRETCHED_KEY = "isStretchedStationImage";
    /**
     * Full-app mode uses this key both to store parsed stations in getStations and to look them up
     * in the accessors, in place of the current station id.
     */
    public static final String GLOBAL_PAGES_KEY = "global_pages";
    private static final String SHOW_LOGIN_FIRST = "isShowLoginFirst";
    private static final String IS_WHITE_BACKGROUND_KEY = "isWhiteBackground";
    private static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";
    private static final String KEY_FEATURE_PUSH = "featurePush";
    private static final String KEY_NUM_COLUMS = "numOfColumns";
    private static final String EXTRA_AD_KEY = "showExtraAds";
    private static final String IS_REVERSED_KEY = "reverseSchedule";
    private static final String PERSONALIZED_KEY = "isPersonalizedMode";
    private static final String DETAILED_TERMS_KEY = "subscriptionTermsDetailed";
    private static final String STATION_INFO_KEY = "stationInfo";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_MESSAGE_TITLE = "title";
    protected static final String KEY_MESSAGE_SOURCE = "source";
    protected static final String KEY_MESSAGE_LINK = "URL";
    protected static final String KEY_MESSAGE_OPERATION = "operation";

    private static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    private static final String KEY_CHROMECAST = "isChromecastOn";

    private static final String KEY_HAS_ADS_LIMITATION = "isLimitedAdsCount";
    private static final String KEY_TILES_MARGIN = "homeTileMargin";
    /**
     * This default applies only when numOfColumns is 3; setJSONObject forces the margin off for
     * any other column count.
     */
    private static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;

    private static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";
    private static final boolean DEFAULT_USE_EXOPLAYER = false;

    private boolean isShowLoginFirst;
    private boolean isOnDemandCategories;

    /**
     * Null until a stationInfo object is parsed. Keys are station ids, or only GLOBAL_PAGES_KEY in
     * full-app mode.
     */
    protected Map<String, StationModel> stations;
    private boolean isPushEnabled;
    private String pushSenderId;
    private boolean isWhiteBg;
    private boolean isNotificationFull;
    private boolean isChromecastOn;
    private boolean isExtraAdAvailable;
    private boolean isLimitedAdsCount;
    private boolean stretchedHero;
    protected int numOfColumns;
    private boolean tilesMarginEnabled;
    private boolean isReversed;
    private boolean isPersonalizedMode;
    private boolean shouldUseExoPlayer;
    private String detailedTerms;
    /**
     * Null when the JSON had no message object, which is how isMessageExists tells whether there
     * is a message.
     */
    private Map<String, String> message;

    public PageFeatureModel () {
        super();
    }

    public PageFeatureModel(JSONObject data) throws JSONException {
        super(data);
    }

    /**
     * Builds instances through the Parcel constructor, which only delegates to Model; this class
     * reads nothing from the parcel itself.
     */
    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>() {
        public PageFeatureModel createFromParcel(Parcel in) {
            return new PageFeatureModel(in);
        }

        public PageFeatureModel[] newArray(int size) {
            return new PageFeatureModel[size];
        }
    };

    protected PageFeatureModel(Parcel in) {
        super(in);
    }

    /**
     * Returns null when the resolved station has no entry or no pages model.
     */
    public PageModel getPageModel(PageModel.Type type, String stationName) {
        return getPagesModel() != null ? getPagesModel().getPage(type, stationName) : null;
    }
    public PageModel getPageModel(PageModel.Type type) {
        return getPagesModel() != null ? getPagesModel().getPage(type) : null;
    }

    /**
     * Example: in the full app with current station id "s1", the key becomes GLOBAL_PAGES_KEY, so
     * s1 is never looked up; otherwise "s1" is used as is.
     */
    public PagesModel getPagesModel() {
        String stationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
            stationKey = GLOBAL_PAGES_KEY;
        }
        StationModel station = getStation(stationKey);
        return station != null ? station.getPagesModel() : null;
    }

    /**
     * Null-safe: returns null both before any stations are parsed and when the key is absent.
     */
    public StationModel getStation(String key) {
        return stations != null ? stations.get(key) : null;
    }

    /**
     * Falls back to an empty string, not null, when no station matches.
     */
    public String getOnDemandshareText() {
        String stationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
            stationKey = GLOBAL_PAGES_KEY;
        }
        StationModel currentStation = getStation(stationKey);
        return currentStation != null ? currentStation.getOnDemandShareText() : "";
    }

    public String getTwitterShareText() {
        String stationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
            stationKey = GLOBAL_PAGES_KEY;
        }
        StationModel currentStation = getStation(stationKey);
        return currentStation != null ? currentStation.getTwitterShareText() : "";
    }

    /**
     * Builds a new map on each call, so stations from an earlier parse are dropped. In full-app
     * mode each station is registered with AppConfigDataStore, but every put uses the same
     * GLOBAL_PAGES_KEY, so the map keeps only the station from the last key the iterator yields.
     */
    protected void getStations(JSONObject data) throws JSONException {
        stations = new HashMap<String, StationModel>();

        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject stationData = data.optJSONObject(key);
            if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                // The full app registers each station and keeps its pages under the global key
                StationModel station = new StationModel(stationData);
                AppConfigDataStore.getInstance().setNewStation(key, station.getStationName(), station.getStationLogoUrl());
                stations.put(GLOBAL_PAGES_KEY, station);
            }else {
                // Outside full-app mode, keys whose value is not a JSON object are skipped.
                if (stationData != null) {
                    StationModel station = new StationModel(stationData);
                    stations.put(key, station);
                }
            }
        }
    }

    public boolean isFavoriteShowsEnabled() {
        // A missing pages model or a missing "shows" param both give false.
        Boolean showsEnabled = getPagesModel() != null ? (Boolean) getPagesModel().getParam(PageModel.Type.FAVORITES, "shows") : null;
        return showsEnabled != null && showsEnabled;
    }

    public boolean isFavoriteSongsEnabled() {
        Boolean songsEnabled = getPagesModel() != null ? (Boolean) getPagesModel().getParam(PageModel.Type.FAVORITES, "songs") : null;
        return songsEnabled != null && songsEnabled;
    }


    public boolean isPlaylistEnabled() {
        String stationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
            stationKey = GLOBAL_PAGES_KEY;
        }
        StationModel station = getStation(stationKey);
        // No matching station means playlists are reported as disabled.
        return station == null ? false : station.isPlaylistEnabled();
    }

    public boolean isRemindersEnabled() {
        Log.d("BJ", "isRemindersEnabled");
        // Reminders count as enabled exactly when the resolved station's pages include a REMINDERS
        // page.
        return getPageModel(PageModel.Type.REMINDERS) != null;
    }

    @Override
    protected String generateIdentifier() {
        // Uses the full JSON text held by Model, so two models built from identical JSON get the
        // same identifier.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject data) throws JSONException {
        // The base class processes the data first, before this class reads its own keys.
        super.setJSONObject(data);

        JSONObject stationObject = data.optJSONObject(STATION_INFO_KEY);
        // Without a stationInfo object the stations map is left as it was, which is null on a
        // first parse.
        if (stationObject != null) {
            getStations(stationObject);
        }

        JSONObject messageJson = data.optJSONObject(KEY_MESSAGE);
        // The message map is replaced only when a message object is present; optString stores
        // every value as a string, including numbers and booleans.
        if (messageJson != null) {
            message = new HashMap<String, String>();

            Iterator<String> iterator = messageJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = messageJson.optString(key);
                message.put(key, value);
            }
        }

        // Missing keys give false here and an empty string for pushSenderId, not null.
        isPushEnabled = data.optBoolean(KEY_FEATURE_PUSH);
        pushSenderId = data.optString(KEY_PUSH_SENDER_ID);
        isWhiteBg = data.optBoolean(IS_WHITE_BACKGROUND_KEY, false);
        this.isNotificationFull = data.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);
        // Defaults to a single column when the key is missing.
        this.numOfColumns = data.optInt(KEY_NUM_COLUMS, 1);

        tilesMarginEnabled = data.optBoolean(KEY_TILES_MARGIN, DEFAULT_TILE_MARGIN_ENABLED);
        // Example: 2 columns with homeTileMargin true gives false; 3 columns with the key missing
        // gives the default true.
        tilesMarginEnabled = numOfColumns == 3 ? tilesMarginEnabled : false;

        shouldUseExoPlayer = data.optBoolean(KEY_USE_EXOPLAYER, DEFAULT_USE_EXOPLAYER);

        this.isChromecastOn = data.optBoolean(KEY_CHROMECAST, false);
        this.isExtraAdAvailable = data.optBoolean(EXTRA_AD_KEY, false);
        this.isReversed = data.optBoolean(IS_REVERSED_KEY, false);

        this.isPersonalizedMode = data.optBoolean(PERSONALIZED_KEY, false);
        this.detailedTerms = data.optString(DETAILED_TERMS_KEY);
        this.isShowLoginFirst = data.optBoolean(SHOW_LOGIN_FIRST, false);

        this.isOnDemandCategories = data.optBoolean(ON_DEMAND_CATEGORY_KEY);
        // Unlike the other flags, this one defaults to true when the key is missing.
        this.isLimitedAdsCount = data.optBoolean(KEY_HAS_ADS_LIMITATION, true);
        this.stretchedHero = data.optBoolean(HERO_STRETCHED_KEY, false);
    }

    /**
     * Returns null when there is no message object or the key is not in it.
     */
    private String getMessageParam(String key) {
        return message != null ? message.get(key) : null;
    }

    public boolean isMessageExists() {
        return message != null;
    }

    public String getMessageTitle() {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    /**
     * Reads the message's "URL" entry.
     */
    public String getRedirectUrl() {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public boolean isWhiteBg() {
        return isWhiteBg;
    }

    public boolean isNotificationFull() {
        return isNotificationFull;
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean getUseTileMargin() { return tilesMarginEnabled; }

    public boolean getShouldUseExoPlayer() { return shouldUseExoPlayer; }

    public boolean isChromecastOn() {
        return isChromecastOn;
    }

    public boolean isExtraAdAvailable() {
        return isExtraAdAvailable;
    }

    public boolean isReversed() {
        return isReversed;
    }

    public String getDetailedTerms() {
        return detailedTerms;
    }

    public boolean isPersonalizedMode() {
        return isPersonalizedMode;
    }

    /**
     * Package-private override; setJSONObject replaces it with the parsed value on the next parse.
     */
    void setPersonalizedMode(boolean isPersonalizedMode) {
        this.isPersonalizedMode = isPersonalizedMode;
    }

    public boolean isShowLoginFirst() {
        return isShowLoginFirst;
    }

    public boolean isOnDemandCategories() {
        return isOnDemandCategories;
    }

    public boolean isLimitedAdsCount() {
        return isLimitedAdsCount;
    }

    public boolean isStretchedHero() { return stretchedHero; }
}
