/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The ad-choices badge slot; the NativeAdView it is registered with fills it when it shows an ad. */
public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the badge, a small "i", once. */
    void showBadge() {
        if (getChildCount() > 0) {
            return;
        }
        TextView badge = new TextView(getContext());
        badge.setText("i");
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.DKGRAY);
        badge.setBackgroundColor(0xCCFFFFFF);
        addView(badge, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
