/*
 * Drives the login module through a Robolectric activity and watches only what it causes. Each
 * loginWith call passes a map and a printing callback, then pulls whatever intent the activity was
 * asked to start. That intent is returned so the test can answer it later, either by feeding a
 * result back to the same activity or by building the WeChat entry activity from it. The module
 * and the activity are shared by all calls, so order matters: the unanswered rounds come first and
 * the answered Google and WeChat rounds last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brarilor.app.air.activity.setting.LoginActivity;
import com.brarilor.module.sns.RNLogin;
import com.brarilor.module.sns.WXEntryActivity;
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

/**
 * Plays the React Native host of the SNS login module ("SnsLogin"): creates the module with an
 * app screen in front, calls loginWith for each type and isWechatInstalled as JavaScript would, and
 * prints what the callbacks receive and what the SDKs open. Then the other apps answer: Google's
 * sign-in screen (cancelled, then an account) and WeChat, once installed, with a code.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginExample {
    /**
     * The application context that installing WeChat and building its answer both need.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Test
    public void login() throws Exception {
        AppHost.start();  // the app's start: Facebook's provider initialises its SDK
        // Set up through the full lifecycle so its shadow records every screen the module starts.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // The shadow looks for started screens on this activity, so the module's context has to
        // point at it.
        context.setCurrentActivity(activity);
        RNLogin module = new RNLogin(context);

        // Every type is tried once before any app answers, so these rounds show what happens with
        // nothing to reply; any screen started here is drained and not reused.
        for (String type : new String[] {"wechat", "facebook", "google", "huaweiid", "xiamiid", "appleid"}) {
            login(module, type);
        }
        // Asked once before WeChat is installed and once after, so the two printed answers can be
        // compared.
        isWechatInstalled(module);

        // Google's sign-in screen answers the request (code 123321): first cancelled, then an account.
        shadowOf(activity).receiveResult(login(module, "google"), Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(login(module, "google"), Activity.RESULT_OK, SnsApps.googleSignedIn("1077", "Ann", "ann@example.com"));

        // WeChat gets installed and answers the login at the activity the request names.
        SnsApps.installWeChat(app);
        isWechatInstalled(module);
        // The answer is built from the intent this WeChat login just started, so the login must
        // run first.
        Intent answer = SnsApps.weChatAnswer(app, login(module, "wechat"), "wx-code-42");
        System.out.println("WeChat answers " + answer);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // Runs the main-looper work the entry activity posted, so its callbacks print before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls loginWith as JavaScript would; prints the callback's arguments and the screen the SDK opens. */
    private Intent login(RNLogin module, String type) {
        WritableMap params = Arguments.createMap();
        params.putString("type", type);
        module.loginWith(params, args -> System.out.println("loginWith " + type + " -> callback" + Arrays.toString(args)));
        // The shadow returns the next queued started intent and removes it, or null when nothing
        // was opened, so a later call does not see this one again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("loginWith " + type + " -> opens " + started);
        return started;
    }

    /**
     * Resolves or rejects through a Promise that only prints, so either outcome shows up in the
     * output.
     */
    private static void isWechatInstalled(RNLogin module) {
        module.isWechatInstalled(new Promise() {
            public void resolve(Object value) {
                System.out.println("isWechatInstalled -> " + value);
            }

            public void reject(String code, String message) {
                System.out.println("isWechatInstalled -> rejected " + code + " " + message);
            }
        });
    }
}
