/*
 * Exercises the Goose settings screen reached from its detail screen: rename, CSV push, feedback
 * and delete, checked against both the screens and the server's records. openSettings and open are
 * helpers that the firmware update test reuses. openSettings makes the main screen's scan find the
 * device before the card is tapped. open asserts the started activity's class before building it.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.MainActivityGooseTest;
import com.brarilor.app.air.activity.add.GooseConnectActivityTest;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppHost;
import standin.goose.GooseDevice;

/** J17: the Goose settings from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class GooseSettingActivityTest {
    /** Card → detail → settings, with the device known to the main screen's scan. */
    static GooseSettingActivity openSettings(ActivityController<MainActivity> main, GooseDevice goose) throws Exception {
        // The device must be found by the main screen's scan, which sets the device on the
        // DeviceManager entry, before the card is opened.
        goose.advertise();
        AppHost.idleUntil(() -> DeviceManager.getInstance().getGooseByMac(goose.mac()).device != null, 10000);
        GooseDetailActivity detail = GooseDetailActivityTest.openCard(main.get());
        detail.findViewById(R.id.top_chart_setting).performClick();
        return Robolectric.buildActivity(GooseSettingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /** Taps the row and returns the screen it starts, created. */
    static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names first makes a wrong row fail with a clear mismatch instead of
        // building the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void renamesPushesCsvOpensFeedbackAndDeletes() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:F3", false, "1.0.3");
        // A single record at the current 900-second slot, in tenths.
        goose.storeHistory(System.currentTimeMillis() / 1000 / 900 * 900, new int[]{251, 478});  // 25.1 °C, 47.8 %
        ActivityController<MainActivity> main = GooseConnectActivityTest.addGoose(goose);
        String phoneId = PhoneManager.getInstance(main.get()).getPhoneId();
        GooseSettingActivity setting = openSettings(main, goose);

        SetNameActivity name = open(setting, R.id.set_device_name_layout, SetNameActivity.class);
        ((EditText) name.findViewById(R.id.set_name_et)).setText("Bedroom");
        GooseConnectActivityTest.click(name.getWindow().getDecorView(), name.getString(R.string.complete));
        AppHost.idleUntil(name::isFinishing, 10000);
        // Robolectric does not deliver results by itself, so the name screen's result intent is
        // handed back to settings as RESULT_OK for the request it started.
        shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertEquals("Bedroom", ((TextView) setting.findViewById(R.id.device_setting_name)).getText().toString());
        // The server's card list for this phone must show the new name too.
        assertEquals("Bedroom", AppHost.release.cards(phoneId).getJSONObject(0).getString("name"));

        // Waiting for the upload ensures the CSV built next contains the record.
        AppHost.idleUntil(() -> goose.storedRecords() == 0, 10000);  // the detail screen has uploaded it
        PushCsvDataActivity csv = open(setting, R.id.set_push_goose_csv_layout, PushCsvDataActivity.class);
        ((EditText) csv.findViewById(R.id.set_email_et)).setText("me@example.com");
        GooseConnectActivityTest.click(csv.getWindow().getDecorView(), csv.getString(R.string.submit));
        AppHost.idleUntil(csv::isFinishing, 10000);
        JSONObject request = AppHost.release.csvRequests().get(AppHost.release.csvRequests().size() - 1);
        // Joining the three fields into one string lets a single assertion compare device id, type
        // and email.
        assertEquals(goose.mac() + " Goose me@example.com", request.getString("device_id") + " " + request.getString("type") + " " + request.getString("email"));
        // Values appear with two decimals: 251 tenths gives 25.10 and 478 gives 47.80.
        assertTrue(request.getString("csv").contains(",temp,25.10\n") && request.getString("csv").contains(",hum,47.80\n"));

        setting.findViewById(R.id.set_device_feedback).performClick();
        Intent feedback = shadowOf(setting).getNextStartedActivity();
        // The feedback screen receives the model name and type 1.
        assertEquals("Goose 1", feedback.getStringExtra("model") + " " + feedback.getIntExtra("type", 0));

        setting.findViewById(R.id.set_device_delete_layout).performClick();
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(setting::isFinishing, 10000);
        assertEquals(0, AppHost.release.cards(phoneId).length());
        // Pausing and resuming the main screen makes it refresh its list after the deletion.
        main.pause().resume();  // back on the main screen
        assertNull(DeviceManager.getInstance().getGooseByMac(goose.mac()));
        assertFalse(MainActivityGooseTest.rows(main.get()).contains("Bedroom"));
    }
}
