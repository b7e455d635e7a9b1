package com.sollavo.core.clients;

import com.sollavo.core.models.StationInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app-level settings from the server's app configuration, and the stations that the full
 * radio app registers from its features.
 */
public class AppConfigDataStore {

    private static final String KEY_FULL_RADIO_APP = "isFullRadioApp";

    private static AppConfigDataStore instance;

    private JSONObject config = new JSONObject();
    private final Map<String, StationInfo> registeredStations = new LinkedHashMap<>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public synchronized void setConfig(JSONObject config) {
        this.config = config;
    }

    public synchronized boolean isFullSollavoRadioApp() {
        return config.optBoolean(KEY_FULL_RADIO_APP, false);
    }

    public synchronized void setNewStation(String stationKey, String stationName, String logoUrl) {
        registeredStations.put(stationKey, new StationInfo(stationKey, stationName, logoUrl));
    }

    public synchronized List<StationInfo> getRegisteredStations() {
        return new ArrayList<>(registeredStations.values());
    }
}
