/*
 * Builds a fullscreen native-ad interstitial in code and fills it from a NativeAd. onCreateContent
 * stacks a media band over a body band in a vertical LinearLayout. Over the media it lays a bottom
 * gradient and a hero row holding an icon tile, the headline, and either a subtitle or a rating
 * row; the body band holds the description and a pill-shaped CTA with a glow. bind needs
 * onCreateContent to have run first, because every view it writes to is created there. bind copies
 * the ad's assets into those views, picks the rating/store row, an advertiser subtitle or neither,
 * and calls setNativeAd last.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

/**
 * Fullscreen interstitial layout: MediaView (hero) takes the upper ~65 % of the
 * screen; a bottom scrim with an icon tile, headline and a subtitle / rating row
 * sits inside the bottom of the media; the lower ~35 % band holds the
 * description and a rounded CTA pill with an attention glow.
 */
public class RefinedInterstitialView extends RefinedFullscreenAdView {

    /**
     * Number of star ImageViews built and the upper clamp for the rounded rating; the star loops
     * in onCreateContent and applyRating both index starViews from 0 to STAR_COUNT-1.
     */
    private static final int STAR_COUNT = 5;

    // UI refs.
    private MediaView mediaView;
    /**
     * Holds the ad icon; bind hides it with INVISIBLE rather than GONE, so the fixed 56dp tile
     * keeps its place and its dark fill shows through.
     */
    private ImageView iconView;
    private LinearLayout ratingRowView;
    /**
     * Exactly STAR_COUNT stars in left-to-right order; applyRating shows the first round(rating)
     * of them as filled.
     */
    private ImageView[] starViews;
    /**
     * Shows the formatted rating and/or store name after the stars; applyRating replaces its text
     * on each call.
     */
    private TextView ratingTextView;
    private TextView appNameView;
    private TextView bodyView;
    private Button ctaView;

    /** Subtitle fallback slot (advertiser when there is no rating or store). */
    private TextView advertiserSubtitleView;

    public RefinedInterstitialView(@NonNull Context context) { super(context); }
    public RefinedInterstitialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the whole view tree and keeps the views bind needs in fields. Both bands get height 0
     * with weights 0.65 and 0.35, so the LinearLayout splits the root's full height between them:
     * on a 2000px-tall screen the media gets 1300px and the body 700px.
     */
    @Override
    protected void onCreateContent() {
        // Pixels per dp, read once; every dp(...) size and every shadow or elevation value below
        // scales with it.
        final float density = getResources().getDisplayMetrics().density;

        // ---- Root vertical stack -----------------------------------------------
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root);

