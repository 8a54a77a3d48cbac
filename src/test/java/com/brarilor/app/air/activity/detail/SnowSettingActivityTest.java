/*
 * Covers the Snow settings screen reached from its detail screen, using SnowDetailActivityTest's
 * static helpers and its device and main fields. openSetting waits until the device has answered
 * its version. The tests then check rename, CSV push with an empty-email check, feedback, delete
 * with the detail screen closing, and an MQTT firmware upgrade. The shared device is stopped after
 * each test by this class's own @After.
 */
package com.brarilor.app.air.activity.detail;

import static com.brarilor.app.air.activity.detail.SnowDetailActivityTest.clickText;
import static com.brarilor.app.air.activity.detail.SnowDetailActivityTest.device;
import static com.brarilor.app.air.activity.detail.SnowDetailActivityTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.setting.QAActivity;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SnowSettingActivityTest {
    /**
     * Kept so the delete test can deliver the settings result to the detail screen.
     */
    private SnowDetailActivity detail;

    @After
    public void stopDevice() throws Exception {
        // SnowDetailActivityTest's @After does not run for this class, so the shared device is
        // stopped here.
        device.stop();
    }

    /** The Snow's settings, opened from its detail screen, once the device has answered its version. */
    private SnowSettingActivity openSetting(String id, String code, boolean reading) throws Exception {
        detail = SnowDetailActivityTest.openDetail(SnowDetailActivityTest.snowOnList(id, code, reading));
        detail.settingButton.performClick();
        SnowSettingActivity setting = Robolectric.buildActivity(SnowSettingActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        // Settings is ready once versionText shows 1.0.0, the version the device was created with.
        AppHost.idleUntil(() -> "1.0.0".equals(setting.versionText.getText().toString()), 10000);
        return setting;
    }

    /**
     * Builds whatever the source started with startActivity, not for a result.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void versionRenamePushCsvAndFeedback() throws Exception {
        SnowSettingActivity setting = openSetting("snow-j14a", "3619", true);
        String phoneId = PhoneManager.getInstance(main).getPhoneId();

        setting.nameLayout.performClick();
        // Rename is started for a result, and its intent is kept so it can be passed back to
        // receiveResult.
        Intent rename = shadowOf(setting).getNextStartedActivityForResult().intent;
        SetNameActivity name = Robolectric.buildActivity(SetNameActivity.class, rename).setup().get();
        ((EditText) name.findViewById(R.id.set_name_et)).setText("Bedroom");
        clickText(name.getWindow().getDecorView(), name.getString(R.string.complete));
        AppHost.idleUntil(name::isFinishing, 10000);
        shadowOf(setting).receiveResult(rename, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertEquals("Bedroom", setting.nameText.getText().toString());
        assertEquals("Bedroom", AppHost.release.cards(phoneId).getJSONObject(0).getString("name"));

        setting.pushCsvLayout.performClick();
        PushCsvDataActivity csv = next(setting, PushCsvDataActivity.class);
        // The count taken first gives the index of the request this submit adds.
        int before = AppHost.release.csvRequests().size();
        clickText(csv.getWindow().getDecorView(), csv.getString(R.string.submit));
        // Submitting with no email only shows the text_cannot_null toast.
        assertEquals(csv.getString(R.string.text_cannot_null), ShadowToast.getTextOfLatestToast());
        csv.emailEdit.setText("me@example.org");
        clickText(csv.getWindow().getDecorView(), csv.getString(R.string.submit));
        AppHost.idleUntil(csv::isFinishing, 10000);
        JSONObject sent = AppHost.release.csvRequests().get(before);
        assertEquals("snow-j14a me@example.org", sent.getString("device_id") + " " + sent.getString("email"));
        // The TVOC reading published by the device appears in the CSV as 0.12.
        assertTrue(sent.getString("csv").contains(",tvoc,0.12"));

        setting.feedbackLayout.performClick();
        QAActivity qa = next(setting, QAActivity.class);
        ((EditText) qa.findViewById(R.id.content_et)).setText("Reads high at night");
        qa.findViewById(R.id.nextBtn).performClick();
        AppHost.idleUntil(() -> qa.findViewById(R.id.qa_layout2).getVisibility() == View.VISIBLE, 10000);
        JSONObject feedback = AppHost.release.feedback().get(AppHost.release.feedback().size() - 1);
        assertEquals("1 Snow " + DeviceManager.getInstance().getSnowById("snow-j14a").pairId,
                feedback.getString("type") + " " + feedback.getString("model") + " " + feedback.getString("pair_id"));
    }

    @Test
    public void deleteConfirmedTakesTheCardOffTheList() throws Exception {
        SnowSettingActivity setting = openSetting("snow-j14b", "4720", true);
        setting.deleteLayout.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(setting::isFinishing, 10000);
        // Hands the detail screen result code 255 as if settings had returned it; afterwards the
        // detail screen must be finishing.
        shadowOf(detail).receiveResult(new Intent(detail, SnowSettingActivity.class), 255, null);
        assertTrue(detail.isFinishing());
        assertNull(DeviceManager.getInstance().getSnowById("snow-j14b"));
        assertEquals(0, AppHost.release.cards(PhoneManager.getInstance(main).getPhoneId()).length());
    }

    @Test
    public void newerFirmwareUpgradesOverMqttToSuccess() throws Exception {
        // no reading yet: the version is the one the device answered
        SnowSettingActivity setting = openSetting("snow-j14c", "5831", false);
        setting.updateLayout.performClick();
        SnowUpdateActivity update = next(setting, SnowUpdateActivity.class);
        AppHost.idleUntil(() -> update.startButton.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Current version: " + device.getVersion(), update.versionNowText.getText().toString());
        // The server offers 2.1.0, and after success the device itself reports 2.1.0.
        assertEquals("New version: 2.1.0", update.findNewVersionText.getText().toString());
        update.startButton.performClick();
        AppHost.idleUntil(() -> update.successImage.getVisibility() == View.VISIBLE, 10000);
        assertEquals(update.getString(R.string.update_success), update.progressText.getText().toString());
        assertEquals("2.1.0", device.getVersion());
    }
}
