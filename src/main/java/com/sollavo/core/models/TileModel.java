package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tile of a home feed.
 */
public class TileModel extends Model {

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

    /** Where a web tile opens: the browser, or the app's own web page. */
    public enum ViewType { EXTERNAL, INTERNAL }

    private Type type;
    private ShowModel show;

    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        type = Type.fromKey(json.optString("type"));
        JSONObject showJson = json.optJSONObject("show");
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public Type getType() {
        return type;
    }

    public ViewType getViewType() {
        return "INTERNAL".equalsIgnoreCase(_json.optString("viewType")) ? ViewType.INTERNAL : ViewType.EXTERNAL;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(_json.optString("pageType"));
    }

    public ShowModel getShow() {
        return show;
    }

    public String getTitle() {
        return _json.optString("title");
    }

    /** The title the tile shows, in the app's language. */
    public String getTileTitle(Context context) {
        return LocaleUtils.getInstance().getString(_json.optString("tileTitle"));
    }

    public String getTileName() {
        return _json.optString("tileName");
    }

    public String getSubtitle() {
        return _json.optString("subtitle");
    }

    public String getTileSubtitle() {
        return _json.optString("tileSubtitle");
    }

    public String getSummary() {
        return _json.optString("summary");
    }

    public String getImageUrl() {
        return _json.optString("imageUrl");
    }

    public String getCoverUrl() {
        return _json.optString("coverUrl");
    }

    /** The tile's click URL, or null when it has none. */
    public String getClickUrl() {
        return _json.optString("clickUrl", null);
    }

    public String getSourceUrl() {
        return _json.optString("sourceUrl");
    }

    public String getSource() {
        return _json.optString("source");
    }

    public String getPackageName() {
        return _json.optString("packageName");
    }

    /** ISO-8601 time of the tile's content, or empty. */
    public String getTime() {
        return _json.optString("time");
    }

    public boolean isEndless() {
        return _json.optBoolean("isEndless", false);
    }

    /** 0 means the tile shows no image. */
    public double getThumbnailWidth() {
        return _json.optDouble("thumbnailWidth", 0);
    }

    public double getThumbnailHeight() {
        return _json.optDouble("thumbnailHeight", 0);
    }
}
