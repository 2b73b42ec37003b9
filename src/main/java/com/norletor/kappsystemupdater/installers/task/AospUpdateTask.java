/*
 * Verifies and installs a full system OTA package through a recovery-system helper. execute()
 * clears old packages and extracts the source into update.zip, under /data/ota_package when A/B
 * updates are available and in the app cache otherwise. It checks the copy with the helper and
 * makes it world-readable. On success it deletes the USB kapp.ffu and lets an optional callback
 * veto the install. It then records channel and hardware config, broadcasts BEFORE_AOSP_UPDATE,
 * waits up to 30 seconds and starts installation, wiping user data when moving to a more stable
 * channel.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.UserHandle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.recovery.HardwareConfig;
import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.PlatformConfig;
import com.norletor.kappsystemupdater.installers.utils.HardwareConfigReader;
import com.norletor.kappsystemupdater.installers.utils.IRecoverySystemHelper;
import com.norletor.kappsystemupdater.installers.utils.RecoverySystemHelper;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.kappsystemupdater.utils.SMARTOTAPackage;
import com.norletor.lib.Updater.Channel;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class AospUpdateTask {
    /**
     * Called once verification succeeds and before installation; a non-zero return is passed back
     * from execute() instead of installing.
     */
    public interface IUpdateStatus {
        /**
         * @return error code if update verification was failed or 0 to continue
         */
        int onAospUpdateVerified(AospUpdateTask task);
    }

    private final Context mContext;
    private final IUpdaterModel mModel;
    private final String mUpdateFile;
    private IUpdateStatus mUpdateStatusCb;
    private String mUsbUpdateDrive;
    /**
     * When set, the file must parse into a HardwareConfig or installation stops with 15; null
     * skips hardware config entirely.
     */
    private @Nullable String mHwConfigFilePath;
    private final IRecoverySystemHelper mRecoverySystemHelper;

    public AospUpdateTask(Context context, IUpdaterModel model, String updateFile) {
        mContext = context;
        mModel = model;
        mUpdateFile = updateFile;
        mRecoverySystemHelper = new RecoverySystemHelper(context);
    }

    public void setUpdateStatusCb(IUpdateStatus callback) {
        mUpdateStatusCb = callback;
    }

    public void setUsbUpdateDrive(String usbUpdateDrive) {
        mUsbUpdateDrive = usbUpdateDrive;
    }

    public void setHwConfigFilePath(@Nullable String hwConfigFilePath) {
        mHwConfigFilePath = hwConfigFilePath;
    }

    public boolean isUsbUpdate() {
        return mUsbUpdateDrive != null;
    }

    public String getUsbUpdateDrive() {
        return mUsbUpdateDrive;
    }

    /**
     * Compares the downloaded version's channel with the current system channel; true makes a
     * non-USB install wipe user data.
     */
    public boolean isInstallMoreStableVersion() {
        Channel currentSystemChannel = mModel.getSystemChannel();
        return mModel.getChannelOfDownloadedVersion().isMoreStableThan(currentSystemChannel);
    }

    public int execute() {
        String destination = getUpdateFilePath();
        int errorCode = verifyUpdateAndCopy(mUpdateFile, destination);
        if (errorCode == 0) {
            // The USB file is removed only after verification succeeds, so a package that fails
            // verification stays on the drive.
            if (isUsbUpdate() && !mUsbUpdateDrive.isEmpty()) {
                File ffu = new File(mUsbUpdateDrive, "kapp.ffu");
                ffu.delete();
            }

            // verification completed, let the callback accept or reject the update
            if (mUpdateStatusCb != null)
                errorCode = mUpdateStatusCb.onAospUpdateVerified(this);

            // starting installation for verified update
            if (errorCode == 0)
                errorCode = installAospUpdate(destination, mUpdateFile);

        } else {
            // On a verification failure the destination area is cleaned; on success the extracted
            // package is kept for installation.
            cleanup();
        }

        return errorCode;
    }

    private int verifyUpdateAndCopy(String updateFile, String destination) {
        // Runs cleanupCachePartition before extracting, so earlier packages in the destination
        // area are removed first.
        cleanup();
        File destinationFile = new File(destination);
        try {
            // Each failure maps to its own code: 2 for an invalid package, 1 for an I/O failure
            // and 7 for an unsupported hash algorithm. Below, 5 means the helper rejected the
            // extracted file.
            SMARTOTAPackage.verifyAndExtract(new File(updateFile), destinationFile);
        } catch (SMARTOTAPackage.InvalidPackageException e) {
            Log.e("AospUpdateTask", "Invalid update package: " + updateFile, e);
            return 2;
        } catch (IOException e) {
            Log.e("AospUpdateTask", "Failed copy update to: " + destination, e);
            return 1;
        } catch (NoSuchAlgorithmException e) {
            Log.e("AospUpdateTask", "Update package hash algorithm not supported: " + updateFile, e);
            return 7;
        }
        // The check runs on the extracted copy, not on the source file, with both optional
        // arguments passed as null.
        if (!mRecoverySystemHelper.verifyPackage(destinationFile, null, null))
            return 5;
        // change file permission to readable for all
        if (!destinationFile.setReadable(true, false)) {
            Log.w("AospUpdateTask", "set readable failed");
        }
        return 0;
    }

    private int installAospUpdate(String path, String oldpath) {
        try {
            HardwareConfig hardwareConfig = null;
            // Parsed before any state changes, so a bad config returns 15 without touching the
            // channel or deleting files.
            if (mHwConfigFilePath != null) {
                hardwareConfig = HardwareConfigReader.readFromFile(new File(mHwConfigFilePath));
                if (hardwareConfig == null)
                {
                    Log.e("AospUpdateTask", "Failed to parse hardware config: " + mHwConfigFilePath);
                    return 15;
                }
            }
            if (isUsbUpdate()) {
                // channel is unknown for usb update
                mModel.setChannelOfDownloadedVersion(Channel.UNKNOWN);
                mRecoverySystemHelper.setInstallUpdateChannel(Channel.UNKNOWN);
            } else {
                // Cleanup old package to save space.
                // For usbUpdate the original usb ffu file will be deleted in execute() method
                File oldFile = new File(oldpath);
                oldFile.delete();

                // save channel of the update to install
                mRecoverySystemHelper.setInstallUpdateChannel(mModel.getChannelOfDownloadedVersion());
            }
            if (hardwareConfig != null) {
                mRecoverySystemHelper.setInstallUpdateHwConfig(hardwareConfig);
            }
            // For example, a downloaded update whose channel is more stable than the system
            // channel wipes data. A USB update never does, since !isUsbUpdate() short-circuits.
            boolean wipeUserData = !isUsbUpdate() && isInstallMoreStableVersion();
            // A timeout only logs a warning; installation goes on either way.
            if (!sendAndWaitReadyForAospUpdate(wipeUserData, isUsbUpdate())) {
                Log.w("AospUpdateTask", "timeout wait for ready to update aosp");
            }
            // dump model and settings info before installing
            mModel.dump();
            Log.d("AospUpdateTask", "all checks passed. installing");
            if (wipeUserData) {
                mRecoverySystemHelper.installPackageAndWipeUserData(new File(path));
            } else {
                mRecoverySystemHelper.installPackage(new File(path));
            }
        } catch (IOException e) {
            Log.e("AospUpdateTask", "Exception during install update: ", e);
        } finally {
            // reset installing channel
            mRecoverySystemHelper.setInstallUpdateChannel(Channel.UNKNOWN);
            // Cleared together with the channel in finally, whether the install call returned or
            // threw IOException.
            mRecoverySystemHelper.setInstallUpdateHwConfig(null);
        }
        return 7;
    }

    private boolean sendAndWaitReadyForAospUpdate(boolean wipeUserData, boolean isUsbUpdate) {
        // Block until the result receiver opens the condition variable.
        final ConditionVariable condition = new ConditionVariable();
        Intent intent = new Intent("norletor.intent.action.BEFORE_AOSP_UPDATE");
        intent.putExtra("wipeUserData", wipeUserData);
        intent.putExtra("usbUpdate", isUsbUpdate);
        // Sent as an ordered broadcast to all users, with this receiver as the final result
        // receiver. Its onReceive therefore runs after the ordered receivers have handled the
        // intent.
        mContext.sendOrderedBroadcastAsUser(intent, UserHandle.ALL, null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        condition.open();
                    }
                }, null, 0, null, null);
        // block() returns false if 30000 ms pass without open(), which the caller treats as a
        // timeout.
        return condition.block(30000L);
    }

    private void cleanup() {
        cleanupCachePartition(mContext);
    }

    public String getUpdateFilePath() {
        // With A/B available the package path is /data/ota_package/update.zip; otherwise it is
        // "<cache dir>/update.zip".
        if (PlatformConfig.isABUpdateAvailable()) {
            // copy update in 'data' partition
            return "/data/ota_package" + File.separator + "update.zip";
        }
        // copy update in 'cache' partition
        return mContext.getCacheDir() + File.separator + "update.zip";
    }

    public static void cleanupCachePartition(Context context) {
        if (PlatformConfig.isABUpdateAvailable()) {
            // On A/B devices the whole /data/ota_package directory is cleared. Otherwise the cache
            // is cleaned with the name update.zip and a prefix filter from Constants.
            FileUtils.cleanupDir(new File("/data/ota_package"));
        } else {
            AospUpdateFileFilter fileFilter = new AospUpdateFileFilter(Constants.getAospUpdateFilenamePrefix());
            FileUtils.cleanupDir(context.getCacheDir(), "update.zip", fileFilter);
        }
    }
}
