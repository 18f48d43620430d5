package belvirex.example;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;

import belvirex.goodsstory.GestureExclusion;
import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.BannerNativeListener_Admob;
import belvirex.pop.bubblegames.customads.BannerNative_Admob;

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

    /** The game's native banner: loads the unit, refreshing every refreshSec, and shows it. */
    public BannerNative_Admob showNativeBanner(String unit, int refreshSec, boolean alignTop) {
        BannerNative_Admob banner = new BannerNative_Admob(this, new BannerNativeListener_Admob() {
            @Override public void onAdLoaded() { log("banner onAdLoaded"); }
            @Override public void onAdClicked() { log("banner onAdClicked"); }
            @Override public void onAdClosed() { log("banner onAdClosed"); }
            @Override public void onAdOpened() { log("banner onAdOpened"); }
            @Override public void onAdImpression() { log("banner onAdImpression"); }
            @Override public void onAdFailedToLoad(AdError e) {
                log("banner onAdFailedToLoad " + e.getCode() + " " + e.getMessage());
            }
            @Override public void onPaidEvent(int precision, long micros, String currency) {
                log("banner onPaidEvent " + precision + " " + micros + " " + currency);
            }
        });
        banner.loadAd(unit, refreshSec);
        banner.show(alignTop);
        return banner;
    }
}
