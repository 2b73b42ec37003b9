/*
 * Installs an EC slot firmware image through a firmware update service taken from the settings
 * object. execute() clears matching files from the app cache, copies the source file there under
 * its own name, asks the service to start the update and polls its status once a second. cleanup()
 * runs in a finally block on every exit; it clears the cache again and deletes the USB copy when a
 * drive was set. It returns 0 on success, 1 when the copy fails, and 8 when the service is
 * missing, throws, times out or ends with another status.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.utils.AM50ECSlotFwUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.wolo.firmwareupdate.IWoloFirmwareUpdateService;

import java.io.File;

public class AM50ECSlotUpdateTask {

    private final Context mContext;
    private final ISMARTSettings mSettings;
    private final String mUpdateFile;
    /**
     * Null means a non-USB update. An empty string still counts as USB in isUsbUpdate(), but
     * cleanup() then deletes nothing.
     */
    private String mUsbUpdateDrive;

    public AM50ECSlotUpdateTask(Context ctx, ISMARTSettings settings, String updateFile) {
        mContext = ctx;
        mSettings = settings;
        mUpdateFile = updateFile;
    }

    public void setUsbUpdateDrive(String usbUpdateDrive) {
        mUsbUpdateDrive = usbUpdateDrive;
    }

    public boolean isUsbUpdate() {
        return mUsbUpdateDrive != null;
    }

    public int execute() {
        try {
            // Runs before the copy, so files matched by the EC slot filter from an earlier run are
            // removed first.
            cleanupCachePartition(mContext);
            String destFileName = getUpdateFilePath();
            int errorCode;
            Log.d("ECSlotUpdateTask", "copy EC slot update file to app cache");
            if (FileUtils.copyFile(mUpdateFile, destFileName))
                errorCode = installECSlotFWUpdate(destFileName);
            else
                errorCode = 1;

            return errorCode;
        } finally {
            cleanup();
        }
    }

    private int installECSlotFWUpdate(String updateFilename) {
        Log.d("ECSlotUpdateTask", "installECSlotFWUpdate");

        // A null service skips straight to the failure code 8.
        IWoloFirmwareUpdateService updateService = mSettings.getECSlotUpdateService();
        if (updateService != null) {
            try {
                updateService.startECUpdate(updateFilename);
                // 10 minutes
                final int maxWaitCount = 60 * 10;
                // Only an explicit success status returns 0; a timeout, any other status and any
                // exception all fall through to 8.
                if (waitUpdateComplete(updateService, maxWaitCount)) {
                    return 0;
                }
            } catch (RemoteException e) {
                Log.e("ECSlotUpdateTask", "Failed update EC slot: ", e);
            } catch (Exception e) {
                Log.e("ECSlotUpdateTask", "Exception during EC slot update: ", e);
            }
        } else {
            Log.e("ECSlotUpdateTask", "Failed get update service");
        }

        return 8;
    }

    /**
     * Waits while EC slot update in progress.
     * @return true if EC slot update completed, false - otherwise
     */
    private boolean waitUpdateComplete(IWoloFirmwareUpdateService updateService, int waitSeconds) throws RemoteException {
        try {
            String status = updateService.getECUpdateStatus();
            // Polls while the status reads "in progress". With waitSeconds 600 the counter runs
            // from 600 down to -1, so there are at most 601 one-second sleeps, about ten minutes,
            // before the last status is kept.
            while ("in progress".equals(status) && waitSeconds >= 0) {
                waitSeconds--;
                Thread.sleep(1000);
                status = updateService.getECUpdateStatus();
            }
            Log.d("ECSlotUpdateTask", "EC slot update completed with status: " + status);
            // This 30 second pause follows every exit from the loop, including timeouts and
            // failure statuses.
            Thread.sleep(30 * 1000);
            return "completed successfully".equals(status);
        } catch (InterruptedException e) {
            Log.e("ECSlotUpdateTask", "Update EC slot was interrupted");
            return false;
        }
    }

    public void cleanup() {
        cleanupCachePartition(mContext);
        // The deleted file is always kapp_ec_slot.ffu at the drive root, whatever mUpdateFile
        // names.
        if (isUsbUpdate() && !mUsbUpdateDrive.isEmpty()) {
            File ffu = new File(mUsbUpdateDrive, "kapp_ec_slot.ffu");
            ffu.delete();
        }
    }

    private String getUpdateFilePath() {
        File updateFile = new File(mUpdateFile);
        // Keeps only the source file name, so "/a/b/fw.bin" becomes "<cache dir>/fw.bin".
        return mContext.getCacheDir() + File.separator + updateFile.getName();
    }

    /**
     * It is static and needs only a Context, so it can run without a task instance. Which cache
     * files go is decided by AM50ECSlotFwUpdateFileFilter, passed to FileUtils.cleanupDir.
     */
    public static void cleanupCachePartition(Context context) {
        FileUtils.cleanupDir(context.getCacheDir(), null,
                new AM50ECSlotFwUpdateFileFilter());
    }
}
