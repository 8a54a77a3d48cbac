// Stand-in for Fabric's Kit (io.fabric.sdk.android): the common type of the SDK parts that are
// registered together (TwitterCore, TweetComposer and the project's own kits). init(Context) keeps
// the application context, and a kit may do its own setup in onInit(); the app's registration
// (TwitterHelper) only keeps the kits and calls neither.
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
