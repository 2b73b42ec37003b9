/*
 * Tests beta features that arrive with the server's update check, their per-feature overrides, and
 * the restart prompt. The server's firmware list offers 1.0.0, the board's own version, so only
 * the "beta" list matters. Feature values are read back from the beta-feature provider, and
 * broadcasts are checked against the history Robolectric records for the application.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.kappsystemupdater.ui.RestartActivity;

import org.junit.Test;

/** Beta features from the update server, their overrides, and the restart prompt. */
public class BetaFeaturesTest extends AppTest {
    private void offerFeatures(String features) throws Exception {
        final String name = Constants.getAospUpdateFilenamePrefix() + "1.0.0.zip";
        // The firmwareInfo value is a JSON string nested in the outer JSON, so the callers'
        // feature objects carry escaped quotes.
        write("firmware-0.json", "[{\"componentVersion\": \"1.0.0\", \"firmwareInfo\": \"{\\\"update\\\": {\\\"url\\\": "
                + "\\\"{server}/files/" + name + "\\\"}, \\\"beta\\\": [" + features + "]}\"}]");
    }

    private String enabled(String feature) {
        try (Cursor c = host.app.getContentResolver().query(Uri.withAppendedPath(BetaFeatureHelper.CONTENT_URI, feature), null, null, null, null)) {
            // Returns the "enabled" column as text, or null when the provider has no row for the
            // feature.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("enabled")) : null;
        }
    }

    private boolean sent(String action) {
        // True if the application has sent any broadcast with this action so far in the test.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void theServersFeaturesReachTheProviderAndOverridesApply() throws Exception {
        offerFeatures("{\\\"feature\\\": \\\"new_board\\\", \\\"enabled\\\": true, \\\"need_restart\\\": false}");
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        // The feature first reaches the provider after a check, so the test waits for the value,
        // then expects the update broadcast.
        assertTrue(host.runUntil(() -> "true".equals(enabled("new_board")), WAIT));
        assertTrue(sent("com.norletor.kappsystemupdater.BETA_FEATURES_UPDATED"));
        BetaFeatureHelper.setFeatureOverrideValue(host.app, "new_board", 0);
        // An override of 0 has to read as "false" at once, and clearing the overrides brings back
        // the server's "true".
        assertEquals("false", enabled("new_board"));
        BetaFeatureHelper.clearFeatureOverrides(host.app);
        assertEquals("true", enabled("new_board"));
    }

    @Test
    public void aFeatureThatNeedsARestartAsksForOne() throws Exception {
        offerFeatures("{\\\"feature\\\": \\\"new_pen\\\", \\\"enabled\\\": true, \\\"need_restart\\\": true}");
        boot(ModelType.AM40, "Gen5");
        // The prompt waits for the boot updates, which the app reports done a second after boot.
        host.run(1500);
        send("com.norletor.intent.wifi_update");
        assertTrue(host.runUntil(() -> host.activities.containsKey(RestartActivity.class.getName()), WAIT));
        assertTrue(sent("com.norletor.kappsystemupdater.ACTION_NEED_RESTART"));
        // Choosing "Restart" in the prompt has to lead to a reboot request on the power manager.
        assertTrue(host.click("Restart"));
        assertTrue(host.runUntil(() -> !shadowOf(host.app.getSystemService(PowerManager.class)).getRebootReasons().isEmpty(), WAIT));
    }

    @Test
    public void anUpdatedRegionMappingAsksForARestartThatCanWait() {
        // This property makes the region mapping step report that the mapping was updated.
        host.setProperty("sys.smart.region_response", "SUCCESS_UPDATED");
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        host.run(1000);
        // Moving the clock on 15 s lets the app's delayed restart prompt come up before the test
        // dismisses it.
        host.advance(15000);
        assertTrue(host.runUntil(() -> host.click("Not now"), WAIT));
        assertTrue(host.runUntil(() -> !host.activities.containsKey(RestartActivity.class.getName()), WAIT));
        // "Not now" must close the prompt without any reboot.
        assertTrue(shadowOf(host.app.getSystemService(PowerManager.class)).getRebootReasons().isEmpty());
    }
}
