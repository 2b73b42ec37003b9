/*
 * Drives the updater's online jobs on a simulated AM40 Gen5 board. Each test boots the board and
 * sends a trigger: the wifi_update check, setup completion, a channel change or the dialog action.
 * It then polls until the expected result appears or WAIT runs out, reading the published
 * UpdateStatus, the update server's request log, the shadowed DownloadManager or the static lists
 * RecoverySystem.sRequests and MixPanelWrapper.sEvents. Download tests offer a version before the
 * check, and readyToInstall packs that order so the dialog tests start from a finished 1.1.0
 * download.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateIntent;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.UpdateState;

import org.junit.Test;

/** The online update jobs, from their trigger to their result, on each board path. */
public class OnlineUpdateTest extends AppTest {
    @Test
    public void checkOnRequestDownloadsANewerVersion() throws Exception {
        // The offer comes before boot and the check, so the first check already finds 1.1.0 on the
        // server.
        offer("1.1.0");
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
        assertEquals("1.1.0", status().systemVersion);
    }

    @Test
    public void checkReportsWhatTheServerGives() throws Exception {
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        // With nothing offered yet, the server has no entry, so the check ends in
        // NO_ENTITY_ON_SERVER.
        assertTrue(host.runUntil(() -> status().checkUpdateStatus == CheckUpdateStatus.NO_ENTITY_ON_SERVER, WAIT));
        // Offering 1.0.0 gives ALREADY_USING_LATEST_VERSION, so an equal version is not treated as
        // newer.
        offer("1.0.0");
        send("com.norletor.intent.wifi_update");
        assertTrue(host.runUntil(() -> status().checkUpdateStatus == CheckUpdateStatus.ALREADY_USING_LATEST_VERSION, WAIT));
        // With the server closed, the third check cannot connect, and the state must still settle
        // at IDLE.
        server.close();
        send("com.norletor.intent.wifi_update");
        assertTrue(host.runUntil(() -> status().checkUpdateStatus == CheckUpdateStatus.CANT_REACH_UPDATE_SERVICE, WAIT));
        assertEquals(UpdateState.IDLE, status().state);
    }

    @Test
    public void setupCompletedAndAChannelChangeCheckForUpdates() {
        boot(ModelType.AM40, "Gen5");
        send("norletor.intent.action.SETUP_COMPLETED");
        // At least two server requests follow setup completion; the test waits for them before the
        // channel changes.
        assertTrue(host.runUntil(() -> server.getRequests().size() >= 2, WAIT));
        // The new channel is stored under the Global key "Channel" and then announced through
        // SELECTED_CHANNEL_URI, after which a check must carry the beta client type.
        Settings.Global.putInt(host.app.getContentResolver(), "Channel", Channel.BETA.getIntegerValue());
        host.app.getContentResolver().notifyChange(UpdateSettings.SELECTED_CHANNEL_URI, null);
        // The beta request is told apart by its query ending in the BETA_INC client-type code.
        final String betaRequest = "clientType=" + ClientType.BETA_INC.getCode();
        assertTrue(host.runUntil(() -> server.getRequests().stream().anyMatch(r -> r.endsWith(betaRequest)), WAIT));
    }

    @Test
    public void aCheckWithNothingNewerRemovesTheReadyDownload() throws Exception {
        // A finished 1.1.0 download exists, and a check that finds only 1.0.0 must drop it,
        // leaving no DownloadManager request and the state IDLE.
        readyToInstall(ModelType.AM40, "Gen5");
        offer("1.0.0");
        send("com.norletor.intent.wifi_update");
        assertTrue(waitFor(UpdateState.IDLE));
        assertEquals(0, shadowOf(host.app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void aFailedDownloadReturnsToIdle() throws Exception {
        // Deleting what offer returns lets the check still find 1.1.0 while the download itself
        // fails with UNKNOWN_ERROR.
        offer("1.1.0").delete();
        boot(ModelType.AM40, "Gen5");
        send("com.norletor.intent.wifi_update");
        assertTrue(host.runUntil(() -> status().downloadingStatus == DownloadStatus.UNKNOWN_ERROR, WAIT));
        assertEquals(UpdateState.IDLE, status().state);
    }

    @Test
    public void acceptingTheCountdownInstallsNow() throws Exception {
        readyToInstall(ModelType.AM40, "Gen5");
        send("norletor.intent.action.SHOW_DIALOG");
        // runUntil retries the click until the countdown dialog is up; OK installs at once.
        assertTrue(host.runUntil(() -> host.click("OK"), WAIT));
        // Recovery must get both the package install and the board's update channel, stable here.
        assertTrue(host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install package ")), WAIT));
        assertTrue(RecoverySystem.sRequests.contains("install update channel " + Channel.STABLE.getIntegerValue()));
        // The app also announces the update with the BEFORE_AOSP_UPDATE broadcast.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "norletor.intent.action.BEFORE_AOSP_UPDATE".equals(i.getAction())));
        // Each event is polled on its own, with its name as the failure message, so a missing one
        // is named in the report.
        for (String event : new String[]{"System FW Downloaded", "System FW Update Started", "System FW Update Failed"}) {
            assertTrue(event, host.runUntil(() -> MixPanelWrapper.sEvents.stream().anyMatch(e -> e.startsWith(event)), WAIT));
        }
    }

    @Test
    public void acceptingWithADelayArmsTheInstallAlarm() throws Exception {
        readyToInstall(ModelType.AM40, "Gen5");
        send("norletor.intent.action.SHOW_DIALOG");
        // Install now opens the choices; Install tonight and then OK defer the install instead of
        // starting it.
        assertTrue(host.runUntil(() -> host.click("Install now"), WAIT));
        assertTrue(host.click("Install tonight"));
        host.click("OK");
        // Half a second of running lets the deferral settle before the checks.
        host.run(500);
        assertEquals(UpdateState.READY_TO_INSTALL, status().state);
        // The deferral shows as an auto-update install alarm set in the future, while the state
        // stays READY_TO_INSTALL and recovery gets nothing.
        assertTrue(SMARTUpdateService.create(host.app).getAlarmScheduledTime(
                UpdateIntent.createAutoUpdateInstallPendingIntent()) > System.currentTimeMillis());
        assertTrue(MixPanelWrapper.sEvents.stream().anyMatch(e -> e.startsWith("System FW Update Skipped")));
        assertTrue(RecoverySystem.sRequests.isEmpty());
    }

    @Test
    public void cancellingTheConfirmationSkips() throws Exception {
        readyToInstall(ModelType.AM40, "Gen5");
        // The confirmation dialog is opened directly, without the SHOW_DIALOG broadcast.
        UpdateInterfaceManager.startUpdateActivity(host.app, new UpdateInfo(DialogType.CONFIRMATION, UpdateRequester.USER, null));
        assertTrue(host.runUntil(() -> host.click("Not now"), WAIT));
        assertTrue(host.runUntil(() -> MixPanelWrapper.sEvents.stream().anyMatch(e -> e.startsWith("System FW Update Skipped")), WAIT));
        // Skipping keeps the download, so the state stays READY_TO_INSTALL.
        assertEquals(UpdateState.READY_TO_INSTALL, status().state);
    }

    /**
     * Shared setup for the dialog tests: offer 1.1.0, boot, check, then wait for the finished
     * download; the test fails at once if READY_TO_INSTALL never comes.
     */
    private void readyToInstall(ModelType model, String panelType) throws Exception {
        offer("1.1.0");
        boot(model, panelType);
        send("com.norletor.intent.wifi_update");
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
    }
}
