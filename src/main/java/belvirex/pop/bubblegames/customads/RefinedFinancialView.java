/*
 * Builds and fills a fullscreen native-ad layout. onCreateContent assembles a padded vertical
 * column holding a brand header, an optional media card, a large number with a subtitle, a shield
 * trust row, a flexible spacer and a glowing pill button, then hands the asset views to the
 * inherited setters. bind copies one NativeAd's headline, advertiser or store, price, body, call
 * to action, icon and media into those views, preferring host-supplied text when the setters
 * stored any. The setters only store values, so they must run before bind to take effect, and bind
 * relies on the view fields created by onCreateContent. Two nested drawables paint a shield shape
 * and the gradient pill used behind the button.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Refined-style fullscreen ad body for the financial / investing / broker
 * niche: dark canvas, header (icon + app + sponsor line), a media card shown
 * only when the ad has media, a large numeric headline with a subtitle, a
 * shield trust line, and a green pill CTA with a glow behind it.
 */
public class RefinedFinancialView extends RefinedFullscreenAdView {

    /**
     * Sits inside a fixed 48dp framed tile, so hiding it in bind never shifts the brand text
     * beside it.
     */
    private ImageView iconView;
    private TextView appNameView;
    /**
     * Starts GONE; bind shows it only when the ad has a non-empty advertiser or store name.
     */
    private TextView advertiserSubtitleView;

    /**
     * Rounded card wrapping mediaView; hidden by default and toggled per ad in applyMediaCard,
     * which also resizes numberView to match.
     */
    private FrameLayout mediaCardView;
    private MediaView mediaView;

    /**
     * Its text size and top margin are rewritten by applyMediaCard: 60sp and 32dp without media,
     * 48sp and 20dp with media.
     */
    private TextView numberView;
    /**
     * Serves as the body asset view; shows the custom subtitle or the ad body, and is GONE when
     * both are empty.
     */
    private TextView numberSubtitleView;

    private TextView trustLineView;

    /**
     * Handed to setCallToActionView; its label comes from the ad's call to action or a fixed
     * fallback.
     */
    private Button ctaView;

    /**
     * Host overrides read only inside bind; null or empty means fall back to ad data, and a change
     * made after bind shows on the next bind.
     */
    @Nullable
    private CharSequence customNumberPrimary;
    @Nullable
    private CharSequence customNumberSubtitle;
    @Nullable
    private CharSequence customTrustLine;

    /**
     * Shown from view creation until bind, and again on any bind where customTrustLine is null or
     * empty.
     */
    private static final CharSequence DEFAULT_TRUST_LINE =
            "SIPC Protected · Member FDIC · 24/7 Support";

    /**
     * Both constructors only delegate to the superclass; the view fields stay null until
     * onCreateContent assigns them.
     */
    public RefinedFinancialView(@NonNull Context context) {
        super(context);
    }

    public RefinedFinancialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the headline numeric block. {@code primary} renders as the large
     * number; {@code subtitle} sits below it as a short descriptor.
     */
    @NonNull
    public RefinedFinancialView setHighlightNumber(@Nullable CharSequence primary,
                                                   @Nullable CharSequence subtitle) {
        // Values are stored, not applied; bind resolves them. Passing null or an empty string for
        // either part makes bind use the ad's price or headline, or the ad body, instead. Returns
        // this for chaining.
        this.customNumberPrimary = primary;
        this.customNumberSubtitle = subtitle;
        return this;
    }

    /**
     * Sets the trust-strip line above the CTA (defaults to a generic
     * "SIPC Protected · Member FDIC · 24/7 Support" line).
     */
    @NonNull
    public RefinedFinancialView setTrustLine(@Nullable CharSequence line) {
        // Same deferred rule: null or empty restores DEFAULT_TRUST_LINE on the next bind.
        this.customTrustLine = line;
        return this;
    }

