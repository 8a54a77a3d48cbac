/*
 * Drives the WeChat, Google and Facebook login flows and turns each provider's result into either
 * a map or an error code for RNLogin. WeChat gets an auth request through a cached API object, and
 * its reply comes back as a package-local broadcast from WXEntryActivity. Google and Facebook
 * launch activities, and the host must route their results back through onActivityResult. The
 * results that reach RNLogin end in LoginCallback or LoginFailedCallback, which consume the single
 * pending callback.
 */
package com.brarilor.module.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;

public class SnsUtil {
	/**
	 * Created on the first WXApiInstance call with the context passed then, and reused afterwards,
	 * so later contexts are ignored.
	 */
	private static IWXAPI sWxApi;
	/**
	 * Created on the first Facebook login and kept, so onActivityResult forwards to it only after
	 * a Facebook login has started.
	 */
	public static CallbackManager facebookCallbackManager;
	/**
	 * Action shared with WXEntryActivity, which sends it restricted to this package; the receiver
	 * here is registered non-exported.
	 */
	public static final String WX_RESPONSE_INTENT = "com.brarilor.app.WEIXIN_RESPONSE_INTENT";
	/**
	 * Non-null from the first WeChat login until a broadcast arrives; the receiver unregisters
	 * itself and nulls this on delivery.
	 */
	private static BroadcastReceiver WEIXIN_BROADCAST_RECEIVER;
	/**
	 * Request code for the Google sign-in activity; onActivityResult treats any result carrying
	 * this code as Google's.
	 */
	public static final int GOOGLE_SIGN_ACTIVITY_CODE = 123321;


	public static IWXAPI WXApiInstance(Context context) {
		if (sWxApi != null) {
			return sWxApi;
		}
		//注册微信
		Log.e("qp_auth", "SNSUtil.createWXAPI");
		String appId = context.getString(R.string.sns_wechat_key);
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		sWxApi = WXAPIFactory.createWXAPI(context, appId);
		// 将应用的appId注册到微信
		sWxApi.registerApp(appId);
		return sWxApi;
	}


	public static void init(Context context) {

		Log.e("qp_auth", "SNSUtil.init()");
	}

