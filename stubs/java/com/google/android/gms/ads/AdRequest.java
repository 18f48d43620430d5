/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/** One request; its custom targeting is logged with the load (the inventory does not target). */
public final class AdRequest {
    final Bundle customTargeting;

    private AdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new Bundle(customTargeting));
        }
    }
}
