/*
 * Runs system updates for one device model. A request first asks the firmware side for permission
 * through SpmUpdateMessageSender, and the UPDATE_PROCEED broadcast carrying the answer either
 * starts the update or leads to a retry or a failure. installUpdate then flashes initial firmware,
 * or applies an AOSP or hardware-config package, on the executor. Results go through
 * onUpdateSucceed and onUpdateFailed, which stop mUpdateCancelTask and mUpdateTimeoutFlow, send a
 * completed message and clean the cache partition before calling the base class. The persisted
 * property persist.fw.update.part records across boots which part-number family the installed
 * firmware was flashed for.
 */
package com.norletor.kappsystemupdater.installers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.installers.task.AospUpdateTask;
import com.norletor.kappsystemupdater.installers.task.FirmwareUpdateTask;
import com.norletor.kappsystemupdater.installers.task.HwConfigUpdateTask;
import com.norletor.kappsystemupdater.installers.task.UpdateCancelTask;
import com.norletor.kappsystemupdater.installers.task.UpdateProceedTask;
import com.norletor.kappsystemupdater.installers.utils.RecoverySystemHelper;
import com.norletor.kappsystemupdater.installers.utils.SpmUpdateMessageSender;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.models.InstallUpdaterModel;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.UpdateState;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Updater implementation for IQM995 models
 */
public final class IQM995UpdateInstaller extends BaseUpdateInstaller implements AospUpdateTask.IUpdateStatus {

    private static final String TAG = "IQM995UpdateInstaller";

    /**
     * Passed to mUpdateTimeoutFlow when init resumes an INSTALLING state and no applied initial
     * update is found.
     */
    private static final long INSTALLING_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    /**
     * Passed to mUpdateCancelTask when init runs in any state other than INSTALLING.
     */
    private static final long SMART_FIRMWARE_INSTALL_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

    @NonNull
    private final Context mContext;
    @NonNull
    private final IUpdaterModel mModel;
    @NonNull
    private final RecoverySystemHelper mRecoverySystemHelper;
    @NonNull
    private final PowerManager mPowerManager;
    @NonNull
    private final SpmUpdateMessageSender mUpdateMessageSender;
    @NonNull
    private final InstallUpdaterModel mInstallModel;
    @NonNull
    private final FirmwareUpdateTask mFirmwareUpdateTask;
    @NonNull
    private final UpdateProceedTask mUpdateProceedTask;
    @NonNull
    private final UpdateCancelTask mUpdateCancelTask;
    /**
     * Assigned only here in the constructor. onUpdateFailed reads it to decide whether a rejected
     * proceed (reason 17) still sends the completed message.
     */
    private boolean mBootedUpdatePowerState;
    @NonNull
    private final UpdateTimeoutFlow mUpdateTimeoutFlow;

    public IQM995UpdateInstaller(@NonNull Context ctx, @NonNull IReportSender reportSender,
                                 @NonNull IUpdaterModel model, @NonNull Handler handler) {
        super(reportSender);
        mContext = ctx;
        mModel = model;
        mRecoverySystemHelper = new RecoverySystemHelper(ctx);
        mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        mUpdateMessageSender = new SpmUpdateMessageSender(ctx);
        mInstallModel = new InstallUpdaterModel(ctx);
        // Shared by isRequireUpdateFirmware and installInitialFirmwareUpdate, so what it reports,
        // such as isAnyFirmwareUpdated, reflects its last execute.
        mFirmwareUpdateTask = new FirmwareUpdateTask(ctx, null);
        mUpdateProceedTask = new UpdateProceedTask(handler);
        mUpdateCancelTask = new UpdateCancelTask(ctx, handler);
        mBootedUpdatePowerState = mUpdateMessageSender.isUpdatePowerState();
        // The timeout flow receives the info held by mInstallModel at construction, which
        // onUpdateStart saved before an earlier install. init reads it back to find out whether an
        // INITIAL update has already finished.
        mUpdateTimeoutFlow = new UpdateTimeoutFlow(this, mInstallModel.getUpdateInfo(), handler);
    }

