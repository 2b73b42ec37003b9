/*
 * Decides whether an install request may go ahead and cleans up after updates requested from a USB
 * drive (requester LC_USB). onInstallCompleted records the finished USB update, and
 * verifyInstallUpdate then refuses any later request naming the same drive path. onInstallFailed
 * clears that record, so a retry from the drive is allowed. Requests from any other requester
 * always pass.
 */
package com.norletor.kappsystemupdater.managers.flow;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.interfaces.IDayOneUpdateManager;
import com.norletor.kappsystemupdater.utils.FileUtils;

import java.util.Objects;

/**
 * This class determines the flow of LC system updates
 */

public final class LCUpdateFlow {
    @NonNull
    private final IDayOneUpdateManager mDayOneUpdateManager;

    /**
     * Last LC_USB update that completed. onInstallCompleted sets it, onInstallFailed clears it,
     * and verifyInstallUpdate compares its drive path.
     */
    @Nullable
    private UpdateInfo mCompletedLcUpdate;

    public LCUpdateFlow(@NonNull IDayOneUpdateManager dayOneUpdateManager) {
        mDayOneUpdateManager = dayOneUpdateManager;
    }

    public boolean verifyInstallUpdate(@NonNull UpdateInfo updateInfo) {
        if (updateInfo.getUpdateRequester() == UpdateRequester.LC_USB) {
            // Objects.equals also matches when both drive paths are null, so a null-drive request
            // after a null-drive completion is refused too.
            if (mCompletedLcUpdate != null
                    && Objects.equals(mCompletedLcUpdate.getUsbUpdateDrive(),
                                      updateInfo.getUsbUpdateDrive())) {
                // LC update re-requests should be ignored, and we should make sure the update files
                // aren't still on the drive.
                removeWritableLcFiles(mCompletedLcUpdate);
                return false;
            }

            // A first LC_USB request from a new drive is allowed only while the setup wizard is
            // not disabled.
            return !mDayOneUpdateManager.isSetupWizardDisabled();
        }

        return true;
    }

    public void onInstallCompleted(@Nullable UpdateInfo updateInfo) {
        if (updateInfo != null && updateInfo.getUpdateRequester() == UpdateRequester.LC_USB) {
            // never rerun same update from USB
            removeWritableLcFiles(updateInfo);
            mCompletedLcUpdate = updateInfo;
        }
    }

    public void onInstallFailed(@Nullable UpdateInfo updateInfo, int status) {
        if (updateInfo != null && updateInfo.getUpdateRequester() == UpdateRequester.LC_USB) {
            // status 17 leaves the update files on the drive
            if (status != 17) {
                // Any other failure status removes both command files from the drive.
                removeWritableLcFiles(updateInfo);
            }
            mCompletedLcUpdate = null;
        }
    }

    /**
     * Deletes the two command files from the update's drive path, and does nothing when that path
     * is null.
     */
    private static void removeWritableLcFiles(@NonNull UpdateInfo updateInfo) {
        String usbPath = updateInfo.getUsbUpdateDrive();
        if (usbPath != null) {
            FileUtils.removeWritableFile(usbPath, "update-config.command");
            FileUtils.removeWritableFile(usbPath, "config.command");
        }
    }
}
