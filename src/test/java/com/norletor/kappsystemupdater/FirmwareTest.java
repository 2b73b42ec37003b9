/*
 * Exercises the firmware helpers: one test boots a board in setup with a pen firmware image on
 * disk and waits for error code 10 on screen. The others call version parsing, hex reading,
 * small-board upgrade and shell execution directly, on files in a temporary folder.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.FileUtils;

import com.norletor.commonframework.ModelType;
import com.obvenia.upgrade.device.smallboard.SmallBoardUtils;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ShellCommandUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.VersionUtils;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The iQV811's device firmware, flashed over USB HID from the board's image. */
public class FirmwareTest extends AppTest {
    /**
     * Parent directories are made first so relative paths such as system/etc/... can be written;
     * each call replaces the whole file, so a test may reuse one file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theInitialFirmwareUpdateReportsAPenThatCanNotBeFlashed() throws Exception {
        // The image holds a newer pen (EMR) firmware than the pen reports; the pen is not attached.
        write(new File("system/etc/firmwares/emr/HDX/EMR.hex"), ":00000001FF\n");
        // The image's "1-2-5-4" and the reported "1-2-3-4" differ in the third field, the one
        // readVersion returns for EMR, so 5 is newer than 3.
        write(new File("system/etc/firmwares/emr/HDX/VERSION_INFO.txt"), "[1-2-5-4]");
        host.setProperty("persist.sys.emr.version", "1-2-3-4").setProperty("persist.sys.touch.version", "MD1.0")
                .setProperty("persist.fw.update.noskip", "true");
        try {
            bootInSetup(ModelType.iQV811, "N/A");
            assertTrue(host.runUntil(() -> host.screenTexts().stream().anyMatch(t -> t.endsWith("Error code: 10")), WAIT));
        } finally {
            // The image sits in a relative system directory, so it is removed even when the wait
            // fails; File.delete removes only empty directories, hence deleteContents first.
            FileUtils.deleteContents(new File("system"));
            new File("system").delete();
        }
    }

    @Test
    public void versionFilesAreReadPerFirmwareType() throws Exception {
        final File file = folder.newFile();
        write(file, "EMR [1-2-3-4]");
        // For EMR the third dash field inside the brackets is returned: "1-2-3-4" gives "3".
        assertEquals("3", VersionUtils.readVersion(file.getPath(), UpgradeType.EMR));
        write(file, "TOUCH [MD1.2] ");
        assertEquals("MD1.2", VersionUtils.readVersion(file.getPath(), UpgradeType.TOUCH));
        write(file, "ver 0x12");
        // The same "ver 0x12" gives "12" for MCU but keeps "0x12" for HOME_TOUCH.
        assertEquals("12", VersionUtils.readVersion(file.getPath(), UpgradeType.MCU));
        assertEquals("0x12", VersionUtils.readVersion(file.getPath(), UpgradeType.HOME_TOUCH));
        // A missing file yields an empty string, not an exception.
        assertEquals("", VersionUtils.readVersion(file.getPath() + ".missing", UpgradeType.MCU));
    }

    @Test
    public void aHexFileWithAShortRecordReadsAsNoData() throws Exception {
        final File hex = folder.newFile();
        // The record's byte count says 3 data bytes but only one follows, so nothing is read.
        write(hex, ":0300000001\n");
        assertEquals(0, FileUtil.readHex(hex.getPath()).length);
    }

    @Test
    public void aSmallBoardWhoseUpgradeProgramIsMissingIsNotUpToDate() throws Exception {
        UsbManagerHolder.i().init(host.app);
        final File config = folder.newFile("upgrade.xml");
        // The program and image paths point at a directory that does not exist, so the upgrade
        // stops with FILE_NOT_FOUND.
        write(config, "<SMALL_BOARD><UPGRADE_MODEL><UPGRADE-TYPE>PS186-DP</UPGRADE-TYPE><VERSION>9.9</VERSION>"
                + "<UPGRADE-FUN>missing/upgrade</UPGRADE-FUN><UPGRADE-FILE>missing/ps186.img</UPGRADE-FILE>"
                + "</UPGRADE_MODEL></SMALL_BOARD>");
        assertEquals(UpgradeResult.FILE_NOT_FOUND, SmallBoardUtils.upgradeFromImage(config.getPath()));
    }

    @Test
    public void aShellCommandGivesItsExitCodeAndOutputs() {
        // stdout "a b" passes through tr to become "x b", stderr gets "oops", and the exit status
        // is 3; both messages keep their trailing newline.
        final ShellCommandUtils.CommandResult result =
                ShellCommandUtils.executeCommand("printf 'a b\\n' | tr a x; echo oops >&2; exit 3");
        assertEquals(3, result.result);
        assertEquals("x b\n", result.successMsg);
        assertEquals("oops\n", result.errorMsg);
    }
}
