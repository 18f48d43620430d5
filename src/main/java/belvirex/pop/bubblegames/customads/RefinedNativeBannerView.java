/*
 * Builds a compact native-ad banner entirely in code: a wrapped NativeAdView holds a horizontal
 * row with an icon plate, a headline and meta text column, an optional media thumbnail and a
 * pill-shaped call-to-action button, plus a small AdChoices badge in the top-start corner. The
 * constructors create the NativeAdView, attach it directly to this frame and then run init. init
 * builds the views and registers them as the ad's headline, call-to-action, icon, media and
 * AdChoices assets, while the addView overrides route other children into the NativeAdView. bind
 * copies a NativeAd's text, rating, store, price and icon into those views, toggles the second
 * line and media slot, and hands the ad to the NativeAdView last. The nested drawable paints the
 * frame background as a vertical gradient, an optional tiled noise texture and a top hairline.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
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
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Locale;

public class RefinedNativeBannerView extends FrameLayout {

  /**
   * Colors are packed ARGB ints, so the high byte is alpha; those with a low alpha byte, such as
   * the icon stroke, hairline and ripple, blend over whatever lies beneath.
   */
  private static final int COLOR_BG_TOP = 0xff171826;
  private static final int COLOR_BG_BOTTOM = 0xff111220;

  private static final int COLOR_ICON_PLATE = 0xff1e1f2b;
  private static final int COLOR_ICON_STROKE = 0x1affffff;

  private static final int COLOR_HEADLINE = 0xfff2efe8;
  private static final int COLOR_BODY = 0xff8c91a2;
  private static final int COLOR_CTA_FILL = 0xfff1ece0;
  private static final int COLOR_CTA_TEXT = 0xff14151f;

  private static final int COLOR_AD_LABEL = 0xff6e7382;
  private static final int COLOR_HAIRLINE_TOP = 0x33ffffff;

  private static final int COLOR_CTA_RIPPLE = 0x33000000;

  /**
   * Container that receives the ad; assigned right after super() so the addView overrides can
   * forward children to it, and registered asset views must sit inside it.
   */
  private final NativeAdView nativeAdView;

  private TextView headlineView;
  private ImageView iconView;
  private LinearLayout lineTwoView;
  private LinearLayout starRowView;
  /**
   * STAR_COUNT is a compile-time constant, so this array can be sized with it even though the
   * constant is declared further down.
   */
  private final ImageView[] starViews = new ImageView[STAR_COUNT];
  private TextView metaTextView;
  private FrameLayout mediaSlotView;
  private MediaView mediaView;
  private Button ctaView;
  private AdChoicesView adChoicesView;

  private static final int STAR_COUNT = 5;

  public RefinedNativeBannerView(Context context) {
    super(context);
    nativeAdView = new NativeAdView(context);
    attachInternalNativeAdView();
    init();
  }

  public RefinedNativeBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    nativeAdView = new NativeAdView(context);
    attachInternalNativeAdView();
    init();
  }

  /**
   * Must run before init, because init's addView calls forward into nativeAdView and expect it to
   * be laid out inside this frame.
   */
  private void attachInternalNativeAdView() {
    nativeAdView.setClipChildren(false);
    nativeAdView.setClipToPadding(false);
    // Calls super.addView directly so the NativeAdView is attached to this frame itself instead of
    // being forwarded into itself; MATCH_PARENT fills the area inside the frame's padding.
    super.addView(
        nativeAdView,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * All five addView overloads share one rule: children other than the NativeAdView go into the
   * NativeAdView, so asset views added by callers or by init end up inside the ad container.
   */
  @Override
  public void addView(View child) {
    if (shouldDelegateAddView(child)) {
      nativeAdView.addView(child);
    } else {
      super.addView(child);
    }
  }

  @Override
  public void addView(View child, int index) {
    if (shouldDelegateAddView(child)) {
      nativeAdView.addView(child, index);
    } else {
      super.addView(child, index);
    }
  }

  @Override
  public void addView(View child, int width, int height) {
    if (shouldDelegateAddView(child)) {
      nativeAdView.addView(child, width, height);
    } else {
      super.addView(child, width, height);
    }
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {
    if (shouldDelegateAddView(child)) {
      nativeAdView.addView(child, params);
    } else {
      super.addView(child, params);
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    if (shouldDelegateAddView(child)) {
      nativeAdView.addView(child, index, params);
    } else {
      super.addView(child, index, params);
    }
  }

  // Every child except the wrapped NativeAdView itself is placed inside the NativeAdView.
  private boolean shouldDelegateAddView(View child) {
    return child != null && child != nativeAdView;
  }

  /**
   * These setters only forward asset registration to the NativeAdView; init calls the headline,
   * call-to-action, icon, media and AdChoices ones for its own views.
   */
  public void setHeadlineView(View view) {
    nativeAdView.setHeadlineView(view);
  }

  public void setBodyView(View view) {
    nativeAdView.setBodyView(view);
  }

  public void setCallToActionView(View view) {
    nativeAdView.setCallToActionView(view);
  }

  public void setIconView(View view) {
    nativeAdView.setIconView(view);
  }

  public void setStoreView(View view) {
    nativeAdView.setStoreView(view);
  }

  public void setPriceView(View view) {
    nativeAdView.setPriceView(view);
  }

  public void setStarRatingView(View view) {
    nativeAdView.setStarRatingView(view);
  }

  public void setAdvertiserView(View view) {
    nativeAdView.setAdvertiserView(view);
  }

  public void setMediaView(MediaView view) {
    nativeAdView.setMediaView(view);
  }

  public void setAdChoicesView(AdChoicesView view) {
    nativeAdView.setAdChoicesView(view);
  }

  /**
   * Attaches the ad without updating any text or images; bind fills the views first and then calls
   * this.
   */
  public void setNativeAd(NativeAd nativeAd) {
    nativeAdView.setNativeAd(nativeAd);
  }

  private void init() {
    // Screen density converts every dp size below into pixels through dp().
    float d = getResources().getDisplayMetrics().density;

    setBackground(new RefinedBannerBackgroundDrawable(getContext(), d));
    setClipToPadding(false);
    setClipChildren(false);

    int outerH = dp(10f, d);
    int outerV = dp(5f, d);
    // Horizontal and vertical padding of 10dp and 5dp are applied to this frame, so the
    // NativeAdView and everything in it are inset by that amount.
    setPadding(outerH, outerV, outerH, outerV);

    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    rowLp.gravity = Gravity.CENTER_VERTICAL;
    row.setLayoutParams(rowLp);
    // Forwarded into the NativeAdView by the addView override, which puts the row and everything
    // in it inside the ad container.
    addView(row);

    FrameLayout iconSlot = new FrameLayout(getContext());
    int iconSlotSize = dp(40f, d);
    int iconSlotRadius = dp(10f, d);
    LinearLayout.LayoutParams iconSlotLp =
        new LinearLayout.LayoutParams(iconSlotSize, iconSlotSize);
    iconSlotLp.setMarginEnd(dp(10f, d));
    iconSlot.setLayoutParams(iconSlotLp);

    GradientDrawable iconPlate = new GradientDrawable();
    iconPlate.setColor(COLOR_ICON_PLATE);
    iconPlate.setCornerRadius(iconSlotRadius);
    // The same rounding as dp(1): at density 2.75 this gives (int)(2.75 + 0.5) = 3 pixels, and it
    // never drops below 1.
    int sw = Math.max(1, (int) (1f * d + 0.5f));
    iconPlate.setStroke(sw, COLOR_ICON_STROKE);
    iconSlot.setBackground(iconPlate);
    iconSlot.setElevation(3f * d);
    // The outline uses the same corner radius as the background plate, so setClipToOutline below
    // crops the icon to those rounded corners and the elevation shadow follows them.
    iconSlot.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconSlotRadius);
          }
        });
    iconSlot.setClipToOutline(true);

    iconView = new ImageView(getContext());
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int iconPad = dp(2f, d);
    FrameLayout.LayoutParams iconLp =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The 2dp inset keeps the icon from touching the plate's stroke.
    iconLp.setMargins(iconPad, iconPad, iconPad, iconPad);
    iconSlot.addView(iconView, iconLp);
    row.addView(iconSlot);

    LinearLayout textCol = new LinearLayout(getContext());
    textCol.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams textColLp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    textCol.setLayoutParams(textColLp);
    row.addView(textCol);

    headlineView = new TextView(getContext());
    headlineView.setTextColor(COLOR_HEADLINE);
    headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    headlineView.setMaxLines(1);
    headlineView.setEllipsize(TextUtils.TruncateAt.END);
    headlineView.setIncludeFontPadding(false);
    // If the named family cannot be created, the fallback keeps the current typeface with normal
    // style.
    try {
      headlineView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    } catch (Throwable ignored) {
      headlineView.setTypeface(headlineView.getTypeface(), Typeface.NORMAL);
    }
    textCol.addView(headlineView);

    lineTwoView = new LinearLayout(getContext());
    lineTwoView.setOrientation(LinearLayout.HORIZONTAL);
    lineTwoView.setGravity(Gravity.CENTER_VERTICAL);
    lineTwoView.setBaselineAligned(false);
    LinearLayout.LayoutParams lineTwoLp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lineTwoLp.topMargin = dp(2f, d);
    lineTwoView.setLayoutParams(lineTwoLp);
    // Hidden until bind finds a rating, store, price, body or advertiser to show.
    lineTwoView.setVisibility(View.GONE);
    textCol.addView(lineTwoView);

    starRowView = new LinearLayout(getContext());
    starRowView.setOrientation(LinearLayout.HORIZONTAL);
    starRowView.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams starRowLp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    starRowLp.setMarginEnd(dp(4f, d));
    starRowView.setLayoutParams(starRowLp);
    lineTwoView.addView(starRowView);

    int starSize = dp(10f, d);
    int starGap = dp(1f, d);
    // Builds STAR_COUNT fixed 10dp star images; only stars after the first get a start margin, so
    // the 1dp gaps fall between stars and none comes before the row.
    for (int i = 0; i < STAR_COUNT; i++) {
      ImageView star = new ImageView(getContext());
      star.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The stars are left out of accessibility, since the rating also appears as a number in the
      // meta text.
      star.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      star.setAdjustViewBounds(false);
      LinearLayout.LayoutParams starLp =
          new LinearLayout.LayoutParams(starSize, starSize);
      if (i > 0) {
        starLp.setMarginStart(starGap);
      }
      star.setLayoutParams(starLp);
      starRowView.addView(star);
      starViews[i] = star;
    }

    metaTextView = new TextView(getContext());
    metaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    metaTextView.setMaxLines(1);
    metaTextView.setEllipsize(TextUtils.TruncateAt.END);
    metaTextView.setIncludeFontPadding(false);
    metaTextView.setTextColor(COLOR_BODY);
    // Weight 1 lets the meta text take the width that remains after the star row and ellipsize at
    // the end.
    LinearLayout.LayoutParams metaLp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    metaTextView.setLayoutParams(metaLp);
    lineTwoView.addView(metaTextView);

    mediaSlotView = new FrameLayout(getContext());

    // The thumbnail is a fixed 60dp by 40dp rounded slot; it stays GONE until applyMainImageSlot
    // finds a main image.
    int imgW = dp(60f, d);
    int imgH = dp(40f, d);
    int imgR = dp(6f, d);
    LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(imgW, imgH);
    mediaLp.setMarginStart(dp(8f, d));
    mediaSlotView.setLayoutParams(mediaLp);

    GradientDrawable mediaPlate = new GradientDrawable();
    mediaPlate.setColor(COLOR_ICON_PLATE);
    mediaPlate.setCornerRadius(imgR);
    mediaPlate.setStroke(Math.max(1, (int) (1f * d + 0.5f)), COLOR_ICON_STROKE);
    mediaSlotView.setBackground(mediaPlate);
    mediaSlotView.setElevation(2f * d);
    mediaSlotView.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), imgR);
          }
        });
    mediaSlotView.setClipToOutline(true);
    mediaSlotView.setVisibility(View.GONE);

    mediaView = new MediaView(getContext());
    // CENTER_CROP fills the whole slot, cropping any overflow, and the outline clip then rounds
    // the corners.
    mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams mvLp =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mediaSlotView.addView(mediaView, mvLp);

    row.addView(mediaSlotView);

    // Passing 0 as the default style attribute means no theme button style is applied, so the
    // background, padding and sizes set below are the only styling.
    ctaView = new Button(getContext(), null, 0);
    ctaView.setTextColor(COLOR_CTA_TEXT);
    ctaView.setAllCaps(false);
    ctaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    try {
      ctaView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    } catch (Throwable ignored) {
      ctaView.setTypeface(ctaView.getTypeface(), Typeface.NORMAL);
    }
    ctaView.setIncludeFontPadding(false);
    ctaView.setGravity(Gravity.CENTER);
    // Clearing the state list animator turns off the elevation change on press, leaving the ripple
    // as the only press feedback.
    ctaView.setStateListAnimator(null);
    int ctaH = dp(34f, d);
    GradientDrawable ctaBg = new GradientDrawable();
    ctaBg.setColor(COLOR_CTA_FILL);
    // A corner radius of half the height makes a pill; for example ctaH 102px at density 3 gives
    // radius 51.
    ctaBg.setCornerRadius(ctaH / 2f);
    // The ripple draws over the filled pill, and with a null mask its extent comes from the
    // content drawable.
    RippleDrawable ripple =
        new RippleDrawable(
            ColorStateList.valueOf(COLOR_CTA_RIPPLE),
            ctaBg,
            null);
    ctaView.setBackground(ripple);
    LinearLayout.LayoutParams ctaLp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctaH);
    ctaLp.setMarginStart(dp(10f, d));
    ctaView.setLayoutParams(ctaLp);
    int ctaHPad = dp(16f, d);
    ctaView.setPadding(ctaHPad, 0, ctaHPad, 0);
    // Both the TextView minimum and the View minimum width are set, so the button is never
    // narrower than 80dp.
    ctaView.setMinWidth(dp(80f, d));
    ctaView.setMinimumWidth(dp(80f, d));
    ctaView.setElevation(2f * d);
    int ctaRadius = ctaH / 2;
    ctaView.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ctaRadius);
          }
        });
    ctaView.setClipToOutline(true);
    row.addView(ctaView);

    adChoicesView = new AdChoicesView(getContext());
    FrameLayout.LayoutParams adChoiceLp =
        new FrameLayout.LayoutParams(dp(12f, d), dp(12f, d), Gravity.TOP | Gravity.START);
    adChoiceLp.topMargin = dp(3f, d);
    adChoiceLp.leftMargin = dp(3f, d);
    adChoicesView.setLayoutParams(adChoiceLp);
    // Elevation 5dp is higher than the icon (3dp) and the button and media slot (2dp), so the
    // badge draws above them.
    adChoicesView.setElevation(5f * d);
    // Also forwarded into the NativeAdView, where it sits beside the row rather than inside it.
    addView(adChoicesView);

    // Registering these views lets the NativeAdView link them to the ad when setNativeAd is called
    // later in bind.
    setHeadlineView(headlineView);
    setCallToActionView(ctaView);
    setIconView(iconView);
    setMediaView(mediaView);
    setAdChoicesView(adChoicesView);
  }

  /**
   * Each call overwrites every view it touches, so the view can be bound again with another ad.
   */
  public void bind(@NonNull NativeAd nativeAd) {
    String headline = nativeAd.getHeadline();
    if (headline == null) {
      headline = "";
    }
    // A null headline becomes empty, so the line then shows only the prefix.
    headlineView.setText(buildAdPrefixedHeadline(headline));

    Double rating = nativeAd.getStarRating();
    String store = nativeAd.getStore();
    String price = nativeAd.getPrice();

    // A rating counts only when present and above zero; otherwise NaN is passed on, and both
    // applyStarRow and buildStoreMetaSuffixText treat that as no rating.
    boolean hasRating = rating != null && rating > 0d;
    boolean hasStore = !TextUtils.isEmpty(store);
    boolean hasPrice = !TextUtils.isEmpty(price);

    // Store details take priority. The body text, or the advertiser name when the body is empty,
    // is shown only when there is no positive rating, store or price.
    if (hasRating || hasStore || hasPrice) {
      applyStarRow(hasRating ? rating : Double.NaN);
      metaTextView.setTextColor(COLOR_BODY);
      double appliedRating = hasRating ? rating : Double.NaN;
      metaTextView.setText(buildStoreMetaSuffixText(appliedRating, store, price));
      lineTwoView.setVisibility(View.VISIBLE);
    } else {
      starRowView.setVisibility(View.GONE);
      String body = nativeAd.getBody();
      if (TextUtils.isEmpty(body)) {
        body = nativeAd.getAdvertiser();
      }
      if (!TextUtils.isEmpty(body)) {
        metaTextView.setTextColor(COLOR_BODY);
        metaTextView.setText(body);
        lineTwoView.setVisibility(View.VISIBLE);
      } else {
        metaTextView.setText("");
        lineTwoView.setVisibility(View.GONE);
      }
    }

    String cta = nativeAd.getCallToAction();
    // An empty or null call to action falls back to the fixed label "Install".
    ctaView.setText(TextUtils.isEmpty(cta) ? "Install" : cta);

    if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
      iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
      iconView.setVisibility(View.VISIBLE);
    } else {
      iconView.setImageDrawable(null);
      // INVISIBLE rather than GONE keeps the fixed-size icon plate in place, so the layout does
      // not shift when an ad has no icon.
      iconView.setVisibility(View.INVISIBLE);
    }

    applyMainImageSlot(nativeAd);

    // Runs last, after every asset view has been filled for this ad.
    setNativeAd(nativeAd);
  }

  /**
   * Only toggles the slot's visibility; the image itself reaches the MediaView through
   * setNativeAd. Any Throwable while reading the media content is treated as no image.
   */
  private void applyMainImageSlot(@NonNull NativeAd nativeAd) {
    boolean hasImage = false;
    try {
      MediaContent mc = nativeAd.getMediaContent();
      if (mc != null && mc.getMainImage() != null) {
        hasImage = true;
      }
    } catch (Throwable ignored) {
      hasImage = false;
    }
    mediaSlotView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
  }

  /**
   * "Ad · " is five characters long, so the label color covers indices 0 to 5 and the headline
   * color starts at index 5.
   */
  private static CharSequence buildAdPrefixedHeadline(@NonNull CharSequence headline) {
    SpannableStringBuilder out = new SpannableStringBuilder();
    out.append("Ad \u00B7 ");
    out.setSpan(
        new ForegroundColorSpan(COLOR_AD_LABEL), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    int start = out.length();
    out.append(headline);
    out.setSpan(
        new ForegroundColorSpan(COLOR_HEADLINE),
        start,
        out.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return out;
  }

  /**
   * Joins rating, store and price in that order, putting " · " only between parts that are
   * present. For rating 4.3, store "S" and no price the result is "  4.3 · S", and for only price
   * "P" it is just "P".
   */
  private static CharSequence buildStoreMetaSuffixText(
      double rating,
      @Nullable String store,
      @Nullable String price) {
    SpannableStringBuilder out = new SpannableStringBuilder();
    boolean hasRating = !Double.isNaN(rating) && rating > 0d;
    boolean hasStore = !TextUtils.isEmpty(store);
    boolean hasPrice = !TextUtils.isEmpty(price);

    if (hasRating) {
      // The two leading spaces separate the number from the star row drawn just before the meta
      // text.
      out.append("  ");
      int rs = out.length();
      out.append(formatRating(rating));
      out.setSpan(
          new ForegroundColorSpan(COLOR_HEADLINE), rs, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    if (hasStore) {
      appendSeparatorIfNeeded(out, hasRating);
      int ss = out.length();
      out.append(store);
      out.setSpan(
          new ForegroundColorSpan(COLOR_BODY), ss, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    if (hasPrice) {
      // Price needs a separator when either earlier part was written, because the store may be
      // missing while the rating is present.
      boolean sepForPrice = hasRating || hasStore;
      appendSeparatorIfNeeded(out, sepForPrice);
      int st = out.length();
      out.append(price);
      out.setSpan(
          new ForegroundColorSpan(COLOR_BODY), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return out;
  }

  /**
   * Appends " · " in the body color only when a segment has already been written, so the text
   * never starts with a separator.
   */
  private static void appendSeparatorIfNeeded(
      SpannableStringBuilder out, boolean segmentBeforeNeedsSeparator) {
    if (!segmentBeforeNeedsSeparator) {
      return;
    }
    int s = out.length();
    out.append(" \u00B7 ");
    out.setSpan(
        new ForegroundColorSpan(COLOR_BODY), s, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private void applyStarRow(double rating) {
    // Non-positive or NaN ratings hide the whole star row.
    if (Double.isNaN(rating) || rating <= 0d) {
      starRowView.setVisibility(View.GONE);
      return;
    }
    starRowView.setVisibility(View.VISIBLE);
    // The rating is rounded and clamped to 0..STAR_COUNT: 4.6 gives 5 filled stars, 4.4 gives 4,
    // and 0.3 keeps the row visible with all stars empty.
    int filled = (int) Math.max(0, Math.min(STAR_COUNT, Math.round(rating)));

    // Both drawables are loaded once per call and reused for every star.
    Drawable fd = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_filled);
    Drawable ed = ContextCompat.getDrawable(getContext(), R.drawable.refined_banner_star_empty);

    for (int i = 0; i < STAR_COUNT; i++) {
      starViews[i].setImageDrawable(i < filled ? fd : ed);
    }
  }

  private static String formatRating(double r) {
    // Values within 0.05 of a whole number print as an integer, so 4.97 gives "5" while 4.3 gives
    // "4.3"; Locale.US keeps the decimal point regardless of device locale.
    if (Math.abs(r - Math.round(r)) < 0.05d) {
      return String.valueOf((int) Math.round(r));
    }
    return String.format(Locale.US, "%.1f", r);
  }

  /**
   * Rounds half up and never returns less than 1 pixel: 10dp at density 2.75 is (int)(27.5 + 0.5)
   * = 28, and 0.2dp at density 1 would round to 0 and becomes 1.
   */
  private static int dp(float value, float density) {
    return Math.max(1, (int) (value * density + 0.5f));
  }

  /**
   * Draws the banner background as three layers in order: gradient, optional noise, hairline.
   */
  static final class RefinedBannerBackgroundDrawable extends Drawable {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hairlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    @Nullable
    private final Bitmap noiseBitmap;

    RefinedBannerBackgroundDrawable(@NonNull Context context, float density) {
      this.density = density;
      hairlinePaint.setColor(COLOR_HAIRLINE_TOP);
      hairlinePaint.setStyle(Paint.Style.FILL);

      Bitmap bmp = null;
      try {
        Resources res = context.getResources();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled false decodes the tile at its stored pixel size with no density scaling, so the
        // texture repeats at that size on every screen.
        o.inScaled = false;
        bmp = BitmapFactory.decodeResource(res, R.drawable.refined_banner_noise_tile, o);
      } catch (Throwable ignored) {
        bmp = null;
      }
      noiseBitmap = bmp;
      // With no bitmap, noisePaint keeps no shader and draw skips the noise layer.
      if (noiseBitmap != null) {
        Shader shader =
            new BitmapShader(noiseBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        noisePaint.setShader(shader);
        // Alpha 70 out of 255 keeps the noise texture faint over the gradient.
        noisePaint.setAlpha(70);
      }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
      Rect b = getBounds();
      // Empty bounds draw nothing, which also avoids building a gradient of zero height.
      if (b.width() <= 0 || b.height() <= 0) {
        return;
      }
      // The gradient is rebuilt on each draw from the current bounds, so it always runs from the
      // top edge to the bottom edge after any size change.
      Shader sh =
          new LinearGradient(
              b.left,
              b.top,
              b.left,
              b.bottom,
              COLOR_BG_TOP,
              COLOR_BG_BOTTOM,
              Shader.TileMode.CLAMP);
      bgPaint.setShader(sh);
      canvas.drawRect(b, bgPaint);
      if (noiseBitmap != null) {
        canvas.drawRect(b, noisePaint);
      }
      // The hairline is at least 1 pixel tall: density 2 gives 1.6px, density 1 gives 1px.
      float hl = Math.max(1f, 0.8f * density);
      canvas.drawRect(b.left, b.top, b.right, b.top + hl, hairlinePaint);
    }

    @Override
    public void setAlpha(int alpha) {
      // Alpha and color filter only change the gradient paint; the noise and hairline paints keep
      // their own settings.
      bgPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
      bgPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      // Reported as opaque to match the fully opaque gradient colors.
      return PixelFormat.OPAQUE;
    }
  }
}
