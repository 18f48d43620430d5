/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/** A banner size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Height = 15% of the width, kept within 50..90 dp, and at most 15% of the screen's current
     * height (but never under 50 dp). For example, 411 dp wide gives 62 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeightDp = (int) (dm.heightPixels / dm.density);
        int height = Math.min(Math.max(Math.round(width * 0.15f), 50), 90);
        height = Math.max(50, Math.min(height, screenHeightDp * 15 / 100));
        return new AdSize(width, height);
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
