// Stand-in for the Weibo SDK's entry point WbSdk (com.sina.weibo.sdk): install() keeps the app's
// AuthInfo for the share code that follows.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
