/*
 * Starts a WeChat login. It builds and registers a WeChat API handle, stores it in PhoneManager,
 * sends an authorisation request with the snsapi_userinfo scope and then closes.
 */
package com.brarilor.app.air.activity.setting;

import android.os.Bundle;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run first, because the request below is sent through the handle that this call
        // stores in PhoneManager.
        setupWxApi();
        // WeChat answers at wxapi.WXEntryActivity, so this screen closes once the request is out.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        PhoneManager.getInstance(getApplicationContext()).getWxApi().sendReq(req);
        finish();
    }


    /**
     * The handle is also kept in the private wxApi field, but onCreate reads it back from
     * PhoneManager.
     */
    private void setupWxApi() {
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        PhoneManager.getInstance(getApplicationContext()).setWxApi(wxApi);
    }
}
