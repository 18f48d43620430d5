/*
 * Starts the Google Mobile Ads SDK on a named background thread and reports whether the SDK has
 * finished starting.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * AdMobInit: Provides a single entry point for initializing the AdMob SDK
 */
public class AdMobInit {

    /**
     * The flag is volatile so a value written in the SDK callback is seen by isInitialized() on
     * other threads. It turns true only when the SDK reports completion, not when the thread
     * starts.
     */
    private static volatile boolean initialized = false;

    public static void initialize(Activity activity) {

        // =====================
        // Prevent duplicate initialization
        // =====================
        if (initialized) {
            return;
        }

        // Only the application context is captured by the thread, not the activity.
        Context context = activity.getApplicationContext();
        Thread initThread = new Thread(() -> {
            try {
                MobileAds.initialize(context, initializationStatus -> {
                    initialized = true;
                });
            } catch (Exception e){
                e.printStackTrace();
            }

        });
        initThread.setName("AdMob-Init-Thread");
        initThread.start();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
