/*
 * Builds a full-screen rewarded native-ad layout in code: a media area with a reward pill on the
 * top 40% of the height, and a lower 60% panel with icon, headline, a rating/store or advertiser
 * line, body text, a gold primary button and an outlined secondary button. onCreateContent creates
 * the views and registers them with the superclass. bind then fills them from a NativeAd and
 * passes the ad to setNativeAd as its last step. The reward amount and currency live in fields, so
 * setReward works before or after the views exist. applyRewardTexts is called from setReward,
 * onCreateContent and bind, and does nothing until the pill and primary button have been created.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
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

/**
 * Reward variant with a PRIMARY "Watch Ad" CTA on top and a SECONDARY CTA below.
 *
 * <p>The primary CTA notifies the callback's {@code onCtaClicked()}. The secondary CTA
 * fires {@link DualCtaListener#onSecondaryCtaClicked()} when a listener is set, and
 * otherwise falls back to the callback's {@code onCtaClicked()}.
 *
 * <p>Programmatic view; inflates nothing.
 */
public class RefinedRewardDualCTAView extends RefinedFullscreenAdView {

    /**
     * Number of star ImageViews created in onCreateContent, and the upper limit when a rating is
     * rounded to a count of filled stars.
     */
    private static final int STAR_COUNT = 5;

    private MediaView mediaView;
    private TextView rewardPillView;
    private ImageView iconView;
    private TextView advertiserSubtitleView;
    private TextView appNameView;
    private LinearLayout ratingRowView;
    /**
     * Filled by the star loop in onCreateContent. applyRating reads every one of the STAR_COUNT
     * entries, so it depends on that loop having run first.
     */
    private ImageView[] starViews;
    private TextView ratingTextView;
    private TextView bodyView;
    private Button primaryCtaView;
    private Button secondaryCtaView;

    /**
     * Optional. It is read at tap time, so a listener set after the layout is built still takes
     * effect. While it is null, secondary taps go to callback.onCtaClicked.
     */
    private DualCtaListener dualCtaListener;

    /**
     * Never negative, because setReward clamps it with Math.max. A value of zero makes
     * applyRewardTexts show the generic texts with no amount.
     */
    private int rewardAmount = 0;
    /**
     * After setReward this is never null or empty, because setReward replaces those values with
     * "Coins".
     */
    private String rewardCurrency = "Coins";

    /** Receives taps on the secondary CTA. */
    public interface DualCtaListener {
        void onSecondaryCtaClicked();
    }

    public RefinedRewardDualCTAView(Context context) { super(context); }

    public RefinedRewardDualCTAView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Clamps and stores the reward, then refreshes the texts at once if the views exist; otherwise
     * onCreateContent applies them later. For example, setReward(-5, null) stores 0 and "Coins",
     * so the generic "Watch ad for reward" texts appear. Returns this for chaining.
     */
    public RefinedRewardDualCTAView setReward(int amount, String currency) {
        rewardAmount = Math.max(0, amount);
        rewardCurrency = TextUtils.isEmpty(currency) ? "Coins" : currency;
        applyRewardTexts();
        return this;
    }

    public RefinedRewardDualCTAView setDualCtaListener(DualCtaListener l) {
        dualCtaListener = l;
        return this;
    }

