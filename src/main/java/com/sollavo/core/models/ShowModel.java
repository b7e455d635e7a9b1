/*
 * Reads a show's fields from the stored JSON on each call, with text fields going through one
 * helper that turns JSON null or a missing key into Java null. A show can be built from JSON, from
 * a tile's name, image and start time, or from a Parcel through CREATOR. getTense parses the start
 * and end times and passes them to DateHelper, with any unparsable time passed as null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A show: the live show on air, an episode to listen again, or the show of a podcast post.
 */
public class ShowModel extends Model {

    private static final String KEY_NAME = "name";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMAGE = "imageUrl";
    private static final String KEY_STREAM = "streamUrl";
    private static final String KEY_PREROLL = "prerollUrl";
    private static final String KEY_LAW_STREAM = "lawStreamUrl";
    private static final String KEY_DOWNLOAD = "downloadUrl";
    private static final String KEY_LIVE = "isLive";
    private static final String KEY_ENDLESS = "isEndless";
    private static final String KEY_PREMIUM = "isPremium";
    private static final String KEY_START = "startTime";
    private static final String KEY_END = "endTime";
    private static final String KEY_PARENT_TAG = "parentTag";
    private static final String KEY_GET_IN_TOUCH = "getInTouch";

    /**
     * Lets the show travel in a Bundle or Intent; each parcel read goes to the Parcel constructor.
     */
    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    public ShowModel(JSONObject json) throws JSONException {
        super(json);
    }

    /** A show known only by a tile: its name, image and start time. */
    public ShowModel(String name, String imageUrl, String startTime) throws JSONException {
        // Builds JSON with just name, imageUrl and startTime, so every other getter reads a
        // missing key and gives null or false.
        this(new JSONObject().put(KEY_NAME, name).put(KEY_IMAGE, imageUrl).put(KEY_START, startTime));
    }

    protected ShowModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    /**
     * Checking isNull first also turns an explicit JSON null into Java null; a number such as 5
     * comes back as the text "5".
     */
    private String text(String key) {
        return _json.isNull(key) ? null : _json.optString(key, null);
    }

    public String getName() {
        return text(KEY_NAME);
    }

    public String getSummary() {
        return text(KEY_SUMMARY);
    }

    public String getDescription() {
        return text(KEY_DESCRIPTION);
    }

    public String getImageUrl() {
        return text(KEY_IMAGE);
    }

    public String getStreamUrl() {
        return text(KEY_STREAM);
    }

    public String getPrerollUrl() {
        return text(KEY_PREROLL);
    }

    public String getLawStreamUrl() {
        return text(KEY_LAW_STREAM);
    }

    public String getDownloadURL() {
        return text(KEY_DOWNLOAD);
    }

    public String getParentTag() {
        return text(KEY_PARENT_TAG);
    }

    /** ISO-8601, or null when the show has no start time. */
    public String getStartTime() {
        return text(KEY_START);
    }

    /**
     * Missing or non-boolean flags read as false here and in isEndless and isPremium.
     */
    public boolean isLive() {
        return _json.optBoolean(KEY_LIVE, false);
    }

    public boolean isEndless() {
        return _json.optBoolean(KEY_ENDLESS, false);
    }

    public boolean isPremium() {
        return _json.optBoolean(KEY_PREMIUM, false);
    }

    /** The contact data of the show, or null when it can't be contacted. */
    public Object getGetInTouch() {
        // The value is a JSONObject, or null when the key is missing or its value is not an
        // object.
        return _json.optJSONObject(KEY_GET_IN_TOUCH);
    }

    public DateHelper.Tense getTense() {
        // A missing or unparsable start or end time reaches getTense as null.
        return DateHelper.getTense(calendar(getStartTime()), calendar(text(KEY_END)));
    }

    private static Calendar calendar(String iso) {
        // Any parse failure gives null, so getTense never throws on a bad date.
        try {
            return iso != null ? DateHelper.iso8601.getCalendar(iso) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
