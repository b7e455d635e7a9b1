package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a station is playing: the song on air first, then the ones after it.
 */
public class PlayingSongsModel extends Model {

    private List<SongModel> songs;

    public PlayingSongsModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        songs = new ArrayList<>();
        JSONArray array = json.optJSONArray("songs");
        for (int i = 0; array != null && i < array.length(); i++) {
            songs.add(new SongModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public boolean getIsLive() {
        return _json.optBoolean("isLive", false);
    }

    /** The song on air, or null. */
    public SongModel getCurrentSong() {
        return songs.isEmpty() ? null : songs.get(0);
    }
}
