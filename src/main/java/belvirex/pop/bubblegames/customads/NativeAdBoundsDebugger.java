/*
 * Gathers geometry diagnostics for a NativeAdView and its asset views, writes them to the log
 * under one tag, and can draw a frame overlay on top of the ad. inspect is the entry point: it
 * checks isEnabled, then runs runInspect three times, once synchronously, once on the first posted
 * message and once 300 ms after that. Each pass measures every passed asset against the ad view in
 * screen, local, matrix, window and ancestor terms, tallies failures of registered assets, and
 * ends with SUMMARY and SUSPECT_SUMMARY lines. runInspect also calls helpers that dump the window
 * frame, the whole subtree, the SDK getter views and the display metrics. Only the T300 pass
 * attaches a BoundsOverlay child, replacing any earlier one; apart from that overlay, no state
 * survives a pass.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug-only native ad bounds logger + frame overlay.
 * Enabled when /data/local/tmp/native_ad_debug contains 1
 * or when /data/local/tmp/force_native_layout.txt exists.
 *
 * Strategy:
 * 1. Log NativeAdView bounds vs each asset view (passed-in assets
 *    + sdk getters via reflection) — global screen coordinates.
 * 2. Draw the ad view edge in RED, registered assets in GREEN (inside) or
 *    MAGENTA (flagged), unregistered assets in YELLOW via an overlay
 *    added on top of the NativeAdView.
 * 3. Dump the subtree (depth, visibility, bounds).
 * 4. Mark registered state for every view passed in.
 */
public final class NativeAdBoundsDebugger {
    /**
     * Shared tag for every log line written here, so the output of all passes and all helpers can
     * be filtered together with one logcat tag filter.
     */
    public static final String TAG = "NativeAdBounds";
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private NativeAdBoundsDebugger() {}

    /**
     * The flag files are read again on every call, so creating or deleting them changes the next
     * inspect call. Either condition alone enables output. Any I/O failure counts as disabled
     * because both helpers catch their exceptions and return false.
     */
    public static boolean isEnabled() {
        return fileEqualsOne("/data/local/tmp/native_ad_debug")
            || fileExists("/data/local/tmp/force_native_layout.txt");
    }

    /** Asset view with a display name and whether it is registered with the ad view. */
    public static final class NamedView {
        /**
         * Label used in every log line and summary list. It is also matched against Icon, Store*
         * and Star* to flag visible unregistered assets, so a visible unregistered entry is
         * expected to have a non-null name.
         */
        public final String name;
        /**
         * May be null; runInspect then logs view=NULL for the entry and skips it without counting
         * it anywhere.
         */
        public final View view;
        /**
         * Only registered entries feed the failure counters, the suspect list and the ancestor and
         * text dumps, and only they are drawn green or magenta. Unregistered entries are still
         * measured and logged, and are drawn yellow.
         */
        public final boolean registered;
        public NamedView(String name, View view, boolean registered) {
            this.name = name;
            this.view = view;
            this.registered = registered;
        }
    }

    /**
     * Main entry point. Call after setNativeAd has been applied
     * (this method defers to posted Runnables automatically).
     */
    public static void inspect(final String layoutName,
                               final NativeAdView nav,
                               final NamedView... views) {
        // Returns before any logging or posting when the ad view is null or output is disabled, so
        // a disabled run costs only the flag-file checks.
        if (nav == null || !isEnabled()) return;

        // Run once immediately (best effort before layout)
        runInspect(layoutName, "T_SYNC", nav, views);

        // Posted passes — run after layout and again 300 ms later
        final Runnable t0 = new Runnable() {
            // First posted pass; it normally runs after the pending layout traversal, so it sees
            // bounds that the synchronous T_SYNC pass may not have yet.
            public void run() {
                runInspect(layoutName, "T0", nav, views);
                // The 300 ms delay is counted from when T0 runs, not from when inspect returned.
                // This last pass is also the only one that attaches the overlay, so late layout
                // changes such as image loading are reflected in the drawn frames.
                nav.postDelayed(new Runnable() {
                    public void run() { runInspect(layoutName, "T300", nav, views); }
                }, 300);
            }
        };
        // If the ad view is not attached yet, Android keeps posted runnables until it is attached,
        // so T0 still runs once the view reaches a window.
        nav.post(t0);
    }

    // ─────────────────────────────────────────────────────────────────

