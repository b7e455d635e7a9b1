/*
 * Wraps one song's JSON and reads its fields on each call: title, artist and summary give an empty
 * string when missing, and the image URL gives null.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song of a station's playlist.
 */
public class SongModel extends Model {

    public SongModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public String getTitle() {
        return _json.optString("title");
    }

    public String getArtist() {
        return _json.optString("artist");
    }

    public String getImageUrl() {
        return _json.optString("imageUrl", null);
    }

    public String getSummary() {
        return _json.optString("summary");
    }
}
