/*
 * Stands in for the game's Activity when the example runs. onCreate starts AdMobInit and
 * GestureExclusion. Each public method builds one ad object with a listener that writes every
 * callback, prefixed with the ad kind, into events through log. The runner prints that log after
 * each step and then clears it. showRefinedAd is the one method that loads through AdLoader
 * directly. It lays the router's full-screen view over the content, and its close callback swaps
 * that view for a refined banner row that reuses the same ad.
 */
package belvirex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import belvirex.goodsstory.GestureExclusion;
import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.AppOpen_Native_Admob;
import belvirex.pop.bubblegames.customads.BannerNativeListener_Admob;
import belvirex.pop.bubblegames.customads.BannerNative_Admob;
import belvirex.pop.bubblegames.customads.InterstitialListener_Admob;
import belvirex.pop.bubblegames.customads.NativeBannerAndNormalBanner_Admob;
import belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter;
import belvirex.pop.bubblegames.customads.RefinedFullscreenAdView;
import belvirex.pop.bubblegames.customads.RefinedNativeBannerView;

/**
 * Stands for the game's own Activity: it calls the ad library the way the game's scripts do.
 * Each event the library reports is written to the log that the example's runner prints.
 */
public class GameActivity extends Activity {

    /** Events reported by the library, in order; the runner prints and clears them. */
    public final StringBuilder events = new StringBuilder();

    /**
     * The trailing newline puts one event on each printed line, in the order the callbacks fired.
     */
    void log(String event) {
        events.append(event).append('\n');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here so that the runner, after letting the main looper run for a second, can
        // print AdMobInit.isInitialized().
        AdMobInit.initialize(this);
        // Done in onCreate, so the gesture exclusion rects that the runner reads from the decor
        // view after setup already reflect this call.
        GestureExclusion.excludeEdges(this);
    }

    /** The native-first banner with a normal-banner fallback, loaded and shown as the game does. */
    public NativeBannerAndNormalBanner_Admob showNativeOrNormalBanner(String nativeUnit, String bannerUnit,
                                                                      boolean alignTop) {
        // The "hybrid" prefix keeps these events apart from the native-banner and app-open events
        // in the same log.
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
                        // valueMicros is in millionths of the currency, so 2500000 prints as the
                        // raw number that means 2.5.
                        log("hybrid onPaidEvent " + valueMicros + " " + currency + " precision=" + precision);
                    }
                });
        banner.loadAd(nativeUnit, bannerUnit);
        // show follows loadAd at once, without waiting for onAdLoaded. The runner then waits two
        // seconds before it reads the unit, source and banner height.
        banner.show(alignTop);
        return banner;
    }

    /**
     * Loads a native ad of the unit and shows the refined full-screen view the router picks for it,
     * with a 5 s countdown to its close; the close removes it and shows the same ad in a refined
     * banner row at the bottom of the screen.
     */
    public void showRefinedAd(String adUnitId, boolean isReward, int rewardAmount, String rewardLabel) {
        // The lambda runs when a native ad of the unit has loaded. Load failures reach the
        // AdListener below instead, so on failure no view is added.
        new AdLoader.Builder(this, adUnitId).forNativeAd(ad -> {
            // The router chooses the view class for this ad. Its simple name is logged so the
            // runner's output shows which refined layout was picked.
            RefinedFullscreenAdView view =
                    RefinedFullscreenAdRouter.createAndBind(this, ad, isReward, rewardAmount, rewardLabel);
            log("refined: " + view.getClass().getSimpleName() + " shows \"" + ad.getHeadline() + "\"");
            view.setCallback(new RefinedFullscreenAdView.Callback() {
                @Override public void onCtaClicked() { log("refined: CTA clicked"); }
                // Removes the full-screen view first. It then drops any earlier row found by the
                // "refined-row" tag, so repeated shows leave at most one row on screen. The new
                // row is bound to the same NativeAd, not to a fresh load.
                @Override public void onCloseClicked() {
                    log("refined: closed");
                    ((ViewGroup) view.getParent()).removeView(view);
                    View old = getWindow().getDecorView().findViewWithTag("refined-row");
                    if (old != null) ((ViewGroup) old.getParent()).removeView(old);
                    RefinedNativeBannerView row = new RefinedNativeBannerView(GameActivity.this);
                    row.setTag("refined-row");
                    row.bind(ad);
                    // The row is 64 dp tall. At the runner's xhdpi density of 2 that is 128 px,
                    // pinned to the bottom of the content frame.
                    addContentView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (64 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
                }
            });
            // Added on top of the existing content and filling it, so the ad covers the game until
            // it is closed.
            addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Five seconds here, which is why the runner waits one second and then five more
            // before it clicks the view described as "Close".
            view.startCountdown(5, () -> log("refined: countdown ended"));
        }).withAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(LoadAdError error) { log("refined: failed " + error.getMessage()); }
            @Override public void onAdImpression() { log("refined: impression"); }
            @Override public void onAdClicked() { log("refined: ad clicked"); }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /** An app-open native ad, loaded from the unit; the game calls show() on it. */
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
        // The ad is returned before the load answers. This lets the caller call show() early, as
        // the runner does to exercise that case.
        ad.loadAd(adUnitId);
        return ad;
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
        // refreshSec is handed to the library's loadAd. The runner passes 15 and then waits 16
        // seconds to catch one refresh.
        banner.loadAd(unit, refreshSec);
        banner.show(alignTop);
        return banner;
    }
}
