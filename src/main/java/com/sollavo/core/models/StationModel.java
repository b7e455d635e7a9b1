/*
 * Copies a station's fields out of its JSON in setJSONObject, after the base model's handling, and
 * parses the "pages" array into a PagesModel that drops pages of unknown type. String fields are
 * empty when their key is missing, the playlist flag defaults to false, and getPagesModel gives
 * null when there is no "pages" array. The identifier is the full JSON text.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One station of the features JSON ("stationInfo"): its name, logo, share texts and pages.
 */
public class StationModel extends Model {

    /**
     * JSON keys of a station entry, each read once in setJSONObject.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_STRAPLINE = "strapline";
    private static final String KEY_LOGO = "logoUrl";
    private static final String KEY_WLS = "WLS";
    private static final String KEY_SHARE_LINK = "shareLink";
    private static final String KEY_ON_DEMAND_SHARE = "onDemandShareText";
    private static final String KEY_TWITTER_SHARE = "twitterShareText";
    private static final String KEY_PLAYLIST = "isPlaylistEnabled";
    private static final String KEY_PAGES = "pages";

    private String stationName;
    private String strapline;
    private String logoUrl;
    private String wls;
    private String shareLink;
    private String onDemandShareText;
    private String twitterShareText;
    private boolean playlistEnabled;
    /**
     * Null when the station JSON has no "pages" array, so callers must check it before use.
     */
    private PagesModel pagesModel;

    public StationModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // optString gives an empty string, not null, for each missing text key.
        stationName = json.optString(KEY_NAME);
        strapline = json.optString(KEY_STRAPLINE);
        logoUrl = json.optString(KEY_LOGO);
        wls = json.optString(KEY_WLS);
        shareLink = json.optString(KEY_SHARE_LINK);
        onDemandShareText = json.optString(KEY_ON_DEMAND_SHARE);
        twitterShareText = json.optString(KEY_TWITTER_SHARE);
        playlistEnabled = json.optBoolean(KEY_PLAYLIST, false);
        JSONArray pages = json.optJSONArray(KEY_PAGES);
        // PagesModel keeps only pages whose type key is known, in server order.
        pagesModel = pages != null ? new PagesModel(pages) : null;
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationStrapline() {
        return strapline;
    }

    public String getStationLogoUrl() {
        return logoUrl;
    }

    public String getStationWLS() {
        return wls;
    }

    public String getStationShareLink() {
        return shareLink;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public boolean isPlaylistEnabled() {
        return playlistEnabled;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
