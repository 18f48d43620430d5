/*
 * Presents a full-screen native ad that the caller hands over through static fields, which must be
 * set before the activity starts. onCreate takes curNativeAd and builds either one of five
 * inflated templates or the router's refined view, according to templateType. For a template it
 * runs its own countdown on the main-looper handler, then reports onAdOpened. All close paths go
 * through closeAd, which reports at most once. It reports a reward when isRV is set, then reports
 * closed, destroys the ad if isSelfDestroy is set, and finishes. onDestroy cancels a pending
 * countdown tick.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Shows curNativeAd full screen in the presentation chosen by templateType, counts down
 * PopTemplateViewMaxIconTop.delayTime before the close button appears, and reports opened,
 * reward (for a rewarded show) and closed to mediationAdCallback. The caller sets the statics
 * before starting it.
 */
public class NativeActivity extends Activity {

    /**
     * Read once in onCreate. closeAd destroys it and sets it to null when isSelfDestroy is set, so
     * each show needs it set again.
     */
    public static NativeAd curNativeAd;
    /**
     * May be null; every report checks it first.
     */
    public static NativeActivityCallBack mediationAdCallback;
    public static String adsId;
    public static boolean isAppOpen;
    /**
     * Passed to the router as the reward flag, and makes closeAd report onUserEarnedReward before
     * onAdClosed.
     */
    public static boolean isRV;
    public static boolean isSelfDestroy;
    /**
     * 0 the refined view picked by RefinedFullscreenAdRouter, 1 PopTemplateViewMax,
     * 2 PopTemplateViewMaxIconTop, 3 PopTemplateViewFrame, 4 PopTemplateViewFrameNoIcon,
     * 5 PopTemplateViewNormalNoIcon; any other value shows the refined view.
     */
    public static int templateType = 0;

    /**
     * Bound to the main looper so countdown ticks run on the UI thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can remove a tick that is still pending.
     */
    private Runnable countdown;
    /**
     * Set once a close has been reported, so later clicks or paths report nothing more.
     */
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NativeActivity", "onCreate adsId::" + adsId + " isAppOpen::" + isAppOpen + " isRV::" + isRV + " templateType::" + templateType);
        NativeAd ad = curNativeAd;
        // With no ad, the caller still receives onAdClosed but never onAdOpened, and the activity
        // finishes without any content.
        if (ad == null) {
            Log.e("NativeActivity", "curNativeAd is Null!!");
            closed = true;
            if (mediationAdCallback != null) {
                mediationAdCallback.onAdClosed();
            }
            finish();
            return;
        }

        // The countdown length in whole seconds, shared by the templates and the refined view. A
        // delayTime of 5000 gives 5.
        int seconds = (int) (PopTemplateViewMaxIconTop.delayTime / 1000);
        View closeBtn;
        View closeLabel = null;
        TextView delayText;
        // Each template case casts the layout root to its template class, so each layout's root
        // must be that class. setContentView runs before setNativeAd.
        switch (templateType) {
            case 1: {
                PopTemplateViewMax view = (PopTemplateViewMax) getLayoutInflater().inflate(R.layout.pop_native_activity_max, null);
                setContentView(view);
                view.setNativeAd(ad);
                closeBtn = view.backBtn;
                delayText = view.delayText;
                break;
            }
            case 2: {
                PopTemplateViewMaxIconTop view = (PopTemplateViewMaxIconTop) getLayoutInflater().inflate(R.layout.pop_native_activity_max_icon_top, null);
                setContentView(view);
                view.setNativeAd(ad);
                closeBtn = view.backBtn;
                // Only this template has a separate label for its close button. The countdown
                // hides and shows the label together with the button.
                closeLabel = view.backBtnText;
                delayText = view.delayText;
                break;
            }
            case 3: {
                PopTemplateViewFrame view = (PopTemplateViewFrame) getLayoutInflater().inflate(R.layout.pop_native_activity_frame, null);
                setContentView(view);
                view.setNativeAd(ad);
                closeBtn = view.backBtn;
                delayText = view.delayText;
                break;
            }
            case 4: {
                PopTemplateViewFrameNoIcon view = (PopTemplateViewFrameNoIcon) getLayoutInflater().inflate(R.layout.pop_native_activity_frame_no_icon, null);
                setContentView(view);
                view.setNativeAd(ad);
                closeBtn = view.backBtn;
                delayText = view.delayText;
                break;
            }
            case 5: {
                PopTemplateViewNormalNoIcon view = (PopTemplateViewNormalNoIcon) getLayoutInflater().inflate(R.layout.pop_native_activity_normal_no_icon, null);
                setContentView(view);
                view.setNativeAd(ad);
                closeBtn = view.backBtn;
                delayText = view.delayText;
                break;
            }
            default: {
                // The refined view shows no reward amount or label, runs its own countdown and
                // calls closeAd through its callback. closeBtn stays null, so the countdown below
                // is skipped.
                RefinedFullscreenAdView view = RefinedFullscreenAdRouter.createAndBind(this, ad, isRV, 0, null);
                setContentView(view);
                view.setCallback(new RefinedFullscreenAdView.Callback() {
                    @Override
                    public void onCtaClicked() {
                    }

                    @Override
                    public void onCloseClicked() {
                        closeAd();
                    }
                });
                view.startCountdown(seconds, new RefinedFullscreenAdView.CountdownListener() {
                    @Override
                    public void onCountdownEnd() {
                        Log.i("NativeActivity", "countdown end");
                    }
                });
                closeBtn = null;
                delayText = null;
                break;
            }
        }

