/*
 * Builds a full-screen native ad layout in code on a light background. It has an icon-and-title
 * header, an optional media card, a large centred number with a subtitle, a shield-and-text trust
 * row, and a pill call-to-action pinned to the bottom. onCreateContent creates the view tree,
 * keeps the views in fields and hands the media, headline, icon, call-to-action and body views to
 * the inherited setters. bind then fills those views from a NativeAd and calls applyMediaCard to
 * show or hide the media card and resize the number. Overrides from setHighlightNumber and
 * setTrustLine are only read inside bind, so they must be set before it to appear.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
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

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Refined Financial Light variant — light surround with a dark navy hero number; a trust
 * microline sits beneath it. Built entirely in code; reuses {@link RefinedFullscreenAdView}'s
 * ad plumbing.
 */
public class RefinedFinancialLightView extends RefinedFullscreenAdView {

    /**
     * Colours are ARGB ints; the two stroke colours and the ripple colour have a partial alpha
     * byte, so they blend with what lies beneath instead of painting opaque.
     */
    private static final int COLOR_LIGHT_BG            = 0xFFFAF8F3;
    private static final int COLOR_LIGHT_HEADLINE      = 0xFF14151F;
    private static final int COLOR_LIGHT_MUTED         = 0xFF8A8F9B;
    private static final int COLOR_LIGHT_BODY          = 0xFF5A5E6B;
    private static final int COLOR_LIGHT_NAVY          = 0xFF0A2540;
    private static final int COLOR_LIGHT_NAVY_DARK     = 0xFF06182C;
    private static final int COLOR_LIGHT_ICON_PLATE    = 0xFFFFFFFF;
    private static final int COLOR_LIGHT_MEDIA_STROKE  = 0x22000000;
    private static final int COLOR_LIGHT_ICON_STROKE   = 0x22000000;
    private static final int COLOR_LIGHT_CTA_RIPPLE    = 0x33FFFFFF;

    /**
     * Shown in the trust row when no override is set; onCreateContent sets it first and bind sets
     * it again, so clearing the override restores it on the next bind.
     */
    private static final CharSequence DEFAULT_TRUST_LINE =
            "FDIC Insured · 256-bit SSL · 24/7 Support";

    /**
     * These view references are created by onCreateContent and written by bind; they stay null
     * until onCreateContent has run, so bind before that would throw.
     */
    private TextView appNameView;
    private TextView numberView;
    private TextView numberSubtitleView;
    private TextView trustLineView;
    private ImageView iconView;
    private TextView advertiserSubtitleView;
    private FrameLayout mediaCardView;
    private MediaView mediaView;
    private Button ctaView;

    /** Caller overrides (fall back to the loaded ad). */
    private CharSequence customNumberPrimary;
    private CharSequence customNumberSubtitle;
    private CharSequence customTrustLine;

    public RefinedFinancialLightView(Context context) {
        super(context, true);
    }

    public RefinedFinancialLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the values; the views change on the next bind, which reads these fields. Null or
     * empty makes bind fall back to the ad's price or headline, and to its body. Returns this so
     * calls can be chained.
     */
    public RefinedFinancialLightView setHighlightNumber(CharSequence number, CharSequence subtitle) {
        this.customNumberPrimary = number;
        this.customNumberSubtitle = subtitle;
        return this;
    }

    /**
     * Like setHighlightNumber, this takes effect on the next bind; null or empty brings back the
     * default trust line.
     */
    public RefinedFinancialLightView setTrustLine(CharSequence line) {
        this.customTrustLine = line;
        return this;
    }

