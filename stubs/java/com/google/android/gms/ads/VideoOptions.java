/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

/** How a video ad starts: muted or not. Click-to-expand is kept but nothing here expands. */
public final class VideoOptions {
    final boolean startMuted;
    final boolean clickToExpandRequested;

    private VideoOptions(Builder b) {
        startMuted = b.startMuted;
        clickToExpandRequested = b.clickToExpandRequested;
    }

    public static final class Builder {
        private boolean startMuted;
        private boolean clickToExpandRequested;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public Builder setClickToExpandRequested(boolean clickToExpandRequested) {
            this.clickToExpandRequested = clickToExpandRequested;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
