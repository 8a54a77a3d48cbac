package com.brarilor.app.air.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customMessageFromTheManifestReceiverShowsItsToast() {
        assertEquals("Air", app.getString(com.brarilor.app.air.R.string.app_name));
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "hello"));
        assertEquals("JPush自定义消息：hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastWithoutExtrasIsDropped() {
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        assertNull(ShadowToast.getLatestToast());
    }
}
