package com.sollavo.core.clients;

/**
 * The app-wide cache of the station server's models.
 */
public class SollavoDataStore {

    private static SollavoDataStore instance;

    private String currentStationId;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public synchronized String getCurrentStationId() {
        return currentStationId;
    }

    public synchronized void setCurrentStation(String stationId) {
        currentStationId = stationId;
    }
}
