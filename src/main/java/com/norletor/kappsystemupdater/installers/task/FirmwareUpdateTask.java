/*
 * Checks and installs firmware for several device parts through IQV811FirmwareUpdater, from the
 * built-in image or, when a file path is given, from an OTA file. isRequireFirmwareUpdate()
 * compares installed and image versions and then checks for small board updates. execute()
 * upgrades EMR, TOUCH, HOME_TOUCH, SMALL_BOARD and MCU in that order and stops at the first result
 * counted as an error. Each result passes through isErrorInstallStatus(), which also records
 * whether any part succeeded. Both entry points call init(mContext) first.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.norletor.kappsystemupdater.utils.Utils;

public final class FirmwareUpdateTask {

    @NonNull
    private final Context mContext;

    @Nullable
    private final String mUpdateFile;

    /**
     * Passed only to OTA upgrades; image upgrades do not receive it.
     */
    private boolean mAllowDowngrade;
    /**
     * Set by isErrorInstallStatus() on any SUCCESS and never reset, so it covers every execute()
     * call on this instance.
     */
    private boolean mAnyFirmwareUpdated;

    public FirmwareUpdateTask(@NonNull Context context, @Nullable String updateFile) {
        mContext = context;
        mUpdateFile = updateFile;
    }

    /**
     * Sets flag to allow firmware downgrade
     */
    public void setAllowDowngrade(boolean allowDowngrade) {
        mAllowDowngrade = allowDowngrade;
    }

    /**
     * @return true if any firmware was updated successfully
     */
    public boolean isAnyFirmwareUpdated() {
        return mAnyFirmwareUpdated;
    }

    /**
     * Checks if firmware update is required: an installed device firmware version differs
     * from the image version, or small board updates are available.
     */
    public boolean isRequireFirmwareUpdate() {
        Log.d("FirmwareUpdateTask", "isRequireFirmwareUpdate");
        try {
            IQV811FirmwareUpdater.init(mContext);

            for (UpgradeType upgradeType : IQV811FirmwareUpdater.getAllDeviceList()) {
                final String currentVersion = IQV811FirmwareUpdater.getFirmwareVersion(upgradeType);
                //noinspection ConstantConditions
                Log.d("FirmwareUpdateTask", "Installed firmware " + upgradeType + " version: " + currentVersion);
                // Parts that report no installed version are skipped rather than counted as
                // needing an update.
                if (!TextUtils.isEmpty(currentVersion)) {
                    final String imageVersion =
                            IQV811FirmwareUpdater.getFirmwareVersionFromImage(upgradeType);
                    //noinspection ConstantConditions
                    Log.d("FirmwareUpdateTask", "Image firmware " + upgradeType + " version: " + imageVersion);
                    // For example, installed "1.2A" and image "1.2a" match case-insensitively and
                    // need nothing, while "1.2" against "1.3" returns true at once. An empty image
                    // version also counts as no update.
                    if (!TextUtils.isEmpty(imageVersion) && !currentVersion.equalsIgnoreCase(imageVersion)) {
                        return true;
                    }
                }
            }
            if (IQV811FirmwareUpdater.hasSmallBoardUpdates()) {
                Log.d("FirmwareUpdateTask", "Found small board updates");
                return true;
            }
        } catch (Exception e) {
            Log.e("FirmwareUpdateTask", "Exception during check firmware update required: ", e);
        }
        return false;
    }

    public int execute() {
        try {
            IQV811FirmwareUpdater.init(mContext);

            // Try upgrade EMR
            Log.i("FirmwareUpdateTask", "Upgrading EMR...");
            UpgradeResult emrStatus = upgradeFirmware(UpgradeType.EMR);
            Log.d("FirmwareUpdateTask", "EMR upgraded with status: " + emrStatus);
            if (isErrorInstallStatus(emrStatus)) {
                Log.e("FirmwareUpdateTask", "Failed install EMR upgrade: " + emrStatus);
                // An EMR error stops the sequence only while FWVersionApi still reports an EMR
                // version. With an empty version the sequence continues to TOUCH; TOUCH and HOME
                // TOUCH follow the same rule.
                if (!TextUtils.isEmpty(FWVersionApi.getEmrVersion()))
                    return 10;
            }

            // Try upgrade TOUCH
            Log.i("FirmwareUpdateTask", "Upgrading TOUCH...");
            UpgradeResult touchStatus = upgradeFirmware(UpgradeType.TOUCH);
            Log.d("FirmwareUpdateTask", "TOUCH upgraded with status: " + touchStatus);
            if (isErrorInstallStatus(touchStatus)) {
                Log.e("FirmwareUpdateTask", "Failed install TOUCH upgrade: " + touchStatus);
                if (!TextUtils.isEmpty(FWVersionApi.getTouchVersion()))
                    return 11;
            }

            // Try upgrade HOME TOUCH fw
            Log.i("FirmwareUpdateTask", "Upgrading HOME TOUCH...");
            UpgradeResult homeTouchStatus = upgradeFirmware(UpgradeType.HOME_TOUCH);
            Log.d("FirmwareUpdateTask", "HOME TOUCH upgraded with status: " + homeTouchStatus);
            if (isErrorInstallStatus(homeTouchStatus)) {
                Log.e("FirmwareUpdateTask", "Failed install HOME TOUCH upgrade: " + homeTouchStatus);
                if (!TextUtils.isEmpty(FWVersionApi.getHomeTouchVersion()))
                    return 13;
            }

            // try update smallboard fw
            Log.i("FirmwareUpdateTask", "Upgrading SMALL BOARD...");
            UpgradeResult smallBoardStatus = upgradeFirmware(UpgradeType.SMALL_BOARD);
            Log.d("FirmwareUpdateTask", "SMALL BOARD upgraded with status: " + smallBoardStatus);
            if (isErrorInstallStatus(smallBoardStatus)) {
                Log.e("FirmwareUpdateTask", "Failed install SMALL BOARD upgrade: " + smallBoardStatus);
                // Small board and MCU errors have no version check and stop with their own code.
                return 9;
            }

            // try update mcu fw
            Log.i("FirmwareUpdateTask", "Upgrading MCU...");
            UpgradeResult mcuStatus = upgradeFirmware(UpgradeType.MCU);
            Log.d("FirmwareUpdateTask", "MCU upgraded with status: " + mcuStatus);
            if (isErrorInstallStatus(mcuStatus)) {
                Log.e("FirmwareUpdateTask", "Failed install MCU upgrade: " + mcuStatus);
                return 12;
            }
        } catch (Exception e) {
            Log.e("FirmwareUpdateTask", "Exception during install firmware update: ", e);
            // Any exception stops the remaining upgrades with 9, the same code as a small board
            // error.
            return 9;
        }
        Log.i("FirmwareUpdateTask", "Upgrade firmware complete");
        return 0;
    }

    @NonNull
    private UpgradeResult upgradeFirmware(@NonNull UpgradeType type) {
        // For example, with no update file TOUCH is upgraded from the image; with a file, the OTA
        // call also receives mAllowDowngrade.
        if (mUpdateFile == null) {
            return IQV811FirmwareUpdater.upgradeFirmwareFromImage(mContext, type);
        }
        return IQV811FirmwareUpdater.upgradeFirmwareFromOTA(mContext, mUpdateFile, type, mAllowDowngrade);
    }

    private boolean isErrorInstallStatus(@NonNull UpgradeResult status) {

        // Recorded before the other checks, so a success is counted even when the method then
        // reports no error.
        if (status == UpgradeResult.SUCCESS)
            mAnyFirmwareUpdated = true;

        // A missing update file is never an error, whatever the system property says.
        if (status == UpgradeResult.FILE_NOT_FOUND) {
            Log.w("FirmwareUpdateTask", "Update firmware skipped: no update file");
            return false;
        }

        // unless the property is set, failed firmware updates are ignored
        final String noSkipSysProp = Utils.getSystemProperty("persist.fw.update.noskip");
        // Only when the property is "true" does a result other than SUCCESS or SAME_VERSION count
        // as an error: SAME_VERSION returns false and any other failure returns true. Without the
        // property every result returns false.
        if ("true".equals(noSkipSysProp)) {
            // check error
            return status != UpgradeResult.SUCCESS && status != UpgradeResult.SAME_VERSION;
        }
        return false;
    }
}
