/*
 * Creates a YouTube player fragment that carries its URL in its arguments. init starts the player
 * library's initialization with a fixed key string and reports the outcome to the given listener.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;

/**
 * The YouTube player of the full player, for one video URL.
 */
public class PlayerYouTubeFrag extends YouTubePlayerSupportFragmentX {

    private static final String URL_KEY = "url";
    private static final String DEVELOPER_KEY = "station-app";

    public static PlayerYouTubeFrag newInstance(String url) {
        PlayerYouTubeFrag fragment = new PlayerYouTubeFrag();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    public void init(YouTubePlayer.OnInitializedListener listener) {
        initialize(DEVELOPER_KEY, listener);
    }
}
