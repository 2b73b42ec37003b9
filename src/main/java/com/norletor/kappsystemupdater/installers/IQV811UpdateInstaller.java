/*
 * Installs updates on one device family by running update tasks on the base class executor and
 * reporting each outcome through the success and failure callbacks, which also send completion
 * messages through SpmUpdateMessageSender. installUpdate picks a path: an INITIAL request runs a
 * firmware-only pass, otherwise an AOSP image task runs, calling back into onAospUpdateVerified to
 * upgrade firmware, or a hardware configuration task runs when only that file exists. A timeout
 * flow armed by init is stopped by requestUpdate, installUpdate and both result callbacks. The
 * install model keeps the last requested UpdateInfo so completion intents can be reported against
 * it.
 */
package com.norletor.kappsystemupdater.installers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SysProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.installers.task.AospUpdateTask;
import com.norletor.kappsystemupdater.installers.task.FirmwareUpdateTask;
import com.norletor.kappsystemupdater.installers.task.HwConfigUpdateTask;
import com.norletor.kappsystemupdater.installers.utils.SpmUpdateMessageSender;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.models.InstallUpdaterModel;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.UpdateState;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class IQV811UpdateInstaller extends BaseUpdateInstaller implements AospUpdateTask.IUpdateStatus {
    private static final String TAG = "IQV811UpdateInstaller";
    /**
     * One minute, that is 60000 ms, given to the timeout flow when init finds an install already
     * in progress.
     */
    private static final long INSTALLING_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    @NonNull
    private final Context mContext;
    @NonNull
    private final IUpdaterModel mModel;
    @NonNull
    private final SpmUpdateMessageSender mUpdateMessageSender;
    @NonNull
    private final InstallUpdaterModel mInstallModel;
    @NonNull
    private final UpdateTimeoutFlow mUpdateTimeoutFlow;

    public IQV811UpdateInstaller(@NonNull Context context, @NonNull IReportSender reportSender,
                                 @NonNull IUpdaterModel model,
                                 @NonNull Handler mainHandler) {
        super(reportSender);
        mContext = context;
        mModel = model;
        mUpdateMessageSender = new SpmUpdateMessageSender(context);
        mInstallModel = new InstallUpdaterModel(context);
        // The flow gets this installer, the update info held by the install model at construction
        // time and the main handler to post its timeout on.
        mUpdateTimeoutFlow = new UpdateTimeoutFlow(this, mInstallModel.getUpdateInfo(), mainHandler);
    }

    @Override
    public void init(@NonNull UpdateState updateState) {
        // Only an INSTALLING state reopens the update screen with an AUTO request and arms the
        // timeout; the cache partition is cleaned up in every state.
        if (updateState == UpdateState.INSTALLING) {
            UpdateInfo updateInfo = new UpdateInfo(UpdateRequester.AUTO, null);
            UpdateInterfaceManager.startUpdateActivity(mContext, updateInfo);
            mUpdateTimeoutFlow.start(INSTALLING_TIMEOUT);
        }
        cleanupCachePartition(mContext);
    }

    @Override
    public void requestUpdate(@NonNull UpdateInfo updateInfo) {
        // Stopped first so a timeout armed by init cannot fire while a new request is being handed
        // over.
        mUpdateTimeoutFlow.stop();
        // Stored so that a later completion intent in handleIntent reports success against this
        // request.
        mInstallModel.setUpdateInfo(updateInfo);
        if (updateInfo.getUpdateRequester() == UpdateRequester.AUTO) {
            mUpdateMessageSender.sendPendingUpdate();
        } else {
            mUpdateMessageSender.sendUserPendingUpdate();
        }
        super.requestUpdate(updateInfo);
    }

    @Override
    public void installUpdate(@NonNull UpdateInfo updateInfo) {
        mUpdateTimeoutFlow.stop();
        // An INITIAL request skips the file checks below and runs only the firmware pass on its
        // own executor task.
        if (updateInfo.getUpdateRequester() == UpdateRequester.INITIAL) {
            installInitialFirmwareUpdate(updateInfo);
            return;
        }
        Log.d(TAG, "installUpdate: " + updateInfo);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts at -1 so that when neither file exists, or a task throws, the finally
                // block reports failure with -1; only a result of 0 counts as success, and a
                // thrown exception still propagates after onUpdateFailed.
                int result = -1;
                try {
                    // index 0 is the AOSP image, -1 the hardware configuration
                    String updateFile = updateInfo.getUpdateFilePath(0);
                    String hwConfigFile = updateInfo.getUpdateFilePath(-1);
                    if (FileUtils.isFileExist(updateFile)) {
                        AospUpdateTask task = new AospUpdateTask(mContext, mModel, updateFile);
                        task.setUpdateStatusCb(IQV811UpdateInstaller.this);
                        task.setUsbUpdateDrive(updateInfo.getUsbUpdateDrive());
                        // The hardware configuration path goes to the AOSP task as well, so both
                        // are handled in one run when the image exists.
                        task.setHwConfigFilePath(hwConfigFile);
                        result = task.execute();
                    } else if (FileUtils.isFileExist(hwConfigFile)) {
                        HwConfigUpdateTask task = new HwConfigUpdateTask(mContext, new File(hwConfigFile));
                        result = task.execute();
                    }
                } finally {
                    if (result == 0) {
                        onUpdateSucceed(updateInfo);
                    } else {
                        onUpdateFailed(updateInfo, result);
                    }
                }
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Either completion action is treated as success; any other action is ignored.
        if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(action)
                || "com.norletor.intent.HW_CONFIG_COMPLETED".equals(action)
                ) {
            onUpdateSucceed(mInstallModel.getUpdateInfo());
        }
    }

    @Override
    public boolean isRequireUpdateFirmware() {
        // Built without an update file, as in the initial firmware pass, only to ask whether an
        // update is needed.
        FirmwareUpdateTask task = new FirmwareUpdateTask(mContext, null);
        return task.isRequireFirmwareUpdate();
    }

    @Override
    public void onAction(@NonNull Action action, @Nullable Object attachment) {
        super.onAction(action, attachment);
        switch (action) {
            case INSTALL_BLOCKED:
                // Runs after the base class has handled the action; every other action gets no
                // extra handling here.
                mUpdateMessageSender.sendUpdateCompletedNoWait(true);
                break;
        }
    }

    @Override
    public void onUpdateStart(@NonNull UpdateInfo updateInfo, int requestSource) {
        mUpdateMessageSender.sendUpdateProceed(true);
        super.onUpdateStart(updateInfo, requestSource);
    }

    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        Log.d(TAG, "onUpdateFailed " + reason);
        mUpdateTimeoutFlow.stop();
        mUpdateMessageSender.sendUpdateCompleted(true);
        cleanupCachePartition(mContext);

        // A failure reason of 7 marks the model as needing a reboot before the base class reports
        // the failure.
        if (reason == 7) {
            mModel.setRebootRequired(true);
        }
        super.onUpdateFailed(updateInfo, reason);
    }

    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        Log.d(TAG, "onUpdateSucceed");
        mUpdateTimeoutFlow.stop();
        mUpdateMessageSender.sendUpdateCompleted(true);
        super.onUpdateSucceed(updateInfo);
    }

    @Override
    public int onAospUpdateVerified(AospUpdateTask task) {
        // The persisted property, false when unset, decides whether firmware may be downgraded;
        // the firmware task result is returned to the AOSP task as the verification callback's
        // result.
        boolean forceDowngrade = SysProperties.getBoolean("persist.fw.update.force", false);
        return upgradeFirmware(task.getUpdateFilePath(), forceDowngrade);
    }

    private int upgradeFirmware(@Nullable String updateFile, boolean allowDowngrade) {
        FirmwareUpdateTask task = new FirmwareUpdateTask(mContext, updateFile);
        task.setAllowDowngrade(allowDowngrade);
        return task.execute();
    }

    private void installInitialFirmwareUpdate(@NonNull UpdateInfo updateInfo) {
        Log.i(TAG, "Check and install initial firmware update");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = -1;
                try {
                    FirmwareUpdateTask task = new FirmwareUpdateTask(mContext, null);
                    task.setAllowDowngrade(false);
                    result = task.execute();
                    // The reboot flag is set only when some firmware was actually written, while
                    // the initial update is marked applied whenever execute returns, even with a
                    // nonzero result.
                    if (task.isAnyFirmwareUpdated()) {
                        mModel.setRebootRequired(true);
                    }
                    mModel.setInitialUpdateApplied(true);
                } finally {
                    if (result == 0) {
                        onUpdateSucceed(updateInfo);
                    } else {
                        Log.e(TAG, "Initial update firmware failed: " + result);
                        onUpdateFailed(updateInfo, result);
                    }
                }
            }
        });
    }

    /**
     * Static so init and onUpdateFailed share the same cleanup that AospUpdateTask provides.
     */
    private static void cleanupCachePartition(@NonNull Context context){
        AospUpdateTask.cleanupCachePartition(context);
    }
}
