/*
 * Keeps a context and a text and shows them as a short toast each time show is called, making a
 * new Toast every call.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/** A short toast with a text. */
public class ToastHelper {
    private final Context context;
    private final String text;

    public ToastHelper(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
