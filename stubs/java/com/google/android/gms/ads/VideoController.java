/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

/**
 * Play, pause and mute state of one ad's video. The first play() reports onVideoStart, and
 * every play() from a paused state reports onVideoPlay. Without video content it stays idle.
 */
public final class VideoController {
    private final boolean hasVideo;
    private boolean muted;
    private boolean playing;
    private boolean started;
    private VideoLifecycleCallbacks callbacks;

    VideoController(boolean hasVideo, boolean muted) {
        this.hasVideo = hasVideo;
        this.muted = muted;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void play() {
        if (!hasVideo || playing) {
            return;
        }
        playing = true;
        VideoLifecycleCallbacks cb = callbacks;
        if (!started) {
            started = true;
            if (cb != null) {
                cb.onVideoStart();
            }
        }
        if (cb != null) {
            cb.onVideoPlay();
        }
    }

    public void pause() {
        playing = false;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    /** Video events; each does nothing unless overridden. */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }
    }
}
