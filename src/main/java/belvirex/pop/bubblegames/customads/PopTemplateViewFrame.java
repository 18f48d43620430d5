/*
 * A FrameLayout that inflates a native ad layout into itself, binds its child views once and fills
 * them from a Google Mobile Ads NativeAd. Binding happens in onFinishInflate: the framework calls
 * it after XML inflation, and the one-argument constructor calls it by hand, so setNativeAd must
 * come after. setNativeAd chooses the secondary text, rating, icon and media view from the ad's
 * fields and registers each filled view with the NativeAdView. Only then does it call
 * nativeAdView.setNativeAd and pass the views to a bounds debugger. The static btnSize percentage
 * scales the back button at bind time, so it must be set before a frame is created.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.DecimalFormat;
import java.util.List;

public class PopTemplateViewFrame  extends FrameLayout {

    /**
     * This percentage is applied to the back button's layout width and height by SetBackBtnSize.
     * Every instance shares it, and it is read only when views are bound.
     */
    public static int btnSize=100;
    public static boolean isCanClick =true;
    private  NativeAd nativeAd;
    private int templateType;
    private NativeAdView nativeAdView;
    private NativeTemplateStyle styles;
    private  TextView primaryView;
    private  TextView
            secondaryView;
    private ImageView ratingImage7,ratingImage6;
    public ImageView callToActionView;
    public TextView installBtnText;
    private ImageView iconView,mediaImageView,adChiceImage;
    private TextView ratingStar,ratingText5;
    private ConstraintLayout background;
    public Button backBtn;
    public TextView delayText;
    private MediaView mediaView;

    /**
     * Made in code, not from XML: inflates the layout and looks up the child views itself.
     */
    public PopTemplateViewFrame(@NonNull Context context) {
        super(context);
        initView(context, null);
        // This must follow initView, because the lookups need the inflated children.
        onFinishInflate();
    }

    public PopTemplateViewFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // For XML inflation the framework calls onFinishInflate afterwards, which binds the views.
        initView(context, attrs);
    }

    public PopTemplateViewFrame(@NonNull Context context,
                                   @Nullable AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public PopTemplateViewFrame(@NonNull Context context,
                                   @Nullable AttributeSet attrs,
                                   int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * The style object is stored, and then only a redraw and a relayout are requested.
     */
    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }
    public NativeAdView getNativeAdView(){
        return nativeAdView;
    }
    public void initView(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached as children of this frame, so findViewById on this frame finds
        // them.
        inflater.inflate(R.layout.pop_native_view_frame, this);
    }
    private void applyStyles() {
        invalidate();
        requestLayout();
    }
    /**
     * True only when a store is present and the advertiser is empty. For example, store set with
     * advertiser null gives true; both set gives false.
     */
    public boolean adHasOnlyStore(NativeAd nativeAd)
    {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();
        List<NativeAd.Image> images=nativeAd.getImages();
        MediaContent mediaContent = nativeAd.getMediaContent();
        Log.i("BSVP NativeCE", "store:" + store + " advertiser:" + advertiser + " headline:" + headline + " body:" + body + " cta:" + cta + " starRating:" + starRating + " images:" + images.size());

        {
            // Asset views are registered before nativeAdView.setNativeAd so the SDK links them to
            // this ad.
            nativeAdView.setCallToActionView(callToActionView);
            nativeAdView.setHeadlineView(primaryView);
            boolean hasStarRating=false;
            if(starRating!=null && starRating>0)
                hasStarRating=true;
            // The secondary line shows the store, else the advertiser, else it is cleared. It is
            // registered as the store or advertiser view to match, and not registered when empty.
            // When both store and advertiser are present, the advertiser wins.
            if(adHasOnlyStore(nativeAd)) {
                secondaryView.setText(store);
                nativeAdView.setStoreView(secondaryView);
            } else if(!TextUtils.isEmpty(advertiser)){
                secondaryView.setText(advertiser);
                nativeAdView.setAdvertiserView(secondaryView);
            } else {
                secondaryView.setText("");
            }
            primaryView.setText(headline);
            installBtnText.setText(cta);
            if(starRating!=null && starRating>0) {
                ratingStar.setVisibility(View.VISIBLE);
                ratingImage6.setVisibility(View.VISIBLE);
                ratingImage7.setVisibility(View.VISIBLE);
                ratingText5.setVisibility(View.GONE);
                // This gives one decimal place: 4.46 becomes "4.5" and 4.0 becomes "4.0".
                DecimalFormat dec = new DecimalFormat("0.0");
                ratingStar.setText(dec.format(starRating));
            } else {
                ratingStar.setVisibility(View.GONE);
                ratingImage6.setVisibility(View.GONE);
                ratingImage7.setVisibility(View.GONE);
                ratingText5.setVisibility(View.GONE);
            }
            // The icon is shown and registered only when the ad also has a positive star rating;
            // an icon without one is hidden.
            if(hasStarRating && icon != null)
            {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon.getDrawable());
                nativeAdView.setIconView(iconView);
            }
            else
                iconView.setVisibility(View.GONE);
            // MediaContent goes in the MediaView; otherwise the first image goes in the plain
            // ImageView. The unused one is INVISIBLE rather than GONE, so it keeps its layout
            // space.
            if(mediaContent!=null) {
                nativeAdView.setMediaView(mediaView);
                mediaView.setVisibility(View.VISIBLE);
                mediaImageView.setVisibility(View.INVISIBLE);
                mediaView.setMediaContent(nativeAd.getMediaContent());
            }
            else {
                nativeAdView.setImageView(mediaImageView);
                mediaView.setVisibility(View.INVISIBLE);
                mediaImageView.setVisibility(View.VISIBLE);
                try {
                    if(!images.isEmpty() && images.size()>0)
                        mediaImageView.setImageDrawable(images.get(0).getDrawable());
                }
                catch (Exception e){
                    Log.e("BSVP NativeCE Error1",e.getMessage());
                }
            }
            Log.i("BSVP NativeCE", "nativeAdView.setNativeAd");
            // This runs after every asset view is filled and registered.
            nativeAdView.setNativeAd(nativeAd);

            // The media flags follow which of the two media views was used for this ad.
            NativeAdBoundsDebugger.inspect(
                    "frame",
                    nativeAdView,
                    new NativeAdBoundsDebugger.NamedView("CTA_installbtn", callToActionView, true),
                    new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                    new NativeAdBoundsDebugger.NamedView("Store_secondary", secondaryView, true),
                    new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaContent != null),
                    new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, mediaContent == null),
                    new NativeAdBoundsDebugger.NamedView("Icon", iconView, false),
                    new NativeAdBoundsDebugger.NamedView("CTA_btntext", installBtnText, false));
        }
    }
    public void CallOnClick()
    {
        Log.i("BSVP NativeCE", "CallOnClick");
    }
    public void destroyNativeAd()
    {
        // This acts on the ad stored by the last setNativeAd call.
        nativeAd.destroy();
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Every view field stays null until this lookup runs.
        nativeAdView=findViewById(R.id.pop_native_view_frame);
        primaryView=findViewById(R.id.primary);
        secondaryView=findViewById(R.id.secondary2);
        callToActionView=findViewById(R.id.installbtn);
        installBtnText=findViewById(R.id.btntext);
        iconView=findViewById(R.id.icon);
        // The icon helper runs at bind time, before setNativeAd sets any drawable.
        NativeAdIconRoundHelper.apply(iconView);
        mediaView = findViewById(R.id.media_view);
        mediaImageView=findViewById(R.id.mediaimageView);
        ratingStar=findViewById(R.id.startNum);
        ratingImage6=findViewById(R.id.imageView6);
        ratingImage7=findViewById(R.id.imageView7);
        ratingText5=findViewById(R.id.textView5);
        backBtn=findViewById(R.id.backbtn2);
        delayText=findViewById(R.id.delayTime2);
        adChiceImage=findViewById(R.id.adchoice);
        // It runs last, so backBtn is already bound.
        SetBackBtnSize();
    }
    public void SetBackBtnSize()
    {
        ViewGroup.LayoutParams params = backBtn.getLayoutParams();
        // Integer scaling of the laid-out size: at btnSize 80, 50 px becomes 40 (50 * 80 / 100),
        // and at 100 the size is unchanged. Multiplying before dividing keeps precision until the
        // final truncation.
        int newHeight=params.height*btnSize/100;
        int newWidth=params.width*btnSize/100;
        Log.i("SetBackBtnSize", "btnSize::"+btnSize + "|||"+newWidth+"||"+newHeight+"Old::"+params.width+"||"+params.height);
        params.width=newWidth;
        params.height=newHeight;
        backBtn.setLayoutParams(params);
    }
}
