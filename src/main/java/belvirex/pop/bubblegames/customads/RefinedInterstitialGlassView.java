/*
 * Builds a fullscreen native-ad layout in code and fills it from a NativeAd: the ad media fills
 * the screen under a dark scrim, with a rounded translucent card centered on top holding an icon,
 * a headline, an optional star-and-store row, a body line and a pill-shaped call-to-action button.
 * onCreateContent creates every view, keeps references in fields and registers the asset views
 * with the base class. bind depends on those fields, so it must run only after onCreateContent.
 * bind writes text and images with fallbacks for missing fields, delegates the rating row to
 * applyRating, and calls setNativeAd last, after every view is populated.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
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

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

public class RefinedInterstitialGlassView extends RefinedFullscreenAdView {

    private static final int COLOR_SCRIM = 0xB3000000;
    private static final int COLOR_GLASS_FILL = 0xCC141521;
    private static final int COLOR_GLASS_STROKE = 0x33FFFFFF;
    private static final int STAR_COUNT = 5;

    private MediaView mediaView;
    private ImageView iconView;
    private TextView appNameView;
    private LinearLayout ratingRowView;
    /**
     * Holds exactly STAR_COUNT views, created in onCreateContent; applyRating indexes them from 0
     * to STAR_COUNT - 1.
     */
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView bodyView;
    private Button ctaView;

    public RefinedInterstitialGlassView(Context context) {
        super(context);
    }

    public RefinedInterstitialGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateContent() {
        final float density = getResources().getDisplayMetrics().density;

        FrameLayout stage = new FrameLayout(getContext());
        // Clipping is turned off down the chain (stage, card, CTA wrapper) so the CTA's glow and
        // bleed margins and the elevation shadows can draw past their parents' bounds.
        stage.setClipChildren(false);
        stage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(stage);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(mediaView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The scrim is added after the media so it draws over it and dims it, and before the card
        // so the card stays undimmed.
        View scrim = new View(getContext());
        scrim.setBackgroundColor(COLOR_SCRIM);
        stage.addView(scrim, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        final int cardCorner = dp(24f, density);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_GLASS_FILL);
        cardBackground.setCornerRadius(cardCorner);
        // The stroke width rounds density to the nearest pixel but never goes below 1; with
        // density 2.75 it is (int) 3.25 = 3 px, and with density 0.4 it would be 0 and is raised
        // to 1.
        cardBackground.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_GLASS_STROKE);
        card.setBackground(cardBackground);
        card.setElevation(12f * density);
        // Gives the elevation shadow the card's rounded shape; without it the shadow would not
        // follow cardCorner.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cardCorner);
            }
        });
        card.setPadding(
                dp(28f, density),
                dp(24f, density),
                dp(28f, density),
                dp(24f, density));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Fixes the card at 80% of the screen width in pixels, overriding WRAP_CONTENT; a 1080 px
        // wide screen gives an 864 px card.
        cardParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
        card.setLayoutParams(cardParams);
        stage.addView(card);

        // Icon — sits above app name
        FrameLayout iconFrame = new FrameLayout(getContext());
        final int iconSize = dp(80f, density);
        final int iconCorner = dp(18f, density);
        LinearLayout.LayoutParams iconFrameParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconFrame.setLayoutParams(iconFrameParams);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconCorner);
        iconBg.setStroke(Math.max(1, (int) (1f * density + 0.5f)), COLOR_HAIRLINE);
        iconFrame.setBackground(iconBg);
        iconFrame.setElevation(6f * density);
        iconFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
            }
        });
        // Clipping to the rounded outline trims the icon image's corners to iconCorner; the card
        // itself does not clip.
        iconFrame.setClipToOutline(true);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        card.addView(iconFrame);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        appNameView.setGravity(Gravity.CENTER);
        // Falls back to bold styling of the current typeface if creating the named family throws.
        try {
            appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) {
            appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
        }
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(14f, density);
        appNameView.setLayoutParams(nameParams);
        card.addView(appNameView);

        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingParams.gravity = Gravity.CENTER_HORIZONTAL;
        ratingParams.topMargin = dp(6f, density);
        ratingRowView.setLayoutParams(ratingParams);
        // Starts hidden; only applyRating makes it visible.
        ratingRowView.setVisibility(GONE);
        card.addView(ratingRowView);

        int starSize = dp(12f, density);
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(starSize, starSize);
            // The first star gets no start margin, so each 1dp gap falls only between stars.
            if (i > 0) p.setMarginStart(dp(1f, density));
            star.setLayoutParams(p);
            ratingRowView.addView(star);
            starViews[i] = star;
        }

        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(COLOR_BODY);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams ratingTextParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingTextParams.setMarginStart(dp(6f, density));
        ratingTextView.setLayoutParams(ratingTextParams);
        ratingRowView.addView(ratingTextView);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setLineSpacing(dp(3f, density), 1.0f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(12f, density);
        bodyParams.bottomMargin = dp(18f, density);
        bodyView.setLayoutParams(bodyParams);
        card.addView(bodyView);

        final int ctaHeight = dp(48f, density);
        final int ctaBleedY = dp(8f, density);
        final int ctaCorner = ctaHeight / 2;

        FrameLayout ctaWrap = new FrameLayout(getContext());
        ctaWrap.setClipChildren(false);
        ctaWrap.setClipToPadding(false);
        // The wrapper is 16dp taller than the button (8dp above and below), and its negative side
        // margins push it 8dp past the card's padding on each side. The button's 8dp margins then
        // bring it back to exactly the card's content width, leaving an 8dp band all round for the
        // glow behind it.
        LinearLayout.LayoutParams ctaWrapParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ctaHeight + ctaBleedY * 2);
        ctaWrapParams.leftMargin = -ctaBleedY;
        ctaWrapParams.rightMargin = -ctaBleedY;
        ctaWrap.setLayoutParams(ctaWrapParams);
        card.addView(ctaWrap);

        View cta3DGlow = new View(getContext());
        cta3DGlow.setBackground(new GlowPillDrawable(
                0xFFF1ECE0, density, (ctaHeight + ctaBleedY * 2) / 2f));
        ctaWrap.addView(cta3DGlow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Passing 0 as the style attribute skips the default button style, so the background,
        // padding and text settings below are not mixed with theme defaults.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(COLOR_CTA_PRIMARY_TEXT);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        try {
            ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        } catch (Throwable ignored) { }
        ctaView.setIncludeFontPadding(false);
        ctaView.setGravity(Gravity.CENTER);
        // Removing the state list animator keeps the elevation at the fixed 4dp instead of the
        // default press animation changing it.
        ctaView.setStateListAnimator(null);
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_CTA_PRIMARY_FILL);
        ctaBg.setCornerRadius(ctaHeight / 2f);
        ctaView.setBackground(new RippleDrawable(
                ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE), ctaBg, null));
        FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
        ctaParams.setMargins(ctaBleedY, ctaBleedY, ctaBleedY, ctaBleedY);
        ctaView.setLayoutParams(ctaParams);
        ctaView.setPadding(dp(20f, density), 0, dp(20f, density), 0);
        ctaView.setElevation(4f * density);
        ctaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaCorner);
            }
        });
        ctaView.setClipToOutline(true);
        ctaView.setOnClickListener(v -> {
            // Clicks go only through the inherited callback; when it is null a tap does nothing
            // here.
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrap.addView(ctaView);

        installCtaAttention(ctaView, cta3DGlow);

        // Registers the views created above as the ad's media, headline, icon, call-to-action and
        // body assets with the base class.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(ctaView);
        setBodyView(bodyView);
    }

    @Override
    public void bind(NativeAd nativeAd) {
        String headline = nativeAd.getHeadline();
        // A null headline becomes an empty string rather than leaving the previous ad's text in
        // place.
        appNameView.setText(headline != null ? headline : "");

        applyRating(nativeAd.getStarRating(), nativeAd.getStore());

        String body = nativeAd.getBody();
        // An empty body falls back to the advertiser name; if both are empty the body view is
        // removed from the layout.
        if (TextUtils.isEmpty(body)) {
            body = nativeAd.getAdvertiser();
        }
        bodyView.setText(body != null ? body : "");
        bodyView.setVisibility(TextUtils.isEmpty(body) ? GONE : VISIBLE);

        String cta = nativeAd.getCallToAction();
        // Shows a fixed label when the ad supplies no call-to-action text.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Get the App" : cta);

        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the 80dp icon frame in place, so the headline and
            // card height do not shift when an icon is missing.
            iconView.setVisibility(INVISIBLE);
        }

        // Called only after every view holds the new ad's content.
        setNativeAd(nativeAd);
    }

    /**
     * Shows stars only for a positive rating and the store name only when it is non-empty, joined
     * by " · " when both exist; with neither, the whole row is hidden.
     */
    private void applyRating(Double rating, String store) {
        boolean hasRating = rating != null && rating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        if (!hasRating && !hasStore) {
            ratingRowView.setVisibility(GONE);
            return;
        }
        ratingRowView.setVisibility(VISIBLE);
        if (hasRating) {
            // Rounds to the nearest whole star and clamps the count to 0..STAR_COUNT; 4.3 gives 4
            // filled stars, and 4.5 rounds up to 5.
            int filled = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(rating)));
            // Both drawables are fetched once and shared across all five star views.
            Drawable filledStar = ContextCompat.getDrawable(getContext(),
                    R.drawable.refined_banner_star_filled);
            Drawable emptyStar = ContextCompat.getDrawable(getContext(),
                    R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(VISIBLE);
                starViews[i].setImageDrawable(i < filled ? filledStar : emptyStar);
            }
        } else {
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(GONE);
            }
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        if (hasRating) {
            int start = text.length();
            // A rating within 0.05 of a whole number is shown without a decimal: 4.97 shows as
            // "5", while 4.3 shows as "4.3". Locale.US keeps a dot as the decimal separator in
            // every locale.
            boolean whole = Math.abs(rating - Math.round(rating)) < 0.05;
            text.append(whole
                    ? String.valueOf((int) Math.round(rating))
                    : String.format(Locale.US, "%.1f", rating));
            // The rating number takes the headline color and the store name the body color, so the
            // two parts read differently in one TextView.
            text.setSpan(new ForegroundColorSpan(COLOR_HEADLINE), start, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The separator is added only when a rating precedes the store, so a store-only row
            // has no leading dot.
            if (text.length() > 0) text.append(" · ");
            int start = text.length();
            text.append(store);
            text.setSpan(new ForegroundColorSpan(COLOR_BODY), start, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ratingTextView.setText(text);
    }
}
