/*
 * Lays out the bottom media strip of a native banner ad view. It picks 1, 2 or 3 columns by
 * comparing the main media's width at the panel's inner height with the panel's inner width. It
 * moves the MediaView into the strip's first cell when one exists and fills the remaining image
 * cells with ad drawables, repeating drawables where too few exist. After filling, it sizes the
 * strip for its parent layout type and makes the strip and its visible image cells forward taps to
 * the first visible ad asset view. clearBottomMediaStrip undoes this by restoring the MediaView
 * from a slot saved as a view tag; attachMediaViewToBottomStripFirstCell sets that tag and clear
 * removes it. Scrim alpha on the overlay sections follows how many strip children are visible.
 */
package belvirex.pop.bubblegames.customads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Native Banner bottom strip orchestration:
 * 1/2/3 columns from final bounds + main aspect, main media reparenting, two-image equal widths, forward clicks, scrim + explicit strip height.
 */
final class NativeBannerBottomStripController {

    /**
     * Only static helpers; there are no instances.
     */
    private NativeBannerBottomStripController() {}

    /**
     * Fills the bottom strip: when the MediaView exists it takes the first cell and the other cells show
     * images from getImages() (up to 3, else the main static image); without it the image cells show them.
     * The same drawable may repeat to fill the cells.
     */
    static void applyBottomMultiImageStrip(@NonNull NativeAdView adView, @NonNull NativeAd nativeAd, int stripAvailableHeightPx) {
        View row = adView.findViewById(R.id.native_banner_bottom_media_strip);
        // Column sizing depends on LinearLayout.LayoutParams weights, so any other strip type is
        // left untouched.
        if (!(row instanceof LinearLayout)) return;
        LinearLayout strip = (LinearLayout) row;
        MediaView nativeMediaView = adView.findViewById(R.id.native_banner_media);
        final ImageView cell0 = adView.findViewById(R.id.native_banner_bottom_img0);
        final ImageView cell1 = adView.findViewById(R.id.native_banner_bottom_img1);
        final ImageView cell2 = adView.findViewById(R.id.native_banner_bottom_img2);
        // All three image cells must exist; a partial layout is skipped rather than half-filled.
        if (cell0 == null || cell1 == null || cell2 == null) return;

        // Listeners from an earlier pass are stripped first, because the rewiring at the end only
        // reaches cells that are visible after this pass; a cell hidden now would otherwise keep a
        // stale listener.
        clearBottomStripImageCellForwardClicks(adView);

        ArrayList<Drawable> frames = new ArrayList<>();
        // Collects at most three non-null drawables. If getImages or getDrawable throws, whatever
        // was gathered before the throw is kept.
        try {
            List<NativeAd.Image> list = nativeAd.getImages();
            if (list != null) {
                for (NativeAd.Image im : list) {
                    if (im == null) {
                        continue;
                    }
                    Drawable d = im.getDrawable();
                    if (d != null) {
                        frames.add(d);
                    }
                    // The size check comes after the add, so the loop stops as soon as the third
                    // drawable is stored.
                    if (frames.size() >= 3) {
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // When no listed image yields a drawable, the static main image becomes the only frame, so
        // n is 0 or 1 from here on that path.
        if (frames.isEmpty()) {
            Drawable fallback = NativeAdMediaOptimizer.nativeBannerStaticMainImageDrawable(nativeAd);
            if (fallback != null) {
                frames.add(fallback);
            }
        }

        // With no drawable and no MediaView there is nothing to show, so the strip is reset and
        // hidden.
        if (frames.isEmpty() && nativeMediaView == null) {
            clearBottomMediaStrip(adView);
            return;
        }

        // Computed before the MediaView moves, from the ad's aspect ratio and the adView's padding
        // and width, not from the strip's current children.
        int columns = bottomStripDesiredColumnCount(adView, nativeAd, stripAvailableHeightPx);
        if (nativeMediaView != null) {
            // Scale type is CENTER_CROP for 1 or 3 columns and FIT_CENTER for 2 columns.
            attachMediaViewToBottomStripFirstCell(strip, nativeMediaView, cell0, columns != 2);
            bottomStripSetCellWeight(nativeMediaView, 1f);
            // With a MediaView in the first column, frames only fill cells 1 and 2 and cell0 stays
            // hidden. For example, 3 columns with one frame shows MediaView, frame 0, frame 0;
            // with no frames it shows the MediaView alone.
            final int n = frames.size();
            // In the one-column case cells 1 and 2 are hidden but keep their drawables.
            if (columns == 1) {
                bottomStripHideCell(cell1);
                bottomStripHideCell(cell2);
            } else if (columns == 2) {
                if (n > 0) {
                    cell1.setImageDrawable(frames.get(0));
                    cell1.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(cell1, 1f);
                } else {
                    bottomStripHideCell(cell1);
                }
                bottomStripHideCell(cell2);
            } else {
                if (n > 0) {
                    cell1.setImageDrawable(frames.get(0));
                    cell1.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(cell1, 1f);
                } else {
                    bottomStripHideCell(cell1);
                }
                if (n > 1) {
                    cell2.setImageDrawable(frames.get(1));
                    cell2.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(cell2, 1f);
                } else if (n == 1) {
                    cell2.setImageDrawable(frames.get(0));
                    cell2.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(cell2, 1f);
                } else {
                    bottomStripHideCell(cell2);
                }
            }
            // Visibility must be set before sizing and wiring: applyBottomStripHeight returns
            // early and wireBottomStripForwardClicks clears the listener when the strip is not
            // visible.
            strip.setVisibility(View.VISIBLE);
            applyBottomStripHeight(adView, stripAvailableHeightPx);
            wireBottomStripForwardClicks(adView, strip);
            // Runs last, after the MediaView has its new parent and scale type.
            NativeAdMediaOptimizer.refreshNativeBannerVideoPolicyAfterMediaViewInStrip(nativeMediaView, nativeAd);
            return;
        }

        if (frames.isEmpty()) {
            clearBottomMediaStrip(adView);
            return;
        }

        // Without a MediaView, cell0 is the first column. n is between 1 and 3 here.
        final int n = frames.size();
        if (columns == 1) {
            cell0.setImageDrawable(frames.get(0));
            cell1.setImageDrawable(null);
            cell2.setImageDrawable(null);
            cell0.setVisibility(View.VISIBLE);
            bottomStripHideCell(cell1);
            bottomStripHideCell(cell2);
            bottomStripSetCellWeight(cell0, 1f);
        } else if (columns == 2) {
            cell0.setImageDrawable(frames.get(0));
            // With a single frame, the second column repeats it, so two columns always show two
            // images.
            Drawable secondDrawable = n >= 2 ? frames.get(1) : frames.get(0);
            cell1.setImageDrawable(secondDrawable);
            cell2.setImageDrawable(null);
            cell0.setVisibility(View.VISIBLE);
            cell1.setVisibility(View.VISIBLE);
            bottomStripHideCell(cell2);
            bottomStripEqualWeightsTwo(cell0, cell1, cell2);
        } else {
            // Three columns: three frames go in order, two frames give 0, 1, 0, and one frame
            // fills all three cells.
            if (n >= 3) {
                cell0.setImageDrawable(frames.get(0));
                cell1.setImageDrawable(frames.get(1));
                cell2.setImageDrawable(frames.get(2));
            } else if (n == 2) {
                cell0.setImageDrawable(frames.get(0));
                cell1.setImageDrawable(frames.get(1));
                cell2.setImageDrawable(frames.get(0));
            } else {
                Drawable solo = frames.get(0);
                cell0.setImageDrawable(solo);
                cell1.setImageDrawable(solo);
                cell2.setImageDrawable(solo);
            }
            cell0.setVisibility(View.VISIBLE);
            cell1.setVisibility(View.VISIBLE);
            cell2.setVisibility(View.VISIBLE);
            bottomStripEqualWeightsThree(cell0, cell1, cell2);
        }

        // Same order as the MediaView path: make the strip visible first, then size it, then wire
        // clicks.
        strip.setVisibility(View.VISIBLE);
        applyBottomStripHeight(adView, stripAvailableHeightPx);
        wireBottomStripForwardClicks(adView, strip);
    }

    // region Dynamic scrim (by visible bottom strip images)

    static void applyDynamicScrimByBottomStripCount(@NonNull NativeAdView adView) {
        // Counts every visible strip child, including a reparented MediaView, and never returns
        // below 1.
        int visible = bottomStripVisibleColumnCount(adView);
        // Alpha is on the 0–255 scale, so three or more columns give about 65% opacity, two give
        // 60%, and one gives 40%. More images get a darker scrim.
        final int alpha;
        if (visible >= 3) {
            alpha = 166;
        } else if (visible == 2) {
            alpha = 153;
        } else {
            alpha = 102;
        }
        // The same alpha goes to all three overlays, so they stay matched; a missing overlay is
        // skipped.
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_strip_row), alpha);
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_top_section), alpha);
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_text_block), alpha);
    }

    // endregion

    // region Click forwarding (wire when strip is visible)

    static void syncBottomStripForwardClicksIfShown(@NonNull NativeAdView adView) {
        View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        // A hidden or non-LinearLayout strip is left as it is, so this never adds listeners to a
        // strip that cannot be seen.
        if (!(strip instanceof LinearLayout) || strip.getVisibility() != View.VISIBLE) {
            return;
        }
        wireBottomStripForwardClicks(adView, (LinearLayout) strip);
    }

    // endregion

    static void clearBottomMediaStrip(@NonNull NativeAdView adView) {
        View row = adView.findViewById(R.id.native_banner_bottom_media_strip);
        LinearLayout strip = row instanceof LinearLayout ? (LinearLayout) row : null;
        MediaView nativeMediaView = adView.findViewById(R.id.native_banner_media);
        // The MediaView is only moved when its direct parent is the strip; otherwise it stays
        // where it is.
        if (strip != null && nativeMediaView != null && nativeMediaView.getParent() == strip) {
            // The slot was captured when the MediaView first left its original parent.
            Object saved = nativeMediaView.getTag(R.id.native_banner_media_saved_slot);
            if (saved instanceof NativeBannerSavedMediaSlot) {
                ((NativeBannerSavedMediaSlot) saved).restore(nativeMediaView);
                // Clearing the tag makes the next attach capture a fresh slot, since attach only
                // captures when the tag is null.
                nativeMediaView.setTag(R.id.native_banner_media_saved_slot, null);
            } else {
                // With no saved slot, the MediaView goes to index 0 of the content container at
                // full size, so it draws beneath its siblings.
                strip.removeView(nativeMediaView);
                ViewGroup content = adView.findViewById(R.id.native_banner_content);
                if (content != null) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    content.addView(nativeMediaView, 0, lp);
                }
            }
            // After restoring, the MediaView is hidden whenever the optimizer reports it relocates
            // to the strip; otherwise its visibility is kept.
            if (NativeAdMediaOptimizer.nativeBannerMediaShouldRelocateToStrip(nativeMediaView)) {
                nativeMediaView.setVisibility(View.GONE);
            }
        }
        if (row != null) {
            clearBottomStripForwardClick(row);
            // The row's own listener is removed before it is hidden.
            row.setVisibility(View.GONE);
        }
        // The cells return to a neutral state: empty, visible and weight 1, ready for the next
        // apply. They stay out of sight only because the row is GONE.
        clearBottomStripImageCellForwardClicks(adView);
        final ImageView c0 = adView.findViewById(R.id.native_banner_bottom_img0);
        final ImageView c1 = adView.findViewById(R.id.native_banner_bottom_img1);
        final ImageView c2 = adView.findViewById(R.id.native_banner_bottom_img2);
        if (c0 != null) {
            c0.setImageDrawable(null);
            c0.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(c0, 1f);
        }
        if (c1 != null) {
            c1.setImageDrawable(null);
            c1.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(c1, 1f);
        }
        if (c2 != null) {
            c2.setImageDrawable(null);
            c2.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(c2, 1f);
        }
        // Runs after the MediaView may have returned to the content container, so its stacking and
        // elevation are reset too.
        restackBleedMediaBehindChrome(adView);
    }

    /**
     * Resets elevation / Z of the main {@link MediaView} and the top section, raises the strip, and re-adds
     * the MediaView at <strong>index 0</strong> of {@code native_banner_content} so it draws behind the chrome.
     */
    static void restackBleedMediaBehindChrome(@NonNull NativeAdView adView) {
        ViewGroup content = adView.findViewById(R.id.native_banner_content);
        View nativemain = adView.findViewById(R.id.native_banner_media);
        // Only acts when the MediaView is a direct child of the content container; inside the
        // strip or elsewhere, nothing changes.
        if (content == null || nativemain == null || nativemain.getParent() != content) {
            return;
        }
        float density = adView.getResources().getDisplayMetrics().density;
        try {
            nativemain.setElevation(0f);
            nativemain.setTranslationZ(0f);
            View topSec = adView.findViewById(R.id.native_banner_top_section);
            if (topSec != null) {
                topSec.setElevation(0f);
                topSec.setTranslationZ(0f);
            }
            View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
            if (strip != null) {
                // Lifts the strip by 2 dp, with at least 1 px. For example, density 2.625 gives
                // 5.25 px.
                strip.setElevation(Math.max(1f, 2f * density));
            }
            // Moves the view only when it is not already first, and keeps its existing layout
            // params so the size is unchanged.
            int pos = content.indexOfChild(nativemain);
            if (pos > 0) {
                ViewGroup.LayoutParams lp = nativemain.getLayoutParams();
                content.removeView(nativemain);
                content.addView(nativemain, 0, lp);
            }
            content.invalidate();
        } catch (Throwable ignored) {
        }
    }

    // region Geometry

    private static int resolveStripHeightPx(@NonNull NativeAdView adView, int anchorHeightPx) {
        // Never returns less than the dimen height. In a vertical LinearLayout that fills its
        // parent's height, the strip gets the inner height minus the strip row. For example,
        // anchor 400 with 8 + 8 padding gives 384; an unmeasured row at density 2 counts as 104,
        // leaving 280.
        int dimenHeightPx = adView.getResources().getDimensionPixelSize(R.dimen.native_banner_bottom_media_strip_height);
        int innerH = Math.max(0, anchorHeightPx - (adView.getPaddingTop() + adView.getPaddingBottom()));
        View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (strip != null) {
            ViewParent vp = strip.getParent();
            if (vp instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) vp;
                if (ll.getOrientation() == LinearLayout.VERTICAL) {
                    ViewGroup.LayoutParams slp = ll.getLayoutParams();
                    if (slp != null && slp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        View strip_row = adView.findViewById(R.id.native_banner_strip_row);
                        int stripRowH = strip_row != null ? strip_row.getHeight() : 0;
                        // A row that has not been measured yet reports height 0, so a 52 dp
                        // estimate, rounded to pixels, is used instead.
                        if (stripRowH < 1) {
                            float density = adView.getResources().getDisplayMetrics().density;
                            stripRowH = (int) (52f * density + 0.5f);
                        }
                        int fillStrip = Math.max(0, innerH - stripRowH);
                        return Math.max(dimenHeightPx, fillStrip);
                    }
                }
            }
        }
        // FrameLayout params with no strip row in the view: the strip may take the whole inner
        // height.
        if (strip != null && strip.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            if (adView.findViewById(R.id.native_banner_strip_row) == null) {
                return Math.max(dimenHeightPx, innerH);
            }
        }
        return dimenHeightPx;
    }

    /**
     * Follows the same branch rules as resolveStripHeightPx but writes the layout params instead
     * of returning a number. It does nothing unless the strip is already visible.
     */
    private static void applyBottomStripHeight(@NonNull NativeAdView adView, int anchorHeightPx) {
        View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (strip == null || strip.getVisibility() != View.VISIBLE) {
            return;
        }
        int dimenHeightPx = adView.getResources().getDimensionPixelSize(R.dimen.native_banner_bottom_media_strip_height);
        int innerH = Math.max(0, anchorHeightPx - (adView.getPaddingTop() + adView.getPaddingBottom()));
        ViewGroup.LayoutParams lp = strip.getLayoutParams();
        ViewParent vp = strip.getParent();
        if (vp instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) vp;
            if (ll.getOrientation() == LinearLayout.VERTICAL) {
                ViewGroup.LayoutParams slp = ll.getLayoutParams();
                // Height 0 with weight 1 lets the vertical parent give the strip all the space
                // left over. The method returns here even when the strip's params are not
                // LinearLayout params.
                if (slp != null && slp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (lp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                        llp.height = 0;
                        llp.weight = 1f;
                        strip.setLayoutParams(llp);
                    }
                    return;
                }
            }
        }
        // Bottom-anchored at least the dimen height, or the full inner height if that is larger.
        // For any other params type, the strip keeps its layout.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.height = Math.max(dimenHeightPx, innerH);
            flp.gravity = Gravity.BOTTOM;
            strip.setLayoutParams(flp);
            try {
                strip.setBackgroundColor(Color.TRANSPARENT);
            } catch (Throwable ignored) {
            }
        }
    }

    // endregion

    // region Strip cell sizing

    private static void bottomStripSetCellWeight(@Nullable View v, float weight) {
        // Width 0 plus a weight makes the horizontal LinearLayout split the width by weight;
        // height fills the strip. Views with other params are not changed.
        if (v == null) {
            return;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = 0;
            llp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.weight = weight;
            v.setLayoutParams(llp);
        }
    }

    /**
     * Uses the media content's aspect ratio when it is positive and finite, otherwise the static
     * image's intrinsic size. For example, 1200×628 gives about 1.91. Returns -1 when neither is
     * usable, which the column count treats as unknown.
     */
    private static float mainAspectWidthOverHeight(@NonNull NativeAd ad) {
        try {
            MediaContent mc = ad.getMediaContent();
            if (mc != null) {
                float ar = mc.getAspectRatio();
                if (ar > 0f && !Float.isNaN(ar) && !Float.isInfinite(ar)) {
                    return ar;
                }
            }
        } catch (Throwable ignored) {
        }
        Drawable d = NativeAdMediaOptimizer.nativeBannerStaticMainImageDrawable(ad);
        if (d != null) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            if (w > 0 && h > 0) {
                return w / (float) h;
            }
        }
        return -1f;
    }

    /**
     * Main media width at strip height vs panel width W: 3 columns when narrower than W/3,
     * 2 when narrower than W/2, otherwise 1. Unknown aspect or width gives 3.
     */
    private static int bottomStripDesiredColumnCount(@NonNull NativeAdView adView, @NonNull NativeAd nativeAd, int anchorHeightPx) {
        // Main width is aspect × inner height. For example, aspect 1.91 at 100 px gives 191
        // against W 900: 191 < 300, so 3 columns. Aspect 1.0 at 400 px gives 400: not below 300
        // but below 450, so 2.
        float a = mainAspectWidthOverHeight(nativeAd);
        // Clamped to at least 1, so a zero or negative anchor still gives a positive height.
        int innerH = Math.max(1, anchorHeightPx - (adView.getPaddingTop() + adView.getPaddingBottom()));
        int padL = adView.getPaddingStart();
        int padR = adView.getPaddingEnd();
        int innerW = adView.getWidth() - padL - padR;
        // Before layout the view width is 0. The screen width minus system bar insets and padding
        // stands in, and insets default to none if they cannot be read.
        if (innerW < 2) {
            Insets insets = Insets.NONE;
            try {
                WindowInsetsCompat root = ViewCompat.getRootWindowInsets(adView);
                if (root != null) {
                    insets = root.getInsets(WindowInsetsCompat.Type.systemBars());
                }
            } catch (Throwable ignored) {
            }
            innerW = adView.getResources().getDisplayMetrics().widthPixels
                    - insets.left - insets.right - padL - padR;
        }
        if (a <= 0f || innerW < 2) {
            return 3;
        }
        float mainWidthPx = a * innerH;
        float W = innerW;
        float halfPanelW = W * 0.5f;
        if (mainWidthPx < W / 3f) {
            return 3;
        }
        if (mainWidthPx < halfPanelW) {
            return 2;
        }
        return 1;
    }

    /**
     * Zero width and weight stop a hidden cell from taking a share of the row, even before GONE
     * takes effect.
     */
    private static void bottomStripHideCell(@Nullable View v) {
        if (v == null) {
            return;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = 0;
            llp.weight = 0f;
            v.setLayoutParams(llp);
        }
        try {
            v.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    private static void attachMediaViewToBottomStripFirstCell(
            @NonNull LinearLayout strip,
            @NonNull MediaView mv,
            @NonNull ImageView cell0,
            boolean centerCrop) {
        // The slot is captured only on the first move out of the original parent. The tag stays
        // set until clear restores it, so repeated attaches keep the original position.
        if (mv.getParent() != strip) {
            if (mv.getTag(R.id.native_banner_media_saved_slot) == null) {
                mv.setTag(R.id.native_banner_media_saved_slot, NativeBannerSavedMediaSlot.capture(mv));
            }
            // capture has already run with the same parent, which requires a non-null parent on
            // its first call.
            ViewGroup parent = (ViewGroup) mv.getParent();
            if (parent != null) {
                parent.removeView(mv);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Index 0 puts the MediaView ahead of cell0 so it leads the row at an equal weight
            // share.
            strip.addView(mv, 0, lp);
        } else {
            bottomStripSetCellWeight(mv, 1f);
        }
        // cell0 is hidden and emptied because the MediaView now fills the first column.
        cell0.setVisibility(View.GONE);
        cell0.setImageDrawable(null);
        try {
            mv.setVisibility(View.VISIBLE);
            if (centerCrop) {
                mv.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mv.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Remembers the MediaView's parent, index and layout params (width, height, weight, margins, gravity)
     * so {@link #restore} can put it back where it was.
     */
    private static final class NativeBannerSavedMediaSlot {
        /**
         * The original container, held until restore puts the view back into it.
         */
        @NonNull
        final ViewGroup parent;
        /**
         * Position at capture time; restore falls back to appending if the parent now has fewer
         * children.
         */
        final int index;
        final int width;
        final int height;
        final float linearWeight;
        final int marginStart;
        final int marginEnd;
        final int marginTop;
        final int marginBottom;
        /**
         * Only read when the saved parent is a FrameLayout; defaults to TOP|START when the
         * captured params were not FrameLayout params.
         */
        final int frameGravity;

        private NativeBannerSavedMediaSlot(
                @NonNull ViewGroup parent,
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

        @NonNull
        static NativeBannerSavedMediaSlot capture(@NonNull MediaView mv) {
            // The MediaView must have a parent here, since indexOfChild is called on it directly.
            ViewGroup parent = (ViewGroup) mv.getParent();
            int index = parent.indexOfChild(mv);
            ViewGroup.LayoutParams lp = mv.getLayoutParams();
            // Missing params are recorded as MATCH_PARENT in both directions.
            int w = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int h = lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT;
            float weight = 0f;
            int ms = 0;
            int me = 0;
            int mt = 0;
            int mb = 0;
            int fg = Gravity.TOP | Gravity.START;
            // Margins and weight are kept only for LinearLayout params, and gravity only for
            // FrameLayout params; other params keep just width and height.
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                weight = llp.weight;
                ms = llp.getMarginStart();
                me = llp.getMarginEnd();
                mt = llp.topMargin;
                mb = llp.bottomMargin;
            } else if (lp instanceof FrameLayout.LayoutParams) {
                fg = ((FrameLayout.LayoutParams) lp).gravity;
            }
            return new NativeBannerSavedMediaSlot(parent, index, w, h, weight, ms, me, mt, mb, fg);
        }

        void restore(@NonNull MediaView mv) {
            // Detaches the view from whatever currently holds it, usually the strip, before
            // re-adding it.
            ViewGroup cur = (ViewGroup) mv.getParent();
            if (cur != null) {
                cur.removeView(mv);
            }
            ViewGroup.LayoutParams outLp;
            // New params are built to match the saved parent's class rather than reusing the
            // captured params object.
            if (parent instanceof FrameLayout) {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
                flp.gravity = frameGravity;
                outLp = flp;
            } else if (parent instanceof LinearLayout) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height, linearWeight);
                llp.setMarginStart(marginStart);
                llp.setMarginEnd(marginEnd);
                llp.topMargin = marginTop;
                llp.bottomMargin = marginBottom;
                outLp = llp;
            } else {
                outLp = new ViewGroup.LayoutParams(width, height);
            }
            int n = parent.getChildCount();
            // An index past the current child count is appended instead. For example, index 3 in a
            // parent that now has 2 children adds the view at the end.
            if (index >= 0 && index <= n) {
                parent.addView(mv, index, outLp);
            } else {
                parent.addView(mv, outLp);
            }
        }
    }

    private static int bottomStripVisibleColumnCount(@NonNull NativeAdView adView) {
        View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        // A missing, non-LinearLayout or hidden strip counts as one column, so the scrim gets its
        // lightest alpha.
        if (!(strip instanceof LinearLayout)) {
            return 1;
        }
        if (strip.getVisibility() != View.VISIBLE) {
            return 1;
        }
        LinearLayout ll = (LinearLayout) strip;
        int n = 0;
        for (int i = 0; i < ll.getChildCount(); i++) {
            View c = ll.getChildAt(i);
            if (c != null && c.getVisibility() == View.VISIBLE) {
                n++;
            }
        }
        return Math.max(1, n);
    }

    private static void applyScrimAlphaToOverlay(@Nullable View v, int alpha) {
        if (v == null) {
            return;
        }
        try {
            Drawable bg = v.getBackground();
            if (bg != null) {
                // mutate keeps the alpha change from reaching other views that share this
                // drawable's state.
                Drawable m = bg.mutate();
                m.setAlpha(Math.max(0, Math.min(255, alpha)));
                v.setBackground(m);
            } else {
                // With no background, a black color with the given alpha is set; only the
                // existing-drawable path clamps alpha to 0–255.
                v.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes the three image cells inert: no listener, not clickable, not focusable.
     */
    private static void clearBottomStripImageCellForwardClicks(@NonNull NativeAdView adView) {
        final int[] ids = {
                R.id.native_banner_bottom_img0,
                R.id.native_banner_bottom_img1,
                R.id.native_banner_bottom_img2,
        };
        for (int id : ids) {
            View v = adView.findViewById(id);
            if (!(v instanceof ImageView)) {
                continue;
            }
            try {
                v.setOnClickListener(null);
                v.setClickable(false);
                v.setFocusable(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tries the CTA, then the media view, then the headline, then the body, and clicks the first
     * visible one so the tap reaches that view's own listener. If none is visible, nothing
     * happens. Any exception is swallowed.
     */
    private static void forwardRegisteredAdClick(@NonNull NativeAdView adView) {
        try {
            Button cta = adView.findViewById(R.id.native_banner_cta);
            if (cta != null && cta.getVisibility() == View.VISIBLE) {
                cta.performClick();
                return;
            }
            MediaView mv = adView.findViewById(R.id.native_banner_media);
            if (mv != null && mv.getVisibility() == View.VISIBLE) {
                mv.performClick();
                return;
            }
            TextView headline = adView.findViewById(R.id.native_banner_headline);
            if (headline != null && headline.getVisibility() == View.VISIBLE) {
                headline.performClick();
                return;
            }
            TextView body = adView.findViewById(R.id.native_banner_body);
            if (body != null && body.getVisibility() == View.VISIBLE) {
                body.performClick();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reverses the strip-level wiring; the cells are handled by
     * clearBottomStripImageCellForwardClicks.
     */
    private static void clearBottomStripForwardClick(@Nullable View strip) {
        if (strip == null) {
            return;
        }
        try {
            strip.setOnClickListener(null);
            strip.setClickable(false);
        } catch (Throwable ignored) {
        }
    }

    private static void wireBottomStripForwardClicks(@NonNull NativeAdView adView, @NonNull LinearLayout strip) {
        // A hidden strip has its listener removed instead of wired.
        if (strip.getVisibility() != View.VISIBLE) {
            clearBottomStripForwardClick(strip);
            return;
        }
        try {
            // One listener instance is shared by the strip and every wired cell.
            View.OnClickListener fwd = v -> forwardRegisteredAdClick(adView);
            strip.setClickable(true);
            strip.setOnClickListener(fwd);
            final int[] ids = {
                    R.id.native_banner_bottom_img0,
                    R.id.native_banner_bottom_img1,
                    R.id.native_banner_bottom_img2,
            };
            for (int id : ids) {
                View v = adView.findViewById(id);
                // Only visible image cells are wired; the MediaView keeps its own click handling.
                if (!(v instanceof ImageView) || v.getVisibility() != View.VISIBLE) {
                    continue;
                }
                ImageView iv = (ImageView) v;
                iv.setClickable(true);
                // Cells become clickable but stay out of focus traversal.
                iv.setFocusable(false);
                iv.setOnClickListener(fwd);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Equal weights give each of the three cells a third of the row width.
     */
    private static void bottomStripEqualWeightsThree(
            @NonNull ImageView i0,
            @NonNull ImageView i1,
            @NonNull ImageView i2) {
        bottomStripSetCellWeight(i0, 1f);
        bottomStripSetCellWeight(i1, 1f);
        bottomStripSetCellWeight(i2, 1f);
    }

    /**
     * The first two cells split the row evenly. The third gets zero width and weight but keeps its
     * visibility, so the caller hides it separately.
     */
    private static void bottomStripEqualWeightsTwo(
            @NonNull ImageView i0,
            @NonNull ImageView i1,
            @NonNull ImageView i2) {
        bottomStripSetCellWeight(i0, 1f);
        bottomStripSetCellWeight(i1, 1f);
        ViewGroup.LayoutParams lp2 = i2.getLayoutParams();
        if (lp2 instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) lp2;
            l.width = 0;
            l.weight = 0f;
            i2.setLayoutParams(l);
        }
    }
    // endregion
}
