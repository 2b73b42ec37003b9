/*
 * Reads the current firmware versions of the board's devices. EMR, touch and MCU versions come
 * from persisted system properties, the home-touch version comes from a sysfs file read through a
 * shell `cat`, and small-board chip versions come either from the HitvManager customer extension
 * or from an `i2c_read` shell command. The property and sysfs getters turn a missing value into ""
 * rather than null, but the EP9461 path can return null.
 */
package com.obvenia.upgrade.api;

import android.os.SystemProperties;

import com.hisilicon.android.tvapi.HitvManager;
import com.obvenia.upgrade.model.SmallBoardType;
import com.obvenia.upgrade.utils.ShellCommandUtils;

import java.util.Locale;

public class FWVersionApi {
    private FWVersionApi() {}

    public static String getEmrVersion() {
        String version = SystemProperties.get("persist.sys.emr.version");
        return version == null ? "" : version;
    }

    public static String getTouchVersion() {
        String version = SystemProperties.get("persist.sys.touch.version");
        return version == null ? "" : version;
    }

    public static String getMcuVersion() {
        String version = SystemProperties.get("persist.sys.mcu.version");
        // Unlike the EMR and touch values, the MCU value is trimmed and upper-cased, using the
        // default locale.
        return version == null ? "" : version.trim().toUpperCase();
    }

    public static String getHomeTouchVersion() {
        ShellCommandUtils.CommandResult result = ShellCommandUtils.executeCommand("cat /sys/devices/platform/hometouch.0/version");
        String version = result.successMsg;
        return version == null ? "" : version.trim();
    }

    /**
     * Only the four listed board types get a real query; any other type yields the literal
     * "UNKNOWN".
     */
    public static String getSmallBoardVersion(SmallBoardType type) {
        switch (type) {
            case FL7102_TYPE_C1:
                return HitvManager.getInstance().getCusEx().cusGetTypec1FL7102Version();
            case EP9461_USB1:
                return getEP9461Version(1);
            case EP9461_USB2:
                return getEP9461Version(2);
            case PS186_TYPE_C:
                return HitvManager.getInstance().getCusEx().cusGetTypecPS186Version();
            default:
                return "UNKNOWN";
        }
    }

    private static String getEP9461Version(int dev) {
        // The first `%d` is filled with `dev` (1 or 2 from the caller). The grep keeps only output
        // lines containing a "0x"-prefixed value.
        String CMD = "i2c_read %d 0xC8 0x00 1 1 | grep \"0x\"";
        String rawCmd = String.format(Locale.ENGLISH, CMD, dev);

        ShellCommandUtils.CommandResult result = ShellCommandUtils.executeCommand(rawCmd);

        String rawVersion;
        if (result.successMsg != null && !result.successMsg.isEmpty()) {
            // `substring(2)` drops the "0x" prefix of the trimmed output, for example "0x1A"
            // becomes "1A".
            rawVersion = result.successMsg.trim().substring(2);
        } else {
            rawVersion = null;
        }

        String realVersion = null;
        try {
            // Parses the hex digits and prints them in decimal, so "1A" gives "26". A null
            // `rawVersion` or non-hex text throws NumberFormatException, which leaves the result
            // null.
            realVersion = String.format(Locale.ENGLISH, "%d", Integer.valueOf(rawVersion, 16));
        } catch (NumberFormatException ignored) {
        }
        return realVersion;
    }

}
