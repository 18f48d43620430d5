package belvirex.example;

import android.app.Activity;
import android.os.Bundle;

import belvirex.goodsstory.GestureExclusion;
import belvirex.pop.bubblegames.customads.AdMobInit;

/**
 * Stands for the game's own Activity: it calls the ad library the way the game's scripts do.
 * Each event the library reports is written to the log that the example's runner prints.
 */
public class GameActivity extends Activity {

    /** Events reported by the library, in order; the runner prints and clears them. */
    public final StringBuilder events = new StringBuilder();

    void log(String event) {
        events.append(event).append('\n');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdMobInit.initialize(this);
        GestureExclusion.excludeEdges(this);
    }
}
