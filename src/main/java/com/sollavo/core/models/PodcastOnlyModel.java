/*
 * Holds the last played podcast as JSON with a "show" object, a millisecond "position", a
 * "timestamp" and an "isRemovePosition" flag, and parses "show" into a ShowModel whenever the JSON
 * is set. The second constructor builds that JSON and then goes through the same path.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The podcast last played in an on-demand-only app, with the position to resume it at.
 */
public class PodcastOnlyModel extends Model {

    private ShowModel playedShow;

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * The show goes in as the JSON parsed from show.toString(), which throws JSONException if that
     * text is not a JSON object.
     */
    public PodcastOnlyModel(int position, ShowModel show, long timestamp, boolean isRemovePosition) throws JSONException {
        this(new JSONObject()
                .put("position", position)
                .put("show", new JSONObject(show.toString()))
                .put("timestamp", timestamp)
                .put("isRemovePosition", isRemovePosition));
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        JSONObject show = json.optJSONObject("show");
        // Stays null when the JSON has no "show" object.
        playedShow = show != null ? new ShowModel(show) : null;
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    /** Milliseconds; 0 once the podcast was played to its end. */
    public int getPlayedPosition() {
        // With position 90000, the result is 90000 while isRemovePosition is false and 0 once it
        // is true; a missing position also gives 0.
        return _json.optBoolean("isRemovePosition") ? 0 : _json.optInt("position");
    }
}
