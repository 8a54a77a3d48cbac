/*
 * Runs a WeChat login end to end under Robolectric. RNLogin starts the request from LoginActivity,
 * the test feeds WXEntryActivity an answer carrying the code c0de, and the callback's arguments
 * are compared as one string.
 */
package com.alrotix.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alrotix.rn.modules.RNLogin;
import com.alrotix.wxapi.WXEntryActivity;
import com.brarilor.app.air.activity.setting.LoginActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SnsApps;

/** The older copy: its receiver has no export flag (the app targets SDK 33) and its entry activity broadcasts unaddressed. */
@RunWith(RobolectricTestRunner.class)
public class SnsUtilTest {
    /**
     * Set by the login callback; it stays null if no answer arrives.
     */
    private String answer;

    @Test
    public void wechatAnswerReachesTheCallbackThroughTheOlderEntryActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // The login request is started from this activity, which is where getNextStartedActivity
        // finds it below.
        context.setCurrentActivity(activity);
        SnsApps.installWeChat(app);
        WritableMap params = Arguments.createMap();
        params.putString("type", "wechat");
        // The callback flattens its arguments with Arrays.toString, so the assertion compares a
        // single string.
        new RNLogin(context).loginWith(params, args -> answer = Arrays.toString(args));

        Intent request = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, SnsApps.weChatAnswer(app, request, "c0de")).setup();
        // Runs the main looper's queued work so the answer can reach the callback before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        String state = request.getStringExtra("_wxapi_sendauth_req_state");  // the request's, sent back
        assertEquals("[0, {code=c0de, state=" + state + ", lang=zh_CN, country=CN, authResult=true}]", answer);
    }
}
