/*
 * Base class of lifecycle hooks that the app can subclass. Every hook does nothing, and
 * onActivityResult returns false, so callers treat a result as unhandled unless a subclass
 * overrides it.
 */
package com.alrotix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 应用代理
 *
 */
@SuppressWarnings("UnusedParameters,EmptyMethod")
public abstract class AppDelegate {

    /**
     * The Context given at construction, which is the Activity or Application that first asked
     * AppDelegateUtil for the delegate.
     */
    protected Context mContext;

    @SuppressWarnings("WeakerAccess")
    public AppDelegate(Context context){
        mContext = context;
    }

    public void onAppCreating(){
    }

    public void onAppCreated(){
    }

    public void onCreate(Bundle savedInstanceState){
    }

    public void onResume(){
    }

    public void onPause(){
    }

    public void onDestory(){
    }

    /**
     * @return <code>boolean</code>: whether the delegate handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return false;
    }

    public void onNewIntent(){
    }

}
