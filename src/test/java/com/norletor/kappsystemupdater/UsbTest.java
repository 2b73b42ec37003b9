/*
 * Exercises the app's reactions to USB events on simulated boards: a mounted drive holding an OTA
 * package or a hardware configuration, that drive's unmount, and an NFC reader attached as a USB
 * device. drive makes a temporary folder that stands for the drive, with each named file holding
 * "{}", and mount announces it with a USB_STORAGE_MOUNTED broadcast carrying its path. Results are
 * read from the screen texts, the requests recorded in RecoverySystem.sRequests and the
 * beta-feature provider.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.FileUtils;
import android.util.Base64;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.kappsystemupdater.models.UpdaterModel;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/** Updates from a USB drive, and firmware recovery of an attached USB device. */
public class UsbTest extends AppTest {
    private File drive(String... files) throws Exception {
        final File drive = folder.newFolder("usb");
        for (String name : files) {
            Files.write(new File(drive, name).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        }
        return drive;
    }

    private void mount(File drive) {
        send(new Intent("com.norletor.intent.USB_STORAGE_MOUNTED").putExtra("storage-path", drive.getPath()));
    }

    @Test
    public void aDriveWithANewerPackageIsOfferedAndInstalled() throws Exception {
        final File drive = drive();
        // The package file gets the AOSP update prefix followed by 1.1.0.zip, so the app finds it
        // on the drive.
        otaPackage(new File(drive, Constants.getAospUpdateFilenamePrefix() + "1.1.0.zip"), "1.1.0");
        // The drive's beta_features.json sets demo_feature to disabled.
        Files.write(new File(drive, "beta_features.json").toPath(),
                "[{\"feature\": \"demo_feature\", \"enabled\": false}]".getBytes(StandardCharsets.UTF_8));
        boot(ModelType.AM40, "Gen5");
        final ContentValues feature = new ContentValues();
        feature.put("feature", "demo_feature");
        feature.put("enabled", true);
        // The feature is switched on through the provider before the mount, so only the drive's
        // file can bring it back to 0.
        host.app.getContentResolver().insert(BetaFeatureHelper.CONTENT_URI, feature);
        mount(drive);
        assertTrue(host.runUntil(() -> host.click("Update now"), WAIT));
        assertTrue(host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install package ")), WAIT));
        // A drive install sends no channel to recovery, and the request records it as "null".
        assertTrue(RecoverySystem.sRequests.contains("install update channel null"));
        assertEquals(0, BetaFeatureHelper.getFeatureOverrideValues(host.app, "demo_feature").currentValue);
    }

    @Test
    public void unmountingTheDriveClosesItsScreen() throws Exception {
        final File drive = drive();
        otaPackage(new File(drive, Constants.getAospUpdateFilenamePrefix() + "1.1.0.zip"), "1.1.0");
        boot(ModelType.AM40, "Gen5");
        mount(drive);
        assertTrue(host.runUntil(() -> host.screenTexts().contains("Update now"), WAIT));
        // Unmounting the same path clears every screen text.
        send(new Intent("com.norletor.intent.USB_STORAGE_UNMOUNTED").putExtra("storage-path", drive.getPath()));
        assertTrue(host.runUntil(() -> host.screenTexts().isEmpty(), WAIT));
    }

    @Test
    public void anLcDriveInstallsItsHardwareConfigurationDuringSetup() throws Exception {
        final File drive = drive();
        // The config file holds "lc" followed by the Base64 of the settings text, and
        // update-config.command holds the raw MD5 digest of those exact bytes.
        final byte[] config = ("lc" + Base64.encodeToString("valid=1234 wifi-radio=disabled use-mode=edu"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(drive, "config.command").toPath(), config);
        Files.write(new File(drive, "update-config.command").toPath(), MessageDigest.getInstance("MD5").digest(config));
        // The board stays in setup, the case in which the drive's configuration is applied.
        bootInSetup(ModelType.iQH811, "N/A");
        mount(drive);
        assertTrue(host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install hardware configuration")), WAIT));
        // The last recovery request shows the mapping: valid=1234 becomes pin=1234,
        // wifi-radio=disabled becomes wifi=false and use-mode=edu becomes mode=Education.
        final String request = RecoverySystem.sRequests.get(RecoverySystem.sRequests.size() - 1);
        assertTrue(request, request.contains("pin=1234") && request.contains("wifi=false") && request.contains("mode=Education"));
    }

    @Test
    public void anAttachedNfcReaderOffersTheInitialFirmwareRecovery() throws Exception {
        // The board's image holds a newer MCU firmware than the one installed.
        final File imageVersion = new File("system/etc/firmwares/mcu/VERSION_INFO.txt");
        // The relative path lands under the working directory, and the finally block deletes the
        // whole system folder even when the check fails.
        imageVersion.getParentFile().mkdirs();
        Files.write(imageVersion.toPath(), "0x1.1".getBytes(StandardCharsets.UTF_8));
        host.setProperty("persist.sys.mcu.version", "1.0");
        try {
            attachNfcReader();
        } finally {
            FileUtils.deleteContents(new File("system"));
            new File("system").delete();
        }
    }

    /**
     * Sets up an NFC-capable board with a touch version, builds the reader through Shadow and
     * reflection with a fixed vendor and product id, and attaches it once before boot and once
     * after the initial update.
     */
    private void attachNfcReader() {
        host.setProperty("ro.com.norletor.nfc", "true").setProperty("persist.sys.touch.version", "MD1.0");
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        final UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mVendorId", 0x1FF7);
        ReflectionHelpers.setField(reader, "mProductId", 0x0F5F);
        final Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader);
        // Attached while the board boots, the reader is not offered an update yet.
        host.setupWizardDone().board(ModelType.iQV811, "N/A", "1.0.0");
        // The attach comes before host.boot, on a board that is set up but not yet booted.
        send(attached);
        host.boot();
        // The boot runs the initial update by itself; the attach offers it again.
        assertTrue(host.runUntil(() -> new UpdaterModel(host.app).isInitialUpdateApplied() && host.screenTexts().isEmpty(), WAIT));
        send(attached);
        assertTrue(host.runUntil(() -> host.screenTexts().containsAll(List.of("Not now", "Update now")), WAIT));
    }
}
