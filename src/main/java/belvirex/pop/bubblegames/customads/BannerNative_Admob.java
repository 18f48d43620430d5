/*
 * Shows a Google Mobile Ads native ad as a banner inside a FrameLayout overlay that is added to
 * the activity's decor view, and reloads it on a timer. loadAd stores the ad unit and settings and
 * calls loadInternal, which builds an AdLoader on the UI thread; a successful load is passed to
 * renderNativeAd, which inflates a store or strip layout, sizes its parts from the adaptive banner
 * height, binds the ad, and removes the previous banner's views a few frames later. A main-looper
 * Handler runs refreshRunnable after the refresh interval or a failure back-off delay. The shared
 * flags isDestroyed, isPaused, isVisible, isLoading and autoRefreshEnabled gate every load and
 * schedule step. Activity lifecycle callbacks registered by the constructor drive onPause and
 * onResume, destroy tears everything down, and a window-insets listener pads the overlay clear of
 * the status or navigation bar.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native ad shown as a banner in an overlay attached to the activity's decor view,
 * with auto-refresh, failure back-off and top/bottom alignment.
 */
public class BannerNative_Admob {

    private static final String TAG = "BannerNative_Admob";
    /**
     * Refresh interval in seconds used by the loadAd overloads that take no interval.
     */
    private static final int DEFAULT_REFRESH_SEC = 30;
    /**
     * Floor for the refresh interval: loadAd(id, 5) stores 15, while loadAd(id, 60) keeps 60.
     */
    private static final int MIN_REFRESH_SEC = 15;
    /** Retry delays after consecutive load failures. */
    private static final int FAILURE_RETRY_FIRST_SEC = 10;
    /**
     * Second retry delay; computeFailureBackoffDelaySec returns it when the failure streak is
     * exactly 2.
     */
    private static final int FAILURE_RETRY_SECOND_SEC = 20;
    /**
     * Delay used for the third and every later consecutive failure, so retries settle at one every
     * 30 seconds.
     */
    private static final int FAILURE_RETRY_MAX_SEC = 30;

    /**
     * Bound to the main looper, so refreshRunnable, and therefore every reload it triggers, starts
     * on the UI thread; destroy clears all callbacks and messages posted to this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single runnable shared by interval refreshes and failure retries; posting it again
     * replaces the pending one, because scheduleRefreshDelayed removes it first. The flags are
     * read again when it fires because hide, onPause or destroy may have run after it was posted.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed || isPaused || !isVisible || TextUtils.isEmpty(adUnitId)) {
                Log.d(TAG, "refreshRunnable skip destroyed=" + isDestroyed + " paused=" + isPaused
                        + " visible=" + isVisible + " unitEmpty=" + TextUtils.isEmpty(adUnitId));
                return;
            }
            Log.d(TAG, "refreshRunnable fire -> loadInternal");
            // loadInternal applies its own guards, including isLoading, so a refresh firing while
            // a request is in flight does nothing; the next refresh is scheduled from the load
            // callbacks.
            loadInternal();
        }
    };

    /**
     * The host activity supplies the context, the UI thread, the resources and the decor view that
     * holds the overlay.
     */
    private final Activity activity;
    /**
     * Optional callback target; every notify method checks it for null before use.
     */
    private final BannerNativeListener_Admob listener;
    /**
     * Null until ensureOverlayContainer creates it and again after detachOverlayContainer; during
     * a swap it briefly holds the old banner roots plus the new one, with the newest last.
     */
    private FrameLayout overlayContainer;

    /**
     * The ad currently bound or waiting for a render; replaced on each successful load and
     * released by destroyCurrentAd or by renderNativeAd on failure.
     */
    private NativeAd currentNativeAd;
    private String adUnitId;
    /**
     * Seconds between refreshes, already clamped to MIN_REFRESH_SEC by loadAd.
     */
    private int refreshIntervalSec = DEFAULT_REFRESH_SEC;
    /**
     * Chooses TOP or BOTTOM gravity for the overlay and the banner root, and which system bar
     * inset is added as padding.
     */
    private boolean alignTop = false;
    /**
     * Set by destroy and cleared by loadAd; checked by the refresh runnable, loads, the old-view
     * cleanup and the posted post-bind work.
     */
    private boolean isDestroyed = false;
    /**
     * Set before a request is posted and cleared in both load callbacks, so a second loadInternal
     * call cannot start an overlapping request.
     */
    private boolean isLoading = false;
    /** True between onPause and onResume; loads and refreshes are skipped meanwhile. */
    private boolean isPaused = false;
    /**
     * Whether the banner should be on screen; gates refresh scheduling, failure retries and the
     * overlay's VISIBLE or GONE state in applyBannerVisibilityUi.
     */
    private boolean isVisible = false;
    /** Set by {@link #hide()}; keeps a newly loaded ad from making the banner visible again. */
    private boolean bannerHiddenByUser = false;
    /**
     * When false, scheduleRefreshDelayed posts nothing, so no timed reloads or failure retries
     * happen.
     */
    private boolean autoRefreshEnabled = true;

    /**
     * Custom targeting pair; added to the request only when both key and value are non-null.
     */
    private String targetingKey;
    private String targetingValue;

    /**
     * Stored and returned by the getter and passed to resolveBannerLayout on the next render; the
     * banner already on screen is not re-laid out when it changes.
     */
    private NativeBannerLayoutStyle bannerLayoutStyle = NativeBannerLayoutStyle.AUTO;

    /** Height of the last rendered banner, without the system bar inset. */
    private int lastBannerHeightPx = 0;

    /**
     * Cleanup for the banner being replaced: removes its old views and destroys its ad. At most
     * one is pending, because every new schedule flushes the previous one first.
     */
    private Runnable pendingOldCleanupRunnable;
    /**
     * The frame callback counting down to the cleanup, kept so it can be removed from the
     * Choreographer before a flush runs the cleanup directly.
     */
    private Choreographer.FrameCallback pendingOldDestroyFrameCallback;
    /** Frames to wait before the replaced banner views and ad are destroyed. */
    private static final int OLD_NATIVE_DESTROY_FRAME_COUNT = 3;

    /** Consecutive failed loads; reset to {@code 0} on a successful load. */
    private int consecutiveLoadFailures = 0;

    /**
     * Kept so unregisterActivityLifecycle can remove the same instance;
     * activityLifecycleRegistered prevents a second registration.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    private boolean activityLifecycleRegistered;
    /**
     * Tracks whether the current overlay has the insets listener; reset by detachOverlayContainer
     * so a newly created overlay gets its own listener.
     */
    private boolean overlayWindowInsetsListenerInstalled;

    /**
     * Registers lifecycle callbacks right away, so pausing and resuming the host activity calls
     * onPause and onResume without the caller wiring them.
     */
    public BannerNative_Admob(Activity activity, BannerNativeListener_Admob listener) {
        this.activity = activity;
        this.listener = listener;
        registerActivityLifecycleIfNeeded();
    }

