/*
 * Runs the Goose firmware update screen. startUpdate adds a device and opens settings and then the
 * update screen. It waits for the connection and the update check, completes the download and taps
 * start, and stops once DfuService is the next started service. The success test checks the DFU
 * intent, runs the service and confirms the new version after reconnecting. The failure test
 * powers the device off and runs each queued service start until the failure shows.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.add.GooseConnectActivityTest;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.testgooseble.DfuService;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.AppHost;
import standin.goose.GooseDevice;

/** J17: the firmware update: the server's firmware for the device's version, downloaded, DFU run on its bootloader; the device then reports the new version. */
@RunWith(RobolectricTestRunner.class)
public class GooseDfuActivityTest {
    /**
     * Kept in a field so the success test can reopen settings from the same main screen after the
     * update.
     */
    private ActivityController<MainActivity> main;

    /** Adds the device, checks and downloads its update and taps start: the app has started the DFU service. */
    private GooseDfuActivity startUpdate(GooseDevice goose) throws Exception {
        main = GooseConnectActivityTest.addGoose(goose);
        GooseSettingActivity setting = GooseSettingActivityTest.openSettings(main, goose);
        GooseDfuActivity dfu = GooseSettingActivityTest.open(setting, R.id.set_device_update_layout, GooseDfuActivity.class);
        // An enabled start button is taken as the sign that the device is connected.
        AppHost.idleUntil(() -> dfu.findViewById(R.id.update_start_btn).isEnabled(), 10000);  // connected
        AppHost.idleUntilAnswered();  // the update check
        assertEquals("Current version: 1.0.3", ((TextView) dfu.findViewById(R.id.update_version_now)).getText().toString());
        assertEquals("New version: 1.0.4", ((TextView) dfu.findViewById(R.id.update_find_new_version_tv)).getText().toString());  // the release channel
        // Finishes pending downloads, so the firmware file exists before start is tapped.
        AppHost.completeDownloads();

        dfu.findViewById(R.id.update_start_btn).performClick();  // the device restarts into its bootloader
        // peekNextStartedService leaves the head of the queue in place. Other services are removed
        // so that DfuService ends up at the head, and the caller can then take it with
        // getNextStartedService.
        AppHost.idleUntil(() -> {
            Intent next = shadowOf(dfu.getApplication()).peekNextStartedService();
            boolean dfuService = next != null && new Intent(dfu, DfuService.class).getComponent().equals(next.getComponent());
            if (next != null && !dfuService) shadowOf(dfu.getApplication()).getNextStartedService();
            return dfuService;
        }, 10000);
        return dfu;
    }

    @Test
    public void checksDownloadsAndUpdatesTheDeviceThroughItsBootloader() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:F2", false, "1.0.3");
        GooseDfuActivity dfu = startUpdate(goose);
        // Takes the DFU intent that startUpdate left at the head of the started-service queue.
        Intent start = shadowOf(dfu.getApplication()).getNextStartedService();
        assertEquals(goose.device.getAddress(), start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // ISO-8859-1 maps each byte to one char, so the zip's raw bytes can be searched for the
        // entry name without decoding errors.
        assertTrue(new String(Files.readAllBytes(zip.toPath()), "ISO-8859-1").contains("manifest.json"));  // the server's package (the app checked its MD5)
        TextView progress = dfu.findViewById(R.id.update_progress_tv);
        assertEquals("Updating…", progress.getText().toString());
        AppHost.runService(start);  // the Nordic library sends the package to the bootloader, which restarts the device
        AppHost.idleUntil(() -> dfu.getString(R.string.dfu_success).equals(progress.getText().toString()), 30000);
        // The progress field is read by reflection and cast to float, and it must be exactly 100.
        assertEquals(100f, (float) ReflectionHelpers.getField(dfu.progressView, "progress"), 0);

        // Reopening settings goes through the detail screen again, which reconnects and reads the
        // version into DeviceManager.
        GooseSettingActivity again = GooseSettingActivityTest.openSettings(main, goose);  // its detail screen reconnects and reads the version
        AppHost.idleUntil(() -> "1.0.4".equals(DeviceManager.getInstance().getGooseByMac(goose.mac()).version), 10000);
        GooseDfuActivity after = GooseSettingActivityTest.open(again, R.id.set_device_update_layout, GooseDfuActivity.class);
        assertEquals("Current version: 1.0.4", ((TextView) after.findViewById(R.id.update_version_now)).getText().toString());
    }

    @Test
    public void anUpdateThatFailsShowsItAndOffersARetry() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:F3", false, "1.0.3");
        GooseDfuActivity dfu = startUpdate(goose);
        goose.powerOff();  // its battery runs out in the bootloader
        // Each queued service start is run in turn. After each run, the loop waits until the
        // failure image shows or another start is queued, and it ends when the queue is empty.
        for (Intent next = shadowOf(dfu.getApplication()).getNextStartedService(); next != null; next = shadowOf(dfu.getApplication()).getNextStartedService()) {
            AppHost.runService(next);  // the library's attempts to connect
            AppHost.idleUntil(() -> dfu.failImage.isShown() || shadowOf(dfu.getApplication()).peekNextStartedService() != null, 10000);
        }
        // Once the starts are exhausted, the progress text shows dfu_failed and the retry button
        // is visible.
        assertEquals(dfu.getString(R.string.dfu_failed), ((TextView) dfu.findViewById(R.id.update_progress_tv)).getText().toString());
        assertTrue(dfu.retryButton.isShown());
    }
}
