/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

/**
 * Holds a native ad's views. setNativeAd shows the ad's media in the registered MediaView, fills
 * the ad-choices badge and records the impression; a tap (performClick) on a registered asset
 * view is a click.
 */
public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View imageView;
    private MediaView mediaView;
    private View priceView;
    private View starRatingView;
    private View storeView;
    private View advertiserView;
    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;

    /**
     * Set on each registered asset view. performClick always sends a "clicked" accessibility
     * event, so this sees every click and leaves the app's own click listeners in place.
     */
    private final View.AccessibilityDelegate clickWatcher = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            super.sendAccessibilityEvent(host, eventType);
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && nativeAd != null && isAsset(host)) {
                nativeAd.recordClick();
            }
        }
    };

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad == null) {
            return;
        }
        if (mediaView != null) {
            mediaView.setMediaContent(ad.getMediaContent());
        }
        if (adChoicesView != null) {
            adChoicesView.showBadge();
        }
        ad.recordImpression();
    }

    private <T extends View> T watch(T view) {
        if (view != null) {
            view.setAccessibilityDelegate(clickWatcher);
            view.setClickable(true);
        }
        return view;
    }

    private boolean isAsset(View v) {
        return v == headlineView || v == bodyView || v == callToActionView || v == iconView
                || v == imageView || v == mediaView || v == priceView || v == starRatingView
                || v == storeView || v == advertiserView;
    }

    public void setHeadlineView(View view) {
        headlineView = watch(view);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = watch(view);
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View view) {
        callToActionView = watch(view);
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setIconView(View view) {
        iconView = watch(view);
    }

    public View getIconView() {
        return iconView;
    }

    public void setImageView(View view) {
        imageView = watch(view);
    }

    public View getImageView() {
        return imageView;
    }

    public void setMediaView(MediaView view) {
        mediaView = watch(view);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setPriceView(View view) {
        priceView = watch(view);
    }

    public View getPriceView() {
        return priceView;
    }

    public void setStarRatingView(View view) {
        starRatingView = watch(view);
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStoreView(View view) {
        storeView = watch(view);
    }

    public View getStoreView() {
        return storeView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = watch(view);
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdChoicesView(AdChoicesView view) {
        adChoicesView = view;
    }
}
