package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station as the station lists keep it (recent, favourite, last opened).
 */
public class ListStationModel extends Model {

    public ListStationModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return _json.optString("ID");
    }

    public String getId() {
        return _json.optString("ID");
    }

    public String getName() {
        return _json.optString("Name");
    }

    public String getShareLink() {
        return _json.optString("ShareLink");
    }
}
