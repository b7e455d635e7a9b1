/*
 * Stand-in for the AudioMonster audio analytics SDK, which no registry serves: it is set up with
 * the client's key and keeps the latest value the app reports for each field; nothing is sent.
 */
package com.audiomonster;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AudioMonster {

    public enum AudioTrackField {
        PARENT_ID("ParentId"), URL("Url");

        public final String key;

        AudioTrackField(String key) {
            this.key = key;
        }
    }

    private static AudioMonster instance;

    private final String sdkKey;
    private final Map<String, String> data = new LinkedHashMap<>();
    private Object player;

    private AudioMonster(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /** Null until init. */
    public static AudioMonster getInstance() {
        return instance;
    }

    public static void init(Context context, String key) {
        instance = new AudioMonster(key);
    }

    public synchronized void addData(String key, String value) {
        data.put(key, value);
    }

    /** The player whose playback the reported data belongs to. */
    public synchronized void initPlayer(Object player) {
        this.player = player;
    }
}
