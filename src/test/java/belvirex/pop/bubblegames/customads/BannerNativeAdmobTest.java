/*
 * Exercises BannerNative_Admob, which loads a native ad and shows it in an overlay added to the
 * activity's decor view, under Robolectric with the main looper's clock advanced by hand through
 * idle(ms). Listener callbacks are stored in order in events, and onLoaded lets a test look at the
 * views at the instant a new ad arrives. Tests cover layout and reported values of a shown ad,
 * alignment, destroy, retry timing after failures, and when refreshes happen or are held back.
 * Private state such as currentNativeAd and an ad's destroyed flag is read by reflection through
 * field.
 */
package belvirex.pop.bubblegames.customads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerNativeAdmobTest {

    /**
     * Kept so a test can pause and resume the activity and check that refresh stops meanwhile.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private View decor;
    private final List<String> events = new ArrayList<>();
    private BannerNative_Admob banner;
    /** Runs inside onAdLoaded, before any later frame. */
    private Runnable onLoaded = () -> { };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        banner = new BannerNative_Admob(activity, new BannerNativeListener_Admob() {
            @Override public void onAdLoaded() { events.add("loaded"); onLoaded.run(); }
            @Override public void onAdClicked() { events.add("clicked"); }
            @Override public void onAdClosed() { events.add("closed"); }
            @Override public void onAdOpened() { events.add("opened"); }
            @Override public void onAdImpression() { events.add("impression"); }
            @Override public void onAdFailedToLoad(AdError e) { events.add("failed " + e.getCode() + " " + e.getMessage()); }
            @Override public void onPaidEvent(int precision, long micros, String currency) {
                events.add("paid " + precision + " " + micros + " " + currency);
            }
        });
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    /** The banner now shown: the overlay's last child. */
    private NativeAdView shownAd() {
        View ad = decor.findViewById(R.id.native_banner_view);
        ViewGroup overlay = (ViewGroup) ad.getParent();
        return (NativeAdView) overlay.getChildAt(overlay.getChildCount() - 1);
    }

    private static String text(View root, int id) {
        TextView v = root.findViewById(id);
        // Requires the view to be shown and laid out with a non-zero size, so a hidden or
        // collapsed field fails even if its text is right.
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        return v.getText().toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and throws
        // NoSuchFieldException when the name is absent.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void storeAdShowsAtBottomWithEventsValuesAndHeightThenMovesTopAndIsDestroyed() throws Exception {
        banner.loadAd("unit-native-store");
        banner.show();
        // One second of looper time is enough for load, show and layout to complete.
        idle(1000);
        assertEquals(List.of("loaded", "impression", "paid 3 2500 USD"), events);
        NativeAdView ad = shownAd();
        assertNotNull(ad.findViewById(R.id.native_banner_store_row));
        assertEquals("Bubble Pop Saga", text(ad, R.id.native_banner_headline));
        assertEquals("Google Play · 4.5 ★", text(ad, R.id.native_banner_store));
        assertEquals("Install", text(ad, R.id.native_banner_cta));
        assertEquals("Ad", text(ad, R.id.native_banner_ad_attribution));
        ImageView icon = ad.findViewById(R.id.native_banner_icon);
        assertTrue(icon.isShown() && icon.getDrawable() != null && icon.getWidth() > 0);
        MediaView media = ad.findViewById(R.id.native_banner_media);
        assertTrue(media.isShown() && ((ImageView) media.getChildAt(0)).getDrawable() != null);
        ViewGroup choices = ad.findViewById(R.id.native_ad_choices);
        assertTrue(choices.isShown() && choices.getChildCount() == 1);
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        // Bottom alignment means the ad's top y plus its height lands exactly on the decor height.
        assertEquals(decor.getHeight(), at[1] + ad.getHeight());
        assertEquals(ad.getHeight(), banner.getLastBannerHeightPixels());
        assertEquals(ad.getHeight(), banner.computeAdaptiveBannerHeightPx());

        assertEquals("unit-native-store", banner.getAdUnitId());
        assertEquals("example.mediation.StoreAdapter", banner.getMediationAdapterClassName());
        assertEquals("Store Network 1001 Store Native 1001-01", banner.getAdSourceName() + " "
                + banner.getAdSourceId() + " " + banner.getAdSourceInstanceName() + " " + banner.getAdSourceInstanceId());
        // "0.0025" is the 2500 micros of the paid event written as a currency amount.
        assertEquals("0.0025", banner.getMediationValueByKey("ad_value_string"));

        events.clear();
        ad.findViewById(R.id.native_banner_cta).performClick();
        idle(100);
        // One CTA click yields clicked, opened and closed in that order within 100 ms.
        assertEquals(List.of("clicked", "opened", "closed"), events);

        banner.setAlignTop(true);
        idle(100);
        ad.getLocationInWindow(at);
        assertEquals(0, at[1]);

        // Captured before destroy so the ad's destroyed flag can still be checked afterwards.
        Object nativeAd = field(banner, "currentNativeAd");
        View overlay = (View) ad.getParent();
        banner.destroy();
        idle(100);
        // destroy detaches the whole overlay from the window, not just the ad.
        assertNull(overlay.getParent());
        assertTrue((Boolean) field(nativeAd, "destroyed"));
    }

    @Test
    public void rebindingAMediaViewToAnImageAdDropsTheVideoAdsCover() {
        FrameLayout slot = new FrameLayout(activity);
        MediaView media = new MediaView(activity);
        slot.addView(media);
        // Binding the video ad adds a second child beside the MediaView in its parent; rebinding
        // the same MediaView to the image ad removes it again.
        NativeAdMediaOptimizer.applyNativeBannerMediaViewAfterNativeBound(
                media, RefinedFullscreenAdRouterTest.load(activity, "unit-native-video"), true);
        assertEquals(2, slot.getChildCount());
        NativeAdMediaOptimizer.applyNativeBannerMediaViewAfterNativeBound(
                media, RefinedFullscreenAdRouterTest.load(activity, "unit-native-plain"), false);
        assertEquals(1, slot.getChildCount());
    }

    @Test
    public void adWithoutStoreUsesPlainLayoutWithBody() {
        banner.setBannerLayoutStyle(NativeBannerLayoutStyle.AUTO);
        banner.loadAd("unit-native-plain", "section", "game");
        // show(true) puts the banner at the top, as the y of 0 below confirms.
        banner.show(true);
        idle(1000);
        NativeAdView ad = shownAd();
        // With no store the store row is absent, the body is shown, and the store field holds the
        // advertiser's name instead.
        assertNull(ad.findViewById(R.id.native_banner_store_row));
        assertEquals("Fresh Coffee Delivered", text(ad, R.id.native_banner_headline));
        assertEquals("Roasted this week and at your door in two days.", text(ad, R.id.native_banner_body));
        assertEquals("Daily Grind Roasters", text(ad, R.id.native_banner_store));
        assertEquals("Order now", text(ad, R.id.native_banner_cta));
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        assertEquals(0, at[1]);
    }

    @Test
    public void failedLoadRetriesAfter10Then20Then30SecondsOnlyWhileVisible() {
        banner.loadAd("unit-fail");
        banner.show();
        idle(0);
        assertEquals(List.of("failed 2 Network error."), events);
        // Gaps between retries grow by 10 s and stop at 30 s: after the failure at 0 ms, retries
        // fall due at 10 000, 30 000, 60 000 and 90 000 ms.
        long[] waits = {10_000, 20_000, 30_000, 30_000};
        for (int i = 0; i < waits.length; i++) {
            // 100 ms before each retry is due the count is unchanged; at the due time exactly one
            // more failure arrives.
            idle(waits[i] - 100);
            assertEquals(i + 1, events.size());
            idle(100);
            assertEquals(i + 2, events.size());
        }
        // Once hidden no retries run, so two further minutes add no events and the count stays 5.
        banner.hide();
        idle(120_000);
        assertEquals(5, events.size());
    }

    @Test
    public void refreshSwapsInNextAdAfterAtLeast15SecondsAndDestroysOldAdFramesLater() throws Exception {
        // A refresh value of 5 still refreshes only after about 15 s: no second load by 14.5 s,
        // one by 15.5 s.
        banner.loadAd("unit-native-refresh", 5);
        banner.show();
        idle(0);
        String first = text(shownAd(), R.id.native_banner_headline);
        Object firstAd = field(banner, "currentNativeAd");
        List<Object> atSwap = new ArrayList<>();
        // Runs as the second ad is delivered and records that the overlay then holds two children
        // and the first ad is not yet destroyed; by the later checks only one child remains and
        // the first ad is destroyed.
        onLoaded = () -> {
            try {
                atSwap.add(((ViewGroup) shownAd().getParent()).getChildCount());
                atSwap.add(field(firstAd, "destroyed"));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so reflection failures are rethrown as
                // an AssertionError to fail the test.
                throw new AssertionError(e);
            }
        };
        idle(14_500);
        assertEquals(1, count("loaded"));
        idle(1000);
        assertEquals(2, count("loaded"));
        assertNotEquals(first, text(shownAd(), R.id.native_banner_headline));
        assertEquals(List.of(2, false), atSwap);
        assertEquals(1, ((ViewGroup) shownAd().getParent()).getChildCount());
        assertTrue((Boolean) field(firstAd, "destroyed"));
    }

    @Test
    public void noRefreshWhileHiddenPausedOrOffAndAnAdArrivingHiddenStaysHidden() {
        banner.loadAd("unit-native-refresh", 15);
        banner.show();
        idle(1000);
        View overlay = (View) shownAd().getParent();
        banner.hide();
        // Sixty seconds each while hidden, while the activity is paused, and with auto-refresh
        // disabled must bring no new load.
        idle(60_000);
        controller.pause();
        banner.show();
        idle(60_000);
        controller.resume();
        banner.setAutoRefreshEnabled(false);
        idle(60_000);
        assertEquals(1, count("loaded"));

        banner.hide();
        // An explicit load while hidden still fetches an ad but leaves the overlay GONE.
        banner.loadAd("unit-native-refresh", 15);
        idle(60_000);
        assertEquals(2, count("loaded"));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void adArrivingAfterDestroyIsNeverShown() {
        banner.loadAd("unit-native-store");
        banner.show();
        // destroy runs before the looper delivers the load, so no callback fires and no banner
        // view is added.
        banner.destroy();
        idle(1000);
        assertTrue(events.isEmpty());
        assertNull(decor.findViewById(R.id.native_banner_view));
    }
}
