/*
 * Installs updates made of up to three components, an EC slot firmware, a scaler firmware and an
 * AOSP image, stored at update file indexes 4, 3 and 0 of an UpdateInfo. requestUpdate and
 * updateReady save the UpdateInfo in InstallUpdaterModel and send a pending-update message through
 * SpmUpdateMessageSender. Replies then arrive as broadcast intents in handleIntent, which hands
 * the saved info to onUpdateStart or closes the flow. installUpdate runs the component tasks on
 * the inherited executor. The saved UpdateInfo links these steps, and the UpdateTimeoutFlow
 * started in init is stopped by almost every later entry point.
 */
package com.norletor.kappsystemupdater.installers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.installers.task.AM50ECSlotUpdateTask;
import com.norletor.kappsystemupdater.installers.task.AMX0BSqScalerUpdateTask;
import com.norletor.kappsystemupdater.installers.task.AospUpdateTask;
import com.norletor.kappsystemupdater.installers.utils.SpmUpdateMessageSender;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.models.InstallUpdaterModel;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.UpdateState;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The IUpdateStatus interface lets the AOSP task call back into onAospUpdateVerified while
 * installUpdate is running.
 */
public class AMX0BsqUpdateInstaller extends BaseUpdateInstaller implements AospUpdateTask.IUpdateStatus {
    private static final String TAG = "AMX0BsqUpdateInstaller";
    /**
     * One minute, used only when init finds the device already in the INSTALLING state.
     */
    private static final long INSTALLING_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private final Context mContext;

    private final IUpdaterModel mModel;
    private final ISMARTSettings mSettings;
    private final SpmUpdateMessageSender mUpdateMessageSender;
    /**
     * Holds the current UpdateInfo between the request, the broadcast replies and the install
     * pass, and every handler reads the info back from here.
     */
    private final InstallUpdaterModel mInstallModel;
    @NonNull private final UpdateTimeoutFlow mUpdateTimeoutFlow;

    public AMX0BsqUpdateInstaller(Context ctx,
                                 ISMARTSettings settings,
                                 IReportSender reportSender,
                                 IUpdaterModel model,
                                 Handler handler) {
        super(reportSender);

        mContext = ctx;
        mSettings = settings;
        mModel = model;
        mUpdateMessageSender = new SpmUpdateMessageSender(ctx);
        mInstallModel = new InstallUpdaterModel(ctx);
        // The timeout flow gets this installer together with the UpdateInfo read from the install
        // model at construction.
        mUpdateTimeoutFlow = new UpdateTimeoutFlow(this, mInstallModel.getUpdateInfo(), handler);
    }

    @Override
    public void init(@NonNull final UpdateState updateState) {

        // Any other state goes to the else branch, which clears the cache-partition files of all
        // three task types.
        if (updateState == UpdateState.INSTALLING){
            // An update is in progress: show the update screen and start the timeout.
            final UpdateInfo info = new UpdateInfo(UpdateRequester.AUTO, null);
            UpdateInterfaceManager.startUpdateActivity(mContext, info);

            mUpdateTimeoutFlow.start(INSTALLING_TIMEOUT);

        } else {
            cleanupCachePartition(mContext);
        }
    }

