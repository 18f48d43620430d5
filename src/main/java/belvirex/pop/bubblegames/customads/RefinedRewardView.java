/*
 * Builds a full-screen reward ad layout in code and fills it from a NativeAd. onCreateContent
 * creates the view tree: a hero media area with a gold reward pill on top, and a content column
 * with an icon, headline, rating or advertiser line, body and a gold call-to-action button with a
 * glow behind it. It then hands the asset views to the inherited setters. bind copies the ad's
 * fields into those views and calls setNativeAd last. The reward amount and currency are stored in
 * fields that applyRewardTexts reads, so setReward works before or after the views exist.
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
import android.graphics.PixelFormat;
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
 * Full-screen reward ad. Hero media on top, details and a glowing CTA underneath. A golden
 * "Watch to earn N coins" pill capsule sits near the top of the hero to mark it as a reward ad.
 */
public class RefinedRewardView extends RefinedFullscreenAdView {

  /**
   * Number of star ImageViews built in the rating row, and the upper clamp for how many are drawn
   * filled.
   */
  private static final int STAR_COUNT = 5;

  private MediaView mediaView;
  private TextView appNameView;
  private TextView advertiserSubtitleView;
  private LinearLayout ratingRowView;
  private ImageView[] starViews;
  private TextView ratingTextView;
  private TextView bodyView;
  private ImageView iconView;
  private Button ctaView;
  private TextView rewardPillView;

  /**
   * With the amount at 0, applyRewardTexts shows the generic "Watch ad for reward" wording instead
   * of a number.
   */
  private int rewardAmount = 0;
  private String rewardCurrency = "Coins";

  public RefinedRewardView(Context context) {
    super(context);
  }

  public RefinedRewardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Negative amounts clamp to 0, and null or empty currency falls back to "Coins". Returns this so
   * calls can be chained. If the views are not built yet, applyRewardTexts returns early and the
   * stored values are applied when onCreateContent ends.
   */
  public RefinedRewardView setReward(int amount, String currency) {
    this.rewardAmount = Math.max(0, amount);
    this.rewardCurrency = TextUtils.isEmpty(currency) ? "Coins" : currency;
    applyRewardTexts();
    return this;
  }

  @Override
  protected void onCreateContent() {
    // Density is captured once and passed to every dp call and custom drawable below.
    float density = getResources().getDisplayMetrics().density;

    LinearLayout root = new LinearLayout(getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Both children of root use height 0 with weights 0.55 and 0.45, so the hero takes 55% of the
    // height and the content column takes the rest.
    addView(root);

    // Hero media.
    FrameLayout mediaContainer = new FrameLayout(getContext());
    mediaContainer.setClipChildren(true);
    mediaContainer.setBackgroundColor(0xFF0B0C14);
    mediaContainer.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.55f));
    root.addView(mediaContainer);

    mediaView = new MediaView(getContext());
    mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    // The media view is excluded from accessibility traversal.
    mediaView.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    mediaContainer.addView(mediaView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // An 80 dp overlay pinned to the hero's bottom fades to 0xFF14151F, the same color as the
    // content column, so the seam between the media and the column blends away.
    android.view.View heroGradient = new android.view.View(getContext());
    heroGradient.setBackground(new HeroBottomSolidGradient());
    mediaContainer.addView(heroGradient, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, dp(80f, density), Gravity.BOTTOM));

    // Golden "Watch to earn N coins" pill capsule, horizontally centered near the top of the hero.
    rewardPillView = new TextView(getContext());
    rewardPillView.setTextColor(0xFF1C1F26);
    rewardPillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    rewardPillView.setMaxLines(1);
    rewardPillView.setEllipsize(TextUtils.TruncateAt.END);
    rewardPillView.setIncludeFontPadding(false);
    rewardPillView.setGravity(Gravity.CENTER);
    // If creating the medium bold typeface throws, the pill falls back to a bold style on its
    // current typeface.
    try {
      rewardPillView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    } catch (Throwable t) {
      rewardPillView.setTypeface(rewardPillView.getTypeface(), Typeface.BOLD);
    }
    // The pill's corner radius is half its height, which gives fully round ends. For example, at
    // density 2 the height is 80 px and the radius is 40 px.
    int rewardPillHeight = dp(40f, density);
    rewardPillView.setBackground(new GoldPillDrawable(density, rewardPillHeight / 2f));
    rewardPillView.setPadding(dp(22f, density), 0, dp(22f, density), 0);
    FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, rewardPillHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    pillLp.topMargin = dp(58f, density);
    rewardPillView.setLayoutParams(pillLp);
    // The elevation raises the pill above the media view so it draws on top with a shadow.
    rewardPillView.setElevation(density * 10f);
    mediaContainer.addView(rewardPillView);

