/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The stand-in's ad server. It reads the inventory (a properties file at the path in the system
 * property {@code ads.inventory}, default {@code stubs/ads.properties}; the key format is
 * described at the top of that file) on every load, and answers on the main thread: a unit with
 * {@code error.code} fails with it, a unit with {@code count} serves its ads in turn, and any
 * other unit fails with code 3 (no fill).
 */
public final class AdInventory {
    static final String TAG = "AdInventory";
    static final String DOMAIN = "com.google.android.gms.ads";
    static final int ERROR_CODE_NO_FILL = 3;
    /** Loads answered per unit, so each load serves the unit's next ad. Main thread only. */
    private static final Map<String, Integer> SERVED = new HashMap<>();

    private AdInventory() {
    }

    static Properties read() {
        Properties p = new Properties();
        String path = System.getProperty("ads.inventory", "stubs/ads.properties");
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            Log.w(TAG, "inventory " + path + " unreadable, every unit goes unfilled: " + e);
        }
        return p;
    }

    /** Answers one load later on the main thread, never inside this call. */
    public static void request(Context context, String unitId, AdRequest request,
                               Consumer<Ad> onAd, Consumer<LoadAdError> onError) {
        Resources res = context.getResources();
        new Handler(Looper.getMainLooper()).post(() -> {
            Properties p = read();
            Log.i(TAG, "load unit=" + unitId + " targeting=" + request.customTargeting);
            String code = p.getProperty(unitId + ".error.code");
            if (code != null) {
                onError.accept(new LoadAdError(Integer.parseInt(code.trim()),
                        p.getProperty(unitId + ".error.message", ""), DOMAIN, null));
                return;
            }
            int count = Integer.parseInt(p.getProperty(unitId + ".count", "0").trim());
            if (count <= 0) {
                onError.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", DOMAIN, null));
                return;
            }
            int served = SERVED.merge(unitId, 1, Integer::sum);
            onAd.accept(new Ad(p, unitId + "." + ((served - 1) % count + 1) + ".", res));
        });
    }

    /** A click: clicked and opened now, closed when the user is back, on a later main-loop pass. */
    public static void reportClick(AdListener listener) {
        if (listener == null) {
            return;
        }
        listener.onAdClicked();
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(listener::onAdClosed);
    }

    /**
     * After a main-loop pass, unless the ad is gone by then: the impression, then the paid event.
     * The listeners are read at that time.
     */
    public static void reportImpression(BooleanSupplier gone, Supplier<AdListener> listener,
                                        AdValue value, Supplier<OnPaidEventListener> paid) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gone.getAsBoolean()) {
                return;
            }
            AdListener l = listener.get();
            if (l != null) {
                l.onAdImpression();
            }
            OnPaidEventListener p = paid.get();
            if (value != null && p != null) {
                p.onPaidEvent(value);
            }
        });
    }

    /** One served ad: the inventory keys under {@code <unit>.<n>.}. */
    public static final class Ad {
        private final Properties p;
        private final String prefix;
        private final Resources res;

        Ad(Properties p, String prefix, Resources res) {
            this.p = p;
            this.prefix = prefix;
            this.res = res;
        }

        /** The value of one key, null when absent. */
        public String text(String key) {
            return p.getProperty(prefix + key);
        }

        Integer color(String key) {
            String c = text(key);
            return c == null ? null : Color.parseColor(c.trim());
        }

        public Double rating() {
            String r = text("rating");
            return r == null ? null : Double.valueOf(r.trim());
        }

        private float aspect() {
            String a = text("aspect");
            return a == null ? 16f / 9f : Float.parseFloat(a.trim());
        }

        /** A square of the icon colour, null when the ad has no icon. */
        public Drawable icon() {
            return block("icon", 128, 128);
        }

        /** An image of the image colour at the media's aspect ratio, null when the ad has none. */
        public Drawable image() {
            return block("image", 640, Math.max(1, Math.round(640 / aspect())));
        }

        private Drawable block(String key, int width, int height) {
            Integer c = color(key);
            if (c == null) {
                return null;
            }
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            return new BitmapDrawable(res, b);
        }

        /** Null when the ad has neither a video nor an image. */
        public MediaContent media(Drawable mainImage, VideoOptions options) {
            boolean video = Boolean.parseBoolean(text("video"));
            if (!video && mainImage == null) {
                return null;
            }
            return new MediaContent(video, aspect(), mainImage,
                    new VideoController(video, options != null && options.startMuted));
        }

        public ResponseInfo responseInfo() {
            Bundle extras = new Bundle();
            String extra = prefix + "extra.";
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith(extra)) {
                    extras.putString(name.substring(extra.length()), p.getProperty(name));
                }
            }
            String adapter = text("adapter");
            AdapterResponseInfo loaded = adapter == null ? null : new AdapterResponseInfo(
                    text("adSourceName"), text("adSourceId"),
                    text("adSourceInstanceName"), text("adSourceInstanceId"));
            return new ResponseInfo(text("responseId"), adapter, loaded, extras);
        }

        /** Null when the ad earns nothing (no paid.micros). */
        public AdValue value() {
            String micros = text("paid.micros");
            if (micros == null) {
                return null;
            }
            return new AdValue(Integer.parseInt(p.getProperty(prefix + "paid.precision", "0").trim()),
                    Long.parseLong(micros.trim()), text("paid.currency"));
        }
    }
}
