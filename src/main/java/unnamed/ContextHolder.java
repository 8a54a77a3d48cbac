/*
 * Keeps one application context in a static field for callers that have none of their own;
 * getContext and getAppContext both return it, and both give null before set runs.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own. Set by
 * ActivityRegistry.register, which every BaseActivity calls first in onCreate.
 */
public class ContextHolder {
    private static Context sContext;

    static void set(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getAppContext() {
        return getContext();
    }
}
