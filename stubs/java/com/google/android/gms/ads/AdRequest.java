/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads): the
 * targeting of an ad load, which the app leaves empty.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The ad unit id is missing or malformed. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
