/*
 * Displays one native ad in a full-size layout with a scalable close button. setNativeAd must run
 * after the child views have been looked up. It reads every asset from the ad and writes text,
 * rating and images into the views. It also registers each asset view with the NativeAdView unless
 * NativeAssetSkipMask.shouldSkip reports that asset's key. The ad itself is handed to the
 * NativeAdView only once that view has a non-empty size, which may be during a later layout pass;
 * the ad is also kept so destroyNativeAd can release it.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;

/**
 * Custom view that inflates pop_native_view_max into itself and binds one NativeAd's assets into
 * the NativeAdView inside that layout. Child fields are looked up in onFinishInflate, which runs
 * when this view is inflated from XML, and from the context-only constructor.
 */
public class PopTemplateViewMax extends FrameLayout {


    /**
     * Static, so one value is shared by every instance of this view.
     */
    public static boolean isCanClick = true;
    private int templateType;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private TextView primaryView;
    private TextView secondaryView;
    public ImageView callToActionView;
    public TextView installBtnText;
    private TextView ratingStar;
    private ImageView ratingImage6;
    private ImageView ratingImage7;
    private TextView ratingText5;
    private ImageView iconView;
    private MediaView mediaView;
    private ImageView mediaImageView;
    private ConstraintLayout background;
    public Button backBtn;
    public TextView delayText;
    private ImageView adChiceImage;
    private NativeTemplateStyle styles;
    /**
     * Percentage applied to the close button's layout size by SetBackBtnSize, where 100 leaves it
     * unchanged. Because it is static, it must be set before an instance finishes looking up its
     * views to affect that instance.
     */
    public static int btnSize = 100;

    /**
     * Inflating from code does not trigger onFinishInflate, so this constructor calls it directly
     * to look up the child views. The XML constructors get that call from the layout inflater
     * instead.
     */
    public PopTemplateViewMax(Context context) {
        super(context);
        initView(context, null);
        onFinishInflate();
    }

    public PopTemplateViewMax(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewMax(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public PopTemplateViewMax(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * Stores the style and then asks for a redraw and a relayout.
     */
    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }

    /**
     * Null until onFinishInflate has looked up the inner ad view.
     */
    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }


    public void initView(Context context, AttributeSet attrs) {

        // Passing this view as the root attaches the layout's children directly under this
        // FrameLayout, which is what lets onFinishInflate find them with findViewById.
        LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pop_native_view_max, this);

    }


