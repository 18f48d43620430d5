/*
 * Static helpers that style the views of a native ad banner. They turn on font padding and centre
 * the call-to-action, cap text lines with an end ellipsis, and show or hide the call-to-action by
 * its label. They also set the call-to-action's minimum width to a quarter of the screen, clamp
 * its top margin, and shrink the text block when it is taller than its row. The class keeps no
 * state: each method acts only on the views passed in or found under the given NativeAdView, so
 * the caller chooses the order. clampTextBlockToAvailableHeight reads laid-out heights, so it does
 * nothing before layout has run.
 */
package belvirex.pop.bubblegames.customads;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAdView;

final class NativeBannerViewStyler {

    private NativeBannerViewStyler() {}

    static void stabilizeTextAndCtaMetrics(TextView primary,
            @Nullable TextView secondary,
            @Nullable TextView body,
            Button cta) {
        // Each view gets its own try, so a failure on one still lets the others and the gravity
        // call run.
        try {
            primary.setIncludeFontPadding(true);
        } catch (Throwable ignored) {
        }
        if (secondary != null) {
            try {
                secondary.setIncludeFontPadding(true);
            } catch (Throwable ignored) {
            }
        }
        if (body != null) {
            try {
                body.setIncludeFontPadding(true);
            } catch (Throwable ignored) {
            }
        }
        try {
            cta.setIncludeFontPadding(true);
        } catch (Throwable ignored) {
        }
        // This call sits outside any try, so an exception here reaches the caller.
        cta.setGravity(Gravity.CENTER);
    }

    static void applyTextEllipsizeEnd(TextView primary,
            @Nullable TextView secondary,
            @Nullable TextView body) {
        applyOneLineEllipsize(primary, 1);
        if (secondary != null) {
            // A real line limit on the secondary view is kept; 0 or less, or Integer.MAX_VALUE, is
            // treated as no limit and becomes 2. For example, maxLines 3 stays 3, and an unset
            // limit becomes 2.
            int targetLines = secondary.getMaxLines();
            if (targetLines <= 0 || targetLines >= Integer.MAX_VALUE) {
                targetLines = 2;
            }
            applyOneLineEllipsize(secondary, targetLines);
        }
        if (body != null) {
            applyOneLineEllipsize(body, 1);
        }
    }

