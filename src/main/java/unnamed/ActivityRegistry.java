/*
 * ActivityRegistry keeps live activities in one process-wide map, each under its class's simple
 * name. register stores the context, adds the activity and can make the status bar transparent. On
 * the first add, a lifecycle watcher is hooked onto the Application, and from then on it removes
 * each destroyed activity from the map.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.alrotix.utils.StatusBarHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The live screens by key. A screen leaves the registry when it is destroyed.
 */
public class ActivityRegistry {
    private static final ActivityRegistry sInstance = new ActivityRegistry();

    /**
     * LinkedHashMap keeps the order in which keys first arrived. A new instance of the same class
     * replaces the old value under that key, but the key keeps its original place.
     */
    private final Map<String, Activity> activities = new LinkedHashMap<>();
    private boolean watching;

    public static ActivityRegistry getInstance() {
        return sInstance;
    }

    /**
     * Called first in BaseActivity.onCreate: keeps the application context in ContextHolder,
     * registers the screen under its class name and, when asked, lets the content draw under a
     * transparent status bar.
     */
    public static void register(Activity activity, boolean transparentStatusBar) {
        ContextHolder.set(activity);
        sInstance.add(activity.getClass().getSimpleName(), activity);
        if (transparentStatusBar) {
            Window window = activity.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar backgrounds
            // and is not translucent, so the flags are changed first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            StatusBarHelper.setTranslucentStatus(activity);
        }
    }

    public void add(String key, Activity activity) {
        // All activities share one Application, so a single watcher, registered once, covers every
        // screen.
        if (!watching) {
            watching = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new DestroyWatcher());
        }
        activities.put(key, activity);
    }

    public void addActivity(String key, Activity activity) {
        add(key, activity);
    }

    private class DestroyWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removes by value rather than key. If a newer instance of the same class has already
            // replaced the destroyed one, the newer entry stays.
            activities.values().removeAll(Collections.singleton(activity));
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
