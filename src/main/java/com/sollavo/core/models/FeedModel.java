/*
 * Turns one home-feed JSON object into a hero kind, a list of tiles and optional sections and
 * rotating heroes. The Model constructor calls setJSONObject, which stores the JSON first and then
 * reads these fields from it, so the getters serve parsed values while the raw JSON stays
 * available for the hero image and ratio.
 */
package com.sollavo.core.models;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.models.section.SectionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home feed of one page source: its hero, its tiles and, for a sectioned home, its sections
 * and rotating heroes.
 */
public class FeedModel extends Model {

    public enum HeroType { SHOW, IMAGE, SONG }

    private HeroType heroType;
    private ArrayList<TileModel> tiles;
    private ArrayList<SectionModel> sections;
    private ArrayList<HeroItem> heroes;

    public FeedModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Reset first so that a new JSON without a known heroType leaves no stale kind; the match
        // ignores case, so "song" gives SONG.
        heroType = null;
        for (HeroType type : HeroType.values()) {
            if (type.name().equalsIgnoreCase(json.optString("heroType"))) {
                heroType = type;
            }
        }
        // Tiles are always a list, empty when absent, while sections and heroes stay null when
        // absent, which is how a flat feed is told apart.
        tiles = new ArrayList<>();
        JSONArray array = json.optJSONArray("tiles");
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, failing the whole parse.
            tiles.add(new TileModel(array.getJSONObject(i)));
        }
        array = json.optJSONArray("sections");
        sections = array != null ? new ArrayList<>() : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            sections.add(new SectionModel(array.getJSONObject(i)));
        }
        array = json.optJSONArray("heroes");
        heroes = array != null ? new ArrayList<>() : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            heroes.add(new HeroItem(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        // The whole JSON text is the identifier, so two feeds are equal only when their JSON
        // matches exactly.
        return _json.toString();
    }

    /** The hero's kind, or null when the feed has no hero. */
    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return _json.optString("heroImage");
    }

    public float getHeroRatio() {
        // 0 when the ratio is missing or not a number.
        return (float) _json.optDouble("heroRatio", 0);
    }

    public ArrayList<TileModel> getTiles() {
        return tiles;
    }

    /** Null for a flat feed. */
    public ArrayList<SectionModel> getSections() {
        return sections;
    }

    /** Null when the feed has no rotating heroes. */
    public ArrayList<HeroItem> getHeroes() {
        return heroes;
    }
}
