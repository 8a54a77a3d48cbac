/*
 * Converts density-independent pixels to pixels by handing the call to AppInfo.dpToPx.
 */
package unnamed;

import android.content.Context;

public class DisplayUtil {
    public static int dpToPx(Context context, int dp) {
        return AppInfo.dpToPx(context, dp);
    }
}
