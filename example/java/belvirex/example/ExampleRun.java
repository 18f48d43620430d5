package belvirex.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.NativeBannerAndNormalBanner_Admob;
import belvirex.pop.bubblegames.customads.AppOpen_Native_Admob;
import belvirex.pop.bubblegames.customads.NativeActivity;
import belvirex.pop.bubblegames.customads.BannerNative_Admob;

/**
 * Starts the example under Robolectric, the Android host: it runs the game's activity, lets the
 * main looper and clock run, prints each listener event and the text on screen, and saves
 * screenshots under target/example/. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ExampleRun {

    private GameActivity activity;

    @Test
    public void run() throws Exception {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        waitFor(Duration.ofSeconds(1));
        System.out.println("AdMobInit.isInitialized() = " + AdMobInit.isInitialized());
        View decor = activity.getWindow().getDecorView();
        System.out.println("Gesture exclusion rects: " + decor.getSystemGestureExclusionRects());
        screenshot(activity, "start");
        nativeBanner(activity);
        nativeOrNormalBanner(activity);
        showRefinedAds(activity);
        runAppOpenAds(activity);
    }

    /** Lets the main looper and clock run for the given time, for posted and delayed work. */
    static void waitFor(Duration duration) throws InterruptedException {
        // Background threads (such as AdMobInit's) hand their results to the main looper.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Prints the events the activity logged since the last call. */
    static void printEvents(GameActivity activity) {
        System.out.print(activity.events);
        activity.events.setLength(0);
    }

    /** Prints every visible text of the window, then saves the window as target/example/NAME.png. */
    static void screenshot(android.app.Activity shown, String name) throws Exception {
        View decor = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("Screen [" + name + "]: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/example");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('"').append(((TextView) view).getText()).append("\" ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** A native unit that fills, then a native unit that fails with a banner unit that fills. */
    private static void nativeOrNormalBanner(GameActivity activity) throws Exception {
        String[][] rounds = {{"unit-native-store", "unit-banner", "hybrid-native"},
                {"unit-fail", "unit-banner", "hybrid-banner"}};
        for (String[] r : rounds) {
            NativeBannerAndNormalBanner_Admob banner = activity.showNativeOrNormalBanner(r[0], r[1], false);
            waitFor(Duration.ofSeconds(2));
            System.out.println(r[2] + ": unit=" + banner.getAdUnitId() + " source=" + banner.getAdSourceName()
                    + " height=" + banner.getLastBannerHeightPixels());
            printEvents(activity);
            screenshot(activity, r[2]);
            banner.destroy();
            waitFor(Duration.ofMillis(100));
        }
    }

    /** An app ad, a financial ad and a reward ad in the router's views, each closed
     *  after its countdown, which leaves the ad in a refined banner row. */
    private static void showRefinedAds(GameActivity activity) throws Exception {
        Object[][] shows = {{"unit-native-store", false}, {"unit-native-financial", false}, {"unit-native-video", true}};
        for (Object[] show : shows) {
            activity.showRefinedAd((String) show[0], (Boolean) show[1], 50, "Gems");
            waitFor(Duration.ofSeconds(1));
            screenshot(activity, "refined-" + show[0]);
            waitFor(Duration.ofSeconds(5));
            java.util.ArrayList<View> close = new java.util.ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            close.get(0).performClick();
            waitFor(Duration.ofSeconds(1));
            printEvents(activity);
        }
        screenshot(activity, "refined-banner-row");
    }

    /**
     * The app-open ad, in French: show() before the load answers, a failing unit, then an app-open ad
     * in each NativeActivity template (0 refined, 1-5 PopTemplateView*), closed after the countdown.
     */
    private static void runAppOpenAds(GameActivity activity) throws Exception {
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        activity.loadAppOpenAd("unit-native-plain").show();
        activity.loadAppOpenAd("unit-fail");
        waitFor(Duration.ofSeconds(1));
        printEvents(activity);
        String[] units = {"unit-native-financial", "unit-native-store", "unit-native-video",
                "unit-native-plain", "unit-native-noicon", "unit-native-video-nocover"};
        for (int type = 0; type < units.length; type++) {
            NativeActivity.templateType = type;
            AppOpen_Native_Admob ad = activity.loadAppOpenAd(units[type]);
            waitFor(Duration.ofSeconds(1));
            System.out.println("App-open " + units[type] + ": id=" + ad.getAdUnitId() + " adapter="
                    + ad.getMediationAdapterClassName() + " source=" + ad.getAdSourceName() + "/"
                    + ad.getAdSourceId() + "/" + ad.getAdSourceInstanceName() + "/"
                    + ad.getAdSourceInstanceId() + " loadValue=" + ad.getMediationLoadValue());
            ad.show();
            NativeActivity shown = Robolectric.buildActivity(NativeActivity.class,
                    org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
            waitFor(Duration.ofSeconds(1));
            printEvents(activity);
            if (type == 2) {
                screenshot(shown, "appopen_template2_countdown");
            }
            waitFor(Duration.ofSeconds(5));
            screenshot(shown, "appopen_template" + type);
            java.util.ArrayList<View> close = new java.util.ArrayList<>();
            shown.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            (close.isEmpty() ? shown.findViewById(belvirex.pop.bubblegames.customads.R.id.backbtn2) : close.get(0)).performClick();
            System.out.println("NativeActivity finishing: " + shown.isFinishing());
            ad.destroy();
            printEvents(activity);
        }
    }

    /** The native banner at the bottom, refreshed, at the top, hidden; then a video ad. */
    private static void nativeBanner(GameActivity activity) throws Exception {
        BannerNative_Admob banner = activity.showNativeBanner("unit-native-refresh", 15, false);
        waitFor(Duration.ofSeconds(1));
        printEvents(activity);
        System.out.println("banner height " + banner.getLastBannerHeightPixels() + " source "
                + banner.getMediationValueByKey("ad_value_string"));
        screenshot(activity, "native_banner_bottom");
        waitFor(Duration.ofSeconds(16));
        printEvents(activity);
        screenshot(activity, "native_banner_refreshed");
        banner.setAlignTop(true);
        waitFor(Duration.ofSeconds(1));
        screenshot(activity, "native_banner_top");
        banner.hide();
        waitFor(Duration.ofSeconds(1));
        screenshot(activity, "native_banner_hidden");
        banner.destroy();
        banner = activity.showNativeBanner("unit-native-video-nocover", 30, false);
        waitFor(Duration.ofSeconds(1));
        printEvents(activity);
        screenshot(activity, "native_banner_video");
        banner.destroy();
        waitFor(Duration.ofSeconds(1));
    }
}
