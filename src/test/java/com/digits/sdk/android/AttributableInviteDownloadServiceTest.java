/*
 * Starts AttributableInviteDownloadService the way the system does, with DigitsCore's auth client
 * pointed at a replaceable service. Each run is judged by the first new line logged under "Digits"
 * and by the events DigitsCore's recorder holds.
 */
package com.digits.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AttributableInviteDownloadServiceTest {
    /**
     * DigitsCore's shared client; setService swaps what each download talks to.
     */
    private final AuthApiManager.AuthApiClient client = DigitsCore.getInstance().getAuthApiManager().getAuthApiClient();

    /** Starts the service as the system does and waits for its worker's log line. */
    private String download() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Counting first makes the method return the line this run logged, not an older one.
        int logged = ShadowLog.getLogsForTag("Digits").size();
        Robolectric.buildService(AttributableInviteDownloadService.class, new Intent(app, AttributableInviteDownloadService.class))
                .create().startCommand(0, 1);
        AppHost.idleUntil(() -> ShadowLog.getLogsForTag("Digits").size() > logged, 5000);
        return ShadowLog.getLogsForTag("Digits").get(logged).msg;
    }

    @Test
    public void recordsTheEventOnlyWhenInvitesCameDown() throws Exception {
        AuthApiManager.LocalUserAuthApi service = new AuthApiManager.LocalUserAuthApi();
        client.setService(service);
        int recorded = DigitsCore.getInstance().getEventRecorder().getEvents().size();
        // No invites: the count 0 is logged and no event is recorded.
        assertEquals("Total attributable invites0", download());
        assertEquals(recorded, DigitsCore.getInstance().getEventRecorder().getEvents().size());

        service.invites.add("+8613800000000");
        service.invites.add("+8613900000000");
        assertEquals("Total attributable invites2", download());
        List<AttributableInviteEvent> events = DigitsCore.getInstance().getEventRecorder().getEvents();
        assertEquals(recorded + 1, events.size());
        // The new event sits at the old size's index and carries the count of 2.
        assertEquals(2, events.get(recorded).inviteCount);
    }

    @Test
    public void logsAFailedDownload() throws Exception {
        // A 500 response is logged with its status.
        client.setService((UserAuthApiInterface) () -> () -> new ApiResponse<>(500, null));
        assertTrue(download().endsWith("HTTP request failed, Status: 500"));
        client.setService((UserAuthApiInterface) () -> () -> { throw new IOException("no network"); });
        // A thrown IOException is logged with its toString.
        assertEquals("Attributable invite download failed java.io.IOException: no network", download());
    }
}
