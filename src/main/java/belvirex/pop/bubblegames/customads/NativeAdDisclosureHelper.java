package belvirex.pop.bubblegames.customads;

import android.view.View;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Joins the native banner layout's AdChoices badge ({@code native_ad_choices}) to the ad.
 */
public class NativeAdDisclosureHelper {

    /** Registers the layout's AdChoices view with the NativeAdView, so the SDK fills it. */
    public static void bindOfficialAdChoices(NativeAdView nativeAdView, View adRoot) {
        View choices = adRoot.findViewById(R.id.native_ad_choices);
        if (choices instanceof AdChoicesView) {
            nativeAdView.setAdChoicesView((AdChoicesView) choices);
        }
    }

    /**
     * Keeps the AdChoices badge visible in its corner box, above the views that binding may have
     * moved or resized.
     */
    public static void applyNativeBannerAdChoicesDisplayBoxAfterNativeBound(View adRoot) {
        View choices = adRoot.findViewById(R.id.native_ad_choices);
        if (choices == null) {
            return;
        }
        choices.setVisibility(View.VISIBLE);
        choices.bringToFront();
    }
}
