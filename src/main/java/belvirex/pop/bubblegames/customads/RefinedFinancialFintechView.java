/*
 * Builds a dark, finance-styled fullscreen native ad layout in code and fills it from a NativeAd.
 * onCreateContent runs first: it creates the view tree once, keeps the views in fields and
 * registers the asset views with the superclass. The chained setters only store optional custom
 * strings, which bind reads later to override or add to the ad's own fields before it hands the ad
 * to setNativeAd. Two nested drawables paint the cyan CTA pill and the decorative rising chart
 * behind the hero number.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

public class RefinedFinancialFintechView extends RefinedFullscreenAdView {

    /**
     * Palette for this layout only; the other colors used below (headline, hairline, gold, ripple)
     * are inherited from RefinedFullscreenAdView.
     */
    private static final int COLOR_FINTECH_BG_SOFT   = 0xFF16191F;
    private static final int COLOR_FINTECH_BG        = 0xFF0D1117;
    private static final int COLOR_FINTECH_GREEN     = 0xFF00D26A;
    private static final int COLOR_FINTECH_GREEN_DARK = 0xFF008F48;
    private static final int COLOR_FINTECH_MUTED     = 0xFF70767F;
    private static final int COLOR_FINTECH_BODY      = 0xFFB8BCC8;
    private static final int COLOR_FINTECH_CYAN      = 0xFF00C2FF;
    private static final int COLOR_FINTECH_CYAN_DARK = 0xFF0088B5;

    /**
     * Shown in the regulator line at creation and again on every bind unless a non-empty custom
     * line is set.
     */
    private static final CharSequence DEFAULT_REGULATOR_LINE =
            "SIPC Protected \u00b7 Bank-grade Security \u00b7 ISO 27001";

    /**
     * View references are assigned only in onCreateContent, and bind dereferences them, so bind
     * must run after the content has been created.
     */
    private FrameLayout heroBox;
    private MediaView mediaView;
    private ImageView iconView;
    private TextView appNameView;
    private TextView starRatingView;
    private TextView heroNumberView;
    private TextView heroSubtitleView;
    private TextView bonusLineView;
    private TextView regulatorLineView;
    private Button ctaView;

    /**
     * Optional overrides, read only in bind: they take effect only if set before bind is called,
     * and null or empty means use the ad's value or the default.
     */
    private CharSequence customHeroNumber;
    private CharSequence customHeroSubtitle;
    private CharSequence customBonusLine;
    private CharSequence customRegulatorLine;

    public RefinedFinancialFintechView(Context context) {
        super(context);
    }

    public RefinedFinancialFintechView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores both hero texts together and returns this so calls can be chained; passing null for
     * either clears only that override.
     */
    public RefinedFinancialFintechView setHeroNumber(CharSequence heroNumber,
                                                     CharSequence heroSubtitle) {
        this.customHeroNumber = heroNumber;
        this.customHeroSubtitle = heroSubtitle;
        return this;
    }

    /**
     * The bonus line is shown only when this value is non-empty at bind time; otherwise it stays
     * hidden.
     */
    public RefinedFinancialFintechView setBonusLine(CharSequence bonusLine) {
        this.customBonusLine = bonusLine;
        return this;
    }

    /**
     * A null or empty value makes bind restore the default regulator text.
     */
    public RefinedFinancialFintechView setRegulatorLine(CharSequence regulatorLine) {
        this.customRegulatorLine = regulatorLine;
        return this;
    }

    /**
     * Builds the whole view tree top to bottom: branded header, a weighted hero box holding the
     * chart, number, subtitle and bonus line, then the regulator line and the CTA with its glow,
     * and finally registers the asset views. All sizes go through dp with the screen density.
     */
    @Override
    protected void onCreateContent() {
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(COLOR_FINTECH_BG);
        // The CTA extends past the card's horizontal padding, so the root lets
        // its children overflow instead of clipping them.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Horizontal padding of 24dp sets the content width that the CTA geometry below is
        // measured against.
        root.setPadding(dp(24f, density),
                dp(56f, density),
                dp(24f, density),
                dp(24f, density));
        addView(root);

        // ---- branded header: app icon + name + optional rating line ----
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Without baseline alignment the icon and text column are placed by the vertical-centre
        // gravity alone.
        header.setBaselineAligned(false);
        LinearLayout.LayoutParams headerLp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;
        header.setLayoutParams(headerLp);
        root.addView(header);

        int iconSize = dp(40f, density);
        int iconCorner = dp(10f, density);
        FrameLayout iconContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.setMarginEnd(dp(10f, density));
        iconContainer.setLayoutParams(iconLp);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(COLOR_FINTECH_BG_SOFT);
        iconBg.setCornerRadius(iconCorner);
        // Stroke width is the density rounded to whole pixels with a floor of 1, for example 1.5
        // gives 2 and 0.75 gives 1.
        iconBg.setStroke(Math.max(1, (int) (density * 1f + 0.5f)), COLOR_HAIRLINE);
        iconContainer.setBackground(iconBg);
        // The outline uses the same corner radius as the background, so clipToOutline trims the
        // icon image to the rounded square.
        iconContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconContainer.setClipToOutline(true);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconContainer.addView(iconView,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header.addView(iconContainer);

        LinearLayout headerText = new LinearLayout(getContext());
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(headerText);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        // If creating the named family throws, the fallback keeps the current face and applies
        // bold.
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        headerText.addView(appNameView);

        starRatingView = new TextView(getContext());
        starRatingView.setTextColor(COLOR_FINTECH_BODY);
        starRatingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        starRatingView.setIncludeFontPadding(false);
        // Starts hidden; applyStarLine shows it only when there is a rating, advertiser or store
        // to show.
        starRatingView.setVisibility(View.GONE);
        LinearLayout.LayoutParams starLp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        starLp.topMargin = dp(2f, density);
        starRatingView.setLayoutParams(starLp);
        headerText.addView(starRatingView);

        // ---- hero box: upward chart + giant hero number ----
        heroBox = new FrameLayout(getContext());
        heroBox.setClipChildren(false);
        heroBox.setClipToPadding(false);
        heroBox.setBackground(new UpwardChartDrawable(density));
        // Zero height with weight 1 makes the hero box take all vertical space left over after the
        // header, regulator line and CTA.
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        heroLp.topMargin = dp(16f, density);
        heroBox.setLayoutParams(heroLp);
        root.addView(heroBox);

        // Tiny, invisible media view so the chart stays the hero's background.
        mediaView = new MediaView(getContext());
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // One pixel square at the bottom start, invisible and hidden from accessibility, so it can
        // still be registered as the media asset without covering the chart.
        FrameLayout.LayoutParams mediaLp = new FrameLayout.LayoutParams(1, 1);
        mediaLp.gravity = Gravity.START | Gravity.BOTTOM;
        mediaView.setLayoutParams(mediaLp);
        mediaView.setVisibility(View.INVISIBLE);
        heroBox.addView(mediaView);

        LinearLayout heroColumn = new LinearLayout(getContext());
        heroColumn.setOrientation(LinearLayout.VERTICAL);
        heroColumn.setGravity(Gravity.CENTER);
        heroColumn.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        heroBox.addView(heroColumn);

        heroNumberView = new TextView(getContext());
        heroNumberView.setTextColor(COLOR_FINTECH_GREEN);
        heroNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f);
        heroNumberView.setGravity(Gravity.CENTER);
        heroNumberView.setMaxLines(1);
        heroNumberView.setEllipsize(TextUtils.TruncateAt.END);
        heroNumberView.setIncludeFontPadding(false);
        try {
            heroNumberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        } catch (Throwable t) {
            heroNumberView.setTypeface(heroNumberView.getTypeface(), Typeface.BOLD);
        }
        // The glow is the hero green at partial alpha, spread 20dp with no offset, so it surrounds
        // the digits evenly.
        heroNumberView.setShadowLayer(20f * density, 0f, 0f, 0x5500D26A);
        heroColumn.addView(heroNumberView,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        heroSubtitleView = new TextView(getContext());
        heroSubtitleView.setTextColor(COLOR_FINTECH_BODY);
        heroSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        heroSubtitleView.setGravity(Gravity.CENTER);
        heroSubtitleView.setMaxLines(2);
        heroSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        heroSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams subtitleLp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = dp(4f, density);
        heroSubtitleView.setLayoutParams(subtitleLp);
        heroColumn.addView(heroSubtitleView);

        bonusLineView = new TextView(getContext());
        bonusLineView.setTextColor(COLOR_HEADLINE);
        bonusLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        bonusLineView.setGravity(Gravity.CENTER);
        bonusLineView.setMaxLines(1);
        bonusLineView.setIncludeFontPadding(false);
        try {
            bonusLineView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } catch (Throwable ignored) { }
        LinearLayout.LayoutParams bonusLp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bonusLp.topMargin = dp(12f, density);
        bonusLineView.setLayoutParams(bonusLp);
        // Hidden until bind finds a custom bonus line.
        bonusLineView.setVisibility(View.GONE);
        heroColumn.addView(bonusLineView);

        regulatorLineView = new TextView(getContext());
        regulatorLineView.setTextColor(COLOR_FINTECH_MUTED);
        regulatorLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        regulatorLineView.setGravity(Gravity.CENTER);
        regulatorLineView.setMaxLines(1);
        regulatorLineView.setEllipsize(TextUtils.TruncateAt.END);
        regulatorLineView.setIncludeFontPadding(false);
        // Set here as well as in bind so the line has text even before any ad is bound.
        regulatorLineView.setText(DEFAULT_REGULATOR_LINE);
        LinearLayout.LayoutParams regLp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        regLp.topMargin = dp(12f, density);
        regLp.bottomMargin = dp(14f, density);
        regulatorLineView.setLayoutParams(regLp);
        // Added to root rather than the hero column, so it sits between the hero box and the CTA.
        root.addView(regulatorLineView);

        // ---- CTA: wide pill with a glow pill behind it ----
        // The container overflows the padded content width by the inset on each
        // side, and the button is inset by the same amount inside it, so the
        // button spans the content width while the glow reaches past it.
        final int ctaHeight = dp(52f, density);
        final int ctaEdgeInset = dp(8f, density);
        // Half the height gives fully round ends; at density 2 the 52dp height is 104px, so the
        // corner is 52px.
        final int ctaCornerPx = ctaHeight / 2;                      // full pill shape

        FrameLayout ctaContainer = new FrameLayout(getContext());
        ctaContainer.setClipChildren(false);
        ctaContainer.setClipToPadding(false);
        // At density 2 the inset is 16px, so the container is 16 + 104 + 16 = 136px tall, leaving
        // room for the glow above and below the button.
        final int glowHeight = ctaEdgeInset * 2 + ctaHeight;
        LinearLayout.LayoutParams ctaContainerLp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, glowHeight);
        // Negative margins widen the container by 8dp on each side beyond root's padding, which
        // only shows because root does not clip its children or padding.
        ctaContainerLp.rightMargin = -ctaEdgeInset;
        ctaContainerLp.leftMargin = -ctaEdgeInset;
        ctaContainer.setLayoutParams(ctaContainerLp);
        root.addView(ctaContainer);

        View glowView = new View(getContext());
        // Glow pill behind the button, driven by the CTA attention animation.
        glowView.setBackground(
                new RefinedFullscreenAdView.GlowPillDrawable(COLOR_FINTECH_CYAN, density, glowHeight / 2f));
        ctaContainer.addView(glowView,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A default style attribute of 0 skips the theme's button style, so only the background,
        // padding and text set here apply.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_FINTECH_BG); // dark text on cyan
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable t) {
            // keep defaults
        }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // No press-lift animation; the ripple below gives the press feedback.
        ctaView.setStateListAnimator(null);

        // Cyan gradient pill body.
        CyanPillDrawable ctaBody =
                new CyanPillDrawable(density, ctaHeight / 2f);
        // Dark tint ripple for press feedback.
        ColorStateList ripple =
                ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE);
        // The ripple draws over the pill body; clipToOutline below keeps it inside the pill shape.
        ctaView.setBackground(new RippleDrawable(ripple, ctaBody, null));

        FrameLayout.LayoutParams ctaLp =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        // The 8dp margins cancel the container's negative margins, so the button spans exactly the
        // padded content width and is centred vertically in the taller container.
        ctaLp.setMargins(
                ctaEdgeInset,
                ctaEdgeInset,
                ctaEdgeInset,
                ctaEdgeInset);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24f, density), 0, dp(24f, density), 0);
        // Elevation casts a shadow whose shape comes from the rounded outline provider below.
        ctaView.setElevation(5f * density);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCornerPx);
            }
        });
        ctaView.setClipToOutline(true);
        // Clicks are forwarded only when a callback has been set; with none, tapping does nothing.
        ctaView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCtaClicked();
            }
        });
        ctaContainer.addView(ctaView);
        // The glow view is passed together with the button so the attention effect can drive both.
        installCtaAttention(ctaView, glowView);

        // Register the ad asset views.
        setMediaView(mediaView);
        // Registration maps the headline to the app-name view and the body to the hero subtitle,
        // which bind may fill with a custom subtitle instead of the ad body.
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(heroSubtitleView);
    }

    /**
     * Fills every view from the ad and the stored overrides, choosing fallbacks per field, and
     * calls setNativeAd last, after all text and images are in place. Hidden views are shown again
     * when a later ad supplies the data, so the same view can be rebound.
     */
    @Override
    public void bind(NativeAd nativeAd) {
        CharSequence headline = nativeAd.getHeadline();
        // A null headline becomes an empty string so an earlier ad's text does not remain.
        appNameView.setText(headline != null ? headline : "");

        applyStarLine(nativeAd);

        // Hero number: prefer the custom value, then the ad price, then the headline.
        CharSequence number = !TextUtils.isEmpty(customHeroNumber)
                ? customHeroNumber
                : (!TextUtils.isEmpty(nativeAd.getPrice()) ? nativeAd.getPrice() : headline);
        // Example: with no custom number and a price of "$0", the price is shown; with neither,
        // the headline is reused; if that is null too, the view is emptied.
        heroNumberView.setText(number != null ? number : "");

        CharSequence subtitle = !TextUtils.isEmpty(customHeroSubtitle)
                ? customHeroSubtitle
                : nativeAd.getBody();
        // GONE removes the subtitle's space so the hero number stays centred; the text is cleared
        // too so no stale body remains.
        if (TextUtils.isEmpty(subtitle)) {
            heroSubtitleView.setVisibility(View.GONE);
            heroSubtitleView.setText("");
        } else {
            heroSubtitleView.setText(subtitle);
            heroSubtitleView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(customBonusLine)) {
            bonusLineView.setText(customBonusLine);
            bonusLineView.setVisibility(View.VISIBLE);
        } else {
            bonusLineView.setVisibility(View.GONE);
        }

        // Always reset on bind, so clearing the override after an earlier bind brings the default
        // back.
        regulatorLineView.setText(
                TextUtils.isEmpty(customRegulatorLine) ? DEFAULT_REGULATOR_LINE : customRegulatorLine);

        String cta = nativeAd.getCallToAction();
        // An empty or missing call to action falls back to a fixed label.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Start Trading" : cta);

        // INVISIBLE rather than GONE keeps the 40dp slot, so the app name does not shift left when
        // an ad has no icon.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        setNativeAd(nativeAd);
    }

    /**
     * Builds the second header line from up to three parts: five gold stars with the rating, then
     * the advertiser or, only if that is empty, the store, joined by a middle dot. The line is
     * hidden when every part is missing.
     */
    private void applyStarLine(NativeAd ad) {
        Double starRating = ad.getStarRating();
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        // A null, zero or negative rating shows no stars and no number.
        boolean hasStars = starRating != null && starRating > 0;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (hasStars) {
            int start = builder.length();
            // Five stars are always drawn whatever the rating; only the number that follows
            // reflects it.
            builder.append("\u2605\u2605\u2605\u2605\u2605 ");
            // The span ends one before the length so the trailing space is not coloured gold.
            builder.setSpan(new ForegroundColorSpan(COLOR_ACCENT_GOLD), start, builder.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int numberStart = builder.length();
            // Ratings within 0.05 of a whole number print as an integer, for example 4.97 gives
            // "5"; others print with one decimal, for example 4.3 gives "4.3". Locale.US keeps the
            // decimal point a dot.
            if (Math.abs(starRating - Math.round(starRating)) < 0.05) {
                builder.append(String.valueOf((int) Math.round(starRating)));
            } else {
                builder.append(String.format(Locale.US, "%.1f", starRating));
            }
            builder.setSpan(new ForegroundColorSpan(COLOR_HEADLINE), numberStart,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The separator is added only when stars were written first, so a line with just an
        // advertiser or store has no leading dot.
        if (!TextUtils.isEmpty(advertiser)) {
            if (builder.length() > 0) {
                builder.append(" \u00b7 ");
            }
            int adStart = builder.length();
            builder.append(advertiser);
            builder.setSpan(new ForegroundColorSpan(COLOR_FINTECH_BODY), adStart,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!TextUtils.isEmpty(store)) {
            if (builder.length() > 0) {
                builder.append(" \u00b7 ");
            }
            int adStart = builder.length();
            builder.append(store);
            builder.setSpan(new ForegroundColorSpan(COLOR_FINTECH_BODY), adStart,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Stays GONE when there is no rating, advertiser or store.
        if (builder.length() > 0) {
            starRatingView.setText(builder);
            starRatingView.setVisibility(View.VISIBLE);
        } else {
            starRatingView.setVisibility(View.GONE);
        }
    }

    /**
     * Pill-shaped CTA background: a top-lit vertical cyan gradient body with a
     * darker cyan stroke and a soft white top highlight.
     */
    static final class CyanPillDrawable extends Drawable {
        /**
         * Density scales the stroke widths and the shine inset; corner is the pill radius in
         * pixels, half the button height.
         */
        private final float density;
        private final float corner;

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shapePath = new Path();
        private final Path shinePath = new Path();

        /**
         * Stroke paints are fixed here; the fill shader depends on the bounds and is built in
         * draw.
         */
        CyanPillDrawable(float density, float corner) {
            this.density = density;
            this.corner = corner;
            strokePaint.setColor(COLOR_FINTECH_CYAN_DARK);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1f, 1f * density));
            shinePaint.setColor(0x66FFFFFF);
            shinePaint.setStyle(Paint.Style.STROKE);
            shinePaint.setStrokeWidth(Math.max(1f, 0.9f * density));
            shinePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds are skipped, as a gradient and path over a zero-sized area would draw
            // nothing.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // Vertical gradient, lighter at the top.
            fillPaint.setShader(new LinearGradient(
                    bounds.left, bounds.top, bounds.left, bounds.bottom,
                    new int[]{0xFF3DD8FF, COLOR_FINTECH_CYAN, 0xFF009ACC},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));

            // Fill and stroke share one rounded path, with the stroke drawn second so it sits on
            // top of the gradient edge.
            shapePath.reset();
            shapePath.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    corner, corner, Path.Direction.CW);
            canvas.drawPath(shapePath, fillPaint);
            canvas.drawPath(shapePath, strokePaint);

            // Soft highlight line just inside the top edge, between the rounded ends.
            shinePath.reset();
            // The shine starts and ends a corner radius plus 3dp in from each side; at density 2,
            // width 600 and corner 52 it runs from x 58 to 542, 6px below the top.
            float shineInsetPx = 3f * density;
            shinePath.moveTo(bounds.left + corner + shineInsetPx,
                    bounds.top + shineInsetPx);
            shinePath.lineTo(bounds.right - corner - shineInsetPx,
                    bounds.top + shineInsetPx);
            canvas.drawPath(shinePath, shinePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        /**
         * Translucent because the rounded ends leave transparent corners in the bounds.
         */
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Decorative upward-trending chart filling the hero box: a smooth green
     * line climbing from lower-left to upper-right, a soft vertical-gradient
     * area fill beneath it, and faint horizontal guides. Purely decorative.
     */
    static final class UpwardChartDrawable extends Drawable {
        /**
         * Draws in bounds coordinates, so the chart scales with the hero box and its shape stays
         * the same at any size.
         */
        private final float density;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path linePath = new Path();
        private final Path fillPath = new Path();

        /**
         * The line and grid paints are fixed; the fill shader is rebuilt in draw because it spans
         * the current height.
         */
        UpwardChartDrawable(float density) {
            this.density = density;
            linePaint.setColor(COLOR_FINTECH_GREEN);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2.5f * density);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            // The hero green with a very small alpha, so the guides stay faint.
            gridPaint.setColor(0x1500D26A);
            gridPaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            float w = bounds.width();
            float h = bounds.height();
            float left = bounds.left;
            float top = bounds.top;

            // Faint horizontal guides.
            for (int i = 1; i <= 3; i++) {
                // Three guides at one, two and three quarters of the height, for example y 100,
                // 200 and 300 when h is 400.
                float y = top + (i * h / 4f);
                canvas.drawLine(left, y, left + w, y, gridPaint);
            }

            // Climbing trend: dip and small wobble, then a strong rise.
            linePath.reset();
            // Y grows downward, so a smaller fraction of h is higher on screen; the line starts at
            // 85% of the height, y 340 when h is 400.
            linePath.moveTo(left, top + h * 0.85f);
            // First segment rises to a plateau at 55% of the height a third of the way across.
            linePath.cubicTo(
                    left + w * 0.15f, top + h * 0.75f,
                    left + w * 0.20f, top + h * 0.55f,
                    left + w * 0.33f, top + h * 0.55f);
            // Second segment dips back down to 70% of the height at 55% of the width.
            linePath.cubicTo(
                    left + w * 0.42f, top + h * 0.55f,
                    left + w * 0.48f, top + h * 0.72f,
                    left + w * 0.55f, top + h * 0.70f);
            // Last segment climbs steeply to 18% of the height at the right edge, y 72 when h is
            // 400.
            linePath.cubicTo(
                    left + w * 0.70f, top + h * 0.65f,
                    left + w * 0.80f, top + h * 0.35f,
                    left + w, top + h * 0.18f);

            // Area fill under the line.
            fillPath.reset();
            // The fill copies the curve, then closes along the bottom edge so the area under the
            // line is filled.
            fillPath.addPath(linePath);
            fillPath.lineTo(left + w, top + h);
            fillPath.lineTo(left, top + h);
            fillPath.close();
            // The gradient only varies vertically, so the x coordinates do not matter; it fades
            // from the green at low alpha at the top to fully transparent at the bottom.
            fillPaint.setShader(new LinearGradient(
                    0, top, 0, top + h,
                    0x3300D26A, 0x0000D26A, Shader.TileMode.CLAMP));
            canvas.drawPath(fillPath, fillPaint);

            // The line is drawn after the fill so it is not covered by it.
            canvas.drawPath(linePath, linePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            linePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            linePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
