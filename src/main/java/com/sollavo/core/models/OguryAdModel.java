package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The floating thumbnail ad's settings.
 */
public class OguryAdModel {

    private final String oguryAdId;
    private final boolean afterScroll;

    public OguryAdModel(JSONObject json) {
        oguryAdId = json.optString("adId", null);
        afterScroll = json.optBoolean("afterScroll", false);
    }

    public String getOguryAdId() {
        return oguryAdId;
    }

    /** True when the ad shows only after the user scrolls. */
    public boolean getAfterScroll() {
        return afterScroll;
    }
}
