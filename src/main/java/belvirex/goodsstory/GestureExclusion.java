/*
 * Reserves a 100-pixel strip along the left and right edges of an activity's window, so that
 * system gestures starting there go to the app, and can later lift that reservation. Both methods
 * do nothing below Android 10 (API 29), where this exclusion API first exists.
 */
package belvirex.goodsstory;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GestureExclusion {

    public static void excludeEdges(Activity activity){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            View mainView = activity.getWindow().getDecorView();
            // post() queues the work on the view's thread, so the size is read after this call
            // returns; read too early, width and height could still be 0.
            mainView.post(() -> {
                try{
                    List<Rect> exclusionRects = new ArrayList<>();
                    int height = mainView.getHeight();
                    int width = mainView.getWidth();
                    exclusionRects.add(new Rect(0, 0, 100, height));
                    // Example: a width of 1080 gives strips from x 0 to 100 and from 980 to 1080,
                    // each spanning the full height.
                    exclusionRects.add(new Rect(width - 100, 0, width, height));
                    mainView.setSystemGestureExclusionRects(exclusionRects);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    }

    public static void clearExclusion(Activity activity){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            View mainView = activity.getWindow().getDecorView();
            mainView.post(() -> {
                try{
                    // An empty list replaces the earlier rectangles, which removes both strips.
                    mainView.setSystemGestureExclusionRects(new ArrayList<>());
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    }


}
