/*
 * Receives WeChat's reply to a login started by SnsUtil.weixinLogin and relays it to SnsUtil's
 * receiver as a WX_RESPONSE_INTENT broadcast, then closes. The WeChat SDK's handleIntent reads the
 * launching intent and calls onReq or onResp on this activity. onResp packs a successful SendAuth
 * response into a Bundle, which the receiver rebuilds with fromBundle.
 */
package com.alrotix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alrotix.R;
import com.alrotix.sns.SnsUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    IWXAPI api ;
    static String tag =  "wechat--1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(tag, "onCreate");
        // The same sns_wechat_key is used as in SnsUtil, so the SDK accepts replies meant for this
        // app.
        api =  WXAPIFactory.createWXAPI(this, getString(R.string.sns_wechat_key));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new reply instead of the intent that first launched
        // this instance.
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

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e(tag, "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.e(tag, "onResp");

        int result = Activity.RESULT_CANCELED;
        // An error reply goes out without a "code" extra, and SnsUtil reports it as
        // ERR_USER_CANCEL whatever errCode held.
        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
            Bundle bundle = new Bundle();
            baseResp.toBundle(bundle);
            Intent intent = new Intent(SnsUtil.WX_RESPONSE_INTENT);
            intent.putExtra("result", result);
            intent.putExtra("errCode", baseResp.errCode);
            sendBroadcast(intent);
        }
        else {
            // An OK reply that is not a SendAuth.Resp sends no broadcast at all.
            if (baseResp instanceof SendAuth.Resp) {
                final SendAuth.Resp authResp = (SendAuth.Resp)baseResp;
                final String code = authResp.code;
                final String state = authResp.state;
                final String lang = authResp.lang;
                final String country = authResp.country;

                Log.e(tag, String.format("2  state %s, lang %s, country %s", state, lang, country));

                Bundle bundle = new Bundle();
                baseResp.toBundle(bundle);
                Intent intent = new Intent(SnsUtil.WX_RESPONSE_INTENT);
                // The shown receiver reads only the "code" extra and checks the code itself.
                result = TextUtils.isEmpty(code) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                intent.putExtra("result", result);
                intent.putExtra("code", bundle);
                sendBroadcast(intent);
            }
        }

        // Finishing after every reply, error or not, keeps this relay activity from staying open
        // after a single response.
        finish();
    }
}
