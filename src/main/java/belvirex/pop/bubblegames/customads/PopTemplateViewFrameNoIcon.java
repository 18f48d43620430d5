/*
 * A FrameLayout that shows a native ad without icon, secondary line or rating. It inflates its own
 * layout, binds the headline, call-to-action, media views, back button and delay text, and fills
 * them from a NativeAd. Binding happens in onFinishInflate, which the framework calls after XML
 * inflation and the one-argument constructor calls by hand, so setNativeAd must come after it.
 * setNativeAd registers the headline, the call-to-action and whichever media view it fills, then
 * calls nativeAdView.setNativeAd and reports the views to a bounds debugger.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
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

import java.util.List;

public class PopTemplateViewFrameNoIcon  extends FrameLayout {

    /**
     * This static is separate from PopTemplateViewFrame.btnSize; setting one does not change the
     * other. It is read when views are bound.
     */
    public static int btnSize=100;
    public static boolean isCanClick =true;
    private  NativeAd nativeAd;
    private int templateType;
    private NativeAdView nativeAdView;
    private NativeTemplateStyle styles;
    private  TextView primaryView;
    public ImageView callToActionView;
    public TextView installBtnText;

    private ImageView  mediaImageView,adChiceImage;
    private ConstraintLayout background;
    public Button backBtn;
    public TextView delayText;
    private MediaView mediaView;

    /**
     * Made in code, not from XML: inflates the layout and looks up the child views itself.
     */
    public PopTemplateViewFrameNoIcon(@NonNull Context context) {
        super(context);
        initView(context, null);
        // The framework does not call onFinishInflate for a view built in code, so it is called
        // here after inflation.
        onFinishInflate();
    }

    public PopTemplateViewFrameNoIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewFrameNoIcon(@NonNull Context context,
                                   @Nullable AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public PopTemplateViewFrameNoIcon(@NonNull Context context,
                                   @Nullable AttributeSet attrs,
                                   int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }
    public NativeAdView getNativeAdView(){
        return nativeAdView;
    }
    public void initView(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The no-icon layout is attached as children of this frame.
        inflater.inflate(R.layout.pop_native_view_frame_no_icon, this);
    }
    private void applyStyles() {
        invalidate();
        requestLayout();
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // The store value is not kept; advertiser appears only in the log.
        nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String cta = nativeAd.getCallToAction();
        List<NativeAd.Image> images=nativeAd.getImages();
        MediaContent mediaContent = nativeAd.getMediaContent();
        Log.i("BSVP NativeCE", " advertiser:" + advertiser + " headline:" + headline + " cta:" + cta + " images:" + images.size());

        {
            // Asset views are registered before nativeAdView.setNativeAd so the SDK links them to
            // this ad.
            nativeAdView.setCallToActionView(callToActionView);
            nativeAdView.setHeadlineView(primaryView);
            primaryView.setText(headline);
            installBtnText.setText(cta);
            // MediaContent goes in the MediaView; otherwise the ImageView is used. The unused one
            // is INVISIBLE, so it keeps its layout space.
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
                    // Only the first image is used; an empty list leaves the ImageView's current
                    // drawable in place.
                    if(!images.isEmpty() && images.size()>0)
                        mediaImageView.setImageDrawable(images.get(0).getDrawable());
                }
                catch (Exception e){
                    Log.e("BSVP NativeCE Error1",e.getMessage());
                }
            }
            Log.i("BSVP NativeCE", "nativeAdView.setNativeAd");
            // This runs after the headline, call-to-action and media views are filled and
            // registered.
            nativeAdView.setNativeAd(nativeAd);

            // The media flags follow which of the two media views was used.
            NativeAdBoundsDebugger.inspect(
                    "frame_no_icon",
                    nativeAdView,
                    new NativeAdBoundsDebugger.NamedView("CTA", callToActionView, true),
                    new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                    new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaContent != null),
                    new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, mediaContent == null));
        }
    }
    public void CallOnClick()
    {
        Log.i("BSVP NativeCE", "CallOnClick");
    }
    public void destroyNativeAd()
    {
        nativeAd.destroy();
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Every view field stays null until this lookup runs.
        nativeAdView=findViewById(R.id.pop_native_view_frame);
        primaryView=findViewById(R.id.primary);
        callToActionView=findViewById(R.id.installbtn);
        installBtnText=findViewById(R.id.btntext);
        mediaView = findViewById(R.id.media_view);
        mediaImageView=findViewById(R.id.mediaimageView);

        backBtn=findViewById(R.id.backbtn2);
        delayText=findViewById(R.id.delayTime2);
        adChiceImage=findViewById(R.id.adchoice);
        // It runs last, so backBtn is already bound.
        SetBackBtnSize();
    }
    public void SetBackBtnSize()
    {
        ViewGroup.LayoutParams params = backBtn.getLayoutParams();
        // The size is scaled by btnSize percent with integer division: at 80, 50 px becomes 40,
        // and at 100 it stays 50.
        int newHeight=params.height*btnSize/100;
        int newWidth=params.width*btnSize/100;
        Log.i("SetBackBtnSize", "btnSize::"+btnSize + "|||"+newWidth+"||"+newHeight+"Old::"+params.width+"||"+params.height);
        params.width=newWidth;
        params.height=newHeight;
        backBtn.setLayoutParams(params);
    }
}
