package belvirex.example;

import android.app.Activity;
import android.os.Bundle;

import belvirex.goodsstory.GestureExclusion;
import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.AppOpen_Native_Admob;
import belvirex.pop.bubblegames.customads.InterstitialListener_Admob;

import com.google.android.gms.ads.AdError;

/**
 * Stands for the game's own Activity: it calls the ad library the way the game's scripts do.
 * Each event the library reports is written to the log that the example's runner prints.
 */
public class GameActivity extends Activity {

    /** Events reported by the library, in order; the runner prints and clears them. */
    public final StringBuilder events = new StringBuilder();

    void log(String event) {
        events.append(event).append('\n');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdMobInit.initialize(this);
        GestureExclusion.excludeEdges(this);
    }

    /** Jobs 4 and 5: an app-open native ad, loaded from the unit; the game calls show() on it. */
    public AppOpen_Native_Admob loadAppOpenAd(String adUnitId) {
        AppOpen_Native_Admob ad = new AppOpen_Native_Admob(this, new InterstitialListener_Admob() {
            @Override public void onAdLoaded() { log("appOpen onAdLoaded"); }
            @Override public void onAdFailedToLoad(AdError e) { log("appOpen onAdFailedToLoad " + e.getCode() + " " + e.getMessage()); }
            @Override public void onAdFailedToShow(AdError e) { log("appOpen onAdFailedToShow " + e.getMessage()); }
            @Override public void onAdOpened() { log("appOpen onAdOpened"); }
            @Override public void onUserEarnedReward() { log("appOpen onUserEarnedReward"); }
            @Override public void onAdClosed() { log("appOpen onAdClosed"); }
            @Override public void onPaidEvent(int precision, long micros, String currency) {
                log("appOpen onPaidEvent " + precision + " " + micros + " " + currency);
            }
        });
        ad.loadAd(adUnitId);
        return ad;
    }
}
