/*
 * Parses the "posts" array of a podcast or video list into PostModels whenever the JSON is set.
 * Type pairs each list kind with its key and its notification prefix.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The posts of a podcast or video list.
 */
public class PostsModel extends Model {

    public enum Type {
        /**
         * Each type holds a lower-case key and a notification key prefix.
         */
        PODCASTS("podcasts", "PODCAST_POSTS_NOTIFICATION"), VIDEOS("videos", "VIDEO_POSTS_NOTIFICATION");

        private final String key;
        private final String notification;

        Type(String key, String notification) {
            this.key = key;
            this.notification = notification;
        }

        public String getKey() {
            return key;
        }

        /** The prefix of the notification key under which posts of this type are announced. */
        public String getNotification() {
            return notification;
        }
    }

    /**
     * Rebuilt on every setJSONObject call, so setting new JSON replaces the posts rather than
     * adding to them.
     */
    private ArrayList<PostModel> posts;

    public PostsModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        posts = new ArrayList<>();
        JSONArray array = json.optJSONArray("posts");
        // A missing "posts" array gives an empty list; an element that is not a JSON object makes
        // getJSONObject throw JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            posts.add(new PostModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }
}
