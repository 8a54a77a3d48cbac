/*
 * Tests pairing a Snow through the keypad screen reached from the main list's footer add button.
 * openConnect starts a SnowDevice that talks to the local MQTT broker and the release server,
 * registers the phone, and opens SnowConnectActivity's code entry. type then enters a code through
 * the digit buttons. After a correct code, a room name is chosen either from a preset button or
 * from SetNameActivity, and card polls DeviceManager until the named Snow appears. stopDevice
 * stops the device after every test.
 */
package com.brarilor.app.air.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.detail.SetNameActivity;
import com.brarilor.app.air.activity.detail.SnowDetailActivityTest;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.snow.SnowDevice;

@RunWith(RobolectricTestRunner.class)
public class SnowConnectActivityTest {
    /**
     * The device and main fields are set by openConnect. Keeping device in a field lets stopDevice
     * stop it even when a test fails.
     */
    private SnowDevice device;
    private MainActivity main;

    @After
    public void stopDevice() throws Exception {
        // The null check covers a test that fails before openConnect has created the device.
        if (device != null) device.stop();
    }

    /** The main screen, its add dialog's Snow choice and the keypad screen it opens. */
    private SnowConnectActivity openConnect(String deviceId, String pairCode) throws Exception {
        AppHost.start();
        device = new SnowDevice(deviceId, pairCode, "1.0.0");
        device.start("tcp://localhost:1883", AppHost.release.baseUrl());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        ListView list = main.findViewById(R.id.main_list_view);
        // The add button sits in the view of the adapter's last item. That view is built with
        // getView and its button is clicked.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.footer_add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_device_snow).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SnowConnectActivity connect = Robolectric.buildActivity(SnowConnectActivity.class, next).setup().get();
        connect.findViewById(R.id.input_code_btn).performClick();
        return connect;
    }

    private static void type(SnowConnectActivity connect, String code) {
        for (char c : code.toCharArray()) {
            // c - '0' turns a digit character into its index, so '7' gives keyboard_7. A non-digit
            // falls outside the ten ids and throws ArrayIndexOutOfBoundsException.
            connect.keyboard.findViewById(new int[]{R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4,
                    R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9}[c - '0']).performClick();
        }
    }

    private Snow card(String deviceId) {
        // card returns null until the app's device list holds this id, which is why the tests poll
        // it.
        return DeviceManager.getInstance().getSnowById(deviceId);
    }

    @Test
    public void rightCodeBindsTheDeviceAndARoomNameAddsTheCard() throws Exception {
        SnowConnectActivity connect = openConnect("snow-j12a", "7291");
        type(connect, "7291");
        // addLayout3 becoming visible shows that the code was accepted and the room choice is
        // offered.
        AppHost.idleUntil(() -> connect.addLayout3.getVisibility() == View.VISIBLE, 10000);
        String phoneId = PhoneManager.getInstance(main).getPhoneId();
        // The device records the phone id it was bound to. Waiting until that id matches this
        // phone confirms the bind reached the device.
        AppHost.idleUntil(() -> phoneId.equals(device.getPhoneId()), 10000);
        connect.livingroomBtn.performClick();
        AppHost.idleUntil(() -> card("snow-j12a") != null, 10000);
        assertTrue(connect.isFinishing());
        assertEquals("Living room", card("snow-j12a").name);
    }

    @Test
    public void wrongCodeShowsTheErrorAndClearsThenACustomNameAddsTheCard() throws Exception {
        SnowConnectActivity connect = openConnect("snow-j12b", "8364");
        type(connect, "8365");
        // A wrong code clears the entry field and shows pair_code_error. The cleared field is what
        // the test waits for.
        AppHost.idleUntil(() -> connect.verificationCodeEditText.length() == 0, 10000);
        assertEquals(main.getString(R.string.pair_code_error), ShadowToast.getTextOfLatestToast());
        type(connect, "8364");
        AppHost.idleUntil(() -> connect.addLayout3.getVisibility() == View.VISIBLE, 10000);
        connect.customBtn.performClick();
        // The custom choice starts SetNameActivity for a result. Its result is passed back to the
        // connect screen by hand below.
        Intent setName = shadowOf(connect).getNextStartedActivityForResult().intent;
        SetNameActivity name = Robolectric.buildActivity(SetNameActivity.class, setName).setup().get();
        ((EditText) name.findViewById(R.id.set_name_et)).setText("Kitchen");
        SnowDetailActivityTest.clickText(name.getWindow().getDecorView(), name.getString(R.string.complete));
        AppHost.idleUntil(name::isFinishing, 10000);
        shadowOf(connect).receiveResult(setName, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertTrue(connect.isFinishing());
        AppHost.idleUntil(() -> card("snow-j12b") != null, 10000);
        assertEquals("Kitchen", card("snow-j12b").name);
    }
}