    @Override
    public void init(@NonNull UpdateState updateState) {
        // In the INSTALLING state the update UI is shown again with an AUTO request, and the
        // resume check runs on the executor instead of the calling thread.
        if (updateState == UpdateState.INSTALLING) {
            final UpdateInfo updateInfo = new UpdateInfo(UpdateRequester.AUTO, null);
            UpdateInterfaceManager.startUpdateActivity(mContext, updateInfo);

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // If the recovery helper resumes an install, the device reboots. Should reboot
                    // return, the check below still runs.
                    if (mRecoverySystemHelper.resumeInstall()) {
                        mPowerManager.reboot("OTA Update apply resumed");
                    }

                    final UpdateInfo updateInfo = mUpdateTimeoutFlow.getUpdateInfo();
                    // An INITIAL update that the model already marks as applied is reported as a
                    // success at once. In every other case the one-minute timeout flow starts and
                    // waits for a completion intent.
                    if (updateInfo != null
                            && updateInfo.getUpdateRequester() == UpdateRequester.INITIAL
                            && mModel.isInitialUpdateApplied()) {
                        onUpdateSucceed(updateInfo);
                    } else {
                        mUpdateTimeoutFlow.start(INSTALLING_TIMEOUT);
                    }
                }
            });

        } else {
            // Any cache left by an earlier attempt is removed before the cancel task is armed.
            cleanupCachePartition(mContext);
            mUpdateCancelTask.start(SMART_FIRMWARE_INSTALL_TIMEOUT);
        }
    }

    @Override
    public void requestUpdate(@NonNull UpdateInfo info) {
        // Nothing is installed here. The runnable rereads the info from the proceed task, returns
        // if it is null, and sends the AUTO or the user pending-update message. The answer comes
        // back as an UPDATE_PROCEED intent in handleIntent.
        mUpdateProceedTask.start(new Runnable() {
            @Override
            public void run() {
                UpdateInfo updateInfo = mUpdateProceedTask.getUpdateInfo();
                if (updateInfo == null) {
                    return;
                }

                if (updateInfo.getUpdateRequester() == UpdateRequester.AUTO) {
                    mUpdateMessageSender.sendPendingUpdate();
                } else {
                    mUpdateMessageSender.sendUserPendingUpdate();
                }
            }
        }, info);
    }

    @Override
    public void installUpdate(@NonNull final UpdateInfo info) {
        // Both timers are stopped before any install work, so neither can end the update while it
        // runs.
        mUpdateCancelTask.stop();
        mUpdateTimeoutFlow.stop();
        if (info.getUpdateRequester() == UpdateRequester.INITIAL) {
            installInitialFirmwareUpdate(info);

        } else {
            Log.d(TAG, "installUpdate: " + info);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // err starts at -1. If neither file exists, or an exception escapes, the
                    // finally block reports failure with -1.
                    int err = -1;
                    try {
                        // The AOSP package at index 0 takes precedence and is also given the
                        // hardware-config path. The hardware-config-only task runs only when the
                        // AOSP file is absent.
                        String aospFilePath = info.getUpdateFilePath(0);
                        String hwConfigFilePath = info.getUpdateFilePath(-1);

                        if (FileUtils.isFileExist(aospFilePath)) {
                            AospUpdateTask updateTask = new AospUpdateTask(mContext, mModel, aospFilePath);
                            // Registers this installer so the task can call onAospUpdateVerified.
                            updateTask.setUpdateStatusCb(IQM995UpdateInstaller.this);
                            updateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());
                            updateTask.setHwConfigFilePath(hwConfigFilePath);
                            err = updateTask.execute();

                        } else if (FileUtils.isFileExist(hwConfigFilePath)) {
                            HwConfigUpdateTask updateTask = new HwConfigUpdateTask(mContext, new File(hwConfigFilePath));
                            err = updateTask.execute();
                        }

                    } finally {
                        // Only 0 counts as success. Any other code is passed on as the failure
                        // reason.
                        if (err == 0) {
                            onUpdateSucceed(info);
                        } else {
                            onUpdateFailed(info, err);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void handleIntent(@NonNull Intent intent) {
        String action = intent.getAction();
        // The status extra defaults to false, so an intent without it is handled as a rejection.
        if ("com.android.server.smartfirmwareupdater.UPDATE_PROCEED".equals(action)) {
            boolean status = intent.getBooleanExtra("status", false);
            Log.d(TAG, "firmware update proceed: " + status);
            handleFwUpdateProceed(status);

        } else if ("com.android.server.smartfirmwareupdater.UPDATE_COMPLETED".equals(action)) {
            Log.d(TAG, "firmware update complete");

        } else if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(action)
                || "com.norletor.intent.HW_CONFIG_COMPLETED".equals(action)) {
            // Both completion intents report success for the info that onUpdateStart stored in
            // mInstallModel.
            onUpdateSucceed(mInstallModel.getUpdateInfo());

        } else if ("com.norletor.intent.INSTALL_UPDATE_FAILED".equals(action)) {
            // 18 is the failure reason for the install-failed broadcast.
            onUpdateFailed(mInstallModel.getUpdateInfo(), 18);
        }
    }

    @Override
    public boolean isRequireUpdateFirmware() {
        // The part-number check comes first and short-circuits, so the firmware task is asked only
        // when the part number is unchanged.
        return isInstalledFirmwarePartNumberChanged() || mFirmwareUpdateTask.isRequireFirmwareUpdate();
    }

    @Override
    public void onAction(@NonNull IUpdateInstaller.Action action, @Nullable Object data) {
        super.onAction(action, data);

        switch (action) {
            case INSTALL_BLOCKED:
                // This runs after the base class has handled the action. A blocked install sends
                // the completed message without waiting.
                mUpdateMessageSender.sendUpdateCompletedNoWait(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateStart(@NonNull UpdateInfo updateInfo, int requestSource) {
        mUpdateCancelTask.stop();
        mUpdateTimeoutFlow.stop();
        // The proceed is acknowledged to the firmware side, and the info is saved so later
        // completion intents in handleIntent can report against it.
        mUpdateMessageSender.sendUpdateProceed(true);
        mInstallModel.setUpdateInfo(updateInfo);
        super.onUpdateStart(updateInfo, requestSource);
    }

    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        Log.d(TAG, "onUpdateFailed " + reason);
        mUpdateCancelTask.stop();
        mUpdateTimeoutFlow.stop();
        // 17 is the code handleFwUpdateProceed uses when a proceed request is rejected and retry
        // fails. In that case the pending recovery install is cancelled.
        if (reason == 17) {
            mRecoverySystemHelper.cancelInstall();
        }

        // A rejected proceed request sends the completed notification only when booted in update power state
        if (reason != 17 || mBootedUpdatePowerState) {
            mUpdateMessageSender.sendUpdateCompleted(true);
        }

        // The cache partition is cleaned after success as well as after failure.
        cleanupCachePartition(mContext);
        super.onUpdateFailed(updateInfo, reason);
    }

    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        Log.d(TAG, "onUpdateSucceed");
        mUpdateCancelTask.stop();
        mUpdateTimeoutFlow.stop();
        mUpdateMessageSender.sendUpdateCompleted(true);
        cleanupCachePartition(mContext);
        super.onUpdateSucceed(updateInfo);
    }

    @Override
    public int onAospUpdateVerified(AospUpdateTask task) {
        // Suppresses initial update when regular new firmware update is to be applied
        mModel.setInitialUpdateApplied(false);
        // Returns 0 in every case.
        return 0;
    }

    private void handleFwUpdateProceed(boolean status) {
        // PROCEED intents that arrive while no proceed request is running are ignored.
        if (!mUpdateProceedTask.isRunning()) {
            return;
        }

        UpdateInfo info = mUpdateProceedTask.getUpdateInfo();

        // Proceed request is rejected
        if (!status) {
            // First try to repeat requesting proceed
            if (!mUpdateProceedTask.retry()) {
                // Failure with reason 17 is reported only when retry returns false.
                onUpdateFailed(info, 17);
            }
            return;
        }

        // The task stops before the update starts, so further PROCEED intents fail the isRunning
        // check.
        mUpdateProceedTask.stop();

        if (info != null) {
            onUpdateStart(info, 1);

        } else {
            // Without update info nothing can start, so the timers are stopped and the exchange is
            // closed out with a completed message.
            mUpdateCancelTask.stop();
            mUpdateTimeoutFlow.stop();
            mUpdateMessageSender.sendUpdateCompleted(true);
        }
    }

    private void installInitialFirmwareUpdate(@NonNull final UpdateInfo info) {
        Log.i(TAG, "Check and install initial firmware update");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int err = -1;
                try {
                    // Downgrades are allowed only when the part-number family differs from the one
                    // recorded in the property.
                    mFirmwareUpdateTask.setAllowDowngrade(isInstalledFirmwarePartNumberChanged());
                    err = mFirmwareUpdateTask.execute();

                    // Store current fw update part number to install proper new firmware on the following boots
                    SystemProperties.set(
                            "persist.fw.update.part",
                            String.valueOf(mModel.getPartNumberHwRevision()));

                    // The property and this flag are set whatever err is. On a later INSTALLING
                    // boot the flag lets init report an INITIAL update as a success.
                    mModel.setInitialUpdateApplied(true);

                    // A successful reboot ends the process, so the finally block may never report
                    // the result.
                    if (mFirmwareUpdateTask.isAnyFirmwareUpdated()) {
                        // Reboot to apply the updated firmware
                        mPowerManager.reboot("Firmware Update apply");
                    }

                } finally {
                    if (err == 0) {
                        onUpdateSucceed(info);

                    } else {
                        Log.e(TAG, "Initial update firmware failed: " + err);
                        onUpdateFailed(info, err);
                    }
                }
            }
        });
    }

    private boolean isInstalledFirmwarePartNumberChanged() {
        int partNumberHwRev = mModel.getPartNumberHwRevision();
        int installedFwPartNumberHwRev =
                SystemProperties.getInt("persist.fw.update.part", 0);

        // Zero on either side returns false, and so does family 1035382. Dividing by 100 drops the
        // last two digits: 1035400 against a recorded 1035305 gives 10354 versus 10353 and returns
        // true, while 1035401 against 1035400 returns false.
        if (partNumberHwRev != 0 && partNumberHwRev / 100 != 1035382
                && installedFwPartNumberHwRev != 0
                && installedFwPartNumberHwRev / 100 != partNumberHwRev / 100) {
            Log.w(TAG, "Installed firmware part number changed: " +
                    installedFwPartNumberHwRev + " -> " + partNumberHwRev);
            return true;
        }
        return false;
    }

    /**
     * Delegates to the static helper on AospUpdateTask, which init and both result callbacks
     * share.
     */
    private static void cleanupCachePartition(@NonNull Context ctx) {
        AospUpdateTask.cleanupCachePartition(ctx);
    }

}
