/*
 * Liked shows are stored as each show's toString text in a string-array preference of the
 * favorites preferences, and are read back by parsing each entry as JSON into a ShowModel. Both
 * reading and editing run under the instance lock, so a read never sees a half-written list from
 * setLiked.
 */
package com.sollavo.core.clients;

import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shows the user liked, in the order they were liked.
 */
public class FavoritesManager {

    private static final String KEY_LIKED_SHOWS = "liked_shows";

    private static FavoritesManager instance;

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferencesHelper.getPreferences("favorites");
    }

    public synchronized ArrayList<ShowModel> getLikedShows() {
        ArrayList<ShowModel> shows = new ArrayList<>();
        // A missing preference yields null, handled by the loop condition as an empty list.
        ArrayList<String> stored = PreferencesHelper.getStringArrayPref(preferences(), KEY_LIKED_SHOWS);
        for (int i = 0; stored != null && i < stored.size(); i++) {
            try {
                shows.add(new ShowModel(new JSONObject(stored.get(i))));
            } catch (JSONException e) {
                // a show that no longer parses is left out
            }
        }
        return shows;
    }

    /** Likes or unlikes the show. */
    public synchronized void setLiked(ShowModel show, boolean liked) {
        ArrayList<String> stored = PreferencesHelper.getStringArrayPref(preferences(), KEY_LIKED_SHOWS);
        if (stored == null) {
            stored = new ArrayList<>();
        }
        // Removing before adding keeps each show once and moves a re-liked show to the end;
        // unliking a show not stored changes nothing. Matching is by exact text, so a show whose
        // text differs from the stored one is not found.
        stored.remove(show.toString());
        if (liked) {
            stored.add(show.toString());
        }
        PreferencesHelper.setStringArrayPref(preferences(), KEY_LIKED_SHOWS, stored);
    }
}
