/*
 * Lets the user pick a release or debug server environment, see and copy the phone id, and apply
 * the choice from a confirm action in the top bar. The two row handlers only repaint the rows and
 * update isReleaseEnv; nothing is stored until confirm. Confirm saves the flag, reinitialises the
 * API client, registers the WeChat API again and logs out both PhoneManager and User. It then
 * registers anew and closes the screen only if that registration succeeds.
 */
package com.brarilor.app.air.activity.setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.brarilor.app.commonview.CommonTopbar;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ToastHelper;

public class EnvSwitchActivity extends BaseActivity {

    RelativeLayout releaseEnvLayout;
    RelativeLayout debugEnvLayout;
    RelativeLayout phoneIdLayout;
    ImageView releaseEnvImage;
    ImageView debugEnvImage;
    TextView releaseEnvText;
    TextView debugEnvText;
    TextView phoneIdText;
    /**
     * WeChat API handle, created in onCreate and registered again on confirm.
     */
    IWXAPI wxApi;
    /**
     * Pending choice, seeded from the stored flag and changed by the row clicks. It is written
     * back only in the confirm action.
     */
    boolean isReleaseEnv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_env_switch);
        releaseEnvLayout = findViewById(R.id.release_env_layout);
        releaseEnvImage = findViewById(R.id.release_env_img);
        releaseEnvText = findViewById(R.id.release_env_tv);
        debugEnvLayout = findViewById(R.id.debug_env_layout);
        debugEnvImage = findViewById(R.id.debug_env_img);
        debugEnvText = findViewById(R.id.debug_env_tv);
        phoneIdLayout = findViewById(R.id.phone_id_layout);
        phoneIdText = findViewById(R.id.phone_id_tv);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        // The stored flag decides which row starts highlighted: that row gets blue text and a
        // visible check image, while the other gets black text and its image is gone.
        if (PhoneManager.getInstance(getApplicationContext()).getIsReleaseEnv()) {
            debugEnvImage.setVisibility(View.GONE);
            debugEnvText.setTextColor(getResources().getColor(R.color.unit_color_black));
            releaseEnvText.setTextColor(getResources().getColor(R.color.unit_color_blue));
            releaseEnvImage.setVisibility(View.VISIBLE);
            isReleaseEnv = true;
        } else {
            debugEnvImage.setVisibility(View.VISIBLE);
            debugEnvText.setTextColor(getResources().getColor(R.color.unit_color_blue));
            releaseEnvText.setTextColor(getResources().getColor(R.color.unit_color_black));
            releaseEnvImage.setVisibility(View.GONE);
            isReleaseEnv = false;
        }

        // Only the pending field changes here, so leaving without confirming keeps the stored
        // environment as it was.
        releaseEnvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugEnvImage.setVisibility(View.GONE);
                debugEnvText.setTextColor(getResources().getColor(R.color.unit_color_black));
                releaseEnvText.setTextColor(getResources().getColor(R.color.unit_color_blue));
                releaseEnvImage.setVisibility(View.VISIBLE);
                isReleaseEnv = true;
            }
        });

        debugEnvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugEnvImage.setVisibility(View.VISIBLE);
                debugEnvText.setTextColor(getResources().getColor(R.color.unit_color_blue));
                releaseEnvText.setTextColor(getResources().getColor(R.color.unit_color_black));
                releaseEnvImage.setVisibility(View.GONE);
                isReleaseEnv = false;
            }
        });
        // Shows the same id that the long press copies.
        phoneIdText.setText(PhoneManager.getInstance(getApplicationContext()).getPhoneId());

        phoneIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); //得到ClipboardManager对象
                clipboard.setText(PhoneManager.getInstance(getApplicationContext()).getPhoneId()); //将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
                new ToastHelper(getApplicationContext(), getString(R.string.copy_success)).show();
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        // topBar and apiClient are not declared in this class, so they come from the base
        // activity.
        topBar.addAction(getString(R.string.confirm), new CommonTopbar.ActionListener() {
            @Override
            public void onItemClick(int flag) {
                // The flag is saved before the client is reinitialised and the users are logged
                // out, which the note below says must follow a switch.
                PhoneManager.getInstance(getApplicationContext()).setIsReleaseEnv(isReleaseEnv);

                //切换环境后要重新注册用户和重新注册wxApi
                ApiClient.init(getApplicationContext());
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
                // Both logout calls come before register, so registration starts without the old
                // user's session.
                PhoneManager.getInstance(getApplicationContext()).logout();
                User.getInstance(getApplicationContext()).logout();
                // register runs on the inherited apiClient field, while init above is called on
                // the ApiClient class itself.
                apiClient.register(new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject msg) {
                        new ToastHelper(getApplicationContext(), getString(R.string.reset_success)).show();
                        finish();
                    }

                    @Override
                    public void onFailure(int code, Object message) {
                        new ToastHelper(getApplicationContext(), getString(R.string.net_error) + "-" + code).show();
                    }
                });
            }
        });
    }
}
