package com.norletor.kappsystemupdater;

import android.os.SystemProperties;

import com.norletor.kappsystemupdater.utils.AospVersion;

/**
 * What this platform allows the updater to do.
 */
public final class PlatformConfig {
    private PlatformConfig() {
    }

    /** A/B devices take the package from /data/ota_package. */
    public static boolean isABUpdateAvailable() {
        return SystemProperties.getBoolean("ro.build.ab_update", false);
    }

    /** A downgrade stays within the major version that the board runs. */
    public static boolean isAospDowngradeAllowed(AospVersion current, AospVersion candidate) {
        return current.getMajor() == candidate.getMajor();
    }

    public static boolean isHwJsonAvailable() {
        return true;
    }

    public static boolean isInitialFirmwareUpdateAllowed() {
        return true;
    }
}
