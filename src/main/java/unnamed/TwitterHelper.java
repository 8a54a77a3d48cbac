/*
 * Collects kits in a static map keyed by each kit's runtime class. With a1 and a2 of one class,
 * init(a1, b) followed by init(a2) keeps a1 and b and ignores a2.
 */
package unnamed;

import android.content.Context;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

/** Registers the Twitter kits the app uses; each kind of kit is kept once, the first one given. */
public class TwitterHelper {
    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    public static void init(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            if (!kits.containsKey(kit.getClass())) kits.put(kit.getClass(), kit);
        }
    }
}
