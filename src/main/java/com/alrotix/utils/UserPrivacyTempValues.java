/*
 * Keeps the user's privacy consent in the "user_privacy" preferences file and in a static copy,
 * and starts Bugly crash reporting only once consent exists. init must run in each process before
 * isPrivacyAllowed is reliable. firstAllowed stores consent and starts reporting, but only if
 * consent was not already set. destroy removes the stored file but leaves the in-memory flag as it
 * was.
 */
package com.alrotix.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alrotix.R;
import com.tencent.bugly.crashreport.CrashReport;

public class UserPrivacyTempValues {

    private static boolean sPrivacyAllowed;

    public static boolean isPrivacyAllowed() {
        return sPrivacyAllowed;
    }

    public static void init(Context context) {
        sPrivacyAllowed = context.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).getBoolean("allowed",
                false);
        if(sPrivacyAllowed){
            String buglyId = context.getString(R.string.bugly_app_id);
            // An empty app id string skips crash reporting entirely.
            if(!TextUtils.isEmpty(buglyId)){
                CrashReport.initCrashReport(context.getApplicationContext(),buglyId, false);
            }
        }
    }

    public static void firstAllowed(Context context){
        if(!sPrivacyAllowed){
            // apply writes in the background, and the static flag is set right away so
            // isPrivacyAllowed returns true at once.
            context.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).edit().putBoolean("allowed",true).apply();
            sPrivacyAllowed = true;
            String buglyId = context.getString(R.string.bugly_app_id);
            if(!TextUtils.isEmpty(buglyId)){
                CrashReport.initCrashReport(context.getApplicationContext(),buglyId,false);
            }
        }
    }

    public static void destroy(Context context){
        // deleteSharedPreferences exists only from API 24; older versions clear the file's
        // contents instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            context.deleteSharedPreferences("user_privacy");
        }else{
            context.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
