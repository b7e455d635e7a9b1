package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client's ad settings: the native ad network and units, and the floating ad.
 */
public class AdsModel {

    private final JSONObject json;
    private OguryAdModel oguryAdModel;

    public AdsModel(JSONObject json) {
        this.json = json;
        JSONObject ogury = json.optJSONObject("ogury");
        oguryAdModel = new OguryAdModel(ogury != null ? ogury : new JSONObject());
    }

    /** "adMob" or "facebook". */
    public String getAdNetwork() {
        return json.optString("adNetwork", null);
    }

    public String getAdvancedNativeAd() {
        return json.optString("advancedNativeAd", null);
    }

    /** The Google ad unit of the interstitials. */
    public String getInterstitialAd() {
        return json.optString("interstitialAd", null);
    }

    public String getFacebookNativeAd() {
        return json.optString("facebookNativeAd", null);
    }

    /** Milliseconds between two ads. */
    public long getTimeInterval() {
        return json.optLong("timeInterval", 0);
    }

    public OguryAdModel getOguryAdModel() {
        return oguryAdModel;
    }

    /** Drops every ad setting, so that no ad network or unit is left to show (a subscriber's app). */
    public void clearAd() {
        JSONArray names = json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            json.remove(names.optString(i));
        }
        oguryAdModel = new OguryAdModel(new JSONObject());
    }
}