    @Override
    public void requestUpdate(@NonNull final UpdateInfo info) {
        Log.d(TAG, "requestUpdate: " + info);

        // A new request cancels any timeout still running from init.
        mUpdateTimeoutFlow.stop();

        // USB file removal and the model write run on the inherited executor, not on the caller's
        // thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String usbUpdateDrive = info.getUsbUpdateDrive();
                if (usbUpdateDrive != null){
                    removeUsbForceUpdateFiles(usbUpdateDrive);
                }

                mInstallModel.setUpdateInfo(info);

                // Every requester other than AUTO gets the user-facing pending message, and AUTO
                // gets the plain one.
                if (info.getUpdateRequester() != UpdateRequester.AUTO) {
                    mUpdateMessageSender.sendUserPendingUpdate();
                } else {
                    mUpdateMessageSender.sendPendingUpdate();
                }
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Both firmware-updater actions read a boolean "status" extra that is false when absent,
        // and false sends the handlers below down their success path. The third action completes
        // the AOSP install.
        if ("com.android.server.smartfirmwareupdater.UPDATE_PROCEED".equals(action)) {
            Log.d(TAG, "BSq firmware update proceed");

            handleFwUpdateProceed(intent.getBooleanExtra("status", false));
        } else if ("com.android.server.smartfirmwareupdater.UPDATE_COMPLETED".equals(action)) {
            Log.d(TAG, "BSq firmware update complete");
            handleFwUpdateComplete(intent.getBooleanExtra("status", false));
        } else if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(action)) {
            onUpdateSucceed(mInstallModel.getUpdateInfo());
        }
    }

    @Override
    public boolean updateReady(UpdateInfo info) {
        // Only USER returns true, so only a user request proceeds at once. The listed requesters
        // have their info saved with a pending message sent and return false, and unlisted
        // requesters are ignored.
        switch (info.getUpdateRequester()) {
            case AUTO:
            case INACTIVITY:
                mInstallModel.setUpdateInfo(info);
                mUpdateMessageSender.sendPendingUpdate();

                return false;

            case REMOTE_MANAGEMENT:
            case DAY_ONE:
            case LC_USB:

                mInstallModel.setUpdateInfo(info);
                mUpdateMessageSender.sendUserPendingUpdate();
                return false;

            case USER:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onAction(@NonNull final IUpdateInstaller.Action action, @Nullable final Object data) {
        // The base handler runs first, and only INSTALL_BLOCKED adds work here, reporting
        // completion with true.
        super.onAction(action, data);

        switch (action){
            case INSTALL_BLOCKED:
                mUpdateMessageSender.sendUpdateCompleted(true);
                break;
        }
    }

    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        Log.d(TAG, "onUpdateSucceed");
        // Stops the timeout, reports completion and clears the cache partition before the base
        // class handles success. onUpdateFailed follows the same steps in the same order.
        mUpdateTimeoutFlow.stop();
        mUpdateMessageSender.sendUpdateCompleted(true);
        cleanupCachePartition(mContext);
        super.onUpdateSucceed(updateInfo);
    }

    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        Log.d(TAG, "onUpdateFailed " + reason);
        mUpdateTimeoutFlow.stop();
        mUpdateMessageSender.sendUpdateCompleted(true);
        cleanupCachePartition(mContext);
        super.onUpdateFailed(updateInfo, reason);
    }

    @Override
    public int onAospUpdateVerified(AospUpdateTask task) {

        // Returns 0 for every task without inspecting it.
        return 0;
    }

    /**
     * Remove the force update files from the USB drive.
     */
    private void removeUsbForceUpdateFiles(String usbUpdateDrive) {
        try {
            // Delete results are ignored, so missing files are not an error, and only an exception
            // thrown here reaches the log.
            if (usbUpdateDrive != null && !usbUpdateDrive.isEmpty()) {
                File kappFFU = new File(usbUpdateDrive, "kapp.ffu");
                kappFFU.delete();
                File kappScalerFFU = new File(usbUpdateDrive, "kapp_scaler.ffu");
                kappScalerFFU.delete();
                File kappECSlotFFU = new File(usbUpdateDrive, "kapp_ec_slot.ffu");
                kappECSlotFFU.delete();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed remove force update files");
        }
    }

    private void handleFwUpdateProceed(boolean modelChecked) {
        // A false flag ends the flow as a success without installing anything. A true flag with
        // files in the saved info calls onUpdateStart with 1. With no files, only completion is
        // reported.
        if (modelChecked) {
            mUpdateTimeoutFlow.stop();
            UpdateInfo updateInfo = mInstallModel.getUpdateInfo();
            if (updateInfo != null && updateInfo.hasAnyUpdateFile()) {
                onUpdateStart(updateInfo, 1);
            } else {
                mUpdateMessageSender.sendUpdateCompleted(true);
            }
        } else {
            onUpdateSucceed(mInstallModel.getUpdateInfo());
        }
    }

    private void handleFwUpdateComplete(boolean success) {
        // Mirrors handleFwUpdateProceed but passes 2, and a true status with no files left counts
        // as a finished update. A false status also ends as success. System info is requested
        // again on every path.
        if (success) {
            mUpdateTimeoutFlow.stop();
            UpdateInfo updateInfo = mInstallModel.getUpdateInfo();
            if (updateInfo != null && updateInfo.hasAnyUpdateFile()) {
                onUpdateStart(updateInfo, 2);
            } else {
                onUpdateSucceed(updateInfo);
            }
        } else {
            onUpdateSucceed(mInstallModel.getUpdateInfo());
        }

        mSettings.requestUpdateSystemInfo();
    }

    @Override
    public void installUpdate(@NonNull final UpdateInfo info) {
        Log.d(TAG, "installUpdate: " + info);

        mUpdateTimeoutFlow.stop();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For USB updates, waits up to 10 * 1000 = 10000 ms for any listed file to appear.
                // An interrupt is only logged, and the pass goes on with whatever files exist.
                if (info.isUsbUpdate()) {
                    try {
                        FileUtils.waitForAnyFile(info.getUpdateFiles(), 10 * 1000);
                    } catch (InterruptedException ex) {
                        Log.d(TAG, "waitForAnyFile interrupted.");
                    }
                }
                // The outer finally reports failure only from this value, so a nonzero code from
                // any task ends the pass in onUpdateFailed.
                int statusCode = 0;
                final String aospFilePath = info.getUpdateFilePath(0);
                final String bsqScalerFwFilePath = info.getUpdateFilePath(3);
                final String am50ECSlotFwFilePath = info.getUpdateFilePath(4);

                try {
                    boolean updateAosp = FileUtils.isFileExist(aospFilePath);
                    boolean updateBSqScaler = FileUtils.isFileExist(bsqScalerFwFilePath);
                    boolean updateAm50ECSlot = FileUtils.isFileExist(am50ECSlotFwFilePath);

                    // The EC slot firmware runs first. After it, either the scaler or the AOSP
                    // update runs, never both in one pass, and neither after an EC slot failure.
                    // Index 4 is the EC slot, 3 the scaler and 0 the AOSP image.
                    if (updateAm50ECSlot) {
                        final AM50ECSlotUpdateTask fwUpdateTask = new AM50ECSlotUpdateTask(mContext, mSettings, am50ECSlotFwFilePath);
                        fwUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());
                        try {
                            statusCode = fwUpdateTask.execute();
                            if (statusCode == 0) {
                                //If the installation of the FW is successful, set flag to reboot.
                                mModel.setRebootRequired(true);
                            }
                        } finally {
                            // The finally clears component 4 and saves the info again even when
                            // the task throws.
                            info.clearComponentInfo(4);
                            mInstallModel.setUpdateInfo(info);
                        }
                    }

                    // For example, with the EC slot, scaler and AOSP files all present, the EC
                    // slot returns 0 and sets the reboot flag, then the scaler runs, and AOSP is
                    // skipped in this pass.
                    if (updateBSqScaler && statusCode == 0) {
                        final AMX0BSqScalerUpdateTask fwUpdateTask = new AMX0BSqScalerUpdateTask(mContext, bsqScalerFwFilePath);
                        fwUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());

                        try {
                            statusCode = fwUpdateTask.execute();
                        } finally {
                            info.clearComponentInfo(3);
                            mInstallModel.setUpdateInfo(info);
                        }
                    } else if (updateAosp && statusCode == 0) {
                        // The AOSP entry is cleared and saved before its task runs, unlike the
                        // firmware branches. This branch never calls onUpdateSucceed itself, and
                        // handleIntent does so on INSTALL_UPDATE_COMPLETED.
                        info.clearComponentInfo(0);
                        mInstallModel.setUpdateInfo(info);

                        final AospUpdateTask aospUpdateTask = new AospUpdateTask(mContext, mModel, aospFilePath);
                        aospUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());
                        aospUpdateTask.setUpdateStatusCb(AMX0BsqUpdateInstaller.this);
                        statusCode = aospUpdateTask.execute();
                    } else if (statusCode == 0) {
                        onUpdateSucceed(info);
                    }
                } finally {
                    if (statusCode != 0) {
                        onUpdateFailed(info, statusCode);
                    }
                }
            }
        });
    }

    /**
     * Runs the cleanup of all three task types, whichever of them actually ran.
     */
    private static void cleanupCachePartition(final Context ctx) {
        AospUpdateTask.cleanupCachePartition(ctx);
        AMX0BSqScalerUpdateTask.cleanupCachePartition(ctx);
        AM50ECSlotUpdateTask.cleanupCachePartition(ctx);
    }


}
