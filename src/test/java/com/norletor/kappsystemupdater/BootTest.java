/*
 * Checks that the boot-completed broadcast makes the app start its update service.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;



import com.norletor.kappsystemupdater.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootStartsUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        // Addressing the broadcast to the app's package delivers it only to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Running the main looper until it is idle lets the receiver run before the started
        // services are read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }
}
