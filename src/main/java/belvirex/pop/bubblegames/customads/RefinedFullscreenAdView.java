/*
 * Provides an abstract fullscreen frame for native ads in which every child added through any
 * addView overload is routed into one internal NativeAdView, so subclass content, the asset views
 * registered through the setter delegates and the base overlays all live under that ad view.
 * Construction runs the subclass's onCreateContent first and then adds the AdChoices view, the
 * "Ad" chip and the close button with its countdown badge on top, coloured from a dark or light
 * palette chosen before construction. startCountdown hides the close button behind a ticking
 * number until a CountDownTimer ends. Window detach and reattach pause and resume that timer and
 * the optional CTA shake-and-glow animation.
 */
package belvirex.pop.bubblegames.customads;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Base class for fullscreen native-ad layouts. Wraps an internal
 * {@link NativeAdView} that receives every child view added to this layout,
 * and provides the close button with its countdown, the AdChoices and "Ad"
 * label overlays, and an optional CTA attention animation.
 *
 * Subclasses:
 *   - build their content in {@link #onCreateContent()}.
 *   - register CTA / media / icon / headline / body / store / price / advertiser
 *     / rating views through the setter delegates.
 *   - may use {@link #setCallback(Callback)} and {@link #startCountdown(int, CountdownListener)}.
 */
public abstract class RefinedFullscreenAdView extends FrameLayout {

    /**
     * Receives button events: the base close button calls onCloseClicked on each tap while a
     * callback is set, and the field is protected so subclasses can forward their own CTA taps to
     * onCtaClicked.
     */
    public interface Callback {
        void onCtaClicked();
        void onCloseClicked();
    }

    /**
     * Notified from endCountdown, whether the timer ran out, a zero or negative total was passed
     * to startCountdown, or endCountdown was called directly.
     */
    public interface CountdownListener {
        void onCountdownEnd();
    }

    // Optional per-subclass CTA attention animation targets.
    private View ctaAttentionView;
    /**
     * Paired with the CTA view; the attention animation needs both, and a null in either means it
     * never starts.
     */
    private View glowAttentionView;
    /**
     * Whether attaching and setAttentionAnimationEnabled may start the animation; true by default.
     */
    private boolean attentionEnabled = true;

    /**
     * Non-null only while the attention animation runs; stopAttentionAnimation cancels and clears
     * it.
     */
    @Nullable private AnimatorSet attentionAnimatorSet;

    // Core behavior views exposed to subclasses.
    protected ImageView closeButtonView;
    /**
     * Created by addAdChoicesOverlay and registered as the ad view's AdChoices view.
     */
    protected AdChoicesView adChoicesView;
    protected TextView adLabelView;
    /**
     * Shares the close button's size and position and stands in for it while a countdown runs;
     * applyCloseButtonSize resizes both together.
     */
    protected TextView countdownTextView;

    /** Internal NativeAdView instance. Always exists. */
    protected final NativeAdView nativeAdView;

    /** Close button size in percent of its base size. */
    private int closeScalePercent = 100;

    /**
     * With no callback set, close taps do nothing.
     */
    @Nullable protected Callback callback;
    @Nullable private CountdownListener countdownListener;
    /**
     * The live timer, or null when no countdown runs; onDetachedFromWindow checks whether it is
     * non-null to decide whether the countdown resumes on the next attach.
     */
    @Nullable private CountDownTimer countDownTimer;
    /** Seconds the countdown has left, to restart it when a detach cancelled it. */
    private int countdownSecondsLeft;
    /**
     * Set only in onDetachedFromWindow, after cancelCountdown, when a timer was running;
     * cancelCountdown clears it, so an explicit start or end after a detach drops the pending
     * resume.
     */
    private boolean countdownInterrupted;
    /**
     * Chooses between the light colours and the dark constants in the resolve helpers; it must be
     * set before initBaseFrame runs, because the background and overlays read it only while they
     * are built.
     */
    private boolean useLightTheme = false;

    /**
     * The NativeAdView is created and attached before initBaseFrame because the addView overrides
     * forward children into it, and both onCreateContent and the overlays call addView.
     * onCreateContent therefore runs inside this base constructor, before any subclass field
     * initializer or constructor body has run.
     */
    public RefinedFullscreenAdView(@NonNull Context context) {
        super(context);
        this.nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    public RefinedFullscreenAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Stores the theme flag before initBaseFrame so the root background and overlay colours built
     * there come from the light palette.
     */
    protected RefinedFullscreenAdView(@NonNull Context context, boolean useLightTheme) {
        super(context);
        this.useLightTheme = useLightTheme;
        this.nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Calls super.addView directly because the own overrides would forward the NativeAdView into
     * itself. Clipping children keeps content inside the ad view, while clipToPadding false lets
     * children draw into its padding.
     */
    private void attachInternalNativeAdView() {
        nativeAdView.setClipChildren(true);
        nativeAdView.setClipToPadding(false);
        super.addView(nativeAdView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Every overload forwards to the NativeAdView, so subclass layouts and the base overlays all
     * become descendants of the ad view; only the NativeAdView itself, or a null child, goes to
     * FrameLayout directly.
     */
    @Override public void addView(View child) { if (shouldDelegateAddView(child)) nativeAdView.addView(child); else super.addView(child); }
    @Override public void addView(View child, int index) { if (shouldDelegateAddView(child)) nativeAdView.addView(child, index); else super.addView(child, index); }
    @Override public void addView(View child, int width, int height) { if (shouldDelegateAddView(child)) nativeAdView.addView(child, width, height); else super.addView(child, width, height); }
    @Override public void addView(View child, ViewGroup.LayoutParams params) { if (shouldDelegateAddView(child)) nativeAdView.addView(child, params); else super.addView(child, params); }
    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) { if (shouldDelegateAddView(child)) nativeAdView.addView(child, index, params); else super.addView(child, index, params); }

    /**
     * False for the ad view, which has to stay a direct child of this frame.
     */
    private boolean shouldDelegateAddView(@Nullable View child) { return child != null && child != nativeAdView; }

    // ---------------------------------------------------------------------
    // Convenience delegates that register asset views on the internal
    // NativeAdView.
    // ---------------------------------------------------------------------

    public void setMediaView(@NonNull MediaView mediaView) { nativeAdView.setMediaView(mediaView); }
    /**
     * Each delegate only registers a view under the matching asset role on the internal ad view;
     * it does not add the view to the layout, so the view also has to be added through addView.
     */
    public void setHeadlineView(@NonNull View headlineView) { nativeAdView.setHeadlineView(headlineView); }
    public void setBodyView(@NonNull View bodyView) { nativeAdView.setBodyView(bodyView); }
    public void setCallToActionView(@NonNull View ctaView) { nativeAdView.setCallToActionView(ctaView); }
    public void setIconView(@NonNull View iconView) { nativeAdView.setIconView(iconView); }
    public void setStoreView(@NonNull View storeView) { nativeAdView.setStoreView(storeView); }
    public void setPriceView(@NonNull View priceView) { nativeAdView.setPriceView(priceView); }
    public void setStarRatingView(@NonNull View ratingView) { nativeAdView.setStarRatingView(ratingView); }
    public void setAdvertiserView(@NonNull View advertiserView) { nativeAdView.setAdvertiserView(advertiserView); }
    public void setAdChoicesView(@NonNull AdChoicesView choicesView) { nativeAdView.setAdChoicesView(choicesView); }
    /**
     * Forwards the ad to the internal ad view, which links it with the asset views registered
     * there.
     */
    public void setNativeAd(@NonNull NativeAd nativeAd) { nativeAdView.setNativeAd(nativeAd); }

    /** Binds the AdMob {@link NativeAd} to the subclass layout. */
    public abstract void bind(@NonNull NativeAd nativeAd);

    // ---------------------------------------------------------------------
    // Subclass layout lifecycle
    // ---------------------------------------------------------------------

    /**
     * Builds the subclass content. Called before the base overlays are added.
     */
    protected abstract void onCreateContent();

    /**
     * Order matters: subclass content is created first and the overlays are added after it, so
     * they are later children of the NativeAdView and draw on top, and their 20dp elevation lifts
     * them further. The close overlay comes last, so closeButtonView and countdownTextView are
     * still null while onCreateContent runs.
     */
    private void initBaseFrame() {
        setBackgroundColor(resolveRootBgColor());
        setClipChildren(true);
        setClipToPadding(false);

        onCreateContent();

        addAdChoicesOverlay();
        addAdLabelOverlay();
        addCloseOverlay();
    }

    // ---------------------------------------------------------------------
    // Adaptive theme resolution helpers
    // ---------------------------------------------------------------------

    private int resolveRootBgColor() { return useLightTheme ? 0xFFFAF8F3 : COLOR_BG_TOP; }
    /**
     * Each resolver returns a fixed light colour or the dark default; the dark close colours are
     * the same constants the short drawable constructors use.
     */
    private int resolveCloseBgColor() { return useLightTheme ? 0x33FFFFFF : COLOR_CLOSE_BG; }
    private int resolveCloseStrokeColor() { return useLightTheme ? 0x55000000 : COLOR_CLOSE_STROKE; }
    private int resolveCloseIconColor() { return useLightTheme ? 0xFF14151F : 0xFFFFFFFF; }
    private int resolveAdChipBgColor() { return useLightTheme ? 0xDDFFFFFF : 0xAA000000; }
    private int resolveAdChipStrokeColor() { return useLightTheme ? 0x55000000 : 0x55FFFFFF; }
    private int resolveAdChipTextColor() { return useLightTheme ? 0xFF14151F : 0xFFFFFFFF; }

    /**
     * Lets subclasses match their content to the palette chosen at construction.
     */
    protected boolean isUsingLightTheme() { return useLightTheme; }

    // ---------------------------------------------------------------------
    // Behavior methods
    // ---------------------------------------------------------------------

    @NonNull
    public RefinedFullscreenAdView setCallback(@Nullable Callback callback) {
        // Replaces any earlier callback; null makes close taps no-ops. Returns this for chaining.
        this.callback = callback;
        return this;
    }

    @NonNull
    public RefinedFullscreenAdView setAdLabelText(@Nullable CharSequence text) {
        // Null or empty text is ignored and the current text, "Ad" by default, stays; setAllCaps
        // on the label shows "Sponsored" as SPONSORED.
        if (adLabelView != null && text != null && text.length() > 0) adLabelView.setText(text);
        return this;
    }

    @NonNull
    public RefinedFullscreenAdView setCloseButtonScalePercent(int scalePercent) {
        // Clamps to 50..300 percent, so 20 becomes 50 and 500 becomes 300, then resizes at once;
        // applyCloseButtonSize returns early while the close button is still null.
        closeScalePercent = Math.max(50, Math.min(300, scalePercent));
        applyCloseButtonSize();
        return this;
    }

    /**
     * Cancels any running timer first, so a second call restarts from the new total. It touches
     * closeButtonView and countdownTextView directly, so the overlays must already exist.
     */
    public void startCountdown(int totalSeconds, @NonNull CountdownListener listener) {
        cancelCountdown();
        countdownListener = listener;

        // A total of zero or less skips the timer but still notifies the listener through
        // endCountdown.
        if (totalSeconds <= 0) { endCountdown(); return; }

        // INVISIBLE rather than GONE keeps the close button's layout slot while the badge shows in
        // the same spot.
        closeButtonView.setVisibility(INVISIBLE);
        countdownTextView.setText(String.valueOf(totalSeconds));
        countdownTextView.setVisibility(VISIBLE);
        // Kept so a detach can resume from the remaining seconds.
        countdownSecondsLeft = totalSeconds;

        // Multiplying by a long literal keeps large totals from overflowing int.
        final long totalMs = totalSeconds * 1000L;
        countDownTimer = new CountDownTimer(totalMs, 1000L) {
            @Override public void onTick(long ms) {
                // Rounds to the nearest second: CountDownTimer reports slightly under whole
                // seconds, so 4990 ms reads as 5 and 3985 ms as 4; below 500 ms the result is 0
                // and the text is cleared instead of showing 0.
                int secLeft = (int) ((ms + 500L) / 1000L);
                countdownSecondsLeft = secLeft;
                if (secLeft <= 0) { countdownTextView.setText(""); return; }
                countdownTextView.setText(String.valueOf(secLeft));
            }
            @Override public void onFinish() { endCountdown(); }
        }.start();
    }

    /**
     * Public so callers can end the wait early: it stops the timer, swaps the badge for the close
     * button and notifies the listener. The listener is kept, so calling it again notifies again.
     */
    public void endCountdown() {
        cancelCountdown();
        countdownTextView.setVisibility(INVISIBLE);
        closeButtonView.setVisibility(VISIBLE);
        if (countdownListener != null) countdownListener.onCountdownEnd();
    }

    /**
     * Also clears countdownInterrupted, so an explicit start or end discards a resume left pending
     * by an earlier detach; views and the listener are not touched.
     */
    private void cancelCountdown() {
        countdownInterrupted = false;
        if (countDownTimer != null) { countDownTimer.cancel(); countDownTimer = null; }
    }

    // ---------------------------------------------------------------------
    // Attention animation hookup for subclass CTA views
    // ---------------------------------------------------------------------

    /** Registers the CTA and glow views for the attention animation, which
     *  only runs when both are set. */
    protected void installCtaAttention(@Nullable View ctaView, @Nullable View glowView) {
        // Only stores the references; the animation picks them up the next time it starts, on
        // attach or through setAttentionAnimationEnabled(true).
        this.ctaAttentionView = ctaView;
        this.glowAttentionView = glowView;
    }

    public RefinedFullscreenAdView setAttentionAnimationEnabled(boolean enabled) {
        this.attentionEnabled = enabled;
        // While detached only the flag changes; onAttachedToWindow acts on it later.
        if (isAttachedToWindow()) {
            if (enabled) startAttentionAnimationIfPossible();
            else stopAttentionAnimation();
        }
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation restarts from its first frame on every attach.
        if (attentionEnabled) startAttentionAnimationIfPossible();
        // Resumes with the seconds left at the last tick; if that was 0, startCountdown ends at
        // once and the listener fires.
        if (countdownInterrupted) startCountdown(countdownSecondsLeft, countdownListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels the timer without calling endCountdown(); reattaching restarts the
        // countdown with the seconds it had left.
        stopAttentionAnimation();
        // Must be read before cancelCountdown, which nulls the timer and clears
        // countdownInterrupted; setting the flag afterwards is what survives until the next
        // attach.
        boolean running = countDownTimer != null;
        cancelCountdown();
        countdownInterrupted = running;
        super.onDetachedFromWindow();
    }

    private void startAttentionAnimationIfPossible() {
        // Without both targets nothing runs and no animator set is created.
        if (ctaAttentionView == null || glowAttentionView == null) return;
        // Stopping first keeps two sets from animating the same views when this is called
        // repeatedly.
        stopAttentionAnimation();

        // One 3500 ms cycle: a quick wobble of -3, +3 and -2 degrees within the first 16% of the
        // interpolated progress, then no rotation for the rest, while the scale swells to 1.03 at
        // mid-cycle and back.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.04f, -3f),
                Keyframe.ofFloat(0.08f, 3f),
                Keyframe.ofFloat(0.12f, -2f),
                Keyframe.ofFloat(0.16f, 0f),
                Keyframe.ofFloat(1f, 0f));
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.03f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.03f, 1f);

        ObjectAnimator ctaAnimator = ObjectAnimator.ofPropertyValuesHolder(ctaAttentionView, rotation, scaleX, scaleY);
        ctaAnimator.setDuration(3500L);
        ctaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        ctaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // The glow pulses every 2500 ms, so it drifts against the 3500 ms CTA cycle and the two
        // realign only every 17.5 s.
        ObjectAnimator glowAnimator = ObjectAnimator.ofFloat(glowAttentionView, View.ALPHA, 0.35f, 1f, 0.35f);
        glowAnimator.setDuration(2500L);
        glowAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        glowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Both children repeat forever, so the set never ends on its own and has to be cancelled.
        attentionAnimatorSet = new AnimatorSet();
        attentionAnimatorSet.playTogether(ctaAnimator, glowAnimator);
        attentionAnimatorSet.start();
    }

    /**
     * Cancelling leaves the views at whatever frame they reached, so rest values are restored
     * explicitly: no rotation, unit scale and full glow alpha.
     */
    private void stopAttentionAnimation() {
        if (attentionAnimatorSet != null) {
            attentionAnimatorSet.cancel();
            attentionAnimatorSet = null;
        }
        if (ctaAttentionView != null) {
            ctaAttentionView.setRotation(0f);
            ctaAttentionView.setScaleX(1f);
            ctaAttentionView.setScaleY(1f);
        }
        if (glowAttentionView != null) glowAttentionView.setAlpha(1f);
    }

    // ---------------------------------------------------------------------
    // Core base overlays (close + adchoices + ad label)
    // ---------------------------------------------------------------------

    private void addCloseOverlay() {
        // Builds the close button and the countdown badge in one slot: both are 26dp squares 14dp
        // in from the top and end edges, so at density 2 each is 52 px, 28 px from the corner.
        float density = getResources().getDisplayMetrics().density;

        int bg = resolveCloseBgColor();
        int stroke = resolveCloseStrokeColor();
        int iconColor = resolveCloseIconColor();

        closeButtonView = new ImageView(getContext());
        closeButtonView.setImageDrawable(new CloseDrawable(density, bg, stroke, iconColor));
        closeButtonView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeButtonView.setContentDescription("Close");
        FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density), dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END);
        lpClose.topMargin = dp(14f, density);
        lpClose.rightMargin = dp(14f, density);
        closeButtonView.setLayoutParams(lpClose);
        closeButtonView.setElevation(20f * density);
        // The tap only notifies the callback; hiding or removing this view is left to the
        // callback.
        closeButtonView.setOnClickListener(v -> {
            if (callback != null) callback.onCloseClicked();
        });
        // Goes through the addView override, so the button ends up inside the NativeAdView.
        addView(closeButtonView);

        countdownTextView = new TextView(getContext());
        countdownTextView.setTextColor(iconColor);
        countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        countdownTextView.setGravity(Gravity.CENTER);
        countdownTextView.setIncludeFontPadding(false);
        // A failure while creating the typeface leaves the default one instead of aborting
        // construction.
        try { countdownTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable ignored) {}
        // Same circle and colours as the close button without the cross, so the badge looks like
        // the button with a number in it.
        countdownTextView.setBackground(new CloseDrawable.CircleBgOnly(density, bg, stroke));
        FrameLayout.LayoutParams lpCount = new FrameLayout.LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density), dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END);
        lpCount.topMargin = dp(14f, density);
        lpCount.rightMargin = dp(14f, density);
        countdownTextView.setLayoutParams(lpCount);
        countdownTextView.setElevation(20f * density);
        // Hidden until startCountdown shows it.
        countdownTextView.setVisibility(INVISIBLE);
        addView(countdownTextView);
    }

    /**
     * Gives the button and the badge the same scaled square: at density 2 the base is 52 px, so
     * 150% gives 78 px and the badge text grows from 13sp to 19.5sp; text never drops below 10sp,
     * so 50% gives 26 px with 10sp text rather than 6.5sp.
     */
    private void applyCloseButtonSize() {
        if (closeButtonView == null) return;
        float density = getResources().getDisplayMetrics().density;
        int baseSize = dp(CLOSE_BASE_SIZE_DP, density);
        // Integer division truncates, so 52 * 55 / 100 is 28, not 28.6; the result is never under
        // 1 px.
        int newSize = Math.max(1, baseSize * closeScalePercent / 100);

        // Reusing the existing params keeps gravity and margins; setLayoutParams requests a new
        // layout.
        ViewGroup.LayoutParams lp = closeButtonView.getLayoutParams();
        lp.width = newSize;
        lp.height = newSize;
        closeButtonView.setLayoutParams(lp);

        if (countdownTextView != null) {
            lp = countdownTextView.getLayoutParams();
            lp.width = newSize;
            lp.height = newSize;
            countdownTextView.setLayoutParams(lp);

            float newTextSize = Math.max(10f, 13f * closeScalePercent / 100f);
            countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
        }
    }

    /**
     * The AdChoices slot is a 16dp square 14dp in from the top start corner; it is both added as a
     * child and registered on the ad view.
     */
    private void addAdChoicesOverlay() {
        float density = getResources().getDisplayMetrics().density;

        adChoicesView = new AdChoicesView(getContext());
        FrameLayout.LayoutParams lpChoices = new FrameLayout.LayoutParams(
                dp(16f, density), dp(16f, density),
                Gravity.TOP | Gravity.START);
        lpChoices.topMargin = dp(14f, density);
        lpChoices.leftMargin = dp(14f, density);
        adChoicesView.setLayoutParams(lpChoices);
        adChoicesView.setElevation(20f * density);

        addView(adChoicesView);
        setAdChoicesView(adChoicesView);
    }

    /**
     * Builds a non-interactive chip reading "Ad" at 9.5sp with 5dp by 1dp padding and a minimum of
     * 20dp by 14dp, so a short label keeps a readable size.
     */
    private void addAdLabelOverlay() {
        float density = getResources().getDisplayMetrics().density;

        adLabelView = new TextView(getContext());
        adLabelView.setText("Ad");
        adLabelView.setTextColor(resolveAdChipTextColor());
        adLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        adLabelView.setAllCaps(true);
        adLabelView.setGravity(Gravity.CENTER);
        adLabelView.setIncludeFontPadding(false);
        try { adLabelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); }
        catch (Throwable ignored) {}
        adLabelView.setBackground(new AdLabelChipDrawable(density, resolveAdChipBgColor(), resolveAdChipStrokeColor()));
        adLabelView.setPadding(dp(5f, density), dp(1f, density), dp(5f, density), dp(1f, density));
        adLabelView.setMinWidth(dp(20f, density));
        adLabelView.setMinHeight(dp(14f, density));

        FrameLayout.LayoutParams lpLabel = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        // 34dp is the AdChoices 14dp margin plus its 16dp width plus a 4dp gap; the 13dp top
        // margin places the chip 1dp above the AdChoices view.
        lpLabel.leftMargin = dp(34f, density);   // positioned after the AdChoices area
        lpLabel.topMargin = dp(13f, density);
        adLabelView.setLayoutParams(lpLabel);
        adLabelView.setElevation(20f * density);
        // It takes neither taps nor focus itself, yet accessibility services still announce it.
        adLabelView.setClickable(false);
        adLabelView.setFocusable(false);
        adLabelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        adLabelView.setContentDescription("Ad");
        addView(adLabelView);
    }

    // ---------------------------------------------------------------------
    // Drawables for the base overlays
    // ---------------------------------------------------------------------

    static final class AdLabelChipDrawable extends Drawable {
        /**
         * setAlpha and setColorFilter act only on this fill paint; the outline stays as it is.
         */
        private final Paint fill;
        private final Paint stroke;
        private final float density;

        AdLabelChipDrawable(float density, int bgColor, int strokeColor) {
            this.density = density;
            this.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(bgColor);
            fill.setStyle(Paint.Style.FILL);
            this.stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(strokeColor);
            stroke.setStyle(Paint.Style.STROKE);
            // The outline is 0.8dp but never under 1 px, so density 1 gives 1 px and density 3
            // gives 2.4 px.
            stroke.setStrokeWidth(Math.max(1f, density * 0.8f));
        }

        /**
         * Uses the dark chip colours.
         */
        AdLabelChipDrawable(float density) { this(density, 0xAA000000, 0x55FFFFFF); }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            // Corners have a 3dp radius; the fill is drawn first so the outline sits over its
            // edge.
            float r = density * 3f;
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, r, r, fill);
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, r, r, stroke);
        }

        @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable ColorFilter cf) { fill.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    static final class CloseDrawable extends Drawable {
        private final Paint bgPaint;
        private final Paint strokePaint;
        private final Paint crossPaint;
        private final float density;

        CloseDrawable(float density, int bg, int stroke, int cross) {
            this.density = density;
            this.bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(bg);
            bgPaint.setStyle(Paint.Style.FILL);
            this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(stroke);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(density * 1f);
            this.crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crossPaint.setColor(cross);
            crossPaint.setStyle(Paint.Style.STROKE);
            // The cross is 1.6dp wide, at least 1 px, with round caps on the line ends.
            crossPaint.setStrokeWidth(Math.max(1f, density * 1.6f));
            crossPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        CloseDrawable(float density) {
            // Uses the dark close colours with a white cross.
            this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE, 0xFFFFFFFF);
        }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // Half the shorter side minus 1dp keeps the 1dp outline inside the bounds: a 52 px
            // square at density 2 gives 26 - 2 = 24 px.
            float r = Math.min(b.width(), b.height()) / 2f - density * 1f;
            canvas.drawCircle(cx, cy, r, bgPaint);
            canvas.drawCircle(cx, cy, r, strokePaint);
            // Each arm reaches 38% of the radius from the centre, so with r = 24 px the X spans
            // about 9.1 px each way.
            float a = r * 0.38f;
            canvas.drawLine(cx - a, cy - a, cx + a, cy + a, crossPaint);
            canvas.drawLine(cx - a, cy + a, cx + a, cy - a, crossPaint);
        }

        /**
         * Only the circle fill follows alpha and colour filter; outline and cross keep theirs.
         */
        @Override public void setAlpha(int alpha) { bgPaint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable ColorFilter cf) { bgPaint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * The close button's circle without the cross, used as the countdown badge background so
         * the number sits where the cross would be.
         */
        static final class CircleBgOnly extends Drawable {
            private final Paint bgPaint;
            private final Paint strokePaint;
            private final float density;

            CircleBgOnly(float density, int bg, int stroke) {
                this.density = density;
                this.bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bgPaint.setColor(bg);
                bgPaint.setStyle(Paint.Style.FILL);
                this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setColor(stroke);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(density * 1f);
            }

            CircleBgOnly(float density) { this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE); }

            @Override public void draw(@NonNull Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX(), cy = b.exactCenterY();
                // Same radius rule as CloseDrawable, so badge and button circles match at equal
                // sizes.
                float r = Math.min(b.width(), b.height()) / 2f - density * 1f;
                canvas.drawCircle(cx, cy, r, bgPaint);
                canvas.drawCircle(cx, cy, r, strokePaint);
            }

            @Override public void setAlpha(int alpha) { bgPaint.setAlpha(alpha); }
            @Override public void setColorFilter(@Nullable ColorFilter cf) { bgPaint.setColorFilter(cf); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        }
    }

    /**
     * Rounds half up and never returns less than 1: dp(14, 2.0) is 28, dp(14, 1.5) is 21, and
     * dp(0.3, 1.0) gives 1 instead of 0.
     */
    protected static int dp(float dp, float density) { return Math.max(1, (int) (dp * density + 0.5f)); }

    // ---------------------------------------------------------------------
    // Shared palette & close metrics. Subclasses reference these so they all
    // look coherent.
    // ---------------------------------------------------------------------

    protected static final int COLOR_BG_TOP = 0xFF14151F;
    protected static final int COLOR_BG_BOTTOM = 0xFF0B0C14;
    protected static final int COLOR_PANEL = 0xFF161826;

    protected static final int COLOR_ACCENT_EMERALD = 0xFF2E5A4E;
    protected static final int COLOR_ACCENT_EMERALD_LIGHT = 0xFF3F7B67;
    protected static final int COLOR_ACCENT_EMERALD_DARK = 0xFF1E3D34;
    protected static final int COLOR_ACCENT_EMERALD_NUMBER = 0xFF58A185;

    protected static final int COLOR_ACCENT_GOLD = 0xFFD9A441;
    protected static final int COLOR_ACCENT_GOLD_DARK = 0xFFB0832A;

    protected static final int COLOR_HEADLINE = 0xFFF2EFE8;
    protected static final int COLOR_BODY = 0xFFB8BCC8;
    protected static final int COLOR_MUTED = 0xFF6E7382;
    protected static final int COLOR_HAIRLINE = 0x22FFFFFF;

    protected static final int COLOR_CTA_PRIMARY_FILL = 0xFFF1ECE0;
    protected static final int COLOR_CTA_PRIMARY_TEXT = 0xFF14151F;
    protected static final int COLOR_CTA_PRIMARY_RIPPLE = 0x33000000;

    /**
     * Dark close button fill and outline, also the defaults of the short drawable constructors.
     */
    protected static final int COLOR_CLOSE_BG = 0x66000000;
    protected static final int COLOR_CLOSE_STROKE = 0x66FFFFFF;
    protected static final int COLOR_STAR_EMPTY_TINT = 0x33FFFFFF;

    /**
     * Edge of the close button and countdown badge before closeScalePercent is applied.
     */
    private static final int CLOSE_BASE_SIZE_DP = 26;

    // ---------------------------------------------------------------------
    // GlowPillDrawable: multi-layer rounded-rect glow for CTA
    // ---------------------------------------------------------------------

    /**
     * Glow behind pill-shaped CTAs. Renders 3 stacked rounded-rect layers in
     * the given color, each further inset and more opaque than the previous,
     * producing a soft edge that fades outward.
     */
    public static final class GlowPillDrawable extends Drawable {
        /**
         * One paint serves all three layers; drawLayer overwrites its colour for each.
         */
        private final Paint paint;
        private final int color;
        private final float density;
        private final float cornerRadius;

        /**
         * cornerRadiusPx is already in pixels, unlike the insets, which draw scales by density;
         * only the RGB of color is used, its alpha is replaced per layer.
         */
        public GlowPillDrawable(final int color, final float density, final float cornerRadiusPx) {
            this.color = color;
            this.density = density;
            this.cornerRadius = cornerRadiusPx;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            final Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) {
                return;
            }

            // For 0xFFD9A441 the layers are 0x19D9A441, 0x33D9A441 and 0x59D9A441, about 10%, 20%
            // and 35% opaque. Inner layers overlap the outer ones, so the middle composites all
            // three and looks strongest while the outer 4dp band shows only the faintest.
            final int rgb = color & 0xFFFFFF;
            drawLayer(canvas, b, rgb | 0x19000000, 0f, 0f);
            drawLayer(canvas, b, rgb | 0x33000000, 4f * density, 4f * density);
            drawLayer(canvas, b, rgb | 0x59000000, 8f * density, 8f * density);
        }

        private void drawLayer(final Canvas canvas, final Rect b,
                               final int srcColor, final float insetX, final float insetY) {
            // Setting the colour also sets the paint's alpha for this layer.
            paint.setColor(srcColor);
            // Insets shrink every side equally; at density 2 the third layer starts 16 px in from
            // each edge.
            final float left = b.left + insetX;
            final float top = b.top + insetY;
            final float right = b.right - insetX;
            final float bottom = b.bottom - insetY;
            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint);
        }

        @Override
        public void setAlpha(final int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable final ColorFilter colorFilter) {
            // The filter stays on the shared paint and applies to every layer.
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
