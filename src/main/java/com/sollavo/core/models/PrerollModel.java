package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preroll the server answers a play with: audio, or an image or page shown for a while.
 */
public class PrerollModel extends Model {

    public PrerollModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    /** The preroll audio's URL, or null when there is none. */
    public String getAudioUrl() {
        String url = _json.optString("audioUrl");
        return url.isEmpty() ? null : url;
    }

    public String getIFrameUrl() {
        return _json.optString("iFrameUrl", null);
    }

    /** Seconds. */
    public int getDuration() {
        return _json.optInt("duration");
    }

    public String getImageUrl() {
        return _json.optString("imageUrl", null);
    }

    public String getClickUrl() {
        return _json.optString("clickUrl", null);
    }
}
