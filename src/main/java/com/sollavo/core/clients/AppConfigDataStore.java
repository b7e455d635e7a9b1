package com.sollavo.core.clients;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app-level settings from the server's app configuration: the app's stations, and those that
 * the full radio app registers from its features.
 */
public class AppConfigDataStore {

    private static final String KEY_FULL_RADIO_APP = "isFullRadioApp";
    private static final String KEY_APPLET_ID = "appletId";
    private static final String KEY_STATIONS = "stations";
    private static final String KEY_TRITON_URL = "tritonUrl";
    private static final String KEY_TWITTER_CREDENTIALS_URL = "twitterCredentialsUrl";

    private static AppConfigDataStore instance;

    private JSONObject config = new JSONObject();
    private String stationLogoUrl;
    private final List<StationInfo> stations = new ArrayList<>();
    private final Map<String, StationInfo> registeredStations = new LinkedHashMap<>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public synchronized void setConfig(JSONObject config) {
        this.config = config;
        stations.clear();
        JSONArray array = config.optJSONArray(KEY_STATIONS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject station = array.optJSONObject(i);
            stations.add(new StationInfo(station.optString("id"), station.optString("name"), station.optString("logoUrl")));
        }
    }

    /** True once the server's configuration has arrived. */
    public synchronized boolean isLoaded() {
        return config.length() > 0;
    }

    public synchronized boolean isFullSollavoRadioApp() {
        return config.optBoolean(KEY_FULL_RADIO_APP, false);
    }

    public synchronized String getAppletID() {
        return config.optString(KEY_APPLET_ID);
    }

    /** The Galatz app, told by its applet id, lays out its tiles in its own way. */
    public synchronized boolean isGalatzApp() {
        return "GALATZ".equals(getAppletID());
    }

    /** Triton's livestream lookup: the configuration's address, else the app's default. */
    public synchronized String getTritonUrl() {
        return config.optString(KEY_TRITON_URL, SollavoApplication.getAppContext().getString(R.string.triton_url));
    }

    /** Twitter's credentials check: the configuration's address, else the app's default. */
    public synchronized String getTwitterCredentialsUrl() {
        return config.optString(KEY_TWITTER_CREDENTIALS_URL, SollavoApplication.getAppContext().getString(R.string.twitter_credentials_url));
    }

    public synchronized void setNewStation(String stationKey, String stationName, String logoUrl) {
        registeredStations.put(stationKey, new StationInfo(stationKey, stationName, logoUrl));
    }

    /** The app's stations; in the full radio app, the stations its features registered. */
    public synchronized List<StationInfo> getStations() {
        return new ArrayList<>(isFullSollavoRadioApp() ? registeredStations.values() : stations);
    }

    /** The logo of the station the app plays, as chosen last, else the current station's. */
    public String getStationLogoUrl() {
        synchronized (this) {
            if (stationLogoUrl != null) {
                return stationLogoUrl;
            }
        }
        StationInfo station = SollavoDataStore.getInstance().getCurrentStationInfo();
        return station != null ? station.getLogoResourceId() : null;
    }

    public synchronized void setStationLogoUrl(String stationLogoUrl) {
        this.stationLogoUrl = stationLogoUrl;
    }
}
