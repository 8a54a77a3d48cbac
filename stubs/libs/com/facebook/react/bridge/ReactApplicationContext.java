// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge): the app context
// a native module lives in, knowing the activity currently in front.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** Called by the host when an activity comes to the front (null when none is). */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
