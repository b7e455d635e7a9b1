package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the show a station has on air now.
 */
public class CurrentShowRequest extends ModelRequest {

    public CurrentShowRequest(String stationId) {
        super("stations/" + stationId + "/current-show");
    }

    @Override
    protected Model parse(JSONObject json) throws JSONException {
        return new ShowModel(json);
    }
}
