package belvirex.pop.bubblegames.customads;

/**
 * Events that NativeActivity reports while it shows a full-screen native ad.
 */
public interface NativeActivityCallBack {
    void onAdOpened();

    void onUserEarnedReward();

    void onAdClosed();
}