    @Override
    protected void onCreateContent() {
        // Density factor passed to every dp conversion and also multiplied directly into raw pixel
        // values, such as the 3 * d icon elevation and the 16 * d shadow radius.
        final float d = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // COLOR_BG_TOP and the other COLOR_ constants used below come from the superclass.
        column.setBackgroundColor(COLOR_BG_TOP);
        // Let the CTA glow render past the container padding without being
        // clipped against the content edges.
        column.setClipChildren(false);
        column.setClipToPadding(false);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Larger top padding keeps the brand row clear of the top edge.
        column.setPadding(
                dp(24f, d),
                dp(60f, d),
                dp(24f, d),
                dp(24f, d));
        // Every later section is added to column in top-to-bottom order, so reordering these
        // addView calls reorders the screen.
        addView(column);

        // ── Brand mini-row ────────────────────────────────────────────────
        // Horizontal stack (rounded icon + stacked text), centered
        // horizontally as a whole.
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off so the icon tile and the two-line text stack are centered
        // vertically against each other instead of aligned on the first text baseline.
        header.setBaselineAligned(false);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers the wrap-content row inside the full-width column.
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;
        header.setLayoutParams(headerLp);
        column.addView(header);

        // Icon — a 48dp rounded square (12dp corner) rather than a circle.
        FrameLayout iconFrame = new FrameLayout(getContext());
        final int iconSizePx = dp(48f, d);
        final int iconCornerPx = dp(12f, d);
        LinearLayout.LayoutParams iconLp =
                new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        iconLp.setMarginEnd(dp(12f, d));
        iconFrame.setLayoutParams(iconLp);
        android.graphics.drawable.GradientDrawable iconBg =
                new android.graphics.drawable.GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconCornerPx);
        // The stroke is density-scaled and rounded to the nearest pixel, never below 1: density
        // 0.75 gives (int) 1.25 = 1, and density 2.625 gives (int) 3.125 = 3.
        iconBg.setStroke(Math.max(1, (int) (1 * d + 0.5f)), 0x1AFFFFFF);
        iconFrame.setBackground(iconBg);
        // The elevation shadow follows the outline defined below, and clipToOutline also trims the
        // icon image to the 12dp rounded corners.
        iconFrame.setElevation(3 * d);
        iconFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Width and height are read on each outline request, so the shape follows layout
                // changes while the corner stays at the captured pixel radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCornerPx);
            }
        });
        iconFrame.setClipToOutline(true);
        iconView = new ImageView(getContext());
        // FIT_CENTER keeps the whole icon visible at its own aspect ratio inside the square tile.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        header.addView(iconFrame);

        // Stacked title block — app name (16sp) + sponsor / store line
        // (11.5sp dim). Tight 2dp gap.
        LinearLayout brandStack = new LinearLayout(getContext());
        brandStack.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        brandStack.setLayoutParams(stackLp);
        header.addView(brandStack);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        try {
            // If creating the named family throws, the fallback applies bold to whatever typeface
            // the view already has.
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        brandStack.addView(appNameView);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_MUTED);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Tight 2dp gap between the app name and the sponsor line.
        subLp.topMargin = dp(2f, d);
        advertiserSubtitleView.setLayoutParams(subLp);
        advertiserSubtitleView.setVisibility(View.GONE);
        brandStack.addView(advertiserSubtitleView);

        // ── Media card ────────────────────────────────────────────────────
        mediaCardView = new FrameLayout(getContext());
        final int mediaCorner = dp(16f, d);
        android.graphics.drawable.GradientDrawable mediaBg =
                new android.graphics.drawable.GradientDrawable();
        mediaBg.setColor(0xFF1E1F2B);
        mediaBg.setCornerRadius(mediaCorner);
        // Uses the same never-below-1px stroke rounding as the icon tile.
        mediaBg.setStroke(Math.max(1, (int) (1 * d + 0.5f)), COLOR_HAIRLINE);
        mediaCardView.setBackground(mediaBg);
        mediaCardView.setElevation(4 * d);
        mediaCardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mediaCorner);
            }
        });
        mediaCardView.setClipToOutline(true);
        LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(200f, d));
        mediaLp.topMargin = dp(20f, d);
        mediaCardView.setLayoutParams(mediaLp);
        // Stays GONE until applyMediaCard finds a main image or video.
        mediaCardView.setVisibility(View.GONE);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // Excluded from the accessibility tree, so screen readers skip the media surface.
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaCardView.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        column.addView(mediaCardView);

        // ── Big numeric block ─────────────────────────────────────────────
        numberView = new TextView(getContext());
        numberView.setTextColor(COLOR_ACCENT_EMERALD_NUMBER);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        numberView.setGravity(Gravity.CENTER);
        // A single line with end ellipsis: a long price or headline is truncated instead of
        // wrapping under the 60sp size.
        numberView.setMaxLines(1);
        numberView.setEllipsize(TextUtils.TruncateAt.END);
        numberView.setIncludeFontPadding(false);
        try {
            numberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        } catch (Throwable ignored) {
            numberView.setTypeface(numberView.getTypeface(), Typeface.BOLD);
        }
        // Zero x and y offsets spread the 16dp-radius shadow evenly around the glyphs, so it
        // appears as a halo rather than a drop shadow.
        numberView.setShadowLayer(16 * d, 0f, 0f, 0x552E5A4E);
        LinearLayout.LayoutParams numLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Matches the no-media state; applyMediaCard overwrites this margin on every bind.
        numLp.topMargin = dp(32f, d);
        numberView.setLayoutParams(numLp);
        column.addView(numberView);

        numberSubtitleView = new TextView(getContext());
        numberSubtitleView.setTextColor(COLOR_BODY);
        numberSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        numberSubtitleView.setGravity(Gravity.CENTER);
        // Allows two lines before ellipsizing, unlike the single-line number above it.
        numberSubtitleView.setMaxLines(2);
        numberSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        numberSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams numSubLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        numSubLp.topMargin = dp(4f, d);
        numberSubtitleView.setLayoutParams(numSubLp);
        column.addView(numberSubtitleView);

        // ── Trust line ────────────────────────────────────────────────────
        // Tiny dim line behind a small shield icon, between the big-number
        // block and the CTA.
        LinearLayout trustRow = new LinearLayout(getContext());
        trustRow.setOrientation(LinearLayout.HORIZONTAL);
        trustRow.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off so the shield icon is centered against the text line rather
        // than sitting on its baseline.
        trustRow.setBaselineAligned(false);
        LinearLayout.LayoutParams trustRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        trustRowLp.topMargin = dp(18f, d);
        trustRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        trustRow.setLayoutParams(trustRowLp);
        column.addView(trustRow);

        // Tiny shield icon, tinted to the dim trust-line color.
        ImageView shieldView = new ImageView(getContext());
        // The shield comes from a packaged drawable resource; the color filter tints it to
        // COLOR_MUTED, the same color as the trust text.
        shieldView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.refined_fullscreen_shield));
        shieldView.setColorFilter(COLOR_MUTED);
        shieldView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams shieldLp = new LinearLayout.LayoutParams(
                dp(12f, d), dp(14f, d));
        shieldLp.setMarginEnd(dp(6f, d));
        shieldView.setLayoutParams(shieldLp);
        trustRow.addView(shieldView);

        trustLineView = new TextView(getContext());
        trustLineView.setTextColor(COLOR_MUTED);
        trustLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        trustLineView.setMaxLines(1);
        trustLineView.setEllipsize(TextUtils.TruncateAt.END);
        trustLineView.setIncludeFontPadding(false);
        // Gives the trust row text before any ad is bound.
        trustLineView.setText(DEFAULT_TRUST_LINE);
        trustRow.addView(trustLineView);

        // ── Push the CTA to the bottom of the visible content area ───────
        View spacer = new View(getContext());
        // Zero height with weight 1 makes the spacer take all leftover vertical space, pinning the
        // CTA wrapper to the bottom padding of the column.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(spacer);

        // ── CTA wrapper (provides breathing room for the glow) ───────────
        final int ctaHeightPx = dp(52f, d);
        final int ctaPaddingPx = dp(8f, d);
        // Half the height gives fully round ends; for a 104px tall button the corner radius is
        // 52px.
        final int ctaCornerPx = ctaHeightPx / 2;

        FrameLayout ctaWrapper = new FrameLayout(getContext());
        ctaWrapper.setClipChildren(false);
        ctaWrapper.setClipToPadding(false);
        // The wrapper is taller than the button by the padding on both sides. If dp(52f, d) is
        // 104px and dp(8f, d) is 16px at density 2, the wrapper is 136px tall and the glow
        // receives 68px as its last argument.
        final int wrapperHeightPx = ctaHeightPx + ctaPaddingPx * 2;
        LinearLayout.LayoutParams wrapperLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                wrapperHeightPx);
        // Negative margins let the wrapper bleed past the content's 24dp
        // padding so the glow has room to spread. The visible button itself
        // stays inset by `ctaPaddingPx`.
        wrapperLp.leftMargin = -ctaPaddingPx;
        // With 8dp cut from each side, the wrapper is 16dp wider than the column's inner width;
        // the button's 8dp side margins below bring it back exactly to the content edges.
        wrapperLp.rightMargin = -ctaPaddingPx;
        ctaWrapper.setLayoutParams(wrapperLp);
        column.addView(ctaWrapper);

        // Glow — a pill drawable filling the whole wrapper behind the CTA.
        final GlowPillDrawable glow = new GlowPillDrawable(COLOR_ACCENT_EMERALD_LIGHT,
                d, wrapperHeightPx / 2f);
        View glowView = new View(getContext());
        glowView.setBackground(glow);
        FrameLayout.LayoutParams glowLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The glow is added first so it is drawn beneath the button; the button's 5dp elevation
        // also keeps it on top.
        ctaWrapper.addView(glowView, glowLp);

        // CTA button — emerald pill with a translucent white ripple.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(0xFFF2EFE8);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            // keep the default typeface
        }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Removing the state list animator stops the pressed-state elevation animation, so the
        // button keeps the fixed 5dp elevation set below.
        ctaView.setStateListAnimator(null);
        // With a null mask the ripple is bounded by the pill content layer, whose corner radius is
        // half ctaHeightPx, the same value as ctaCornerPx used by the outline.
        android.graphics.drawable.RippleDrawable ctaBg =
                new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                        new EmeraldPillDrawable(d, ctaHeightPx / 2f),
                        null);
        ctaView.setBackground(ctaBg);

        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ctaHeightPx, Gravity.CENTER);
        ctaLp.setMargins(ctaPaddingPx, ctaPaddingPx, ctaPaddingPx, ctaPaddingPx);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24f, d), 0, dp(24f, d), 0);

        ctaView.setElevation(5 * d);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCornerPx);
            }
        });
        // Clipping to the rounded outline keeps the ripple and the pill inside the button's round
        // ends.
        ctaView.setClipToOutline(true);
        ctaView.setOnClickListener(v -> {
            // callback is inherited; when it is null a click does nothing here.
            if (callback != null) callback.onCtaClicked();
        });

        ctaWrapper.addView(ctaView);

        // Idle attention animation on the button and its glow.
        installCtaAttention(ctaView, glowView);

        // Wire native ad assets.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(numberSubtitleView);
    }

    @Override
    public void bind(@NonNull NativeAd ad) {
        // App name + sponsor sub-line.
        CharSequence headline = ad.getHeadline();
        // A null headline becomes an empty string so a previous ad's name never lingers.
        appNameView.setText(headline != null ? headline : "");
        String advertiser = ad.getAdvertiser();
        String store = ad.getStore();
        // The advertiser takes priority; the store name is used only when the advertiser is null
        // or empty, and the line is hidden when both are.
        if (!TextUtils.isEmpty(advertiser)) {
            advertiserSubtitleView.setText(advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(store)) {
            advertiserSubtitleView.setText(store);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            advertiserSubtitleView.setText("");
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        // Numeric block. Custom value wins when the host wants explicit
        // control. Otherwise we fall back to the price, then the headline.
        CharSequence primary = !TextUtils.isEmpty(customNumberPrimary)
                ? customNumberPrimary
                : (!TextUtils.isEmpty(ad.getPrice()) ? ad.getPrice() : headline);
        // Covers the case where every source, including the headline, is null or empty.
        if (TextUtils.isEmpty(primary)) primary = "";
        numberView.setText(primary);

        CharSequence secondary = !TextUtils.isEmpty(customNumberSubtitle)
                ? customNumberSubtitle
                : ad.getBody();
        // Hides the subtitle instead of leaving an empty gap when neither the custom text nor the
        // ad body has content.
        if (TextUtils.isEmpty(secondary)) {
            numberSubtitleView.setVisibility(View.GONE);
            numberSubtitleView.setText("");
        } else {
            numberSubtitleView.setText(secondary);
            numberSubtitleView.setVisibility(View.VISIBLE);
        }

        // Trust line — custom copy when set, otherwise the default.
        trustLineView.setText(!TextUtils.isEmpty(customTrustLine)
                ? customTrustLine
                : DEFAULT_TRUST_LINE);

        // CTA — fall back to a generic label when the ad has no
        // callToAction.
        String cta = ad.getCallToAction();
        // The ad's call to action wins; the fixed "Open Account" label is used only when it is
        // null or empty.
        ctaView.setText(!TextUtils.isEmpty(cta) ? cta : "Open Account");

        // Icon.
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        // Media card shown only when the ad has real media.
        applyMediaCard(ad);

        // Called last, after every asset view already holds this ad's content.
        setNativeAd(ad);
    }

    /**
     * Hides the media card when the ad has no main image and no video, and
     * adjusts the size and spacing of the numeric headline to match.
     */
    private void applyMediaCard(NativeAd ad) {
        boolean hasMedia;
        try {
            MediaContent media = ad.getMediaContent();
            // Media counts as present when the content exists and has either a main image or
            // video; an image-less, video-less content object still hides the card.
            hasMedia = media != null && (media.getMainImage() != null || media.hasVideoContent());
        } catch (Throwable t) {
            // Any throwable while reading the media is treated as no media, so the card stays
            // hidden and the full-size number is used.
            hasMedia = false;
        }
        if (hasMedia) {
            mediaCardView.setVisibility(View.VISIBLE);
            // Smaller 48sp headline with a tighter gap so the media card fits.
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin =
                    dp(20f, getResources().getDisplayMetrics().density);
        } else {
            mediaCardView.setVisibility(View.GONE);
            // Fill the void with the full 60sp headline.
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin =
                    dp(32f, getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Tiny drawable that paints an upward shield shape inside its bounds.
     */
    static final class ShieldDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint;
        /**
         * The path is reused and reset on each draw, so no Path is allocated per frame.
         */
        private final android.graphics.Path path = new android.graphics.Path();

        ShieldDrawable(int color) {
            paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(color);
        }

        @Override
        public void draw(@NonNull android.graphics.Canvas canvas) {
            Rect b = getBounds();
            // Skips drawing when the bounds are empty, for example before they have been set.
            if (b.width() <= 0 || b.height() <= 0) return;
            float w = b.width();
            float h = b.height();
            // Shield pentagon: top apex, shoulders, narrowed base. Defined in
            // fractions so it scales to any size.
            path.reset();
            // Example with 12 x 14 bounds at the origin: apex at (6, 0), shoulders at y = 3.08,
            // base corners at x = 1.8 and x = 10.2 on y = 14.
            path.moveTo(b.exactCenterX(), b.top);
            path.lineTo(b.right, b.top + h * 0.22f);
            path.lineTo(b.right - w * 0.15f, b.bottom);
            path.lineTo(b.left + w * 0.15f, b.bottom);
            path.lineTo(b.left, b.top + h * 0.22f);
            path.close();
            canvas.drawPath(path, paint);
        }

        /**
         * Alpha and color filter go to the single fill paint, so both affect the whole shape.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * TRANSLUCENT because the area outside the shape stays transparent and the edges are
         * anti-aliased.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Emerald pill drawable: a vertical gradient fill, a 1dp dark-emerald
     * outline, and a thin translucent white highlight line along the inside
     * top edge.
     */
    static final class EmeraldPillDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint fillPaint;
        private final android.graphics.Paint strokePaint;
        private final android.graphics.Paint highlightPaint;
        private final android.graphics.Path shapePath = new android.graphics.Path();
        private final android.graphics.Path highlightPath = new android.graphics.Path();
        /**
         * Pixel radius fixed at construction; it does not adapt if the bounds' height changes.
         */
        private final float cornerRadius;
        private final float d;

        EmeraldPillDrawable(float density, float cornerRadius) {
            this.d = density;
            this.cornerRadius = cornerRadius;
            fillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            strokePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(COLOR_ACCENT_EMERALD_DARK);
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            // The outline width scales with density but never drops below 1px.
            strokePaint.setStrokeWidth(Math.max(1f, 1f * density));
            // Highlight — soft pale-white line hugging the inside top edge.
            highlightPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            highlightPaint.setColor(0x40FFFFFF);
            highlightPaint.setStyle(android.graphics.Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(Math.max(1f, 0.9f * density));
            // Round caps soften both ends of the highlight line.
            highlightPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }

        @Override
        public void draw(@NonNull android.graphics.Canvas canvas) {
            Rect b = getBounds();
            // Empty bounds draw nothing, which also avoids building a gradient with zero length.
            if (b.width() <= 0 || b.height() <= 0) return;

            // Vertical gradient — lighter emerald at the top, darker at the
            // bottom.
            fillPaint.setShader(new android.graphics.LinearGradient(
                    b.left, b.top, b.left, b.bottom,
                    new int[] { COLOR_ACCENT_EMERALD_LIGHT, COLOR_ACCENT_EMERALD, COLOR_ACCENT_EMERALD_DARK },
                    new float[] { 0f, 0.55f, 1f },
                    android.graphics.Shader.TileMode.CLAMP));

            shapePath.reset();
            shapePath.addRoundRect(b.left, b.top, b.right, b.bottom,
                    cornerRadius, cornerRadius, android.graphics.Path.Direction.CW);
            // Fill first, then the outline, so the outline is drawn on top of the gradient.
            canvas.drawPath(shapePath, fillPaint);
            canvas.drawPath(shapePath, strokePaint);

            // Thin highlight along the top inner edge.
            highlightPath.reset();
            // The line starts past the rounded corner plus a 3dp inset. Example at density 2 on a
            // 600 x 104 pill with a 52px radius: the inset is 6px and the line runs from x = 58 to
            // x = 542 at y = 6.
            float hlInset = 3f * d;
            highlightPath.moveTo(b.left + cornerRadius + hlInset, b.top + hlInset);
            highlightPath.lineTo(b.right - cornerRadius - hlInset, b.top + hlInset);
            canvas.drawPath(highlightPath, highlightPaint);
        }

        /**
         * Alpha and color filter are applied to fillPaint only.
         */
        @Override public void setAlpha(int alpha) { fillPaint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) { fillPaint.setColorFilter(cf); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
