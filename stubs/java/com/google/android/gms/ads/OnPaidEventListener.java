/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

/** Told the value an ad earned, once per impression. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
