/*
 * Checks StatusBarHelper under Robolectric. On a stock ROM it sets the layout and light-status-bar
 * flags on the decor view, and it marks the content root as fitting system windows. When the
 * system properties or Build.DISPLAY report MIUI or Flyme, it takes that ROM's own route, which
 * returns false and leaves the flags untouched.
 */
package com.alrotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusBarHelperTest {
    /**
     * JUnit makes a new test object for each test, so every test gets a fresh activity whose decor
     * view starts with no flags.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View decor = activity.getWindow().getDecorView();

    @Test
    public void translucentStatusThenDarkIconsOnAStockRom() {
        StatusBarHelper.setTranslucentStatus(activity);
        assertTrue(StatusBarHelper.setStatusBarFontIconDark(activity, true));
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        assertEquals(layout | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        // Clearing dark icons removes only the light flag and keeps the translucent layout flags.
        assertTrue(StatusBarHelper.setStatusBarFontIconDark(activity, false));
        assertEquals(layout, decor.getSystemUiVisibility());
    }

    @Test
    public void theContentsRootFitsTheSystemWindows() {
        activity.setContentView(new FrameLayout(activity));
        StatusBarHelper.setRootViewFitsSystemWindows(activity, true);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getFitsSystemWindows());
    }

    @Test
    public void miuiAndFlymeTakeTheirOwnWayWhichFailsOffTheirRoms() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        assertTrue(OSUtil.isMiui() && !OSUtil.isFlyme());
        assertFalse(StatusBarHelper.setStatusBarFontIconDark(activity, true));

        // An empty version name makes isMiui false, so only the Flyme display string decides
        // below.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 9.2.0A");
        assertTrue(OSUtil.isFlyme() && !OSUtil.isMiui());
        assertFalse(StatusBarHelper.setStatusBarFontIconDark(activity, true));
        // Zero means neither ROM route set any flag on the decor view.
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
