/*
 * Stand-in for com.facebook.ads.AdError of Facebook Audience Network (audience-network-sdk): why a
 * load failed.
 */
package com.facebook.ads;

public class AdError {

    /** No ad to show (the stand-in's answer to an empty placement id). */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