        // ===== Media band (~65 %) ==============================================
        FrameLayout mediaBand = new FrameLayout(getContext());
        // Keeps the scrim and hero row clipped to the media band's bounds.
        mediaBand.setClipChildren(true);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.65f);
        mediaBand.setLayoutParams(mediaParams);
        // Dark fill shown wherever the media does not cover the band; its RGB matches the
        // transparent start color of HeroBottomGradientDrawable.
        mediaBand.setBackgroundColor(0xFF0B0C14);
        root.addView(mediaBand);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The media is left out of accessibility traversal; only the text views remain for screen
        // readers in this band.
        mediaView.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaBand.addView(mediaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Long bottom gradient so the hero info row reads without a hard edge.
        View mediaScrim = new View(getContext());
        // The 140dp scrim sits at the band's bottom; heroRow is added after it, so the row draws
        // on top. The scrim's end color equals the body band's 0xFF14151F, which hides the seam.
        mediaScrim.setBackground(new HeroBottomGradientDrawable());
        mediaBand.addView(mediaScrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(140, density), Gravity.BOTTOM));

        // Hero info row: icon tile + headline block.
        LinearLayout heroRow = new LinearLayout(getContext());
        heroRow.setOrientation(LinearLayout.HORIZONTAL);
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off so the icon tile and the text column are centered vertically
        // instead of lined up on a text baseline.
        heroRow.setBaselineAligned(false);
        FrameLayout.LayoutParams heroRowParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        // 20dp in from the sides and bottom, which keeps the roughly 56dp-tall row inside the
        // 140dp region covered by the scrim.
        heroRowParams.setMargins(dp(20, density), 0, dp(20, density), dp(20, density));
        heroRow.setLayoutParams(heroRowParams);
        mediaBand.addView(heroRow);

        // Icon tile (56dp) with rounded corners.
        final int iconSize = dp(56, density);
        final int iconCorner = dp(14, density);
        FrameLayout iconTile = new FrameLayout(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(dp(12, density));
        iconTile.setLayoutParams(iconParams);

        // Dark fill with a faint light stroke so icons of any style keep
        // contrast against the dark interstitial background.
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconCorner);
        // Stroke width is density rounded to the nearest pixel but never below 1px: density 0.75
        // gives (int)1.25 = 1px, and density 2.625 gives (int)3.125 = 3px.
        iconBg.setStroke(
                Math.max(1, (int) ((1.0f * density) + 0.5f)),
                0x1AFFFFFF);
        iconTile.setBackground(iconBg);
        iconTile.setElevation(4.0f * density);
        // The outline uses the same 14dp radius as the background; with clipToOutline the icon is
        // cut to the rounded corners, and the 4dp elevation shadow follows that shape.
        iconTile.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), iconCorner);
            }
        });
        iconTile.setClipToOutline(true);

        iconView = new ImageView(getContext());
        // FIT_CENTER keeps the whole icon visible inside the tile.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconTile.addView(iconView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        heroRow.addView(iconTile);

        LinearLayout headlineColumn = new LinearLayout(getContext());
        headlineColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hcolParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headlineColumn.setLayoutParams(hcolParams);
        heroRow.addView(headlineColumn);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        // If creating the medium-weight family throws, the fallback keeps the current typeface and
        // only adds bold.
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        // Soft dark halo so the headline stays legible on any white-based creative.
        appNameView.setShadowLayer(6f * density, 0f, 2f * density, 0xCC000000);
        headlineColumn.addView(appNameView);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_BODY);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        advertiserSubtitleView.setShadowLayer(4f * density, 0f, 1.0f * density, 0xCC000000);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dp(4, density);
        advertiserSubtitleView.setLayoutParams(subParams);
        // Starts GONE; bind shows it only when the ad has no positive rating and no store but does
        // have an advertiser.
        advertiserSubtitleView.setVisibility(View.GONE);
        headlineColumn.addView(advertiserSubtitleView);

        // Rating row (stars + text). Hidden by default; visible only on rating bind.
        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingParams.topMargin = dp(4, density);
        ratingRowView.setLayoutParams(ratingParams);
        // applyRating makes the row visible when there is a positive rating, a store name, or
        // both.
        ratingRowView.setVisibility(View.GONE);
        headlineColumn.addView(ratingRowView);

        int starSize = dp(12, density);
        starViews = new ImageView[STAR_COUNT];
        // Stars are 12dp squares with 1dp between neighbours, so five stars span 64dp before the
        // 6dp gap to ratingTextView.
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(starSize, starSize);
            if (i > 0) starParams.setMarginStart(dp(1, density)); // tight packing
            star.setLayoutParams(starParams);
            ratingRowView.addView(star);
            starViews[i] = star;
        }

        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(COLOR_BODY);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams ratingTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingTextParams.setMarginStart(dp(6, density));
        ratingTextView.setLayoutParams(ratingTextParams);
        ratingRowView.addView(ratingTextView);

        // ===== Body band (~35 %) ===============================================
        LinearLayout bodyBand = new LinearLayout(getContext());
        bodyBand.setOrientation(LinearLayout.VERTICAL);
        bodyBand.setGravity(Gravity.CENTER);
        bodyBand.setBackgroundColor(0xFF14151F);
        // Clipping is off so ctaWrapper, which reaches 8dp into the band's side padding, and its
        // glow are not cut at the padding edge.
        bodyBand.setClipChildren(false);
        bodyBand.setClipToPadding(false);

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.35f);
        bodyBand.setLayoutParams(bodyParams);
        // The 28dp side padding sets the content column width that the CTA below is sized against.
        bodyBand.setPadding(
                dp(28, density), dp(20, density),
                dp(28, density), dp(24, density));
        root.addView(bodyBand);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // At most three lines; longer body text ends in an ellipsis.
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setLineSpacing(dp(3, density), 1.0f);
        bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams bodyTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 20dp gap above the CTA. When bind hides an empty body with GONE, this margin goes with
        // it, and gravity CENTER centers the CTA wrapper on its own.
        bodyTextParams.bottomMargin = dp(20, density);
        bodyView.setLayoutParams(bodyTextParams);
        bodyBand.addView(bodyView);

        // ===== CTA pill — big, dominant, full-width with inner margin =========
        final int ctaHeight   = dp(52, density);
        final int ctaMargin   = dp(8, density);
        // Half the height makes both ends full semicircles: a 52dp height gives a 26dp radius.
        final int ctaCornerPx = ctaHeight / 2;

        // Outer wrapper hosts the attention glow + the Button itself. We negative-
        // margin the wrapper horizontally so the glow has room to bleed outside
        // the content column, and give it ctaMargin above and below the button.
        FrameLayout ctaWrapper = new FrameLayout(getContext());
        ctaWrapper.setClipChildren(false);
        ctaWrapper.setClipToPadding(false);
        // 8dp + 52dp + 8dp = 68dp tall. With -8dp side margins the wrapper is 16dp wider than the
        // content column, and the button's 8dp inset on each side brings its width back to exactly
        // the column width.
        final int wrapperHeight = ctaMargin * 2 + ctaHeight;
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, wrapperHeight);
        wrapperParams.leftMargin = -ctaMargin;
        wrapperParams.rightMargin = -ctaMargin;
        ctaWrapper.setLayoutParams(wrapperParams);
        bodyBand.addView(ctaWrapper);

        // Attention glow behind the button, filling the wrapper.
        GlowPillDrawable ctaGlowDrawable = new GlowPillDrawable(
                0xFFF1ECE0, density, wrapperHeight / 2f);
        // The glow view is added before the button, so the button draws over it; the pill radius
        // passed above is half the 68dp wrapper height, 34dp.
        View ctaGlow = new View(getContext());
        ctaGlow.setBackground(ctaGlowDrawable);
        ctaWrapper.addView(ctaGlow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // defStyleAttr 0 skips the theme's default button style, so none of its background,
        // minimum size or padding applies; all of these are set explicitly below.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_CTA_PRIMARY_TEXT);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } catch (Throwable ignored) { /* keep the default typeface */ }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Removing the state list animator stops the pressed-state elevation animation, so the
        // button keeps the fixed 4dp elevation set below.
        ctaView.setStateListAnimator(null);

        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_CTA_PRIMARY_FILL);
        ctaBg.setCornerRadius(ctaHeight / 2f);
        // The rounded fill is the ripple's content and the mask is null, so the ripple is bounded
        // by that fill's pill shape.
        RippleDrawable ctaRipple = new RippleDrawable(
                ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE),
                ctaBg, null);
        ctaView.setBackground(ctaRipple);

        FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ctaHeight,
                Gravity.CENTER);
        // Inset from the glow wrapper so the glow ring has room on all sides.
        ctaParams.setMargins(ctaMargin, ctaMargin, ctaMargin, ctaMargin);
        ctaView.setLayoutParams(ctaParams);
        // Horizontal padding only; the height is fixed at ctaHeight and the text is centered.
        ctaView.setPadding(dp(24, density), 0, dp(24, density), 0);
        ctaView.setElevation(4.0f * density);
        ctaView.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ctaCornerPx);
            }
        });
        ctaView.setClipToOutline(true);
        // Forwards taps to callback only when one is set.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrapper.addView(ctaView);

        // Attention effect on the CTA and its glow.
        installCtaAttention(ctaView, ctaGlow);

        // ---- Register with the base NativeAdView ------------------------------
        setMediaView(mediaView);
        // Each registered view is the same instance that bind writes the matching asset into, so
        // if a view is replaced here, bind must use the new one.
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(bodyView);
    }

    /**
     * Every view field is dereferenced without a null check. A null headline or body becomes empty
     * text, and an empty CTA falls back to the literal "Install". For example, rating 0, an empty
     * store and a non-empty advertiser take the middle branch and show "by " plus the advertiser.
     * A rating of 4.3 takes the first branch whatever the advertiser is.
     */
    @Override
    public void bind(@NonNull NativeAd ad) {
        appNameView.setText(ad.getHeadline() != null ? ad.getHeadline() : "");

        Double rating = ad.getStarRating();
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        // A rating of 0 or below counts as no rating, the same test applyRating makes.
        boolean hasStoreOrRating = (rating != null && rating > 0) || !TextUtils.isEmpty(store);

        // If the creative carries neither a rating nor store metadata, fall
        // back to the advertiser name in the subtitle.
        if (hasStoreOrRating) {
            applyRating(rating, store);
            advertiserSubtitleView.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so no advertiser string from an earlier bind
            // stays behind.
            advertiserSubtitleView.setText("");
        } else if (!TextUtils.isEmpty(advertiser)) {
            ratingRowView.setVisibility(View.GONE);
            advertiserSubtitleView.setText("by " + advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            ratingRowView.setVisibility(View.GONE);
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        String body = ad.getBody();
        bodyView.setText(body != null ? body : "");
        // A null or empty body is hidden with GONE, so it takes no space in the body band.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

        String cta = ad.getCallToAction();
        ctaView.setText(TextUtils.isEmpty(cta) ? "Install" : cta);

        // Both checks must pass before the drawable is used; otherwise the else branch blanks the
        // view so no earlier icon stays.
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            // Blank the ImageView entirely when no icon is supplied — the
            // parent tile's dark fill shows through instead.
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        // Called last, once every asset view already holds its content.
        setNativeAd(ad);
    }

    /**
     * Shows the rating row when there is a positive rating, a non-empty store, or both; the stars
     * appear only with a rating. For example, rating 4.3 with a store gives 4 filled and 1 empty
     * star and a label of "4.3 · " plus the store, the number in COLOR_HEADLINE and the store in
     * COLOR_BODY.
     */
    private void applyRating(@Nullable Double rating, @Nullable String store) {
        boolean hasRating = rating != null && rating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        if (!hasRating && !hasStore) {
            ratingRowView.setVisibility(View.GONE);
            return;
        }
        ratingRowView.setVisibility(View.VISIBLE);

        if (hasRating) {
            // Rounds half up and clamps to the range 0 to 5: 4.4 gives 4 filled stars, 4.5 gives
            // 5, and 7.2 still gives 5.
            long rounded = Math.max(0L, Math.min(STAR_COUNT, Math.round(rating)));
            // Both drawables are looked up once per call, not once per star.
            Drawable filled = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable empty = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                starViews[i].setImageDrawable(i < rounded ? filled : empty);
            }
        } else {
            // Without a rating the stars are GONE, so a store-only label starts at the row's start
            // edge.
            for (int i = 0; i < STAR_COUNT; i++) starViews[i].setVisibility(View.GONE);
        }

        SpannableStringBuilder label = new SpannableStringBuilder();
        if (hasRating) {
            String ratingStr = formatRating(rating);
            int s = label.length();
            label.append(ratingStr);
            // SPAN_EXCLUSIVE_EXCLUSIVE stops the color from spreading to text appended right after
            // it, such as the separator.
            label.setSpan(new ForegroundColorSpan(COLOR_HEADLINE),
                    s, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The middle-dot separator is added only when a rating came first, so store-only
            // labels have no leading dot.
            if (label.length() > 0) label.append(" \u00B7 ");
            int s = label.length();
            label.append(store);
            label.setSpan(new ForegroundColorSpan(COLOR_BODY),
                    s, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(label);
    }

    /**
     * Values within 0.05 of a whole number print as that integer; all others print with one
     * decimal in the US locale, so the separator is a dot. For example, 4.03 gives "4", 3.96 gives
     * "4" and 4.46 gives "4.5".
     */
    private static String formatRating(double rating) {
        if (Math.abs(rating - Math.round(rating)) < 0.05) {
            return String.valueOf((int) Math.round(rating));
        }
        return String.format(Locale.US, "%.1f", rating);
    }

    /** Bottom scrim over the hero media for headline readability — starts clear
     *  at the top and fades to the body band's dark color, so the media band
     *  transitions into the body band with no visible horizontal edge. */
    static final class HeroBottomGradientDrawable extends Drawable {
        /**
         * The shader is replaced on every draw, while the alpha and color filter set through
         * setAlpha and setColorFilter stay on the paint and apply to later draws.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(Canvas canvas) {
            final Rect b = getBounds();
            // Skips drawing while the bounds are empty, so no zero-length gradient is built.
            if (b.width() <= 0 || b.height() <= 0) return;
            // A vertical gradient from the top to the bottom of the bounds, rebuilt each draw so
            // it follows any change in bounds; it starts fully transparent and ends fully opaque.
            paint.setShader(new LinearGradient(b.left, b.top, b.left, b.bottom,
                    0x000B0C14, 0xFF14151F,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * Reports TRANSLUCENT because the top of the gradient is transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
