/*
 * Lets an activity's content draw under the status bar and switches the status bar icons and text
 * between dark and light. setStatusBarFontIconDark picks one path based on OSUtil checks. On MIUI
 * it makes a reflective call to the window's setExtraFlags, and on Flyme it writes a vendor flag
 * field on the window's layout params by reflection. Otherwise it toggles the platform
 * LIGHT_STATUS_BAR visibility bit. The vendor paths return false on any reflection failure and do
 * not fall back to the platform path.
 */
package com.alrotix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 把 statusBar 设置为透明的
 * 使用方法：
 <pre>
 setTranslucentStatus(activity);
 setRootViewFitsSystemWindows(activity, true);
 setStatusBarFontIconDark(activity, true);
 </pre>
 */

@SuppressWarnings("unused")
public class StatusBarHelper {
    public static void setTranslucentStatus(Activity activity){
        // This replaces every existing visibility flag rather than adding to them, so a
        // LIGHT_STATUS_BAR bit set earlier is cleared; that is why it must run before
        // setStatusBarFontIconDark.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void setRootViewFitsSystemWindows(Activity activity,boolean fits) {
        ViewGroup parent = activity.findViewById(android.R.id.content);
        // Only the first child of android.R.id.content is changed, which is the layout set with
        // setContentView; if no content has been set yet, nothing happens.
        if (parent.getChildCount() > 0) {
            ViewGroup rootView = (ViewGroup) parent.getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(fits);
                // Dispatches the window insets again so the new fitsSystemWindows value takes
                // effect without waiting for the next inset change.
                ViewCompat.requestApplyInsets(rootView);
            }
        }
    }

    public static boolean setStatusBarFontIconDark(Activity activity,boolean dark) {
        // If the MIUI call returns false, its result is returned as is and the platform path is
        // not tried.
        if (OSUtil.isMiui()) {
            return setMiuiUI(activity, dark);
        }
        if (OSUtil.isFlyme()) {
            return setFlymeUI(activity, dark);
        }
        return setCommonUI(activity, dark);
    }

    /**
     * 原生方案，根据dark模式对应切换状态栏文字颜色
     */
    public static boolean setCommonUI(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            // Dark icons correspond to the platform's light status bar flag, so dark sets the bit
            // and light clears it.
            if (dark) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // Skips the call when the bit is already in the wanted state.
            if (decorView.getSystemUiVisibility() != vis) {
                decorView.setSystemUiVisibility(vis);
            }
            return true;
        }
        return false;
    }

    /**
     * 魅族黑色文字风格
     *
     * @param activity app activity
     * @param dark     状态栏文字及图标是否为DarkMode
     */
    @SuppressWarnings("unused")
    private static boolean setFlymeUI(Activity activity, boolean dark) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag is a static constant, so it is read with a null receiver, while meizuFlags
            // is an instance field read from these layout params.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // The changed params only take effect once they are set back on the window.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 小米黑色文字风格
     * @param activity app activity
     * @param dark     状态栏文字及图标是否为DarkMode
     */
    @SuppressWarnings("unused")
    private static boolean setMiuiUI(Activity activity, boolean dark) {
        try {
            Window window = activity.getWindow();
            Class<? extends Window> clazz = activity.getWindow().getClass();
            @SuppressLint("PrivateApi")
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is ignored.
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
            setExtraFlags.setAccessible(true);
            if (dark) {
                // The first argument gives the new bit values and the second the mask of bits to
                // change, so passing the flag in both turns dark text on.
                setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
            } else {
                setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
            }
        } catch (Exception e) {
            // Any failure, including the vendor class being absent on other systems, returns false
            // without logging.
            return false;
        }
        return true;
    }

}
