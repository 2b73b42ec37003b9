/*
 * Reads and upgrades the firmware of the EMR, TOUCH, MCU and HOME_TOUCH devices, with a separate
 * SMALL_BOARD path, through the upgrade library's helpers. init sets up the USB manager holder and
 * then blocks for up to about twenty seconds until the touch firmware reports a version. The OTA
 * and image entry points each put the firmware and its version file into per-type cache paths.
 * They pass those paths to the private upgrade dispatcher and delete the cache copies in a finally
 * block, whatever the outcome. SMALL_BOARD skips the cache and goes straight to the small-board
 * helpers.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.config.PathConfigs;
import com.obvenia.upgrade.device.base.GeneralHidUpgrade;
import com.obvenia.upgrade.device.hometouch.HomeTouchUtils;
import com.obvenia.upgrade.device.smallboard.SmallBoardUtils;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This class provide ability to upgrade firmware devices based on IQV811 PC module.
 */
final class IQV811FirmwareUpdater {

    private static final String TAG = "IQV811FirmwareUpdater";

    /**
     * Types returned by getAllDeviceList; SMALL_BOARD is not listed, and getFirmwareVersion would
     * return null for it through its default branch.
     */
    private static final UpgradeType ALL_DEVICES_TYPES[] = {
            UpgradeType.EMR,
            UpgradeType.TOUCH,
            UpgradeType.MCU,
            UpgradeType.HOME_TOUCH
    };

    /**
     * Initializes the firmware updater library and waits until the TOUCH firmware reports a version.
     *
     * @param context The application context.
     */
    public static void init(@NonNull final Context context) {
        // Runs before the wait below, which starts polling the touch firmware version at once.
        UsbManagerHolder.i().init(context);
        Log.i(TAG, "Wait TOUCH firmware is ready...");
        // The boolean result is dropped, so init returns after the timeout even if the touch
        // firmware never answered.
        waitTouchFirmwareIsReady();
    }

    /**
     * Get list of devices which supported by the library for getting firmware version.
     *
     * @return {@link List} actual device types.
     */
    @NonNull
    public static List<UpgradeType> getAllDeviceList() {
        return Arrays.asList(ALL_DEVICES_TYPES);
    }

    /**
     * Queries the live firmware version of the given type. The raw EMR string is first passed
     * through VersionUtils.splitEmrVersion, and the other three are returned as reported; any
     * other type, such as SMALL_BOARD, yields null.
     */
    @Nullable
    public static String getFirmwareVersion(@NonNull final UpgradeType upgradeType) {
        String version;
        switch (upgradeType) {
            case EMR:
                version = VersionUtils.splitEmrVersion(FWVersionApi.getEmrVersion());
                break;

            case TOUCH:
                version = FWVersionApi.getTouchVersion();
                break;

            case MCU:
                version = FWVersionApi.getMcuVersion();
                break;

            case HOME_TOUCH:
                version = FWVersionApi.getHomeTouchVersion();
                break;

            default:
                version = null;
        }
        return version;
    }

    /**
     * Reads the version bundled with the firmware image from the type's version file path, trimmed
     * of surrounding whitespace; returns null when that file does not exist.
     */
    @Nullable
    public static String getFirmwareVersionFromImage(@NonNull final UpgradeType upgradeType) {
        final String firmwareVersionPath = PathConfigs.getUpgradeVersionFilePath(upgradeType);
        String version = null;
        if (FileUtil.isFileExist(firmwareVersionPath)) {
            version = VersionUtils.readVersion(firmwareVersionPath, upgradeType).trim();
        }
        return version;
    }

    public static boolean hasSmallBoardUpdates() {
        return SmallBoardUtils.hasUpdates();
    }

    /**
     * Upgrade firmware from one of the update file which are downloaded.
     *
     * @param context        Any context.
     * @param updateFilePath Path to downloaded update file.
     * @param upgradeType    Type of upgrade firmware.
     * @param ignoreVersions If ignore check for firmware version. You may
     *                       disable check if it is required to downgrade firmware.
     * @return Result of upgrade firmware procedure.
     */
    @NonNull
    public static UpgradeResult upgradeFirmwareFromOTA(@NonNull final Context context,
            @NonNull final String updateFilePath,
            @NonNull final UpgradeType upgradeType,
            final boolean ignoreVersions) {
        // The order matters: a missing file gives FILE_NOT_FOUND before any attempt to change its
        // permissions, and a file that cannot be made readable gives FILE_CANNOT_BE_ACCESSED.
        if (!FileUtil.isFileExist(updateFilePath)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }
        if (!FileUtil.setReadableIfNecessary(updateFilePath)) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }

        // SMALL_BOARD is handled entirely by its own helper, so none of the cache handling below
        // applies to it.
        if (upgradeType == UpgradeType.SMALL_BOARD) {
            return SmallBoardUtils.upgradeFromZip(updateFilePath);
        }
        // Both stay null until assigned, so the finally block deletes only the cache paths that
        // were actually set.
        String cacheFilePath = null;
        String cacheVersionFilePath = null;

