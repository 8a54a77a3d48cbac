/*
 * Calls RNLogin.loginWith as JavaScript would and records what the callback gets, covering an
 * unsupported type, Facebook, Google and WeChat. Google's answer comes back through
 * LoginActivity's result, and WeChat's through WXEntryActivity built from the intent SnsApps
 * makes.
 */
package com.brarilor.module.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brarilor.app.air.activity.setting.LoginActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.SnsApps;

@RunWith(RobolectricTestRunner.class)
public class RNLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own LoginActivity, context and
     * module.
     */
    private final Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private final ReactApplicationContext context = new ReactApplicationContext(activity);
    private final RNLogin module = new RNLogin(context);
    /**
     * Holds the callback's arguments as Arrays.toString, such as "[5004, null]".
     */
    private String answer;

    /** loginWith as JavaScript calls it; returns the screen the SDK opened. */
    private Intent login(String type) {
        // Set on every call so the module starts its screens from this activity.
        context.setCurrentActivity(activity);
        WritableMap params = Arguments.createMap();
        params.putString("type", type);
        module.loginWith(params, args -> answer = Arrays.toString(args));
        // Null when the module started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Object wechatInstalled() {
        // Filled by resolve with the value or by reject with the code; null if neither runs before
        // the call returns.
        Object[] value = new Object[1];
        module.isWechatInstalled(new Promise() {
            public void resolve(Object v) { value[0] = v; }
            public void reject(String code, String message) { value[0] = code; }
        });
        return value[0];
    }

    @Test
    public void unsupportedFacebookAndGoogleWhoseResultComesThroughTheAppDelegate() throws Exception {
        login("appleid");
        // appleid is refused with 5004 before any screen is opened.
        assertEquals("[5004, null]", answer);
        AppHost.start();  // the app's start: Facebook's provider initialises its SDK
        assertEquals("com.facebook.FacebookActivity", login("facebook").getComponent().getClassName());

        // receiveResult sends the result to LoginActivity for the intent the module started; a
        // cancel gives 5005.
        shadowOf(activity).receiveResult(login("google"), Activity.RESULT_CANCELED, null);
        assertEquals("[5005, null]", answer);
        shadowOf(activity).receiveResult(login("google"), Activity.RESULT_OK, SnsApps.googleSignedIn("7", "Ann", "ann@example.com"));
        // The signed-in user comes back as a map with no picture and tokens built from the id 7.
        assertEquals("[0, {name=Ann, email=ann@example.com, pic=null, token=id-token-7, userId=7, authToken=auth-code-7}]", answer);
    }

    @Test
    public void wechatNotInstalledThenItsAnswersReachTheCallback() throws Exception {
        assertEquals(null, login("wechat"));
        // With WeChat absent no screen starts, the callback gets 5003 and isWechatInstalled
        // resolves false.
        assertEquals("[5003, null] false", answer + " " + wechatInstalled());

        SnsApps.installWeChat(app);
        assertEquals(true, wechatInstalled());
        // An answer with no code ends as 5005; idling delivers the callback.
        Robolectric.buildActivity(WXEntryActivity.class, SnsApps.weChatAnswer(app, login("wechat"), null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[5005, null]", answer);
        Intent request = login("wechat");
        Robolectric.buildActivity(WXEntryActivity.class, SnsApps.weChatAnswer(app, request, "c0de")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The state is read from the request itself, so the assertion shows the request's state is
        // returned with the code.
        String state = request.getStringExtra("_wxapi_sendauth_req_state");  // the request's, sent back
        assertEquals("[0, {code=c0de, state=" + state + ", lang=zh_CN, country=CN, authResult=true}]", answer);
    }
}
