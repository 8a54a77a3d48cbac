/*
 * Handles the WeChat SDK's callbacks for this app. onCreate builds the API handle, loads the User
 * singleton and hands the launching intent to handleIntent, which calls back into onReq or onResp.
 * onResp logs mini-program replies, shows a toast when a share or login is denied or cancelled,
 * and on a successful auth sends the returned code to ApiClient.login. When the login response
 * arrives, the user's id, name and avatar are stored in User and a "login" broadcast carries the
 * name to the rest of the app.
 */
package com.brarilor.app.air.wxapi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.User;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppInfo;
import unnamed.ContextHolder;
import unnamed.ToastHelper;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; it must exist before handleIntent dispatches the intent.
     */
    IWXAPI     wxApi;
    /**
     * Set in onCreate before handleIntent so that the login success callback can write the user's
     * data into it.
     */
    User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument is the SDK's signature-check flag, passed as false.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        setContentView(R.layout.wechat_login_test_activity);
        user = User.getInstance(ContextHolder.getContext());
        // Parses the SDK extras and invokes onReq or onResp on this handler.
        wxApi.handleIntent(getIntent(), this);
        checkAuthResult(getIntent());
        // finish is requested here on every launch; the login callback also calls finish when its
        // response arrives.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }
    
    @Override
    public void onResp(BaseResp baseResp) {
        // A mini-program launch carries the mini program's returned data in extMsg, which is only
        // logged; the response then still goes through the errCode switch below.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProgramResp.extMsg;
            Log.e("MiniProgram",extraData);

        }
        // Denied and cancelled share one branch: a send-to-WeChat response gets the share-failed
        // toast, and any other type gets the login-failed toast.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == baseResp.getType()) {
                    new ToastHelper(getApplicationContext(), getString(R.string.share_failed)).show();
                } else {
                    new ToastHelper(getApplicationContext(), getString(R.string.login_failed)).show();
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // On success only auth and send-message responses are acted on; other types are
                // ignored.
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        // 获取授权的code
                        final String authCode = ((SendAuth.Resp) baseResp).code;
                        // The one-time auth code is exchanged through ApiClient.login, and the
                        // response fills the User singleton.
                        ApiClient.getInstance().login(authCode, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response){
                                Log.e("Wx",response.toString());
                                // It expects data.avatar, data.user_id and data.name; the
                                // broadcast carries the name as its result. Without them the
                                // login failed: its toast, and no broadcast.
                                try {
                                    Drawable drawable = AppInfo.loadAvatar(response.getJSONObject("data").getString("avatar"));
                                    user.setUserMsg(response.getJSONObject("data").getString("user_id"),response.getJSONObject("data").getString("name"),drawable);
                                    Log.e("UserXX",user.getUserName()+"---");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new ToastHelper(getApplicationContext(), getString(R.string.login_failed)).show();
                                    finish();
                                    return;
                                }
                                sendResultBroadcast("login", user.getUserName());
                                finish();

                            }

                            @Override
                            public void onFailure(int statusCode, Object extraMsg){
                                // Only the login-failed toast is shown; statusCode and extraMsg
                                // are not read.
                                new ToastHelper(getApplicationContext(), getString(R.string.login_failed)).show();
                            }
                        });

                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A redelivered intent goes through checkAuthResult only; handleIntent is called only from
        // onCreate.
        checkAuthResult(intent);
    }

    private void checkAuthResult(Intent intent) {
        int errCode = new SendAuth.Resp(intent.getExtras()).errCode;
        //官方错误码
    }

    /**
     * Broadcasts the result under the given action.
     */
    private void sendResultBroadcast(String action, String result) {
        // Receivers registered for the action, here "login", read the string from the "result"
        // extra.
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }



}
