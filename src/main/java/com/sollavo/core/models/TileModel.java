package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tile of a home feed.
 */
public class TileModel extends Model {

    private static final String KEY_TYPE = "type";
    private static final String KEY_SOURCE = "source";

    public enum Type {
        PODCAST, STREAM, LISTEN_AGAIN, PRIVATE_COLLECTION, PAGE_LINK, LAUNCH_APP, WEB, VIDEO,
        FACEBOOK, TWITTER, INSTAGRAM, TWITTER_NEWS, ARTICLE;

        /** The type named by the key ignoring case; an unknown key is an article. */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return ARTICLE;
        }
    }

    private Type type;
    private String source;

    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        type = Type.fromKey(json.optString(KEY_TYPE));
        source = json.optString(KEY_SOURCE);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}