    @Override
    protected void onCreateContent() {
        // Read once and passed to every dp(...) call and to the stroke and elevation sums below.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(COLOR_LIGHT_BG);
        // Both clip flags are off so the CTA glow, whose slot reaches past the side padding
        // through negative margins, can draw into the root's padding instead of being cut off.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.setPadding(dp(24, density), dp(60, density), dp(24, density), dp(24, density));
        addView(root);

        // ---- Header: hairline-bordered icon plate + title + sponsor ----
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With a WRAP_CONTENT width, this centres the icon-and-title group as one unit instead of
        // stretching it across the screen.
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;
        header.setLayoutParams(headerLp);
        root.addView(header);

        FrameLayout iconFrame = new FrameLayout(getContext());
        int iconSize = dp(48, density);
        LinearLayout.LayoutParams iconFrameLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconFrameLp.setMarginEnd(dp(12, density));
        iconFrame.setLayoutParams(iconFrameLp);
        final int iconCorner = dp(12, density);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(COLOR_LIGHT_ICON_PLATE);
        plate.setCornerRadius(iconCorner);
        // Hairline so the plate separates from the light surround.
        plate.setStroke(Math.max(1, (int) (1.0f * density + 0.5f)), COLOR_LIGHT_ICON_STROKE);
        iconFrame.setBackground(plate);
        iconFrame.setElevation(3.0f * density);
        // Builds a rounded rectangle from the view's current size with the same 12dp radius as the
        // plate. The elevation shadow therefore follows the rounded corners, and clipToOutline
        // clips the icon image to them.
        iconFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        iconFrame.setClipToOutline(true);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header.addView(iconFrame);

        LinearLayout titleColumn = new LinearLayout(getContext());
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(titleColumn);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_LIGHT_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        // If the named family cannot be created, the catch falls back to a bold style of the
        // current typeface; the number view uses the same pattern, while the CTA keeps its default
        // face.
        try { appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable t) { appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD); }
        titleColumn.addView(appNameView);

        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_LIGHT_MUTED);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams sponsorLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sponsorLp.topMargin = dp(2, density);
        advertiserSubtitleView.setLayoutParams(sponsorLp);
        // Hidden until bind finds an advertiser or store name.
        advertiserSubtitleView.setVisibility(View.GONE);
        titleColumn.addView(advertiserSubtitleView);

        // ---- Optional hero media card ----
        mediaCardView = new FrameLayout(getContext());
        final int mediaCorner = dp(16, density);
        GradientDrawable mediaCardBg = new GradientDrawable();
        mediaCardBg.setColor(0xFFEDE9E0); // card recedes from the light surround
        mediaCardBg.setCornerRadius(mediaCorner);
        mediaCardBg.setStroke(Math.max(1, (int) (1.0f * density + 0.5f)), COLOR_LIGHT_MEDIA_STROKE);
        mediaCardView.setBackground(mediaCardBg);
        mediaCardView.setElevation(4.0f * density);
        mediaCardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mediaCorner);
            }
        });
        mediaCardView.setClipToOutline(true);
        // Fixed at 200dp tall whatever the media's aspect; the CENTER_CROP set on the MediaView
        // fills this box and crops the overflow.
        LinearLayout.LayoutParams mediaCardLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(200, density));
        mediaCardLp.topMargin = dp(20, density);
        mediaCardView.setLayoutParams(mediaCardLp);
        // Starts hidden; applyMediaCard decides its visibility on each bind.
        mediaCardView.setVisibility(View.GONE);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaCardView.addView(mediaView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(mediaCardView);

        // ---- Hero number ----
        numberView = new TextView(getContext());
        numberView.setTextColor(COLOR_LIGHT_NAVY);
        // 60sp with a 32dp top margin are the no-media values; applyMediaCard rewrites both on
        // every bind, and uses 48sp/20dp when media is shown.
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        numberView.setGravity(Gravity.CENTER);
        // One line only, so a long headline used as the fallback number is ellipsized instead of
        // wrapping.
        numberView.setMaxLines(1);
        numberView.setEllipsize(TextUtils.TruncateAt.END);
        numberView.setIncludeFontPadding(false);
        try { numberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); }
        catch (Throwable t) { numberView.setTypeface(numberView.getTypeface(), Typeface.BOLD); }
        LinearLayout.LayoutParams amountLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        amountLp.topMargin = dp(32, density);
        numberView.setLayoutParams(amountLp);
        root.addView(numberView);

        numberSubtitleView = new TextView(getContext());
        numberSubtitleView.setTextColor(COLOR_LIGHT_BODY);
        numberSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        numberSubtitleView.setGravity(Gravity.CENTER);
        numberSubtitleView.setMaxLines(2);
        numberSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        numberSubtitleView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams amountSubLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        amountSubLp.topMargin = dp(4, density);
        numberSubtitleView.setLayoutParams(amountSubLp);
        root.addView(numberSubtitleView);

        // ---- Trust microline (shield + line) ----
        LinearLayout trustRow = new LinearLayout(getContext());
        trustRow.setOrientation(LinearLayout.HORIZONTAL);
        trustRow.setGravity(Gravity.CENTER_VERTICAL);
        trustRow.setBaselineAligned(false);
        LinearLayout.LayoutParams trustRowLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        trustRowLp.topMargin = dp(18, density);
        trustRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        trustRow.setLayoutParams(trustRowLp);
        root.addView(trustRow);

        ImageView shield = new ImageView(getContext());
        // Tinted with the muted colour to match the trust text beside it, and kept out of
        // accessibility because the text carries the content.
        shield.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.refined_fullscreen_shield));
        shield.setColorFilter(COLOR_LIGHT_MUTED);
        shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams shieldLp = new LinearLayout.LayoutParams(dp(12, density), dp(14, density));
        shieldLp.setMarginEnd(dp(6, density));
        shield.setLayoutParams(shieldLp);
        trustRow.addView(shield);

        trustLineView = new TextView(getContext());
        trustLineView.setTextColor(COLOR_LIGHT_MUTED);
        trustLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        trustLineView.setMaxLines(1);
        trustLineView.setEllipsize(TextUtils.TruncateAt.END);
        trustLineView.setIncludeFontPadding(false);
        trustLineView.setText(DEFAULT_TRUST_LINE);
        trustRow.addView(trustLineView);

        // ---- Spacer + bottom navy CTA ----
        View spacer = new View(getContext());
        // Height 0 with weight 1 makes the spacer take all leftover vertical space, which pushes
        // the CTA slot to the bottom of the root's padded area.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(spacer);

        final int ctaHeight = dp(52, density);
        // Half the height gives a full pill: 52dp tall means 26dp corners.
        final int ctaCorner = ctaHeight / 2;
        final int ctaBleed = dp(8, density);
        FrameLayout ctaSlot = new FrameLayout(getContext());
        ctaSlot.setClipChildren(false);
        ctaSlot.setClipToPadding(false);
        // The slot is the button height plus a bleed on each side (52 + 2×8 = 68dp). The negative
        // side margins widen it by 8dp each way, so the glow has room around the button, while the
        // button, inset 8dp below, keeps the root's content width.
        LinearLayout.LayoutParams ctaSlotLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ctaHeight + (ctaBleed * 2));
        ctaSlotLp.leftMargin = -ctaBleed;
        ctaSlotLp.rightMargin = -ctaBleed;
        ctaSlot.setLayoutParams(ctaSlotLp);
        root.addView(ctaSlot);

        // Soft navy glow behind the CTA.
        View ctaGlow = new View(getContext());
        // Passes half the slot height as the radius: (52 + 16) / 2 = 34dp, scaled by density.
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_LIGHT_NAVY, density, (ctaHeight + (ctaBleed * 2)) / 2.0f));
        ctaSlot.addView(ctaGlow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A defStyleAttr of 0 applies no theme button style, so background, padding, text style
        // and elevation are all set explicitly below.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(0xFFFFFFFF);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try { ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); } catch (Throwable t) { /* default */ }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Clearing the state-list animator keeps the elevation at the fixed 5dp set below instead
        // of letting press state change it.
        ctaView.setStateListAnimator(null);
        // Navy fill with a darker hairline stroke.
        GradientDrawable ctaShape = new GradientDrawable();
        ctaShape.setColor(COLOR_LIGHT_NAVY);
        ctaShape.setCornerRadius(ctaHeight / 2.0f);
        ctaShape.setStroke(Math.max(1, (int) (1.0f * density + 0.5f)), COLOR_LIGHT_NAVY_DARK);
        // Wrapping the shape in a RippleDrawable gives press feedback in the translucent ripple
        // colour over the navy fill and its darker stroke.
        RippleDrawable ctaBackground = new RippleDrawable(
                ColorStateList.valueOf(COLOR_LIGHT_CTA_RIPPLE), ctaShape, null);
        ctaView.setBackground(ctaBackground);
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        ctaLp.setMargins(ctaBleed, ctaBleed, ctaBleed, ctaBleed);
        ctaView.setLayoutParams(ctaLp);
        ctaView.setPadding(dp(24, density), 0, dp(24, density), 0);
        ctaView.setElevation(5.0f * density);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCorner);
            }
        });
        ctaView.setClipToOutline(true);
        // callback is inherited and may be null, so the click is forwarded only when one is set.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        ctaSlot.addView(ctaView);

        // Attention animation on the CTA and its glow.
        installCtaAttention(ctaView, ctaGlow);

        // The subtitle view is the one passed to setBodyView, so the body view may show the
        // caller's custom subtitle instead of the ad body.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(numberSubtitleView);
    }

    @Override
    public void bind(NativeAd nativeAd) {
        // A null headline is shown as an empty string, but the raw value, possibly null, stays the
        // last fallback for the hero number.
        CharSequence cTitle = nativeAd.getHeadline();
        appNameView.setText(cTitle == null ? "" : cTitle);

        final String cSubtitle = nativeAd.getAdvertiser();
        final String cStore = nativeAd.getStore();
        // The sponsor line prefers the advertiser, then the store name. With neither, it is
        // cleared and set to GONE, so a previous ad's text does not linger when the view is
        // rebound.
        if (!TextUtils.isEmpty(cSubtitle)) {
            advertiserSubtitleView.setText(cSubtitle);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(cStore)) {
            advertiserSubtitleView.setText(cStore);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            advertiserSubtitleView.setText("");
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        // Hero number: custom override > ad price > headline.
        CharSequence cNumber = !TextUtils.isEmpty(customNumberPrimary) ? customNumberPrimary
                : (!TextUtils.isEmpty(nativeAd.getPrice()) ? nativeAd.getPrice() : cTitle);
        // For example, with no override and a price of "$0.99", the number shows "$0.99". With no
        // override and an empty price it shows the headline, and with everything empty it shows
        // empty text.
        numberView.setText(TextUtils.isEmpty(cNumber) ? "" : cNumber);

        CharSequence cNumberSub = !TextUtils.isEmpty(customNumberSubtitle)
                ? customNumberSubtitle : nativeAd.getBody();
        // An empty subtitle goes GONE so it takes no space under the number; otherwise it is shown
        // again, undoing an earlier hide.
        if (TextUtils.isEmpty(cNumberSub)) {
            numberSubtitleView.setVisibility(View.GONE);
            numberSubtitleView.setText("");
        } else {
            numberSubtitleView.setText(cNumberSub);
            numberSubtitleView.setVisibility(View.VISIBLE);
        }

        trustLineView.setText(!TextUtils.isEmpty(customTrustLine)
                ? customTrustLine : DEFAULT_TRUST_LINE);

        final String cCta = nativeAd.getCallToAction();
        // Falls back to a fixed label when the ad gives no call-to-action text.
        ctaView.setText(TextUtils.isEmpty(cCta) ? "Open Account" : cCta);

        // Without an icon drawable the image is cleared and made INVISIBLE, but the 48dp plate
        // frame around it remains, so the header keeps its size and shows an empty plate.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.INVISIBLE);
        }

        // applyMediaCard runs before setNativeAd, so the card's visibility and the number's size
        // are settled before the ad reaches the base class.
        applyMediaCard(nativeAd);

        setNativeAd(nativeAd);
    }

    private void applyMediaCard(NativeAd nativeAd) {
        boolean hasMedia;
        // Any throwable while reading the media content counts as no media. Otherwise media counts
        // when there is a main image or video content.
        try {
            MediaContent mc = nativeAd.getMediaContent();
            hasMedia = mc != null && (mc.getMainImage() != null || mc.hasVideoContent());
        } catch (Throwable t) {
            hasMedia = false;
        }
        // Both branches set the size and the margin, so a view rebound from an ad with media to
        // one without gets 60sp/32dp back instead of keeping 48sp/20dp. The cast holds because
        // onCreateContent gave numberView LinearLayout.LayoutParams, and the margin is changed in
        // place on that object.
        if (hasMedia) {
            mediaCardView.setVisibility(View.VISIBLE);
            // Tighter spacing when the media card sits above the value.
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin =
                    dp(20, getResources().getDisplayMetrics().density);
        } else {
            mediaCardView.setVisibility(View.GONE);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
            ((LinearLayout.LayoutParams) numberView.getLayoutParams()).topMargin =
                    dp(32, getResources().getDisplayMetrics().density);
        }
    }
}
