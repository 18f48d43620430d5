package belvirex.pop.bubblegames.customads;

import com.google.android.gms.ads.AdError;

/**
 * Events of a full-screen ad, implemented by the game.
 */
public interface InterstitialListener_Admob {
    void onAdLoaded();

    void onAdFailedToLoad(AdError adError);

    void onAdFailedToShow(AdError adError);

    void onAdOpened();

    void onUserEarnedReward();

    void onAdClosed();

    /**
     * valueMicros is in millionths, so 2500000 means 2.5 of the currency.
     */
    void onPaidEvent(int precision, long valueMicros, String currency);
}
