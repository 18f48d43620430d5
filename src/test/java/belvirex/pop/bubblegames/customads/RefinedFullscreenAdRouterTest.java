/*
 * Robolectric tests of the fullscreen ad router and the views it builds. Each test loads a native
 * ad with load, which drains the main looper because ad answers are posted there. Screens are
 * inspected through texts, which flattens the visible TextViews into one pipe-separated string.
 * The router's style preferences are set through static setters and persist between tests, so
 * resetPreferences clears all three after each test. Countdown checks advance the main looper's
 * clock by 3100 ms for a count of 3 before they look at the close button.
 */
package belvirex.pop.bubblegames.customads;

import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter.FinancialTheme;
import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter.InterstitialStyle;
import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter.RewardStyle;
import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouter.Style;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RefinedFullscreenAdRouterTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh, fully set-up
     * Activity; the first test builds its own Activity for each case instead.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Loads one ad of the unit through the stand-in's AdLoader, as the library does. */
    static NativeAd load(Activity activity, String unit) {
        List<NativeAd> ads = new ArrayList<>();
        // ads::add is the only listener and no AdListener is given, so a failed or unfilled load
        // adds nothing and raises no error.
        new AdLoader.Builder(activity, unit).forNativeAd(ads::add).build().loadAd(new AdRequest.Builder().build());
        // The inventory posts its answer to the main looper and never answers inside loadAd, so
        // without idling here the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when the unit served no ad, so the test fails at the
        // load rather than later.
        return ads.get(0);
    }

    /** The texts of the visible TextViews under the view, each followed by '|'. */
    static String texts(View view) {
        // A view that is INVISIBLE or GONE drops its whole subtree, so text the layout hides never
        // matches.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Pre-order walk: a view's own text comes before its children's. For example, a visible
        // TextView reading Install adds Install|, and the trailing pipe lets callers match whole
        // texts such as |4.5% APY|.
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    @After
    public void resetPreferences() {
        // Null is expected to restore each variant's default, as
        // aNullPreferenceResetsEachVariantToItsDefault checks.
        RefinedFullscreenAdRouter.setPreferredInterstitialStyle(null);
        RefinedFullscreenAdRouter.setPreferredRewardStyle(null);
        RefinedFullscreenAdRouter.setPreferredFinancialTheme(null);
    }

    @Test
    public void eachVariantShowsItsAdAndTheCountdownRevealsACloseThatReachesTheCallback() {
        // Each row pairs a preference value with the view class createAndBind must return once it
        // is set; the enum type of the first entry picks the setter, the reward flag and the unit.
        Object[][] cases = {
                {InterstitialStyle.CINEMA_HERO, RefinedInterstitialView.class},
                {InterstitialStyle.GLASS_CARD, RefinedInterstitialGlassView.class},
                {InterstitialStyle.APP_STORE_SPLIT, RefinedInterstitialSplitView.class},
                {FinancialTheme.DARK_PRIVATE_BANKING, RefinedFinancialView.class},
                {FinancialTheme.LIGHT_TRUST_BANKING, RefinedFinancialLightView.class},
                {FinancialTheme.DARK_FINTECH, RefinedFinancialFintechView.class},
                {RewardStyle.REWARD_DROP_STANDARD, RefinedRewardView.class},
                {RewardStyle.DUAL_CTA, RefinedRewardDualCTAView.class},
                {RewardStyle.FOCUSED, RefinedRewardFocusedView.class},
        };
        for (Object[] c : cases) {
            // A separate Activity per case keeps each variant's view the only content, so texts
            // from the previous case never mix in.
            Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
            boolean reward = c[0] instanceof RewardStyle;
            boolean financial = c[0] instanceof FinancialTheme;
            if (reward) RefinedFullscreenAdRouter.setPreferredRewardStyle((RewardStyle) c[0]);
            else if (financial) RefinedFullscreenAdRouter.setPreferredFinancialTheme((FinancialTheme) c[0]);
            else RefinedFullscreenAdRouter.setPreferredInterstitialStyle((InterstitialStyle) c[0]);
            // Financial cases load the financial unit so the router builds a financial view; all
            // other cases use the store unit.
            NativeAd ad = load(shown, financial ? "unit-native-financial" : "unit-native-store");

            // 50 and Gems are the reward amount and label; only the reward variants are checked
            // for them, as the text 50 Gems.
            RefinedFullscreenAdView view = RefinedFullscreenAdRouter.createAndBind(shown, ad, reward, 50, "Gems");
            shown.setContentView(view);
            List<String> calls = new ArrayList<>();
            view.setCallback(new RefinedFullscreenAdView.Callback() {
                @Override public void onCtaClicked() { calls.add("cta"); }
                @Override public void onCloseClicked() { calls.add("close"); }
            });
            // Started after the callback is set; until the count runs out, the close button must
            // be INVISIBLE.
            view.startCountdown(3, () -> calls.add("end"));
            assertEquals(View.INVISIBLE, view.closeButtonView.getVisibility());

            String screen = texts(view);
            assertEquals(c[1], view.getClass());
            assertTrue(c[0] + ": " + screen, screen.contains(ad.getHeadline()));
            // Pipes on both sides require a TextView whose whole text is the highlight, not a
            // longer text containing it.
            assertTrue(c[0] + ": " + screen, !financial || screen.contains("|4.5% APY|"));
            assertTrue(c[0] + ": " + screen, !reward || screen.contains("50 Gems"));
            if (c[0] == RewardStyle.DUAL_CTA) {
                // With two buttons on screen, this checks that the view registered as the
                // NativeAdView's call-to-action view shows the ad's own CTA text.
                assertEquals(ad.getCallToAction(), ((TextView) view.nativeAdView.getCallToActionView()).getText());
            }
            // 3100 ms covers a count of 3 with 100 ms to spare, so the end callback has fired and
            // the close button is shown.
            ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, view.closeButtonView.getVisibility());
            view.closeButtonView.performClick();
            // The exact list proves that end ran once, before the click, and that the click
            // reached onCloseClicked and not onCtaClicked.
            assertEquals(c[0].toString(), List.of("end", "close"), calls);
        }
    }

    @Test
    public void detachingDuringTheCountdownRestartsItOnReattach() {
        RefinedFullscreenAdView view = RefinedFullscreenAdRouter.createAndBind(
                activity, load(activity, "unit-native-store"), false, 0, null);
        activity.setContentView(view);
        List<String> calls = new ArrayList<>();
        view.startCountdown(3, () -> calls.add("end"));
        // setContentView put the view under a parent. Removing and re-adding it detaches and
        // reattaches the view before any clock time passes.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // A countdown that was lost on detach would leave the close button INVISIBLE here.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.closeButtonView.getVisibility());
        // Exactly one end: the countdown from before the detach must not also run alongside the
        // one after it.
        assertEquals(List.of("end"), calls);
    }

    @Test
    public void rewardWinsAndFinancialCopyNeedsAScoreOfThreeThatAStoreOrRatingPullsUnder() {
        NativeAd financial = load(activity, "unit-native-financial");
        // The reward flag decides before any financial cue, so even the financial ad picks
        // REWARD_DROP.
        assertEquals(Style.REWARD_DROP, RefinedFullscreenAdRouter.pickStyle(financial, true));
        assertEquals(RefinedRewardView.class,
                RefinedFullscreenAdRouter.createAndBind(activity, financial, true, 10, "Coins").getClass());

        // The APY unit alone goes to PRIVATE_BANKING; the next three lines show that adding store
        // data or a rating, or having no such copy, falls back to CINEMA_HERO.
        assertEquals(Style.PRIVATE_BANKING, RefinedFullscreenAdRouter.pickStyle(load(activity, "unit-native-apy"), false));
        assertEquals(Style.CINEMA_HERO, RefinedFullscreenAdRouter.pickStyle(load(activity, "unit-native-apy-store"), false));
        assertEquals(Style.CINEMA_HERO, RefinedFullscreenAdRouter.pickStyle(load(activity, "unit-native-apy-rated"), false));
        assertEquals(Style.CINEMA_HERO, RefinedFullscreenAdRouter.pickStyle(load(activity, "unit-native-plain"), false));
    }

    @Test
    public void highlightPrefersARatePhraseThenThePriceThenTheHeadlineAndSubtitleTheBodyThenTheAdvertiser() {
        NativeAd financial = load(activity, "unit-native-financial");
        // toString makes the comparison by characters alone, whatever CharSequence type comes
        // back.
        assertEquals("4.5% APY", RefinedFullscreenAdRouter.extractFinancialHighlight(financial).toString());
        // Without a rate phrase, the store ad's price is used; with neither, the plain ad's
        // headline is used.
        assertEquals("Free", RefinedFullscreenAdRouter.extractFinancialHighlight(load(activity, "unit-native-store")));
        assertEquals("Fresh Coffee Delivered",
                RefinedFullscreenAdRouter.extractFinancialHighlight(load(activity, "unit-native-plain")));

        assertEquals(financial.getBody(), RefinedFullscreenAdRouter.extractFinancialSubtitle(financial));
        // When the body is not used, the subtitle falls back to the advertiser prefixed with from;
        // an ad offering neither gets null.
        assertEquals("from Harbor Savings",
                RefinedFullscreenAdRouter.extractFinancialSubtitle(load(activity, "unit-native-apy-rated")));
        assertNull(RefinedFullscreenAdRouter.extractFinancialSubtitle(load(activity, "unit-native-apy")));
    }

    @Test
    public void aNullPreferenceResetsEachVariantToItsDefault() {
        RefinedFullscreenAdRouter.setPreferredInterstitialStyle(InterstitialStyle.GLASS_CARD);
        RefinedFullscreenAdRouter.setPreferredRewardStyle(RewardStyle.FOCUSED);
        RefinedFullscreenAdRouter.setPreferredFinancialTheme(FinancialTheme.DARK_FINTECH);
        // Called directly so the null resets take effect before the assertions, not only after the
        // test.
        resetPreferences();

        // Defaults follow the first test's table: CINEMA_HERO builds RefinedInterstitialView,
        // REWARD_DROP_STANDARD builds RefinedRewardView, and DARK_PRIVATE_BANKING builds
        // RefinedFinancialView.
        assertEquals(RefinedInterstitialView.class, RefinedFullscreenAdRouter.createAndBind(
                activity, load(activity, "unit-native-store"), false, 0, null).getClass());
        assertEquals(RefinedRewardView.class, RefinedFullscreenAdRouter.createAndBind(
                activity, load(activity, "unit-native-store"), true, 0, null).getClass());
        assertEquals(RefinedFinancialView.class, RefinedFullscreenAdRouter.createAndBind(
                activity, load(activity, "unit-native-financial"), false, 0, null).getClass());
    }
}
