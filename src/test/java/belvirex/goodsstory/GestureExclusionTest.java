/*
 * Checks under Robolectric that GestureExclusion.excludeEdges gives the activity's decor view two
 * full-height, 100-pixel system-gesture exclusion strips, one at each side edge, and that
 * clearExclusion removes them again.
 */
package belvirex.goodsstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GestureExclusionTest {

    @Test
    public void excludesBothEdgesThenClears() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        GestureExclusion.excludeEdges(activity);
        // Draining the main looper runs any work excludeEdges queued there, so the rects are read
        // only after it has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A width over 200 keeps the two strips apart; at w = 320 they are [0,100) and [220,320).
        assertTrue(w > 200 && h > 0);
        assertEquals(Arrays.asList(new Rect(0, 0, 100, h), new Rect(w - 100, 0, w, h)),
                decor.getSystemGestureExclusionRects());

        GestureExclusion.clearExclusion(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(decor.getSystemGestureExclusionRects().isEmpty());
    }
}
