/*
 * Runs one background request to the auth API's join-notify endpoint, and on a successful reply
 * with a non-null invite list records an event carrying the invite count whenever that count is
 * above zero, then logs the total. A failed reply or an empty body is wrapped in a
 * TwitterApiException only so its text can be logged; an IOException is logged the same way.
 * IntentService runs onHandleIntent on its worker thread, so the blocking execute call stays off
 * the main thread.
 */
package com.digits.sdk.android;

import android.app.IntentService;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterApiException;

import java.io.IOException;
import java.util.List;

/**
 * Service to download invites of installed User from twitter server.
 */

//服务初始化，这个是邀请下载的服务，内就只有一个方法：onHandleIntent，IntentService内部开了线程，会执行onHandleIntent方法，处理完会自己销毁，所以也不需要在onDestroy中处理销毁
public class AttributableInviteDownloadService extends IntentService {
    public static String logTag = "Digits";
    public static String workerName = "ATTRIBUTABLE_INVITE_DOWNLOAD_WORKER";
    private EventRecorder eventRecorder;
    private AuthApiManager apiClient;

    /**
     * The platform creates the service through this no-argument constructor, which takes both
     * collaborators from the DigitsCore singleton; the package-private one lets them be passed in
     * directly.
     */
    public AttributableInviteDownloadService() {
        this(DigitsCore.getInstance().getAuthApiManager(), DigitsCore.getInstance().getEventRecorder());
    }

    AttributableInviteDownloadService(AuthApiManager apiClient, EventRecorder eventRecorder) {
        super(workerName);//用于命名 worker thread
        this.apiClient = apiClient;
        this.eventRecorder = eventRecorder;
    }

    // workflow:
    //// 1. make join/notify call
    //// 2. if invite download success && has attributable invites, send event
    @Override
    //我们的工作就是，请求网络回来数据后处理，处理过程在此handlerIntent处理
    protected void onHandleIntent(Intent intent) {//此服务为HTTP IO操作
        try {
            final ApiResponse<JoinNotifyResponse> response =//请求一个Http，拿个返回，并且拿到邀请的信息列表
                    ((UserAuthApiInterface) apiClient.getAuthApiClient().getService())
                            .joinNotify().execute();//请求，返回的是邀请的信息列表
            if (response.isSuccessful() && response.body() != null &&//判断返回的数据成功
                    response.body().invites != null) {
                final List invites = response.body().invites;//拿到列表功能
                //判断后的处理，代表有邀请函未处理，所以record记录下来
                if (!invites.isEmpty()) {
                    // An empty list records no event, though the total is still logged as zero.
                    eventRecorder.record(new AttributableInviteEvent(invites.size()));//记录下邀请函未处理
                }
                SdkLogs.getLogger().log(logTag, "Total attributable invites" + invites.size());//打印记录
            } else {
                final TwitterApiException e = new TwitterApiException(response);
                SdkLogs.getLogger().log(logTag, "Attributable invite download failed " + e);//发现异常，打印记录
            }
        } catch (IOException e) {
            SdkLogs.getLogger().log(logTag, "Attributable invite download failed " + e);//连接异常，打印记录
        }
    }
}
