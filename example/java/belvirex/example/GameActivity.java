package belvirex.example;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;

import belvirex.goodsstory.GestureExclusion;
import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.BannerNativeListener_Admob;
import belvirex.pop.bubblegames.customads.NativeBannerAndNormalBanner_Admob;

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

    /** The native-first banner with a normal-banner fallback, loaded and shown as the game does. */
    public NativeBannerAndNormalBanner_Admob showNativeOrNormalBanner(String nativeUnit, String bannerUnit,
                                                                      boolean alignTop) {
        NativeBannerAndNormalBanner_Admob banner = new NativeBannerAndNormalBanner_Admob(this,
                new BannerNativeListener_Admob() {
                    public void onAdLoaded() { log("hybrid onAdLoaded"); }
                    public void onAdClicked() { log("hybrid onAdClicked"); }
                    public void onAdClosed() { log("hybrid onAdClosed"); }
                    public void onAdOpened() { log("hybrid onAdOpened"); }
                    public void onAdImpression() { log("hybrid onAdImpression"); }
                    public void onAdFailedToLoad(AdError e) {
                        log("hybrid onAdFailedToLoad code=" + e.getCode() + " " + e.getMessage());
                    }
                    public void onPaidEvent(int precision, long valueMicros, String currency) {
                        log("hybrid onPaidEvent " + valueMicros + " " + currency + " precision=" + precision);
                    }
                });
        banner.loadAd(nativeUnit, bannerUnit);
        banner.show(alignTop);
        return banner;
    }
}
