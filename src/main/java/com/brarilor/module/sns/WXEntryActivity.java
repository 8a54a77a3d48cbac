/*
 * Receives the WeChat client's reply to the login request and relays it as a broadcast to the
 * receiver that SnsUtil registered. It builds its own API object from the same app id and lets the
 * SDK parse the launching intent into onReq or onResp. It finishes after any response. An error
 * response is broadcast without a code bundle, while an OK login response carries the whole
 * response as a bundle under "code".
 */
package com.brarilor.module.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    static String tag = "wechat--sns-";
    /**
     * Set in onCreate; onNewIntent relies on it, which holds because onNewIntent only reaches an
     * instance that already exists.
     */
    IWXAPI api;//in onCreate function

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(tag, "onCreate");

        String appId = getString(R.string.sns_wechat_key);
        api = WXAPIFactory.createWXAPI(this, appId);
        api.registerApp(appId);

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // intent没有携带EXTRA_RESULT_INTENT,
        // 会导致后续步骤解析不出来 req ==null
        setIntent(intent);
        api.handleIntent(getIntent(), this);
        Log.e(tag, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(tag, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e(tag, "onDestroy");
    }

    // 微信发送的请求将回调到onReq方法
    @Override
    public void onReq(BaseReq req) {
        Log.e(tag, "onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e(tag, "onWxLoginResp: " + resp.toString());

        int errCode = resp.errCode;
        // Any non-OK code ends up here, whatever the response type. The errCode extra is sent, but
        // SnsUtil's receiver only sees the missing code bundle and reports a cancel.
        if (errCode != BaseResp.ErrCode.ERR_OK) {//cancel
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            Intent intent = new Intent(SnsUtil.WX_RESPONSE_INTENT);
            // Setting the package keeps the broadcast inside this app, which lets the non-exported
            // receiver get it.
            intent.setPackage(getPackageName());
            intent.putExtra("result", Activity.RESULT_CANCELED);
            intent.putExtra("errCode", resp.errCode);
            sendBroadcast(intent);

        } else if (resp  instanceof SendAuth.Resp) {
            SendAuth.Resp loginResp = (SendAuth.Resp)resp;
            String code = loginResp.code;
            String state = loginResp.state;
            String lang = loginResp.lang;
            String country = loginResp.country;

            Log.e(tag, String.format("2  code %s, state %s, lang %s, country %s",
                    code, state, lang, country ));

            Bundle bundle = new Bundle();
            resp.toBundle(bundle);

            Intent intent = new Intent(SnsUtil.WX_RESPONSE_INTENT);
            intent.setPackage(getPackageName());
            //用户拒绝登录时 code=null
            intent.putExtra("result", TextUtils.isEmpty(code) ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
            intent.putExtra("code", bundle);
            sendBroadcast(intent);
        }

        // Only responses finish the activity; onReq just logs and leaves it open.
        finish();
    }
}
