/*
 * Wraps one post of a list and parses its nested "show" and "song" objects into models whenever
 * the JSON is set. Other fields are read from the stored JSON on each call, and the date is parsed
 * with the ISO-8601 helper when asked for.
 */
package com.sollavo.core.models;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A post of a podcast or video list, with the show that plays it.
 */
public class PostModel extends Model {

    private ShowModel show;
    private SongModel song;

    public PostModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        JSONObject showJson = json.optJSONObject("show");
        // Stays null when the post has no "show" object; song below follows the same rule.
        show = showJson != null ? new ShowModel(showJson) : null;
        JSONObject songJson = json.optJSONObject("song");
        song = songJson != null ? new SongModel(songJson) : null;
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ShowModel getShow() {
        return show;
    }

    public SongModel getSong() {
        return song;
    }

    public String getTitle() {
        // Title, subtitle, summary and click URL give an empty string when the key is missing,
        // while the image URL gives null.
        return _json.optString("title");
    }

    public String getSubtitle() {
        return _json.optString("subtitle");
    }

    public String getSummary() {
        return _json.optString("summary");
    }

    public String getImageUrl() {
        return _json.optString("imageUrl", null);
    }

    public String getClickURL() {
        return _json.optString("clickURL");
    }

    public double getImageRatio(double defaultRatio) {
        // The caller's default is returned when "imageRatio" is missing or not a number.
        return _json.optDouble("imageRatio", defaultRatio);
    }

    /** The post's date, or null when it has none. */
    public Calendar getCalendar() {
        try {
            // getString throws when "date" is missing, and the parser can fail on a malformed
            // date; both land in the catch and give null.
            return DateHelper.iso8601.getCalendar(_json.getString("date"));
        } catch (Exception e) {
            return null;
        }
    }
}
