// Stand-in for React Native's ReactContextBaseJavaModule (com.facebook.react.bridge): the base of
// a native module, named by getName() and tied to its ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** The name JavaScript knows the module by. */
    public abstract String getName();

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
