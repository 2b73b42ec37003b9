/*
 * Accepts an EC slot firmware file when the version read from the binary through the settings is
 * newer than the installed one. Failing that, it accepts the file when a service pack file sits in
 * the same directory. A file whose version can't be read is rejected.
 */
package com.norletor.kappsystemupdater.utils;

import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;

import java.io.File;

public class AM50ECSlotFwUpdateFileValidator implements IUpdateFileValidator{
    private static final String TAG = "ECSlotFwUpdateFileValidator";

    private final ISMARTSettings mSettings;

    public AM50ECSlotFwUpdateFileValidator(ISMARTSettings settings) {
        mSettings = settings;
    }

    @Override
    public boolean isValidUpdateFile(File updateFile) {
        // installed EC slot firmware version
        Version currentVersion = mSettings.getComponentVersion(4);

        AM50ECSlotVersion updateVersion = mSettings.getECSlotBinaryVersion(updateFile);

        if (updateVersion != null ) {
            Log.d(TAG, "currentVersion: " + (currentVersion != null ? currentVersion : "unknown"));
            Log.d(TAG, "updateVersion: " + updateVersion);
            if (updateVersion.isNewest(currentVersion)) {
                return true;
            } else {
                // Fallback for a version that is not newer: the service pack's presence next to
                // the update file is what lets an equal or older image through.
                File serviceFfuUpdatePack = new File(updateFile.getParentFile(),  "kapp_ec_slot.ffu");
                if (serviceFfuUpdatePack.exists()) {
                    Log.d(TAG, "kappffu");
                    return true;
                }
            }
        }
        return false;
    }
}
