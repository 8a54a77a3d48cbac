// Stand-in for Fabric's Kit (io.fabric.sdk.android): the common type of the SDK parts that are
// started together (TwitterCore, TweetComposer and the project's own kits). The starter calls
// init(Context) on each; a kit keeps the application context and may do its own setup in onInit().
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    public final void init(Context context) {
        this.context = context.getApplicationContext();
        onInit();
    }

    /** Called once init has stored the context; nothing to do by default. */
    protected void onInit() {
    }

    /** The application context given to init, or null before it. */
    public Context getContext() {
        return context;
    }
}
