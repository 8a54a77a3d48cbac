/*
 * Exposes social sign-in to JavaScript as the native module "SnsLogin". loginWith stores the
 * caller's callback in a static field and asks SnsUtil to start a WeChat, Facebook or Google
 * login. The SDK handlers later report back through LoginCallback or LoginFailedCallback, which
 * fire the stored callback once and then clear it. Only one login can be pending at a time,
 * because each new call replaces the stored callback.
 */
package com.alrotix.rn.modules;

import com.alrotix.sns.SnsUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;

public class RNLogin extends ReactContextBaseJavaModule {
    private static final String TAG = "RNLogin";

    public RNLogin(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "SnsLogin";
    }

    /**
     * Shared between the JavaScript-facing call and the static result hooks. Null means no login
     * is waiting, so any late or repeated result is dropped.
     */
    private static Callback LoginCallback;

    public static final int ERR_TIME_OUT = 5001;
    public static final int ERR_CLIENT_NOT_INSTALL = 5003;
    public static final int ERR_NOT_SUPPORT = 5004;
    public static final int ERR_USER_CANCEL = 5005;
    public static final int ERR_CLIENT_ERROR = 5006;
    public static final int ERR_UNKNOWN = 5009;

    /**
     * The type match ignores case, so "Google" also works. The wrapper forwards two arguments when
     * the first is an Integer, which holds for both hooks below. For example, a success yields
     * cb(0, map), and a Huawei ID request yields cb(5004, null).
     */
    @ReactMethod
    public void loginWith(final ReadableMap data, final Callback cb) {
        String type = data.getString("type");
        LoginCallback = args -> {
            if (args.length > 1 && args[0] instanceof Integer) {
                cb.invoke(args[0], args[1]);
            } else {
                cb.invoke(args[0]);
            }
        };
        if ("wechat".equalsIgnoreCase(type)) {
            SnsUtil.weixinLogin(getCurrentActivity());
        } else if ("facebook".equalsIgnoreCase(type)) {
            SnsUtil.facebookLogin(getCurrentActivity());
        } else if ("google".equalsIgnoreCase(type)) {
            SnsUtil.startGoogleLoginIntent(getCurrentActivity());
        } else if ("huaweiid".equalsIgnoreCase(type)) {
            LoginFailedCallback(ERR_NOT_SUPPORT, null);
        } else if ("xiamiid".equalsIgnoreCase(type)) {
            LoginFailedCallback(ERR_NOT_SUPPORT, null);
        } else if ("appleid".equalsIgnoreCase(type)) {
            LoginFailedCallback(ERR_NOT_SUPPORT, null);
        }
    }

    /**
     * The code 0 marks success and keeps it apart from the 500x failure codes.
     */
    public static void LoginCallback(WritableMap object) {
        if (LoginCallback != null) LoginCallback.invoke(0, object);
        LoginCallback = null;
    }

    public static void LoginFailedCallback(int resultCode, Exception e) {
        if (LoginCallback != null)
            LoginCallback.invoke(resultCode, e != null ? e.getMessage() : null);
        LoginCallback = null;
    }


}
