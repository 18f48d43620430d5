/*
 * Builds a full-screen native ad view entirely in code, with no layout file. onCreateContent runs
 * from the base constructor. It stacks a MediaView over an app card in a 0.55 to 0.45 height
 * split: an icon and info row, a weighted body, and a CTA that sits over a glow. It hands each
 * asset view to the base class's setters. bind then fills each view from the NativeAd and hides
 * the missing ones. Only after that does it call setNativeAd, so the ad is attached to views that
 * already show its content.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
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

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;

/**
 * Fullscreen interstitial split in two: the MediaView fills the upper ~55 % of the screen, and an
 * app-store card below holds the icon, headline, store with star rating, the price when present,
 * and a full-width CTA.
 */
public class RefinedInterstitialSplitView extends RefinedFullscreenAdView {

    /**
     * Sizes the star array and caps the number of filled stars.
     */
    private static final int STAR_COUNT = 5;

    // Assigned in onCreateContent(), which runs from the base constructor, so these fields carry
    // no initializers that would overwrite them afterwards.
    private ImageView iconView;
    private TextView headlineView;
    private LinearLayout ratingRowView;
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView storeView;
    private TextView priceView;
    private TextView bodyView;
    private Button ctaView;

    public RefinedInterstitialSplitView(@NonNull Context context) { super(context); }

    @Override
    protected void onCreateContent() {
        // Passed to every dp call and to GlowPillDrawable, so all sizes follow the screen density.
        final float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params that fill this view, so the weighted split below divides the whole
        // height.
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root);

