// Stand-in for JPush's JPushInterface (cn.jpush.android.api): the registration id the push
// service gave this phone, kept in SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static final String PREFS = "jpush";
    private static final String KEY_ID = "registration_id";

    /** The id stored by setRegistrationID, or "" when the phone has none yet. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }

    /** Stores the id the push service handed out for this phone. */
    public static void setRegistrationID(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ID, id).apply();
    }
}
