/*
 * Checks that AdMobInit.initialize completes in the background and then reports isInitialized, and
 * that calling it again once initialized leaves no "AdMob-Init-Thread" running.
 */
package belvirex.pop.bubblegames.customads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobInitTest {

    /**
     * Scans every thread the JVM currently knows for a live one named "AdMob-Init-Thread".
     */
    private static boolean initThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("AdMob-Init-Thread".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initializeCompletesOnceAndSecondCallStartsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AdMobInit.isInitialized());

        AdMobInit.initialize(activity);
        // Polls at most 200 times, 10 ms apart (about 2 s), and drains the main looper each round
        // so completion work posted there can run.
        for (int i = 0; i < 200 && !AdMobInit.isInitialized(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AdMobInit.isInitialized());

        AdMobInit.initialize(activity);
        // Checked straight after the second call, so a thread started by that call would most
        // likely still be alive.
        assertFalse(initThreadAlive());
    }
}
