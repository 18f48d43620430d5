/*
 * Inflates a native ad layout into this frame and fills the NativeAdView inside it with a Google
 * Mobile Ads NativeAd's headline, call-to-action text, and either its media content or its first
 * static image. onFinishInflate looks up the child views and scales the back button. The
 * one-argument constructor calls onFinishInflate itself, while the constructors taking attributes
 * do not. setNativeAd depends on those lookups having run. destroyNativeAd releases whichever ad
 * was last set.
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

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

public class PopTemplateViewNormalNoIcon extends FrameLayout {
    private NativeTemplateStyle styles;
    private NativeAd nativeAd;
    public TextView delayText;
    public Button backBtn;
    private NativeAdView nativeAdView;

    public static boolean isCanClick = true;

    private TextView primaryView;
    public TextView installBtnText;
    private ImageView adChiceImage;

    public ImageView callToActionView;
    private MediaView mediaView;
    private ImageView mediaImageView;

    /**
     * Percentage shared by every instance and read whenever the back button is scaled; 100 keeps
     * the layout size, and 50 halves it.
     */
    public static int btnSize = 100;

    private int templateType;

    // Constructors
    public PopTemplateViewNormalNoIcon(Context context) {
        super(context);
        initView(context, null);
        // A view built in code is not inflated from XML, so the framework does not call
        // onFinishInflate for it; without this call every view field stays null and setNativeAd
        // fails.
        onFinishInflate();
    }

    public PopTemplateViewNormalNoIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewNormalNoIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }


    public PopTemplateViewNormalNoIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    // Methods
    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }


    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout's children directly under this FrameLayout.
        inflater.inflate(R.layout.pop_native_view_max_no_icon, this);
    }

    /**
     * Only asks for a redraw and relayout; the stored styles are not read anywhere in this class.
     */
    private void applyStyles() {
        invalidate();
        requestLayout();
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        String primary = nativeAd.getHeadline();
        List<NativeAd.Image> images = nativeAd.getImages();
        MediaContent mediaContent = nativeAd.getMediaContent();

        String cta = nativeAd.getCallToAction();

        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "");

        // Registering the call-to-action and headline views tells the NativeAdView which children
        // show those ad assets.
        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setHeadlineView(primaryView);

        installBtnText.setText(cta);
        primaryView.setText(primary);

        boolean iscontainMediaContent = false;

        // When the ad has media content, the MediaView shows it and the static image view is
        // hidden, but it still takes space because it is INVISIBLE rather than GONE.
        if (mediaContent != null) {
            iscontainMediaContent = true;
            mediaView.setVisibility(View.VISIBLE);
            mediaImageView.setVisibility(View.INVISIBLE);
            nativeAdView.setMediaView(mediaView);
            mediaView.setMediaContent(nativeAd.getMediaContent());

        } else {
            // No media content: fall back to the first static image
            mediaView.setVisibility(View.INVISIBLE);
            mediaImageView.setVisibility(View.VISIBLE);
            // Registers the image view as the ad's image asset, because the MediaView is not
            // registered in this branch.
            nativeAdView.setImageView(mediaImageView);

            try {
                // Only the first image is shown. Any exception here is logged and leaves the image
                // view empty, for example when the image list is missing or its drawable fails to
                // load.
                if (!images.isEmpty() && images.size() > 0) {
                    mediaImageView.setImageDrawable(images.get(0).getDrawable());
                }
            } catch (Exception e) {

                Log.e("BSVP NativeCE Error1", e.getMessage());

            }

        }

        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "nativeAdView.setNativeAd");
        // Called after every asset view is registered, so the ad is bound together with the views
        // it should use.
        nativeAdView.setNativeAd(nativeAd);


        // The boolean marks whether each view should be showing. The two media entries carry
        // opposite flags that match the branch taken above.
        NativeAdBoundsDebugger.inspect(
                "max_no_icon",
                nativeAdView,
                new NativeAdBoundsDebugger.NamedView("CTA", callToActionView, true),
                new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, iscontainMediaContent == true),
                new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, iscontainMediaContent != true)
        );


    }

    public void CallOnClick() {
        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "CallOnClick");

    }

    // Method to destroy the NativeAd and clean up resources
    public void destroyNativeAd() {
        // setNativeAd must have been called first, because nativeAd is only assigned there.
        nativeAd.destroy();
    }

    // Lifecycle methods
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Finds the views declared in the inflated layout; the later fields and SetBackBtnSize
        // depend on these lookups.
        nativeAdView = findViewById(R.id.pop_native_view_max_no_icon);
        callToActionView = findViewById(R.id.installbtn);
        mediaView = findViewById(R.id.media_view);
        mediaImageView = findViewById(R.id.mediaimageView);
        primaryView = findViewById(R.id.primary);
        backBtn = findViewById(R.id.backbtn2);
        delayText = findViewById(R.id.delayTime2);
        installBtnText = findViewById(R.id.btntext);
        adChiceImage = findViewById(R.id.adschoice);

        // Runs after backBtn is found, because scaling reads its layout params.
        SetBackBtnSize();

    }


    // Scales the back button by btnSize percent
    public void SetBackBtnSize() {
        ViewGroup.LayoutParams backbtnparams = backBtn.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a width of 120 with btnSize 75
        // becomes 9000 / 100 = 90. Each call rescales the current size, so the scaling compounds
        // if it is called more than once.
        int newwidth = backbtnparams.width * btnSize / 100;
        int newHeight = backbtnparams.height * btnSize / 100;


        Log.i("SetBackBtnSize", "btnSize::" + btnSize + "|||" + newwidth + "||" + newHeight + "Old::" + backbtnparams.width + "||" + backbtnparams.height);
        backbtnparams.width = newwidth;
        backbtnparams.height = newHeight;
        backBtn.setLayoutParams(backbtnparams);
    }

}
