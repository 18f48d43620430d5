/*
 * Shows one native ad in a layout with the icon at the top and a close button whose label follows
 * the device language. setNativeAd needs onFinishInflate to have looked up the child views first.
 * It sets the close label and fills the headline, call-to-action text, icon and media. It also
 * registers each asset view with the NativeAdView unless NativeAssetSkipMask.shouldSkip reports
 * that asset's key. Binding the ad itself waits until the NativeAdView has a positive width and
 * height, and the last ad is kept for destroyNativeAd.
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

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PopTemplateViewMaxIconTop extends FrameLayout {


    /**
     * Static, so one value is shared by every instance of this view.
     */
    public static boolean isCanClick = true;
    public static long delayTime = 5000;
    private int templateType;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private TextView primaryView;
    public ConstraintLayout adsposlayout;
    public ImageView callToActionView;
    public TextView installBtnText;
    private ImageView iconView;
    private MediaView mediaView;
    private ImageView mediaImageView;
    public Button backBtn;
    public TextView backBtnText;
    public TextView delayText;
    private ImageView adChiceImage;
    private NativeTemplateStyle styles;
    /**
     * Percentage applied to the close button size in SetBackBtnSize. It is static, so it is shared
     * by all instances and must be set before a view looks up its children to affect it.
     */
    public static int btnSize = 100;

    /**
     * Code inflation does not call onFinishInflate, so this constructor calls it itself. The XML
     * constructors rely on the inflater to do so.
     */
    public PopTemplateViewMaxIconTop(Context context) {
        super(context);
        initView(context, null);
        onFinishInflate();
    }

    public PopTemplateViewMaxIconTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewMaxIconTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public PopTemplateViewMaxIconTop(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }

    /**
     * Null until onFinishInflate has run.
     */
    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }


    public void initView(Context context, AttributeSet attrs) {

        LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root puts the layout's children under this FrameLayout,
        // where onFinishInflate finds them.
        inflater.inflate(R.layout.pop_native_view_max_icon_top, this);
    }


    // 應用樣式（這是一個簡單的實現，您可能需要根據您的需求進行擴充）
    private void applyStyles() {
        invalidate();
        requestLayout();
    }
    /**
     * True only for a non-empty store combined with a null or empty advertiser.
     */
    public boolean adHasOnlyStore(NativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }
    // 設置 NativeAd 組件
    public void setNativeAd(final NativeAd nativeAd) {
        // Stored so destroyNativeAd can release the most recently bound ad.
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        final String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        final NativeAd.Image icon = nativeAd.getIcon();
        final List<NativeAd.Image> images = nativeAd.getImages();
        final MediaContent mediaContent = nativeAd.getMediaContent();

        // The close label is refreshed on every bind from the current default locale.
        backBtnText.setText(GetBackBtnTextString());

        Log.i("BSVP NativeCE","store:" + store + " advertiser:" + advertiser + " headline:" + headline + " body:" + body + " cta:" + cta + " starRating:" + starRating + " images:" + images.size());
        // Loaded once per call. A skipped asset keeps its content on screen but has its
        // NativeAdView slot set to null.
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
        boolean mediaRegisteredToNativeAdView = false;
        boolean iconRegisteredToNativeAdView = false;
        primaryView.setText(headline);
        installBtnText.setText(cta);

        // The icon shows whenever the ad supplies one, regardless of rating; without one the icon
        // view is GONE and stays unregistered.
        if(icon != null){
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

        // A media content object takes priority over still images. The unused view is made
        // INVISIBLE so it keeps its layout space.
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
            // Only the first image is used. An empty list leaves the image unchanged, and a
            // failure while reading the drawable is logged instead of propagated.
            try {
                if(!images.isEmpty() && images.size()>0){
                    mediaImageView.setImageDrawable(images.get(0).getDrawable());
                }
            }catch (Exception e){
                Log.e("BSVP NativeCE Error1", e.getMessage());
            }
        }

        Log.i("BSVP NativeCE", "nativeAdView.setNativeAd");
        // Passes the registration flags along so the deferred bind can report which asset views
        // were registered.
        bindNativeAdAfterLayout(nativeAd, mediaRegisteredToNativeAdView, iconRegisteredToNativeAdView);

        ShowAnim();
    }

    // Binds the ad once the NativeAdView has a non-empty size
    private void bindNativeAdAfterLayout(final NativeAd nativeAd, final boolean mediaRegistered, final boolean iconRegistered) {
        // Binds the ad to the inner view, then hands each child and its registration flag to
        // NativeAdBoundsDebugger. The media image flag is the inverse of the media view flag
        // because at most one of them is registered.
        final Runnable bind = new Runnable() {
            @Override
            public void run() {
                nativeAdView.setNativeAd(nativeAd);
                NativeAdBoundsDebugger.inspect(
                        "max_icon_top",
                        nativeAdView,
                        new NativeAdBoundsDebugger.NamedView("CTA_installbtn", callToActionView, true),
                        new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                        new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, !mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("Icon", iconView, iconRegistered),
                        new NativeAdBoundsDebugger.NamedView("CTA_btntext", installBtnText, false)
                );
            }
        };
        // A view that has completed a layout with positive width and height is bound immediately.
        if (nativeAdView.isLaidOut() && nativeAdView.getWidth() > 0 && nativeAdView.getHeight() > 0) {
            bind.run();
        } else {
            // Otherwise this waits for a layout pass with a positive size and ignores zero-sized
            // ones. If none ever arrives, the ad stays unbound.
            nativeAdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left > 0 && bottom - top > 0) {
                        // The listener removes itself first so the ad is bound only once.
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
     * Destroys the ad from the last setNativeAd call, so at least one such call must have
     * happened.
     */
    public void destroyNativeAd() {
        nativeAd.destroy();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // All lookups search this view's subtree, which initView has already filled.
        nativeAdView = findViewById(R.id.pop_native_view_max_icon_top);
        primaryView = findViewById(R.id.primary);

        callToActionView = findViewById(R.id.installbtn);

        installBtnText = findViewById(R.id.btntext);

        iconView = findViewById(R.id.icon);
        // The icon view is prepared once, before any ad icon drawable is set.
        NativeAdIconRoundHelper.apply(iconView);
        mediaView = findViewById(R.id.media_view);
        mediaImageView = findViewById(R.id.mediaimageView);
        backBtn = findViewById(R.id.backbtn2);
        backBtnText = findViewById(R.id.btntext2);
        delayText = findViewById(R.id.delayTime2);
        adChiceImage = findViewById(R.id.adchoice);
        adsposlayout = findViewById(R.id.adsposlayout);
        // Must follow the backBtn lookup, since it reads that button's layout params.
        SetBackBtnSize();
    }

    /**
     * Multiplies the layout width and height by btnSize and divides by 100 with integer division:
     * 100 by 50 at btnSize 150 becomes 150 by 75. Only fixed pixel sizes scale meaningfully; the
     * negative MATCH_PARENT and WRAP_CONTENT constants are not sizes.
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

    private void ShowAnim(){
    }

    /**
     * Picks the close label from the language part of the default locale only, so the region is
     * ignored: zh_TW gives "zh" and pt_BR gives "pt". English and any language not listed fall
     * back to "Close".
     */
    private String GetBackBtnTextString(){
        String strTdDscription = "Close";
        String lang = Locale.getDefault().getLanguage();
        Log.i("GetBackBtnTextString", lang);
        switch (lang) {
            case "zh":
                strTdDscription = "关闭";
                break;
            case "en":
                strTdDscription = "Close";
                break;
            case "de":
                strTdDscription = "Schließen";
                break;
            case "es":
                strTdDscription = "Cerrar";
                break;
            case "fr":
                strTdDscription = "Fermer";
                break;
            case "it":
                strTdDscription = "Chiudere";
                break;
            case "ja":
                strTdDscription = "閉じる";
                break;
            case "ko":
                strTdDscription = "닫기";
                break;
            case "hi":
                strTdDscription = "बंद करें";
                break;
            case "id":
                strTdDscription = "Tutup";
                break;
            case "pt"://葡萄牙語
                strTdDscription = "Fechar";
                break;
            case "ru":
                strTdDscription = "Закрыть";
                break;
            case "tr":
                strTdDscription = "Kapat";
                break;
            case "th":
                strTdDscription = "ปิด";
                break;
            case "vi":
                strTdDscription = "Đóng";
                break;
            case "pl":
                strTdDscription = "Zamknij";
                break;
        }
        return strTdDscription;
    }
}
