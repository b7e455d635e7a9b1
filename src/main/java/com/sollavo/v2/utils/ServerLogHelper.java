/*
 * Builds one JSON log entry per event and hands it to a ModelRequest for the events/log endpoint.
 * Each entry is tagged with a kind and with the station that is current when the entry is made.
 * Play actions also say whether a media button press came before them: setManulClick raises a
 * flag, and the next sendPlaybleLog reads and clears it, so one flag marks at most one play log.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's log to the station server: what the listener did and what the player did.
 */
public class ServerLogHelper {

    public enum PlayAction { ACTION_PLAY, ACTION_PAUSE, ACTION_RESUME, ACTION_STOP }

    private static ServerLogHelper instance;

    /**
     * Guarded by this object's lock, and read and reset together in sendPlaybleLog.
     */
    private boolean manualClick;

    private ServerLogHelper() {
    }

    public static synchronized ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    /** Marks the next play log as the listener's own press of a media button. */
    public synchronized void setManulClick(boolean manualClick) {
        this.manualClick = manualClick;
    }

    public void sendPlaybleLog(PlayAction action, String streamUrl, String showName, boolean isLive) {
        boolean manual;
        // Reading and clearing the flag in one locked step means a concurrent setManulClick is
        // neither lost nor counted for two play logs.
        synchronized (this) {
            manual = manualClick;
            manualClick = false;
        }
        send(entry("play_action").put("action", action.name()).put("streamUrl", streamUrl)
                .put("showName", showName).put("isLive", isLive).put("manual", manual));
    }

    public void sendExoplayerErrorLog(PlayerWrapper.State state, Exception error) {
        send(entry("player_error").put("state", String.valueOf(state)).put("error", String.valueOf(error)));
    }

    public void sendExoplayerStateChangedLog(String state) {
        send(entry("player_state").put("state", state));
    }

    public void sendExoplayerLog(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferAfterRebufferMs) {
        send(entry("player_buffers").put("minBufferMs", minBufferMs).put("maxBufferMs", maxBufferMs)
                .put("bufferForPlaybackMs", bufferForPlaybackMs).put("bufferAfterRebufferMs", bufferAfterRebufferMs));
    }

    private static Entry entry(String kind) {
        // The station id is read here, when the entry is built, so a log made after a station
        // switch names the new station.
        return new Entry().put("kind", kind).put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
    }

    private static void send(Entry entry) {
        new ModelRequest("events/log") {
            @Override
            protected JSONObject getBody() {
                // The body is the entry's own JSONObject, which the put chain has fully built
                // before send is called.
                return entry.json;
            }
        }.send();
    }

    /** A log entry; its values are never of a kind JSON refuses. */
    private static class Entry {
        final JSONObject json = new JSONObject();

        Entry put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // JSONObject.put throws only for a null key or a non-finite number, and rethrowing
                // unchecked lets the put calls chain without try blocks at each call site.
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
