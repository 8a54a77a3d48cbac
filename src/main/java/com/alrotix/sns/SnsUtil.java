/*
 * Starts WeChat, Facebook and Google sign-in for the React Native module and turns each provider's
 * asynchronous reply into either a result map or an error code, passed to RNLogin's static hooks.
 * WeChat replies come from WXEntryActivity as a broadcast, which a one-shot receiver picks up.
 * Google and Facebook replies arrive through the static onActivityResult, so activity results have
 * to be passed into it. init registers the WeChat app id with the SDK. The Facebook callback
 * manager is created on the first Facebook login and kept for every later activity result.
 */
package com.alrotix.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alrotix.R;
import com.alrotix.rn.modules.RNLogin;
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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;

public class SnsUtil {

    /**
     * Null until the first Facebook login; while it is null, onActivityResult forwards nothing to
     * it.
     */
    public static CallbackManager facebookCallbackManager;
    public static void init(Context context) {
        // The app id comes from the sns_wechat_key string resource. weixinLogin builds its own API
        // object from the same key.
        final String wechatId = context.getString(R.string.sns_wechat_key);
        IWXAPI api = WXAPIFactory.createWXAPI(
                context,
                wechatId
        );
        api.registerApp(wechatId);
    }

    /**
     * At most one receiver exists at a time. It clears this field itself after its first
     * broadcast, so a later login builds a fresh one.
     */
    private static BroadcastReceiver WEIXIN_BROADCAST_RECEIVER;
    public static final String WX_RESPONSE_INTENT = "com.brarilor.app.WEIXIN_RESPONSE_INTENT";
    private static void listenWxLoginResponse(Context context) {
        // A receiver left over from an earlier, unanswered login is unregistered and the same
        // instance reused. This way the registration below never leaves two copies listening. A
        // failed unregister, such as for an already unregistered receiver, is ignored.
        if (WEIXIN_BROADCAST_RECEIVER != null) {
            try {
                context.unregisterReceiver(WEIXIN_BROADCAST_RECEIVER);
            } catch (Exception e) {
            }
        } else {
            WEIXIN_BROADCAST_RECEIVER = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Unregistering first makes the receiver one-shot, so a stray second reply
                        // finds no listener.
                        context.unregisterReceiver(WEIXIN_BROADCAST_RECEIVER);
                    } catch (Exception e) {
                    }
                    WEIXIN_BROADCAST_RECEIVER = null;

                    // WXEntryActivity sets the serialized auth response under "code" only for a
                    // successful reply. An error reply has no such extra and is reported here as a
                    // user cancel.
                    final Bundle bundle = intent.getBundleExtra("code");
                    if (bundle == null){
                        RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
                        return;
                    }
                    SendAuth.Resp resp = new SendAuth.Resp();
                    resp.fromBundle(bundle);
                    final String code = resp.code;
                    final String state = resp.state;
                    final String lang = resp.lang;
                    final String country = resp.country;
                    final boolean authResult = resp.authResult;

                    // An OK reply whose code is empty also counts as a cancel.
                    if (TextUtils.isEmpty(code)) {
                        RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
                    }
                    else {
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putString("code", code);
                        writableMap.putString("state", state);
                        writableMap.putString("lang", lang);
                        writableMap.putString("country", country);
                        writableMap.putBoolean("authResult", authResult);
                        RNLogin.LoginCallback(writableMap);
                    }
                }
            };
        }

        context.registerReceiver(WEIXIN_BROADCAST_RECEIVER, new IntentFilter(WX_RESPONSE_INTENT));
    }

    public static void weixinLogin(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(
                context,
                context.getString(R.string.sns_wechat_key)
        );
        if (api.isWXAppInstalled()) {
            // The receiver is registered before sendReq so the broadcast from WXEntryActivity
            // cannot arrive before anything is listening. The result comes back asynchronously,
            // and this method returns right after sending.
            listenWxLoginResponse(context);

            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "qingping_login";
            SendAuth.Options options = new SendAuth.Options();
            // This names WXEntryActivity, the activity that receives WeChat's reply and
            // rebroadcasts it.
            options.callbackClassName = "com.alrotix.wxapi.WXEntryActivity";
            req.options = options ;
            api.sendReq(req);
        }
        else {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("reason", "Not installed");
            // Reports 5003 with a null message.
            RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_NOT_INSTALL, null);
        }
    }


    /**
     * onActivityResult matches this request code to tell the Google sign-in result apart from
     * Facebook's.
     */
    public static final int GOOGLE_SIGN_ACTIVITY_CODE = 123321;
    public static void startGoogleLoginIntent(Activity context) {
        // The same web client id serves both the ID token and the server auth code requests. The
        // outcome arrives through onActivityResult, not here.
        String webClientId = context.getString(R.string.default_web_client_id);
        Intent googleSignInIntent = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestProfile()
                        .requestIdToken(webClientId)
                        .requestServerAuthCode(webClientId)
                        .build()
        ).getSignInIntent();
        context.startActivityForResult(googleSignInIntent, GOOGLE_SIGN_ACTIVITY_CODE);
    }

    public static void facebookLogin(Activity context) {
        // Logging out first drops any cached session. The user then always goes through a new
        // login, and the tracker below sees a profile change.
        LoginManager.getInstance().logOut();

        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }

        // The tracker starts on construction and reports the profile once login completes; a cancelled
        // or failed login stops it below
        final ProfileTracker tracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile old, Profile profile) {
                // The logout can report a null profile. Only a non-null profile counts as success,
                // and tracking stops after it so the result is sent only once.
                if (profile != null) {
                    Log.e("qp_auth", "facebook profile: " + profile.getName());

                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("userId", profile.getId());
                    writableMap.putString("name", profile.getName());
                    writableMap.putString("pic", profile.getProfilePictureUri(128, 128).toString());
                    // The "token" key is added only when a current access token exists, so the map
                    // may lack it.
                    if (AccessTokenManager.getInstance().getCurrentAccessToken() != null) {
                        writableMap.putString(
                                "token",
                                AccessTokenManager.getInstance()
                                        .getCurrentAccessToken().getToken()
                        );
                    }


                    RNLogin.LoginCallback(writableMap);
                    this.stopTracking();
                }
            }
        };
        // This call only launches the Facebook login UI. Its result arrives later through
        // onActivityResult and facebookCallbackManager, which is why registering the callback
        // right after it still catches the result.
        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // This handler only logs; the profile tracker reports success once the
                        // profile loads.
                        Log.e("qp_auth", "facebook login success user id " + loginResult.getAccessToken().getUserId());
                    }

                    @Override
                    public void onCancel() {
                        Log.e("qp_auth", "facebook login cancel");
                        tracker.stopTracking();
                        // Stopping the tracker first means no profile event can send a second
                        // result after this 5005.
                        RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("qp_auth", "facebook login error");
                        tracker.stopTracking();
                        RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_ERROR, error);
                    }
                });
    }


    /**
     * Returns true when the result was handled. That is always the case for the Google request
     * code. Otherwise it returns whatever the Facebook manager reports, or false if no Facebook
     * login has run yet.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_SIGN_ACTIVITY_CODE) {
            // Any result other than RESULT_OK counts as a cancel and is reported as 5005.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("qp_auth", "google login cancel");
                RNLogin.LoginFailedCallback(RNLogin.ERR_USER_CANCEL, null);
                return true;
            }

            Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed. That case is reported as 5006
                // with the exception's message.
                GoogleSignInAccount result = signedInAccountFromIntent.getResult(ApiException.class);
                Log.e("google", String.format("id: %s\nname: %s, %s", result.getId(), result.getDisplayName(), result.getEmail()));
                String idToken = result.getIdToken();
                String id = result.getId();
                String code = result.getServerAuthCode();
                String name = result.getDisplayName();
                String email = result.getEmail();
                // The photo is null when the account has no picture URL.
                String photo = result.getPhotoUrl() != null ? result.getPhotoUrl().toString() : null;


                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("name", name);
                writableMap.putString("email", email);
                writableMap.putString("pic", photo);
                writableMap.putString("token", idToken);
                writableMap.putString("userId", id);
                // "authToken" carries the server auth code, while "token" above carries the ID
                // token.
                writableMap.putString("authToken", code);
                RNLogin.LoginCallback(writableMap);
            } catch (ApiException e) {
                Log.e("qp_auth", "signInResult:failed code=" + e.getStatusCode());
                RNLogin.LoginFailedCallback(RNLogin.ERR_CLIENT_ERROR, e);
            }
            return true;
        }
        if (facebookCallbackManager != null)
            return facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        return false;
    }

}
