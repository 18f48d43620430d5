/*
 * Builds a full-screen native ad layout centered on a reward: a rounded media card, a gold prompt
 * with the reward figure, a one-line source subtitle, and a large play button held at the bottom.
 * onCreateContent creates every view, then registers the media view and play button through
 * setMediaView and setCallToActionView. bind fills the subtitle from the ad and then passes the ad
 * on through setNativeAd. The reward amount and label live in two fields that setReward may change
 * at any time; applyRewardTexts copies them into the views whenever those exist, so a reward set
 * before or after the layout is built still shows.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

public class RefinedRewardFocusedView extends RefinedFullscreenAdView {

    private static final int COLOR_DEEP_BG = 0xFF0B0C14;

    private FrameLayout mediaCardView;
    private MediaView mediaView;
    private TextView preLineView;
    private TextView rewardNumberView;
    private ImageView playButtonView;
    private TextView appSubtitleView;

    /**
     * Zero means no reward is known, and the number line then shows the word "Reward" instead of a
     * count; setReward never stores a negative value here.
     */
    private int rewardAmount = 0;
    private String rewardCurrency = "Coins";

    public RefinedRewardFocusedView(Context context) {
        super(context);
    }

    public RefinedRewardFocusedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative amounts are clamped to 0, and a null or empty label falls back to "Coins". The
     * method returns this so calls can be chained. If it runs before onCreateContent,
     * applyRewardTexts returns early and the stored values are shown once the layout is built.
     */
    public RefinedRewardFocusedView setReward(int amount, String currencyLabel) {
        this.rewardAmount = Math.max(0, amount);
        this.rewardCurrency = TextUtils.isEmpty(currencyLabel) ? "Coins" : currencyLabel;
        applyRewardTexts();
        return this;
    }

    @Override
    protected void onCreateContent() {
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setBackgroundColor(COLOR_DEEP_BG);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        column.setPadding(dp(24f, dp), dp(56f, dp), dp(24f, dp), dp(32f, dp));
        addView(column);

        mediaCardView = new FrameLayout(getContext());
        final int radius = dp(16f, dp);
        final int cardWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.60f);

        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFF1E1F2B);
        card.setCornerRadius(radius);
        // The stroke width is the density rounded to the nearest whole pixel, but never below 1.
        // For example, density 2.625 gives (int) 3.125 = 3, and density 0.75 gives (int) 1.25 = 1.
        card.setStroke(Math.max(1, (int) (1f * dp + 0.5f)), COLOR_HAIRLINE);
        mediaCardView.setBackground(card);
        mediaCardView.setElevation(4f * dp);
        // The background drawable only paints rounded corners and does not clip children. This
        // outline, together with setClipToOutline below, cuts the MediaView to the same radius and
        // gives the elevation shadow a rounded shape.
        mediaCardView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        mediaCardView.setClipToOutline(true);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.75f));
        cardLp.gravity = Gravity.CENTER_HORIZONTAL;
        mediaCardView.setLayoutParams(cardLp);
        column.addView(mediaCardView);

        mediaView = new MediaView(getContext());
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The media is hidden from accessibility services, so screen readers move on to the text
        // lines and the play button.
        mediaView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mediaCardView.addView(mediaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        preLineView = new TextView(getContext());
        preLineView.setTextColor(COLOR_ACCENT_GOLD);
        preLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        preLineView.setGravity(Gravity.CENTER);
        preLineView.setIncludeFontPadding(false);
        preLineView.setText("Watch ad to earn");
        LinearLayout.LayoutParams preLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        preLp.topMargin = dp(32f, dp);
        preLineView.setLayoutParams(preLp);
        column.addView(preLineView);

        rewardNumberView = new TextView(getContext());
        rewardNumberView.setTextColor(COLOR_ACCENT_GOLD);
        rewardNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
        rewardNumberView.setGravity(Gravity.CENTER);
        rewardNumberView.setMaxLines(1);
        rewardNumberView.setIncludeFontPadding(false);
        // If creating the named family throws, bold is applied to the view's current typeface so
        // the number stays bold either way.
        try {
            rewardNumberView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        } catch (Throwable ignored) {
            rewardNumberView.setTypeface(rewardNumberView.getTypeface(), Typeface.BOLD);
        }
        // The shadow has zero offset and a radius of 20 dp, so it glows evenly around the gold
        // digits in a translucent version of the text color.
        rewardNumberView.setShadowLayer(20f * dp, 0f, 0f, 0x66D9A441);
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numberLp.topMargin = dp(4f, dp);
        rewardNumberView.setLayoutParams(numberLp);
        column.addView(rewardNumberView);

        appSubtitleView = new TextView(getContext());
        appSubtitleView.setTextColor(COLOR_BODY);
        appSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        appSubtitleView.setGravity(Gravity.CENTER);
        appSubtitleView.setIncludeFontPadding(false);
        appSubtitleView.setMaxLines(1);
        appSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(6f, dp);
        appSubtitleView.setLayoutParams(subLp);
        column.addView(appSubtitleView);

        View pusher = new View(getContext());
        // A zero height with weight 1 makes this spacer take all vertical space left in the
        // column, which pushes the play button down to the bottom padding.
        pusher.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(pusher);

        int playSize = dp(100f, dp);
        int glowRing = dp(12f, dp);
        // The wrapper is playSize + 2 * glowRing on each side, so the glow behind the centered
        // button extends glowRing past it all round. Turning child clipping off lets children draw
        // beyond the wrapper's bounds without being cut.
        FrameLayout playWrap = new FrameLayout(getContext());
        playWrap.setClipChildren(false);
        playWrap.setClipToPadding(false);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                playSize + glowRing * 2, playSize + glowRing * 2);
        wrapLp.gravity = Gravity.CENTER_HORIZONTAL;
        playWrap.setLayoutParams(wrapLp);
        column.addView(playWrap);

        View glow = new View(getContext());
        glow.setBackground(new CircleGlowDrawable(COLOR_ACCENT_GOLD, dp));
        playWrap.addView(glow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        playButtonView = new ImageView(getContext());
        playButtonView.setImageDrawable(new PlayCircleDrawable(dp));
        playButtonView.setContentDescription("Watch ad");
        FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(playSize, playSize);
        playLp.gravity = Gravity.CENTER;
        playButtonView.setLayoutParams(playLp);
        playButtonView.setElevation(8f * dp);
        // Taps are forwarded only while a callback is set; a tap before that does nothing.
        playButtonView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCtaClicked();
            }
        });
        playWrap.addView(playButtonView);

        // The same button and glow views are passed here after both sit in their wrapper.
        installCtaAttention(playButtonView, glow);

        setMediaView(mediaView);
        setCallToActionView(playButtonView);

        // This runs last so that a reward stored through setReward before the views existed is now
        // written into them.
        applyRewardTexts();
    }

    @Override
    public void bind(NativeAd ad) {
        // The subtitle source is the first non-empty of headline, advertiser and store. For
        // example, with no headline and an advertiser "X" the text becomes "From X · 30 sec". When
        // all three are empty the line is removed with GONE, and the play button area takes up its
        // space. appSubtitleView is used without a null check, so bind must run after
        // onCreateContent.
        CharSequence headline = ad.getHeadline();
        String advertiser = ad.getAdvertiser();
        String store = ad.getStore();
        String source = !TextUtils.isEmpty(headline)
                ? headline.toString()
                : (!TextUtils.isEmpty(advertiser) ? advertiser : (!TextUtils.isEmpty(store) ? store : ""));
        if (!source.isEmpty()) {
            appSubtitleView.setText("From " + source + " \u00b7 30 sec");
            appSubtitleView.setVisibility(View.VISIBLE);
        } else {
            appSubtitleView.setVisibility(View.GONE);
        }

        applyRewardTexts();
        // The ad is handed on only after the texts are set.
        setNativeAd(ad);
    }

    private void applyRewardTexts() {
        // Both views are null until onCreateContent has run, so early setReward calls only store
        // values.
        if (rewardNumberView == null || preLineView == null) {
            return;
        }
        if (rewardAmount > 0) {
            preLineView.setText("Watch ad to earn");
            rewardNumberView.setText(rewardAmount + " " + rewardCurrency);
        } else {
            preLineView.setText("Watch ad to earn");
            rewardNumberView.setText("Reward");
        }
    }

    /**
     * The glow is drawn as three concentric filled circles, with smaller circles more opaque, so
     * the color builds up toward the middle where the play button covers it. A single Paint is
     * reused and recolored for each circle.
     */
    static final class CircleGlowDrawable extends Drawable {
        private final int color;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int drawableAlpha = 255;

        CircleGlowDrawable(int color, float density) {
            this.color = color;
            this.density = density;
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) {
                return;
            }
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // The radius comes from the shorter side, so the circles stay round and inside
            // non-square bounds.
            float outer = Math.min(b.width(), b.height()) / 2f;

            // Example at density 2 with 248 px bounds: the radii are 124, 116 and 108 px, and the
            // alphas are 25, 51 and 89 out of 255. Each circle is drawn over the previous one, so
            // the inner area stacks all three layers.
            canvas.drawCircle(cx, cy, outer, withAlpha(color, 0.10f));
            canvas.drawCircle(cx, cy, outer - 4f * density, withAlpha(color, 0.20f));
            canvas.drawCircle(cx, cy, outer - 8f * density, withAlpha(color, 0.35f));
        }

        /**
         * The alpha, scaled by setAlpha's value, is truncated and replaces the color's own alpha
         * byte: the low 24 bits keep the
         * RGB, and a << 24 places the new alpha in the top byte. The shared paint is returned
         * already set, so each drawCircle must use it before the next call recolors it.
         */
        private Paint withAlpha(int rgb, float alpha) {
            int a = (int) (drawableAlpha * alpha);
            paint.setColor((rgb & 0x00FFFFFF) | (a << 24));
            return paint;
        }

        @Override
        public void setAlpha(int alpha) {
            drawableAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Paints the play button as a gold disc with a darker gold rim and a dark triangle. Bounds are
     * read on every draw, so it scales with the ImageView.
     */
    static final class PlayCircleDrawable extends Drawable {
        private final float density;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path trianglePath = new Path();

        PlayCircleDrawable(float density) {
            this.density = density;
            fillPaint.setColor(COLOR_ACCENT_GOLD);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(COLOR_ACCENT_GOLD_DARK);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The width is at least 1 px, even on low-density screens.
            strokePaint.setStrokeWidth(Math.max(1f, 1.5f * density));
            trianglePaint.setColor(0xFF1C1F26);
            trianglePaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) {
                return;
            }
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Pulling the radius in by 2 dp leaves room for the outer half of the 1.5 dp stroke,
            // so the rim is not cut off at the bounds. For example, 300 px bounds at density 3
            // give half = 150 - 6 = 144.
            float half = Math.min(b.width(), b.height()) / 2f - 2f * density;
            canvas.drawCircle(cx, cy, half, fillPaint);
            // The rim is drawn after the fill at the same radius, so it sits on top of the disc's
            // edge.
            canvas.drawCircle(cx, cy, half, strokePaint);

            // The triangle's height is half the radius, measured each way from the center. With
            // half = 144 this gives triSize = 72: the flat edge sits at cx - 25.2 from cy - 72 to
            // cy + 72, and the tip is at cx + 54. The shape therefore reaches further right of the
            // center than left.
            float triSize = half * 0.5f;
            // The path is a reused field, so it is cleared before each draw; without this the
            // triangles would pile up across redraws.
            trianglePath.reset();
            trianglePath.moveTo(cx - triSize * 0.35f, cy - triSize);
            trianglePath.lineTo(cx - triSize * 0.35f, cy + triSize);
            trianglePath.lineTo(cx + triSize * 0.75f, cy);
            trianglePath.close();
            canvas.drawPath(trianglePath, trianglePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            strokePaint.setAlpha(alpha);
            trianglePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            fillPaint.setColorFilter(cf);
            strokePaint.setColorFilter(cf);
            trianglePaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // The disc does not fill the square corners of its bounds, so the drawable reports
            // itself as translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
