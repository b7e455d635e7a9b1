/*
 * Reads a home feed section's title, its tile types, its collection names, a scroll flag and an
 * items-per-row count from JSON, once in the constructor. The lists are filled there and returned
 * as they are.
 */
package com.sollavo.core.models.section;

import com.sollavo.core.models.TileModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a sectioned home feed: the tiles of the types and collections it supports.
 */
public class SectionModel {

    private final String title;
    private final List<TileModel.Type> supportedTypes = new ArrayList<>();
    private final List<String> supportedCollections = new ArrayList<>();
    private final boolean scroll;
    private final int itemsPerRaw;

    public SectionModel(JSONObject json) {
        title = json.optString("title");
        JSONArray types = json.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            // Unknown type names become ARTICLE through fromKey, so ["video","foo"] yields [VIDEO,
            // ARTICLE].
            supportedTypes.add(TileModel.Type.fromKey(types.optString(i)));
        }
        JSONArray collections = json.optJSONArray("collections");
        for (int i = 0; collections != null && i < collections.length(); i++) {
            // optString turns a non-string element into its text, and a JSON null into "null".
            supportedCollections.add(collections.optString(i));
        }
        scroll = json.optBoolean("scroll", false);
        // Read from "itemsPerRow"; it defaults to 1 when missing or not a number.
        itemsPerRaw = json.optInt("itemsPerRow", 1);
    }

    public String getTitle() {
        return title;
    }

    public List<TileModel.Type> getSupportedTypes() {
        return supportedTypes;
    }

    public List<String> getSupportedCollections() {
        return supportedCollections;
    }

    public boolean getScroll() {
        return scroll;
    }

    public int getItemsPerRaw() {
        return itemsPerRaw;
    }
}