    /**
     * Horizontal scrolling is turned off so the text wraps and the end ellipsis applies at the
     * line cap. A lines value of 0 or less keeps the view's current max lines.
     */
    private static void applyOneLineEllipsize(TextView tv, int lines) {
        try {
            tv.setHorizontallyScrolling(false);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            if (lines > 0) {
                tv.setMaxLines(lines);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The result is a quarter of the display width in pixels, never below 1. For example, a 1080
     * px wide screen gives 270.
     */
    private static int nativeBannerCtaQuarterWidthPx(View nav) {
        int screenWidthPx = nav.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, screenWidthPx / 4);
    }

    /**
     * A null or empty label hides the CTA fully: text cleared, GONE, disabled, not clickable and
     * transparent, so it takes no space and gets no taps. A non-empty label reverses every one of
     * these.
     */
    static void ensureCtaAlwaysVisible(View nav, Button cta, CharSequence cleanCtaLabel) {
        if (TextUtils.isEmpty(cleanCtaLabel)) {
            cta.setText("");
            cta.setVisibility(View.GONE);
            cta.setEnabled(false);
            cta.setClickable(false);
            cta.setAlpha(0f);
            return;
        }
        cta.setText(cleanCtaLabel);
        cta.setVisibility(View.VISIBLE);
        cta.setEnabled(true);
        cta.setClickable(true);
        cta.setAlpha(1f);
        final float d = nav.getResources().getDisplayMetrics().density;
        // 24dp is rounded to pixels, with a floor of 1; density 2.75 gives (int)(66 + 0.5) = 66
        // px. Both the TextView and View minimums are raised, and taking the max never lowers an
        // existing minimum.
        int minVisibleHeight = Math.max(1, (int) (24f * d + 0.5f));
        cta.setMinHeight(Math.max(cta.getMinHeight(), minVisibleHeight));
        cta.setMinimumHeight(Math.max(cta.getMinimumHeight(), minVisibleHeight));
    }

    /**
     * Clamps the desired margin to the range [0, containerHeight − ctaHeight − 2dp]. With
     * container 100, CTA 40 and d 2, padding is 4 and the cap is 56: desired 70 gives 56, and −5
     * gives 0. A CTA height of 0 counts as 1, and when the CTA cannot fit the result is 0.
     */
    static int clampCtaTopMarginPx(int containerHeight, int ctaMeasuredHeight, int desiredMarginPx, float d) {
        int safetyPadding = Math.max(1, (int) (2f * d + 0.5f));
        int maxCta = Math.max(0, containerHeight - Math.max(1, ctaMeasuredHeight) - safetyPadding);
        return Math.max(0, Math.min(Math.max(0, desiredMarginPx), maxCta));
    }

    /**
     * The minimum width is the larger of 40dp and a quarter of the screen; at density 3 on 1080
     * px, 40dp = 120 px against 270, so 270. Vertical padding is one pixel under the dimen, never
     * below 1, then the text is set to 11sp and elevation to 3dp.
     */
    static void applyStripCompactCtaVisuals(NativeAdView nav, Button cta) {
        Resources r = nav.getResources();
        cta.setBackgroundResource(R.drawable.pop_native_banner_cta_bg);
        final float d = r.getDisplayMetrics().density;
        int fixedWidthDp = 40;
        int ctaQuarterWidthPx = nativeBannerCtaQuarterWidthPx(nav);
        int ctaWidthPx = Math.max(Math.max(1, (int) (fixedWidthDp * d + 0.5f)), ctaQuarterWidthPx);
        cta.setMinWidth(ctaWidthPx);
        cta.setMaxWidth(ctaWidthPx);
        cta.setMaxEms(255);
        int ph = r.getDimensionPixelSize(R.dimen.native_banner_cta_padding_h);
        int pv = Math.max(1, r.getDimensionPixelSize(R.dimen.native_banner_cta_padding_v) - 1);
        cta.setPaddingRelative(ph, pv, ph, pv);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cta.setElevation(d * 3f);
    }

    // When the text block is taller than its row, shrink the body first, otherwise the headline.
    static void clampTextBlockToAvailableHeight(NativeAdView nav) {
        // The strip row is tried first, then the top section as fallback.
        View container = nav.findViewById(R.id.native_banner_strip_row);
        if (container == null) {
            container = nav.findViewById(R.id.native_banner_top_section);
        }
        if (container == null) return;
        // Container padding is excluded; a result of zero or less means no layout yet, so nothing
        // changes.
        int availableHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
        if (availableHeight <= 0) return;
        View textBlock = nav.findViewById(R.id.native_banner_text_block);
        if (textBlock == null || textBlock.getHeight() <= availableHeight) return;

        TextView body = nav.findViewById(R.id.native_banner_body);
        // Each call does one step and returns: a multi-line body drops to one line, and a one-line
        // body is hidden. Calling again after the next layout shrinks further.
        if (body != null && body.getVisibility() == View.VISIBLE) {
            if (body.getMaxLines() > 1) {
                body.setMaxLines(1);
                body.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                body.setVisibility(View.GONE);
            }
            return;
        }
        // The headline is only touched when no body is visible; a one-line headline is left as is.
        TextView headline = nav.findViewById(R.id.native_banner_headline);
        if (headline != null && headline.getVisibility() == View.VISIBLE
                && headline.getMaxLines() > 1) {
            headline.setMaxLines(1);
            headline.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Same as the strip style, except vertical padding uses the full dimen value.
     */
    static void applyStoreRichCtaVisuals(NativeAdView nav, Button cta) {
        Resources r = nav.getResources();
        cta.setBackgroundResource(R.drawable.pop_native_banner_cta_bg);
        final float d = r.getDisplayMetrics().density;
        int fixedWidthDp = 40;
        int ctaQuarterWidthPx = nativeBannerCtaQuarterWidthPx(nav);
        int ctaWidthPx = Math.max(Math.max(1, (int) (fixedWidthDp * d + 0.5f)), ctaQuarterWidthPx);
        cta.setMinWidth(ctaWidthPx);
        cta.setMaxWidth(ctaWidthPx);
        cta.setMaxEms(255);
        int ph = r.getDimensionPixelSize(R.dimen.native_banner_cta_padding_h);
        int pv = r.getDimensionPixelSize(R.dimen.native_banner_cta_padding_v);
        cta.setPaddingRelative(ph, pv, ph, pv);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cta.setElevation(d * 3f);
    }
}
