/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A normal banner: at least its AdSize tall, it shows the served ad's headline on the ad's image
 * colour. A fill reports onAdLoaded, then the impression and the paid event; a tap is a click.
 * Once it has shown an ad it reloads itself every REFRESH_MS while not paused; a failed reload
 * keeps the ad on screen.
 */
public class AdView extends FrameLayout {
    static final long REFRESH_MS = 60_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = () -> loadAd(this.request);
    private final TextView headlineView;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;
    private boolean paused;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
        headlineView = new TextView(context);
        headlineView.setGravity(Gravity.CENTER);
        addView(headlineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        AdInventory.request(getContext(), adUnitId, request, this::show, error -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
            scheduleRefresh();
        });
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (!destroyed && !paused && responseInfo != null) {
            handler.postDelayed(refresh, REFRESH_MS);
        }
    }

    private void show(AdInventory.Ad ad) {
        if (destroyed) {
            return;
        }
        responseInfo = ad.responseInfo();
        Integer color = ad.color("image");
        int background = color != null ? color : Color.LTGRAY;
        setBackgroundColor(background);
        headlineView.setTextColor(Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE);
        headlineView.setText(ad.text("headline"));
        setOnClickListener(v -> {
            if (!destroyed) {
                AdInventory.reportClick(adListener);
            }
        });
        if (adListener != null) {
            adListener.onAdLoaded();
        }
        scheduleRefresh();
        AdValue value = ad.value();
        AdInventory.reportImpression(() -> destroyed, () -> adListener, value, () -> onPaidEventListener);
    }

    /** Holds the refresh until resume(). */
    public void pause() {
        paused = true;
        handler.removeCallbacks(refresh);
    }

    public void resume() {
        paused = false;
        scheduleRefresh();
    }

    /** Drops the ad and the listeners; answers still on their way are ignored. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
        adListener = null;
        onPaidEventListener = null;
        responseInfo = null;
        headlineView.setText(null);
    }
}
