/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Loads native ads of one unit; each answer arrives later on the main thread. */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        Builder b = builder;
        AdInventory.request(b.context, b.adUnitId, request,
                ad -> {
                    if (b.onNativeAdLoaded != null) {
                        b.onNativeAdLoaded.onNativeAdLoaded(new NativeAd(ad, b.adListener, b.nativeAdOptions));
                    }
                },
                error -> {
                    if (b.adListener != null) {
                        b.adListener.onAdFailedToLoad(error);
                    }
                });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAdLoaded;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onNativeAdLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
