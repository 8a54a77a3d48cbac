/*
 * Both overloads have empty bodies, so callers may invoke them at any point of setup without
 * effect on their views.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Binds annotated view fields. No field in the app carries a binding annotation (the screens look
 * their views up with findViewById), so both calls have nothing to do.
 */
public class ViewBinder {
    public static void bind(Activity activity) {
    }

    public static void bind(Object target, View source) {
    }
}