        // ===== Media (upper part) =============================================
        MediaView mediaView = new MediaView(getContext());
        // CENTER_CROP fills the upper area and trims image overflow rather than letting the image
        // box in.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // Screen readers skip the media. The text views carry the ad's content.
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Shows in the media area until the media draws, or when the ad has none.
        mediaView.setBackgroundColor(COLOR_BG_BOTTOM);
        // Height 0 with weight 0.55, against 0.45 for the card. For a root 1520 px tall, the media
        // gets 836 px and the card 684 px.
        root.addView(mediaView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.55f));

        // ===== App-store card (lower part) ====================================
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(COLOR_PANEL);
        card.setPadding(dp(20, density), dp(18, density), dp(20, density), dp(20, density));
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.45f));

        LinearLayout appRow = new LinearLayout(getContext());
        appRow.setOrientation(LinearLayout.HORIZONTAL);
        appRow.setGravity(Gravity.CENTER_VERTICAL);
        // Turns off baseline alignment so CENTER_VERTICAL places the icon and the info column,
        // instead of lining up their text baselines.
        appRow.setBaselineAligned(false);
        card.addView(appRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final int iconSize = dp(64, density);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(dp(14, density));
        iconView.setBackground(iconBg);
        // Clips the icon to its background's outline, so square icon images take the rounded
        // corners.
        iconView.setClipToOutline(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(dp(14, density));
        appRow.addView(iconView, iconParams);

        LinearLayout infoColumn = new LinearLayout(getContext());
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the column all the row's width that the icon and its margin
        // leave. When bind hides the icon, the column takes the full row.
        appRow.addView(infoColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        headlineView = new TextView(getContext());
        headlineView.setTextColor(COLOR_HEADLINE);
        headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        headlineView.setMaxLines(2);
        headlineView.setEllipsize(TextUtils.TruncateAt.END);
        // If creating the typeface throws, the current typeface is made bold instead.
        try { headlineView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable ignored) { headlineView.setTypeface(headlineView.getTypeface(), Typeface.BOLD); }
        infoColumn.addView(headlineView);

        // Store name, then the star row with its numeric rating; hidden when both are absent.
        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER_VERTICAL);
        // Starts hidden, and bind shows it only when there is a store or a rating. The price view
        // below starts the same way.
        ratingRowView.setVisibility(GONE);
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingParams.topMargin = dp(6, density);
        infoColumn.addView(ratingRowView, ratingParams);

        storeView = new TextView(getContext());
        storeView.setTextColor(COLOR_BODY);
        storeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        storeView.setMaxLines(1);
        LinearLayout.LayoutParams storeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        storeParams.setMarginEnd(dp(8, density));
        ratingRowView.addView(storeView, storeParams);

        // The stars and the number form one star-rating asset view.
        LinearLayout starsView = new LinearLayout(getContext());
        starsView.setOrientation(LinearLayout.HORIZONTAL);
        starsView.setGravity(Gravity.CENTER_VERTICAL);
        ratingRowView.addView(starsView);
        starViews = new ImageView[STAR_COUNT];
        final int starSize = dp(12, density);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(starSize, starSize);
            // A 1 dp gap goes only between stars, none before the first.
            if (i > 0) p.setMarginStart(dp(1, density));
            starsView.addView(star, p);
            starViews[i] = star;
        }
        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(COLOR_HEADLINE);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ratingTextView.setPadding(dp(6, density), 0, 0, 0);
        starsView.addView(ratingTextView);

        priceView = new TextView(getContext());
        priceView.setTextColor(COLOR_ACCENT_GOLD);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        priceView.setVisibility(GONE);
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        priceParams.topMargin = dp(4, density);
        infoColumn.addView(priceView, priceParams);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        bodyView.setMaxLines(3);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setLineSpacing(dp(3, density), 1.0f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        bodyParams.topMargin = dp(14, density);
        card.addView(bodyView, bodyParams);

        // Full-width rounded CTA at the bottom of the card, with the shared attention glow.
        final int ctaHeight = dp(50, density);
        // The frame stacks the glow under the button. The glow is added first, so it is drawn
        // behind.
        FrameLayout ctaWrap = new FrameLayout(getContext());
        card.addView(ctaWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ctaHeight));

        View ctaGlow = new View(getContext());
        // A corner radius of half the CTA height, the shape of a pill.
        ctaGlow.setBackground(new GlowPillDrawable(COLOR_ACCENT_EMERALD_LIGHT, density, ctaHeight / 2f));
        ctaWrap.addView(ctaGlow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // defStyleAttr 0 applies no theme button style. The background, padding and look come only
        // from the code below.
        ctaView = new Button(getContext(), null, 0);
        ctaView.setTextColor(0xFFFFFFFF);
        ctaView.setAllCaps(false);
        ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        try { ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable ignored) { }
        ctaView.setGravity(Gravity.CENTER);
        // Removes the state-list animator, so a press does not change the button's elevation.
        ctaView.setStateListAnimator(null);
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_ACCENT_EMERALD);
        ctaBg.setCornerRadius(dp(12, density));
        // The ripple color plays over the rounded emerald background. With no mask it stays inside
        // that drawable's shape.
        ctaView.setBackground(new RippleDrawable(ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE), ctaBg, null));
        // callback belongs to the base class and may be unset. In that case a CTA click does
        // nothing here.
        ctaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrap.addView(ctaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        installCtaAttention(ctaView, ctaGlow);

        // Hands each asset view to the base class's setters. They must be set before bind's
        // closing setNativeAd.
        setMediaView(mediaView);
        setIconView(iconView);
        setHeadlineView(headlineView);
        setStoreView(storeView);
        setStarRatingView(starsView);
        setPriceView(priceView);
        setBodyView(bodyView);
        setCallToActionView(ctaView);
    }

    @Override
    public void bind(@NonNull NativeAd nativeAd) {
        String headline = nativeAd.getHeadline();
        // A null headline shows as empty text, not the string "null".
        headlineView.setText(headline != null ? headline : "");

        String store = nativeAd.getStore();
        Double rating = nativeAd.getStarRating();
        // A null or zero rating counts as no rating.
        boolean hasRating = rating != null && rating > 0;
        storeView.setText(store != null ? store : "");
        storeView.setVisibility(TextUtils.isEmpty(store) ? GONE : VISIBLE);
        if (hasRating) {
            // Rounds to the nearest whole star, clamped to 0-5.
            int filled = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(rating)));
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setImageResource(i < filled
                        ? R.drawable.refined_banner_star_filled : R.drawable.refined_banner_star_empty);
            }
            // Locale.US keeps the dot separator when the default locale differs. The runner
            // switches the default to French, and 4.46 still shows as "4.5".
            ratingTextView.setText(String.format(Locale.US, "%.1f", rating));
        }
        ((View) ratingTextView.getParent()).setVisibility(hasRating ? VISIBLE : GONE);
        // The row disappears only when both the store and the rating are missing. When only the
        // rating is missing, the stars and number are hidden and the store still shows.
        ratingRowView.setVisibility(hasRating || !TextUtils.isEmpty(store) ? VISIBLE : GONE);

        String price = nativeAd.getPrice();
        priceView.setText(price != null ? price : "");
        priceView.setVisibility(TextUtils.isEmpty(price) ? GONE : VISIBLE);

        // An empty body falls back to the advertiser.
        String body = nativeAd.getBody();
        // Falls back to the advertiser only when the body is null or empty. If both are missing,
        // the text is empty.
        if (TextUtils.isEmpty(body)) body = nativeAd.getAdvertiser();
        bodyView.setText(body != null ? body : "");
        // INVISIBLE rather than GONE keeps the body's weighted space, so an empty body does not
        // move the CTA up.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? INVISIBLE : VISIBLE);

        String cta = nativeAd.getCallToAction();
        // The CTA text falls back to "Install" when the ad gives none.
        ctaView.setText(TextUtils.isEmpty(cta) ? "Install" : cta);

        // The icon shows only when the ad has an icon with a drawable. Otherwise it is cleared and
        // GONE, so a previous ad's icon is not left in place.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        }

        // Called only after all asset views hold this ad's content.
        setNativeAd(nativeAd);
    }
}
