/*
 * Tests NativeBannerAndNormalBanner_Admob, which tries its native unit first and, when that fails,
 * falls back to an adaptive AdView from the banner unit, each shown in its own FrameLayout overlay
 * on the decor view. Callbacks become tokens in events, and takeEvents returns and clears them per
 * phase. The ad inventory file is named by the "ads.inventory" system property; one test points it
 * at a missing file, and restoreInventory puts it back after each test. Cases cover native fill,
 * fallback with sizing and alignment, a single combined failure report, and silence after success.
 */
package belvirex.pop.bubblegames.customads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerAndNormalBanner_AdmobTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own activity,
     * event log and banner.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder events = new StringBuilder();
    private final NativeBannerAndNormalBanner_Admob banner = new NativeBannerAndNormalBanner_Admob(activity,
            new BannerNativeListener_Admob() {
                public void onAdLoaded() { events.append("loaded;"); }
                public void onAdClicked() { events.append("clicked;"); }
                public void onAdClosed() { events.append("closed;"); }
                public void onAdOpened() { events.append("opened;"); }
                public void onAdImpression() { events.append("impression;"); }
                public void onAdFailedToLoad(AdError e) {
                    events.append("failed ").append(e.getCode()).append(' ').append(e.getMessage())
                            .append(" @").append(e.getDomain()).append(';');
                }
                public void onPaidEvent(int precision, long micros, String currency) {
                    // Unlike the other ad tests, this token leaves out precision, e.g. "paid
                    // 2500USD;".
                    events.append("paid ").append(micros).append(currency).append(';');
                }
            });

    /**
     * Read once when the class loads: the property's value then, or "stubs/ads.properties" if it
     * was unset.
     */
    private static final String INVENTORY = System.getProperty("ads.inventory", "stubs/ads.properties");

    @After
    public void restoreInventory() {
        System.setProperty("ads.inventory", INVENTORY);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String takeEvents() {
        String s = events.toString();
        events.setLength(0);
        return s;
    }

    /** The window's overlay (a direct child of the decor view) that holds a view of the given type, or null. */
    private ViewGroup overlayHolding(Class<? extends View> type) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0
                    && type.isInstance(((FrameLayout) child).getChildAt(0))) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    private static int gravity(View v) {
        // Masking keeps only the vertical bits, so TOP or BOTTOM compare equal whatever horizontal
        // gravity is set.
        return ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Test
    public void nativeFillShowsTheNativeBanner() {
        banner.loadAd("unit-native-store", "unit-banner");
        banner.show();
        idle(2000);

        assertEquals("loaded;impression;paid 2500USD;", takeEvents());
        ViewGroup overlay = overlayHolding(NativeAdView.class);
        assertNotNull(overlay);
        // A native fill never creates the AdView overlay.
        assertNull(overlayHolding(AdView.class));
        assertEquals("Bubble Pop Saga",
                ((TextView) overlay.findViewById(R.id.native_banner_headline)).getText().toString());
        overlay.findViewById(R.id.native_banner_cta).performClick();
        idle(100);
        assertEquals("clicked;opened;closed;", takeEvents());
        assertEquals("unit-native-store", banner.getAdUnitId());
        assertEquals("Store Network", banner.getAdSourceName());
        assertEquals("0.0025", banner.getMediationValueByKey("ad_value_string"));

        banner.destroy();
        idle(100);
        assertNull(overlayHolding(NativeAdView.class));
    }

    @Test
    public void nativeFailureFallsBackToAdaptiveBannerThatTheControlsMove() {
        banner.loadAd("unit-fail", "unit-banner");
        banner.show();
        idle(2000);

        // The native failure is not reported; only the fallback banner's load, impression and 700
        // micros payment appear.
        assertEquals("loaded;impression;paid 700USD;", takeEvents());
        assertNull(overlayHolding(NativeAdView.class));
        ViewGroup overlay = overlayHolding(AdView.class);
        AdView adView = (AdView) overlay.getChildAt(0);
        // Screen width in dp is pixels divided by density, truncated; 720 px at density 2.0 gives
        // 360 dp.
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density);
        assertEquals(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
                .getHeightInPixels(activity), adView.getHeight());
        assertEquals("Banner: Try Puzzle Quest free", ((TextView) adView.getChildAt(0)).getText().toString());
        assertEquals(Gravity.BOTTOM, gravity(overlay));
        assertEquals("unit-banner", banner.getAdUnitId());
        assertEquals("Banner Network", banner.getAdSourceName());
        assertEquals("example.mediation.BannerAdapter", banner.getMediationAdapterClassName());
        // "0.0007" is the 700 micros of the paid event as a currency amount.
        assertEquals("0.0007", banner.getMediationValueByKey("ad_value_string"));
        assertEquals(NativeBannerLayoutStyle.AUTO, banner.getBannerLayoutStyle());
        assertEquals(banner.computeAdaptiveBannerHeightPx(), banner.getLastBannerHeightPixels());
        adView.performClick();
        idle(100);
        assertEquals("clicked;opened;closed;", takeEvents());

        banner.hide();
        idle(10);
        assertEquals(View.GONE, overlay.getVisibility());
        // show(true) brings the banner back at the top and moves both the overlay and the AdView
        // inside it.
        banner.show(true);
        idle(10);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Gravity.TOP, gravity(overlay));
        assertEquals(Gravity.TOP, gravity(adView));
        banner.setAlignTop(false);
        idle(10);
        assertEquals(Gravity.BOTTOM, gravity(overlay));
        assertEquals(Gravity.BOTTOM, gravity(adView));

        // A new round starts native-first again and removes the banner.
        banner.loadAd("unit-native-store", "unit-banner");
        // No new show call is needed: the banner is still visible, and the native fill replaces
        // the AdView.
        idle(2000);
        assertEquals("loaded;impression;paid 2500USD;", takeEvents());
        assertNull(overlayHolding(AdView.class));
        assertEquals("unit-native-store", banner.getAdUnitId());
        banner.destroy();
        idle(100);
        assertNull(overlayHolding(NativeAdView.class));
    }

    @Test
    public void failedRoundsReportOneFailure() {
        // Both units fail: a single failure with code 902 in this package's domain joins both
        // errors' codes and messages, and five minutes of looper time add no second report.
        banner.loadAd("unit-fail", "unit-nothing");
        banner.show();
        idle(300_000);
        assertEquals("failed 902 [Native] code=2 msg=Network error. | [Banner] code=3 msg=No fill."
                + " @belvirex.pop.bubblegames.customads;", takeEvents());

        // With only a native unit, its failure is passed on with the SDK's own code, message and
        // domain, and no banner overlay remains.
        banner.loadAd("unit-fail");
        idle(300_000);
        assertEquals("failed 2 Network error. @com.google.android.gms.ads;", takeEvents());
        assertNull(banner.getAdUnitId());
        assertNull(overlayHolding(AdView.class));
    }

    @Test
    public void failuresAfterASuccessStaySilent() {
        banner.loadAd("unit-fail", "unit-banner");
        banner.show();
        idle(2000);
        assertEquals("loaded;impression;paid 700USD;", takeEvents());
        // With the inventory pointing at a missing file, five minutes pass with no event at all
        // and the fallback banner keeps its content.
        System.setProperty("ads.inventory", "no-such-inventory.properties");
        idle(300_000);
        assertEquals("", takeEvents());
        AdView adView = (AdView) overlayHolding(AdView.class).getChildAt(0);
        assertEquals("Banner: Try Puzzle Quest free", ((TextView) adView.getChildAt(0)).getText().toString());

        // Restored mid-test so the next native load can find its inventory again.
        restoreInventory();
        banner.loadAd("unit-native-store", "unit-banner");
        idle(2000);
        assertEquals("loaded;impression;paid 2500USD;", takeEvents());
        System.setProperty("ads.inventory", "no-such-inventory.properties");
        idle(300_000);
        assertEquals("", takeEvents());
        // The native ad stays on screen and no banner overlay appears during the silent five
        // minutes.
        assertNotNull(overlayHolding(NativeAdView.class));
        assertNull(overlayHolding(AdView.class));
    }
}
