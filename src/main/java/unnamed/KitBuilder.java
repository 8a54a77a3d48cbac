/*
 * A Kit subclass whose nested Builder returns a new instance on each build call.
 */
package unnamed;

import io.fabric.sdk.android.Kit;

/** A kit made through its Builder. */
public class KitBuilder extends Kit {

    public static class Builder {
        public KitBuilder build() {
            return new KitBuilder();
        }
    }
}
