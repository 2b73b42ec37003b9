/*
 * Tests that drive the updater through its alarms, broadcasts and settings on a booted AM40 Gen5
 * board. Most tests first bring an offered 1.1.0 package to READY_TO_INSTALL, then watch the
 * install alarm's scheduled time or the recovery requests. The install alarm is looked up through
 * the same pending intent the app creates. A scheduled time above zero counts as armed; a negative
 * one counts as not set.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTPendingIntent;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateIntent;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import org.junit.Test;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Auto update by the board's alarms and settings, remote scheduling and cleaning. */
public class AutoUpdateTest extends AppTest {
    /**
     * Action of the broadcast the install alarm delivers; tests fire it or send it themselves.
     */
    private static final String INSTALL_TRIGGER = "com.norletor.kappsystemupdater.AUTO_UPDATE_INSTALL_TRIGGER";
    private final SMARTPendingIntent mInstallAlarm = UpdateIntent.createAutoUpdateInstallPendingIntent();

    /**
     * Offers 1.1.0 to a board at 1.0.0, starts a check with the Wi-Fi update broadcast, and fails
     * unless the download finishes.
     */
    private void readyToInstall() throws Exception {
        offer("1.1.0");
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
    }

    private long installAlarm() {
        // Reads the time the app last scheduled for the install alarm; the tests treat a negative
        // value as no alarm.
        return SMARTUpdateService.create(host.app).getAlarmScheduledTime(mInstallAlarm);
    }

    private boolean recoveryInstalls() {
        // Polls until the recovery system has received any request that starts with "install
        // package ".
        return host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install package ")), WAIT);
    }

    @Test
    public void theDownloadAlarmChecksAndDownloads() throws Exception {
        offer("1.1.0");
        boot(ModelType.AM40, "Gen5");
        // No broadcast is sent here, so the download alarm alone has to start the check and the
        // download.
        host.fireAlarms("com.norletor.kappsystemupdater.AUTO_UPDATE_DOWNLOAD_TRIGGER");
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
    }

