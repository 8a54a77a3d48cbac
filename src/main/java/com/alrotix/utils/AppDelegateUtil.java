/*
 * Resolves one process-wide AppDelegate by reading a class name from the application's manifest
 * meta-data, loading that class through the context's class loader and calling its Context
 * constructor. If the name is absent or loading fails, it falls back to an anonymous AppDelegate
 * whose hooks do nothing. The result is cached in a static field, so whichever getInstance
 * overload runs first fixes the context the delegate holds. Later calls return that same object
 * whatever argument they pass.
 */
package com.alrotix.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 应用代理
 * <p>
 * 使用方法：
 * <pre>
 *     {@literal <meta-data android:name="com.brarilor.app.delegate" android:value="your.example.ClassName" />
 *     }
 * 在Manifest.xml 中加入 Application 的 meta-data</pre>
 */

public class AppDelegateUtil {

    private AppDelegateUtil(){}

    /**
     * Null until the first getInstance call, then never reset.
     */
    private static AppDelegate sDelegateInstance;

    public static AppDelegate getInstance(Activity activity){
        if(sDelegateInstance == null){
            // A failed load returns null, so the no-op fallback below is cached and loading is not
            // tried again.
            sDelegateInstance = loadDelegateClass(activity);
        }
        if(sDelegateInstance == null){
            sDelegateInstance = new AppDelegate(activity) {};
        }
        return sDelegateInstance;
    }

    /**
     * Same lookup as the Activity overload, but if it runs first the delegate keeps the
     * Application as its context.
     */
    public static AppDelegate getInstance(Application application){
        if(sDelegateInstance == null){
            sDelegateInstance = loadDelegateClass(application);
        }
        if(sDelegateInstance == null){
            sDelegateInstance = new AppDelegate(application) {};
        }
        return sDelegateInstance;
    }

    private static AppDelegate loadDelegateClass(Context context){
        // The value stays empty if the package lookup fails, and the load step is then skipped.
        String delegateClassName = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data
            delegateClassName = info.metaData != null ? info.metaData.getString("com.brarilor.app.delegate") : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("MainActivity,Delegate", "NameNotFoundException: ");
        }
        // isEmpty covers both a missing meta-data key, where getString returns null, and the empty
        // default.
        if (!TextUtils.isEmpty(delegateClassName)) {
            try {
                Class<?> clazz = context.getClassLoader().loadClass(delegateClassName);
                // getConstructor finds only a public constructor taking exactly one Context; if
                // the class has none, this throws NoSuchMethodException.
                Constructor constructor = clazz.getConstructor(Context.class);
                // If the class does not extend AppDelegate, the cast throws ClassCastException,
                // which the final catch logs.
                AppDelegate appDelegate = (AppDelegate) constructor.newInstance(context);
                Log.i("MainActivity,Delegate", "Loaded Delegate " + delegateClassName);
                return appDelegate;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e("MainActivity,Delegate", "ClassNotFoundException: " + delegateClassName);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Log.e("MainActivity,Delegate", "NoSuchMethodException: " + delegateClassName);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e("MainActivity,Delegate", "IllegalAccessException: " + delegateClassName);
            } catch (InstantiationException e) {
                e.printStackTrace();
                Log.e("MainActivity,Delegate", "InstantiationException: " + delegateClassName);
            } catch (InvocationTargetException e) {
                // Raised when the delegate's constructor itself throws.
                e.printStackTrace();
                Log.e("MainActivity,Delegate", "InvocationTargetException: " + delegateClassName);
            } catch (Exception e) {
                Log.e("MainActivity,Delegate", e.getClass().getSimpleName() + ": " + delegateClassName);
            }
        }
        // Null tells getInstance to use the no-op fallback.
        return null;
    }
}
