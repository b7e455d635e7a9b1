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

    /** The logo's URL; empty when the station has none. */
    public String getLogoResourceId() {
        return logoUrl;
    }
}