    private static void runInspect(String layoutName, String phase,
                                   NativeAdView nav,
                                   NamedView[] views) {
        // Screen-space bounds of the ad view built from its on-screen origin plus its width and
        // height, which do not include scale. Every nav overflow check below is measured against
        // this rect; for example, origin (40,200) and size 1000x600 give [40,200,1040,800].
        int[] navLoc = new int[2];
        nav.getLocationOnScreen(navLoc);
        Rect navRect = new Rect(navLoc[0], navLoc[1],
                navLoc[0] + nav.getWidth(), navLoc[1] + nav.getHeight());

        Rect navVisible = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible on screen, and
        // navVisible is then logged as it stands.
        boolean navGvOk = nav.getGlobalVisibleRect(navVisible);

        // Header line that groups the pass; the matching END line closes it, so the lines of a
        // single phase can be cut out of interleaved logs.
        Log.i(TAG, "======== LAYOUT=" + layoutName + " phase=" + phase + " ========");
        Log.i(TAG, "NativeAdView screen=[" + navRect.left + "," + navRect.top + ","
                + navRect.right + "," + navRect.bottom + "] size="
                + navRect.width() + "x" + navRect.height()
                + " measured=" + nav.getMeasuredWidth() + "x" + nav.getMeasuredHeight()
                + " laidOut=" + (nav.isLaidOut() ? 1 : 0)
                + " attached=" + (nav.isAttachedToWindow() ? 1 : 0)
                + " pad(L,T,R,B)=(" + nav.getPaddingLeft() + "," + nav.getPaddingTop()
                + "," + nav.getPaddingRight() + "," + nav.getPaddingBottom() + ")"
                + " clipChildren=" + (nav.getClipChildren() ? 1 : 0)
                + " scale=(" + nav.getScaleX() + "," + nav.getScaleY() + ")"
                + " trans=(" + nav.getTranslationX() + "," + nav.getTranslationY() + ")"
                + " globalVisible=" + navGvOk
                + " visibleRect=[" + navVisible.left + "," + navVisible.top + ","
                + navVisible.right + "," + navVisible.bottom + "]");

        // ── Window-level frames ─────────────────────────────────────────
        dumpWindowFrames(phase, nav, navRect);

        // A zero width or height means layout has not given the ad view bounds yet, so every asset
        // comparison would be meaningless. The pass lists each registered asset as zero-sized and
        // returns early, which skips the tree dump, the SDK dump, the display metrics and, on
        // T300, the overlay as well.
        if (navRect.width() <= 0 || navRect.height() <= 0) {
            // Ad view not laid out yet — report every registered asset as zero-sized
            StringBuilder zeroNames = new StringBuilder();
            int zeroCnt = 0;
            if (views != null) {
                for (NamedView nv : views) {
                    // Null entries are skipped silently here, unlike the full pass below, which
                    // logs a warning for them.
                    if (nv == null || nv.view == null) continue;
                    if (nv.registered) {
                        zeroCnt++;
                        appendName(zeroNames, nv.name);
                    }
                }
            }
            // Uses the same keys as the full SUMMARY line, with the outside count fixed at 0 and
            // result PRE_LAYOUT_ZERO, so both shapes of the line parse alike.
            Log.i(TAG, "SUMMARY layout=" + layoutName + " phase=" + phase
                    + " registeredOutsideCount=0 outsideAssets=-"
                    + " registeredZeroCount=" + zeroCnt
                    + " zeroAssets=" + (zeroNames.length() == 0 ? "-" : zeroNames.toString())
                    + " result=PRE_LAYOUT_ZERO");
            // Always reports the pre-layout tag, so a pass that ended early still yields a
            // SUSPECT_SUMMARY line, just like a full pass.
            Log.i(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase
                    + " [PRE_LAYOUT_ZERO setNativeAd-before-layout]");
            return;
        }

        List<OverlayRect> overlays = new ArrayList<OverlayRect>();
        // The ad view frame is added first, so it is drawn beneath the asset frames, in opaque red
        // with a 6 px stroke against 3 px for assets.
        overlays.add(new OverlayRect("NativeAdView", navRect, 0xFFFF0000, 6f, true));

        // Six per-kind counters that count registered assets only. Each has a matching
        // comma-joined name list filled by appendName, and an empty list is printed as a dash in
        // SUMMARY.
        int outsideRegistered = 0;
        int zeroSizeRegistered = 0;
        int clippedRegistered = 0;
        int parentOverflowRegistered = 0;
        int localOutsideRegistered = 0;
        int matrixOutsideRegistered = 0;
        StringBuilder outsideNames = new StringBuilder();
        StringBuilder zeroNames = new StringBuilder();
        StringBuilder clippedNames = new StringBuilder();
        StringBuilder parentNames = new StringBuilder();
        StringBuilder localOutNames = new StringBuilder();
        StringBuilder matrixOutNames = new StringBuilder();
        // Collects bracketed tags such as [CLIPPED name clipPx=N] for registered problems. If it
        // stays empty, SUSPECT_SUMMARY prints none and is logged at info level instead of warn.
        StringBuilder suspectLines = new StringBuilder();

        if (views != null) {
            for (NamedView nv : views) {
                // A missing entry or view is logged with its name, or ? when the entry itself is
                // null, and contributes nothing else to the pass.
                if (nv == null || nv.view == null) {
                    Log.w(TAG, "phase=" + phase + " asset="
                            + (nv == null ? "?" : nv.name) + " view=NULL");
                    continue;
                }
                View v = nv.view;
                // Any visibility value other than VISIBLE or INVISIBLE is reported as GONE.
                String vis = v.getVisibility() == View.VISIBLE ? "VISIBLE"
                        : v.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                // Unscaled screen rect of the asset, built the same way as navRect, so the
                // overflow numbers below compare like with like.
                Rect vRect = new Rect(loc[0], loc[1],
                        loc[0] + v.getWidth(), loc[1] + v.getHeight());

                Rect vGlobal = new Rect();
                // False means none of the asset is on screen; the clip block below treats that
                // case separately.
                boolean globalVisibleOk = v.getGlobalVisibleRect(vGlobal);

                // Overflow vs nav bounds (global)
                int overflowL = Math.max(0, navRect.left - vRect.left);
                // Each side's overflow is how far the asset sticks out past that ad view edge,
                // clamped at zero. For example, nav right 1040 and asset right 1060 give overflowR
                // 20 while the other sides stay 0.
                int overflowT = Math.max(0, navRect.top - vRect.top);
                int overflowR = Math.max(0, vRect.right - navRect.right);
                int overflowB = Math.max(0, vRect.bottom - navRect.bottom);

                // An empty asset is never called outside, even if its origin lies beyond the ad
                // view, so ZERO_SIZE and OUTSIDE cannot both be reported for the same asset.
                boolean zeroSize = vRect.width() <= 0 || vRect.height() <= 0;
                boolean outside = !zeroSize && (overflowL > 0 || overflowT > 0
                        || overflowR > 0 || overflowB > 0);
                // Sum of the four clamped sides; it is used only in the log line and plays no part
                // in any decision.
                int totalOverflow = overflowL + overflowT + overflowR + overflowB;

                // Clip diagnostics: compare globalVisibleRect to screen bounds
                boolean clipMismatch = false;
                int clipL = 0, clipT = 0, clipR = 0, clipB = 0;
                // Clip amounts are only computed for a visible, non-empty asset whose visible rect
                // could be found. For example, asset [100,500,300,560] with visible rect
                // [100,500,300,540] gives clipB 20 and sets clipMismatch.
                if (!zeroSize && globalVisibleOk && v.getVisibility() == View.VISIBLE) {
                    clipL = Math.max(0, vGlobal.left   - vRect.left);
                    clipT = Math.max(0, vGlobal.top    - vRect.top);
                    clipR = Math.max(0, vRect.right    - vGlobal.right);
                    clipB = Math.max(0, vRect.bottom   - vGlobal.bottom);
                    // Any shrinkage on any side of the visible rect compared with the full rect
                    // counts as a mismatch, even when the asset lies wholly inside the ad view.
                    if (vGlobal.width() < vRect.width() || vGlobal.height() < vRect.height()
                            || vGlobal.left > vRect.left || vGlobal.top > vRect.top
                            || vGlobal.right < vRect.right || vGlobal.bottom < vRect.bottom) {
                        clipMismatch = true;
                    }
                } else if (!zeroSize && !globalVisibleOk && v.getVisibility() == View.VISIBLE) {
                    // A visible, non-empty asset with no visible part at all is a mismatch, and
                    // its clip fields are set so that clipPx equals width plus height; for 200x60
                    // that gives 260.
                    clipMismatch = true; // not attached / fully clipped
                    clipL = vRect.width(); clipT = vRect.height();
                }
                int totalClip = clipL + clipT + clipR + clipB;

                // offsetDescendantRectToMyCoords
                Rect local = new Rect(0, 0, v.getWidth(), v.getHeight());
                boolean offsetOk = true;
                try {
                    // This call throws IllegalArgumentException when the view is not a descendant
                    // of the ad view. offsetOk then stays false, local keeps its unconverted
                    // values, and the local checks are skipped.
                    nav.offsetDescendantRectToMyCoords(v, local);
                } catch (IllegalArgumentException e) {
                    offsetOk = false;
                }
                boolean localOutside = false;
                // Local containment is tested against 0..width and 0..height of the ad view, not
                // against its screen position, so it does not depend on where the ad sits on
                // screen.
                if (offsetOk && !zeroSize) {
                    if (local.left < 0 || local.top < 0
                            || local.right > nav.getWidth() || local.bottom > nav.getHeight()) {
                        localOutside = true;
                    }
                }
                // A value of -1 on all four sides marks that the asset is not inside the ad view's
                // hierarchy; otherwise each value is the clamped overflow past that edge.
                int localOverflowL = offsetOk ? Math.max(0, -local.left) : -1;
                int localOverflowT = offsetOk ? Math.max(0, -local.top) : -1;
                int localOverflowR = offsetOk ? Math.max(0, local.right - nav.getWidth()) : -1;
                int localOverflowB = offsetOk ? Math.max(0, local.bottom - nav.getHeight()) : -1;

                // Matrix / drawing rect
                RectF matrixRect = new RectF(0, 0, v.getWidth(), v.getHeight());
                Matrix m = new Matrix();
                v.transformMatrixToGlobal(m);
                m.mapRect(matrixRect);
                // Rounding to whole pixels lets the draw overflow use the same integer rules as
                // the layout overflow.
                Rect drawRect = new Rect(Math.round(matrixRect.left),
                        Math.round(matrixRect.top), Math.round(matrixRect.right),
                        Math.round(matrixRect.bottom));
                int dL = Math.max(0, navRect.left - drawRect.left);
                int dT = Math.max(0, navRect.top - drawRect.top);
                int dR = Math.max(0, drawRect.right - navRect.right);
                int dB = Math.max(0, drawRect.bottom - navRect.bottom);
                // Like outside, this flag is suppressed for zero-sized assets, so the two can be
                // compared directly.
                boolean matrixOutside = !zeroSize && (dL > 0 || dT > 0 || dR > 0 || dB > 0);

                // Parent containment chain
                String parentCheck = dumpParentContainment(v, nav, vRect);
                boolean parentOverflow = parentCheck != null;
                String contentCheck = dumpContentContainment(v, nav, vRect);
                boolean contentOverflow = contentCheck != null;

                // Location in window
                int[] winLoc = new int[2];
                // Window coordinates differ from screen coordinates by the window's own offset,
                // for example in dialogs or multi-window, so both are logged.
                v.getLocationInWindow(winLoc);
                Rect winRect = new Rect(winLoc[0], winLoc[1],
                        winLoc[0] + v.getWidth(), winLoc[1] + v.getHeight());

                // Offsets from the ad view's top-left corner. relR and relB are the asset's right
                // and bottom edges in that frame, not overflow amounts; for example, nav at
                // (40,200) and asset [140,250,340,300] give rel [100,50,300,100].
                int relL = vRect.left - navRect.left;
                int relT = vRect.top - navRect.top;
                int relR = vRect.right - navRect.left;
                int relB = vRect.bottom - navRect.top;

                // Verdict priority is ZERO_SIZE, then OUTSIDE, then CLIPPED_INSIDE. Parent, local,
                // matrix and content flags never change the verdict; they show up only in the
                // counters and the suspect lines.
                String verdict;
                if (zeroSize) verdict = "ZERO_SIZE";
                else if (outside) verdict = "OUTSIDE";
                else if (clipMismatch) verdict = "CLIPPED_INSIDE"; // inside min-bounds but global clip shorter
                else verdict = "INSIDE";

                // Each category is counted on its own, so a registered asset can appear in several
                // name lists and counts in the same pass.
                if (nv.registered && outside) {
                    outsideRegistered++;
                    appendName(outsideNames, nv.name);
                }
                if (nv.registered && zeroSize) {
                    zeroSizeRegistered++;
                    appendName(zeroNames, nv.name);
                }
                if (nv.registered && clipMismatch) {
                    clippedRegistered++;
                    appendName(clippedNames, nv.name);
                }
                if (nv.registered && parentOverflow) {
                    parentOverflowRegistered++;
                    appendName(parentNames, nv.name);
                }
                if (nv.registered && matrixOutside) {
                    matrixOutsideRegistered++;
                    appendName(matrixOutNames, nv.name);
                }
                if (nv.registered && localOutside) {
                    localOutsideRegistered++;
                    appendName(localOutNames, nv.name);
                }

                // One line per asset with every raw measurement, so a reader can redo any flag
                // from the logged numbers alone.
                Log.i(TAG, "phase=" + phase
                        + " asset=" + nv.name
                        + " registered=" + (nv.registered ? 1 : 0)
                        + " vis=" + vis
                        + " class=" + v.getClass().getSimpleName()
                        + " id=" + safeId(v)
                        + " screen=[" + vRect.left + "," + vRect.top + ","
                        + vRect.right + "," + vRect.bottom + "]"
                        + " rel=[" + relL + "," + relT + ","
                        + relR + "," + relB + "]"
                        + " size=" + vRect.width() + "x" + vRect.height()
                        + " measured=" + v.getMeasuredWidth() + "x" + v.getMeasuredHeight()
                        + " layout(" + v.getLeft() + "," + v.getTop() + ","
                        + v.getRight() + "," + v.getBottom() + ")"
                        + " scale=(" + v.getScaleX() + "," + v.getScaleY() + ")"
                        + " trans=(" + v.getTranslationX() + "," + v.getTranslationY() + ")"
                        + " globalVisible=" + globalVisibleOk
                        + " gv=[" + vGlobal.left + "," + vGlobal.top + "," + vGlobal.right + "," + vGlobal.bottom + "]"
                        + " overflow(L,T,R,B)=(" + overflowL + "," + overflowT + "," + overflowR + "," + overflowB + ")"
                        + " overflowPx=" + totalOverflow
                        + " clip(L,T,R,B)=(" + clipL + "," + clipT + "," + clipR + "," + clipB + ")"
                        + " clipPx=" + totalClip
                        + " clipMismatch=" + (clipMismatch ? 1 : 0)
                        + " local=[" + local.left + "," + local.top + ","
                        + local.right + "," + local.bottom + "]"
                        + " localOverflow=(" + localOverflowL + "," + localOverflowT
                        + "," + localOverflowR + "," + localOverflowB + ")"
                        + " localOutside=" + (localOutside ? 1 : 0)
                        + " draw=[" + drawRect.left + "," + drawRect.top + ","
                        + drawRect.right + "," + drawRect.bottom + "]"
                        + " drawOverflow=(" + dL + "," + dT + "," + dR + "," + dB + ")"
                        + " matrixOutside=" + (matrixOutside ? 1 : 0)
                        + " parentOverflow=" + (parentOverflow ? 1 : 0)
                        + " contentOverflow=" + (contentOverflow ? 1 : 0)
                        + " win=[" + winRect.left + "," + winRect.top + ","
                        + winRect.right + "," + winRect.bottom + "]"
                        + " verdict=" + verdict);

                // The more detailed ancestor and text dumps are produced only for registered
                // assets, to keep the log size in check.
                if (nv.registered) {
                    logAncestorChain(phase, nv.name, v, nav, vRect);
                    logTextMetrics(phase, nv.name, v);
                }

                // Per-asset WIN_VISIBLE overflow
                try {
                    Rect winVis = new Rect();
                    // The window's visible display frame is in screen coordinates, so it can be
                    // compared directly with vRect. The whole block is wrapped in a catch so a
                    // failure here cannot end the pass.
                    nav.getWindowVisibleDisplayFrame(winVis);
                    int wL = Math.max(0, winVis.left - vRect.left);
                    int wT = Math.max(0, winVis.top - vRect.top);
                    int wR = Math.max(0, vRect.right - winVis.right);
                    int wB = Math.max(0, vRect.bottom - winVis.bottom);
                    // Suppressed for zero-sized assets, in line with the other outside-style
                    // flags, and reported only for registered assets.
                    boolean winAssetOut = !zeroSize && (wL > 0 || wT > 0 || wR > 0 || wB > 0);
                    if (nv.registered && winAssetOut) {
                        Log.w(TAG, "phase=" + phase + " SUSPECT_WIN_VISIBLE_OVERFLOW asset=" + nv.name
                                + " overflow(L,T,R,B)=(" + wL + "," + wT + "," + wR + "," + wB + ")"
                                + " asset=" + vRect.width() + "x" + vRect.height()
                                + " winVis=" + winVis.width() + "x" + winVis.height()
                                + " winVis=[" + winVis.left + "," + winVis.top + "," + winVis.right + "," + winVis.bottom + "]");
                        // The tag carries the summed overflow on all four sides; for example, wB
                        // 30 alone gives ov=30.
                        suspectLines.append("[WIN_VISIBLE ").append(nv.name)
                            .append(" ov=").append(wL + wT + wR + wB).append("] ");
                    }
                } catch (Throwable t) { /* ignore */ }

                // The parent overflow warning is logged for any asset, but only registered assets
                // add a tag to the suspect summary.
                if (parentOverflow) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_PARENT_OVERFLOW asset=" + nv.name
                            + " registered=" + (nv.registered ? 1 : 0) + " " + parentCheck);
                    if (nv.registered) suspectLines.append("[PARENT_OVERFLOW ").append(nv.name).append("] ");
                }
                if (contentOverflow) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_CONTENT_OVERFLOW asset=" + nv.name
                            + " registered=" + (nv.registered ? 1 : 0) + " " + contentCheck);
                    if (nv.registered) suspectLines.append("[CONTENT_OVERFLOW ").append(nv.name).append("] ");
                }
                if (nv.registered && clipMismatch) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_CLIPPED asset=" + nv.name
                            + " clip(L,T,R,B)=(" + clipL + "," + clipT + "," + clipR + "," + clipB + ")"
                            + " clipPx=" + totalClip
                            + " screen=" + vRect.width() + "x" + vRect.height()
                            + " visible=" + vGlobal.width() + "x" + vGlobal.height()
                            + " " + describeClipChain(v, nav, vRect, vGlobal));
                    suspectLines.append("[CLIPPED ").append(nv.name)
                        .append(" clipPx=").append(totalClip).append("] ");
                }
                if (nv.registered && localOutside) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_LOCAL_OUTSIDE asset=" + nv.name
                            + " localOverflow=(" + localOverflowL + "," + localOverflowT
                            + "," + localOverflowR + "," + localOverflowB + ")");
                    suspectLines.append("[LOCAL_OUT ").append(nv.name).append("] ");
                }
                if (nv.registered && matrixOutside) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_MATRIX_OUTSIDE asset=" + nv.name
                            + " drawOverflow=(" + dL + "," + dT + "," + dR + "," + dB + ")");
                    suspectLines.append("[MATRIX_OUT ").append(nv.name).append("] ");
                }
                // A registered asset that is INVISIBLE or GONE is reported even when its geometry
                // is fine.
                if (nv.registered && v.getVisibility() != View.VISIBLE) {
                    Log.w(TAG, "phase=" + phase + " SUSPECT_HIDDEN_REGISTERED asset="
                            + nv.name + " vis=" + vis);
                    suspectLines.append("[HIDDEN_REG ").append(nv.name).append("] ");
                }
                // Only names equal to Icon or starting with Store or Star are checked, and only
                // when the view is visible. The result is a note at warn level that adds nothing
                // to the counters or the suspect list.
                if (!nv.registered && v.getVisibility() == View.VISIBLE
                        && ("Icon".equals(nv.name) || nv.name.startsWith("Store")
                            || nv.name.startsWith("Star"))) {
                    // Visible icon/store/star asset that was not registered with the ad view
                    Log.w(TAG, "phase=" + phase + " NOTE_VISIBLE_UNREGISTERED asset="
                            + nv.name + " (debugger flag only; check setXxxView)");
                }

                // Yellow marks an unregistered asset. A registered asset is magenta when it is
                // outside, zero-sized, clipped or overflows a parent, and green otherwise; local,
                // matrix and content flags do not affect the color.
                int color = !nv.registered ? 0xFFFFFF00 /* yellow unregistered */
                        : (outside || zeroSize || clipMismatch || parentOverflow)
                                ? 0xFFFF00FF : 0xFF00FF00;
                // The overlay frame uses the unscaled screen rect vRect, not drawRect, so for a
                // scaled asset the frame shows its layout box rather than the box it is drawn in.
                overlays.add(new OverlayRect(nv.name, vRect, color, 3f, false));
            }
        }

        // Hard failures rank first, outside before zero-size. Any of the four softer registered
        // flags yields PASS_GEOM_BUT_SUSPECT, and content overflow alone never changes the result.
        String geomVerdict;
        if (outsideRegistered > 0) geomVerdict = "FAIL_OUTSIDE";
        else if (zeroSizeRegistered > 0) geomVerdict = "FAIL_ZERO";
        else if (clippedRegistered > 0 || parentOverflowRegistered > 0
                 || localOutsideRegistered > 0 || matrixOutsideRegistered > 0) {
            geomVerdict = "PASS_GEOM_BUT_SUSPECT";
        } else {
            geomVerdict = "PASS_GEOM";
        }

        // ── Full subtree with outside/clip flagging ─────────────────────
        int[] treeOutside = new int[]{0};
        int[] treeClip    = new int[]{0};
        // The walk starts at the ad view itself at depth 0, so the ad view is always logged and
        // its own outside and clip flags are counted too.
        dumpViewTree(phase, nav, nav, navRect, 0, treeOutside, treeClip);

        // ── SDK getter registered assets ────────────────────────────────
        dumpSdkRegisteredAssets(phase, nav, navRect);

        // ── Display metrics ─────────────────────────────────────────────
        dumpDisplayMetrics(phase, nav);

        // Tree counts cover every view in the subtree whether registered or not, while the
        // per-asset counts cover registered passed assets only.
        Log.i(TAG, "SUMMARY layout=" + layoutName + " phase=" + phase
                + " registeredOutsideCount=" + outsideRegistered
                + " outsideAssets=" + (outsideRegistered == 0 ? "-" : outsideNames.toString())
                + " registeredZeroCount=" + zeroSizeRegistered
                + " zeroAssets=" + (zeroSizeRegistered == 0 ? "-" : zeroNames.toString())
                + " clippedRegCount=" + clippedRegistered
                + " clippedAssets=" + (clippedRegistered == 0 ? "-" : clippedNames.toString())
                + " parentOverflowRegCount=" + parentOverflowRegistered
                + " parentOverflowAssets=" + (parentOverflowRegistered == 0 ? "-" : parentNames.toString())
                + " localOutsideRegCount=" + localOutsideRegistered
                + " localOutsideAssets=" + (localOutsideRegistered == 0 ? "-" : localOutNames.toString())
                + " matrixOutsideRegCount=" + matrixOutsideRegistered
                + " matrixOutsideAssets=" + (matrixOutsideRegistered == 0 ? "-" : matrixOutNames.toString())
                + " treeOutsideCount=" + treeOutside[0]
                + " treeClipMismatchCount=" + treeClip[0]
                + " result=" + geomVerdict);
        // Trimming removes the trailing space that every appended tag leaves behind.
        if (suspectLines.length() > 0) {
            Log.w(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase
                    + " " + suspectLines.toString().trim());
        } else {
            Log.i(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase + " none");
        }
        Log.i(TAG, "======== END " + layoutName + " phase=" + phase + " ========");

        // Attach overlay only on the last phase, replacing any earlier one
        if ("T300".equals(phase)) {
            // The overlay banner's outside figure is the sum of four counters, so an asset in
            // several categories counts more than once. For example, one registered asset that is
            // both outside and overflowing a parent shows outside=2.
            attachOverlay(nav, overlays, layoutName + " " + geomVerdict,
                outsideRegistered + zeroSizeRegistered + clippedRegistered
                + parentOverflowRegistered);
        }
    }

    /**
     * Joins names with commas and no spaces, and puts no separator before the first name.
     */
    private static void appendName(StringBuilder sb, String name) {
        if (sb.length() > 0) sb.append(',');
        sb.append(name);
    }

    /**
     * Depth-first, pre-order walk that logs a subset of views and counts outside and clip
     * mismatches for all of them through the shared arrays.
     */
    private static void dumpViewTree(String phase, NativeAdView nav,
                                     View root, Rect navRect, int depth,
                                     int[] outsideCounter, int[] clipCounter) {
        // Skipping BoundsOverlay keeps an overlay left by an earlier T300 pass out of both the log
        // and the counts.
        if (root == null || root instanceof BoundsOverlay) return;

        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        Rect r = new Rect(loc[0], loc[1],
                loc[0] + root.getWidth(), loc[1] + root.getHeight());
        Rect gv = new Rect();
        boolean gvOk = root.getGlobalVisibleRect(gv);

        // Same clamped per-side overflow against navRect as the per-asset loop, applied here to
        // every descendant.
        int overflowL = Math.max(0, navRect.left - r.left);
        int overflowT = Math.max(0, navRect.top - r.top);
        int overflowR = Math.max(0, r.right - navRect.right);
        int overflowB = Math.max(0, r.bottom - navRect.bottom);
        boolean zeroSize = r.width() <= 0 || r.height() <= 0;
        boolean outside = !zeroSize && (overflowL > 0 || overflowT > 0 || overflowR > 0 || overflowB > 0);
        boolean clipMismatch = false;
        // This clip test has no fully-hidden branch, unlike the per-asset one, so a view with no
        // visible part is never a mismatch here.
        if (!zeroSize && gvOk && root.getVisibility() == View.VISIBLE) {
            clipMismatch = gv.width() < r.width() || gv.height() < r.height()
                    || gv.left > r.left || gv.top > r.top
                    || gv.right < r.right || gv.bottom < r.bottom;
        }
        // Counts are raised before the decision whether to log, so views that are not logged still
        // count toward the SUMMARY tree totals.
        if (outside) outsideCounter[0]++;
        if (clipMismatch) clipCounter[0]++;

        // Only log flagged views, shallow levels, views inside a MediaView
        // and views whose class name contains 'AdChoices', 'Media' or 'ads'
        boolean shouldLog = outside || clipMismatch || depth <= 2;
        // Whether this view is a MediaView or lies inside one (up to the ad view)
        boolean inMedia = false;
        // Walks up from the current view itself, so a MediaView counts as in media, and stops at
        // the ad view so ancestors above the ad are never examined.
        View cur = root;
        while (cur != null) {
            if (cur instanceof MediaView) {
                inMedia = true;
                break;
            }
            if (cur != nav && cur.getParent() instanceof View) cur = (View) cur.getParent();
            else break;
        }
        // A view is logged if it is flagged, lies at depth two or less, sits inside a MediaView,
        // or has a matching class name.
        if (shouldLog || inMedia
                || root.getClass().getSimpleName().contains("AdChoices")
                || root.getClass().getSimpleName().contains("Media")
                || root.getClass().getName().contains("ads")) {
            String vis = root.getVisibility() == View.VISIBLE ? "VISIBLE"
                    : root.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
            Log.i(TAG, "phase=" + phase + " TREE depth=" + depth
                    + " class=" + root.getClass().getName()
                    + " id=" + safeId(root)
                    + " vis=" + vis
                    + " screen=[" + r.left + "," + r.top + "," + r.right + "," + r.bottom + "]"
                    + " size=" + r.width() + "x" + r.height()
                    + " gvOk=" + gvOk
                    + " gv=[" + gv.left + "," + gv.top + "," + gv.right + "," + gv.bottom + "]"
                    + " overflow(L,T,R,B)=(" + overflowL + "," + overflowT + "," + overflowR + "," + overflowB + ")"
                    + " outside=" + (outside ? 1 : 0)
                    + " clipMismatch=" + (clipMismatch ? 1 : 0));
        }

        // Children are visited in index order, so log lines follow the drawing order inside each
        // parent.
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                dumpViewTree(phase, nav, vg.getChildAt(i), navRect, depth + 1,
                        outsideCounter, clipCounter);
            }
        }
    }

    /** Overlay rect holder */
    private static final class OverlayRect {
        /**
         * Label drawn at the frame's top-left corner; the banner uses its own label from setData.
         */
        final String label;
        final Rect screenRect;
        final int color;
        final float stroke;
        final boolean isNav;
        OverlayRect(String l, Rect r, int c, float s, boolean isNav) {
            // The rect is copied, so later changes to the caller's Rect do not move the drawn
            // frame.
            label = l; screenRect = new Rect(r); color = c; stroke = s; this.isNav = isNav;
        }
    }

    /**
     * Overlay view added on top of the NativeAdView.
     * Coordinates are converted to overlay-local at draw time.
     */
    private static final class BoundsOverlay extends View {
        /**
         * Replaced by setData with the list built during the pass. Until then it is empty, so
         * onDraw draws only the banner.
         */
        private List<OverlayRect> rects = new ArrayList<OverlayRect>();
        private String label = "";
        private int outsideCount = 0;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused buffer for the overlay's own screen origin, so onDraw allocates nothing.
         */
        private final int[] selfLoc = new int[2];

        BoundsOverlay(Context ctx) {
            super(ctx);
            // Makes sure onDraw is called for this view.
            setWillNotDraw(false);
            // A view that is neither clickable nor focusable does not consume touches, so taps
            // still reach the ad assets beneath the overlay.
            setClickable(false);
            setFocusable(false);
            textPaint.setColor(0xFFFFFFFF);
            // Text size is given in raw pixels, not scaled by density, so labels look smaller on
            // dense screens; the dark shadow keeps white text readable over any background.
            textPaint.setTextSize(28f);
            textPaint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
        }

        /**
         * Keeps the caller's list as it is rather than copying it, and invalidates so that the
         * next frame shows the new data.
         */
        void setData(List<OverlayRect> rects, String label, int outside) {
            this.rects = rects;
            this.label = label;
            this.outsideCount = outside;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Stored rects are in screen coordinates, and subtracting the overlay's current screen
            // origin turns them into canvas coordinates. For example, left 140 with the overlay at
            // x 40 draws at 100.
            getLocationOnScreen(selfLoc);
            for (OverlayRect or : rects) {
                float l = or.screenRect.left - selfLoc[0];
                float t = or.screenRect.top - selfLoc[1];
                float r = or.screenRect.right - selfLoc[0];
                float b = or.screenRect.bottom - selfLoc[1];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(or.stroke);
                paint.setColor(or.color);
                canvas.drawRect(l, t, r, b, paint);
                // The label baseline is kept at y 24 or below, so a frame whose top is above the
                // overlay still has a readable label.
                canvas.drawText(or.label, l + 4, Math.max(t + 24, 24), textPaint);
            }
            // Banner label across the top
            paint.setStyle(Paint.Style.FILL);
            // The banner is semi-transparent green when no registered failures were counted and
            // semi-transparent red otherwise; the 0x88 alpha lets the ad show through.
            paint.setColor(outsideCount == 0 ? 0x88008800 : 0x88AA0000);
            // A fixed 48 px strip across the top, which can cover asset frames and labels near the
            // top edge.
            canvas.drawRect(0, 0, getWidth(), 48, paint);
            canvas.drawText(label + " outside=" + outsideCount, 12, 34, textPaint);
        }
    }

    private static void attachOverlay(NativeAdView nav, List<OverlayRect> rects,
                                      String label, int outside) {
        // Removal runs from the last index down, so removing a child never shifts the index of a
        // child that has not been checked yet.
        Context ctx = nav.getContext();
        // Remove stale overlay
        for (int i = nav.getChildCount() - 1; i >= 0; i--) {
            View c = nav.getChildAt(i);
            if (c instanceof BoundsOverlay) nav.removeViewAt(i);
        }
        BoundsOverlay overlay = new BoundsOverlay(ctx);
        overlay.setData(rects, label, outside);
        // MATCH_PARENT on both axes makes the overlay cover the whole ad view, so its canvas
        // origin is the ad view's top-left corner, padding included.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        // Adding the overlay as the last child puts it on top in drawing order, and bringToFront
        // keeps it there.
        nav.addView(overlay, lp);
        overlay.bringToFront();
    }

    // ── TextView deep metrics ────────────────────────────────────────────
    private static void logTextMetrics(String phase, String name, View v) {
        // Non-text assets such as images or MediaView produce no text metrics.
        if (!(v instanceof TextView)) return;
        TextView tv = (TextView) v;
        // getLayout returns null before the TextView has been laid out. The line list then stays
        // empty and maxW stays 0, so no overflow warning can fire.
        Layout layout = tv.getLayout();
        StringBuilder lines = new StringBuilder();
        float maxW = 0f;
        if (layout != null) {
            for (int i = 0; i < layout.getLineCount(); i++) {
                // getLineWidth is the measured width of the line's glyphs; the largest one is
                // compared with the view width below.
                float w = layout.getLineWidth(i);
                if (w > maxW) maxW = w;
                // A non-zero ellipsis count means the line was cut to fit, which often goes with a
                // width that is too tight.
                int ellipsis = layout.getEllipsisCount(i);
                if (lines.length() > 0) lines.append(';');
                lines.append("L").append(i).append("={w=")
                     .append(w).append(" left=").append(layout.getLineLeft(i))
                     .append(" right=").append(layout.getLineRight(i))
                     .append(" ellipsis=").append(ellipsis).append("}");
            }
        }
        CharSequence txt = tv.getText();
        Log.i(TAG, "phase=" + phase + " TEXTMETRIC asset=" + name
                + " textLen=" + (txt == null ? 0 : txt.length())
                + " text=\"" + (txt == null ? "" : txt.toString().replace('\n', ' ')) + "\""
                + " viewW=" + tv.getWidth()
                + " pad=(" + tv.getPaddingLeft() + "," + tv.getPaddingRight() + ")"
                + " paintTextSize=" + tv.getTextSize()
                + " maxLineW=" + maxW
                + " lineOverflowPx=" + Math.max(0, Math.round(maxW) - tv.getWidth())
                + " lines=[" + lines + "]");
        // A tolerance of half a pixel keeps rounding noise out. For example, maxW 300.4 with width
        // 300 stays silent, while 301.0 warns with overflowPx 1.
        if (layout != null && maxW > tv.getWidth() + 0.5f) {
            Log.w(TAG, "phase=" + phase + " SUSPECT_TEXT_OVERFLOW asset=" + name
                + " maxLineW=" + maxW + " viewW=" + tv.getWidth()
                + " overflowPx=" + Math.round(maxW - tv.getWidth()));
        }
    }

    // ── Ancestor chain ────────────────────────────────────────────────────
    private static void logAncestorChain(String phase, String name, View v,
                                         NativeAdView nav, Rect vRect) {
        // Logs the asset's own rect first, so each following ANCESTOR line can be compared against
        // it.
        Log.i(TAG, "phase=" + phase + " ANCESTOR_CHAIN asset=" + name
                + " child=[" + vRect.left + "," + vRect.top + "," + vRect.right + "," + vRect.bottom + "]"
                + " size=" + vRect.width() + "x" + vRect.height());
        View cur = v;
        ViewParent anc;
        int depth = 0;
        // Walks parents for as long as they are Views, so the walk ends at the view root even when
        // nav is never reached.
        while (cur != null && (anc = cur.getParent()) instanceof View) {
            int[] loc = new int[2];
            ((View) anc).getLocationOnScreen(loc);
            Rect aRect = new Rect(loc[0], loc[1],
                    loc[0] + ((View) anc).getWidth(),
                    loc[1] + ((View) anc).getHeight());
            // Content rect is the ancestor's screen rect minus its padding, the area in which
            // clipToPadding would clip the asset.
            Rect content = new Rect(
                    loc[0] + ((View) anc).getPaddingLeft(),
                    loc[1] + ((View) anc).getPaddingTop(),
                    loc[0] + ((View) anc).getWidth() - ((View) anc).getPaddingRight(),
                    loc[1] + ((View) anc).getHeight() - ((View) anc).getPaddingBottom());

            // Overflow past the ancestor's outer bounds, clamped at zero per side; a parent with
            // clipChildren would clip exactly this amount.
            int oL = Math.max(0, aRect.left   - vRect.left);
            int oT = Math.max(0, aRect.top    - vRect.top);
            int oR = Math.max(0, vRect.right  - aRect.right);
            int oB = Math.max(0, vRect.bottom - aRect.bottom);
            // Overflow past the padded content area. It is never smaller than the outer overflow,
            // because the content rect lies inside the outer rect.
            int cL = Math.max(0, content.left   - vRect.left);
            int cT = Math.max(0, content.top    - vRect.top);
            int cR = Math.max(0, vRect.right    - content.right);
            int cB = Math.max(0, vRect.bottom   - content.bottom);

            Log.i(TAG, "phase=" + phase + " ANCESTOR asset=" + name
                    + " d=" + depth
                    + " id=" + safeId((View) anc)
                    + " class=" + anc.getClass().getSimpleName()
                    + " screen=[" + aRect.left + "," + aRect.top + "," + aRect.right + "," + aRect.bottom + "]"
                    + " content=[" + content.left + "," + content.top + "," + content.right + "," + content.bottom + "]"
                    + " pad=("
                    + ((View) anc).getPaddingLeft() + ","
                    + ((View) anc).getPaddingTop() + ","
                    + ((View) anc).getPaddingRight() + ","
                    + ((View) anc).getPaddingBottom() + ")"
                    + " clipChildren=" + (anc instanceof ViewGroup
                            && ((ViewGroup) anc).getClipChildren() ? 1 : 0)
                    + " clipToPadding=" + (anc instanceof ViewGroup
                            && !((ViewGroup) anc).getClipToPadding() ? 0 : 1)
                    + " screenOverflow=(" + oL + "," + oT + "," + oR + "," + oB + ")"
                    + " contentOverflow=(" + cL + "," + cT + "," + cR + "," + cB + ")"
                    + " trans=(" + ((View) anc).getTranslationX() + "," + ((View) anc).getTranslationY() + ")"
                    + " scale=(" + ((View) anc).getScaleX() + "," + ((View) anc).getScaleY() + ")");

            // The ad view itself is logged before the loop stops. The depth cap limits output to
            // at most 21 ancestors, d=0 through d=20.
            cur = (View) anc;
            if (anc == nav) break;
            depth++;
            if (depth > 20) break;
        }
    }

    // ── SDK getter reflection ────────────────────────────────────────────
    private static void dumpSdkRegisteredAssets(String phase, NativeAdView nav, Rect navRect) {
        // Insertion order is kept, so the fixed getters are logged first and in a stable order.
        Map<String, View> sdkViews = new LinkedHashMap<String, View>();
        sdkViews.put("sdk_headline",  nav.getHeadlineView());
        sdkViews.put("sdk_body",      nav.getBodyView());
        sdkViews.put("sdk_cta",       nav.getCallToActionView());
        sdkViews.put("sdk_icon",      nav.getIconView());
        sdkViews.put("sdk_image",     nav.getImageView());
        sdkViews.put("sdk_media",     nav.getMediaView());
        sdkViews.put("sdk_price",     nav.getPriceView());
        sdkViews.put("sdk_star",      nav.getStarRatingView());
        sdkViews.put("sdk_store",     nav.getStoreView());
        sdkViews.put("sdk_advertiser", nav.getAdvertiserView());

        // Reflect remaining view getters (defensive, wrapped in Throwable)
        try {
            // getMethods returns public methods only, inherited ones included, so getters from
            // parent classes are picked up as well.
            Method[] methods = NativeAdView.class.getMethods();
            for (Method m : methods) {
                if (m.getParameterTypes().length != 0) continue;
                if (!View.class.isAssignableFrom(m.getReturnType())) continue;
                // A method qualifies if it takes no arguments, returns a View type and has a name
                // of the form getXxxView.
                if (!m.getName().startsWith("get") || !m.getName().endsWith("View")) continue;
                String key = "sdk_" + m.getName();
                // Reflected keys have the form sdk_getXxxView, which differs from the fixed keys
                // above, so a getter already read above is read again and logged under its
                // reflected name.
                if (sdkViews.containsKey(key)) continue;
                Object o = m.invoke(nav);
                if (o instanceof View) sdkViews.put(key, (View) o);
            }
        } catch (Throwable t) {
            Log.w(TAG, "phase=" + phase + " reflect getters failed: " + t.getMessage());
        }

        StringBuilder bad = new StringBuilder();
        int outsideCnt = 0, clippedCnt = 0, overflowCnt = 0;
        for (Map.Entry<String, View> e : sdkViews.entrySet()) {
            View v = e.getValue();
            // A null getter result means the SDK has no view set for that slot; it is logged and
            // counts as neither good nor bad.
            if (v == null) {
                Log.i(TAG, "phase=" + phase + " SDK_ASSET name=" + e.getKey() + " view=NULL");
                continue;
            }
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            Rect r = new Rect(loc[0], loc[1],
                    loc[0] + v.getWidth(), loc[1] + v.getHeight());
            Rect gv = new Rect();
            boolean gvOk = v.getGlobalVisibleRect(gv);
            int oL = Math.max(0, navRect.left   - r.left);
            int oT = Math.max(0, navRect.top    - r.top);
            int oR = Math.max(0, r.right        - navRect.right);
            int oB = Math.max(0, r.bottom       - navRect.bottom);
            // Uses the same non-empty rule as the per-asset outside flag, so an empty view is
            // never called outside.
            boolean out = r.width() > 0 && r.height() > 0
                    && (oL > 0 || oT > 0 || oR > 0 || oB > 0);
            // Unlike the per-asset check, this clip test does not look at visibility, so an
            // INVISIBLE view whose visible rect is smaller still counts as clipped.
            boolean clipped = gvOk && (gv.width() < r.width() || gv.height() < r.height()
                    || gv.left > r.left || gv.top > r.top
                    || gv.right < r.right || gv.bottom < r.bottom);
            // also scan content-rect per view
            String contentCheck = dumpContentContainment(v, nav, r);
            boolean contentBad = contentCheck != null;

            String vis = v.getVisibility() == View.VISIBLE ? "VISIBLE"
                    : v.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
            Log.i(TAG, "phase=" + phase + " SDK_ASSET name=" + e.getKey()
                    + " id=" + safeId(v)
                    + " class=" + v.getClass().getSimpleName()
                    + " vis=" + vis
                    + " screen=[" + r.left + "," + r.top + "," + r.right + "," + r.bottom + "]"
                    + " size=" + r.width() + "x" + r.height()
                    + " gvOk=" + gvOk
                    + " gv=[" + gv.left + "," + gv.top + "," + gv.right + "," + gv.bottom + "]"
                    + " navOverflow=(" + oL + "," + oT + "," + oR + "," + oB + ")"
                    + " outside=" + (out ? 1 : 0)
                    + " clipped=" + (clipped ? 1 : 0)
                    + " contentOverflow=" + (contentBad ? 1 : 0));
            // Any one of the three flags adds the key to the bad list and logs the first offending
            // ancestor when there is one.
            if (out || clipped || contentBad) {
                Log.w(TAG, "phase=" + phase + " SUSPECT_SDK_ASSET name=" + e.getKey()
                        + " outside=" + (out ? 1 : 0) + " clipped=" + (clipped ? 1 : 0)
                        + " contentOverflow=" + (contentBad ? 1 : 0)
                        + (contentCheck == null ? "" : " " + contentCheck));
                if (bad.length() > 0) bad.append(',');
                bad.append(e.getKey());
            }
            if (out) outsideCnt++;
            if (clipped) clippedCnt++;
            if (contentBad) overflowCnt++;

            // Per-asset ancestor/text logs for headline, cta, icon, media
            if ("sdk_headline".equals(e.getKey()) || "sdk_cta".equals(e.getKey())
                    || "sdk_icon".equals(e.getKey()) || "sdk_media".equals(e.getKey())) {
                logAncestorChain(phase, e.getKey(), v, nav, r);
                logTextMetrics(phase, e.getKey(), v);
            }
        }
        Log.i(TAG, "phase=" + phase + " SDK_ASSET_SUMMARY outside=" + outsideCnt
                + " clipped=" + clippedCnt
                + " contentOverflow=" + overflowCnt
                + " bad=" + (bad.length() == 0 ? "-" : bad.toString()));
    }

    // ── Display metrics ──────────────────────────────────────────────────
    private static void dumpDisplayMetrics(String phase, View v) {
        // Resource display metrics can differ from the window size in multi-window or with display
        // cutouts, which is why window frames are logged separately.
        DisplayMetrics dm = v.getResources().getDisplayMetrics();
        Log.i(TAG, "phase=" + phase + " DISPLAY"
                + " density=" + dm.density
                + " densityDpi=" + dm.densityDpi
                + " scaledDensity=" + dm.scaledDensity
                + " widthPx=" + dm.widthPixels
                + " heightPx=" + dm.heightPixels
                + " xdpi=" + dm.xdpi
                + " ydpi=" + dm.ydpi);
    }

    // ── Content containment (padding/clipChildren aware) ────────────────
    private static String dumpContentContainment(View child, View nav, Rect childRect) {
        // Checks each ancestor from the direct parent up to the ad view, the ad view included, and
        // returns a description of the first one that both overflows its padded content area and
        // clips.
        View cur = child;
        ViewParent p;
        String firstBad = null;
        while (cur != null && cur != nav && (p = cur.getParent()) instanceof View) {
            // The step to the parent happens before the check, so the child itself is never
            // compared against its own content rect.
            cur = (View) p;
            int[] loc = new int[2];
            cur.getLocationOnScreen(loc);
            Rect content = new Rect(
                    loc[0] + cur.getPaddingLeft(),
                    loc[1] + cur.getPaddingTop(),
                    loc[0] + cur.getWidth() - cur.getPaddingRight(),
                    loc[1] + cur.getHeight() - cur.getPaddingBottom());
            // For example, a parent at screen x 0, width 400 and padding 16 has content [16,384];
            // a child whose right edge is 390 gives oR 6.
            int oL = Math.max(0, content.left   - childRect.left);
            int oT = Math.max(0, content.top    - childRect.top);
            int oR = Math.max(0, childRect.right - content.right);
            int oB = Math.max(0, childRect.bottom - content.bottom);
            boolean bad = oL > 0 || oT > 0 || oR > 0 || oB > 0;
            boolean clipChildren = cur instanceof ViewGroup && ((ViewGroup) cur).getClipChildren();
            // A non-ViewGroup counts as clipping to padding, so overflow past its content rect is
            // always treated as a problem.
            boolean clipToPadding = !(cur instanceof ViewGroup) || ((ViewGroup) cur).getClipToPadding();
            // Only the first qualifying ancestor is kept; the walk still goes on to the ad view
            // but does not change the result.
            if (bad && (clipChildren || clipToPadding) && firstBad == null) {
                firstBad = "FIRST_BAD=" + safeId(cur)
                        + "/" + cur.getClass().getSimpleName()
                        + " pad(L,T,R,B)=(" + cur.getPaddingLeft() + "," + cur.getPaddingTop()
                        + "," + cur.getPaddingRight() + "," + cur.getPaddingBottom() + ")"
                        + " clipToPadding=" + (clipToPadding ? 1 : 0)
                        + " clipChildren=" + (clipChildren ? 1 : 0)
                        + " content=[" + content.left + "," + content.top + ","
                        + content.right + "," + content.bottom + "]"
                        + " contentSize=" + content.width() + "x" + content.height()
                        + " overflow(L,T,R,B)=(" + oL + "," + oT + "," + oR + "," + oB + ")"
                        + " childScreen=[" + childRect.left + "," + childRect.top + ","
                        + childRect.right + "," + childRect.bottom + "]";
            }
        }
        return firstBad;
    }

    // ── Window frame dump ────────────────────────────────────────────────
    private static void dumpWindowFrames(String phase, NativeAdView nav, Rect navRect) {
        // The whole dump is wrapped in a catch, so any failure while querying window frames
        // becomes a warning line and the pass goes on.
        try {
            Rect visible = new Rect();
            nav.getWindowVisibleDisplayFrame(visible);
            int[] wl = new int[2];
            nav.getLocationInWindow(wl);
            Rect wRect = new Rect(wl[0], wl[1],
                    wl[0] + nav.getWidth(), wl[1] + nav.getHeight());
            // How far the ad view extends past the window's visible display frame on each side,
            // clamped at zero. For example, nav bottom 2300 and visible bottom 2200 give beyondB
            // 100.
            int beyondR = Math.max(0, navRect.right - visible.right);
            int beyondB = Math.max(0, navRect.bottom - visible.bottom);
            int beyondL = Math.max(0, visible.left - navRect.left);
            int beyondT = Math.max(0, visible.top - navRect.top);
            Log.i(TAG, "phase=" + phase + " WIN_VISIBLE=["
                    + visible.left + "," + visible.top + ","
                    + visible.right + "," + visible.bottom + "]"
                    + " size=" + visible.width() + "x" + visible.height()
                    + " navInWindow=[" + wRect.left + "," + wRect.top + ","
                    + wRect.right + "," + wRect.bottom + "]"
                    + " navBeyondVisible(L,T,R,B)=(" + beyondL + "," + beyondT
                    + "," + beyondR + "," + beyondB + ")");
        } catch (Throwable t) {
            Log.w(TAG, "phase=" + phase + " WIN_VISIBLE failed: " + t.getMessage());
        }
    }

    // ── Parent containment (clip audit) ──────────────────────────────────
    private static String dumpParentContainment(View child, View nav, Rect childRect) {
        // Builds a chain text from the direct parent up to the ad view and returns null when the
        // child fits inside every ancestor's outer bounds.
        StringBuilder chain = new StringBuilder();
        View cur = child;
        ViewParent p;
        String firstBad = null;
        while (cur != null && cur != nav && (p = cur.getParent()) instanceof View) {
            cur = (View) p;
            int[] loc = new int[2];
            cur.getLocationOnScreen(loc);
            Rect pr = new Rect(loc[0], loc[1],
                    loc[0] + cur.getWidth(), loc[1] + cur.getHeight());
            int oL = Math.max(0, pr.left - childRect.left);
            int oT = Math.max(0, pr.top - childRect.top);
            int oR = Math.max(0, childRect.right - pr.right);
            int oB = Math.max(0, childRect.bottom - pr.bottom);
            // Overflow is judged against outer bounds regardless of clipChildren, which is only
            // logged; a non-clipping parent with overflow still counts as bad.
            boolean bad = (oL > 0 || oT > 0 || oR > 0 || oB > 0);
            int clipChildren = cur instanceof ViewGroup
                    && ((ViewGroup) cur).getClipChildren() ? 1 : 0;
            String entry = safeId(cur) + "/" + cur.getClass().getSimpleName()
                    + " size=" + pr.width() + "x" + pr.height()
                    + " clipChildren=" + clipChildren
                    + " overflow(L,T,R,B)=(" + oL + "," + oT + "," + oR + "," + oB + ")";
            // Ancestors are joined innermost first, so reading left to right moves outward toward
            // the ad view.
            if (chain.length() > 0) chain.append(" <- ");
            chain.append(entry);
            // The chain is copied into firstBad when the first bad ancestor is met, so it lists
            // only the ancestors up to and including that one.
            if (bad && firstBad == null) {
                firstBad = "FIRST_BAD=" + entry
                    + " childSize=" + childRect.width() + "x" + childRect.height()
                    + " childScreen=[" + childRect.left + "," + childRect.top
                    + "," + childRect.right + "," + childRect.bottom + "]"
                    + " parentScreen=[" + pr.left + "," + pr.top
                    + "," + pr.right + "," + pr.bottom + "]"
                    + " chain={" + chain + "}";
            }
        }
        return firstBad;
    }

    private static String describeClipChain(View child, View nav, Rect childRect, Rect visible) {
        // The walk is repeated rather than reusing the earlier result, so the clip warning does
        // not depend on the parent-overflow branch.
        String pc = dumpParentContainment(child, nav, childRect);
        // The deltas are signed, unlike the clamped clip fields, so a negative value means the
        // visible rect reaches past the full rect on that side.
        return "gvDelta(L,T,R,B)=("
            + (visible.left - childRect.left) + ","
            + (visible.top  - childRect.top)  + ","
            + (childRect.right - visible.right) + ","
            + (childRect.bottom - visible.bottom) + ")"
            + (pc == null ? " parentContainment=OK" : " " + pc);
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static String safeId(View v) {
        try {
            // Views without an id report NO_ID instead of asking the resources for a name.
            if (v.getId() == View.NO_ID) return "NO_ID";
            // getResourceEntryName throws when the id is not a resource id, for example one from
            // View.generateViewId; the catch then returns the bare number.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    private static boolean fileExists(String p) {
        // Any exception, including a security refusal, is treated as if the file were absent.
        try { return new File(p).exists(); } catch (Exception e) { return false; }
    }

    private static boolean fileEqualsOne(String p) {
        try {
            // Only the first line is read. After trimming it must equal 1, so 1 with trailing
            // spaces or a newline passes, while 10 or true does not.
            BufferedReader br = new BufferedReader(new FileReader(p));
            String line = br.readLine();
            br.close();
            // An empty file yields a null line and counts as disabled, and so does any read or
            // open failure caught below.
            return line != null && line.trim().equals("1");
        } catch (Exception e) { return false; }
    }
}
