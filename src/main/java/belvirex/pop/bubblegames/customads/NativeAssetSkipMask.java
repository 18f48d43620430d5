/*
 * Builds a lower-cased set of asset names from the first line of a fixed device file, split on
 * commas and whitespace. A missing, unreadable or blank file gives an empty set. shouldSkip then
 * matches a key against this set ignoring case, and a null set skips nothing.
 */
package belvirex.pop.bubblegames.customads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Reads native_skip_assets.txt to skip registering certain native ad assets. */
public final class NativeAssetSkipMask {

    private static final String TAG = "NativeSkipMask";
    private static final String PATH = "/data/local/tmp/native_skip_assets.txt";

    private NativeAssetSkipMask() {
    }

    public static Set<String> load() {
        Set<String> names = new HashSet<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PATH));
            String line = reader.readLine();
            reader.close();
            if (line == null || line.trim().isEmpty()) {
                Log.i(TAG, "empty mask (register all)");
                return names;
            }
            // For example, " Headline, ICON  body" first splits into an empty string and three
            // names; the empty part is dropped, leaving {headline, icon, body}.
            String[] parts = line.split("[,\\s]+");
            for (String part : parts) {
                if (part == null) {
                    continue;
                }
                String key = part.trim().toLowerCase(Locale.US);
                if (!key.isEmpty()) {
                    names.add(key);
                }
            }
            Log.i(TAG, "skip=" + names);
        } catch (Exception e) {
            Log.i(TAG, "no mask file (register all)");
        }
        return names;
    }

    public static boolean shouldSkip(Set<String> names, String assetKey) {
        return names != null && names.contains(assetKey.toLowerCase(Locale.US));
    }
}
