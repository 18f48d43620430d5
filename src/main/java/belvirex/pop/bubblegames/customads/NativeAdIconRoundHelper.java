package belvirex.pop.bubblegames.customads;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * Rounds the corners of a native ad's icon by clipping the view to a rounded outline.
 */
public class NativeAdIconRoundHelper {

    /** Corner radius as a share of the icon's shorter side. */
    private static final float CORNER_FRACTION = 0.2f;

    public static void apply(ImageView iconView) {
        if (iconView == null) {
            return;
        }
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                outline.setRoundRect(0, 0, w, h, Math.min(w, h) * CORNER_FRACTION);
            }
        });
        iconView.setClipToOutline(true);
    }
}
