/*
 * Adjusts Google Mobile Ads native-ad media for banner and fullscreen templates. After a bind,
 * applyNativeBannerMediaViewAfterNativeBound picks one of three paths. Video with a static image
 * is muted and paused, and a sibling ImageView cover is placed above the MediaView. Video without
 * an image is paused, and the MediaView is hidden and flagged so it can be moved into a strip,
 * where refreshNativeBannerVideoPolicyAfterMediaViewInStrip applies the pause policy again.
 * Non-video media gets a scale type and, when cropping, a raster foreground cover drawn once the
 * view has a real size. View tags carry the shared state, and clearNativeBannerMediaStaticCover
 * resets the overlay, foreground, pending listener and sibling cover.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

public final class NativeAdMediaOptimizer {
    private static final String TAG = "NativeAdMediaOptimizer";
    /**
     * Width-to-height ratio at or above which the bleed main image is cropped to fill rather than
     * fitted; for example 1.91 crops and 1.0 fits.
     */
    static final float NATIVE_BANNER_BLEED_WIDE_ASPECT_RATIO = 1.22F;
    /**
     * findViewWithTag matches this string with equals, so insertion and removal of the cover
     * ImageView must use the same value.
     */
    private static final String VIDEO_COVER_TAG = "native_banner_video_cover";

    private NativeAdMediaOptimizer() {
    }

    /**
     * The result is true only when the tag holds Boolean.TRUE, which
     * suppressVideoHideMediaViewInBanner sets; a null view or a cleared tag gives false.
     */
    public static boolean nativeBannerMediaShouldRelocateToStrip(MediaView mediaView) {
        return mediaView != null && Boolean.TRUE.equals(mediaView.getTag(R.id.native_banner_media_relocate_to_strip));
    }

    /**
     * cropToFill matters only for non-video content: CENTER_CROP plus a rasterized foreground
     * cover, or FIT_CENTER with no cover. Both video paths return early without reaching the
     * scale-type code.
     */
    public static void applyNativeBannerMediaViewAfterNativeBound(MediaView mediaView, NativeAd nativeAd, boolean cropToFill) {
        if (mediaView == null) {
            return;
        }
        try {
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent != null && mediaContent.hasVideoContent()) {
                Drawable staticCover = nativeBannerStaticMainImageDrawable(nativeAd);
                if (staticCover != null) {
                    // A static cover will sit over the view, so it stays in place; the relocation
                    // flag is cleared and the view is made visible again in case a previous bind
                    // had hidden it.
                    mediaView.setTag(R.id.native_banner_media_relocate_to_strip, null);
                    mediaView.setVisibility(View.VISIBLE);
                    applyStaticCoverNoVideoPlayInBanner(mediaView, mediaContent, staticCover);
                    return;
                }
                // With no image to show over the video, the MediaView is paused, hidden and
                // flagged for relocation instead of being covered.
                suppressVideoHideMediaViewInBanner(mediaView, mediaContent);
                return;
            }
            mediaView.setTag(R.id.native_banner_media_relocate_to_strip, null);
            mediaView.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated binds from stacking covers or foregrounds, and drops
            // an earlier ad's cover.
            clearNativeBannerMediaStaticCover(mediaView);
            if (cropToFill) {
                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                Drawable cover = nativeBannerStaticMainImageDrawable(nativeAd);
                if (cover != null) {
                    attachNativeBannerStaticCoverOverMediaView(mediaView, cover);
                }
            } else {
                mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Non-video content can still expose a controller, so it is muted as well.
            if (mediaContent != null) {
                VideoController videoController = mediaContent.getVideoController();
                if (videoController != null) {
                    videoController.mute(true);
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "applyNativeBannerMediaViewAfterNativeBound: " + t.getMessage());
        }
    }

    /**
     * For video content this repeats the pause policy and, when there is a static image, the
     * sibling cover. Non-video content is left alone, and the visibility and relocation flag are
     * not changed.
     */
    public static void refreshNativeBannerVideoPolicyAfterMediaViewInStrip(MediaView mediaView, NativeAd nativeAd) {
        if (mediaView == null) {
            return;
        }
        try {
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent != null && mediaContent.hasVideoContent()) {
                Drawable staticCover = nativeBannerStaticMainImageDrawable(nativeAd);
                if (staticCover != null) {
                    applyStaticCoverNoVideoPlayInBanner(mediaView, mediaContent, staticCover);
                } else {
                    keepVideoPausedWithoutAutoPlay(mediaView, mediaContent);
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "refreshNativeBannerVideoPolicyAfterMediaViewInStrip: " + t.getMessage());
        }
    }

    /**
     * The mute is in its own try, so a mute failure still lets pause run.
     */
    private static void suppressVideoHideMediaViewInBanner(MediaView mediaView, MediaContent mediaContent) {
        try {
            VideoController videoController = mediaContent.getVideoController();
            if (videoController != null) {
                try {
                    videoController.mute(true);
                } catch (Throwable ignored) {
                }
                videoController.pause();
            }
        } catch (Throwable ignored) {
        }
        // Covers are removed before hiding, so no sibling cover stays visible in place of the
        // hidden view.
        clearNativeBannerMediaStaticCover(mediaView);
        try {
            mediaView.setTag(R.id.native_banner_media_relocate_to_strip, Boolean.TRUE);
            mediaView.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the others run; calling this with
     * nothing attached has no visible effect.
     */
    public static void clearNativeBannerMediaStaticCover(MediaView mediaView) {
        try {
            ViewOverlay overlay = mediaView.getOverlay();
            if (overlay != null) {
                overlay.clear();
            }
        } catch (Throwable ignored) {
        }
        try {
            mediaView.setForeground(null);
        } catch (Throwable ignored) {
        }
        try {
            // A cover still waiting for a real size is dropped too.
            mediaView.removeOnLayoutChangeListener(
                    (View.OnLayoutChangeListener) mediaView.getTag(R.id.native_banner_media_pending_cover));
            mediaView.setTag(R.id.native_banner_media_pending_cover, null);
        } catch (Throwable ignored) {
        }
        removeVideoCoverImageView(mediaView);
    }

    /**
     * An existing tagged ImageView in the parent is reused and refreshed rather than duplicated. A
     * new one is inserted right after the MediaView so that, in the default drawing order, it is
     * drawn above it.
     */
    static void ensureVideoCoverImageView(MediaView mediaView, Drawable drawable) {
        // A detached MediaView has no parent, so no cover is shown.
        if (!(mediaView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mediaView.getParent();
        View existing = parent.findViewWithTag(VIDEO_COVER_TAG);
        if (existing instanceof ImageView) {
            ImageView cover = (ImageView) existing;
            cover.setImageDrawable(drawable);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            existing.setVisibility(View.VISIBLE);
            return;
        }
        ImageView cover = new ImageView(parent.getContext());
        cover.setTag(VIDEO_COVER_TAG);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImageDrawable(drawable);
        // The cover is kept out of accessibility and is neither clickable nor focusable, so it
        // does not consume touches meant for the views beneath it.
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.setClickable(false);
        cover.setFocusable(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int index = parent.indexOfChild(mediaView);
        parent.addView(cover, index + 1, lp);
    }

    /**
     * Only the first tagged view that findViewWithTag finds is removed.
     */
    static void removeVideoCoverImageView(MediaView mediaView) {
        if (!(mediaView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mediaView.getParent();
        View existing = parent.findViewWithTag(VIDEO_COVER_TAG);
        if (existing != null) {
            parent.removeView(existing);
        }
    }

    /**
     * The first NativeAd image is preferred, with the MediaContent main image as a fallback. The
     * result is null when neither has a drawable or when a call throws.
     */
    public static Drawable nativeBannerStaticMainImageDrawable(NativeAd nativeAd) {
        try {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                Drawable first = images.get(0).getDrawable();
                if (first != null) {
                    return first;
                }
            }
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent != null) {
                Drawable main = mediaContent.getMainImage();
                if (main != null) {
                    return main;
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "nativeBannerStaticMainImageDrawable: " + t.getMessage());
        }
        return null;
    }

    /**
     * The controller is muted and paused here before keepVideoPausedWithoutAutoPlay runs, and then
     * the sibling cover is added over the view.
     */
    private static void applyStaticCoverNoVideoPlayInBanner(MediaView mediaView, MediaContent mediaContent, Drawable staticCover) {
        if (!mediaContent.hasVideoContent()) {
            return;
        }
        VideoController videoController = mediaContent.getVideoController();
        if (videoController != null) {
            try {
                videoController.mute(true);
            } catch (Throwable ignored) {
            }
            try {
                videoController.pause();
            } catch (Throwable ignored) {
            }
        }
        keepVideoPausedWithoutAutoPlay(mediaView, mediaContent);
        ensureVideoCoverImageView(mediaView, staticCover);
    }

    /**
     * The one-element array lets the anonymous listener refer to itself so it can remove itself.
     * The layout listener covers a view that is still waiting for layout, while the posted
     * runnable covers a view that already has its size and may never lay out again.
     */
    private static void attachNativeBannerStaticCoverOverMediaView(MediaView mediaView, Drawable source) {
        View.OnLayoutChangeListener[] holder = new View.OnLayoutChangeListener[1];
        holder[0] = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = right - left;
                int h = bottom - top;
                // A width or height of 0 or 1 counts as not laid out yet, so the listener stays
                // registered.
                if (w > 1 && h > 1) {
                    mediaView.removeOnLayoutChangeListener(holder[0]);
                    applyRasterCoverToMediaViewOnce(mediaView, source, w, h);
                }
            }
        };
        mediaView.addOnLayoutChangeListener(holder[0]);
        // Marks this cover as the pending one until clearNativeBannerMediaStaticCover drops it.
        mediaView.setTag(R.id.native_banner_media_pending_cover, holder[0]);
        mediaView.post(new Runnable() {
            @Override
            public void run() {
                int w = mediaView.getWidth();
                int h = mediaView.getHeight();
                // The tag check makes the runnable do nothing if the cover was cleared, or
                // replaced by a newer pending listener, before it ran.
                if (w > 1 && h > 1 && mediaView.getTag(R.id.native_banner_media_pending_cover) == holder[0]) {
                    mediaView.removeOnLayoutChangeListener(holder[0]);
                    applyRasterCoverToMediaViewOnce(mediaView, source, w, h);
                }
            }
        });
    }

    /**
     * When rasterizing fails, the foreground is left unchanged.
     */
    private static void applyRasterCoverToMediaViewOnce(MediaView mediaView, Drawable source, int width, int height) {
        BitmapDrawable raster = rasterDrawableForMediaViewForeground(mediaView, source, width, height, ImageView.ScaleType.CENTER_CROP);
        if (raster == null) {
            return;
        }
        try {
            mediaView.setForeground(raster);
        } catch (Throwable t) {
            Log.d(TAG, "setForeground cover: " + t.getMessage());
        }
    }

    /**
     * The source is scaled about the centre onto a black bitmap of the given size. For example, a
     * 400x200 source drawn into 300x300 with CENTER_CROP gives scale max(0.75, 1.5) = 1.5, so it
     * is drawn at 600x300 with dx = -150, dy = 0, and the sides are cut off. Any other scale type
     * uses min, giving 0.75: 300x150 at dy = 75, with black bars.
     */
    private static BitmapDrawable rasterDrawableForMediaViewForeground(MediaView mediaView, Drawable source, int width, int height, ImageView.ScaleType scaleType) {
        try {
            Drawable d = source.mutate();
            int iw = d.getIntrinsicWidth();
            int ih = d.getIntrinsicHeight();
            // A drawable without an intrinsic size reports values of 0 or below. Treating it as
            // 1x1 scales it to cover the whole bitmap instead of dividing by zero or a negative
            // number.
            if (iw <= 0) {
                iw = 1;
            }
            if (ih <= 0) {
                ih = 1;
            }
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // The opaque black fill shows through wherever a fitted image leaves letterbox bars.
            canvas.drawColor(0xFF000000);
            float scale;
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                scale = Math.max((float) width / iw, (float) height / ih);
            } else {
                scale = Math.min((float) width / iw, (float) height / ih);
            }
            float dx = (width - iw * scale) * 0.5F;
            float dy = (height - ih * scale) * 0.5F;
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            d.setBounds(0, 0, iw, ih);
            d.draw(canvas);
            canvas.restore();
            return new BitmapDrawable(mediaView.getResources(), out);
        } catch (Throwable t) {
            Log.d(TAG, "rasterDrawableForMediaViewForeground: " + t.getMessage());
            return null;
        }
    }

    /**
     * Missing media content, an unusable ratio (zero or less, NaN, infinite) and exceptions all
     * fall back to CENTER_CROP. Only a valid ratio below the bleed threshold gives FIT_CENTER.
     */
    private static ImageView.ScaleType resolveNativeBannerMainImageScaleType(NativeAd nativeAd) {
        try {
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent == null) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            float ar = mediaContent.getAspectRatio();
            if (ar <= 0F || Float.isNaN(ar) || Float.isInfinite(ar)) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            if (ar >= NATIVE_BANNER_BLEED_WIDE_ASPECT_RATIO) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            return ImageView.ScaleType.FIT_CENTER;
        } catch (Throwable t) {
            Log.d(TAG, "resolveNativeBannerMainImageScaleType: " + t.getMessage());
            return ImageView.ScaleType.CENTER_CROP;
        }
    }

    public static boolean nativeBannerBleedUsesLetterboxFit(NativeAd nativeAd) {
        return resolveNativeBannerMainImageScaleType(nativeAd) == ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * FIT_CENTER is applied regardless of the content's aspect ratio.
     */
    public static void applyMediaViewScaleType(MediaView mediaView) {
        if (mediaView == null) {
            return;
        }
        try {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Throwable t) {
            Log.d(TAG, "setImageScaleType: " + t.getMessage());
        }
    }

    /**
     * adjustViewBounds lets the ImageView size itself to the drawable's aspect ratio within its
     * layout limits.
     */
    public static void applyStaticMediaImageLight(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    /**
     * The fraction is clamped to [0.2, 1]. For example, 0.5 on a 2400 px tall screen gives 1200
     * px, so a height of MATCH_PARENT or above 1200 becomes 1200, while WRAP_CONTENT and smaller
     * fixed heights are left alone. A fraction of 0.1 becomes 0.2, or 480 px.
     */
    public static void capMediaContainerHeight(View container, Context context, float maxHeightFraction) {
        if (container == null) {
            return;
        }
        float frac = Math.max(0.2F, Math.min(maxHeightFraction, 1.0F));
        int maxPx = (int) (context.getResources().getDisplayMetrics().heightPixels * frac);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp == null) {
            return;
        }
        if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT || lp.height > maxPx) {
            lp.height = maxPx;
            container.setLayoutParams(lp);
        }
    }

    /**
     * The view is registered as the ad's image asset before any drawable is chosen, so it stays
     * registered even if it ends up hidden. The first main image wins, then the icon when allowed;
     * otherwise, or on an exception, the view is set to GONE.
     */
    public static void prepareMainAssetImageView(
        ImageView imageView,
        NativeAdView adView,
        NativeAd nativeAd,
        boolean allowIconFallback,
        int maxWidth,
        int maxHeight) {
        adView.setImageView(imageView);
        try {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty() && images.get(0).getDrawable() != null) {
                applyDrawableCapped(imageView, images.get(0).getDrawable(), maxWidth, maxHeight);
                imageView.setVisibility(View.VISIBLE);
                return;
            }
            if (allowIconFallback) {
                NativeAd.Image icon = nativeAd.getIcon();
                if (icon != null && icon.getDrawable() != null) {
                    applyDrawableCapped(imageView, icon.getDrawable(), maxWidth, maxHeight);
                    imageView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            imageView.setVisibility(View.GONE);
        } catch (Throwable t) {
            Log.d(TAG, "prepareMainAssetImageView: " + t.getMessage());
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Images are only ever downscaled, never enlarged, keeping their aspect ratio. For example, a
     * 1200x600 bitmap with a 400x400 limit gives scale min(0.333, 0.667) = 0.333, so the result is
     * 400x200. A limit of 0 or below, an unknown intrinsic size, or an image that already fits
     * sets the original drawable.
     */
    private static void applyDrawableCapped(
        ImageView imageView,
        Drawable drawable,
        int maxWidth,
        int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0) {
            imageView.setImageDrawable(drawable);
            return;
        }
        Bitmap sourceBitmap = null;
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        // For a live bitmap, its pixel size replaces the drawable's intrinsic size. A recycled or
        // missing bitmap falls through to the canvas path.
        if (drawable instanceof BitmapDrawable) {
            sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                iw = sourceBitmap.getWidth();
                ih = sourceBitmap.getHeight();
            } else {
                sourceBitmap = null;
            }
        }
        if (iw <= 0 || ih <= 0) {
            imageView.setImageDrawable(drawable);
            return;
        }
        if (iw <= maxWidth && ih <= maxHeight) {
            imageView.setImageDrawable(drawable);
            return;
        }
        float scale = Math.min((float) maxWidth / iw, (float) maxHeight / ih);
        int outW = Math.max(1, Math.round(iw * scale));
        int outH = Math.max(1, Math.round(ih * scale));
        if (sourceBitmap != null) {
            try {
                imageView.setImageBitmap(Bitmap.createScaledBitmap(sourceBitmap, outW, outH, true));
            } catch (Throwable t) {
                Log.d(TAG, "applyDrawableCapped scale: " + t.getMessage());
                imageView.setImageDrawable(drawable);
            }
            return;
        }
        try {
            Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // The x and y factors differ only by rounding of outW and outH, so the aspect ratio
            // stays as it is.
            canvas.scale(outW / (float) iw, outH / (float) ih);
            drawable.setBounds(0, 0, iw, ih);
            drawable.draw(canvas);
            imageView.setImageBitmap(out);
        } catch (Throwable t) {
            Log.d(TAG, "applyDrawableCapped raster: " + t.getMessage());
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * The controller is muted and paused now, and callbacks are installed that pause again
     * whenever the SDK reports a start or play. Posting the pause to the view queues it to run
     * after the callback returns.
     */
    public static void keepVideoPausedWithoutAutoPlay(MediaView mediaView, MediaContent mediaContent) {
        if (mediaView == null || mediaContent == null || !mediaContent.hasVideoContent()) {
            return;
        }
        VideoController videoController = mediaContent.getVideoController();
        if (videoController == null) {
            return;
        }
        try {
            videoController.mute(true);
        } catch (Throwable ignored) {
        }
        try {
            videoController.pause();
        } catch (Throwable ignored) {
        }
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoStart() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoController.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onVideoPlay() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoController.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike keepVideoPausedWithoutAutoPlay, this starts playback on purpose and does not mute.
     * The installed callbacks post a pause as soon as a start or play is reported.
     */
    public static void pauseVideoAtFirstFrame(MediaView mediaView, MediaContent mediaContent) {
        if (mediaView == null || mediaContent == null || !mediaContent.hasVideoContent()) {
            return;
        }
        VideoController videoController = mediaContent.getVideoController();
        if (videoController == null) {
            return;
        }
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoStart() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoController.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onVideoPlay() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoController.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        });
        try {
            videoController.play();
        } catch (Throwable t) {
            Log.d(TAG, "video play: " + t.getMessage());
        }
    }

    /**
     * A visible MediaView with media content takes priority and gets FIT_CENTER plus
     * play-then-pause. Otherwise a visible static ImageView gets the light fit settings, and when
     * neither is visible nothing changes.
     */
    public static void onFullscreenTemplateMediaBound(
        MediaView mediaView,
        ImageView staticImageView,
        NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaView != null && mediaView.getVisibility() == View.VISIBLE && mediaContent != null) {
            applyMediaViewScaleType(mediaView);
            pauseVideoAtFirstFrame(mediaView, mediaContent);
        } else if (staticImageView != null && staticImageView.getVisibility() == View.VISIBLE) {
            applyStaticMediaImageLight(staticImageView);
        }
    }
}
