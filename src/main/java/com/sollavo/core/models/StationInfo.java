package com.sollavo.core.models;

/**
 * A station of the app's station list: its id, name and logo URL.
 */
public class StationInfo {

    private final String id;
    private final String name;
    private final String logoUrl;

    public StationInfo(String id, String name, String logoUrl) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The drawable of the station's logo bundled with the app, 0 for none: the app's stations come
     * from the server's configuration with their logos' URLs, so none has a bundled logo.
     */
    public int getStationLogoResourceId() {
        return 0;
    }

    /** The logo's URL; empty when the station has none. */
    public String getLogoResourceId() {
        return logoUrl;
    }
}
