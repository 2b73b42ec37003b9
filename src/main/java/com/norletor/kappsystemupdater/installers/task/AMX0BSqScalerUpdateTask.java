/*
 * Hands a BSq scaler firmware image to another process for installation. execute() clears matching
 * cache files and copies the source into the app cache under its own name. It then opens read
 * access on the copy and sends a firmware-update message followed by a proceed message through
 * SpmUpdateMessageSender. cleanup() runs in finally on every exit. It returns 0 when both messages
 * report success, 1 when the copy fails and 6 otherwise.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.util.Log;

import com.norletor.kappsystemupdater.installers.utils.SpmUpdateMessageSender;
import com.norletor.kappsystemupdater.utils.BSqUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.FileUtils;

import java.io.File;

public class AMX0BSqScalerUpdateTask {

    private final Context mContext;
    private final String mUpdateFile;
    private String mUsbUpdateDrive;

    public AMX0BSqScalerUpdateTask(Context ctx, String updateFile) {
        mContext = ctx;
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
            cleanupCachePartition(mContext);
            String destFileName = getUpdateFilePath();
            int errorCode;
            Log.d("AMX0BSqScalerUpdateTask", "copy BSq update file to app cache");
            if (FileUtils.copyFile(mUpdateFile, destFileName))
                errorCode = installBsqScalerFWUpdate(destFileName);
            else
                errorCode = 1;

            return errorCode;
        } finally {
            // Runs after installBsqScalerFWUpdate has returned, so the cache is cleaned with the
            // BSq filter only after both messages have been sent.
            cleanup();
        }
    }

    private int installBsqScalerFWUpdate(String updateFilename) {
        Log.d("AMX0BSqScalerUpdateTask", "installBsqScalerFWUpdate");

        File updateFile = new File(updateFilename);
        // Read applies to every user, so processes outside this app can open the file by the path
        // sent below; only this app may write it.
        updateFile.setReadable(true, false);
        updateFile.setWritable(true, true);

        SpmUpdateMessageSender updateMessageSender = new SpmUpdateMessageSender(mContext);
        // sendUpdateProceed runs only after sendBsqFirmwareUpdate returns true, because &&
        // short-circuits; a false from either call gives 6.
        if (updateMessageSender.sendBsqFirmwareUpdate(updateFilename) &&
                updateMessageSender.sendUpdateProceed(true)) {
            return 0;
        }
        return 6;
    }

    private void cleanup() {
        cleanupCachePartition(mContext);
        // Only the fixed name kapp_scaler.ffu at the drive root is removed; a null or empty drive
        // skips it.
        if (isUsbUpdate() && !mUsbUpdateDrive.isEmpty()) {
            File ffu = new File(mUsbUpdateDrive, "kapp_scaler.ffu");
            if (ffu.exists())
                ffu.delete();
        }
    }

    private String getUpdateFilePath() {
        File updateFile = new File(mUpdateFile);
        return mContext.getCacheDir() + File.separator + updateFile.getName();
    }

    public static void cleanupCachePartition(Context context) {
        // The filter is built with the "bsq-update-" prefix, and FileUtils.cleanupDir applies it
        // to the app cache directory.
        BSqUpdateFileFilter fileFilter = new BSqUpdateFileFilter("bsq-update-");
        FileUtils.cleanupDir(context.getCacheDir(), null, fileFilter);
    }
}
