/*
 * Parses a hardware configuration file and installs it through a recovery-system helper. execute()
 * returns 15 when parsing yields null; otherwise it waits 10 seconds and then calls
 * installHwConfiguration(). An interrupted wait returns 14, and so does the end of the method,
 * after any IOException has been logged.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.recovery.HardwareConfig;
import com.norletor.kappsystemupdater.installers.utils.HardwareConfigReader;
import com.norletor.kappsystemupdater.installers.utils.IRecoverySystemHelper;
import com.norletor.kappsystemupdater.installers.utils.RecoverySystemHelper;

import java.io.File;
import java.io.IOException;

public final class HwConfigUpdateTask {

    @NonNull
    private final File mConfigFile;

    @NonNull
    private final IRecoverySystemHelper mRecoverySystemHelper;

    public HwConfigUpdateTask(@NonNull Context context, @NonNull File configFile) {
        mConfigFile = configFile;
        // The helper is built from the context here, so each task holds its own instance.
        mRecoverySystemHelper = new RecoverySystemHelper(context);
    }

    public int execute() {
        final HardwareConfig hardwareConfig = HardwareConfigReader.readFromFile(mConfigFile);

        if (hardwareConfig == null) {
            Log.e("HwConfigUpdateTask", "Failed to parse hardware config: " + mConfigFile.getAbsolutePath());
            return 15;
        }

        try {
            // The 10 second wait runs only after a successful parse, so a bad file fails at once.
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            Log.e("HwConfigUpdateTask", "Hardware config update interrupted");
            return 14;
        }

        try {
            mRecoverySystemHelper.installHwConfiguration(hardwareConfig);
        } catch (IOException e) {
            Log.e("HwConfigUpdateTask", "Exception during install hw config: ", e);
        }
        return 14;
    }
}