    @Override
    protected void onCreateContent() {
        // Screen density, used as the scale factor for the sizes and elevations below; for
        // example, the pill's elevation is 10 * d.
        float d = getResources().getDisplayMetrics().density;

        // This root column fills the parent FrameLayout. Its two children split the column's
        // height by weights 0.40 and 0.60.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(root);

        // ── Media (~40%) ───────────────────────────────────────────────────────
        FrameLayout mediaWrap = new FrameLayout(getContext());
        // Clipping keeps the center-cropped media and anything drawn inside the wrapper within the
        // media area.
        mediaWrap.setClipChildren(true);
        mediaWrap.setBackgroundColor(0xFF0B0C14);
        // A height of 0 with weight 0.40 gives this area 40% of the root's height, for example 800
        // px of a 2000 px column.
        mediaWrap.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.40f));
        root.addView(mediaWrap);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaWrap.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        rewardPillView = new TextView(getContext());
        rewardPillView.setTextColor(0xFF1C1F26);
        rewardPillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rewardPillView.setMaxLines(1);
        rewardPillView.setEllipsize(TextUtils.TruncateAt.END);
        rewardPillView.setIncludeFontPadding(false);
        rewardPillView.setGravity(Gravity.CENTER);
        // If creating the medium family throws, the code falls back to the bold style of the
        // view's current typeface.
        try { rewardPillView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable t) { rewardPillView.setTypeface(rewardPillView.getTypeface(), Typeface.BOLD); }
        // Pill height. The background gets a corner radius of half this height, so a 40dp pill has
        // fully rounded ends.
        int pillH = dp(40, d);
        rewardPillView.setBackground(new RefinedRewardView.GoldPillDrawable(d, pillH / 2f));
        rewardPillView.setPadding(dp(22, d), 0, dp(22, d), 0);
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, pillH, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pillLp.topMargin = dp(58, d);
        rewardPillView.setLayoutParams(pillLp);
        // Elevation lifts the pill above the MediaView, which sits beneath it in the same
        // FrameLayout.
        rewardPillView.setElevation(10 * d);
        mediaWrap.addView(rewardPillView);

        // ── Content panel (~60%) ───────────────────────────────────────────────
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(0xFF14151F);
        // The panel does not clip, so the primary button's wrapper can use negative side margins
        // and reach into the panel's 28dp side padding.
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        // Weight 0.60 gives the panel the remaining height of the root, next to the media area's
        // 0.40.
        panel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.60f));
        panel.setPadding(dp(28, d), dp(18, d), dp(28, d), dp(20, d));
        root.addView(panel);

        // Icon (rounded square)
        int iconSize = dp(56, d);
        int iconRadius = dp(14, d);
        FrameLayout iconWrap = new FrameLayout(getContext());
        LinearLayout.LayoutParams iconWrapLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconWrapLp.gravity = Gravity.CENTER_HORIZONTAL;
        iconWrap.setLayoutParams(iconWrapLp);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(0xFF1E1F2B);
        iconBg.setCornerRadius(iconRadius);
        // Stroke width is one dp rounded to the nearest pixel, with a minimum of 1. At density
        // 2.625, (int)(3.125) gives 3; at density 0.75, (int)(1.25) gives 1.
        int sw = Math.max(1, (int) (1f * d + 0.5f));
        iconBg.setStroke(sw, 0x1AFFFFFF);
        iconWrap.setBackground(iconBg);
        iconWrap.setElevation(3 * d);
        // This outline uses the same radius as the background. Together with setClipToOutline it
        // clips the icon image to the rounded corners.
        iconWrap.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), iconRadius);
            }
        });
        iconWrap.setClipToOutline(true);
        iconView = new ImageView(getContext());
        // FIT_CENTER keeps the whole icon visible inside the fixed 56dp box instead of cropping
        // it.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconWrap.addView(iconView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panel.addView(iconWrap);

        appNameView = new TextView(getContext());
        appNameView.setTextColor(COLOR_HEADLINE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        appNameView.setMaxLines(1);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setIncludeFontPadding(false);
        appNameView.setGravity(Gravity.CENTER);
        try { appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable t) { appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD); }
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(10, d);
        appNameView.setLayoutParams(nameLp);
        panel.addView(appNameView);

        // Advertiser subtitle, shown only when rating AND store are missing.
        advertiserSubtitleView = new TextView(getContext());
        advertiserSubtitleView.setTextColor(COLOR_BODY);
        advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advertiserSubtitleView.setMaxLines(1);
        advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        advertiserSubtitleView.setIncludeFontPadding(false);
        advertiserSubtitleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(4, d);
        advertiserSubtitleView.setLayoutParams(subLp);
        advertiserSubtitleView.setVisibility(View.GONE);
        panel.addView(advertiserSubtitleView);

        // Starts hidden; applyRating shows it only when a rating or a store is present. Its width
        // wraps its content, so the stars and the text stay centered together as one group.
        ratingRowView = new LinearLayout(getContext());
        ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
        ratingRowView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(6, d);
        rowLp.gravity = Gravity.CENTER_HORIZONTAL;
        ratingRowView.setLayoutParams(rowLp);
        ratingRowView.setVisibility(View.GONE);
        panel.addView(ratingRowView);

        int starPx = dp(12, d);
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(starPx, starPx);
            // The margin goes only between stars, so five 12dp stars take 5 × 12 + 4 × 1 = 64dp.
            if (i > 0) lp.setMarginStart(dp(1, d));
            star.setLayoutParams(lp);
            ratingRowView.addView(star);
            starViews[i] = star;
        }
        ratingTextView = new TextView(getContext());
        ratingTextView.setTextColor(COLOR_BODY);
        ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ratingTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams rtLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rtLp.setMarginStart(dp(6, d));
        ratingTextView.setLayoutParams(rtLp);
        ratingRowView.addView(ratingTextView);

        bodyView = new TextView(getContext());
        bodyView.setTextColor(COLOR_BODY);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bodyView.setMaxLines(2);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setIncludeFontPadding(false);
        bodyView.setGravity(Gravity.CENTER);
        // Adds 2dp of extra space between lines, with no multiplier, for the body's two lines at
        // most.
        bodyView.setLineSpacing(dp(2, d), 1f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(8, d);
        bodyView.setLayoutParams(bodyLp);
        panel.addView(bodyView);

        // Spacer pushes the buttons to the bottom of the panel.
        View spacer = new View(getContext());
        // Weight 1 gives the spacer all the panel height left after the fixed-size children.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f));
        panel.addView(spacer);

        // ── Primary CTA — "Watch Ad" (gold) + attention pulse ──────────────────
        int primaryH = dp(52, d);
        int mHorz = dp(8, d);                 // margin around the button, taken by the glow
        // Half the button's height, so the outline below gives a 52dp button fully round ends with
        // a 26dp radius.
        int primaryR = primaryH / 2;
        FrameLayout ctaWrap = new FrameLayout(getContext());
        ctaWrap.setClipChildren(false);
        ctaWrap.setClipToPadding(false);
        // The wrapper is primaryH + 2 × mHorz tall, that is 52 + 16 = 68dp. Its negative side
        // margins widen it by mHorz on each side. After the button's own mHorz margins, the button
        // keeps the panel's padded width, and the pulse has mHorz of room all around the button.
        LinearLayout.LayoutParams ctaWrapLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, primaryH + mHorz * 2);
        ctaWrapLp.leftMargin = -mHorz;
        ctaWrapLp.rightMargin = -mHorz;
        ctaWrap.setLayoutParams(ctaWrapLp);
        panel.addView(ctaWrap);

        View pulse = new View(getContext());
        // The radius is half the wrapper's 68dp height, so the pulse's pill shape matches the
        // wrapper. It is added before the button, so it draws beneath it.
        pulse.setBackground(new GlowPillDrawable(COLOR_ACCENT_GOLD, d, (primaryH + mHorz * 2) / 2f));
        ctaWrap.addView(pulse, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Passing defStyleAttr 0 applies no theme button style, so background, padding and text
        // come only from the code below.
        primaryCtaView = new Button(getContext(), null, 0);
        primaryCtaView.setTextColor(0xFF1C1F26);
        primaryCtaView.setAllCaps(false);
        primaryCtaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        try { primaryCtaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable t) { /* keep default */ }
        primaryCtaView.setIncludeFontPadding(false);
        primaryCtaView.setGravity(Gravity.CENTER);
        // Removing the state list animator drops the default press elevation change, so the fixed
        // 6dp elevation set below stays in place.
        primaryCtaView.setStateListAnimator(null);
        // With a null mask, the ripple is bounded by its content layer, the gold pill.
        primaryCtaView.setBackground(new RippleDrawable(
                ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE),
                new RefinedRewardView.GoldPillDrawable(d, primaryH / 2f), null));
        FrameLayout.LayoutParams primaryLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, primaryH, Gravity.CENTER);
        // Equal margins on all sides center the button in the wrapper and leave an mHorz band
        // around it for the pulse.
        primaryLp.setMargins(mHorz, mHorz, mHorz, mHorz);
        primaryCtaView.setLayoutParams(primaryLp);
        primaryCtaView.setPadding(dp(24, d), 0, dp(24, d), 0);
        primaryCtaView.setElevation(6 * d);
        primaryCtaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), primaryR);
            }
        });
        primaryCtaView.setClipToOutline(true);
        // callback comes from the superclass; the tap is ignored when it is null.
        primaryCtaView.setOnClickListener(v -> {
            if (callback != null) callback.onCtaClicked();
        });
        ctaWrap.addView(primaryCtaView);
        // Called once the button and the pulse view are both inside ctaWrap.
        installCtaAttention(primaryCtaView, pulse);

        // ── Secondary CTA — ad's call to action (calm outline) ─────────────────
        secondaryCtaView = new Button(getContext(), null, 0);
        secondaryCtaView.setTextColor(0xFFF2EFE8);
        secondaryCtaView.setAllCaps(false);
        secondaryCtaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        try { secondaryCtaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
        catch (Throwable t) { /* keep default */ }
        secondaryCtaView.setIncludeFontPadding(false);
        secondaryCtaView.setGravity(Gravity.CENTER);
        secondaryCtaView.setStateListAnimator(null);
        int secondaryH = dp(44, d);
        GradientDrawable secondaryBg = new GradientDrawable();
        // The fill is fully transparent, so only the stroke shows. The stroke width uses the same
        // rounded one-dp rule as the icon's stroke.
        secondaryBg.setColor(0x00000000);
        secondaryBg.setCornerRadius(secondaryH / 2f);
        int secondarySw = Math.max(1, (int) (1f * d + 0.5f));
        secondaryBg.setStroke(secondarySw, 0x55FFFFFF);
        secondaryCtaView.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22FFFFFF), secondaryBg, null));
        LinearLayout.LayoutParams secondaryLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, secondaryH);
        secondaryLp.topMargin = dp(10, d);
        secondaryCtaView.setLayoutParams(secondaryLp);
        secondaryCtaView.setPadding(dp(18, d), 0, dp(18, d), 0);
        int secondaryR = secondaryH / 2;
        secondaryCtaView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), secondaryR);
            }
        });
        secondaryCtaView.setClipToOutline(true);
        secondaryCtaView.setOnClickListener(v -> {
            // Goes to the dual-CTA listener if set, otherwise to the regular CTA callback.
            if (dualCtaListener != null) dualCtaListener.onSecondaryCtaClicked();
            else if (callback != null) callback.onCtaClicked();
        });
        panel.addView(secondaryCtaView);

        // Register views for AdMob tracking.
        setMediaView(mediaView);
        setHeadlineView(appNameView);
        setIconView(iconView);
        setCallToActionView(secondaryCtaView);
        setBodyView(bodyView);

        // Applies any reward that setReward stored before these views existed.
        applyRewardTexts();
    }

    @Override
    public void bind(NativeAd nativeAd) {
        String headline = nativeAd.getHeadline();
        // A null headline becomes an empty string, so the previous ad's text does not remain.
        appNameView.setText(headline != null ? headline : "");

        Double rating = nativeAd.getStarRating();
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        // A rating of 0 or less counts as missing. The rating row takes priority over the
        // advertiser subtitle, and only one of the two is ever shown.
        boolean hasRating = rating != null && rating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        if (hasRating || hasStore) {
            applyRating(rating, store);
            advertiserSubtitleView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(advertiser)) {
            // Passing nulls hides a rating row that a previous bind may have left visible.
            applyRating(null, null);
            advertiserSubtitleView.setText("by " + advertiser);
            advertiserSubtitleView.setVisibility(View.VISIBLE);
        } else {
            applyRating(null, null);
            advertiserSubtitleView.setVisibility(View.GONE);
        }

        String body = nativeAd.getBody();
        bodyView.setText(body != null ? body : "");
        // The body is hidden when it is null or empty, so its 8dp top margin does not leave a gap.
        bodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

        CharSequence cta = nativeAd.getCallToAction();
        // The ad's own call to action goes on the secondary button, with "Download" when it is
        // missing. The primary button keeps its reward text.
        String label = TextUtils.isEmpty(cta) ? "Download" : cta.toString();
        secondaryCtaView.setText(label);

        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageDrawable(null);
            // INVISIBLE keeps the icon's framed box on screen with an empty image, so the content
            // below does not shift up.
            iconView.setVisibility(View.INVISIBLE);
        }

        // Re-applied on every bind, so the texts show the reward stored at the time of binding.
        applyRewardTexts();
        // Called last, after every asset view has been filled from the ad.
        setNativeAd(nativeAd);
    }

    // ── Internals ──────────────────────────────────────────────────────────────

    private void applyRewardTexts() {
        // Views do not exist yet if called before onCreateContent runs.
        if (rewardPillView == null || primaryCtaView == null) return;
        // For example, 50 and "Gems" give the pill "Watch to earn 50 Gems" and the button "▶
        // Watch Ad · Get 50 Gems".
        if (rewardAmount > 0) {
            String reward = " " + rewardAmount + " " + rewardCurrency;
            rewardPillView.setText("Watch to earn" + reward);
            primaryCtaView.setText("▶  Watch Ad · Get" + reward);
        } else {
            rewardPillView.setText("Watch ad for reward");
            primaryCtaView.setText("▶  Watch Ad");
        }
    }

    private void applyRating(Double rating, String store) {
        // The flags are worked out again here because bind passes nulls to mean there is nothing
        // to show.
        boolean hasRating = rating != null && rating > 0;
        boolean hasStore = !TextUtils.isEmpty(store);
        // With neither a rating nor a store, the row is hidden, and the star and text views keep
        // their old contents.
        if (!hasRating && !hasStore) { ratingRowView.setVisibility(View.GONE); return; }

        ratingRowView.setVisibility(View.VISIBLE);
        if (hasRating) {
            // Rounds to the nearest whole star and clamps to 0–5: 4.4 gives 4 filled stars, 4.5
            // gives 5, and 7.0 gives 5.
            int filled = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(rating)));
            // Both drawables are looked up once per call and reused for every star.
            Drawable fullStar = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
            Drawable emptyStar = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
            for (int i = 0; i < STAR_COUNT; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                starViews[i].setImageDrawable(i < filled ? fullStar : emptyStar);
            }
        } else {
            // When only a store is present, the stars are hidden and the row shows just the store
            // text.
            for (int i = 0; i < STAR_COUNT; i++) starViews[i].setVisibility(View.GONE);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (hasRating) {
            int start = ssb.length();
            // Values within 0.05 of a whole number show as an integer: 4.02 shows "4", 4.96 shows
            // "5", and 4.3 shows "4.3". Locale.US keeps the decimal separator as a period.
            ssb.append(Math.abs(rating - Math.round(rating)) < 0.05
                    ? String.valueOf((int) Math.round(rating))
                    : String.format(Locale.US, "%.1f", rating));
            ssb.setSpan(new ForegroundColorSpan(COLOR_HEADLINE),
                    start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasStore) {
            // The separator is added only after a rating, so a store-only row shows just the store
            // name, and a full row reads like "4.3 · " followed by the store name.
            if (ssb.length() > 0) ssb.append(" \u00b7 ");
            int start = ssb.length();
            ssb.append(store);
            ssb.setSpan(new ForegroundColorSpan(COLOR_BODY),
                    start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The rating part and the store part each keep their own color span inside one TextView.
        ratingTextView.setText(ssb);
    }
}
