package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Named preference files of the app, and string lists stored in them as JSON arrays.
 */
public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The stored list, or null when none is stored. */
    public static ArrayList<String> getStringArrayPref(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return list;
    }

    public static void setStringArrayPref(SharedPreferences preferences, String key, ArrayList<String> values) {
        preferences.edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
