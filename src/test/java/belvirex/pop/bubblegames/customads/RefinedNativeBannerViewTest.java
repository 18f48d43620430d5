/*
 * Robolectric test of the native banner, reusing load and texts from the router test. One banner
 * is bound twice in a row, so the test also covers rebinding. The second bind must hide the star
 * row the first bind showed and show the body in its place.
 */
package belvirex.pop.bubblegames.customads;

import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouterTest.load;
import static belvirex.pop.bubblegames.customads.RefinedFullscreenAdRouterTest.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefinedNativeBannerViewTest {

    /** The row of five star images under the view, or null when none is visible. */
    private static LinearLayout visibleStarRow(View view) {
        // Hidden views and their subtrees are skipped, so a star row that bind has hidden reads as
        // absent.
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // A row is recognized by shape only: exactly five children, the first an ImageView; the
        // cast assumes any such group is a LinearLayout.
        if (group.getChildCount() == 5 && group.getChildAt(0) instanceof ImageView) return (LinearLayout) group;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Depth-first, so the first matching row found wins.
            LinearLayout row = visibleStarRow(group.getChildAt(i));
            if (row != null) return row;
        }
        return null;
    }

    @Test
    public void bindShowsTheAdPrefixedHeadlineTheStarsOfARatedAdAndTheCta() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefinedNativeBannerView banner = new RefinedNativeBannerView(activity);
        activity.setContentView(banner);

        banner.bind(load(activity, "unit-native-store"));
        // The headline carries an Ad prefix, the second text joins rating, store and price with
        // middots, and the CTA follows; startsWith ignores any texts after these.
        assertTrue(texts(banner).startsWith("Ad · Bubble Pop Saga|  4.5 · Google Play · Free|Install|"));
        LinearLayout stars = visibleStarRow(banner);
        // A missing row would throw a NullPointerException here, so this also asserts that a rated
        // ad shows the row; each of the five stars must have a drawable.
        for (int i = 0; i < 5; i++) assertNotNull(((ImageView) stars.getChildAt(i)).getDrawable());

        // Binding an ad without store data again hides the stars and shows the body instead.
        banner.bind(load(activity, "unit-native-plain"));
        assertTrue(texts(banner).startsWith(
                "Ad · Fresh Coffee Delivered|Roasted this week and at your door in two days.|Order now|"));
        // Null means no star row remains visible anywhere under the banner after the rebind.
        assertNull(visibleStarRow(banner));
    }
}
