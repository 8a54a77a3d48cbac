/*
 * Shares a device with other people. It looks up the device by the "snow_id" extra through
 * DeviceManager and asynchronously asks the server for a share URL for the device's pair id.
 * Tapping the invite image opens a channel dialog (WeChat, SMS, email, clipboard, Facebook
 * Messenger) if the user is logged in, or a login prompt if not. shareUrl is state shared between
 * the network callback and the channel handlers. Until the request succeeds, the handlers see it
 * as null.
 */
package com.brarilor.app.air.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.User;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yydcdut.sdlv.SlideAndDragListView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInfo;
import unnamed.ApiClient;
import unnamed.ShareDialog2;
import unnamed.ToastHelper;

public class ShareActivity extends BaseActivity {
    RelativeLayout topLayout;
    LinearLayout bottomLayout;
    SlideAndDragListView friendsListView;
    ImageView inviteImage;
    String shareUrl;
    String pairId;
    ShareDialog2 shareDialog;
    Snow snow;
    User user;

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The WeChat API handle is created once per screen and used only by shareToWeChat.
        wxApi = WXAPIFactory.createWXAPI(ShareActivity.this, "YOUR_WECHAT_APP_ID", false);
        topLayout = findViewById(R.id.share_layout1);
        bottomLayout = findViewById(R.id.share_layout2);
        friendsListView = findViewById(R.id.share_friends_listview);
        inviteImage = findViewById(R.id.invite_img);

        String snowId = getIntent().getStringExtra("snow_id");
        Log.e("SNowiD",snowId);
        // getSnowById may return null; pairId then stays null and is still sent to getShareUrl.
        snow = DeviceManager.getInstance().getSnowById(snowId);
        if (snow != null) {
            pairId = snow.pairId;
        }
        user = User.getInstance(getApplicationContext());

        topBar.setTitle(getString(R.string.share_device));
        // Asynchronous: shareUrl is filled from data.url in the response. A JSONException is only
        // printed, which leaves shareUrl unchanged.
        apiClient.getShareUrl(pairId, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    shareUrl = data.getJSONObject("data").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, Object result) {
                new ToastHelper(getApplicationContext(), "Http Error: code = " + code).show();
            }
        });
        inviteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked on every tap, so a user who logs in from the prompt and comes
                // back gets the share dialog on the next tap.
                if (user.isLoggedIn()) {
                    // A new dialog is built on each tap; its buttons are public fields, and their
                    // listeners are attached after show().
                    shareDialog = new ShareDialog2(ShareActivity.this, R.style.Dialog);
                    shareDialog.show();
                    shareDialog.wechatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {                        //分享给微信好友

                            shareToWeChat(shareUrl, getResources().getString(R.string.share_title));
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.smsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The SMS body is the share title, the URL and the app credit joined
                            // by two spaces each.
                            String smsMessage = getString(R.string.share_title) + "  " + shareUrl +
                                    "  " + getString(R.string.share_from_air_app);
                            // An smsto URI with no number lets the user choose the recipient in
                            // the messaging app; the text travels in the sms_body extra.
                            Uri smsToUri = Uri.parse("smsto:");
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            intent.putExtra("sms_body", smsMessage);
                            startActivity(intent);              //用系统短信发送
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.emailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // to send this share url through email
                            Intent emailIntent = new Intent(ShareActivity.this, SendEmailActivity.class);
                            // The email screen gets the whole Snow object rather than the URL, and
                            // sends the share using the device's pairId.
                            emailIntent.putExtra("snow", snow);
                            startActivity(emailIntent);
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(shareUrl);
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.facebookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareViaFacebook(shareUrl);
                        }
                    });
                } else {
                    // Not logged in: a two-button alert where Cancel only dismisses and Login
                    // opens the login flow through AppInfo.openLogin.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                    builder.setTitle(R.string.share_need_login);
                    builder.setNegativeButton(ShareActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(ShareActivity.this.getString(R.string.login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppInfo.openLogin(ShareActivity.this);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Shares the link as a Facebook Messenger message. The device name goes into the quote (the SDK
     * has no title or description any more); with no device it is the title alone.
     */
    private void shareViaFacebook(String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setQuote(getString(R.string.share_to_friends_title) + (snow != null ? " " + snow.name : ""))
                .setContentUrl(Uri.parse(url))
                .build();
        // MessageDialog presents the link content in Facebook Messenger, using this activity as
        // host.
        new MessageDialog(this).show(content);
    }

    /**
     * Builds a WeChat webpage message: the URL as the link, a fixed title from resources, the
     * device name as the description (null without a device), and a thumbnail decoded from
     * snow_icon2 and compressed by AppInfo.compressBitmap.
     */
    private void shareToWeChat(String url, String title) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.share_to_friends_title);
        msg.description = snow != null ? snow.name : null;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.snow_icon2);
        msg.thumbData = AppInfo.compressBitmap(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction id keeps each request distinct.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Hands the request to the WeChat app.
        wxApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // The type is prefixed to the current milliseconds: at 12345 ms, "webpage" gives
        // "webpage12345". A null or empty type gives just "12345".
        return TextUtils.isEmpty(type) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
