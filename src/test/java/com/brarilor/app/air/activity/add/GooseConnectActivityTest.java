/*
 * Tests adding a Goose over Bluetooth from the main screen's add dialog. openAddGoose opens the
 * scanning screen once the phone is registered. addGoose runs the whole flow: the device
 * advertises in pairing mode, the test waits while advancing the clock until the naming screen is
 * started, types "Study" and taps complete. It then returns that result to the connect screen and
 * waits for the card on the main list. click finds and taps a view by its text. The tests check
 * the server's card, the bind, the subscriptions the app turns on, and the failure toast.
 */
package com.brarilor.app.air.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.MainActivityGooseTest;
import com.brarilor.app.air.activity.detail.SetNameActivity;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.testgooseble.GooseService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.goose.GooseDevice;

/** J15: adding a Goose from the main screen's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class GooseConnectActivityTest {
    /** Main screen → add dialog → Goose: the screen scanning for a device in pairing mode. */
    static GooseConnectActivity openAddGoose(MainActivity main) throws Exception {
        // The add flow opens only after the phone has an id, as the other add tests also require.
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        main.findViewById(R.id.footer_add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_device_goose).performClick();
        return Robolectric.buildActivity(GooseConnectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Adds the device as "Study" the way a user does; returns the main screen showing its card. */
    public static ActivityController<MainActivity> addGoose(GooseDevice goose) throws Exception {
        AppHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        GooseConnectActivity connect = openAddGoose(main);
        // Pairing is switched on before advertising, so the scan finds a device that is in pairing
        // mode.
        goose.setPairing(true);
        goose.advertise();
        AppHost.idleUntil(() -> {  // time runs: the token goes a second after the bind
            // Each poll moves the main looper's clock forward by 100 ms. A post delayed by one
            // second therefore runs after about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // peek leaves the intent in place, so getNextStartedActivity below can still take it.
            return shadowOf(connect).peekNextStartedActivity() != null;
        }, 10000);
        Intent setName = shadowOf(connect).getNextStartedActivity();
        assertEquals(SetNameActivity.class.getName(), setName.getComponent().getClassName());
        SetNameActivity name = Robolectric.buildActivity(SetNameActivity.class, setName).setup().get();
        ((EditText) name.findViewById(R.id.set_name_et)).setText("Study");
        // The complete button is found by its text rather than by an id.
        click(name.getWindow().getDecorView(), name.getString(R.string.complete));
        AppHost.idleUntil(name::isFinishing, 10000);
        // The naming screen's result is handed to the connect screen by hand, which then finishes.
        shadowOf(connect).receiveResult(setName, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertTrue(connect.isFinishing());
        AppHost.idleUntil(() -> MainActivityGooseTest.rows(main).contains("\nStudy|"), 10000);  // the card, by its new name
        return controller;
    }

    public static boolean click(View view, String text) {
        // The search is depth-first. The first TextView whose text equals text exactly is clicked.
        // If performClick returns false, the search goes on with later siblings, and false overall
        // means no match was clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        // The instanceof test is part of the loop condition, so a plain View never enters the
        // loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void addsAGooseThroughBindTokenTimeAndTheServersPairId() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:E5", true, "1.0.3");
        MainActivity main = addGoose(goose).get();
        // The server's first card for this phone is the one just added.
        JSONObject card = AppHost.release.cards(PhoneManager.getInstance(main).getPhoneId()).getJSONObject(0);
        assertEquals("Study", card.getString("name"));
        assertEquals(goose.mac(), card.getString("mac"));
        assertTrue(goose.isBound());
        assertTrue(MainActivityGooseTest.rows(main).contains("|Temp|Humidity --|"));  // its card, no reading yet
        for (Thread thread : Thread.getAllStackTraces().keySet()) {  // the token's thread ends once it has sent
            // Only threads whose class name starts with GooseConnectActivity's name plus "$" (its
            // nested classes) are checked. Each thread gets up to 5000 ms to end.
            if (!thread.getClass().getName().startsWith(GooseConnectActivity.class.getName() + "$")) continue;
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void aBindOutsidePairingModeShowsItsToast() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:E6", false, "1.0.3");
        AppHost.start();
        GooseConnectActivity connect = openAddGoose(Robolectric.buildActivity(MainActivity.class).setup().get());
        goose.setPairing(true);
        goose.advertise();
        goose.setPairing(false);  // its pairing time ran out before the bind came
        // Polling for this exact toast text waits until the failed bind has been reported.
        AppHost.idleUntil(() -> "bind failed 04ff0101".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(goose.isBound());
        // The adding progress layout is hidden once the bind has failed.
        assertEquals(View.GONE, connect.findViewById(R.id.adding_layout).getVisibility());
    }

    @Test
    public void turnsOnTheUpdatesOfEachCharacteristicAndLeavesItsOtherDescriptorsAlone() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:E7", false, "1.0.3");
        addGoose(goose);
        for (String c : new String[]{GooseService.notifyCharUuid, GooseService.indicateCharUuid, GooseService.statusCharUuid, GooseService.dfuCharUuid}) {
            // Each of the four characteristics must have its updates turned on; the uuid is the
            // message of any failing assertion.
            assertTrue(c, goose.sendsUpdates(c));
        }
        // The status characteristic's descriptor still reads "status", so enabling updates did not
        // overwrite its other descriptors.
        assertEquals("status", goose.description(GooseService.statusCharUuid));
    }

    @Test
    public void aGooseWithoutTheDfuServiceIsAdded() throws Exception {
        // withoutDfu drops the DFU service. The add flow must still bind the device and turn on
        // status updates.
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:E8", false, "1.0.3").withoutDfu();
        addGoose(goose);
        assertTrue(goose.isBound());
        assertTrue(goose.sendsUpdates(GooseService.statusCharUuid));
    }
}