        UpgradeResult upgradeResult = null;
        try {
            cacheFilePath = PathConfigs.getUpgradeFileCachePath(context, upgradeType);
            // unzip gets the update archive, the type's firmware path and the cache path; a false
            // result is reported as FILE_NOT_FOUND and no upgrade is attempted.
            boolean unzipSuccess = FileUtil.unzip(updateFilePath, PathConfigs.getUpgradeFilePath(upgradeType), cacheFilePath);

            if (!unzipSuccess) {
                upgradeResult = UpgradeResult.FILE_NOT_FOUND;
            } else {
                // When ignoreVersions is true, the version file is not extracted, so
                // cacheVersionFilePath stays null and is passed to upgrade as null.
                if (!ignoreVersions) {
                    cacheVersionFilePath = PathConfigs.getUpgradeVersionFileCachePath(context, upgradeType);
                    FileUtil.unzip(updateFilePath, PathConfigs.getUpgradeVersionFilePath(upgradeType), cacheVersionFilePath);
                }
                upgradeResult = upgrade(upgradeType, cacheFilePath, cacheVersionFilePath);
            }
        } finally {
            // The cache copies are removed even when unzip or upgrade throws; in that case the
            // exception propagates instead of a result being returned.
            if (cacheFilePath != null) {
                FileUtil.deleteFileIfExists(cacheFilePath);
            }
            if (cacheVersionFilePath != null) {
                FileUtil.deleteFileIfExists(cacheVersionFilePath);
            }
        }
        return upgradeResult;
    }

    /**
     * Upgrade firmware from one of the included image files.
     *
     * @param context     Any context.
     * @param upgradeType Type of upgrade firmware.
     * @return Result of upgrade firmware procedure.
     */
    @NonNull
    public static UpgradeResult upgradeFirmwareFromImage(@NonNull final Context context,
            @NonNull final UpgradeType upgradeType) {
        // SMALL_BOARD is upgraded from a fixed XML path rather than from the PathConfigs paths
        // used for the other types.
        if (upgradeType == UpgradeType.SMALL_BOARD) {
            return SmallBoardUtils.upgradeFromImage("system/etc/firmwares/small_board/upgrade.xml");
        }
        final String firmwareFilePath = PathConfigs.getUpgradeFilePath(upgradeType);
        final String firmwareVersionPath = PathConfigs.getUpgradeVersionFilePath(upgradeType);

        // Unlike the OTA path, an image upgrade always needs both the firmware and its version
        // file; if either one is missing, FILE_NOT_FOUND is returned.
        if (!FileUtil.isFileExist(firmwareFilePath) || !FileUtil.isFileExist(firmwareVersionPath)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }

        String cacheFilePath = null;
        String cacheVerFilePath = null;

        UpgradeResult upgradeResult = null;

        try {
            cacheFilePath = PathConfigs.getUpgradeFileCachePath(context, upgradeType);
            // The upgrade works on cache copies, so the image files themselves are only read,
            // never deleted.
            FileUtil.copyFile(new File(firmwareFilePath), new File(cacheFilePath));

            cacheVerFilePath = PathConfigs.getUpgradeVersionFileCachePath(context, upgradeType);
            FileUtil.copyFile(new File(firmwareVersionPath), new File(cacheVerFilePath));

            upgradeResult = upgrade(upgradeType, cacheFilePath, cacheVerFilePath);
        } catch (IOException e) {
            Log.e(TAG, "Failed copy update files to cache: ", e);
            upgradeResult = UpgradeResult.FILE_NOT_FOUND;
        } finally {
            if (cacheFilePath != null) {
                FileUtil.deleteFileIfExists(cacheFilePath);
            }
            if (cacheVerFilePath != null) {
                FileUtil.deleteFileIfExists(cacheVerFilePath);
            }
        }

        return upgradeResult;
    }

    /**
     * Dispatches by type: HOME_TOUCH goes to HomeTouchUtils, and every other type goes through a
     * new GeneralHidUpgrade built for that type. Both callers delete the two files after this
     * returns.
     */
    @NonNull
    private static UpgradeResult upgrade(@NonNull final UpgradeType upgradeType,
            @NonNull final String firmwareFile,
            @NonNull final String versionFile) {
        if (upgradeType == UpgradeType.HOME_TOUCH) {
            return HomeTouchUtils.upgrade(firmwareFile, versionFile);
        } else {
            GeneralHidUpgrade hidUpgrade = new GeneralHidUpgrade(upgradeType);
            return hidUpgrade.upgrade(firmwareFile, versionFile);
        }
    }

    /**
     * Polls the touch version once a second, at most 20 times, so the wait lasts about 20 seconds
     * when no version appears. It returns true as soon as the version is non-empty; an interrupt
     * is logged and ends the wait with false.
     */
    private static boolean waitTouchFirmwareIsReady() {
        int totalWait = 0;
        try {
            while (totalWait < 20) {
                if (!TextUtils.isEmpty(FWVersionApi.getTouchVersion())) {
                    return true;
                }
                Thread.sleep(1000);
                totalWait++;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "waitTouchFirmwareIsReady: ", e);
        }
        return false;
    }
}