    /**
     * Does nothing without an activity or application; the callbacks are app-wide and are filtered
     * to this activity by reference.
     */
    private void registerActivityLifecycleIfNeeded() {
        if (activityLifecycleRegistered || activity == null) {
            return;
        }
        Application app = activity.getApplication();
        if (app == null) {
            return;
        }
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Application callbacks fire for every activity in the process, so only the host
                // activity's events are forwarded.
                if (resumed == activity) {
                    Log.d(TAG, "ActivityLifecycle onActivityResumed -> onResume()");
                    BannerNative_Admob.this.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity paused) {
                if (paused == activity) {
                    Log.d(TAG, "ActivityLifecycle onActivityPaused -> onPause()");
                    BannerNative_Admob.this.onPause();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        // Registered on the Application, so the callbacks stay in place until
        // unregisterActivityLifecycle removes them from destroy.
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        activityLifecycleRegistered = true;
        Log.i(TAG, "registerActivityLifecycleCallbacks (auto pause/resume from Activity)");
    }

    private void unregisterActivityLifecycle() {
        if (!activityLifecycleRegistered || activityLifecycleCallbacks == null || activity == null) {
            return;
        }
        // A failure while unregistering is logged, and the fields below are cleared either way.
        try {
            Application app = activity.getApplication();
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            }
        } catch (Exception e) {
            Log.w(TAG, "unregisterActivityLifecycle: " + e.getMessage());
        }
        activityLifecycleCallbacks = null;
        activityLifecycleRegistered = false;
        Log.d(TAG, "unregisterActivityLifecycleCallbacks");
    }

    /**
     * Stops any frame countdown and runs the pending cleanup immediately instead of dropping it,
     * so the replaced views and ad are still released. Called before a new swap, from
     * detachOverlayContainer and from destroy, which keeps at most one cleanup outstanding.
     */
    private void cancelAndFlushPendingOldNativeDestroy() {
        if (pendingOldDestroyFrameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(pendingOldDestroyFrameCallback);
            pendingOldDestroyFrameCallback = null;
        }
        if (pendingOldCleanupRunnable != null) {
            try {
                pendingOldCleanupRunnable.run();
            } catch (Exception e) {
                Log.w(TAG, "cancelAndFlush pending old cleanup: " + e.getMessage());
            }
            pendingOldCleanupRunnable = null;
        }
    }

    /**
     * Removes the old banner views and destroys the old ad only after a few frames,
     * so the new banner is already drawn when the old one goes away.
     */
    private void scheduleOldNativeDestroyAfterFrames(@NonNull List<View> oldRoots, @NonNull NativeAd oldAd) {
        // Flushing first means that a second swap within the frame window releases the earlier old
        // banner right away before this one is queued.
        cancelAndFlushPendingOldNativeDestroy();
        pendingOldCleanupRunnable = () -> {
            // Walks backwards so removing a view does not shift the ones still to be handled; each
            // root has its ad unbound and its images cleared before removal.
            for (int i = oldRoots.size() - 1; i >= 0; i--) {
                View oldChild = oldRoots.get(i);
                releaseBannerHierarchyForRemoval(oldChild);
                // The parent check covers roots that are no longer attached to the overlay by the
                // time the cleanup runs.
                ViewGroup parent = (ViewGroup) oldChild.getParent();
                if (parent != null) {
                    parent.removeView(oldChild);
                }
            }
            // The old ad is destroyed only after its views were unbound and removed.
            oldAd.destroy();
            Log.d(TAG, "old NativeAd destroyed after " + OLD_NATIVE_DESTROY_FRAME_COUNT + " frames");
        };
        // One-element arrays let the anonymous callback count down and repost itself, since
        // captured locals must be effectively final. With a count of 3, the first frame leaves 2
        // and reposts, the second leaves 1 and reposts, and the third reaches 0 and runs the
        // cleanup.
        final int[] framesLeft = {OLD_NATIVE_DESTROY_FRAME_COUNT};
        // Choreographer.getInstance belongs to the calling thread's looper; this method is reached
        // from renderNativeAd on the UI thread.
        Choreographer choreographer = Choreographer.getInstance();
        final Choreographer.FrameCallback[] holder = new Choreographer.FrameCallback[1];
        holder[0] = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long t) {
                // After destroy there is no new banner to keep on screen, so the countdown stops
                // and the cleanup runs at once.
                if (isDestroyed) {
                    pendingOldDestroyFrameCallback = null;
                    if (pendingOldCleanupRunnable != null) {
                        pendingOldCleanupRunnable.run();
                        pendingOldCleanupRunnable = null;
                    }
                    return;
                }
                if (--framesLeft[0] > 0) {
                    choreographer.postFrameCallback(holder[0]);
                    return;
                }
                pendingOldDestroyFrameCallback = null;
                if (pendingOldCleanupRunnable != null) {
                    pendingOldCleanupRunnable.run();
                    pendingOldCleanupRunnable = null;
                }
            }
        };
        // Stored so cancelAndFlushPendingOldNativeDestroy can remove the callback before it fires.
        pendingOldDestroyFrameCallback = holder[0];
        choreographer.postFrameCallback(holder[0]);
    }

    /**
     * Loads with the default 30-second interval and no targeting.
     */
    public void loadAd(@NonNull String adUnitId) {
        loadAd(adUnitId, DEFAULT_REFRESH_SEC, null, null);
    }

    /**
     * Loads with a refresh interval of {@code refreshIntervalSec} seconds (at least {@code MIN_REFRESH_SEC}).
     */
    public void loadAd(@NonNull String adUnitId, int refreshIntervalSec) {
        loadAd(adUnitId, refreshIntervalSec, null, null);
    }

    /**
     * Loads with targeting and the default interval.
     */
    public void loadAd(@NonNull String adUnitId,
                       @Nullable String targetingKey, @Nullable String targetingValue) {
        loadAd(adUnitId, DEFAULT_REFRESH_SEC, targetingKey, targetingValue);
    }

    /**
     * Every overload ends here. It clears isDestroyed, isPaused and the failure streak, so calling
     * it after destroy or onPause starts loading again; it does not register lifecycle callbacks
     * again. Visibility is not set here: a successful load makes the banner visible unless hide
     * was called.
     */
    public void loadAd(@NonNull String adUnitId,
                       int refreshIntervalSec,
                       @Nullable String targetingKey,
                       @Nullable String targetingValue) {
        this.adUnitId = adUnitId;
        // Interval clamp, e.g. 10 becomes 15.
        this.refreshIntervalSec = Math.max(refreshIntervalSec, MIN_REFRESH_SEC);
        this.targetingKey = targetingKey;
        this.targetingValue = targetingValue;
        isDestroyed = false;
        isPaused = false;
        consecutiveLoadFailures = 0;
        Log.i(TAG, "loadAd unitId=" + adUnitId + " refreshSec=" + this.refreshIntervalSec
                + " targeting=" + (targetingKey != null ? (targetingKey + "=" + targetingValue) : "none")
                + " isVisible=" + isVisible);
        // Returns at once when a request is already in flight, so calling loadAd twice quickly
        // starts a single request that uses the newest unit id and targeting.
        loadInternal();
    }

    /**
     * Flags are set on the caller's thread before the UI block runs, so a load completing in
     * between already sees isVisible true and bannerHiddenByUser false.
     */
    public void show() {
        bannerHiddenByUser = false;
        isVisible = true;
        Log.i(TAG, "show alignTop=" + alignTop + " hasAd=" + (currentNativeAd != null));
        activity.runOnUiThread(() -> {
            ensureOverlayContainer();
            if (currentNativeAd != null) {
                // An overlay that already has children still holds the current ad's views from an
                // earlier hide, so only gravity and visibility are updated instead of inflating
                // again.
                boolean reuseExisting =
                        overlayContainer != null && overlayContainer.getChildCount() > 0;
                if (reuseExisting) {
                    updateOverlayGravity();
                    updateBannerContentGravity();
                    overlayContainer.setVisibility(View.VISIBLE);
                    Log.d(TAG, "show: reuse existing banner views");
                } else if (!renderNativeAd(currentNativeAd)) {
                    Log.w(TAG, "show: renderNativeAd failed");
                }
            } else {
                Log.d(TAG, "show: no currentNativeAd yet (wait for load)");
            }
            // scheduleRefresh replaces any pending refresh, so each show restarts the full
            // interval countdown.
            if (autoRefreshEnabled && !isDestroyed && !isPaused) {
                scheduleRefresh();
            }
        });
    }

    /**
     * Sets the alignment before showing, so a newly created overlay gets the right gravity.
     */
    public void show(boolean alignTop) {
        this.alignTop = alignTop;
        show();
    }

    /**
     * Moves the overlay and the newest banner root to the other edge, then asks for insets again;
     * the insets listener reads alignTop when it runs, so the padding moves to the matching bar.
     */
    public void setAlignTop(boolean alignTop) {
        this.alignTop = alignTop;
        activity.runOnUiThread(() -> {
            updateOverlayGravity();
            updateBannerContentGravity();
            if (overlayContainer != null) {
                ViewCompat.requestApplyInsets(overlayContainer);
            }
        });
    }

    /**
     * Hides the overlay (GONE) and clears the refresh timer; the views and the ad are kept.
     */
    public void hide() {
        // bannerHiddenByUser stays set until show, so a load finishing while hidden does not make
        // the banner visible. The refresh runnable is removed and scheduling is blocked by
        // isVisible, but a request already in flight still completes and renders into the hidden
        // overlay.
        bannerHiddenByUser = true;
        isVisible = false;
        mainHandler.removeCallbacks(refreshRunnable);
        Log.i(TAG, "hide: overlay GONE (view tree kept), refresh cleared");
        activity.runOnUiThread(() -> {
            if (overlayContainer != null) {
                overlayContainer.setVisibility(View.GONE);
            }
        });
    }

    /** Stops auto-refresh until {@link #onResume()}; views stay as they are. */
    public void onPause() {
        // isPaused also makes loadInternal and the refresh runnable skip; a request already in
        // flight still completes and renders.
        isPaused = true;
        mainHandler.removeCallbacks(refreshRunnable);
        Log.d(TAG, "onPause: refresh timer cleared");
    }

    /**
     * Re-orders the media and chrome of each visible banner root through the strip controller;
     * onResume calls it after the views may have been redrawn or rebuilt.
     */
    private void restackBleedMediaZOrderOnVisibleBanners() {
        if (overlayContainer == null) {
            return;
        }
        for (int i = 0; i < overlayContainer.getChildCount(); i++) {
            View child = overlayContainer.getChildAt(i);
            if (child instanceof NativeAdView && child.getVisibility() == View.VISIBLE) {
                NativeBannerBottomStripController.restackBleedMediaBehindChrome((NativeAdView) child);
            }
        }
    }

    /** Restores the banner UI if needed and restarts auto-refresh. */
    public void onResume() {
        // A destroyed banner ignores resume. The pending refresh is removed before the UI block,
        // so the block below posts the only refresh.
        if (isDestroyed) return;
        isPaused = false;
        mainHandler.removeCallbacks(refreshRunnable);
        activity.runOnUiThread(() -> {
            // Recovery runs first so that restacking and the refresh act on the rebuilt views.
            recoverBannerUiIfNeeded();
            restackBleedMediaZOrderOnVisibleBanners();
            // scheduleRefresh itself skips when the banner is hidden, so a hidden banner stays
            // idle after resume.
            if (autoRefreshEnabled) {
                Log.d(TAG, "onResume: scheduleRefresh visible=" + isVisible);
                scheduleRefresh();
            }
        });
    }

    /**
     * Disabling removes the pending refresh at once; scheduleRefreshDelayed also refuses to post
     * while disabled.
     */
    public void setAutoRefreshEnabled(boolean enabled) {
        autoRefreshEnabled = enabled;
        Log.i(TAG, "setAutoRefreshEnabled " + enabled + " visible=" + isVisible);
        if (!enabled) {
            mainHandler.removeCallbacks(refreshRunnable);
            return;
        }
        // Re-enabling restarts the full interval only for a live, visible banner; otherwise the
        // next show or onResume schedules it.
        if (!isDestroyed && !isPaused && isVisible) {
            mainHandler.removeCallbacks(refreshRunnable);
            scheduleRefresh();
        }
    }

    /**
     * Takes effect on the next render; the current banner keeps its layout.
     */
    public void setBannerLayoutStyle(@NonNull NativeBannerLayoutStyle style) {
        bannerLayoutStyle = style;
        Log.i(TAG, "setBannerLayoutStyle " + style);
    }

    @NonNull
    public NativeBannerLayoutStyle getBannerLayoutStyle() {
        return bannerLayoutStyle;
    }

    /**
     * Flags are set synchronously so callbacks arriving later see isDestroyed; the UI block then
     * flushes the pending swap cleanup, detaches the overlay (unbinding its views) and destroys
     * the current ad after those views are unbound.
     */
    public void destroy() {
        isDestroyed = true;
        isPaused = true;
        isVisible = false;
        bannerHiddenByUser = false;
        lastBannerHeightPx = 0;
        // Drops refreshRunnable and everything else posted to mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
        unregisterActivityLifecycle();
        Log.i(TAG, "destroy");
        activity.runOnUiThread(() -> {
            cancelAndFlushPendingOldNativeDestroy();
            detachOverlayContainer();
            destroyCurrentAd();
        });
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private void loadInternal() {
        // Each skip leaves isLoading unchanged, so a skipped call does not interfere with a
        // request already in flight.
        if (isDestroyed || isPaused || isLoading || TextUtils.isEmpty(adUnitId)) {
            Log.d(TAG, "loadInternal skip destroyed=" + isDestroyed + " paused=" + isPaused
                    + " loading=" + isLoading + " unitEmpty=" + TextUtils.isEmpty(adUnitId));
            return;
        }
        // Set before the post, so a second call arriving before the UI block runs is already
        // skipped.
        isLoading = true;
        Log.d(TAG, "loadInternal start request");
        activity.runOnUiThread(() -> {
            // Video creatives start muted and do not request click-to-expand.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .setClickToExpandRequested(false)
                    .build();

            // The AdChoices icon is requested in the top-left corner.
            NativeAdOptions nativeOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                    .setVideoOptions(videoOptions)
                    .build();

            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // Loading and the failure streak are cleared first so both the success and
                        // the failure paths below start from a clean count.
                        isLoading = false;
                        consecutiveLoadFailures = 0;
                        Log.i(TAG, "onNativeAdLoaded isVisible=" + isVisible + " destroyed=" + isDestroyed);
                        // An ad arriving after destroy is destroyed without being shown.
                        if (isDestroyed) {
                            nativeAd.destroy();
                            return;
                        }
                        // The previous ad is kept so it can stay current if rendering fails, or be
                        // destroyed after the swap if it succeeds.
                        NativeAd prev = currentNativeAd;
                        // Each paid event is forwarded with its precision type, value in micros
                        // and currency code.
                        nativeAd.setOnPaidEventListener(adValue -> {
                            Log.i(TAG, "onPaidEvent precision=" + adValue.getPrecisionType()
                                    + " value=" + adValue.getValueMicros()
                                    + " currency=" + adValue.getCurrencyCode());
                            if (listener != null) {
                                listener.onPaidEvent(adValue.getPrecisionType(),
                                        adValue.getValueMicros(), adValue.getCurrencyCode());
                            }
                        });
                        currentNativeAd = nativeAd;
                        ensureOverlayContainer();
                        // A user hide wins over a fresh load; otherwise a completed load shows the
                        // banner even when show was never called.
                        if (!bannerHiddenByUser) {
                            isVisible = true;
                        }
                        // The previous ad is destroyed after the swap only when it is a different
                        // instance; destroying the ad being shown would break the new banner.
                        NativeAd destroyLater = (prev != null && prev != nativeAd) ? prev : null;
                        // renderNativeAd returns false before touching the old banner's views, so
                        // on failure the previous ad's views are still on screen and that ad
                        // becomes current again.
                        if (!renderNativeAd(nativeAd, destroyLater)) {
                            Log.w(TAG, "renderNativeAd failed after onNativeAdLoaded; skip onAdLoaded");
                            if (prev != null) {
                                currentNativeAd = prev;
                            } else {
                                if (currentNativeAd == nativeAd) {
                                    try {
                                        nativeAd.destroy();
                                    } catch (Throwable ignored) {
                                    }
                                    notifyBannerRenderFailed("overlay unavailable or render aborted");
                                }
                                currentNativeAd = null;
                            }
                            // Render failures count toward the streak; right after a load the
                            // streak was reset, so this makes it 1 and the retry waits 10 seconds.
                            consecutiveLoadFailures++;
                            if (isVisible) {
                                long retryDelaySec = computeFailureBackoffDelaySec();
                                scheduleRefreshDelayed(retryDelaySec * 1000L);
                            }
                            return;
                        }
                        // The listener hears onAdLoaded only after the banner was rendered.
                        notifyOnAdLoaded();
                        Log.i(TAG, "renderNativeAd swap done heightPx=" + lastBannerHeightPx + " uiVisible=" + isVisible);
                        // A hidden banner gets no refresh; show schedules one later.
                        if (!isVisible) {
                            return;
                        }
                        scheduleRefresh();
                    })
                    .withNativeAdOptions(nativeOptions)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError error) {
                            // Failure example: the first consecutive failure waits 10 s, the
                            // second 20 s, the third and later 30 s. The listener is told even
                            // when hidden, but a retry is scheduled only for a visible banner; the
                            // current ad and views are kept.
                            isLoading = false;
                            consecutiveLoadFailures++;
                            long retryDelaySec = computeFailureBackoffDelaySec();
                            Log.w(TAG, "onAdFailedToLoad code=" + error.getCode()
                                    + " msg=" + error.getMessage()
                                    + " visible=" + isVisible
                                    + " failStreak=" + consecutiveLoadFailures
                                    + " nextRetrySec=" + retryDelaySec);
                            // Converted to AdError so the listener gets one error type for both
                            // SDK failures and render failures.
                            notifyOnAdFailedToLoad(error);
                            if (isVisible) {
                                scheduleRefreshDelayed(retryDelaySec * 1000L);
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            // Impressions and clicks are passed straight to the listener when one
                            // is set.
                            if (listener != null) {
                                listener.onAdImpression();
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            if (listener != null) {
                                listener.onAdClicked();
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            notifyOnAdOpened();
                        }

                        @Override
                        public void onAdClosed() {
                            notifyOnAdClosed();
                        }
                    })
                    .build();

            // A fresh request is built for each load, so targeting changes from a later loadAd
            // apply to the next request.
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            if (targetingKey != null && targetingValue != null) {
                requestBuilder.addCustomTargeting(targetingKey, targetingValue);
            }

            adLoader.loadAd(requestBuilder.build());
        });
    }

    /**
     * Copies code, message and domain from the load error into a plain AdError.
     */
    private static AdError loadErrorToAdError(LoadAdError error) {
        return new AdError(error.getCode(), error.getMessage(), error.getDomain());
    }

    // ── Listener (main thread) ───────────────────────────────────────────────

    private static final String DOMAIN_BANNER_NATIVE = "belvirex.pop.bubblegames.customads";
    /**
     * Code reported with DOMAIN_BANNER_NATIVE for render failures, so the listener can tell them
     * apart from SDK load errors, which arrive through the same onAdFailedToLoad callback.
     */
    private static final int ERROR_CODE_BANNER_RENDER = 903;

    /**
     * Used when an ad loaded but could not be shown; the listener sees it as a failed load.
     */
    private void notifyBannerRenderFailed(String reason) {
        AdError err = new AdError(
                ERROR_CODE_BANNER_RENDER,
                "Native banner render: " + reason,
                DOMAIN_BANNER_NATIVE);
        if (listener != null) {
            listener.onAdFailedToLoad(err);
        }
    }

    private void notifyOnAdLoaded() {
        BannerNativeListener_Admob cb = listener;
        if (cb != null) {
            cb.onAdLoaded();
        }
    }

    private void notifyOnAdFailedToLoad(LoadAdError error) {
        AdError err = loadErrorToAdError(error);
        BannerNativeListener_Admob cb = listener;
        if (cb != null) {
            cb.onAdFailedToLoad(err);
        }
    }

    private void notifyOnAdOpened() {
        BannerNativeListener_Admob cb = listener;
        if (cb != null) {
            cb.onAdOpened();
        }
    }

    private void notifyOnAdClosed() {
        BannerNativeListener_Admob cb = listener;
        if (cb != null) {
            cb.onAdClosed();
        }
    }

    /** {@code null} until an ad unit id has been set. */
    @Nullable
    public String getAdUnitId() {
        // Maps both an unset and an empty id to null.
        return TextUtils.isEmpty(adUnitId) ? null : adUnitId;
    }

    /**
     * Adapter class name from the current ad's response info; null without an ad or response info.
     */
    @Nullable
    public String getMediationAdapterClassName() {
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            return currentNativeAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }

    /**
     * Returns an empty string when there is no ad, no response info or no loaded adapter info; the
     * three methods below follow the same pattern.
     */
    @NonNull
    public String getAdSourceName() {
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            ResponseInfo ri = currentNativeAd.getResponseInfo();
            AdapterResponseInfo ar = ri.getLoadedAdapterResponseInfo();
            if (ar != null) return ar.getAdSourceName();
        }
        return "";
    }

    @NonNull
    public String getAdSourceId() {
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            ResponseInfo ri = currentNativeAd.getResponseInfo();
            AdapterResponseInfo ar = ri.getLoadedAdapterResponseInfo();
            if (ar != null) return ar.getAdSourceId();
        }
        return "";
    }

    @NonNull
    public String getAdSourceInstanceName() {
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            ResponseInfo ri = currentNativeAd.getResponseInfo();
            AdapterResponseInfo ar = ri.getLoadedAdapterResponseInfo();
            if (ar != null) return ar.getAdSourceInstanceName();
        }
        return "";
    }

    @NonNull
    public String getAdSourceInstanceId() {
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            ResponseInfo ri = currentNativeAd.getResponseInfo();
            AdapterResponseInfo ar = ri.getLoadedAdapterResponseInfo();
            if (ar != null) return ar.getAdSourceInstanceId();
        }
        return "";
    }

    /** Value for {@code key} in {@link ResponseInfo#getResponseExtras()}. */
    public String getMediationValueByKey(@NonNull String key) {
        // Returns an empty string without an ad or extras; Bundle.getString returns null when the
        // key is missing, so callers can receive either.
        if (currentNativeAd != null && currentNativeAd.getResponseInfo() != null) {
            Bundle extras = currentNativeAd.getResponseInfo().getResponseExtras();
            if (extras != null) {
                return extras.getString(key);
            }
        }
        return "";
    }

    // ── Adaptive banner height ──────────────

    /**
     * Anchored adaptive banner height for the screen width plus the layout's extra slot height;
     * falls back to 50dp on error.
     */
    public int computeAdaptiveBannerHeightPx() {
        // Width in dp from the display metrics, e.g. 1080 px at density 2.75 gives 392 dp; at
        // least 32 dp is passed to the SDK for the anchored adaptive height, and the layout extras
        // are added on top.
        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int widthDp = (int) (dm.widthPixels / dm.density);
            int outerDp = Math.max(widthDp, 32);
            int adMobFrameHeightPx = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, outerDp)
                    .getHeightInPixels(activity);
            return adMobFrameHeightPx + nativeBannerAdaptiveHeightExtrasPx(activity);
        } catch (Exception e) {
            Log.w(TAG, "computeAdaptiveBannerHeightPx: " + e.getMessage());
            // Fallback is 50 dp plus the same extras, e.g. 150 px plus extras at density 3.
            return (int) (50f * activity.getResources().getDisplayMetrics().density)
                    + nativeBannerAdaptiveHeightExtrasPx(activity);
        }
    }

    /**
     * Sum of the extra slot height and the bottom CTA guard, both read from dimension resources.
     */
    public static int nativeBannerAdaptiveHeightExtrasPx(@NonNull Activity act) {
        return nativeBannerSlotHeightExtraVerticalPx(act) + nativeBannerBottomCtaClipGuardPx(act);
    }

    /**
     * A missing resource or a negative value yields 0, so the extras never shrink the banner.
     */
    static int nativeBannerSlotHeightExtraVerticalPx(@NonNull Activity act) {
        try {
            int extra = act.getResources().getDimensionPixelSize(R.dimen.native_banner_slot_height_extra_vertical);
            return Math.max(0, extra);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** {@code native_banner_height_bottom_cta_guard}. */
    static int nativeBannerBottomCtaClipGuardPx(@NonNull Activity act) {
        try {
            int guard = act.getResources().getDimensionPixelSize(R.dimen.native_banner_height_bottom_cta_guard);
            return Math.max(0, guard);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Status bar inset (top alignment) or navigation bar inset (bottom alignment) the banner has to clear.
     */
    public static int nativeBannerSystemBarInsetForAlignPx(@NonNull Activity act, boolean alignTop) {
        // Reads the decor view and its root insets; any failure yields no inset.
        try {
            Window w = act.getWindow();
            View decor = w.getDecorView();
            return resolveBannerSystemBarInsetPx(decor, ViewCompat.getRootWindowInsets(decor), alignTop);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns 0 when the bar is hidden by legacy system UI flags, or (bottom alignment) when the
     * decor view is already shorter than the display; otherwise the inset from the window insets.
     */
    static int resolveBannerSystemBarInsetPx(@Nullable View decor,
                                              @Nullable WindowInsetsCompat rootInsets,
                                              boolean alignTop) {
        // Checks run in order: a bar hidden by legacy flags gives 0, then for bottom alignment a
        // decor view shorter than the display gives 0, then missing insets give 0.
        if (isBannerAlignBarHiddenByLegacySysUi(decor, alignTop)) {
            return 0;
        }
        // For bottom alignment no padding is added when the decor view does not reach the bottom
        // of the physical display.
        if (!alignTop && isDecorShorterThanPhysicalDisplay(decor)) {
            return 0;
        }
        if (rootInsets == null) {return 0;}
        return systemBarInsetForWindowInsetsAlignPx(rootInsets, alignTop);
    }

    /**
     * Checks the legacy system UI visibility flags of the status bar (top) or the navigation bar (bottom).
     */
    private static boolean isBannerAlignBarHiddenByLegacySysUi(@Nullable View decor, boolean alignTop) {
        if (decor == null) {return false;}
        try {
            int ui = decor.getSystemUiVisibility();
            // The top mask tests status-bar fullscreen flags, the bottom mask the hide-navigation
            // flags; the immersive flags count as hidden for both edges.
            int mask = alignTop
                    ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                       | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    : (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                       | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Any overlapping bit means the bar is treated as hidden.
            return (ui & mask) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when the decor view is shorter than the real display height (with an 8px tolerance). */
    private static boolean isDecorShorterThanPhysicalDisplay(@Nullable View decor) {
        if (decor == null) {return false;}
        try {
            int decorHeight = decor.getHeight();
            // Before layout the height is 0, which is reported as not shorter.
            if (decorHeight <= 0) {return false;}
            Context ctx = decor.getContext();
            if (!(ctx instanceof Activity)) {return false;}
            Activity act = (Activity) ctx;
            Display display = act.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getRealMetrics(dm);
            // Example: with a real height of 2400 px, a decor of 2392 gives 2392 + 8 = 2400, not
            // below 2400, so false; a decor of 2270 gives true.
            final int tollerance = 8;
            return decorHeight + tollerance < dm.heightPixels;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static int systemBarInsetForWindowInsetsAlignPx(@NonNull WindowInsetsCompat rw, boolean alignTop) {
        // Reads the visibility of the bar that matches the alignment; if that call throws, the
        // code falls through and uses the inset value.
        int type = alignTop ? WindowInsetsCompat.Type.statusBars()
                            : WindowInsetsCompat.Type.navigationBars();
        try {
            if (!rw.isVisible(type)) {return 0;}
        } catch (Throwable ignored) { }
        // The inset comes from the system bars type, using the top edge for top alignment and the
        // bottom edge otherwise, clamped at 0.
        Insets insets = rw.getInsets(WindowInsetsCompat.Type.systemBars());
        int rawInset = alignTop ? insets.top : insets.bottom;
        return Math.max(0, rawInset);
    }

    /**
     * Pads only the aligned edge and zeroes the others; the root view of an attached overlay is
     * the decor view, which the legacy-flag and height checks read.
     */
    static void applySystemBarInsetsPaddingToBannerOverlay(@NonNull FrameLayout overlay,
                                                           @Nullable WindowInsetsCompat insets,
                                                           boolean alignTop) {
        int pad = resolveBannerSystemBarInsetPx(overlay.getRootView(), insets, alignTop);
        if (alignTop) {
            overlay.setPadding(0, pad, 0, 0);
        } else {
            overlay.setPadding(0, 0, 0, pad);
        }
    }

    /** Banner height including the system bar inset; 0 when there is no ad. */
    public int getLastBannerHeightPixels() {
        // Adds the current inset to the last rendered height, e.g. 150 + 63 = 213 px. With an ad
        // but no render yet, the adaptive height is used as an estimate; with no ad, 0 is
        // returned.
        int inset = nativeBannerSystemBarInsetForAlignPx(activity, alignTop);
        if (lastBannerHeightPx > 0) {
            return lastBannerHeightPx + inset;
        }
        if (currentNativeAd != null) {
            return computeAdaptiveBannerHeightPx() + inset;
        }
        return 0;
    }

    // ── Auto-refresh scheduling ───────────────────────────────────────────────

    private void scheduleRefresh() {
        // Converts the interval to milliseconds, e.g. 30 s becomes 30000 ms.
        scheduleRefreshDelayed(refreshIntervalSec * 1000L);
    }

    private void scheduleRefreshDelayed(long delayMs) {
        // Same gates as the runnable; refusing here is what stops the refresh loop while hidden,
        // paused, destroyed or disabled.
        if (isDestroyed || isPaused || !autoRefreshEnabled || !isVisible) {
            Log.d(TAG, "scheduleRefresh skip destroyed=" + isDestroyed + " paused=" + isPaused
                    + " auto=" + autoRefreshEnabled + " visible=" + isVisible);
            return;
        }
        // Negative delays are clamped to 0, so the runnable is posted to run as soon as possible.
        long delay = delayMs < 0L ? 0L : delayMs;
        // Removing first keeps a single pending refresh, so the newest schedule replaces the
        // previous one.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, delay);
        Log.d(TAG, "scheduleRefresh postDelayedMs=" + delay + " intervalSec=" + refreshIntervalSec);
    }

    /** @return retry delay in seconds for the current failure streak. */
    private long computeFailureBackoffDelaySec() {
        // A streak of 0 or 1 gets the first delay, 2 the second, and anything higher the maximum.
        if (consecutiveLoadFailures <= 1) {
            return FAILURE_RETRY_FIRST_SEC;
        }
        if (consecutiveLoadFailures == 2) {
            return FAILURE_RETRY_SECOND_SEC;
        }
        return FAILURE_RETRY_MAX_SEC;
    }

    /** Unbinds the ad from the view tree and clears its images before the views are removed. */
    private static void releaseBannerHierarchyForRemoval(@Nullable View root) {
        // Unbinds the ad from a NativeAdView root and clears image drawables below it, so the
        // removed views stop holding the ad and its images.
        if (root == null) {
            return;
        }
        if (root instanceof NativeAdView) {
            try {
                ((NativeAdView) root).setNativeAd(null);
            } catch (Throwable ignored) {
            }
        }
        clearImageDrawablesRecursive(root);
    }

    /**
     * Depth-first over the view tree; ImageViews lose their drawable and MediaViews have the
     * optimizer's static cover cleared.
     */
    private static void clearImageDrawablesRecursive(@Nullable View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }
        if (v instanceof MediaView) {
            NativeAdMediaOptimizer.clearNativeBannerMediaStaticCover((MediaView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                clearImageDrawablesRecursive(vg.getChildAt(i));
            }
        }
    }

    /**
     * Usable means not finishing, not destroyed, and with a window and decor view; an exception
     * while reading the window counts as unusable.
     */
    private boolean isActivityUsable() {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        try {
            Window window = activity.getWindow();
            return window != null && window.getDecorView() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Re-attaches and re-renders the banner when the overlay lost its parent or its children
     * (e.g. after returning from a full-screen ad).
     */
    private void recoverBannerUiIfNeeded() {
        // Recovery applies only to a live, visible banner that has an ad.
        if (isDestroyed || !isVisible || currentNativeAd == null) {
            return;
        }
        if (!isActivityUsable()) {
            Log.w(TAG, "recoverBannerUiIfNeeded: skip, activity not usable");
            return;
        }
        // detached means the overlay exists but lost its parent; emptyRoot covers a missing
        // overlay or one without children. When neither holds, nothing is done.
        boolean detached =
                overlayContainer != null && overlayContainer.getParent() == null;
        boolean emptyRoot =
                overlayContainer == null || overlayContainer.getChildCount() == 0;
        if (!detached && !emptyRoot) {
            return;
        }
        if (detached) {
            Log.i(TAG, "recoverBannerUiIfNeeded: overlay had no parent, release then re-attach");
            // A detached overlay is released before a fresh one is created, which also unbinds and
            // clears any views it still held.
            detachOverlayContainer();
        }
        Log.i(TAG, "recoverBannerUiIfNeeded: re-inflate banner (e.g. back from interstitial/RV)");
        // Creates and attaches a new overlay, then inflates the current ad into it.
        ensureOverlayContainer();
        if (overlayContainer != null && !renderNativeAd(currentNativeAd)) {
            Log.w(TAG, "recoverBannerUiIfNeeded: renderNativeAd failed");
        }
    }

    /**
     * Three cases: an attached overlay is kept, a detached overlay with a visible banner is
     * re-attached with its views, and in every other case a new overlay is created.
     */
    private void ensureOverlayContainer() {
        if (!isActivityUsable()) {
            Log.w(TAG, "ensureOverlayContainer: activity not usable");
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            return;
        }
        // Already attached: only gravity and insets are refreshed.
        if (overlayContainer != null && overlayContainer.getParent() != null) {
            updateOverlayGravity();
            installOverlayWindowInsetsListenerIfNeeded();
            return;
        }
        // A detached overlay that still shows a banner is re-attached; otherwise it is released.
        if (overlayContainer != null && overlayContainer.getParent() == null) {
            // The same container and its banner views go back onto the decor view, so no re-render
            // is needed.
            if (overlayContainer.getChildCount() > 0 && overlayContainerHasVisibleChild(overlayContainer)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
                overlayContainer.setLayoutParams(params);
                ((ViewGroup) decorView).addView(overlayContainer, params);
                updateOverlayGravity();
                installOverlayWindowInsetsListenerIfNeeded();
                return;
            }
            // A detached overlay with no visible banner is released and replaced below.
            detachOverlayContainer();
        }
        // Not clickable or focusable, so the overlay itself does not take touches or focus;
        // clipping is off so banner content can draw outside its bounds and into the inset
        // padding.
        overlayContainer = new FrameLayout(activity);
        overlayContainer.setClickable(false);
        overlayContainer.setFocusable(false);
        overlayContainer.setClipChildren(false);
        overlayContainer.setClipToPadding(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The overlay spans the width and wraps its content at the chosen edge of the decor view.
        params.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
        overlayContainer.setLayoutParams(params);
        ((ViewGroup) decorView).addView(overlayContainer, params);
        // Added as the last child of the decor view, so it draws above the activity content;
        // insets are requested so the padding is set.
        installOverlayWindowInsetsListenerIfNeeded();
    }

    /**
     * The listener is set once per overlay, but insets are requested on every call so the padding
     * follows the current alignment.
     */
    private void installOverlayWindowInsetsListenerIfNeeded() {
        if (overlayContainer == null) {
            return;
        }
        if (!overlayWindowInsetsListenerInstalled) {
            ViewCompat.setOnApplyWindowInsetsListener(overlayContainer, (v, insets) -> {
                // alignTop is read when insets are dispatched, not when the listener was created;
                // the insets are returned unconsumed.
                applySystemBarInsetsPaddingToBannerOverlay((FrameLayout) v, insets, alignTop);
                return insets;
            });
            overlayWindowInsetsListenerInstalled = true;
        }
        ViewCompat.requestApplyInsets(overlayContainer);
    }

    /**
     * Only FrameLayout params carry gravity, which is what the overlay gets when added to the
     * decor view.
     */
    private void updateOverlayGravity() {
        if (overlayContainer == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = overlayContainer.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            params.gravity = alignTop ? Gravity.TOP : Gravity.BOTTOM;
            overlayContainer.setLayoutParams(params);
        }
    }

    /** The most recently added child of the overlay. */
    @Nullable
    private View getBannerContentRoot() {
        // The newest banner root is the last child, because renderNativeAd appends it before
        // removing the old ones.
        if (overlayContainer == null || overlayContainer.getChildCount() == 0) {
            return null;
        }
        return overlayContainer.getChildAt(overlayContainer.getChildCount() - 1);
    }

    /**
     * Re-applies TOP or BOTTOM with horizontal centring to the newest banner root, matching the
     * params set in renderNativeAd.
     */
    private void updateBannerContentGravity() {
        View contentRoot = getBannerContentRoot();
        if (contentRoot == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = contentRoot.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            params.gravity = alignTop
                    ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            contentRoot.setLayoutParams(params);
        }
    }

    /**
     * Clears the insets listener and its flag, flushes any pending swap cleanup, unbinds and
     * clears every remaining root, removes them and the overlay itself, and drops the reference.
     * The current ad is not destroyed here.
     */
    private void detachOverlayContainer() {
        if (overlayContainer == null) {
            return;
        }
        overlayWindowInsetsListenerInstalled = false;
        try {
            ViewCompat.setOnApplyWindowInsetsListener(overlayContainer, null);
        } catch (Throwable ignored) {
        }
        cancelAndFlushPendingOldNativeDestroy();
        for (int i = 0; i < overlayContainer.getChildCount(); i++) {
            releaseBannerHierarchyForRemoval(overlayContainer.getChildAt(i));
        }
        overlayContainer.removeAllViews();
        ViewParent parent = overlayContainer.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(overlayContainer);
        }
        overlayContainer = null;
    }

    /**
     * True as soon as one child is VISIBLE; roots hidden during a swap are GONE and do not count.
     */
    private static boolean overlayContainerHasVisibleChild(@NonNull ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    // ── NativeAd render (native template tùy chỉnh + NativeAdView bên trong root) ──

    private boolean renderNativeAd(@NonNull NativeAd nativeAd) {
        // Render without a previous ad to destroy, used by show and recovery to re-inflate the
        // current ad.
        return renderNativeAd(nativeAd, null);
    }

    /**
     * Inflates and binds a new banner on top of the old one; the old views are hidden and removed
     * (together with {@code previousAdToDestroyAfterSwap}) after the swap.
     */
    private boolean renderNativeAd(@NonNull NativeAd nativeAd, @Nullable NativeAd previousAdToDestroyAfterSwap) {
        // Without an overlay the ad cannot be shown: it is destroyed, cleared if current, and
        // reported to the listener as a render failure.
        if (overlayContainer == null) {
            try {
                nativeAd.destroy();
            } catch (Throwable ignored) {
            }
            if (currentNativeAd == nativeAd) {
                currentNativeAd = null;
            }
            notifyBannerRenderFailed("overlay container not available");
            return false;
        }
        // Flushing first removes any earlier replaced banner, so oldChildCount below counts only
        // the banner currently on screen.
        cancelAndFlushPendingOldNativeDestroy();
        int oldChildCount = overlayContainer.getChildCount();
        // The template follows whether the ad has store text; see resolveBannerLayout.
        BannerLayoutPick layoutPick = resolveBannerLayout(nativeAd, bannerLayoutStyle);
        int layoutRes = layoutResForNativeBannerKind(layoutPick.kind);
        Log.i(TAG, "renderNativeAd template=" + layoutPick.kind
                + " layoutBleed=true"
                + " layoutRes=0x" + Integer.toHexString(layoutRes));
        // Measured before inflating; this height becomes both the root's fixed height and the
        // input for every inner size.
        int measuredPx = computeAdaptiveBannerHeightPx();
        // Inflated against the overlay for layout params but not attached; it is added only after
        // its assets are bound and sized.
        View adView = LayoutInflater.from(activity).inflate(layoutRes, overlayContainer, false);
        NativeAdView nativeAdView = adView.findViewById(R.id.native_banner_view);
        MediaView mediaView = adView.findViewById(R.id.native_banner_media);
        ImageView iconView = adView.findViewById(R.id.native_banner_icon);
        TextView headlineView = adView.findViewById(R.id.native_banner_headline);
        TextView bodyView = adView.findViewById(R.id.native_banner_body);
        TextView storeStar = adView.findViewById(R.id.native_banner_store);
        Button ctaView = adView.findViewById(R.id.native_banner_cta);
        TextView adAttribution = adView.findViewById(R.id.native_banner_ad_attribution);
        // Every required-view failure below follows one path: release the inflated views, destroy
        // the ad, clear it if current, report a render failure and return false, leaving the old
        // banner untouched.
        if (nativeAdView == null || mediaView == null) {
            Log.e(TAG, "Compliance: layout must include NativeAdView + MediaView @id/native_banner_media, res=0x"
                    + Integer.toHexString(layoutRes));
            releaseBannerHierarchyForRemoval(adView);
            nativeAd.destroy();
            if (currentNativeAd == nativeAd) {
                currentNativeAd = null;
            }
            notifyBannerRenderFailed("layout missing NativeAdView or native_banner_media");
            return false;
        }
        if (headlineView == null || ctaView == null || iconView == null) {
            Log.e(TAG, "Compliance: native banner layout missing headline/cta/icon, res=0x"
                    + Integer.toHexString(layoutRes));
            releaseBannerHierarchyForRemoval(adView);
            nativeAd.destroy();
            if (currentNativeAd == nativeAd) {
                currentNativeAd = null;
            }
            notifyBannerRenderFailed("layout missing required native_banner asset views");
            return false;
        }
        // The layout must carry a non-empty ad attribution label.
        if (adAttribution == null) {
            Log.e(TAG, "Compliance: native banner layout missing @id/native_banner_ad_attribution (Google ad badge), res=0x"
                    + Integer.toHexString(layoutRes));
            releaseBannerHierarchyForRemoval(adView);
            nativeAd.destroy();
            if (currentNativeAd == nativeAd) {
                currentNativeAd = null;
            }
            notifyBannerRenderFailed("layout missing native_banner_ad_attribution");
            return false;
        }
        // The label text comes from the layout itself; after trimming it must be non-empty.
        CharSequence attrText = adAttribution.getText();
        String attrTrim = attrText != null ? attrText.toString().trim() : "";
        if (TextUtils.isEmpty(attrTrim)) {
            Log.e(TAG, "Compliance: native_banner_ad_attribution text empty (need Ad/Advertisement/Sponsored), res=0x"
                    + Integer.toHexString(layoutRes));
            releaseBannerHierarchyForRemoval(adView);
            nativeAd.destroy();
            if (currentNativeAd == nativeAd) {
                currentNativeAd = null;
            }
            notifyBannerRenderFailed("native_banner_ad_attribution text empty");
            return false;
        }
        // The label and the AdChoices surface are forced visible in case the layout hid them.
        adAttribution.setVisibility(View.VISIBLE);
        try {
            adAttribution.setIncludeFontPadding(true);
        } catch (Throwable ignored) {
        }
        View adChoicesSurface = adView.findViewById(R.id.native_ad_choices);
        if (adChoicesSurface != null) {
            adChoicesSurface.setVisibility(View.VISIBLE);
        }
        // AdChoices is bound through the disclosure helper using the NativeAdView and the inflated
        // root.
        NativeAdDisclosureHelper.bindOfficialAdChoices(nativeAdView, adView);

        // Registering asset views lets the SDK attach the ad's click and impression handling to
        // them when setNativeAd runs.
        nativeAdView.setHeadlineView(headlineView);
        if (bodyView != null) {
            nativeAdView.setBodyView(bodyView);
        } else {
            try {
                nativeAdView.setBodyView(null);
            } catch (Throwable ignored) {
            }
        }
        nativeAdView.setCallToActionView(ctaView);
        nativeAdView.setIconView(iconView);
        nativeAdView.setMediaView(mediaView);

        // Text metrics and end ellipsizing are set before the text is filled in.
        NativeBannerViewStyler.stabilizeTextAndCtaMetrics(headlineView, bodyView, storeStar, ctaView);
        NativeBannerViewStyler.applyTextEllipsizeEnd(headlineView, bodyView, storeStar);

        // Store template: the body is hidden, the headline stays visible even when empty, and the
        // store line is cleared here and filled after binding by applyStoreRichAfterNativeBound.
        if (layoutPick.kind == BannerInflatedKind.STORE_RICH) {
            if (bodyView != null) {
                bodyView.setVisibility(View.GONE);
            }
            String h = nativeAd.getHeadline();
            if (!TextUtils.isEmpty(h)) {
                headlineView.setText(h);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setText("");
                headlineView.setVisibility(View.VISIBLE);
            }
            if (storeStar != null) {
                storeStar.setText("");
                storeStar.setVisibility(View.VISIBLE);
            }
        } else {
            String headline = nativeAd.getHeadline();
            if (TextUtils.isEmpty(headline)) {
                headlineView.setVisibility(View.GONE);
            } else {
                headlineView.setVisibility(View.VISIBLE);
                headlineView.setText(headline);
            }
            String body = nativeAd.getBody();
            if (bodyView != null) {
                if (TextUtils.isEmpty(body)) {
                    bodyView.setVisibility(View.GONE);
                } else {
                    bodyView.setVisibility(View.VISIBLE);
                    bodyView.setText(body);
                }
            }
        }
        // The CTA text comes from the ad; the styler handles the visibility of the button.
        NativeBannerViewStyler.ensureCtaAlwaysVisible(nativeAdView, ctaView, nativeAd.getCallToAction());

        // The icon is shown only when the ad supplies a drawable; otherwise it is GONE, and
        // ensureNativeBannerRowIconTopAfterSdkBind then skips it.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }

        // The strip template fills the store line now; the store template does it after binding.
        if (layoutPick.kind != BannerInflatedKind.STORE_RICH) {
            bindNativeBannerStoreLine(nativeAd, storeStar);
        }

        // The text block hides when none of its lines is visible.
        View textBlock = adView.findViewById(R.id.native_banner_text_block);
        if (layoutPick.kind != BannerInflatedKind.STORE_RICH) {
            updateNativeBannerTextBlockVisibility(textBlock, headlineView, bodyView, storeStar);
        }

        // Stored before layout so getLastBannerHeightPixels reports the new banner; fitEffect true
        // means the inner layouts skip the inline media clamp.
        lastBannerHeightPx = measuredPx;
        applyInnerLayoutForBannerKind(layoutPick.kind, nativeAdView, mediaView, iconView, ctaView,
                headlineView, bodyView, storeStar, lastBannerHeightPx, true);

        // Store and advertiser assets are registered after visibility is decided, because the
        // strip branch depends on the store line being visible.
        registerNativeBannerStoreAdvertiserAssets(nativeAdView, nativeAd, storeStar, headlineView, layoutPick.kind);

        // Full width at the measured height, placed at the aligned edge like the overlay.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                lastBannerHeightPx
        );
        lp.gravity = alignTop
                ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Add the new views first, then bind the ad.
        overlayContainer.addView(adView, lp);
        // Binding after the view is in the overlay and its assets are registered.
        nativeAdView.setNativeAd(nativeAd);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ensureNativeBannerRowIconTopAfterSdkBind(nativeAdView, layoutPick.kind, iconView, lastBannerHeightPx);
        final BannerLayoutPick postPick = layoutPick;
        // Runs later on the UI thread to redo alignment, ellipsizing, layering, text clamping and
        // CTA styling after the SDK bind; views are looked up again by id, and nothing is done if
        // the banner was destroyed or the overlay detached meanwhile.
        nativeAdView.post(() -> {
            if (isDestroyed || overlayContainer == null) {
                return;
            }
            ensureNativeBannerRowIconTopAfterSdkBind(nativeAdView, postPick.kind, iconView, lastBannerHeightPx);
            TextView postHead = nativeAdView.findViewById(R.id.native_banner_headline);
            TextView postBody = nativeAdView.findViewById(R.id.native_banner_body);
            TextView postStore = nativeAdView.findViewById(R.id.native_banner_store);
            if (postHead != null) {
                NativeBannerViewStyler.applyTextEllipsizeEnd(postHead, postBody, postStore);
            }
            NativeBannerBottomStripController.restackBleedMediaBehindChrome(nativeAdView);
            NativeBannerViewStyler.clampTextBlockToAvailableHeight(nativeAdView);
            NativeBannerBottomStripController.syncBottomStripForwardClicksIfShown(nativeAdView);
            if (postPick.kind == BannerInflatedKind.STRIP_ROW) {
                Button postCta = nativeAdView.findViewById(R.id.native_banner_cta);
                if (postCta != null && postCta.getVisibility() == View.VISIBLE) {
                    NativeBannerViewStyler.applyStripCompactCtaVisuals(nativeAdView, postCta);
                    NativeBannerViewStyler.ensureCtaAlwaysVisible(nativeAdView, postCta, postCta.getText());
                }
            } else if (postPick.kind == BannerInflatedKind.STORE_RICH) {
                Button postCta = nativeAdView.findViewById(R.id.native_banner_cta);
                if (postCta != null && postCta.getVisibility() == View.VISIBLE) {
                    NativeBannerViewStyler.applyStoreRichCtaVisuals(nativeAdView, postCta);
                    NativeBannerViewStyler.ensureCtaAlwaysVisible(
                            nativeAdView, postCta, postCta.getText());
                }
            }
        });
        // AdChoices sizing and media settings are applied after the ad is bound.
        NativeAdDisclosureHelper.applyNativeBannerAdChoicesDisplayBoxAfterNativeBound(adView);

        NativeAdMediaOptimizer.applyNativeBannerMediaViewAfterNativeBound(mediaView, nativeAd, true);
        enforceNativeBannerSingleMediaCrop(mediaView);
        applyNativeBannerMediaPolicyAndProminentCta(nativeAdView, layoutPick.kind);

        // The bottom media strip is cleared before the media and chrome are restacked.
        NativeBannerBottomStripController.clearBottomMediaStrip(nativeAdView);
        NativeBannerBottomStripController.restackBleedMediaBehindChrome(nativeAdView);
        if (layoutPick.kind == BannerInflatedKind.STRIP_ROW) {
            ensureNativeBannerRowIconTopAfterSdkBind(nativeAdView, layoutPick.kind, iconView, lastBannerHeightPx);
        }

        // Store template completion: headline and store fallbacks, then text block visibility and
        // ellipsizing again with the final text.
        if (layoutPick.kind == BannerInflatedKind.STORE_RICH) {
            View storeRow = adView.findViewById(R.id.native_banner_store_row);
            applyStoreRichAfterNativeBound(nativeAd, headlineView, storeStar, storeRow);
            updateNativeBannerTextBlockVisibility(textBlock, headlineView, bodyView, storeStar);
            NativeBannerViewStyler.applyTextEllipsizeEnd(headlineView, bodyView, storeStar);
        }

        // The new root was appended, so indices below oldChildCount are the old banner; they are
        // hidden at once. With an old ad they go after a few frames together with it; without one,
        // e.g. re-rendering the same ad from show or recovery, they are removed now.
        if (oldChildCount > 0) {
            List<View> oldRoots = new ArrayList<>(oldChildCount);
            for (int i = 0; i < oldChildCount; i++) {
                View oldChild = overlayContainer.getChildAt(i);
                oldRoots.add(oldChild);
                oldChild.setVisibility(View.GONE);
            }
            if (previousAdToDestroyAfterSwap != null) {
                scheduleOldNativeDestroyAfterFrames(oldRoots, previousAdToDestroyAfterSwap);
            } else {
                for (int i = oldRoots.size() - 1; i >= 0; i--) {
                    View oldChild = oldRoots.get(i);
                    releaseBannerHierarchyForRemoval(oldChild);
                    ViewGroup par = (ViewGroup) oldChild.getParent();
                    if (par != null) {
                        par.removeView(oldChild);
                    }
                }
            }
        } else if (previousAdToDestroyAfterSwap != null) {
            previousAdToDestroyAfterSwap.destroy();
        }
        // The overlay ends VISIBLE or GONE according to isVisible, so a load while hidden renders
        // without appearing.
        applyBannerVisibilityUi();
        return true;
    }

    /**
     * Skipped when there is no overlay or the banner is destroyed.
     */
    private void applyBannerVisibilityUi() {
        if (overlayContainer == null || isDestroyed) {
            return;
        }
        overlayContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /** Store template when the ad has store text, strip template otherwise. */
    private BannerLayoutPick resolveBannerLayout(@NonNull NativeAd nativeAd, @NonNull NativeBannerLayoutStyle selected) {
        // The choice depends on whether the ad has store text: store text selects the store
        // template, otherwise the strip template.
        if (hasStoreText(nativeAd)) {
            return new BannerLayoutPick(BannerInflatedKind.STORE_RICH);
        }
        return new BannerLayoutPick(BannerInflatedKind.STRIP_ROW);
    }

    /**
     * Any kind other than STORE_RICH maps to the plain layout.
     */
    private static int layoutResForNativeBannerKind(@NonNull BannerInflatedKind kind) {
        switch (kind) {
            case STORE_RICH:
                return R.layout.pop_native_banner_view_store;
            case STRIP_ROW:
            default:
                return R.layout.pop_native_banner_view_plain;
        }
    }

    /**
     * Treats an exception from the ad as no store text.
     */
    private static boolean hasStoreText(@NonNull NativeAd ad) {
        try {
            return !TextUtils.isEmpty(ad.getStore());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fills an empty headline with the advertiser and an empty store line with the store name,
     * hiding the store row when there is nothing to show.
     */
    private static void applyStoreRichAfterNativeBound(@NonNull NativeAd nativeAd,
                                                        @NonNull TextView headlineView,
                                                        @Nullable TextView storeStar,
                                                        @Nullable View storeRow) {
        // An empty headline falls back to the advertiser, matching
        // registerNativeBannerStoreAdvertiserAssets, which registers the headline as the
        // advertiser view in that case; with neither, the headline hides.
        if (TextUtils.isEmpty(headlineView.getText())) {
            String adv = nativeAd.getAdvertiser();
            if (!TextUtils.isEmpty(adv)) {
                headlineView.setText(adv);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }
        }
        // The store line was cleared during render, so it takes the ad's store name; if it is
        // still empty, the line and its row are hidden.
        if (storeStar != null) {
            CharSequence cur = storeStar.getText();
            if (TextUtils.isEmpty(cur)) {
                String st = nativeAd.getStore();
                if (!TextUtils.isEmpty(st)) {
                    storeStar.setText(st);
                }
            }
            if (TextUtils.isEmpty(storeStar.getText())) {
                storeStar.setVisibility(View.GONE);
                if (storeRow != null) {
                    storeRow.setVisibility(View.GONE);
                }
            } else {
                // A shown store line gets the rating suffix and a bold face.
                nativeBannerAppendStarRatingToStoreText(nativeAd, storeStar);
                storeStar.setTypeface(Typeface.DEFAULT_BOLD);
                storeStar.setVisibility(View.VISIBLE);
                if (storeRow != null) {
                    storeRow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /** Appends the star rating as "StoreName · 4.0 ★" when the ad has a positive rating. */
    private static void nativeBannerAppendStarRatingToStoreText(@NonNull NativeAd ad, @NonNull TextView storeStar) {
        // Exceptions are swallowed, leaving the text as it was.
        try {
            Double star = ad.getStarRating();
            // Missing, zero, negative, NaN or infinite ratings add no suffix.
            if (star == null || star <= 0d || Double.isNaN(star) || Double.isInfinite(star)) {
                return;
            }
            CharSequence cur = storeStar.getText();
            String base = cur != null ? cur.toString().trim() : "";
            if (TextUtils.isEmpty(base)) {
                return;
            }
            // Rating already appended.
            if (base.contains(" \u00b7 ") && base.endsWith("\u2605")) {
                // Re-calls on the same view leave the text unchanged instead of appending a second
                // rating.
                return;
            }
            // Locale.US fixes '.' as the decimal separator; a store "Store" with rating 3.96
            // becomes "Store · 4.0 ★".
            DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            storeStar.setText(base + " \u00b7 " + df.format(star) + " \u2605");
        } catch (Throwable ignored) {
        }
    }

    /** True when only the headline is visible (no body, no store line). */
    private static boolean nativeBannerStripSingleHeadlineOnly(@Nullable TextView head,
                                                               @Nullable TextView body,
                                                               @Nullable TextView store) {
        // False without a visible headline; true only when neither the body nor the store line is
        // visible.
        if (head == null || head.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (body != null && body.getVisibility() == View.VISIBLE) {
            return false;
        }
        return !(store != null && store.getVisibility() == View.VISIBLE);
    }

    /**
     * Clears both store and advertiser registration first, so at most one of them is set by the
     * branches below.
     */
    private static void registerNativeBannerStoreAdvertiserAssets(@NonNull NativeAdView nativeAdView,
                                                                  @NonNull NativeAd ad,
                                                                  @Nullable TextView storeView,
                                                                  @NonNull TextView headline,
                                                                  @NonNull BannerInflatedKind kind) {
        try {
            nativeAdView.setStoreView(null);
        } catch (Throwable ignored) {
        }
        try {
            nativeAdView.setAdvertiserView(null);
        } catch (Throwable ignored) {
        }
        // Store template: the store view is registered when the ad has a store, and the headline
        // doubles as the advertiser view only when the ad lacks a headline.
        if (kind == BannerInflatedKind.STORE_RICH) {
            if (storeView != null && !TextUtils.isEmpty(ad.getStore())) {
                nativeAdView.setStoreView(storeView);
            }
            // The headline shows the advertiser only when the ad has no headline.
            if (!TextUtils.isEmpty(ad.getAdvertiser()) && TextUtils.isEmpty(ad.getHeadline())) {
                nativeAdView.setAdvertiserView(headline);
            }
            return;
        }
        // Strip template: a visible store line shows the store if there is one, otherwise the
        // advertiser (see bindNativeBannerStoreLine), and is registered as the matching asset.
        if (storeView != null && storeView.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(ad.getStore())) {
                nativeAdView.setStoreView(storeView);
            } else if (!TextUtils.isEmpty(ad.getAdvertiser())) {
                nativeAdView.setAdvertiserView(storeView);
            }
        }
    }

    /**
     * Shows the store name or, failing that, the advertiser, with the rating suffix when the ad
     * has a valid rating; with neither, the line is GONE.
     */
    private static void bindNativeBannerStoreLine(@NonNull NativeAd ad, @Nullable TextView storeView) {
        if (storeView == null) {
            return;
        }
        String store = ad.getStore();
        if (TextUtils.isEmpty(store)) {
            store = ad.getAdvertiser();
        }
        if (TextUtils.isEmpty(store)) {
            storeView.setVisibility(View.GONE);
            return;
        }
        storeView.setText(store);
        nativeBannerAppendStarRatingToStoreText(ad, storeView);
        storeView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing text block is left alone; otherwise it is GONE only when all three lines are not
     * visible.
     */
    private static void updateNativeBannerTextBlockVisibility(@Nullable View textBlock,
                                                              @NonNull TextView headlineView,
                                                              @Nullable TextView bodyView,
                                                              @Nullable TextView storeStar) {
        if (textBlock == null) {
            return;
        }
        boolean anyVisible = headlineView.getVisibility() == View.VISIBLE
                || (bodyView != null && bodyView.getVisibility() == View.VISIBLE)
                || (storeStar != null && storeStar.getVisibility() == View.VISIBLE);
        textBlock.setVisibility(anyVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Forces the media visible with center-crop scaling, and sets the scale type again from a task
     * posted to the view so it holds after the UI work queued by binding.
     */
    private static void enforceNativeBannerSingleMediaCrop(@Nullable MediaView mediaView) {
        if (mediaView == null) return;
        try {
            mediaView.setVisibility(View.VISIBLE);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            mediaView.post(() -> {
                try {
                    mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the CTA height dimension as the design maximum and no top margin.
     */
    private int nativeBannerCtaClampedHeightPx(int slotHeightPx, float density, int preferredDp) {
        int designMax = activity.getResources().getDimensionPixelSize(R.dimen.native_banner_cta_height);
        return nativeBannerCtaClampedHeightPxForDesign(slotHeightPx, density, preferredDp, designMax, 0);
    }

    /** CTA top margin, reduced on compact rows. */
    private int nativeBannerStripLikeCtaTopMarginPx(int heightPx, float density) {
        // At density 2 the thresholds are 88 px (very compact) and 104 px (compact); an 80 px row
        // gets at most 4 px (2 dp), a 96 px row at most 8 px (4 dp), taller rows the dimension
        // value.
        int standard = activity.getResources().getDimensionPixelSize(R.dimen.native_banner_cta_margin_top_clear_ad_badge);
        if (nativeBannerIsVeryCompactRow(heightPx, density)) {
            return Math.min(standard, (int) (2f * density + 0.5f));
        }
        if (nativeBannerIsCompactRow(heightPx, density)) {
            return Math.min(standard, (int) (4f * density + 0.5f));
        }
        return standard;
    }

    /**
     * CTA height for a slot: at least {@code preferredDp} (and 18dp) up to {@code designMaxPx},
     * or the whole usable height when the slot is too small.
     */
    private int nativeBannerCtaClampedHeightPxForDesign(int slotHeightPx, float density, int preferredDp,
                                                         int designMaxPx, int ctaTopMarginPx) {
        // The top margin is capped at half the slot. When the preferred height fits, the result is
        // the larger of preferred, 18 dp and the cap; e.g. density 2, slot 100, margin 10,
        // preferred 22 dp, design max 70 gives usable 82, cap 70 and a CTA of 70 px.
        int topMarginCap = Math.max(0, slotHeightPx / 2);
        int safeTop = Math.min(Math.max(0, ctaTopMarginPx), topMarginCap);
        int slack = (int) (4f * density + 0.5f);
        int usable = Math.max(0, slotHeightPx - slack - safeTop);
        int cap = Math.min(designMaxPx, usable);
        int px = (int) (preferredDp * density + 0.5f);
        int minPx = (int) (18f * density + 0.5f);
        // For example, at density 2 with a 40 px slot, preferred 22 dp and margin 0: slack is
        // 8, so usable is 32. That is below 44, so the CTA takes 32 px.
        if (usable < px) {
            // Returns at least 1 px even when nothing is usable.
            return Math.max(1, usable);
        }
        return Math.max(Math.max(px, minPx), cap);
    }

    /**
     * Prominent CTA height is the regular CTA height plus the extra height used when there is no
     * inline media.
     */
    private static int nativeBannerProminentCtaDesignHeightPx(@NonNull Resources res) {
        return res.getDimensionPixelSize(R.dimen.native_banner_cta_height)
                + res.getDimensionPixelSize(R.dimen.native_banner_cta_extra_height_when_no_inline_media);
    }

    /** Two fifths of the view width (or of the screen width before layout). */
    private static int nativeBannerProminentCtaMaxWidthPx(@NonNull View ctaOrWide, float density) {
        // Falls back to the screen width before the view has been laid out; e.g. a 1000 px width
        // gives 400 px.
        int w = ctaOrWide.getWidth();
        int full = w >= 1 ? w : ctaOrWide.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, full * 2 / 5);
    }

    /**
     * Minimum width is 78% of the maximum but at least 48 dp and at most the maximum; e.g. maxW
     * 400 at density 2 gives max(96, 312) = 312 px.
     */
    private void applyNativeBannerProminentCtaVisuals(@NonNull NativeAdView nativeAdView, @NonNull Button cta) {
        Resources res = nativeAdView.getResources();
        cta.setBackgroundResource(R.drawable.pop_native_banner_cta_bg);
        float density = res.getDisplayMetrics().density;
        int maxW = nativeBannerProminentCtaMaxWidthPx(nativeAdView, density);
        int minFloor = (int) (48f * density + 0.5f);
        int minTarget = (int) (maxW * 0.78f + 0.5f);
        int minW = Math.min(maxW, Math.max(minFloor, minTarget));
        cta.setMaxWidth(maxW);
        cta.setMinWidth(minW);
        cta.setMaxEms(255);
        int padH = res.getDimensionPixelSize(R.dimen.native_banner_cta_padding_h_no_inline_media);
        int padV = res.getDimensionPixelSize(R.dimen.native_banner_cta_padding_v_no_inline_media);
        cta.setPaddingRelative(padH, padV, padH, padV);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.native_banner_cta_text_size_sp_no_inline_media));
        cta.setElevation(res.getDisplayMetrics().density * 4f);
    }

    /**
     * Both templates ensure the CTA is visible, stop if it is still hidden, apply their own
     * visuals, then check visibility again after restyling.
     */
    private void applyNativeBannerMediaPolicyAndProminentCta(@NonNull NativeAdView nativeAdView,
                                                             @NonNull BannerInflatedKind kind) {
        if (kind == BannerInflatedKind.STRIP_ROW || kind == BannerInflatedKind.STORE_RICH) {
            Button cta = nativeAdView.findViewById(R.id.native_banner_cta);
            if (cta != null) {
                NativeBannerViewStyler.ensureCtaAlwaysVisible(nativeAdView, cta, cta.getText());
            }
            if (cta == null || cta.getVisibility() != View.VISIBLE) {
                return;
            }
            if (kind == BannerInflatedKind.STORE_RICH) {
                NativeBannerViewStyler.applyStoreRichCtaVisuals(nativeAdView, cta);
            } else {
                NativeBannerViewStyler.applyStripCompactCtaVisuals(nativeAdView, cta);
            }
            NativeBannerViewStyler.ensureCtaAlwaysVisible(nativeAdView, cta, cta.getText());
        }
    }

    /** Re-applies icon and row alignment after the SDK has bound the ad. */
    private void ensureNativeBannerRowIconTopAfterSdkBind(@NonNull NativeAdView nativeAdView,
                                                          @NonNull BannerInflatedKind kind,
                                                          @NonNull ImageView iconView,
                                                          int expectedHeightPx) {
        // A GONE icon needs no alignment.
        if (iconView.getVisibility() == View.GONE) {
            return;
        }
        // Store template: the icon is pinned to the top of its row.
        if (kind == BannerInflatedKind.STORE_RICH) {
            ViewGroup.LayoutParams ilp = iconView.getLayoutParams();
            if (ilp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) ilp;
                ip.gravity = Gravity.TOP;
                iconView.setLayoutParams(ip);
            }
            return;
        }
        // Strip template: the row is realigned and the CTA resized, and clipping is turned off on
        // the strip row.
        if (kind == BannerInflatedKind.STRIP_ROW) {
            syncNativeBannerStripRowVerticalAlignment(nativeAdView, iconView, expectedHeightPx);
            View stripRowGuard = nativeAdView.findViewById(R.id.native_banner_strip_row);
            if (stripRowGuard instanceof ViewGroup) {
                ((ViewGroup) stripRowGuard).setClipChildren(false);
                ((ViewGroup) stripRowGuard).setClipToPadding(false);
            }
            return;
        }
    }

    /**
     * Centers the strip row vertically when only the headline is shown, top-aligns it otherwise,
     * and sizes the CTA for the row height.
     */
    private void syncNativeBannerStripRowVerticalAlignment(@NonNull NativeAdView nativeAdView,
                                                           @NonNull ImageView icon,
                                                           int expectedHeightPx) {
        // Only a LinearLayout strip row is handled; other layouts are left alone.
        View strip = nativeAdView.findViewById(R.id.native_banner_strip_row);
        if (!(strip instanceof LinearLayout)) {
            return;
        }
        LinearLayout stripRow = (LinearLayout) strip;
        boolean singleHeadlineOnly = nativeBannerStripSingleHeadlineOnly(
                nativeAdView.findViewById(R.id.native_banner_headline),
                nativeAdView.findViewById(R.id.native_banner_body),
                nativeAdView.findViewById(R.id.native_banner_store));
        float density = nativeAdView.getResources().getDisplayMetrics().density;
        // Content height excludes the NativeAdView padding; the module gap and the CTA sizes below
        // are based on it.
        int contentH = Math.max(0,
                expectedHeightPx - (nativeAdView.getPaddingTop() + nativeAdView.getPaddingBottom()));
        int moduleGap = nativeBannerModuleGapPx(contentH, density);
        // A lone headline centres the row; with more lines the icon, text and media align to the
        // top.
        int gravity = singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP;
        stripRow.setGravity(gravity);
        ViewGroup.LayoutParams ilp = icon.getLayoutParams();
        if (ilp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) ilp;
            ip.gravity = gravity;
            icon.setLayoutParams(ip);
        }
        View textBlock = nativeAdView.findViewById(R.id.native_banner_text_block);
        if (textBlock != null) {
            ViewGroup.LayoutParams tlp = textBlock.getLayoutParams();
            if (tlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) tlp;
                bp.gravity = gravity;
                textBlock.setLayoutParams(bp);
            }
        }
        MediaView mediaView = nativeAdView.findViewById(R.id.native_banner_media);
        if (mediaView != null) {
            ViewGroup.LayoutParams mplp = mediaView.getLayoutParams();
            if (mplp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) mplp;
                mp.gravity = singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP;
                mediaView.setLayoutParams(mp);
            }
        }
        Button cta = nativeAdView.findViewById(R.id.native_banner_cta);
        if (cta != null && cta.getVisibility() == View.VISIBLE) {
            // The CTA gets the content height minus the strip's own padding. When the strip's top
            // padding already reached 18 dp, the CTA top margin drops to 2 dp; otherwise the
            // compact-row margin applies. The height is then clamped against the prominent design
            // height with 22 dp preferred.
            int pt = stripRow.getPaddingTop();
            int pb = stripRow.getPaddingBottom();
            int ctaContentH = Math.max(0, contentH - pt - pb);
            int shiftCap = (int) (18f * density + 0.5f);
            int ctaTopMargin = pt >= shiftCap
                    ? (int) (2f * density + 0.5f)
                    : nativeBannerStripLikeCtaTopMarginPx(contentH, density);
            int targetCta = nativeBannerCtaClampedHeightPxForDesign(ctaContentH, density, 22,
                    nativeBannerProminentCtaDesignHeightPx(activity.getResources()), ctaTopMargin);
            // The styler adjusts the top margin to fit the chosen CTA height within the content
            // height.
            ctaTopMargin = NativeBannerViewStyler.clampCtaTopMarginPx(ctaContentH, targetCta, ctaTopMargin, density);
            ViewGroup.LayoutParams clpForCta = cta.getLayoutParams();
            if (clpForCta instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) clpForCta;
                cp.height = targetCta;
                cp.topMargin = ctaTopMargin;
                cp.setMarginStart(moduleGap);
                cp.gravity = Gravity.TOP;
                cta.setLayoutParams(cp);
            }
        }
    }

    /**
     * Dispatches to the store or strip inner layout; renderNativeAd passes the measured height and
     * fitEffect true.
     */
    private void applyInnerLayoutForBannerKind(@NonNull BannerInflatedKind kind,
                                               @NonNull NativeAdView nativeAdView,
                                               @NonNull MediaView mediaView,
                                               @NonNull ImageView iconView,
                                               @NonNull Button ctaView,
                                               @NonNull TextView headlineView,
                                               @Nullable TextView bodyView,
                                               @Nullable TextView storeView,
                                               int outerHeightPx,
                                               boolean fitEffect) {
        if (kind == BannerInflatedKind.STORE_RICH) {
            applyInnerLayoutStoreRich(nativeAdView, mediaView, iconView, ctaView, headlineView, storeView, outerHeightPx, fitEffect);
            return;
        }
        applyInnerLayoutStrip(nativeAdView, mediaView, iconView, ctaView, headlineView, bodyView, outerHeightPx, fitEffect);
    }

    /** Start padding of the strip row, at least 34dp. */
    private static int nativeBannerStripRowPadStartPx(int slotHeightPx, float density) {
        // E.g. at density 2 for a normal row: 44 + max(16, 24) = 68, compared with 68 for 34 dp,
        // giving 68 px.
        int safePadStart = (int) (22f * density + 0.5f);
        int minPad = (int) (8f * density + 0.5f);
        float padDp = nativeBannerIsVeryCompactRow(slotHeightPx, density) ? 8f
                : (nativeBannerIsCompactRow(slotHeightPx, density) ? 10f : 12f);
        int layoutPad = (int) (padDp * density + 0.5f);
        return Math.max(safePadStart + Math.max(minPad, layoutPad), (int) (34f * density + 0.5f));
    }

    /** Gap between icon, text, media and CTA: 3, 4 or 6dp depending on the row height. */
    private static int nativeBannerModuleGapPx(int slotHeightPx, float density) {
        // E.g. at density 2: 6 px for rows under 88 px, 8 px under 104 px, 12 px otherwise.
        int moduleGapDp = nativeBannerIsVeryCompactRow(slotHeightPx, density) ? 3
                : (nativeBannerIsCompactRow(slotHeightPx, density) ? 4 : 6);
        return (int) (moduleGapDp * density + 0.5f);
    }

    /**
     * Uses the icon side dimension, at least 1 px, or 36 dp if the resource cannot be read.
     */
    private int nativeBannerIconFixedSidePx() {
        try {
            return Math.max(1, activity.getResources().getDimensionPixelSize(R.dimen.native_banner_icon_fixed_side));
        } catch (Throwable ignored) {
            return (int) (36f * activity.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    /** Sizes the inline media as a square that fits the height left in the slot. */
    private void clampInlineNativeBannerMediaSize(@Nullable MediaView mediaView,
                                                  int slotHeightPx,
                                                  float density,
                                                  int extraBottomPx,
                                                  boolean withCta) {
        // The usable height is the slot minus content top padding, twice the compact vertical
        // margin and the CTA top margin when there is a CTA, and a 4 dp text allowance; the side
        // is that height capped by the inline media dimension, at least 1 px.
        if (mediaView == null) {
            return;
        }
        Resources res = activity.getResources();
        int padT = res.getDimensionPixelSize(R.dimen.native_banner_content_padding_top);
        int vMargin = withCta ? (int) ((nativeBannerIsVeryCompactRow(slotHeightPx, density) ? 5f
                : (nativeBannerIsCompactRow(slotHeightPx, density) ? 6f : 8f)) * 2 * density + 0.5f) : 0;
        int marT = withCta ? nativeBannerStripLikeCtaTopMarginPx(slotHeightPx, density) : 0;
        int textRolloff = (int) (4f * density + 0.5f);
        int contentTop = padT + vMargin + marT;
        int contentBottom = textRolloff + extraBottomPx;
        int usable = Math.max(0, slotHeightPx - contentTop - contentBottom);
        int designCap = res.getDimensionPixelSize(R.dimen.native_banner_inline_media_side);
        int side = Math.max(1, Math.min(designCap, usable));
        ViewGroup.LayoutParams lp = mediaView.getLayoutParams();
        if (lp != null) {
            lp.width = side;
            lp.height = side;
            mediaView.setLayoutParams(lp);
        }
    }

    /**
     * Store template sizing from the content height inside the NativeAdView padding; compact
     * thresholds pick smaller paddings, gaps and text.
     */
    private void applyInnerLayoutStoreRich(@NonNull NativeAdView nativeAdView,
                                           @NonNull MediaView mediaView,
                                           @NonNull ImageView icon,
                                           @NonNull Button cta,
                                           @NonNull TextView headline,
                                           @Nullable TextView store,
                                           int slotHeightPx,
                                           boolean fitEffect) {
        float density = activity.getResources().getDisplayMetrics().density;
        int contentH = Math.max(0, slotHeightPx - (nativeAdView.getPaddingTop() + nativeAdView.getPaddingBottom()));
        int padH = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 6f
                : (nativeBannerIsCompactRow(contentH, density) ? 8f : 10f)) * density + 0.5f);
        int padTop = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f)) * density + 0.5f);
        int topPadCap = (int) (18f * density + 0.5f);
        // Extra top padding grows toward a third of the content, capped at 18 dp, and the bottom
        // padding shrinks by the same amount down to 2 dp. E.g. density 2, content 120: padTop
        // max(16, min(36, 40)) = 36, padBottom max(4, 16 - 20) = 4.
        padTop = Math.max(padTop, Math.min(topPadCap, contentH / 3));
        int padBottomMin = (int) (2f * density + 0.5f);
        int padBottom = Math.max(padBottomMin, (int) (((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f))) * density + 0.5f)
                - Math.max(0, padTop - (int) (((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f))) * density + 0.5f)));
        // The icon is a fixed square pinned to the top.
        int iconSide = nativeBannerIconFixedSidePx();

        ViewGroup.LayoutParams icLp = icon.getLayoutParams();
        if (icLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) icLp;
            ip.width = iconSide;
            ip.height = iconSide;
            ip.gravity = Gravity.TOP;
            icon.setLayoutParams(ip);
        }

        // Content under 50 dp gets 12 sp headline and 10 sp store text; taller content gets 14 and
        // 11.
        if (contentH < (int) (50f * density)) {
            headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density);
            if (store != null) {
                store.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * density);
            }
        } else {
            headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density);
            if (store != null) {
                store.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * density);
            }
        }

        // The top section's params depend on its parent type; start and end padding clear the
        // AdChoices icon and the ad badge.
        View topSection = nativeAdView.findViewById(R.id.native_banner_top_section);
        int adChoicesStart = activity.getResources().getDimensionPixelSize(
                R.dimen.native_banner_adchoices_clear_padding_start);
        int endPad = activity.getResources().getDimensionPixelSize(
                R.dimen.native_banner_row_padding_end_for_ad_badge);
        int topStart = Math.max(padH, adChoicesStart);
        int topEnd = Math.max(padH, endPad);
        if (topSection != null && topSection.getParent() instanceof LinearLayout) {
            topSection.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            topSection.setPaddingRelative(topStart, padTop, topEnd, padBottom);
        } else if (topSection != null && topSection.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams tlp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP);
            topSection.setLayoutParams(tlp);
            topSection.setPaddingRelative(topStart, padTop, topEnd, padBottom);
        }

        int moduleGap = nativeBannerModuleGapPx(contentH, density);
        // The text block starts 4 dp plus the module gap after the icon.
        int textStartInset = (int) (4f * density + 0.5f);
        View textBlock = nativeAdView.findViewById(R.id.native_banner_text_block);
        if (textBlock != null) {
            ViewGroup.LayoutParams tlp = textBlock.getLayoutParams();
            if (tlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) tlp;
                tp.setMarginStart(textStartInset + moduleGap);
                textBlock.setLayoutParams(tp);
            }
        }

        // Media gap is 3 dp on compact rows and 4 dp otherwise; the start margin follows the 5, 6
        // or 8 dp steps.
        int mediaTextGapRich = (int) (((nativeBannerIsCompactRow(contentH, density) ? 3f : 4f) * density) + 0.5f);
        if (mediaView != null) {
            ViewGroup.LayoutParams mplp = mediaView.getLayoutParams();
            if (mplp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) mplp;
                int mediaMargin = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                        : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f)) * density + 0.5f);
                mp.setMarginStart(mediaMargin);
                mp.setMarginEnd(mediaTextGapRich);
                mediaView.setLayoutParams(mp);
            }
        }

        // When the top padding reached its 18 dp cap, the CTA keeps a 2 dp top margin; otherwise
        // the compact-row margin applies. The CTA maximum is its dimension minus 3 dp, with 20 dp
        // preferred.
        int ctaTopMargin = padTop < topPadCap ? nativeBannerStripLikeCtaTopMarginPx(contentH, density) : padBottomMin;
        int ctaMax = activity.getResources().getDimensionPixelSize(R.dimen.native_banner_cta_height)
                - (int) (3f * density + 0.5f);
        int targetCta = nativeBannerCtaClampedHeightPxForDesign(contentH, density, 20,
                Math.max(1, ctaMax), ctaTopMargin);
        ctaTopMargin = NativeBannerViewStyler.clampCtaTopMarginPx(contentH, targetCta, ctaTopMargin, density);
        ViewGroup.LayoutParams clpRich = cta.getLayoutParams();
        if (clpRich instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) clpRich;
            rp.height = targetCta;
            rp.topMargin = ctaTopMargin;
            rp.setMarginStart(moduleGap);
            cta.setLayoutParams(rp);
        }

        // renderNativeAd passes fitEffect true, so this inline media clamp runs only for callers
        // passing false.
        if (!fitEffect) {
            clampInlineNativeBannerMediaSize(mediaView, contentH, density, 0, true);
        }
    }

    private void applyInnerLayoutStrip(@NonNull NativeAdView nativeAdView,
                                       @NonNull MediaView mediaView,
                                       @NonNull ImageView icon,
                                       @NonNull Button cta,
                                       @NonNull TextView headline,
                                       @Nullable TextView body,
                                       int slotHeightPx,
                                       boolean fitEffect) {
        // Strip template sizing; the content root fills the NativeAdView.
        float density = activity.getResources().getDisplayMetrics().density;
        int contentH = Math.max(0, slotHeightPx - (nativeAdView.getPaddingTop() + nativeAdView.getPaddingBottom()));
        View contentRoot = nativeAdView.findViewById(R.id.native_banner_content);
        if (contentRoot != null) {
            contentRoot.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int stripPadStart = nativeBannerStripRowPadStartPx(contentH, density);
        int padH = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f)) * density + 0.5f);
        int padTop = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f)) * density + 0.5f);
        int topPadCap = (int) (18f * density + 0.5f);
        padTop = Math.max(padTop, Math.min(topPadCap, contentH / 3));
        int padBottomMin = (int) (2f * density + 0.5f);
        // Same padding trade as the store template: e.g. density 2, content 140 gives padH 16,
        // padTop 36, padBottom max(4, 16 - 20) = 4.
        int padBottom = Math.max(padBottomMin, padH - Math.max(0, padTop - padH));
        int endPad = Math.max((int) ((nativeBannerIsCompactRow(contentH, density) ? 8f : 10f) * density + 0.5f),
                activity.getResources().getDimensionPixelSize(R.dimen.native_banner_row_padding_end_for_ad_badge));
        TextView storeLine = nativeAdView.findViewById(R.id.native_banner_store);
        boolean singleHeadlineOnly = nativeBannerStripSingleHeadlineOnly(headline, body, storeLine);

        View stripRow = nativeAdView.findViewById(R.id.native_banner_strip_row);
        // A strip row inside a LinearLayout is restyled only when a bottom media strip exists;
        // inside a FrameLayout it sits at the bottom when fitEffect is set and at the top
        // otherwise.
        if (stripRow != null && stripRow.getParent() instanceof LinearLayout
                && nativeAdView.findViewById(R.id.native_banner_bottom_media_strip) != null) {
            stripRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            stripRow.setPaddingRelative(stripPadStart, padTop, endPad, padBottom);
        } else if (stripRow != null && stripRow.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    fitEffect ? Gravity.BOTTOM : Gravity.TOP);
            stripRow.setLayoutParams(flp);
            stripRow.setPaddingRelative(stripPadStart, padTop, endPad, padBottom);
        }
        if (stripRow instanceof LinearLayout) {
            ((LinearLayout) stripRow).setGravity(singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        }
        // Clipping is off so content can draw past the row and its padding.
        if (stripRow instanceof ViewGroup) {
            ViewGroup strip = (ViewGroup) stripRow;
            strip.setClipChildren(false);
            strip.setClipToPadding(false);
        }

        int moduleGap = nativeBannerModuleGapPx(contentH, density);
        // The icon, text block and media share the row gravity chosen by the lone-headline check.
        int iconSide = nativeBannerIconFixedSidePx();
        ViewGroup.LayoutParams icLp = icon.getLayoutParams();
        if (icLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) icLp;
            ip.width = iconSide;
            ip.height = iconSide;
            ip.setMarginEnd(moduleGap);
            ip.gravity = singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP;
            icon.setLayoutParams(ip);
        }
        View textBlock = nativeAdView.findViewById(R.id.native_banner_text_block);
        if (textBlock != null) {
            ViewGroup.LayoutParams tlp = textBlock.getLayoutParams();
            if (tlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) tlp;
                tp.gravity = singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP;
                textBlock.setLayoutParams(tp);
            }
        }
        if (mediaView != null) {
            ViewGroup.LayoutParams mplp = mediaView.getLayoutParams();
            if (mplp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) mplp;
                int mediaMargin = (int) ((nativeBannerIsVeryCompactRow(contentH, density) ? 5f
                        : (nativeBannerIsCompactRow(contentH, density) ? 6f : 8f)) * density + 0.5f);
                int mediaEnd = (int) ((nativeBannerIsCompactRow(contentH, density) ? 3f : 4f) * density + 0.5f);
                mp.setMarginStart(mediaMargin);
                mp.setMarginEnd(mediaEnd);
                mp.gravity = singleHeadlineOnly ? Gravity.CENTER_VERTICAL : Gravity.TOP;
                mediaView.setLayoutParams(mp);
            }
        }
        // CTA sizing as in the store template but with 22 dp preferred.
        int ctaTopMargin = padTop < topPadCap ? nativeBannerStripLikeCtaTopMarginPx(contentH, density) : padBottomMin;
        int ctaMax = activity.getResources().getDimensionPixelSize(R.dimen.native_banner_cta_height)
                - (int) (3f * density + 0.5f);
        int targetCta = nativeBannerCtaClampedHeightPxForDesign(contentH, density, 22,
                Math.max(1, ctaMax), ctaTopMargin);
        ctaTopMargin = NativeBannerViewStyler.clampCtaTopMarginPx(contentH, targetCta, ctaTopMargin, density);
        ViewGroup.LayoutParams clp = cta.getLayoutParams();
        if (clp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) clp;
            cp.height = targetCta;
            cp.topMargin = ctaTopMargin;
            cp.setMarginStart(moduleGap);
            cp.gravity = Gravity.TOP;
            cta.setLayoutParams(cp);
        }
        // Height left for text after the strip padding; used to decide how many body lines fit.
        int textColumnH = contentH - padTop - padBottom;
        if (contentH < (int) (52f * density)) {
            headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density);
            headline.setMaxLines(1);
            if (body != null) {
                body.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * density);
                body.setMaxLines(1);
            }
        } else {
            float headSp = 14f * density;
            headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, headSp);
            headline.setMaxLines(1);
            if (body != null) {
                float bodySp = 12f * density;
                body.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySp);
                float bodyLineH = bodySp * 1.4f;
                // Hide the body when less than most of one line fits under the headline.
                float bodyBudget = textColumnH - headSp * 1.4f - 2f * density;
                // E.g. density 2, content 140: column 100, headline 28 × 1.4 = 39.2, budget 100 -
                // 39.2 - 4 = 56.8; a body line is 33.6, so 56.8 passes 26.9 but not 60.5, giving
                // one line.
                if (bodyBudget < bodyLineH * 0.8f) {
                    body.setVisibility(View.GONE);
                } else {
                    body.setMaxLines(bodyBudget >= bodyLineH * 1.8f ? 2 : 1);
                }
            }
        }

        // Skipped for the fitEffect true passed by renderNativeAd.
        if (!fitEffect) {
            clampInlineNativeBannerMediaSize(mediaView, contentH, density, 0, true);
        }
    }

    /**
     * Destroys the current ad and clears the reference; destroy calls it after the views were
     * unbound.
     */
    private void destroyCurrentAd() {
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }
    }

    /**
     * Zero or negative heights are never compact, so unmeasured sizes get the normal spacing.
     */
    private static boolean nativeBannerIsCompactRow(int heightPx, float density) {
        return heightPx > 0 && heightPx < (int) (density * 52f + 0.5f);
    }

    private static boolean nativeBannerIsVeryCompactRow(int heightPx, float density) {
        return heightPx > 0 && heightPx < (int) (density * 44f + 0.5f);
    }

    /**
     * Snapshot of a MediaView's place in its parent: index, size, LinearLayout weight and margins,
     * or FrameLayout gravity, so the view can later be put back where it was.
     */
    private static final class NativeBannerSavedMediaSlot {
        @NonNull
        private final ViewGroup parent;
        private final int index;
        private final int width;
        private final int height;
        private final float linearWeight;
        private final int marginStart;
        private final int marginEnd;
        private final int marginTop;
        private final int marginBottom;
        private final int frameGravity;

        private NativeBannerSavedMediaSlot(@NonNull ViewGroup parent,
                                           int index,
                                           int width,
                                           int height,
                                           float linearWeight,
                                           int marginStart,
                                           int marginEnd,
                                           int marginTop,
                                           int marginBottom,
                                           int frameGravity) {
            this.parent = parent;
            this.index = index;
            this.width = width;
            this.height = height;
            this.linearWeight = linearWeight;
            this.marginStart = marginStart;
            this.marginEnd = marginEnd;
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
            this.frameGravity = frameGravity;
        }

        /**
         * The media view must have a ViewGroup parent; missing layout params are recorded as
         * MATCH_PARENT in both directions, and gravity defaults to top-start.
         */
        @NonNull
        static NativeBannerSavedMediaSlot capture(@NonNull MediaView mediaView) {
            ViewGroup parent = (ViewGroup) mediaView.getParent();
            int index = parent.indexOfChild(mediaView);
            ViewGroup.LayoutParams lp = mediaView.getLayoutParams();
            int w = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int h = lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT;
            float weight = 0f;
            int ms = 0;
            int me = 0;
            int mt = 0;
            int mb = 0;
            int g = Gravity.TOP | Gravity.START;
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                weight = llp.weight;
                ms = llp.getMarginStart();
                me = llp.getMarginEnd();
                mt = llp.topMargin;
                mb = llp.bottomMargin;
            } else if (lp instanceof FrameLayout.LayoutParams) {
                g = ((FrameLayout.LayoutParams) lp).gravity;
            }
            return new NativeBannerSavedMediaSlot(parent, index, w, h, weight, ms, me, mt, mb, g);
        }

        /**
         * Removes the view from wherever it is now, builds params for the recorded parent's type,
         * and re-inserts it at the recorded index when that index still fits, otherwise appends
         * it; e.g. index 2 in a parent with 1 child is appended.
         */
        void restore(@NonNull MediaView mediaView) {
            ViewGroup mediaParent = (ViewGroup) mediaView.getParent();
            if (mediaParent != null) {
                mediaParent.removeView(mediaView);
            }
            ViewGroup.LayoutParams lp;
            if (parent instanceof FrameLayout) {
                lp = new FrameLayout.LayoutParams(width, height, frameGravity);
            } else if (parent instanceof LinearLayout) {
                LinearLayout.LayoutParams llp =
                        new LinearLayout.LayoutParams(width, height, linearWeight);
                llp.setMarginStart(marginStart);
                llp.setMarginEnd(marginEnd);
                llp.topMargin = marginTop;
                llp.bottomMargin = marginBottom;
                lp = llp;
            } else {
                lp = new ViewGroup.LayoutParams(width, height);
            }
            int count = parent.getChildCount();
            if (index >= 0 && index <= count) {
                parent.addView(mediaView, index, lp);
            } else {
                parent.addView(mediaView, lp);
            }
        }
    }


    /**
     * Holds the template kind chosen for one render.
     */
    private static final class BannerLayoutPick {
        final BannerInflatedKind kind;

        BannerLayoutPick(BannerInflatedKind kind) {
            this.kind = kind;
        }
    }

    /**
     * The two inflatable templates, mapped to layouts by layoutResForNativeBannerKind.
     */
    private enum BannerInflatedKind {
        /** {@code pop_native_banner_view_plain}. */
        STRIP_ROW,
        /** {@code pop_native_banner_view_store}. */
        STORE_RICH

    }

}
