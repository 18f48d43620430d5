/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

/** Events of one loader or banner; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