    // Content column.
    LinearLayout contentColumn = new LinearLayout(getContext());
    contentColumn.setOrientation(LinearLayout.VERTICAL);
    contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);
    contentColumn.setBackgroundColor(0xFF14151F);
    // No clipping - lets the CTA's glow extend horizontally past the column edges.
    contentColumn.setClipChildren(false);
    contentColumn.setClipToPadding(false);
    contentColumn.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.45f));
    contentColumn.setPadding(dp(28f, density), dp(16f, density), dp(28f, density), dp(20f, density));
    root.addView(contentColumn);

    FrameLayout iconFrame = new FrameLayout(getContext());
    int iconSize = dp(56f, density);
    int iconRadius = dp(14f, density);
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
    iconLp.gravity = Gravity.CENTER_HORIZONTAL;
    iconFrame.setLayoutParams(iconLp);
    GradientDrawable iconStroke = new GradientDrawable();
    iconStroke.setColor(0xFF1E1F2B);
    iconStroke.setCornerRadius(iconRadius);
    // The stroke width is rounded to the nearest pixel and never drops below 1 px. At density 1.5,
    // 1.5 + 0.5 truncates to 2 px.
    int strokeWidth = Math.max(1, (int) (1 * density + 0.5f));
    iconStroke.setStroke(strokeWidth, 0x1AFFFFFF);
    iconFrame.setBackground(iconStroke);
    iconFrame.setElevation(density * 4f);
    // The outline provider, together with setClipToOutline, clips the icon image to the same
    // rounded corners as the frame's background.
    iconFrame.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(android.view.View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconRadius);
      }
    });
    iconFrame.setClipToOutline(true);

    iconView = new ImageView(getContext());
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iconFrame.addView(iconView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    contentColumn.addView(iconFrame);

    appNameView = new TextView(getContext());
    appNameView.setTextColor(COLOR_HEADLINE);
    appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    appNameView.setMaxLines(1);
    appNameView.setEllipsize(TextUtils.TruncateAt.END);
    appNameView.setIncludeFontPadding(false);
    appNameView.setGravity(Gravity.CENTER);
    try {
      appNameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    } catch (Throwable t) {
      appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);
    }
    LinearLayout.LayoutParams appLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    appLp.topMargin = dp(10f, density);
    appNameView.setLayoutParams(appLp);
    contentColumn.addView(appNameView);

    advertiserSubtitleView = new TextView(getContext());
    advertiserSubtitleView.setTextColor(COLOR_BODY);
    advertiserSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    advertiserSubtitleView.setMaxLines(1);
    advertiserSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
    advertiserSubtitleView.setIncludeFontPadding(false);
    advertiserSubtitleView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams advLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    advLp.topMargin = dp(4f, density);
    advertiserSubtitleView.setLayoutParams(advLp);
    // The subtitle starts hidden. bind shows it only when there is no rating or store but there is
    // an advertiser.
    advertiserSubtitleView.setVisibility(android.view.View.GONE);
    contentColumn.addView(advertiserSubtitleView);

    ratingRowView = new LinearLayout(getContext());
    ratingRowView.setOrientation(LinearLayout.HORIZONTAL);
    ratingRowView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    starLp.topMargin = dp(6f, density);
    starLp.gravity = Gravity.CENTER_HORIZONTAL;
    ratingRowView.setLayoutParams(starLp);
    // The rating row starts hidden until applyRating makes it visible.
    ratingRowView.setVisibility(android.view.View.GONE);
    contentColumn.addView(ratingRowView);

    int starSize = dp(12f, density);
    starViews = new ImageView[STAR_COUNT];
    for (int i = 0; i < STAR_COUNT; i++) {
      ImageView star = new ImageView(getContext());
      star.setScaleType(ImageView.ScaleType.FIT_CENTER);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(starSize, starSize);
      // Only stars after the first get a start margin, so the row has no leading gap.
      if (i > 0) lp.setMarginStart(dp(1f, density));
      star.setLayoutParams(lp);
      ratingRowView.addView(star);
      starViews[i] = star;
    }

    ratingTextView = new TextView(getContext());
    ratingTextView.setTextColor(COLOR_BODY);
    ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    ratingTextView.setIncludeFontPadding(false);
    LinearLayout.LayoutParams ratingTextLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ratingTextLp.setMarginStart(dp(6f, density));
    ratingTextView.setLayoutParams(ratingTextLp);
    ratingRowView.addView(ratingTextView);

    bodyView = new TextView(getContext());
    bodyView.setTextColor(COLOR_BODY);
    bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
    bodyView.setMaxLines(2);
    bodyView.setEllipsize(TextUtils.TruncateAt.END);
    bodyView.setIncludeFontPadding(false);
    bodyView.setGravity(Gravity.CENTER);
    bodyView.setLineSpacing(dp(2f, density), 1f);
    LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bodyLp.topMargin = dp(8f, density);
    bodyLp.bottomMargin = dp(14f, density);
    bodyView.setLayoutParams(bodyLp);
    contentColumn.addView(bodyView);

    // CTA: breaks past the padded column edges to be wider. A glow pill sits behind the CTA.
    int ctaHeight = dp(52f, density);
    int ctaOutset = dp(8f, density);
    final int ctaRadius = ctaHeight / 2;
    final FrameLayout ctaFrame = new FrameLayout(getContext());
    ctaFrame.setClipChildren(false);
    ctaFrame.setClipToPadding(false);
    LinearLayout.LayoutParams ctaFrameLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, ctaHeight + ctaOutset * 2);
    ctaFrameLp.leftMargin = -ctaOutset;
    ctaFrameLp.rightMargin = -ctaOutset;
    ctaFrame.setLayoutParams(ctaFrameLp);
    contentColumn.addView(ctaFrame);

    android.view.View ctaGlow = new android.view.View(getContext());
    // The glow's corner radius is half the frame height, so it wraps the button with rounded ends.
    ctaGlow.setBackground(new GlowPillDrawable(COLOR_ACCENT_GOLD, density,
        (ctaHeight + ctaOutset * 2) / 2f));
    ctaFrame.addView(ctaGlow, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // A defStyleAttr of 0 applies no theme button style, so this code supplies the background,
    // padding and text style itself.
    ctaView = new Button(getContext(), null, 0);
    ctaView.setTextColor(0xFF1C1F26);
    ctaView.setAllCaps(false);
    ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    try {
      ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    } catch (Throwable t) { /* keep default */ }
    ctaView.setIncludeFontPadding(false);
    ctaView.setGravity(Gravity.CENTER);
    // Removing the state list animator drops the platform's press elevation animation, so the
    // elevation stays at the fixed value set below.
    ctaView.setStateListAnimator(null);
    // Material ripple over the golden pill.
    RippleDrawable ctaRipple = new RippleDrawable(
        ColorStateList.valueOf(COLOR_CTA_PRIMARY_RIPPLE),
        new GoldPillDrawable(density, ctaHeight / 2f),
        null);
    // The ripple uses COLOR_CTA_PRIMARY_RIPPLE and draws over a gold pill sized to the button's
    // own height.
    ctaView.setBackground(ctaRipple);
    FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, ctaHeight, Gravity.CENTER);
    // Equal margins of ctaOutset center the button in the frame and leave a ring around it where
    // the glow view shows through.
    ctaLp.setMargins(ctaOutset, ctaOutset, ctaOutset, ctaOutset);
    ctaView.setLayoutParams(ctaLp);
    ctaView.setPadding(dp(24f, density), 0, dp(24f, density), 0);
    ctaView.setElevation(density * 6f);
    ctaView.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(android.view.View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaRadius);
      }
    });
    ctaView.setClipToOutline(true);
    // Clicks are forwarded only when a callback is set; otherwise nothing happens.
    ctaView.setOnClickListener(v -> {
      if (callback != null) callback.onCtaClicked();
    });
    ctaFrame.addView(ctaView);

    // Both the button and its glow view are passed to the inherited installCtaAttention.
    installCtaAttention(ctaView, ctaGlow);

    // These registrations come after every view exists, since each setter receives the field built
    // above.
    setMediaView(mediaView);
    setHeadlineView(appNameView);
    setIconView(iconView);
    setCallToActionView(ctaView);
    setBodyView(bodyView);

    // Applies any reward set through setReward before the views existed.
    applyRewardTexts();
  }

  @Override
  public void bind(NativeAd nativeAd) {
    String headline = nativeAd.getHeadline();
    appNameView.setText(headline == null ? "" : headline);

    Double stars = nativeAd.getStarRating();
    String store = nativeAd.getStore();
    String advertiser = nativeAd.getAdvertiser();

    // A rating or store wins over the advertiser. For example, with no stars, an empty store and
    // advertiser "Foo", the rating row is hidden and the subtitle reads "by Foo".
    boolean hasStars = stars != null && stars > 0;
    boolean hasStore = !TextUtils.isEmpty(store);

    if (hasStars || hasStore) {
      applyRating(stars, store);
      advertiserSubtitleView.setVisibility(android.view.View.GONE);
      // Clearing the subtitle text stops text from an earlier ad lingering when this view is
      // rebound.
      advertiserSubtitleView.setText("");
    } else if (!TextUtils.isEmpty(advertiser)) {
      ratingRowView.setVisibility(android.view.View.GONE);
      advertiserSubtitleView.setText("by " + advertiser);
      advertiserSubtitleView.setVisibility(android.view.View.VISIBLE);
    } else {
      ratingRowView.setVisibility(android.view.View.GONE);
      advertiserSubtitleView.setVisibility(android.view.View.GONE);
    }

    String body = nativeAd.getBody();
    bodyView.setText(body != null ? body : "");
    // A null or empty body hides the view, so its margins collapse out of the column.
    bodyView.setVisibility(TextUtils.isEmpty(body)
        ? android.view.View.GONE : android.view.View.VISIBLE);

    if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
      iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
      iconView.setVisibility(android.view.View.VISIBLE);
    } else {
      iconView.setImageDrawable(null);
      // INVISIBLE rather than GONE keeps the 56 dp icon frame and its rounded background in place,
      // so the layout below does not shift.
      iconView.setVisibility(android.view.View.INVISIBLE);
    }

    // Reward texts are reapplied on each bind. setNativeAd is called only after all asset views
    // hold this ad's content.
    applyRewardTexts();
    setNativeAd(nativeAd);
  }

  private void applyRewardTexts() {
    // Returns early when called before onCreateContent has built the pill and the button.
    if (rewardPillView == null || ctaView == null) return;
    if (rewardAmount > 0) {
      // For example, 50 and "Gems" give the pill "Watch to earn 50 Gems" and the button "▶  Watch
      // Ad · Get 50 Gems".
      String amountPart = " " + rewardAmount + " " + rewardCurrency;
      rewardPillView.setText("Watch to earn" + amountPart);
      ctaView.setText("▶  Watch Ad · Get" + amountPart);
    } else {
      rewardPillView.setText("Watch ad for reward");
      ctaView.setText("▶  Watch Ad");
    }
  }

  private void applyRating(Double stars, String store) {
    // The checks repeat those in bind so the method also hides the row correctly when called on
    // its own.
    boolean hasStars = stars != null && stars > 0;
    boolean hasStore = !TextUtils.isEmpty(store);
    if (!hasStars && !hasStore) {
      ratingRowView.setVisibility(android.view.View.GONE);
      return;
    }
    ratingRowView.setVisibility(android.view.View.VISIBLE);

    if (hasStars) {
      // The rounded rating is clamped to 0 through STAR_COUNT. Since Math.round rounds half up,
      // 4.5 fills 5 stars, 4.4 fills 4, and 0.3 fills none.
      int filled = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(stars)));
      // Each drawable is loaded once per call and the same instance is set on several star views.
      Drawable filledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
      Drawable emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);
      for (int i = 0; i < STAR_COUNT; i++) {
        starViews[i].setVisibility(android.view.View.VISIBLE);
        starViews[i].setImageDrawable(i < filled ? filledDrawable : emptyDrawable);
      }
    } else {
      // With only a store, every star is hidden and the row shows just the store text.
      for (int i = 0; i < STAR_COUNT; i++) {
        starViews[i].setVisibility(android.view.View.GONE);
      }
    }

    // The rating text uses the headline color and the store uses the body color. The " · "
    // separator is added only when both are present, as in "4.5 · store".
    SpannableStringBuilder span = new SpannableStringBuilder();
    if (hasStars) {
      int start = span.length();
      span.append(formatRating(stars));
      span.setSpan(new ForegroundColorSpan(COLOR_HEADLINE), start, span.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (hasStore) {
      if (span.length() > 0) span.append(" · ");
      int start = span.length();
      span.append(store);
      span.setSpan(new ForegroundColorSpan(COLOR_BODY), start, span.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    ratingTextView.setText(span);
  }

  /**
   * Near-whole ratings print as integers, and others print with one decimal. 4.96 is within 0.05
   * of 5, so it prints "5"; 4.04 prints "4"; 4.3 prints "4.3". Locale.US keeps the decimal point
   * as a period.
   */
  private static String formatRating(double rating) {
    double rounded = Math.round(rating);
    if (Math.abs(rating - rounded) < 0.05) return String.valueOf((int) rounded);
    return String.format(Locale.US, "%.1f", rating);
  }

  /** Fade from transparent (hero) to the content column background. */
  static final class HeroBottomSolidGradient extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The shader is rebuilt on every draw from the current bounds, running vertically from
     * transparent at the top to the column color at the bottom.
     */
    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      // Empty bounds skip drawing, since a zero-length gradient has nothing to fill.
      if (b.width() <= 0 || b.height() <= 0) return;
      paint.setShader(new LinearGradient(
          b.left, b.top, b.left, b.bottom,
          0x00000000, 0xFF14151F, Shader.TileMode.CLAMP));
      canvas.drawRect(b, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because the top of the gradient is fully transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** Golden pill capsule; gradient + outline + inner top highlight. */
  static final class GoldPillDrawable extends Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shapePath = new Path();
    private final Path highlightPath = new Path();
    /**
     * Density scales the stroke widths and the highlight inset, and cornerRadius sets the
     * capsule's rounding; both are fixed at construction.
     */
    private final float density;
    private final float cornerRadius;

    GoldPillDrawable(float density, float cornerRadius) {
      this.density = density;
      this.cornerRadius = cornerRadius;
      strokePaint.setColor(COLOR_ACCENT_GOLD_DARK);
      strokePaint.setStyle(Paint.Style.STROKE);
      // Stroke widths never fall below 1 px, even on low-density screens.
      strokePaint.setStrokeWidth(Math.max(1f, 1 * density));
      highlightPaint.setColor(0x80FFFFFF);
      highlightPaint.setStyle(Paint.Style.STROKE);
      highlightPaint.setStrokeWidth(Math.max(1f, 1 * density));
      highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      if (b.width() <= 0 || b.height() <= 0) return;

      // A three-stop vertical gradient with COLOR_ACCENT_GOLD at 55% of the height, sized to the
      // current bounds on each draw.
      fillPaint.setShader(new LinearGradient(
          b.left, b.top, b.left, b.bottom,
          new int[]{0xFFEEB856, COLOR_ACCENT_GOLD, 0xFFC68F30},
          new float[]{0f, 0.55f, 1f},
          Shader.TileMode.CLAMP));
      shapePath.reset();
      shapePath.addRoundRect(b.left, b.top, b.right, b.bottom,
          cornerRadius, cornerRadius, Path.Direction.CW);
      canvas.drawPath(shapePath, fillPaint);
      // The outline is drawn after the fill so the darker stroke sits on top of the gradient edge.
      canvas.drawPath(shapePath, strokePaint);

      // Inner top highlight.
      highlightPath.reset();
      float hInset = 3 * density;
      highlightPath.moveTo(b.left + cornerRadius + hInset, b.top + hInset);
      highlightPath.lineTo(b.right - cornerRadius - hInset, b.top + hInset);
      canvas.drawPath(highlightPath, highlightPaint);
    }

    /**
     * The alpha and the color filter are applied to the fill paint.
     */
    @Override public void setAlpha(int alpha) { fillPaint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { fillPaint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
