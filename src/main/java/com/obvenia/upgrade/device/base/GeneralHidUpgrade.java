/*
 * Runs one firmware upgrade for EMR, touch or MCU. The constructor picks the device implementation
 * and captures the currently installed version. `upgrade` validates the file, skips the flash when
 * the target version equals the current one, and otherwise drives the device through its
 * bootloader. On success it broadcasts "com.obvenia.action.FIRMWARE_UPDATED" with the type name as
 * "firmware_name".
 */
package com.obvenia.upgrade.device.base;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.device.emr.EmrDevice;
import com.obvenia.upgrade.device.mcu.McuDevice;
import com.obvenia.upgrade.device.touch.FCTTouchDevice;
import com.obvenia.upgrade.device.touch.HXTouchDevice;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.ContextHolder;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ProductUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.UsbUtil;
import com.obvenia.upgrade.utils.VersionUtils;

import java.io.File;

public class GeneralHidUpgrade {

    private UpgradeType mFirmwareType;
    private String mCurrentVersion;
    private BaseHidDevice mHidDevice;
    /**
     * Counts failed bootloader lookups. It is never reset, so failures accumulate across `upgrade`
     * calls on the same instance.
     */
    private int mFindDeviceRetryTimes = 0;

    public GeneralHidUpgrade(UpgradeType firmwareType) {
        this.mFirmwareType = firmwareType;

        // Any other type leaves both `mHidDevice` and `mCurrentVersion` null.
        switch (firmwareType) {
            case EMR:
                mHidDevice = new EmrDevice();
                String emrVersion = FWVersionApi.getEmrVersion();
                CommonLog.i("[GeneralHidUpgrade] EMR version: " + emrVersion);
                // The raw EMR property passes through `splitEmrVersion`, so later comparisons use
                // its result rather than the property text.
                mCurrentVersion = VersionUtils.splitEmrVersion(emrVersion);
                break;
            case TOUCH:
                // FCT panels get FCTTouchDevice; all other panels get HXTouchDevice.
                mHidDevice = !ProductUtils.isFCTXTouchPanel() ? new HXTouchDevice() : new FCTTouchDevice();
                mCurrentVersion = FWVersionApi.getTouchVersion();
                break;
            case MCU:
                mHidDevice = new McuDevice();
                mCurrentVersion = FWVersionApi.getMcuVersion();
                break;
            default:
                break;
        }
    }

    public UpgradeResult upgrade(String filePath, String versionFilePath) {
        if (!FileUtil.isFileExist(filePath)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }
        if (!FileUtil.setReadableIfNecessary(filePath)) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }
        // An empty file is only logged, and the upgrade still proceeds.
        if (new File(filePath).length() == 0L) {
            CommonLog.i("[GeneralHidUpgrade] upgrade file length is 0 when upgrade " + mFirmwareType);
        }

        // A null version file skips the comparison and forces a flash.
        if (versionFilePath != null) {
            String targetVersion = VersionUtils.readVersion(versionFilePath, mFirmwareType).trim();

            CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType + " current version is " + mCurrentVersion + ", target version is " + targetVersion);

            // The comparison is case-insensitive after trimming the target, so current "a1"
            // against target "A1 " returns SAME_VERSION.
            if (mCurrentVersion.equalsIgnoreCase(targetVersion)) {
                return UpgradeResult.SAME_VERSION;
            }
        }
        UpgradeResult result = upgradeDevice(filePath);
        if (result == UpgradeResult.SUCCESS) {
            CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType + " upgrade succeeded.");
            Intent intent = new Intent("com.obvenia.action.FIRMWARE_UPDATED");
            intent.putExtra("firmware_name", mFirmwareType.name());
            ContextHolder.i().getContext().sendBroadcast(intent);
        }
        return result;
    }


    private UpgradeResult upgradeDevice(String filePath) {
        UsbDevice device = mHidDevice.getUsbDevice();
        // MCU always enters bootloader, even when its normal-mode device is absent. Other types
        // instead wait 2 s, in case the device is already in bootloader mode.
        if (device != null || mFirmwareType == UpgradeType.MCU) {
            mHidDevice.enterBootLoader();
        } else {
            CommonUtils.safeSleep(2_000L);
        }

        // Each miss increments the counter and recurses. With a fresh instance, the fifth miss
        // brings the counter to 5 and returns DEVICE_NOT_FOUND.
        device = mHidDevice.getBootLoaderDevice();
        if (device == null) { // not found boot loader device
            mFindDeviceRetryTimes++;
            if (mFindDeviceRetryTimes >= 5) {
                return UpgradeResult.DEVICE_NOT_FOUND;
            }
            CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType + " device not found - " + mFindDeviceRetryTimes);
            CommonLog.i("[GeneralHidUpgrade] current usb device list:\n" + UsbUtil.getDevicesInfo(UsbManagerHolder.i().getUsbManager()));
            return upgradeDevice(filePath);
        }

        boolean upgradeResult = mHidDevice.upgrade(filePath);
        // A false result from the device implementation is reported as UNKNOWN_ERROR.
        return upgradeResult ? UpgradeResult.SUCCESS : UpgradeResult.UNKNOWN_ERROR;
    }
}
