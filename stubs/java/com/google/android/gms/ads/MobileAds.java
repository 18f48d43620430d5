/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Start-up: reads the inventory once and then reports completion on the main thread. */
public final class MobileAds {
    private MobileAds() {
    }

    /** May be called from any thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(AdInventory.TAG, "initialize: inventory holds " + AdInventory.read().size() + " keys");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** Handed to the completion listener; the stand-in has no adapters to report. */
    public static final class InitializationStatus {
        private InitializationStatus() {
        }
    }
}