    @Test
    public void aDownloadAlarmSetTooLateIsBroughtForward() {
        // The board is set up without booting so the stored status and the alarm exist before the
        // app starts.
        host.board(ModelType.AM40, "Gen5", "1.0.0");
        final UpdateStatus.Builder checked = new UpdateStatus.Builder();
        checked.setCheckUpdateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(10));
        UpdateSettings.setUpdaterStatus(host.app, checked.buildNoDefaults());
        final SMARTUpdateService service = SMARTUpdateService.create(host.app);
        final SMARTPendingIntent downloadAlarm = UpdateIntent.createAutoUpdateDownloadPendingIntent();
        // The download alarm is first set 20 h out; since the last check was 10 h ago, the app
        // should move it to about 14 h.
        service.setInactivityAlarm(0, 7, TimeUnit.HOURS.toMillis(20), "download", downloadAlarm);
        boot(ModelType.AM40, "Gen5");
        // The check 10 h ago leaves 14 h until the next one.
        assertTrue(host.runUntil(() -> service.getAlarmScheduledTime(downloadAlarm) - SystemClock.elapsedRealtime()
                < TimeUnit.HOURS.toMillis(15), WAIT));
    }

    @Test
    public void theInstallAlarmAtNightOpensTheCountdown() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        // The board's clock shows 23:xx, inside the nightly install window.
        final int offset = Math.floorMod(23 - (int) (System.currentTimeMillis() / 3600000 % 24), 24);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 14 ? "-" + (24 - offset) : "+" + offset)));
        try {
            readyToInstall();
            assertTrue(host.runUntil(() -> installAlarm() > 0, WAIT));
            host.fireAlarms(INSTALL_TRIGGER);
            assertTrue(host.runUntil(() -> host.screenTexts().contains("A system update is ready to install."), WAIT));
        } finally {
            // Restoring the default zone keeps the changed clock from leaking into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theInstallTriggerWithResponseCode1InstallsWithoutADialog() throws Exception {
        readyToInstall();
        // With a responseCode of 1, the trigger installs through recovery without the countdown
        // screen.
        send(new Intent(INSTALL_TRIGGER).putExtra("responseCode", 1));
        assertTrue(recoveryInstalls());
    }

    @Test
    public void aConnectedUserHoldsTheInstallAlarm() throws Exception {
        readyToInstall();
        // A STATE_INFO of 1 has to cancel the install alarm, and the later STATE_INFO of 0 has to
        // arm it again.
        send(new Intent("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED").putExtra("STATE_INFO", 1));
        assertTrue(host.runUntil(() -> installAlarm() < 0, WAIT));
        send(new Intent("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED").putExtra("STATE_INFO", 0));
        assertTrue(host.runUntil(() -> installAlarm() > 0, WAIT));
    }

    @Test
    public void powerStateOnChecksForAnUpdate() throws Exception {
        offer("1.1.0");
        boot(ModelType.AM40, "Gen5");
        // The power-on broadcast with status false has to start a check that goes on to download
        // the offered update.
        send(new Intent("com.android.server.smartfirmwareupdater.POWER_STATE_ON").putExtra("status", false));
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
    }

    @Test
    public void autoUpdateSettingsReArmTheInstallAlarm() throws Exception {
        readyToInstall();
        // The feature is switched on before the settings change, and the test expects the settings
        // to move the alarm from then on.
        setAutoUpdateSettingsFeature(true);
        UpdateSettings.setEnableAutoUpdate(host.app, false);
        assertTrue(host.runUntil(() -> installAlarm() < 0, WAIT));
        UpdateSettings.setEnableAutoUpdate(host.app, true);
        assertTrue(host.runUntil(() -> installAlarm() > 0, WAIT));
        // A delay of -1 has to leave the install alarm unset even though auto update is on.
        UpdateSettings.setAutoUpdateDelay(host.app, -1);
        assertTrue(host.runUntil(() -> installAlarm() < 0, WAIT));
        // Turning the feature off brings back the safe settings: auto update on, without a delay.
        setAutoUpdateSettingsFeature(false);
        assertTrue(host.runUntil(() -> installAlarm() > 0, WAIT));
        assertEquals(0, UpdateSettings.getAutoUpdateDelay(host.app, -1));
    }

    private void setAutoUpdateSettingsFeature(boolean enabled) {
        // Writes the feature row through the beta-feature provider, then runs the board for 300 ms
        // so the app can react.
        final ContentValues feature = new ContentValues();
        feature.put("feature", "auto_update_settings");
        feature.put("enabled", enabled);
        host.app.getContentResolver().insert(BetaFeatureHelper.CONTENT_URI, feature);
        host.run(300);
    }

    @Test
    public void aRemoteUpdateInstallsNowOrWhenScheduled() throws Exception {
        readyToInstall();
        // DELAY_TONIGHT must keep the update waiting and schedule the install alarm for a time
        // after the current wall-clock time.
        send(new Intent("com.norletor.intent.SCHEDULE_REMOTE_UPDATE").putExtra("update_delay", InstallDelay.DELAY_TONIGHT.toInteger()));
        host.run(500);
        assertEquals(UpdateState.READY_TO_INSTALL, status().state);
        assertTrue(installAlarm() > System.currentTimeMillis());
        // The same broadcast with no delay extra has to install at once through recovery.
        send(new Intent("com.norletor.intent.SCHEDULE_REMOTE_UPDATE"));
        assertTrue(recoveryInstalls());
    }

    @Test
    public void cleanDownloadsRemovesTheReadyUpdate() throws Exception {
        readyToInstall();
        // The download is kept in the app's external files folder, under the AOSP prefix plus
        // version, for example prefix + "1.1.0.zip".
        final File downloaded = new File(host.app.getExternalFilesDir(null), Constants.getAospUpdateFilenamePrefix() + "1.1.0.zip");
        assertTrue(downloaded.exists());
        // Cleaning must delete that file and return the updater to IDLE.
        send("norletor.intent.action.CLEAN_DOWNLOADS");
        assertTrue(waitFor(UpdateState.IDLE));
        assertTrue(!downloaded.exists());
    }
}
