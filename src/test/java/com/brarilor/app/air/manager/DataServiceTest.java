/*
 * Checks that DataService is declared in the manifest and that binding to it throws
 * UnsupportedOperationException.
 */
package com.brarilor.app.air.manager;

import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Test
    public void declaredButBindingFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws NameNotFoundException for an undeclared component, so the test
        // fails here unless the manifest lists DataService.
        app.getPackageManager().getServiceInfo(new ComponentName(app, DataService.class), 0);
        Intent intent = new Intent(app, DataService.class);
        assertThrows(UnsupportedOperationException.class, () -> Robolectric.buildService(DataService.class, intent).create().bind());
    }
}
