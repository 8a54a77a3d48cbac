/*
 * Sends each JPush action to the app as a package-scoped broadcast and checks the lines logged
 * under the "CustomReceiver" tag. Only MESSAGE_RECEIVED shows a toast, and a broadcast without
 * extras is dropped without one.
 */
package com.brarilor.app.air.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.brarilor.app.air.manager.PhoneManager;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        // setPackage keeps delivery inside this app, and idling the main looper runs onReceive
        // before the caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPushActionRunsItsBranchAndTheCustomMessageToasts() throws Exception {
        AppHost.start();
        // JPush holds the id it was given and then announces it.
        JPushInterface.setRegistrationID(app, "1a0018970a");
        // PhoneManager reads back the same id that JPush was given.
        assertEquals("1a0018970a", PhoneManager.getInstance(app).getJPushId());
        send(new Intent("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", "1a0018970a"));
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.ALERT", "AQI 180"));
        send(new Intent("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK").putExtra("cn.jpush.android.EXTRA", "{\"city\":\"Beijing\"}"));
        send(new Intent("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        // None of the five earlier actions may toast.
        assertNull(ShadowToast.getLatestToast());
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "hello"));
        // The custom message toast shows the message text after a fixed prefix.
        assertEquals("JPush自定义消息：hello", ShadowToast.getTextOfLatestToast());

        // All messages under the tag are joined so each expected line can be searched for.
        String log = ShadowLog.getLogsForTag("CustomReceiver").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        for (String done : new String[] {"接收Registration Id : 1a0018970a", "通知的ID: 7", "用户点击打开了通知",
                "value: [city - Beijing]", "CALLBACK: {\"city\":\"Beijing\"}", "connected state change to true", "自定义消息: hello"}) {
            // The expected line is the failure message, so a failure names the missing branch.
            assertEquals(done, true, log.contains(done));
        }
    }

    @Test
    public void broadcastWithoutExtrasIsDropped() {
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        assertNull(ShadowToast.getLatestToast());
    }
}