	/**
	 * 要求微信登录
	 *    通过广播接受登录结果
	 * @param activity
	 */
	private static void listenWxLoginResponse(Context activity) {

		// A receiver left from an earlier unanswered login is unregistered and the same instance
		// is registered again below, so repeated attempts never stack receivers. A failure to
		// unregister is ignored.
		if (WEIXIN_BROADCAST_RECEIVER != null) {
			try { //避免重复添加
				activity.unregisterReceiver(WEIXIN_BROADCAST_RECEIVER);
			} catch (Exception ignore) {
			}
		} else {
			WEIXIN_BROADCAST_RECEIVER = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try { //避免重复添加
						// Unregister and clear before handling, so this receiver hears at most
						// this broadcast and the next login builds a fresh one.
						context.unregisterReceiver(WEIXIN_BROADCAST_RECEIVER);
					} catch (Exception ignore) {
					}
					WEIXIN_BROADCAST_RECEIVER = null;
					Log.e("qp_auth", "SNSUtil.WxLoginResponse()");
					Bundle bundle = intent.getBundleExtra("code");
					// WXEntryActivity attaches the "code" bundle only to an OK login response. Any
					// error response, such as a user cancel, arrives without it and is reported as
					// ERR_USER_CANCEL.
					if (bundle == null) {
						RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
					} else {
						SendAuth.Resp response =  new SendAuth.Resp();
						response.fromBundle(bundle);
						String code = response.code;
						String state = response.state;
						String lang = response.lang;
						String country = response.country;
						boolean authResult = response.authResult;

						//note 用户取消登录，返回的code=null
						if (TextUtils.isEmpty(code)) {
							RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
						} else {
							WritableMap map = Arguments.createMap();
							map.putString("code", code);
							map.putString("state", state);
							map.putString("lang", lang);
							map.putString("country", country);
							map.putBoolean("authResult", authResult);
							RNLogin.LoginCallback(map);
						}
					}
				}
			};
		}

		// 注册时指定 RECEIVER_NOT_EXPORTED
		activity.registerReceiver(WEIXIN_BROADCAST_RECEIVER, new IntentFilter(WX_RESPONSE_INTENT), Context.RECEIVER_NOT_EXPORTED);
	}

	public static void weixinLogin(Context context) {
		Log.e("qp_auth", "SNSUtil.weixinLogin()");

		IWXAPI api = WXApiInstance(context);

		// 判断手机是否有安装微信
		if (api.isWXAppInstalled()) {

			//开始监听登录结果
			listenWxLoginResponse(context);

			//发送请求
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "qingping_login";

			SendAuth.Options opt = new  SendAuth.Options();
			// Names the activity the WeChat client returns to; it must match WXEntryActivity's
			// class name, or no response broadcast is sent.
			opt.callbackClassName = "com.brarilor.module.sns.WXEntryActivity";
			req.options = opt;
			api.sendReq(req);

		} else {
			WritableMap map = Arguments.createMap();
			map.putString("reason", "Not installed");
			RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_NOT_INSTALL, null);
		}
	}



	/**
	 * 开始谷歌登录意图
	 */
	public static void startGoogleLoginIntent(Activity activity) {
		Log.e("qp_auth", "SNSUtil.startGoogleLoginIntent()");
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		final String webAppId = activity.getString(R.string.default_web_client_id);
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestId()
				.requestProfile()
				.requestIdToken(webAppId)
				.requestServerAuthCode(webAppId)
				.build();

		// Build a GoogleSignInClient with the options specified by gso.
		GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
		activity.startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_SIGN_ACTIVITY_CODE);
	}


	/**
	 * facebook 登录
	 * @param activity
	 */
	public static void facebookLogin(Activity activity) {
		Log.e("qp_auth", "SNSUtil.facebookLogin()");
		// Logging out first forces a fresh login, so the profile tracker below sees a profile
		// change even for a user who was already signed in.
		LoginManager.getInstance().logOut();
		if (facebookCallbackManager == null) {
			facebookCallbackManager = CallbackManager.Factory.create();
		}
		// the tracker starts tracking on construction
		ProfileTracker profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(
					Profile oldProfile,
					Profile newProfile
			) {
				if (newProfile != null) {
					Log.e("qp_auth", "facebook " + "profile: " +newProfile.getName());
					WritableMap map = Arguments.createMap();
					map.putString("userId", newProfile.getId());
					map.putString("name", newProfile.getName());
					map.putString("pic", newProfile.getProfilePictureUri(128, 128).toString());
					AccessToken token = AccessTokenManager.getInstance().getCurrentAccessToken();
					// The token key is added only when a current access token exists.
					if (token != null) {
						map.putString("token", AccessTokenManager.getInstance().getCurrentAccessToken().getToken());
					}
					RNLogin.LoginCallback(map);

					// prevent future callbacks.
					stopTracking();
				}
			}
		};
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(
				"public_profile", "email"));
		// onSuccess only logs. Cancel and error fail the pending callback, mapping to
		// ERR_USER_CANCEL and ERR_CLIENT_ERROR.
		LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.e("qp_auth", "facebook login success user id " + loginResult.getAccessToken().getUserId());
			}

			@Override
			public void onCancel() {
				Log.e("qp_auth", "facebook login cancel");
				RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
			}

			@Override
			public void onError(FacebookException exception) {
				Log.e("qp_auth", "facebook login error");
				RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_ERROR, exception);
			}
		});
	}


	/**
	 * Returns true for every result with the Google request code. Any other result goes to the
	 * Facebook callback manager, whose answer is returned, and the method returns false before any
	 * Facebook login has started.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("qp_auth", "SNSUtil.onActivityResult(" + "requestCode: " + requestCode
				+ "resultCode: " + resultCode + ", data) ");
		if(requestCode == GOOGLE_SIGN_ACTIVITY_CODE){
			// Result returned from launching the Intent from getSignInIntent()

			//resultCode: -1 okay; 0 cancelled, mutlti error code
			if (resultCode != Activity.RESULT_OK) {
				Log.e("qp_auth", "google login cancel");
				RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
				return true;
			}

			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// Google Sign In was successful
				GoogleSignInAccount account = task.getResult(ApiException.class);
				Log.e("google", String.format("server auth code: %s\nid token: %s\nid: %s\nname: %s, %s",
						account.getServerAuthCode(), account.getIdToken(), account.getId(), account.getDisplayName(),
						account.getEmail()));
				String idToken = account.getIdToken();
				String userId = account.getId();
				String authCode = account.getServerAuthCode();
				String userName = account.getDisplayName();
				String userEmail = account.getEmail();
				// accounts without a profile photo have no photo url
				String pic = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;

				WritableMap map = Arguments.createMap();
				map.putString("name", userName);
				map.putString("email", userEmail);
				map.putString("pic", pic);
				map.putString("token", idToken);
				map.putString("userId", userId);
				map.putString("authToken", authCode);
				RNLogin.LoginCallback(map);

			} catch (ApiException e) {
				// Google Sign In failed, update UI appropriately
				Log.e("qp_auth", "signInResult:failed code=" + e.getStatusCode());
				RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_ERROR, e);
			}


			return true;
		} else if (facebookCallbackManager != null) {
			return facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
}
