/*
 * Drives AppOpen_Native_Admob through load, show and close under Robolectric, logging each
 * listener callback as a "name;" token in events so tests can assert exact order. show() hands the
 * ad to NativeActivity through its static fields and starts an intent; launch() turns that intent
 * into a real NativeActivity whose content view is the template picked by
 * NativeActivity.templateType. Those statics outlive each test, so resetStatics restores them
 * afterwards. Unit ids such as "unit-native-store" and "unit-fail" resolve to fixed ad responses
 * whose values the assertions spell out.
 */
package belvirex.pop.bubblegames.customads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The app-open native ad shown full screen by NativeActivity's templates. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenNativeAdTest {

    /**
     * Tests clear this with setLength(0) between phases so each assertion sees only that phase's
     * callbacks.
     */
    private final StringBuilder events = new StringBuilder();
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetStatics() {
        // Put back to 0, false and 100 so one test's template, rewarded flag or button size does
        // not carry into the next.
        NativeActivity.templateType = 0;
        NativeActivity.isRV = false;
        PopTemplateViewMaxIconTop.btnSize = 100;
    }

    private AppOpen_Native_Admob newAd() {
        // Each callback becomes one token; the paid event writes precision, micros and currency,
        // e.g. "paid 3 2500 USD;".
        return new AppOpen_Native_Admob(game, new InterstitialListener_Admob() {
            @Override public void onAdLoaded() { events.append("loaded;"); }
            @Override public void onAdFailedToLoad(AdError e) { events.append("failedToLoad ").append(e.getCode()).append(' ').append(e.getMessage()).append(';'); }
            @Override public void onAdFailedToShow(AdError e) { events.append("failedToShow ").append(e.getMessage()).append(';'); }
            @Override public void onAdOpened() { events.append("opened;"); }
            @Override public void onUserEarnedReward() { events.append("reward;"); }
            @Override public void onAdClosed() { events.append("closed;"); }
            @Override public void onPaidEvent(int precision, long micros, String currency) {
                events.append("paid ").append(precision).append(' ').append(micros).append(' ').append(currency).append(';');
            }
        });
    }

    private AppOpen_Native_Admob load(String unit) {
        AppOpen_Native_Admob ad = newAd();
        ad.loadAd(unit);
        // Load results are delivered on the main looper, so draining it here means the load
        // callbacks have fired before the ad is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** Launches the activity the game started, as Android would. */
    private NativeActivity launch() {
        // getNextStartedActivity pops the intent show() started from game; building NativeActivity
        // with it reproduces the launch, and idling lets its posted setup work run.
        NativeActivity shown = Robolectric.buildActivity(NativeActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private static View content(Activity activity) {
        // The first child of android.R.id.content is the view the activity set as its content,
        // here the ad template.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String texts(View view) {
        // Walks the tree depth-first, appending each visible TextView's text plus "|"; a
        // non-visible view hides its whole subtree, so a visible group with TextViews "A" and "B"
        // yields "A|B|".
        if (view.getVisibility() != View.VISIBLE) return "";
        String own = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) own += texts(((ViewGroup) view).getChildAt(i));
        }
        return own;
    }

    private static void waitMs(long ms) {
        // Advances the main looper clock by ms, running every delayed task that falls due, which
        // is how the tests step through the close countdown.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    @Config(qualifiers = "fr")
    public void appOpenAdShowsInTemplateAndClosesAfterCountdown() {
        // Type 2 selects PopTemplateViewMaxIconTop, and with btnSize 80 the back button is laid
        // out at 120 × 72 as asserted below; the "fr" qualifier gives the French close label.
        NativeActivity.templateType = 2;
        PopTemplateViewMaxIconTop.btnSize = 80;
        AppOpen_Native_Admob ad = load("unit-native-store");
        assertEquals("loaded;", events.toString());
        // The unit id getter returns the response's id ("resp-store-1"), not the unit string
        // passed to loadAd.
        assertEquals("resp-store-1 example.mediation.StoreAdapter Store Network 1001 Store Native 1001-01 0.0025",
                ad.getAdUnitId() + " " + ad.getMediationAdapterClassName() + " " + ad.getAdSourceName() + " "
                        + ad.getAdSourceId() + " " + ad.getAdSourceInstanceName() + " "
                        + ad.getAdSourceInstanceId() + " " + ad.getMediationLoadValue());

        ad.show();
        NativeActivity shown = launch();
        // 2500 micros at precision 3 is 0.0025 USD, the same figure getMediationLoadValue returned
        // above.
        assertEquals("loaded;opened;paid 3 2500 USD;", events.toString());
        PopTemplateViewMaxIconTop view = (PopTemplateViewMaxIconTop) content(shown);
        NativeAdView nav = view.getNativeAdView();
        assertEquals("Bubble Pop Saga", ((TextView) nav.getHeadlineView()).getText().toString());
        assertEquals("Install", view.installBtnText.getText().toString());
        assertSame(view.callToActionView, nav.getCallToActionView());
        assertNotNull(((ImageView) nav.getIconView()).getDrawable());
        assertNotNull(((ImageView) nav.getMediaView().getChildAt(0)).getDrawable());
        assertEquals("Fermer", view.backBtnText.getText().toString());
        assertEquals(120, view.backBtn.getLayoutParams().width);
        assertEquals(72, view.backBtn.getLayoutParams().height);

        // The close button stays hidden and deaf while delayText counts 5 s down.
        assertEquals("5", view.delayText.getText().toString());
        assertEquals(View.INVISIBLE, view.backBtn.getVisibility());
        // Clicking the still-invisible button must do nothing; the unchanged events after the
        // countdown prove no close was reported.
        view.backBtn.performClick();
        // After 4000 ms the countdown reads "1"; the next 1000 ms completes the 5 s and reveals
        // the button.
        waitMs(4000);
        assertEquals("1", view.delayText.getText().toString());
        waitMs(1000);
        assertEquals(View.VISIBLE, view.backBtn.getVisibility());
        assertEquals("loaded;opened;paid 3 2500 USD;", events.toString());

        // A click after the countdown reports closed, finishes the activity and clears the shared
        // curNativeAd.
        view.backBtn.performClick();
        assertEquals("loaded;opened;paid 3 2500 USD;closed;", events.toString());
        assertTrue(shown.isFinishing());
        assertNull(NativeActivity.curNativeAd);
        ad.destroy();
        // destroy releases the response, so the unit id getter then returns null.
        assertNull(ad.getAdUnitId());
    }

    @Test
    public void nothingToShowAndFailedLoadEndAsTheCodeSays() {
        AppOpen_Native_Admob ad = newAd();
        ad.loadAd("unit-native-plain");
        // show runs before the looper delivers the load, so there is no ad yet: the listener gets
        // failedToShow, then reward and closed.
        ad.show();
        assertEquals("failedToShow ad is null;reward;closed;", events.toString());
        events.setLength(0);

        // Idling here also delivers the first ad's still-pending load, which is where "loaded;"
        // comes from before the new ad's code 2 failure.
        load("unit-fail");
        assertEquals("loaded;failedToLoad 2 Network error.;", events.toString());

        // NativeActivity with no ad closes at once.
        events.setLength(0);
        // Setting the statics by hand stands for a NativeActivity started with no ad, which
        // reports closed and finishes during setup.
        NativeActivity.curNativeAd = null;
        NativeActivity.mediationAdCallback = new NativeActivityCallBack() {
            @Override public void onAdOpened() { events.append("opened;"); }
            @Override public void onUserEarnedReward() { events.append("reward;"); }
            @Override public void onAdClosed() { events.append("closed;"); }
        };
        NativeActivity shown = Robolectric.buildActivity(NativeActivity.class).setup().get();
        assertEquals("closed;", events.toString());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aFailedReloadIsReportedAndAFailureAfterDestroyIsDropped() {
        AppOpen_Native_Admob ad = load("unit-native-store");
        // A failed reload reports the failure and drops the ad loaded before it, leaving the unit
        // id null.
        ad.loadAd("unit-fail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded;failedToLoad 2 Network error.;", events.toString());
        assertNull(ad.getAdUnitId());

        ad.loadAd("unit-fail");
        // destroy before the looper runs means the failure that arrives afterwards reaches no
        // listener.
        ad.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded;failedToLoad 2 Network error.;", events.toString());
    }

    @Test
    @Config(qualifiers = "sv")
    public void rewardedShowWithoutSelfDestroyRewardsThenClosesAndKeepsTheAd() {
        NativeActivity.templateType = 2;
        load("unit-native-store").show();
        // Set after show but before launch, so NativeActivity reads them when it is created; the
        // "sv" qualifier still yields the label "Close".
        NativeActivity.isRV = true;
        NativeActivity.isSelfDestroy = false;
        NativeAd nativeAd = NativeActivity.curNativeAd;
        NativeActivity shown = launch();
        PopTemplateViewMaxIconTop view = (PopTemplateViewMaxIconTop) content(shown);
        assertEquals("Close", view.backBtnText.getText().toString());
        events.setLength(0);

        // Waiting out the 5 s countdown makes the back button clickable.
        waitMs(5000);
        view.backBtn.performClick();
        assertEquals("reward;closed;", events.toString());
        assertTrue(shown.isFinishing());
        // Without self-destroy the shared ad stays in place after closing.
        assertSame(nativeAd, NativeActivity.curNativeAd);
    }

    @Test
    public void templateTypeChoosesThePresentation() {
        // Index i pairs templateType i with a unit whose assets suit that template and the view
        // class expected for it.
        String[] units = {"unit-native-financial", "unit-native-store", "unit-native-video",
                "unit-native-plain", "unit-native-noicon", "unit-native-video-nocover"};
        Class<?>[] views = {RefinedFullscreenAdView.class, PopTemplateViewMax.class,
                PopTemplateViewMaxIconTop.class, PopTemplateViewFrame.class,
                PopTemplateViewFrameNoIcon.class, PopTemplateViewNormalNoIcon.class};
        for (int type = 0; type < units.length; type++) {
            NativeActivity.templateType = type;
            events.setLength(0);
            load(units[type]).show();
            NativeAd nativeAd = NativeActivity.curNativeAd;
            NativeActivity shown = launch();
            View view = content(shown);
            assertTrue(units[type], views[type].isInstance(view));
            String screen = texts(view);
            // The headline and call-to-action must appear as visible text, each ending in the "|"
            // that texts adds.
            assertTrue(screen, screen.contains(nativeAd.getHeadline() + "|"));
            assertTrue(screen, screen.contains(nativeAd.getCallToAction() + "|"));

            waitMs(5000);
            ArrayList<View> close = new ArrayList<>();
            // FIND_VIEWS_WITH_CONTENT_DESCRIPTION locates the type 0 close control by its "Close"
            // description; every other template exposes it as R.id.backbtn2.
            view.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            (type == 0 ? close.get(0) : view.findViewById(R.id.backbtn2)).performClick();
            // The paid amount differs from unit to unit, so only the event order is matched.
            assertTrue(events.toString(), events.toString().matches("loaded;opened;paid [^;]+;closed;"));
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void skipMaskLeavesCtaUnregisteredAndDebugFlagDrawsBounds() throws Exception {
        // Files written under /data/local/tmp make the activity skip registering the CTA asset and
        // enable the debug bounds overlay; made records whether /data had to be created, so
        // cleanup removes only what this test added.
        File dir = new File("/data/local/tmp");
        File top = new File("/data");
        boolean made = !top.exists();
        dir.mkdirs();
        File mask = new File(dir, "native_skip_assets.txt");
        File debug = new File(dir, "native_ad_debug");
        try {
            try (FileWriter w = new FileWriter(mask)) { w.write("CTA\n"); }
            try (FileWriter w = new FileWriter(debug)) { w.write("1\n"); }
            NativeActivity.templateType = 2;
            load("unit-native-store").show();
            PopTemplateViewMaxIconTop view = (PopTemplateViewMaxIconTop) content(launch());
            NativeAdView nav = view.getNativeAdView();
            assertNull(nav.getCallToActionView());
            // The debug overlay is appended only after the looper has run a little, so 500 ms pass
            // before the last child is checked.
            waitMs(500);
            assertEquals("BoundsOverlay", nav.getChildAt(nav.getChildCount() - 1).getClass().getSimpleName());

            events.setLength(0);
            // The CTA view exists but is not registered with the NativeAdView, so clicking it
            // reports nothing, while the registered headline does.
            view.callToActionView.performClick();
            assertEquals("", events.toString());
            nav.getHeadlineView().performClick();
            assertEquals("opened;", events.toString());
        } finally {
            mask.delete();
            debug.delete();
            // File.delete removes only empty directories, so they are deleted innermost first:
            // tmp, local, then /data.
            if (made) {
                dir.delete();
                dir.getParentFile().delete();
                top.delete();
            }
        }
    }
}
