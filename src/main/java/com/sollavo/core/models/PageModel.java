/*
 * Parses one page entry of a station's JSON into a typed page: a Type matched from its key
 * ignoring case, a title, a source, side-page and floating-ad flags, and an optional params
 * object. Type maps each page kind to the activity that shows it on its own, with every other kind
 * going to the tabbed screen. The fields are filled in setJSONObject, which runs the base model's
 * handling first. The identifier is the whole JSON text, so two pages with identical JSON get the
 * same identifier.
 */
package com.sollavo.core.models;

import android.app.Activity;
import android.content.Context;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.CarModeActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.FavoritesActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.activities.RemindersActivity;
import com.sollavo.v2.activities.ReportProblemActivity;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a station: a tab, or a side page opened from the drawer.
 */
public class PageModel extends Model {

    /**
     * JSON keys of a page entry; KEY_TYPE's value must match one Type key for fromKey to find it.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIDE_PAGE = "isSidePage";
    private static final String KEY_FLOATING_AD = "isFloatingAd";
    private static final String KEY_PARAMS = "params";

    /**
     * Each constant carries the lower-case key the server sends; fromKey compares against that
     * key, not against the constant's name.
     */
    public enum Type {
        HOME("home"), ACTIVITY("activity"), PLAYLIST("playlist"), VIDEOS("videos"),
        SCHEDULE("schedule"), FAVORITES("favorites"), PODCAST("podcast"), SETTINGS("settings"),
        REMINDERS("reminders"), CONTACT("contact"), WEB("web"), SUBSCRIPTION("subscription"),
        CAR("car"), RECORD("record"), FULLPLAYERHOME("fullplayerhome");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** The screen that shows a page of this type on its own. */
        public Class<? extends Activity> getActivityClass() {
            // HOME, ACTIVITY, PLAYLIST and SCHEDULE have no case here, so they fall to the default
            // and open the tabbed screen.
            switch (this) {
                case PODCAST:
                    return PodcastsActivity.class;
                case VIDEOS:
                    return VideosActivity.class;
                case WEB:
                    return WebActivity.class;
                case CAR:
                    return CarModeActivity.class;
                case RECORD:
                    return RecordVoiceActivity.class;
                case SUBSCRIPTION:
                    return SubscriptionActivity.class;
                case SETTINGS:
                    return AlarmActivity.class;
                case CONTACT:
                    return ReportProblemActivity.class;
                case FULLPLAYERHOME:
                    return ExpandedPlayerActivity.class;
                case FAVORITES:
                    return FavoritesActivity.class;
                case REMINDERS:
                    return RemindersActivity.class;
                default:
                    return TabsBaseActivity.class;
            }
        }

        /** The type whose key equals the given one ignoring case, or null. */
        public static Type fromKey(String key) {
            // The match ignores case, so "Podcast" gives PODCAST; an unknown key such as "news"
            // gives null, and so does a missing type, because optString then yields an empty
            // string that matches no key.
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Fields set only in setJSONObject; type stays null for an unknown key, and params stays null
     * when the entry has no "params" object.
     */
    private Type type;
    private String title;
    private String source;
    private boolean sidePage;
    private boolean floatingAd;
    private JSONObject params;

    public PageModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        // The base class handles the JSON before these fields are read from it.
        super.setJSONObject(json);
        type = Type.fromKey(json.optString(KEY_TYPE));
        title = json.optString(KEY_TITLE);
        source = json.optString(KEY_SOURCE);
        sidePage = json.optBoolean(KEY_SIDE_PAGE, false);
        floatingAd = json.optBoolean(KEY_FLOATING_AD, false);
        // optJSONObject gives null when "params" is missing or is not an object, and getParam
        // handles that null.
        params = json.optJSONObject(KEY_PARAMS);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The title in the app's language. */
    public String getTitle(Context context) {
        // The lookup goes through LocaleUtils with the stored title as its argument; the context
        // is not consulted.
        return LocaleUtils.getInstance().getString(title);
    }

    public String getSource() {
        return source;
    }

    public boolean isItSidePage() {
        return sidePage;
    }

    public boolean isFloatingAd() {
        return floatingAd;
    }

    /** A page parameter as the JSON holds it (String, Boolean, Integer ...), or null. */
    public Object getParam(String key) {
        // Values come back as parsed, without conversion: with params {"autoplay":true},
        // getParam("autoplay") gives Boolean.TRUE and getParam("x") gives null.
        return params != null ? params.opt(key) : null;
    }
}
