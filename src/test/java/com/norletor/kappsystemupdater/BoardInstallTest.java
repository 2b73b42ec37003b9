/*
 * Tests the install path of several board models and panels, from an accepted update to the
 * request sent to recovery. Each test offers packages through the server's
 * firmware-<component>.json lists, boots the board, and accepts the update through the dialog.
 * Some paths need a component flashed before the AOSP install, and the last test starts from a
 * board that is already installing.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;
import com.norletor.lib.Updater.UpdateSettings;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The install on each board path, and its result. */
public class BoardInstallTest extends AppTest {
    private void offerFirmware(int component, String version, String file) throws Exception {
        // Writes the list for one component id, whose single entry points to the named file in the
        // server's files.
        write("firmware-" + component + ".json", "[{\"componentVersion\": \"" + version
                + "\", \"firmwareInfo\": \"{\\\"update\\\": {\\\"url\\\": \\\"{server}/files/" + file + "\\\"}}\"}]");
    }

    /**
     * Checks over Wi-Fi, waits for the download, opens the dialog, and clicks "OK" as soon as it
     * appears.
     */
    private void acceptUpdate() {
        send("com.norletor.intent.wifi_update");
        assertTrue(waitFor(UpdateState.READY_TO_INSTALL));
        send("norletor.intent.action.SHOW_DIALOG");
        assertTrue(host.runUntil(() -> host.click("OK"), WAIT));
    }

    private boolean waitForRecoveryInstall(long timeoutMs) {
        // Returns true once any recovery request starts with "install package ", or false after
        // the timeout.
        return host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install package ")), timeoutMs);
    }

    @Test
    public void iQH811InstallsAfterTheUpdatePowerManagerLetsItProceed() throws Exception {
        offer("1.1.0", "");
        boot(ModelType.iQH811, "N/A");
        acceptUpdate();
        assertTrue(waitForRecoveryInstall(WAIT));
    }

    @Test
    public void iQM995StartsWithoutAFirmwareReaderAndInstalls() throws Exception {
        offer("1.1.0");
        boot(ModelType.iQM995, "N/A");
        acceptUpdate();
        assertTrue(waitForRecoveryInstall(WAIT));
    }

    @Test
    public void amBSqPanelFlashesTheScalerThenInstallsAosp() throws Exception {
        // The scaler reports 2.1.4 while the AOSP entry requires component 3 at 2.1.5, so the
        // scaler package has to be fetched first.
        SMARTBoardSettings.create(host.app).setOption("SMART_SYSINFO_SCALER_VERSION", "2.1.4");
        offer("1.1.0", "{\\\"id\\\": 3, \\\"version\\\": \\\"2.1.5\\\"}");
        offerFirmware(3, "2.1.5", "bsq-update-2.1.5.zip");
        Files.write(new File(serverFolder, "bsq-update-2.1.5.zip").toPath(), "scaler".getBytes(StandardCharsets.UTF_8));
        boot(ModelType.AM40, "BSq");
        acceptUpdate();
        assertTrue(waitForRecoveryInstall(WAIT));
        // The server's request log proves that the scaler file was downloaded.
        assertTrue(server.getRequests().contains("GET /files/bsq-update-2.1.5.zip"));
    }

    @Test
    public void am50FlashesTheEcSlotWithTheAospUpdate() throws Exception {
        // The EC slot reports 01.04.01 against a required 01.04.02 for component 4; the test file
        // holds the new version string, which the board is expected to report once it has been
        // flashed.
        host.setProperty("persist.wolo.ec_version", "01.04.01");
        offer("1.1.0", "{\\\"id\\\": 4, \\\"version\\\": \\\"01.04.02\\\"}");
        offerFirmware(4, "01.04.02", "docking_b.bin");
        Files.write(new File(serverFolder, "docking_b.bin").toPath(), "01.04.02\n".getBytes(StandardCharsets.UTF_8));
        boot(ModelType.AM50, "Gen5");
        acceptUpdate();
        // This path waits up to 60 s, twice the usual limit.
        assertTrue(waitForRecoveryInstall(60000));
        assertEquals("01.04.02", host.firmwareUpdateService.getECVersion());
    }

    @Test
    public void aCorruptPackageFailsAndTheErrorScreenShowsItsCode() throws Exception {
        final File aosp = offer("1.1.0");
        final byte[] bytes = Files.readAllBytes(aosp.toPath());
        // Flipping one bit of the last byte changes the zip part of the package, so it no longer
        // matches the MD5 stored in its header.
        bytes[bytes.length - 1] ^= 1;
        Files.write(aosp.toPath(), bytes);
        boot(ModelType.AM40, "Gen5");
        acceptUpdate();
        assertTrue(host.runUntil(() -> host.screenTexts().stream().anyMatch(t -> t.contains("Error code: 2")), WAIT));
        // After the failure the updater must be back at IDLE, and recovery must have received no
        // request.
        assertEquals(UpdateState.IDLE, status().state);
        assertTrue(RecoverySystem.sRequests.isEmpty());
    }

    @Test
    public void aFailureThatNeedsARestartRestartsTheBoard() throws Exception {
        // With this touch firmware version, the iQV811 install is expected to end in a failure
        // whose screen offers a restart.
        host.setProperty("persist.sys.touch.version", "MD1.0");
        offer("1.1.0");
        boot(ModelType.iQV811, "N/A");
        acceptUpdate();
        assertTrue(host.runUntil(() -> host.click("Restart"), WAIT));
        assertTrue(host.runUntil(() -> !shadowOf(host.app.getSystemService(PowerManager.class)).getRebootReasons().isEmpty(), WAIT));
    }

    @Test
    public void installCompletedReturnsToIdleAndReports() {
        host.board(ModelType.AM40, "Gen5", "1.1.0");
        // Stores an INSTALLING status before boot, as left by an install, on a board that is
        // already at 1.1.0.
        UpdateSettings.setUpdaterStatus(host.app, new UpdateStatus.Builder(UpdateState.INSTALLING).buildNoDefaults());
        boot(ModelType.AM40, "Gen5");
        send(new Intent("com.norletor.intent.INSTALL_UPDATE_COMPLETED").putExtra("previousVersion", "1.0.0"));
        assertTrue(waitFor(UpdateState.IDLE));
        // The completed broadcast has to return to IDLE and log a "System FW Updated" analytics
        // event that names the previous version 1.0.0.
        assertTrue(MixPanelWrapper.sEvents.stream().anyMatch(e -> e.startsWith("System FW Updated") && e.contains("iQ 1.0.0")));
    }
}
