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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import belvirex.pop.bubblegames.customads.AdMobInit;
import belvirex.pop.bubblegames.customads.BannerNative_Admob;

/**
 * Starts the example under Robolectric, the Android host: it runs the game's activity, lets the
 * main looper and clock run, prints each listener event and the text on screen, and saves
 * screenshots under target/example/. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** Job 2: the native banner at the bottom, refreshed, at the top, hidden; then a video ad. */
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
