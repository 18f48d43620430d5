/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** An ad's main media: its image (null when the ad gives none), aspect ratio and video. */
public final class MediaContent {
    private final boolean hasVideo;
    private final float aspectRatio;
    private final Drawable mainImage;
    private final VideoController videoController;

    MediaContent(boolean hasVideo, float aspectRatio, Drawable mainImage, VideoController videoController) {
        this.hasVideo = hasVideo;
        this.aspectRatio = aspectRatio;
        this.mainImage = mainImage;
        this.videoController = videoController;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }

    /** Width over height. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public Drawable getMainImage() {
        return mainImage;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
