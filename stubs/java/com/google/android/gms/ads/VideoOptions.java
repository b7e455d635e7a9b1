/*
 * Stand-in for com.google.android.gms.ads.VideoOptions of Google Mobile Ads (play-services-ads):
 * how video ads play. The stand-in's ads have no video, so nothing reads them.
 */
package com.google.android.gms.ads;

public final class VideoOptions {

    private final boolean startMuted;

    private VideoOptions(Builder builder) {
        startMuted = builder.startMuted;
    }

    public static final class Builder {

        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