    // 應用樣式（這是一個簡單的實現，您可能需要根據您的需求進行擴充）
    private void applyStyles() {
        invalidate();
        requestLayout();
    }
    /**
     * True only when the store is non-empty and the advertiser is null or empty. Any non-empty
     * advertiser gives false whatever the store is.
     */
    public boolean adHasOnlyStore(NativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }
    // 設置 NativeAd 組件
    public void setNativeAd(final NativeAd nativeAd) {
        // Kept so destroyNativeAd releases the most recent ad passed in.
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        final NativeAd.Image icon = nativeAd.getIcon();
        final List<NativeAd.Image> images = nativeAd.getImages();
        final MediaContent mediaContent = nativeAd.getMediaContent();

        Log.i("BSVP NativeCE","store:" + store + " advertiser:" + advertiser + " headline:" + headline + " body:" + body + " cta:" + cta + " starRating:" + starRating + " images:" + images.size());
        // The skip set is loaded once per call and checked for each asset key below. A skipped
        // asset still has its content shown, but its slot on the NativeAdView is set to null
        // instead of to the view.
        Set<String> skipAssets = NativeAssetSkipMask.load();
        // Call to action
        if (!NativeAssetSkipMask.shouldSkip(skipAssets, "cta")) {
            nativeAdView.setCallToActionView(callToActionView);
        } else {
            nativeAdView.setCallToActionView(null);
            Log.i("BSVP NativeCE", "SKIP register cta");
        }
        // Headline
        if (!NativeAssetSkipMask.shouldSkip(skipAssets, "headline")) {
            nativeAdView.setHeadlineView(primaryView);
        } else {
            nativeAdView.setHeadlineView(null);
            Log.i("BSVP NativeCE", "SKIP register headline");
        }
        // A null or zero rating counts as no rating: 0.0 hides the stars, while 3.5 shows them.
        boolean hasStarRating = starRating != null && starRating > 0.0;
        boolean mediaRegisteredToNativeAdView = false;
        boolean storeOrAdvertiserRegisteredToNativeAdView = false;
        // Three cases fill the secondary line. Store only shows the store and registers it as the
        // store view. Neither store nor advertiser leaves the line blank and registers nothing. An
        // advertiser, with or without a store, is shown and registered as the advertiser view.
        // Both registering branches use the "store" skip key.
        if(adHasOnlyStore(nativeAd)){
            secondaryView.setText(store);
            // Store/Advertiser
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "store")) {
                nativeAdView.setStoreView(secondaryView);
                storeOrAdvertiserRegisteredToNativeAdView = true;
            } else {
                nativeAdView.setStoreView(null);
                Log.i("BSVP NativeCE", "SKIP register store");
            }
        } else if(TextUtils.isEmpty(advertiser)){
            secondaryView.setText("");
        } else {
            secondaryView.setText(advertiser);
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "store")) {
                nativeAdView.setAdvertiserView(secondaryView);
                storeOrAdvertiserRegisteredToNativeAdView = true;
            } else {
                nativeAdView.setAdvertiserView(null);
                Log.i("BSVP NativeCE", "SKIP register store/advertiser");
            }
        }
        primaryView.setText(headline);
        installBtnText.setText(cta);

        // Star rating
        if(hasStarRating){
            ratingStar.setVisibility(View.VISIBLE);
            ratingImage6.setVisibility(View.VISIBLE);
            ratingImage7.setVisibility(View.VISIBLE);
            // The extra rating label stays hidden even when a rating exists; only the number and
            // the two star images are shown.
            ratingText5.setVisibility(View.GONE);
            // One decimal place: 4.0 prints "4.0" and 4.56 prints "4.6".
            DecimalFormat decimalFormat =new DecimalFormat("0.0");
            ratingStar.setText(decimalFormat.format(starRating));
        }else{
            ratingStar.setVisibility(View.GONE);
            ratingImage6.setVisibility(View.GONE);
            ratingImage7.setVisibility(View.GONE);
            ratingText5.setVisibility(View.GONE);
        }

        //Icon
        boolean iconRegisteredToNativeAdView = false;
        // The icon also depends on the rating. An ad that has an icon but no positive rating keeps
        // the icon view GONE and unregistered.
        if(hasStarRating && icon != null){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "icon")) {
                nativeAdView.setIconView(iconView);
                iconRegisteredToNativeAdView = true;
            } else {
                nativeAdView.setIconView(null);
                Log.i("BSVP NativeCE", "SKIP register icon");
            }
        }else{
            iconView.setVisibility(View.GONE);
        }

        // Only one of the two media views is visible. INVISIBLE, rather than GONE, keeps the
        // hidden one's space in the layout.
        if(mediaContent != null){
            // MediaView
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "media")) {
                nativeAdView.setMediaView(mediaView);
                mediaRegisteredToNativeAdView = true;
            } else {
                nativeAdView.setMediaView(null);
                Log.i("BSVP NativeCE", "SKIP register media");
            }
            mediaView.setVisibility(View.VISIBLE);
            mediaImageView.setVisibility(View.INVISIBLE);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }else{
            // Image
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "image")) {
                nativeAdView.setImageView(mediaImageView);
            } else {
                nativeAdView.setImageView(null);
                Log.i("BSVP NativeCE", "SKIP register image");
            }
            mediaView.setVisibility(View.INVISIBLE);
            mediaImageView.setVisibility(View.VISIBLE);
            // Only the first image is shown. An empty list leaves the image view as it was, and
            // any exception while reading the drawable is logged instead of thrown.
            try {
                if(!images.isEmpty() && images.size()>0){
                    mediaImageView.setImageDrawable(images.get(0).getDrawable());
                }
            }catch (Exception e){
                Log.e("BSVP NativeCE Error1", e.getMessage());
            }
        }

        Log.i("BSVP NativeCE", "nativeAdView.setNativeAd");
        // The registration flags travel with the ad so the deferred bind can report which views
        // were registered.
        bindNativeAdAfterLayout(nativeAd, mediaRegisteredToNativeAdView, storeOrAdvertiserRegisteredToNativeAdView, iconRegisteredToNativeAdView);

    }

    // Binds the ad once the NativeAdView has a non-empty size
    private void bindNativeAdAfterLayout(final NativeAd nativeAd,
                                         final boolean mediaRegistered,
                                         final boolean storeOrAdvertiserRegistered,
                                         final boolean iconRegistered) {
        // Calls setNativeAd on the inner view, then passes each child with its registration flag
        // to NativeAdBoundsDebugger. The media image's flag is the opposite of the media view's,
        // because setNativeAd registers at most one of the two.
        final Runnable bind = new Runnable() {
            @Override
            public void run() {
                nativeAdView.setNativeAd(nativeAd);
                NativeAdBoundsDebugger.inspect(
                        "max",
                        nativeAdView,
                        new NativeAdBoundsDebugger.NamedView("CTA_installbtn", callToActionView, true),
                        new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                        new NativeAdBoundsDebugger.NamedView("Store_secondary", secondaryView, storeOrAdvertiserRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, !mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("Icon", iconView, iconRegistered),
                        new NativeAdBoundsDebugger.NamedView("CTA_btntext", installBtnText, false),
                        new NativeAdBoundsDebugger.NamedView("StarText", ratingStar, false)
                );
            }
        };
        // Binds at once when a completed layout has already given the view a positive width and
        // height.
        if (nativeAdView.isLaidOut() && nativeAdView.getWidth() > 0 && nativeAdView.getHeight() > 0) {
            bind.run();
        } else {
            // Otherwise this waits for the first layout pass that yields a positive size and
            // ignores passes with zero width or height. If the view never gets a size, the ad is
            // never bound.
            nativeAdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left > 0 && bottom - top > 0) {
                        // Removing the listener before binding makes the bind happen once, not on
                        // every later layout change.
                        nativeAdView.removeOnLayoutChangeListener(this);
                        bind.run();
                    }
                }
            });
        }
    }

    public void CallOnClick(){
        Log.i("BSVP NativeCE", "CallOnClick");
    }

    /**
     * Releases the ad stored by the last setNativeAd call, so it must come after at least one such
     * call.
     */
    public void destroyNativeAd() {
        nativeAd.destroy();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // These ids are searched in this view's own subtree, which initView has already filled
        // from the inflated layout.
        nativeAdView = findViewById(R.id.pop_native_view_normal);
        primaryView = findViewById(R.id.primary);
        secondaryView = findViewById(R.id.secondary2);
        callToActionView = findViewById(R.id.installbtn);
        installBtnText = findViewById(R.id.btntext);
        iconView = findViewById(R.id.icon);
        // The icon view is prepared once here, before any ad drawable is set on it.
        NativeAdIconRoundHelper.apply(iconView);
        mediaView = findViewById(R.id.media_view);
        mediaImageView = findViewById(R.id.mediaimageView);
        ratingStar = findViewById(R.id.startNum);
        ratingImage6 = findViewById(R.id.imageView6);
        ratingImage7 = findViewById(R.id.imageView7);
        ratingText5 = findViewById(R.id.textView5);
        backBtn = findViewById(R.id.backbtn2);
        delayText = findViewById(R.id.delayTime2);
        adChiceImage = findViewById(R.id.adchoice);

        // Runs only after backBtn is found, since it reads that button's layout params.
        SetBackBtnSize();
    }
    /**
     * Scales the button's width and height by btnSize percent using integer division: a 120 by 90
     * button at btnSize 80 becomes 96 by 72. It expects fixed pixel sizes in the layout, because
     * scaling the negative MATCH_PARENT or WRAP_CONTENT constants does not give a size.
     */
    public void SetBackBtnSize(){
        ViewGroup.LayoutParams params2 = backBtn.getLayoutParams();
        int targetHeight2 = params2.height * btnSize / 100;
        int targetWidth2 = params2.width * btnSize / 100;
        Log.i("SetBackBtnSize", "btnSize::"+btnSize+"|||"+targetWidth2+"||"+targetHeight2 + "Old::" + params2.width + "||" + params2.height);
        params2.width = targetWidth2;
        params2.height = targetHeight2;
        backBtn.setLayoutParams(params2);
    }
}
