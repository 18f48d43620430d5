/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.List;

/**
 * One served native ad: its assets as the inventory gives them (null when absent). Its events go
 * to the AdListener of the loader that loaded it: one impression (then the paid event) once a
 * NativeAdView shows it, and a click per tap on a registered asset view, until destroy().
 */
public final class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final String store;
    private final String price;
    private final Double starRating;
    private final Image icon;
    private final List<Image> images;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private final AdValue value;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /** Made by the loader from the ad the inventory served. */
    public NativeAd(AdInventory.Ad ad, AdListener adListener, NativeAdOptions options) {
        headline = ad.text("headline");
        body = ad.text("body");
        callToAction = ad.text("cta");
        advertiser = ad.text("advertiser");
        store = ad.text("store");
        price = ad.text("price");
        starRating = ad.rating();
        Drawable iconDrawable = ad.icon();
        icon = iconDrawable == null ? null : new Image(iconDrawable);
        Drawable image = ad.image();
        images = image == null ? Collections.emptyList() : Collections.singletonList(new Image(image));
        mediaContent = ad.media(image, options == null ? null : options.videoOptions);
        responseInfo = ad.responseInfo();
        value = ad.value();
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getStore() {
        return store;
    }

    public String getPrice() {
        return price;
    }

    public Double getStarRating() {
        return starRating;
    }

    public Image getIcon() {
        return icon;
    }

    /** Empty, never null, when the ad has no image. */
    public List<Image> getImages() {
        return images;
    }

    /** Null when the ad has neither an image nor a video. */
    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Ends the ad: no more events. */
    public void destroy() {
        destroyed = true;
        adListener = null;
        onPaidEventListener = null;
    }

    /** The first showing reports the impression, then the paid event, on a later main-loop pass. */
    void recordImpression() {
        if (impressionRecorded || destroyed) {
            return;
        }
        impressionRecorded = true;
        AdInventory.reportImpression(() -> destroyed, () -> adListener, value, () -> onPaidEventListener);
    }

    void recordClick() {
        if (!destroyed) {
            AdInventory.reportClick(adListener);
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** An image asset. */
    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
