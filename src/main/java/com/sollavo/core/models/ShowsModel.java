/*
 * Parses the "shows" array into ShowModels whenever the JSON is set; getAllShows returns that live
 * list.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shows of a source, such as a station's episodes to listen again.
 */
public class ShowsModel extends Model {

    private List<ShowModel> shows;

    public ShowsModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A fresh list on each call replaces the previous shows; a missing array leaves it empty.
        shows = new ArrayList<>();
        JSONArray array = json.optJSONArray("shows");
        for (int i = 0; array != null && i < array.length(); i++) {
            shows.add(new ShowModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public List<ShowModel> getAllShows() {
        return shows;
    }
}
