package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Composed helper: attempts a native slot first ({@link #loadAd(String)} / {@link #loadAd(String, String)}),
 * and switches to a single {@link AdView} banner when native load fails.
 * Overloads by <strong>count and order</strong> of {@code String} args: with <b>two</b>, the second is the
 * <em>banner</em> unit id plus default refresh. Native auto-refresh defaults to {@link #NATIVE_REFRESH_SEC}.
 * Native and banner {@code onPaidEvent} are forwarded to the user listener.
 * Honors system insets when aligned top/bottom.
 */
public final class NativeBannerAndNormalBanner_Admob {

    /** Default native slot auto-refresh interval (seconds) for {@link #loadAd} entry points without an interval. */
    public static final int NATIVE_REFRESH_SEC = 60;

    private static final String TAG = "NativeBannerAndNormalBanner_Admob";
    /**
     * Error code used only for combined failures: both loads failed, or native failed and banner
     * setup failed.
     */
    private static final int ERROR_CODE_WATERFALL_ALL_FAILED = 902;
    private static final String DOMAIN_WATERFALL = "belvirex.pop.bubblegames.customads";

    private final Activity activity;
    private final BannerNativeListener_Admob userListener;

    /** Inner native slot; replaced on each load and released on fallback or destroy. */
    private BannerNative_Admob nativeSlot;

    private AdView fallbackAdView;
    private FrameLayout fallbackOverlay;
    /**
     * Tracks whether the insets listener is installed on the current overlay. It is reset when the
     * overlay is torn down.
     */
    private boolean fallbackOverlayWindowInsetsInstalled;
    /**
     * Zero until the first fallback starts. It is not reset by a new load, so a later round still
     * has a last known height.
     */
    private int lastFallbackBannerHeightPx;
    /**
     * True once the banner path is chosen for this round. Every public method routes to the banner
     * while it is true, otherwise to the native slot.
     */
    private boolean switchedToBanner;
    private boolean destroyed;
    /**
     * Default false means bottom anchoring.
     */
    private boolean alignTop;
    private boolean bannerHiddenByUser;
    private boolean bannerUiVisible;

    /**
     * Stays "" until the first load, so the logs and getters never see null.
     */
    private String nativeAdUnitId = "";

    /**
     * "" means no banner fallback for the current round.
     */
    private String bannerAdUnitId = "";

    /** Holds native {@link AdError} until the one-shot banner path resolves, so only one failure is emitted. */
    private AdError deferredNativeFailure;
    /** True from native failure until the first fallback banner {@link AdView} load succeeds or fails. */
    private boolean waitingFirstBannerOutcome;
    /** True after the fallback banner has loaded; later {@link AdView} load errors (including automatic refresh) must not reach {@link #userListener}. */
    private boolean fallbackBannerHasLoaded;
    /**
     * True after the native slot receives {@link BannerNativeListener_Admob#onAdLoaded()}.
     * Native automatic refresh / retry is owned by {@link BannerNative_Admob}; subsequent failures
     * are only logged and must not create a new fallback {@link AdView}.
     */
    private boolean hybridNativeHadSuccessfulLoad;

    /**
     * Creates a hybrid native-first load helper.
     *
     * @param activity          activity owning the ad UI
     * @param listener          listener for native success/failure (and optional banner fallback outcome when switched)
     */
    public NativeBannerAndNormalBanner_Admob(Activity activity, BannerNativeListener_Admob listener) {
        this.activity = activity;
        userListener = listener;
    }

    /**
     * Loads a native ad without a banner fallback.
     *
     * @param nativeAdUnitId native unit id
     */
    public void loadAd(@Nullable String nativeAdUnitId) {
        loadAdInternal(nativeAdUnitId, "", NATIVE_REFRESH_SEC, null, null);
    }

    /**
     * Loads a native ad first with an optional server-side extras pair.
     *
     * @param nativeAdUnitId native unit id
     * @param extraKey       extras bundle key; may be empty
     * @param extraValue     extras bundle value; may be null
     */
    public void loadAd(@Nullable String nativeAdUnitId,
                       @Nullable String extraKey,
                       @Nullable String extraValue) {
        loadAdInternal(nativeAdUnitId, "", NATIVE_REFRESH_SEC, extraKey, extraValue);
    }

    /**
     * Two {@code String}s: <b>first = native</b> unit id, <b>second = banner</b> fallback unit id.
     * <p>
     * Uses {@link #NATIVE_REFRESH_SEC} native refresh. Do <b>not</b> pass a refresh as the second string.
     * </p>
     *
     * @param nativeAdUnitId native unit id
     * @param bannerAdUnitId banner unit id if native fails; empty suppresses fallback
     */
    public void loadAd(@Nullable String nativeAdUnitId, @Nullable String bannerAdUnitId) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId == null ? "" : bannerAdUnitId, NATIVE_REFRESH_SEC, null, null);
    }

    /**
     * Loads a native ad first with a custom native auto-refresh interval.
     *
     * @param nativeAdUnitId          native unit id
     * @param nativeRefreshIntervalSec native refresh interval in seconds
     */
    public void loadAd(@Nullable String nativeAdUnitId, int nativeRefreshIntervalSec) {
        loadAdInternal(nativeAdUnitId, "", nativeRefreshIntervalSec, null, null);
    }

    /**
     * Loads a native ad first with custom refresh interval and optional extras pair.
     *
     * @param nativeAdUnitId          native unit id
     * @param nativeRefreshIntervalSec native refresh interval in seconds
     * @param extraKey                extras bundle key; may be empty
     * @param extraValue              extras bundle value; may be null
     */
    public void loadAd(@Nullable String nativeAdUnitId,
                       int nativeRefreshIntervalSec,
                       @Nullable String extraKey,
                       @Nullable String extraValue) {
        loadAdInternal(nativeAdUnitId, "", nativeRefreshIntervalSec, extraKey, extraValue);
    }

    /**
     * Loads a native ad first with a custom banner fallback unit id.
     *
     * @param nativeAdUnitId              native unit id
     * @param bannerAdUnitId              banner fallback unit id
     * @param nativeRefreshIntervalSec    native refresh interval in seconds
     */
    public void loadAd(@Nullable String nativeAdUnitId,
                       @Nullable String bannerAdUnitId,
                       int nativeRefreshIntervalSec) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId == null ? "" : bannerAdUnitId,
                nativeRefreshIntervalSec, null, null);
    }

    /**
     * Loads a native ad first with default refresh and optional extras pair.
     *
     * @param nativeAdUnitId native unit id
     * @param bannerAdUnitId banner fallback unit id
     * @param extraKey       extras bundle key; may be empty
     * @param extraValue     extras bundle value; may be null
     */
    public void loadAd(@Nullable String nativeAdUnitId,
                       @Nullable String bannerAdUnitId,
                       @Nullable String extraKey,
                       @Nullable String extraValue) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId == null ? "" : bannerAdUnitId,
                NATIVE_REFRESH_SEC, extraKey, extraValue);
    }

    /**
     * Loads a native ad first with full control over native/banner units, refresh and extras.
     *
     * @param nativeAdUnitId          native unit id
     * @param bannerAdUnitId          banner fallback unit id
     * @param nativeRefreshIntervalSec native refresh interval in seconds
     * @param extraKey                extras bundle key; may be empty
     * @param extraValue              extras bundle value; may be null
     */
    public void loadAd(@Nullable String nativeAdUnitId,
                       @Nullable String bannerAdUnitId,
                       int nativeRefreshIntervalSec,
                       @Nullable String extraKey,
                       @Nullable String extraValue) {
        loadAdInternal(nativeAdUnitId, bannerAdUnitId == null ? "" : bannerAdUnitId,
                nativeRefreshIntervalSec, extraKey, extraValue);
    }

    private void loadAdInternal(@Nullable String nativeAdUnitId,
                               @Nullable String bannerAdUnitId,
                               int nativeRefreshIntervalSec,
                               @Nullable String extraKey,
                               @Nullable String extraValue) {
        if (destroyed) {
            Log.w(TAG, "loadAd ignored: destroyed");
            return;
        }
        // Normalizes null to "" before the lambda captures it, so the main-thread code can rely on
        // a non-null banner id.
        String b = bannerAdUnitId == null ? "" : bannerAdUnitId;
        // All loading and state changes run on the main thread. The destroyed check is made on the
        // caller thread before the hop.
        activity.runOnUiThread(() -> loadAdOnMainAfterTimeGate(
                nativeAdUnitId, b, nativeRefreshIntervalSec, extraKey, extraValue));
    }

    private void loadAdOnMainAfterTimeGate(@Nullable String nativeAdUnitId,
                                           String bannerAdUnitId,
                                           int nativeRefreshIntervalSec,
                                           @Nullable String extraKey,
                                           @Nullable String extraValue) {
        // Every per-round flag is reset before the old slot is destroyed and the new one created.
        // A fresh load therefore starts in native mode, with no held error and no memory of
        // earlier successes.
        this.nativeAdUnitId = nativeAdUnitId;
        this.bannerAdUnitId = bannerAdUnitId == null ? "" : bannerAdUnitId;
        switchedToBanner = false;
        bannerHiddenByUser = false;
        bannerUiVisible = false;
        deferredNativeFailure = null;
        waitingFirstBannerOutcome = false;
        fallbackBannerHasLoaded = false;
        hybridNativeHadSuccessfulLoad = false;
        // Removes any banner fallback left from the previous round before the new native slot is
        // created. This also clears fallbackBannerHasLoaded.
        tearDownFallbackUi();
        if (nativeSlot != null) {
            nativeSlot.destroy();
            nativeSlot = null;
        }
        // A fresh slot is created for each load. The shared hybridNativeListener filters its
        // callbacks using the flags reset above.
        nativeSlot = new BannerNative_Admob(activity, hybridNativeListener);
        // Extras go out only when the key is non-empty and the value is non-null. A key of "" with
        // any value, or a key with a null value, loads without extras.
        if (!TextUtils.isEmpty(extraKey) && extraValue != null) {
            nativeSlot.loadAd(nativeAdUnitId, nativeRefreshIntervalSec, extraKey, extraValue);
        } else {
            nativeSlot.loadAd(nativeAdUnitId, nativeRefreshIntervalSec);
        }
    }

    private final BannerNativeListener_Admob hybridNativeListener = new BannerNativeListener_Admob() {
        @Override
        public void onAdLoaded() {
            // After the switch to banner, late native callbacks are ignored so they cannot emit a
            // second load result.
            if (destroyed || switchedToBanner) {
                return;
            }
            hybridNativeHadSuccessfulLoad = true;
            deferredNativeFailure = null;
            waitingFirstBannerOutcome = false;
            if (userListener != null) {
                userListener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdError error) {
            if (destroyed || switchedToBanner) {
                return;
            }
            // Once native has loaded in this round, BannerNative_Admob owns refresh and retry. A
            // later failure is only logged, so a working native slot is never replaced by a
            // banner.
            if (hybridNativeHadSuccessfulLoad) {
                Log.w(TAG, "[Native] load FAILED"
                        + " | phase=native_refresh_or_retry"
                        + " | unit=" + nativeAdUnitId
                        + " | code=" + error.getCode()
                        + " | domain=" + error.getDomain()
                        + " | msg=" + error.getMessage()
                        + " | action=NO_FALLBACK (native already succeeded this round; slot handles retry)");
                return;
            }
            Log.w(TAG, "[Native] load FAILED"
                    + " | phase=native_first_load"
                    + " | unit=" + nativeAdUnitId
                    + " | code=" + error.getCode()
                    + " | domain=" + error.getDomain()
                    + " | msg=" + error.getMessage()
                    + " | next=FALLBACK_BANNER_FIRST_LOAD");
            // The native error is held back, not emitted. The user sees it only when there is no
            // banner id, or inside the combined error when the banner path also fails.
            deferredNativeFailure = error;
            // Keeps the fallback setup on the main thread, where all view and state changes of
            // this class happen.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    beginFallbackBannerPathOnUi();
                }
            });
        }

        @Override
        public void onAdImpression() {
            if (userListener != null) {
                userListener.onAdImpression();
            }
        }

        @Override
        public void onAdClicked() {
            if (userListener != null) {
                userListener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            if (userListener != null) {
                userListener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (userListener != null) {
                userListener.onAdClosed();
            }
        }

        @Override
        public void onPaidEvent(int precisionType, long valueMicros, @Nullable String currencyCode) {
            if (userListener != null) {
                userListener.onPaidEvent(precisionType, valueMicros, currencyCode);
            }
        }
    };

    private void beginFallbackBannerPathOnUi() {
        if (destroyed || switchedToBanner) {
            return;
        }
        // Null or empty banner id: the native error is emitted as is and the native slot is
        // released. switchedToBanner stays false, so afterwards the getters report no active unit.
        if (bannerAdUnitId == null || bannerAdUnitId.isEmpty()) {
            Log.w(TAG, "native first load failed, empty banner id \u2014 no Java AdView fallback, forwarding native AdError");
            waitingFirstBannerOutcome = false;
            AdError toEmit = deferredNativeFailure;
            deferredNativeFailure = null;
            if (nativeSlot != null) {
                nativeSlot.destroy();
                nativeSlot = null;
            }
            if (userListener != null && toEmit != null) {
                userListener.onAdFailedToLoad(toEmit);
            }
            return;
        }

        // Set before any setup step, so native callbacks still in flight return early and a second
        // fallback cannot start for this round.
        switchedToBanner = true;
        waitingFirstBannerOutcome = true;
        if (nativeSlot != null) {
            nativeSlot.destroy();
            nativeSlot = null;
        }
        Log.i(TAG, "[Banner] start FALLBACK first load"
                + " | phase=banner_first_load"
                + " | unit=" + bannerAdUnitId
                + " (native already failed, see prior [Native] log)");
        try {
            DisplayMetricsCompat dm = readDisplayMetrics();
            // Adaptive width in dp, at least 32. For example, 1080 px at density 2.75 gives 392
            // dp.
            int widthDp = Math.max((int) (dm.widthPixels / dm.density), 32);
            AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
            // The stored height includes the extra pixels from BannerNative_Admob. It is later
            // used by getLastBannerHeightPixels and as the fallback when the adaptive size cannot
            // be recomputed.
            lastFallbackBannerHeightPx = size.getHeightInPixels(activity)
                    + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(activity);
            fallbackAdView = new AdView(activity);
            fallbackAdView.setAdUnitId(bannerAdUnitId);
            fallbackAdView.setAdSize(size);
            fallbackAdView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue value) {
                    if (userListener != null) {
                        userListener.onPaidEvent(value.getPrecisionType(), value.getValueMicros(), value.getCurrencyCode());
                    }
                }
            });
            fallbackAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (destroyed) {
                        return;
                    }
                    // A banner success drops the held native failure, so the user never gets
                    // onAdFailedToLoad for this round after onAdLoaded.
                    if (waitingFirstBannerOutcome) {
                        waitingFirstBannerOutcome = false;
                        deferredNativeFailure = null;
                    }
                    fallbackBannerHasLoaded = true;
                    if (userListener != null) {
                        userListener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    if (destroyed) {
                        return;
                    }
                    // The first banner failure is merged with the held native failure into a
                    // single callback, not forwarded as its own error.
                    if (waitingFirstBannerOutcome) {
                        Log.w(TAG, "[Banner] load FAILED"
                                + " | phase=banner_first_load"
                                + " | unit=" + bannerAdUnitId
                                + " | code=" + loadAdError.getCode()
                                + " | domain=" + loadAdError.getDomain()
                                + " | msg=" + loadAdError.getMessage()
                                + " | listener=COMBINED_WATERFALL_WITH_NATIVE");
                        logLoadAdErrorCause(loadAdError);
                        emitWaterfallAllFailedOnce(deferredNativeFailure, loadAdError, null);
                        return;
                    }
                    // After one banner success, later load errors, including automatic refresh,
                    // are logged only and never reach the user.
                    if (fallbackBannerHasLoaded) {
                        Log.w(TAG, "[Banner] load FAILED"
                                + " | phase=banner_auto_refresh_or_sdk_refresh"
                                + " | unit=" + bannerAdUnitId
                                + " | code=" + loadAdError.getCode()
                                + " | domain=" + loadAdError.getDomain()
                                + " | msg=" + loadAdError.getMessage()
                                + " | listener=SUPPRESSED (banner had loaded successfully before)");
                        logLoadAdErrorCause(loadAdError);
                        return;
                    }
                    // Reached only when no first outcome is pending and no banner load has
                    // succeeded. The LoadAdError is copied into a plain AdError and passed
                    // straight to the user.
                    Log.w(TAG, "[Banner] load FAILED"
                            + " | phase=banner_first_load_unexpected_state"
                            + " | unit=" + bannerAdUnitId
                            + " | code=" + loadAdError.getCode()
                            + " | domain=" + loadAdError.getDomain()
                            + " | msg=" + loadAdError.getMessage()
                            + " | listener=FALLTHROUGH_TO_USER");
                    logLoadAdErrorCause(loadAdError);
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(new AdError(
                                loadAdError.getCode(),
                                loadAdError.getMessage(),
                                loadAdError.getDomain()));
                    }
                }

                @Override
                public void onAdImpression() {
                    if (userListener != null) {
                        userListener.onAdImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (userListener != null) {
                        userListener.onAdClicked();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (userListener != null) {
                        userListener.onAdOpened();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (userListener != null) {
                        userListener.onAdClosed();
                    }
                }
            });

            // The banner needs an attached overlay. If the activity is finishing or destroyed, the
            // round ends with the native error plus a setup note instead of a load.
            attachFallbackOverlay();
            if (fallbackOverlay == null) {
                emitWaterfallAllFailedOnce(deferredNativeFailure, null, "fallback overlay not attached");
                return;
            }
            fallbackOverlay.removeAllViews();
            FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerLp.gravity = alignTop ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            fallbackOverlay.addView(fallbackAdView, bannerLp);
            // Keeps a hide() issued before the fallback started: the overlay is added but stays
            // GONE.
            fallbackOverlay.setVisibility(bannerHiddenByUser ? View.GONE : View.VISIBLE);
            bannerUiVisible = !bannerHiddenByUser;

            // Loading starts only after the AdView is in the overlay with its listeners set, so
            // every outcome goes through the listener above.
            fallbackAdView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            Log.e(TAG, "beginFallbackBannerPathOnUi: " + t.getMessage());
            emitWaterfallAllFailedOnce(deferredNativeFailure, null, "banner setup: " + t.getMessage());
        }
    }

    private static void logLoadAdErrorCause(@NonNull LoadAdError loadAdError) {
        try {
            // Only logs the server response extras at debug level. Any error here is swallowed so
            // the failure callback still runs.
            Bundle extras = loadAdError.getResponseInfo() != null
                    ? loadAdError.getResponseInfo().getResponseExtras()
                    : null;
            if (extras != null && !extras.isEmpty()) {
                Log.d(TAG, "[Banner] load error responseExtras=" + extras.toString());
            }
        } catch (Throwable ignored) {
            // keep fallback error notification path stable
        }
    }

    /**
     * Ends the first-load round with exactly one failure callback, or none if no error is known.
     * It clears waitingFirstBannerOutcome first, so a later banner error is not treated as the
     * first outcome. The native error is cleared on every path, including when there is no
     * listener. With both errors the user sees code ERROR_CODE_WATERFALL_ALL_FAILED in
     * DOMAIN_WATERFALL and a message like "[Native] code=3 msg=... | [Banner] code=3 msg=...".
     */
    private void emitWaterfallAllFailedOnce(@Nullable AdError nativeError,
                                            @Nullable LoadAdError bannerLoadError,
                                            @Nullable String bannerSetupDetail) {
        waitingFirstBannerOutcome = false;
        if (userListener == null) {
            deferredNativeFailure = null;
            return;
        }
        if (bannerLoadError != null && nativeError != null) {
            Log.w(TAG, "[Waterfall] BOTH_FAILED | emitting single onAdFailedToLoad"
                    + " | native_unit=" + nativeAdUnitId
                    + " | native_code=" + nativeError.getCode()
                    + " | banner_unit=" + bannerAdUnitId
                    + " | banner_code=" + bannerLoadError.getCode());
            String msg = "[Native] code=" + nativeError.getCode()
                    + " msg=" + nativeError.getMessage()
                    + " | [Banner] code=" + bannerLoadError.getCode()
                    + " msg=" + bannerLoadError.getMessage();
            userListener.onAdFailedToLoad(new AdError(
                    ERROR_CODE_WATERFALL_ALL_FAILED, msg, DOMAIN_WATERFALL));
        } else if (bannerLoadError != null) {
            Log.w(TAG, "[Waterfall] emit banner-only failure | banner_unit=" + bannerAdUnitId
                    + " | code=" + bannerLoadError.getCode());
            userListener.onAdFailedToLoad(new AdError(
                    bannerLoadError.getCode(), bannerLoadError.getMessage(), bannerLoadError.getDomain()));
        } else if (nativeError != null && bannerSetupDetail != null) {
            Log.w(TAG, "[Waterfall] emit native + banner_setup failure | native_unit=" + nativeAdUnitId
                    + " | native_code=" + nativeError.getCode()
                    + " | banner_extra=" + bannerSetupDetail);
            String msg = "[Native] code=" + nativeError.getCode()
                    + " msg=" + nativeError.getMessage()
                    + " | [Banner] " + bannerSetupDetail;
            userListener.onAdFailedToLoad(new AdError(
                    ERROR_CODE_WATERFALL_ALL_FAILED, msg, DOMAIN_WATERFALL));
        } else if (nativeError != null) {
            Log.w(TAG, "[Waterfall] emit native-only failure | native_unit=" + nativeAdUnitId);
            userListener.onAdFailedToLoad(nativeError);
        }
        deferredNativeFailure = null;
    }

    /**
     * Snapshot of the two values needed to compute the adaptive width in dp.
     */
    private static final class DisplayMetricsCompat {
        final int widthPixels;
        final float density;

        DisplayMetricsCompat(int widthPixels, float density) {
            this.widthPixels = widthPixels;
            this.density = density;
        }
    }

    private DisplayMetricsCompat readDisplayMetrics() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new DisplayMetricsCompat(dm.widthPixels, dm.density);
    }

    /**
     * Creates or reuses the overlay in the window decor view. Nothing happens while the activity
     * is finishing or destroyed. An overlay that is already attached only gets its gravity and
     * insets refreshed.
     */
    private void attachFallbackOverlay() {
        if (!isActivityUsable()) {
            return;
        }
        if (fallbackOverlay != null && fallbackOverlay.getParent() != null) {
            updateFallbackOverlayGravity();
            installFallbackOverlayWindowInsetsIfNeeded();
            return;
        }
        fallbackOverlay = new FrameLayout(activity);
        // The overlay itself does not take clicks or focus. Children are not clipped, so content
        // is not cut off by inset padding.
        fallbackOverlay.setClickable(false);
        fallbackOverlay.setFocusable(false);
        fallbackOverlay.setClipChildren(false);
        fallbackOverlay.setClipToPadding(false);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
        fallbackOverlay.setLayoutParams(flp);
        View decor = activity.getWindow().getDecorView();
        // The overlay is added to the window only when the decor view is a ViewGroup.
        if (decor instanceof ViewGroup) {
            ((ViewGroup) decor).addView(fallbackOverlay, flp);
        }
        installFallbackOverlayWindowInsetsIfNeeded();
    }

    /**
     * Installs the insets listener once per overlay, but requests insets on every call. This
     * recomputes top or bottom system bar padding after an alignment change.
     */
    private void installFallbackOverlayWindowInsetsIfNeeded() {
        if (fallbackOverlay == null) {
            return;
        }
        if (!fallbackOverlayWindowInsetsInstalled) {
            ViewCompat.setOnApplyWindowInsetsListener(fallbackOverlay, (v, insets) -> {
                BannerNative_Admob.applySystemBarInsetsPaddingToBannerOverlay(
                        (FrameLayout) v, insets, alignTop);
                // Insets are returned unconsumed, so other views in the window still receive them.
                return insets;
            });
            fallbackOverlayWindowInsetsInstalled = true;
        }
        ViewCompat.requestApplyInsets(fallbackOverlay);
    }

    /**
     * Changes only the overlay's own gravity. Callers update the banner child's gravity
     * separately.
     */
    private void updateFallbackOverlayGravity() {
        if (fallbackOverlay == null) {
            return;
        }
        ViewGroup.LayoutParams lp = fallbackOverlay.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
            fallbackOverlay.setLayoutParams(lp);
        }
    }

    private boolean isActivityUsable() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Order matters: remove the insets listener, clear children, detach the overlay, then destroy
     * the AdView. The insets flag is reset so the next overlay gets a new listener.
     */
    private void tearDownFallbackUi() {
        if (fallbackOverlay != null) {
            try {
                ViewCompat.setOnApplyWindowInsetsListener(fallbackOverlay, null);
            } catch (Throwable ignored) {
            }
            fallbackOverlayWindowInsetsInstalled = false;
            fallbackOverlay.removeAllViews();
            ViewParent p = fallbackOverlay.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(fallbackOverlay);
            }
            fallbackOverlay = null;
        }
        if (fallbackAdView != null) {
            fallbackAdView.destroy();
            fallbackAdView = null;
        }
        fallbackBannerHasLoaded = false;
    }

    /** Shows the active native-first or banner-fallback UI. Prefer {@link #show(boolean)} to set alignment in the same hop. */
    public void show() {
        if (destroyed) {
            return;
        }
        // Set on the caller thread before the hop, so a fallback that is set up before the
        // runnable runs starts visible.
        bannerHiddenByUser = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    bannerUiVisible = true;
                    if (fallbackOverlay != null) {
                        fallbackOverlay.setVisibility(View.VISIBLE);
                        installFallbackOverlayWindowInsetsIfNeeded();
                    }
                } else if (nativeSlot != null) {
                    // The native slot gets the current alignment before show, so it anchors on the
                    // side last requested.
                    nativeSlot.setAlignTop(alignTop);
                    nativeSlot.show();
                }
            }
        });
    }

    /**
     * Sets top/bottom anchoring and shows in one main-thread hop.
     *
     * @param alignTop true to anchor top, false for bottom
     */
    public void show(boolean alignTop) {
        // The field is written before the hop. The banner branch reads the field when the runnable
        // runs, while the native branch uses the value passed to this call.
        this.alignTop = alignTop;
        bannerHiddenByUser = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    bannerUiVisible = true;
                    updateFallbackOverlayGravity();
                    if (fallbackAdView != null) {
                        ViewGroup.LayoutParams lp = fallbackAdView.getLayoutParams();
                        if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = NativeBannerAndNormalBanner_Admob.this.alignTop
                                    ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                    : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            fallbackAdView.setLayoutParams(lp);
                        }
                    }
                    if (fallbackOverlay != null) {
                        fallbackOverlay.setVisibility(View.VISIBLE);
                        installFallbackOverlayWindowInsetsIfNeeded();
                    }
                } else if (nativeSlot != null) {
                    nativeSlot.show(alignTop);
                }
            }
        });
    }

    /**
     * Re-anchor the active slot to top/bottom without changing visibility. Banner fallback updates the overlay
     * and banner gravity; otherwise the alignment is forwarded to the native slot.
     *
     * @param alignTop true to anchor top, false for bottom
     */
    public void setAlignTop(boolean alignTop) {
        this.alignTop = alignTop;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner) {
                    updateFallbackOverlayGravity();
                    if (fallbackAdView != null) {
                        ViewGroup.LayoutParams lp = fallbackAdView.getLayoutParams();
                        if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = NativeBannerAndNormalBanner_Admob.this.alignTop
                                    ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                    : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            fallbackAdView.setLayoutParams(lp);
                        }
                    }
                    installFallbackOverlayWindowInsetsIfNeeded();
                    return;
                }
                if (nativeSlot != null) {
                    nativeSlot.setAlignTop(alignTop);
                }
            }
        });
    }

    /** Hides the visible native banner or banner fallback without destroying the slot. */
    public void hide() {
        // Set immediately, so a fallback that is set up after this call starts hidden.
        bannerHiddenByUser = true;
        bannerUiVisible = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner && fallbackOverlay != null) {
                    fallbackOverlay.setVisibility(View.GONE);
                } else if (nativeSlot != null) {
                    nativeSlot.hide();
                }
            }
        });
    }

    /** Pauses the current ad/view and forwards lifecycle to the native slot when active. */
    public void onPause() {
        // Either view may be present, and each is paused on its own.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fallbackAdView != null) {
                    fallbackAdView.pause();
                }
                if (nativeSlot != null) {
                    nativeSlot.onPause();
                }
            }
        });
    }

    /** Resumes the current ad/view and forwards lifecycle to the native slot when active. */
    public void onResume() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fallbackAdView != null) {
                    fallbackAdView.resume();
                }
                if (nativeSlot != null) {
                    nativeSlot.onResume();
                }
            }
        });
    }

    /**
     * Native retry/rotation only runs while the native slot is active; no effect after switch to banner.
     *
     * @param enabled true to allow native-only retry/rotation, false to pause it
     */
    public void setAutoRefreshEnabled(boolean enabled) {
        // Ignored after the switch to banner. The setting is not remembered for the slot created
        // by the next load.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchedToBanner || nativeSlot == null) {
                    return;
                }
                nativeSlot.setAutoRefreshEnabled(enabled);
            }
        });
    }

    /** Native-only layout tuning; {@link #getBannerLayoutStyle()} reports {@link NativeBannerLayoutStyle#AUTO} after banner fallback. */
    public void setBannerLayoutStyle(@NonNull NativeBannerLayoutStyle style) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!switchedToBanner && nativeSlot != null) {
                    nativeSlot.setBannerLayoutStyle(style);
                }
            }
        });
    }

    /** Current native style, or {@link NativeBannerLayoutStyle#AUTO} once banner fallback is active. */
    @NonNull
    public NativeBannerLayoutStyle getBannerLayoutStyle() {
        // Read on the caller thread without a main-thread hop.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getBannerLayoutStyle();
        }
        return NativeBannerLayoutStyle.AUTO;
    }

    /**
     * Height of the native slot, or of the adaptive fallback banner (falling back to the last known
     * height or a 50dp estimate when the adaptive size cannot be computed).
     */
    public int computeAdaptiveBannerHeightPx() {
        // Native mode delegates. Otherwise the adaptive height is recomputed. If that throws, the
        // last known height is used. If none is known, a 50 dp estimate is used, for example 150
        // px at density 3, plus the extra pixels.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.computeAdaptiveBannerHeightPx();
        }
        try {
            DisplayMetricsCompat dm = readDisplayMetrics();
            int widthDp = Math.max((int) (dm.widthPixels / dm.density), 32);
            AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
            return size.getHeightInPixels(activity) + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(
                    activity);
        } catch (Throwable e) {
            if (lastFallbackBannerHeightPx > 0) {
                return lastFallbackBannerHeightPx;
            }
        }
        return (int) (50f * activity.getResources().getDisplayMetrics().density)
                + BannerNative_Admob.nativeBannerAdaptiveHeightExtrasPx(activity);
    }

    /** Last banner height including the system bar inset for the current alignment. */
    public int getLastBannerHeightPixels() {
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getLastBannerHeightPixels();
        }
        // The system bar inset for the current side is added on top of the creative height.
        int inset = BannerNative_Admob.nativeBannerSystemBarInsetForAlignPx(activity, alignTop);
        // The stored height is preferred. It is computed fresh only when no fallback has started
        // yet.
        int creative = lastFallbackBannerHeightPx > 0 ? lastFallbackBannerHeightPx : computeAdaptiveBannerHeightPx();
        return inset + creative;
    }

    /** Destroys the active native slot and banner fallback. */
    public void destroy() {
        // Flags are set on the caller thread, so callbacks that arrive before the teardown runs
        // return early. Views are released on the main thread.
        destroyed = true;
        deferredNativeFailure = null;
        waitingFirstBannerOutcome = false;
        hybridNativeHadSuccessfulLoad = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tearDownFallbackUi();
                if (nativeSlot != null) {
                    nativeSlot.destroy();
                    nativeSlot = null;
                }
            }
        });
    }

    /** Active ad unit—native or fallback. */
    @Nullable
    public String getAdUnitId() {
        // Null when the native slot has been released without a switch, for example after destroy
        // or after a native failure with no banner id.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getAdUnitId();
        }
        if (switchedToBanner && !TextUtils.isEmpty(bannerAdUnitId)) {
            return bannerAdUnitId;
        }
        return null;
    }

    /**
     * Mediation adapter from the active ad's {@code ResponseInfo}.
     */
    @Nullable
    public String getMediationAdapterClassName() {
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getMediationAdapterClassName();
        }
        // Local copy, so the null check and the reads use the same view.
        AdView banner = fallbackAdView;
        if (banner != null) {
            ResponseInfo ri = banner.getResponseInfo();
            if (ri != null) {
                return ri.getMediationAdapterClassName();
            }
        }
        return null;
    }

    /** Winning demand-source name for the active ad; empty string if unavailable. */
    @NonNull
    public String getAdSourceName() {
        // Normalizes a null source name from the native slot to "", so this getter never returns
        // null.
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceName();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo ri = fallbackAdView.getResponseInfo();
            if (ri != null) {
                AdapterResponseInfo ai = ri.getLoadedAdapterResponseInfo();
                if (ai != null) {
                    String v = ai.getAdSourceName();
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return "";
    }

    /** Winning demand-source id; empty string when unavailable. */
    @NonNull
    public String getAdSourceId() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceId();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo ri = fallbackAdView.getResponseInfo();
            if (ri != null) {
                AdapterResponseInfo ai = ri.getLoadedAdapterResponseInfo();
                if (ai != null) {
                    String v = ai.getAdSourceId();
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return "";
    }

    /** Winning adapter-instance name; empty string when unavailable. */
    @NonNull
    public String getAdSourceInstanceName() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceInstanceName();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo ri = fallbackAdView.getResponseInfo();
            if (ri != null) {
                AdapterResponseInfo ai = ri.getLoadedAdapterResponseInfo();
                if (ai != null) {
                    String v = ai.getAdSourceInstanceName();
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return "";
    }

    /** Winning adapter-instance id; empty string when unavailable. */
    @NonNull
    public String getAdSourceInstanceId() {
        if (!switchedToBanner && nativeSlot != null) {
            String s = nativeSlot.getAdSourceInstanceId();
            return s != null ? s : "";
        }
        if (fallbackAdView != null) {
            ResponseInfo ri = fallbackAdView.getResponseInfo();
            if (ri != null) {
                AdapterResponseInfo ai = ri.getLoadedAdapterResponseInfo();
                if (ai != null) {
                    String v = ai.getAdSourceInstanceId();
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return "";
    }

    /** Reads a string from response extras in the active ad path. */
    @Nullable
    public String getMediationValueByKey(@NonNull String key) {
        // The result is null when there is no active ad, no response yet, or no value for the key.
        if (!switchedToBanner && nativeSlot != null) {
            return nativeSlot.getMediationValueByKey(key);
        }
        AdView banner = fallbackAdView;
        if (banner != null) {
            ResponseInfo ri = banner.getResponseInfo();
            if (ri != null) {
                Bundle b = ri.getResponseExtras();
                if (b != null) {
                    return b.getString(key);
                }
            }
        }
        return null;
    }
}
