package unnamed;

import io.fabric.sdk.android.Kit;

/** The app's own kit for sharing, registered with the Twitter kits. */
public class ShareKitModule extends Kit {
}
