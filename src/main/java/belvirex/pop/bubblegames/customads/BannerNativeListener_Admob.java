/*
 * Callbacks for a banner or native ad's lifecycle events, plus paid revenue given as precision
 * type, micros and currency code.
 */
package belvirex.pop.bubblegames.customads;

import com.google.android.gms.ads.AdError;

public interface BannerNativeListener_Admob {
    void onAdLoaded();

    void onAdClicked();

    void onAdClosed();

    void onAdOpened();

    void onAdImpression();

    void onAdFailedToLoad(AdError adError);

    void onPaidEvent(int precision, long valueMicros, String currency);
}
