/*
 * Tests ShareActivity and SendEmailActivity against AppHost, starting from
 * ShareFixture.startWithSnow's app with a paired Snow. openShare reaches ShareActivity as the app
 * does: it clicks share in SnowSettingActivity, builds the intent that started, and waits for the
 * server's share URL. tap then opens the invite dialog and presses one target. The tests cover
 * each target when logged in, a Snow id with no device, the logged-out prompt, and the email
 * screen's send rule.
 */
package com.brarilor.app.air.activity;

import static com.brarilor.app.air.activity.ShareFixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.detail.SnowSettingActivity;
import com.brarilor.app.air.activity.setting.LoginActivity;
import com.brarilor.app.air.manager.User;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** Opens ShareActivity from the Snow's settings, as the app does, and waits for the share URL. */
    private ShareActivity openShare(boolean loggedIn) throws Exception {
        String snowId = ShareFixture.startWithSnow();
        // Login state is set before the screens are built, so ShareActivity sees it when created.
        if (loggedIn) User.getInstance(app).setUser("user-share", "Ann");
        else User.getInstance(app).logout();
        SnowSettingActivity settings = Robolectric.buildActivity(SnowSettingActivity.class,
                new Intent(app, SnowSettingActivity.class).putExtra("snow_id", snowId)).setup().get();
        settings.findViewById(R.id.set_device_share_layout).performClick();
        // getNextStartedActivity yields the intent SnowSettingActivity started, so ShareActivity
        // gets exactly the extras the app passes.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The logged-out test waits here as well, so the URL is expected whatever the login state.
        AppHost.idleUntil(() -> share.shareUrl != null, 10000);
        return share;
    }

    /** Taps the invite image, then the dialog's button, and returns what that started. */
    private Intent tap(ShareActivity share, int button) {
        // Each tap reopens the dialog because every target closes it.
        share.inviteImage.performClick();
        share.shareDialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the button starts no activity, as with copy and cancel.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loggedInTheShareDialogHandsTheServersLinkToEachTarget() throws Exception {
        ShareActivity share = openShare(true);
        // "code=" shows the URL came from the server's share answer.
        assertTrue(share.shareUrl.contains("code="));

        // WeChat: the real SDK sends the webpage request to the WeChat app.
        Intent wechat = tap(share, R.id.share2_wechat);
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals(share.shareUrl, wechat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertFalse(share.shareDialog.isShowing());

        Intent sms = tap(share, R.id.share2_sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(share.shareUrl));

        // Facebook: without Messenger the real SDK's MessageDialog answers through FacebookActivity.
        assertEquals(FacebookActivity.class.getName(), tap(share, R.id.share2_facebook).getComponent().getClassName());

        Intent email = tap(share, R.id.share2_email);
        assertEquals(SendEmailActivity.class.getName(), email.getComponent().getClassName());
        // Only pairId is compared, since the Snow reaches the email screen as a serialized copy.
        assertEquals(share.snow.pairId, ((com.brarilor.app.air.device.Snow) email.getSerializableExtra("snow")).pairId);

        tap(share, R.id.share2_copy);
        // Copy must put the exact share URL on the clipboard.
        assertEquals(share.shareUrl, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertFalse(share.shareDialog.isShowing());
        tap(share, R.id.share2_cancel);
        assertFalse(share.shareDialog.isShowing());
    }

    @Test
    public void withNoSuchDeviceWeChatAndEmailSendGoOnWithoutCrashing() throws Exception {
        ShareFixture.startWithSnow();
        User.getInstance(app).setUser("user-share", "Ann");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("snow_id", "snow-deleted")).setup().get();
        // Lets the screen's startup requests finish before any tap.
        AppHost.idleUntilAnswered();
        tap(share, R.id.share2_wechat);
        SendEmailActivity send = Robolectric.buildActivity(SendEmailActivity.class, tap(share, R.id.share2_email)).setup().get();
        send.emailEdit.setText("ann@example.com");
        // The toast count is saved so the wait below catches a new toast, not an earlier one.
        int toasts = ShadowToast.shownToastCount();
        ArrayList<View> found = new ArrayList<>();
        // The send action is found by its text in topBar; the first match is used.
        send.topBar.findViewsWithText(found, send.getString(R.string.send), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals("Http Error: code = 1004", ShadowToast.getTextOfLatestToast());  // no such pair: the screen stays
        assertFalse(send.isFinishing());
    }

    @Test
    public void loggedOutTheInviteAsksToLogIn() throws Exception {
        ShareActivity share = openShare(false);
        share.inviteImage.performClick();
        // The latest dialog is the login prompt shown by the invite tap.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.share_need_login), shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendEmailSendsOnlyWithAnAddressThenCloses() throws Exception {
        ShareActivity share = openShare(true);
        SendEmailActivity send = Robolectric.buildActivity(SendEmailActivity.class, tap(share, R.id.share2_email)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        send.topBar.findViewsWithText(found, send.getString(R.string.send), View.FIND_VIEWS_WITH_TEXT);
        View action = found.get(0);

        action.performClick();  // empty address: nothing is sent
        send.emailEdit.setText("xann@example.com");
        send.emailEdit.getText().delete(0, 1);  // still an address, so still enabled
        action.performClick();
        AppHost.idleUntil(send::isFinishing, 10000);
        int sent = 0;
        for (JSONObject mail : AppHost.release.emails()) {
            if (mail.getString("pair_id").equals(share.pairId)) {
                sent++;
                assertEquals("ann@example.com", mail.getString("email"));
                // The mail carries the same URL the share screen holds.
                assertEquals(share.shareUrl, mail.getString("url"));
            }
        }
        assertEquals(1, sent);
    }
}
