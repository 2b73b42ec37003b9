/*
 * Installs an update by running an AOSP image task and an AM50 EC slot firmware task on the base
 * class's single install thread, then reports the outcome through the base class callbacks.
 * installUpdate saves the UpdateInfo in InstallUpdaterModel. It then runs the AOSP task, chaining
 * the EC slot update into that task's verified hook, or runs the EC slot task alone when there is
 * no AOSP file. init reopens the update screen and arms a timeout when an install was in progress.
 * installUpdate, success and failure all disarm that timeout.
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
import com.norletor.kappsystemupdater.installers.task.AospUpdateTask;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.models.InstallUpdaterModel;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.UpdateState;

import java.util.concurrent.TimeUnit;

public class AMX0UpdateInstaller extends BaseUpdateInstaller {

    /**
     * Default wait when init finds an install in progress; UpdateTimeoutFlow.start may replace it
     * with a shorter one.
     */
    private static final long INSTALLING_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private final Context mContext;
    private final ISMARTSettings mSettings;
    private final IUpdaterModel mModel;

    private final @NonNull InstallUpdaterModel mInstallModel;
    private final @NonNull UpdateTimeoutFlow mUpdateTimeoutFlow;

    public AMX0UpdateInstaller(Context ctx, ISMARTSettings settings, IReportSender reportSender, IUpdaterModel model,
            Handler updaterHandler) {
        super(reportSender);
        mContext = ctx;
        mSettings = settings;
        mModel = model;
        mInstallModel = new InstallUpdaterModel(ctx);
        // The timeout flow gets the UpdateInfo saved by a previous run, read once here, so its
        // USB-specific timeouts apply to the install being resumed.
        mUpdateTimeoutFlow = new UpdateTimeoutFlow(this, mInstallModel.getUpdateInfo(), updaterHandler);
    }

    @Override
    public void init(@NonNull UpdateState updateState) {
        // An INSTALLING state means an install was underway, so the update screen is reopened and
        // the install fails once the timeout passes, unless installUpdate or a result arrives
        // first.
        if (updateState == UpdateState.INSTALLING) {
            UpdateInfo ui = new UpdateInfo(UpdateRequester.AUTO, null);
            UpdateInterfaceManager.startUpdateActivity(mContext, ui);
            mUpdateTimeoutFlow.start(INSTALLING_TIMEOUT);
        }

        // Runs for every state, so leftover cache files of both task types are removed at each
        // init.
        cleanupCachePartition(mContext);
    }

    @Override
    public void installUpdate(@NonNull final UpdateInfo info) {

        Log.d("AMX0UpdateInstaller", "installUpdate: " + info);

        // A new install cancels any pending timeout so that the timeout cannot fail this install.
        mUpdateTimeoutFlow.stop();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Stays -1 if neither file exists or a task throws, so the finally block then
                // reports failure with -1.
                int result = -1;

                try {

                    // Saved before any task runs so that, after a restart, the timeout flow built
                    // in the constructor sees what was being installed.
                    mInstallModel.setUpdateInfo(info);

                    // Component 0 is the AOSP image, component 4 the AM50 EC slot firmware
                    String aospFilePath = info.getUpdateFilePath(0);
                    final String am50ECSlotFilePath = info.getUpdateFilePath(4);

                    if (FileUtils.isFileExist(aospFilePath)) {

                         AospUpdateTask aospUpdateTask = new AospUpdateTask(mContext, mModel, aospFilePath);

                         aospUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());

                         aospUpdateTask.setUpdateStatusCb(
                                 new AospUpdateTask.IUpdateStatus() {
                            @Override
                            public int onAospUpdateVerified(AospUpdateTask task) {
                                return AMX0UpdateInstaller.this.onAospUpdateVerified(task,
                                        am50ECSlotFilePath);
                            }
                        });

                        // Only 0 counts as success; when the EC slot firmware is present, the
                        // callback above installs it without affecting this result.
                        result = aospUpdateTask.execute();

                    } else if (FileUtils.isFileExist(am50ECSlotFilePath)) {

                        AM50ECSlotUpdateTask fwUpdateTask =
                                new AM50ECSlotUpdateTask(mContext, mSettings, am50ECSlotFilePath);

                        fwUpdateTask.setUsbUpdateDrive(info.getUsbUpdateDrive());

                        result = fwUpdateTask.execute();
                        if (result == 0)
                            mModel.setRebootRequired(true);
                    }

                } finally {
                    if (result == 0)
                        onUpdateSucceed(info);
                    else
                        onUpdateFailed(info, result);
                }
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        // The completion broadcast reports success without an UpdateInfo, which still clears the
        // saved info and stops the timeout.
        if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(intent.getAction())) {
            onUpdateSucceed(null);
        }
    }

    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        Log.d("AMX0UpdateInstaller", "onUpdateFailed " + reason);

        mUpdateTimeoutFlow.stop();
        mInstallModel.clearUpdateInfo();
        // Only failure cleans the cache here; after success the cleanup happens at the next init.
        cleanupCachePartition(mContext);
        super.onUpdateFailed(updateInfo, reason);
    }

    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        Log.d("AMX0UpdateInstaller", "onUpdateSucceed");

        mUpdateTimeoutFlow.stop();
        mInstallModel.clearUpdateInfo();
        super.onUpdateSucceed(updateInfo);
    }

    /**
     * Installs the EC slot firmware from within the AOSP task's verified hook, reusing that task's
     * USB drive. Success sets the reboot flag and cleans up the firmware task. The method returns
     * 0 in every case, so a missing or failed firmware never fails the AOSP update.
     */
    private int onAospUpdateVerified(AospUpdateTask task, String am50ECSlotFilePath){

        AM50ECSlotUpdateTask am50ECSlotUpdateTask =
                new AM50ECSlotUpdateTask(mContext, mSettings,am50ECSlotFilePath);

        am50ECSlotUpdateTask.setUsbUpdateDrive(task.getUsbUpdateDrive());

        if (FileUtils.isFileExist(am50ECSlotFilePath)) {
            if (am50ECSlotUpdateTask.execute() == 0) {
                mModel.setRebootRequired(true);
                am50ECSlotUpdateTask.cleanup();
            }
        }

        // Ignore result of AM50ECSlot update
        return 0;
    }

    private static void cleanupCachePartition(Context ctx){
        AospUpdateTask.cleanupCachePartition(ctx);
        AM50ECSlotUpdateTask.cleanupCachePartition(ctx);
    }
}