        if (closeBtn != null) {
            startCountdown(seconds, closeBtn, closeLabel, delayText);
        }
        // Reported only after the content and the countdown are in place.
        if (mediationAdCallback != null) {
            mediationAdCallback.onAdOpened();
        }
    }

    /**
     * Hides the close button (and its label) while delayText counts the seconds down, then shows
     * it, makes it close the ad and blanks delayText.
     */
    private void startCountdown(final int seconds, final View closeBtn, final View closeLabel, final TextView delayText) {
        // An absolute uptime deadline. This keeps the ticks from drifting even when a posted tick
        // runs late.
        final long end = SystemClock.uptimeMillis() + seconds * 1000L;
        countdown = new Runnable() {
            @Override
            public void run() {
                // Rounds up to whole seconds. With 4200 ms left this gives (4200 + 999) / 1000 =
                // 5. With 0 ms or less it gives 0 or a negative number, which counts as done.
                long left = (end - SystemClock.uptimeMillis() + 999) / 1000;
                boolean done = left <= 0;
                delayText.setText(done ? "" : String.valueOf(left));
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when the button appears.
                closeBtn.setVisibility(done ? View.VISIBLE : View.INVISIBLE);
                if (closeLabel != null) {
                    closeLabel.setVisibility(done ? View.VISIBLE : View.INVISIBLE);
                }
                if (!done) {
                    // The next tick is set for the moment the shown number should drop by one.
                    // With 5 left it runs at end - 4000, when 4 s remain.
                    handler.postAtTime(this, end - (left - 1) * 1000);
                    return;
                }
                // The listener is attached only once the countdown is done, so this code does not
                // close the ad before then.
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAd();
                    }
                });
            }
        };
        // The first tick runs at once, so the first number and the hidden button are set before
        // the first frame. With 0 seconds the button is ready immediately.
        countdown.run();
    }

    private void closeAd() {
        if (closed) {
            return;
        }
        closed = true;
        Log.i("NativeActivity", "closeAd isRV::" + isRV + " isSelfDestroy::" + isSelfDestroy);
        if (mediationAdCallback != null) {
            if (isRV) {
                // The reward is reported before closed, so the listener already knows of the
                // reward when it handles the close.
                mediationAdCallback.onUserEarnedReward();
            }
            mediationAdCallback.onAdClosed();
        }
        // Without isSelfDestroy, the ad is left alive for the caller to destroy.
        if (isSelfDestroy && curNativeAd != null) {
            curNativeAd.destroy();
            curNativeAd = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // countdown is null on the refined and no-ad paths. When it is set, its pending tick is
        // removed so it cannot touch the views after destroy.
        if (countdown != null) {
            handler.removeCallbacks(countdown);
        }
        super.onDestroy();
    }
}
