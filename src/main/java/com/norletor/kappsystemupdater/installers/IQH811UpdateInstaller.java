/*
 * Installs system updates on this platform by handing off to a firmware updater and then running
 * either an AOSP update or a hardware-config update. requestUpdate and updateReady save the
 * UpdateInfo in InstallUpdaterModel and send a pending-update message. The firmware updater
 * replies with PROCEED or COMPLETED intents, which handleIntent turns into onUpdateStart or a
 * final success. installUpdate runs the chosen task on mExecutor and reports onUpdateSucceed or
 * onUpdateFailed. Both outcomes stop the timeout, clear the saved info, send a completed message
 * and clean the cache partition, so the saved UpdateInfo is the state shared across these calls.
 */
package com.norletor.kappsystemupdater.installers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.installers.task.AospUpdateTask;
import com.norletor.kappsystemupdater.installers.task.HwConfigUpdateTask;
import com.norletor.kappsystemupdater.installers.utils.SpmUpdateMessageSender;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.managers.DayOneUpdateManager;
import com.norletor.kappsystemupdater.models.InstallUpdaterModel;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.UpdateState;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Update installer for IQ platform
 */
public final class IQH811UpdateInstaller extends BaseUpdateInstaller
        implements AospUpdateTask.IUpdateStatus {

    /**
     * Limit used only when init finds an install still in progress: 5 minutes, which is 300000 ms.
     */
    private static final long INSTALLING_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    private final Context mContext;
    private final IUpdaterModel mModel;
    private final SpmUpdateMessageSender mUpdateMessageSender;
    private final InstallUpdaterModel mInstallModel;
    /**
     * Started in init and stopped on every new request, install, success and failure, so a late
     * timeout cannot fire after the update has moved on.
     */
    private final UpdateTimeoutFlow mUpdateTimeoutFlow;

    @NonNull
    private final DayOneUpdateManager mDayOneUpdateManager;

    public IQH811UpdateInstaller(@NonNull Context ctx, @NonNull IReportSender reportSender,
            @NonNull IUpdaterModel model, @NonNull Handler handler,
            @NonNull DayOneUpdateManager dayOneUpdateManager) {
        super(reportSender);

        mContext = ctx;
        mModel = model;
        mDayOneUpdateManager = dayOneUpdateManager;

        mUpdateMessageSender = new SpmUpdateMessageSender(ctx);
        mInstallModel = new InstallUpdaterModel(ctx);
        // The timeout flow gets this installer, the saved update info and the caller's handler, so
        // it needs the install model to exist first.
        mUpdateTimeoutFlow = new UpdateTimeoutFlow(this, mInstallModel.getUpdateInfo(), handler);
    }

    @Override
    public void init(@NonNull UpdateState updateState) {
        // Any state other than INSTALLING means no install is running, so leftover cache files can
        // be removed.
        switch (updateState) {
            case INSTALLING:
                // Install is still in progress. Show update screen
                UpdateInfo info = new UpdateInfo(UpdateRequester.AUTO, null);
                UpdateInterfaceManager.startUpdateActivity(mContext, info);
                // Start timeout
                mUpdateTimeoutFlow.start(INSTALLING_TIMEOUT);
                break;
            default:
                cleanupCachePartition(mContext);
        }
    }

    @Override
    public void requestUpdate(@NonNull final UpdateInfo info) {
        Log.d("IQH811UpdateInstaller", "requestUpdate: " + info);

        // Received new update request.
        // No need to handle update timeout
        mUpdateTimeoutFlow.stop();

        // File removal, saving the info and messaging run off the caller's thread on the base
        // class executor.
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Remove the "kapp.ffu" file
                final String usbUpdateDrive = info.getUsbUpdateDrive();
                // The helper also skips an empty drive string, so only a non-empty drive path
                // reaches the file deletion.
                if (usbUpdateDrive != null) {
                    removeUsbForceUpdateFiles(usbUpdateDrive);
                }

                // Save updateInfo for later use
                mInstallModel.setUpdateInfo(info);

                // Every non-AUTO requester, such as USER or LC_USB, gets the user-pending message;
                // only AUTO gets the plain pending one.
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
        final String action = intent.getAction();
        // A false or missing status extra is logged and otherwise ignored, so the update waits for
        // a later intent or the timeout.
        if ("com.android.server.smartfirmwareupdater.UPDATE_PROCEED".equals(action)) {
            final boolean status =
                    intent.getBooleanExtra("status",
                            false);
            Log.d("IQH811UpdateInstaller", "firmware update proceed: " + status);

            if (status) {
                handleFwUpdateProceed();
            }
        } else if ("com.android.server.smartfirmwareupdater.UPDATE_COMPLETED".equals(action)) {
            Log.d("IQH811UpdateInstaller", "firmware update complete");
            handleFwUpdateComplete();
        } else if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(action)
                || "com.norletor.intent.HW_CONFIG_COMPLETED".equals(action)) {
            // When the setup wizard is disabled, these completion intents do nothing here.
            if (!mDayOneUpdateManager.isSetupWizardDisabled()) {
                // Update has been completed, handle update success
                onUpdateSucceed(mInstallModel.getUpdateInfo());
            }
        }
    }

    /**
     * Returns true only for USER, which lets the caller go on at once; the other known requesters
     * save the info and wait for the firmware updater's reply.
     */
    @Override
    public boolean updateReady(UpdateInfo info) {
        switch (info.getUpdateRequester()) {
            case REMOTE_MANAGEMENT:
            case DAY_ONE:
            case LC_USB:
                // Save updateInfo for later use
                mInstallModel.setUpdateInfo(info);
                mUpdateMessageSender.sendUserPendingUpdate();
                return false;
            case INACTIVITY:
            case AUTO:
                // Save updateInfo for later use
                mInstallModel.setUpdateInfo(info);
                mUpdateMessageSender.sendPendingUpdate();
                return false;
            case USER:
                return true;
            default:
                // An unknown requester neither saves the info nor sends a message.
                return false;
        }
    }

    /**
     * The base class handles the action first; INSTALL_BLOCKED then also tells the firmware
     * updater that this update is finished.
     */
    @Override
    public void onAction(@NonNull Action action, @Nullable Object data) {
        super.onAction(action, data);

        switch (action) {
            case INSTALL_BLOCKED:
                mUpdateMessageSender.sendUpdateCompleted(true);
                break;
        }
    }

    /**
     * After the AOSP task verifies its package, the firmware updater is told to proceed, which
     * leads back to handleIntent.
     */
    @Override
    public int onAospUpdateVerified(AospUpdateTask task) {
        mUpdateMessageSender.sendUpdateProceed(true);

        return 0;
    }

    /**
     * Runs on the executor thread when called from installUpdate, and from handleIntent's thread
     * otherwise.
     */
    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        Log.d("IQH811UpdateInstaller", "onUpdateFailed " + reason);
        // Stop update timeout
        mUpdateTimeoutFlow.stop();
        // Clear update info
        mInstallModel.clearUpdateInfo();

        // Send update completed
        mUpdateMessageSender.sendUpdateCompleted(true);
        // Clear cache
        cleanupCachePartition(mContext);

        // Local cleanup runs before the base class reports the failure.
        super.onUpdateFailed(updateInfo, reason);
    }

    /**
     * info may be null when handleFwUpdateComplete finds no saved info.
     */
    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        Log.d("IQH811UpdateInstaller", "onUpdateSucceed");
        // Stop update timeout
        mUpdateTimeoutFlow.stop();
        // Clear update info
        mInstallModel.clearUpdateInfo();
        // Send update completed
        mUpdateMessageSender.sendUpdateCompleted(true);
        // Clear cache
        cleanupCachePartition(mContext);

        super.onUpdateSucceed(updateInfo);
    }

    private void removeUsbForceUpdateFiles(String usbUpdateDrive) {
        if (!TextUtils.isEmpty(usbUpdateDrive)) {
            // Remove the "kapp.ffu" file
            final File ffuFile = new File(usbUpdateDrive, "kapp.ffu");
            // delete returns false when the file is absent, and the result is not checked.
            ffuFile.delete();
        }
    }

    private void handleFwUpdateProceed() {
        UpdateInfo info = mInstallModel.getUpdateInfo();
        // Without saved info or any update file, there is nothing to install, so the firmware
        // updater is told the update is completed.
        if (info != null && info.hasAnyUpdateFile()) {
            // FW update may proceed. Start the system update
            onUpdateStart(info, 1);
        } else {
            mUpdateMessageSender.sendUpdateCompleted(true);
        }
    }

    private void handleFwUpdateComplete() {
        UpdateInfo info = mInstallModel.getUpdateInfo();
        // A completed firmware step with no saved update files counts as a successful end of the
        // whole update.
        if (info != null && info.hasAnyUpdateFile()) {
            // FW update process is finished. Start the system update
            onUpdateStart(info, 2);
        } else {
            // Update process is finished.
            onUpdateSucceed(info);
        }
    }

    @Override
    public void installUpdate(@NonNull final UpdateInfo info) {
        Log.d("IQH811UpdateInstaller", "installUpdate: " + info);

        // Installing update. Stop update timeout
        mUpdateTimeoutFlow.stop();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Execute update
                int result = -1;
                try {
                    String androidFilePath = info.getUpdateFilePath(0);
                    String hwConfigFilePath = info.getUpdateFilePath(-1);

                    // Only one task runs per call: if the AOSP file exists, the hw config file is
                    // passed to the AOSP task rather than run on its own.
                    if (FileUtils.isFileExist(androidFilePath)) {
                        // AOSP update has higher priority.
                        // Only LC_USB force update can pass hw_config file along with AOSP update file.
                        if (info.getUpdateRequester() != UpdateRequester.LC_USB) {
                            // For requesters other than LC_USB, the saved info drops this
                            // component. hwConfigFilePath was read before the removal, so the task
                            // still receives it.
                            mInstallModel.removeComponentFromUpdateInfo(
                                    0,
                                    -1);
                        }
                        // Update AOSP
                        AospUpdateTask aospUpdateTask = new AospUpdateTask(
                                mContext, mModel, androidFilePath);
                        aospUpdateTask.setUpdateStatusCb(IQH811UpdateInstaller.this);
                        aospUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());
                        aospUpdateTask.setHwConfigFilePath(hwConfigFilePath);
                        // Set up the callback before execute, because the task calls
                        // onAospUpdateVerified during it.
                        result = aospUpdateTask.execute();
                    } else if (FileUtils.isFileExist(hwConfigFilePath)) {
                        // Update hw config
                        HwConfigUpdateTask hwConfigUpdateTask = new HwConfigUpdateTask(
                                mContext, new File(hwConfigFilePath));
                        result = hwConfigUpdateTask.execute();
                    } else {
                        // Neither file exists, so result is set to 0.
                        result = 0;
                    }
                } finally {
                    // result is 0 when neither update file exists, so an install with nothing to
                    // apply is reported as a success. It stays -1 when a task throws.
                    if (result == 0) {
                        onUpdateSucceed(info);
                    } else {
                        onUpdateFailed(info, result);
                    }
                }
            }
        });
    }

    /**
     * Shared by init, onUpdateFailed and onUpdateSucceed so that all three clean the cache the
     * same way as AospUpdateTask.
     */
    private static void cleanupCachePartition(Context ctx) {
        AospUpdateTask.cleanupCachePartition(ctx);
    }
}
