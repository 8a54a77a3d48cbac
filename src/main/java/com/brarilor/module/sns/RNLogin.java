/*
 * Exposes social login to JavaScript as the native module "SnsLogin". loginWith wraps the
 * JavaScript callback in a static one-shot callback and starts a WeChat, Facebook or Google flow.
 * SnsUtil later reports the outcome through LoginCallback or LoginFailedCallback, which invoke
 * that callback and then clear it. Only one login can be pending, because a new loginWith call
 * replaces the stored callback.
 */
package com.brarilor.module.sns;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;

/**
 * natvie 调 react code
 */
public class RNLogin extends ReactContextBaseJavaModule {

    private static final String TAG = "RNLogin";

	// Error code
	public static final int ERR_TIME_OUT = 5001;
	public static final int ERR_CLIENT_NOT_INSTALL = 5003;
	public static final int ERR_NOT_SUPPORT = 5004;
	public static final int ERR_USER_CANCEL = 5005;
	public static final int ERR_CLIENT_ERROR = 5006;
	public static final int ERR_UNKNOWN = 5009;

	/**
	 * Set by loginWith and cleared by either result method, so each JavaScript callback fires at
	 * most once through them; null means no login is waiting.
	 */
	private static Callback LoginCallback;

    public RNLogin(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "SnsLogin";
    }

    @ReactMethod
    public void loginWith(ReadableMap params, Callback callback) {

        String snsType = params.getString("type");

		// store & clean callback value
		LoginCallback = args -> {
			if (args.length > 1 && args[0] instanceof Integer) {
				callback.invoke(args[0], args[1]);
			} else {
				callback.invoke(args[0]);
			}
		};

		// login
		if ("wechat".equalsIgnoreCase(snsType)) {
			SnsUtil.weixinLogin(getCurrentActivity());
		} else if ("facebook".equalsIgnoreCase(snsType)) {
			SnsUtil.facebookLogin(getCurrentActivity());
		} else if ("google".equalsIgnoreCase(snsType)) {
			SnsUtil.startGoogleLoginIntent(getCurrentActivity());
		} else if ("huaweiid".equalsIgnoreCase(snsType)) {
			// These types fail at once with ERR_NOT_SUPPORT. Any unlisted type starts nothing and
			// leaves the callback stored until a later result or loginWith call.
			LoginFailedCallback(ERR_NOT_SUPPORT, null);
		} else if ("xiamiid".equalsIgnoreCase(snsType)) {
			LoginFailedCallback(ERR_NOT_SUPPORT, null);
		} else if ("appleid".equalsIgnoreCase(snsType)) {
			LoginFailedCallback(ERR_NOT_SUPPORT, null);
		}
    }

	@ReactMethod
	public void isWechatInstalled(Promise promise) {
		promise.resolve(SnsUtil.WXApiInstance(getCurrentActivity()).isWXAppInstalled());
	}

	static public void LoginCallback(WritableMap map) {
    	if (LoginCallback != null) {
    		LoginCallback.invoke(0, map);
		}
		LoginCallback = null;
	}

	static public void LoginFailedCallback(int errCode, Exception e) {
		if (LoginCallback != null) {
			// errCode, info
			LoginCallback.invoke(errCode, e != null ? e.getMessage() : null);
		}
		LoginCallback = null;
	}
}
