/*
 * Starts over-the-air update checks, records their results in the model, and schedules
 * beta-feature lookups. The public check methods first read the model's update state to reject or
 * redirect a request. queueCheckForUpdate then marks the model as checking, stores the request
 * info, builds a downloader for the selected channel, and hands an auto or interactive check
 * runnable to this class's own executor. Results go through the result handler and the callback
 * given to the constructor. Beta-feature checks are posted on the check handler and re-posted
 * every 15 seconds while there is no network connection.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.concurrent.SMARTExecutors;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.UpdateDownloadManager;
import com.norletor.kappsystemupdater.downloaders.task.DownloadBetaFeatureTask;
import com.norletor.kappsystemupdater.downloaders.task.DownloadFileInfo;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.factories.DownloadUpdateInfoTaskFactory;
import com.norletor.kappsystemupdater.factories.UpdateDownloaderFactory;
import com.norletor.kappsystemupdater.factories.UpdateUrlFactory;
import com.norletor.kappsystemupdater.interfaces.IDownloadUpdateInfoTaskFactory;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateDownloaderFactory;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.manager.NetworkManager;
import com.norletor.kappsystemupdater.managers.task.AutoCheckForUpdateRunnable;
import com.norletor.kappsystemupdater.managers.task.CheckForUpdateRunnable;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

public class OTAUpdateManager {
    private static final String TAG = "OTAUpdateManager";

    /**
     * Every check runnable and beta-feature request in this class is submitted to this one
     * executor rather than run on the calling or handler thread.
     */
    private final Executor mExecutor = SMARTExecutors.newSingleThreadExecutor("ota", 60000L);

    private final Context mContext;
    private final IUpdaterModel mModel;
    private final UpdateDownloadManager mDownloadManager;

    private final IUpdateDownloaderFactory mUpdateDownloaderFactory;
    private final IUpdateUrlFactory mUpdateUrlFactory;
    private final IDownloadUpdateInfoTaskFactory mDownloadInfoFactory;

    private final INetworkManager mNetworkManager;

    /**
     * mCheckUpdateHandler carries the delayed beta-feature polls and is also given to the
     * downloader factory and the beta-feature task; mResultHandler is passed to every check
     * runnable together with a callback.
     */
    private final Handler mCheckUpdateHandler;
    private final Handler mResultHandler;

    private final CheckForUpdateRunnable.Callback mCheckForUpdateCallback;

    /**
     * Runs on the executor and holds an update-service wake lock for one beta-feature request on
     * the system channel, not the user-selected one; the finally block releases the lock even when
     * the request throws.
     */
    private class CheckForBetaFeaturesRunnable implements Runnable {
        @Override
        public void run() {
            final SMARTUpdateService service = SMARTUpdateService.create(mContext);
            final SMARTUpdateService.WakeLock wakeLock = service.newWakeLock(1, TAG);
            wakeLock.acquire();
            try {
                final Channel channel = UpdateSettings.getSystemChannel(mContext);
                new DownloadBetaFeatureTask(mNetworkManager, channel, mUpdateUrlFactory, mCheckUpdateHandler)
                        .requestForUpdateInfo();
            } finally {
                wakeLock.release();
            }
        }
    }

    /**
     * Posted on the check handler. When the network is up it moves the real request to the
     * executor; otherwise it calls checkForBetaFeatures, which posts a new instance, so polling
     * repeats every 15 seconds until a connection appears.
     */
    private class CheckForBetaFeatures implements Runnable {
        @Override
        public void run() {
            if (mNetworkManager.hasNetworkConnection()) {
                mExecutor.execute(new CheckForBetaFeaturesRunnable());
            } else {
                checkForBetaFeatures();
            }
        }
    }

    public OTAUpdateManager(Context context, UpdateDownloadManager updateDownloadManager,
                            ISMARTSettings settings,
                            IUpdaterModel model,
                            Handler checkUpdateHandler,
                            Handler resultHandler,
                            CheckForUpdateRunnable.Callback callback) {
        mContext = context;
        mDownloadManager = updateDownloadManager;
        mModel = model;
        mNetworkManager = new NetworkManager(context);
        mUpdateDownloaderFactory = new UpdateDownloaderFactory(context, mNetworkManager, model, settings, checkUpdateHandler);
        mUpdateUrlFactory = new UpdateUrlFactory(model, settings);
        mDownloadInfoFactory = new DownloadUpdateInfoTaskFactory(mNetworkManager, mUpdateUrlFactory);
        mCheckUpdateHandler = checkUpdateHandler;
        mResultHandler = resultHandler;
        mCheckForUpdateCallback = callback;
        // If the model is still in CHECK_FOR_UPDATE when this manager is created, checkForUpdate
        // would reject every request, so the state and check status are reset to IDLE here.
        if (mModel.getUpdateState() == UpdateState.CHECK_FOR_UPDATE) {
            //allow to check at least once
            final UpdateStatus.Builder builder = new UpdateStatus.Builder(UpdateState.IDLE);
            builder.setCheckUpdateStatus(CheckUpdateStatus.IDLE);
            mModel.setUpdateStatus(builder.buildNoDefaults());
        }
    }

    /**
     * Same as the three-argument form, with beta-feature upgrade turned on.
     */
    public boolean checkForUpdate(UpdateRequester updateRequester, boolean acceptDowngrade) {
        return checkForUpdate(updateRequester, acceptDowngrade, true);
    }

    /**
     * This method initiates querying of update service.
     * If last request to query was done by user, UI may be displayed listening for this request.
     *
     * @param requester       Who requested update check
     * @param acceptDowngrade allow to update even if update version is less the one installed
     * @return true if process started, false if not possible
     */
    public boolean checkForUpdate(UpdateRequester requester, boolean acceptDowngrade, boolean upgradeBetaFeatures) {
        Log.d(TAG, "checkForUpdate from " + requester + " , forceDowngrade: " + acceptDowngrade);
        UpdateState updateState = mModel.getUpdateState();
        // A check, download or install already in progress takes priority: the request is dropped,
        // and false tells the caller that nothing was started.
        if (updateState == UpdateState.CHECK_FOR_UPDATE
                || updateState == UpdateState.DOWNLOADING
                || updateState == UpdateState.INSTALLING) {
            Log.w(TAG, "checkForUpdate: ignored in state: " + updateState);
            return false;
        }
        // In READY_TO_INSTALL only the INACTIVITY requester is turned away; any other requester
        // still queues a new check from that state.
        if (updateState == UpdateState.READY_TO_INSTALL
                && requester == UpdateRequester.INACTIVITY) {
            Log.w(TAG, "checkForUpdate: ignored in state: " + updateState + " when lunch by inactivity");
            return false;
        }

        // updateState is captured before queueCheckForUpdate overwrites the model, so the runnable
        // receives the state the model was in before this check.
        UpdateInfo updateInfo = new UpdateInfo(DialogType.COUNTDOWN, requester, null);
        queueCheckForUpdate(updateInfo, updateState, acceptDowngrade, upgradeBetaFeatures);
        return true;
    }

    /**
     * if update is running - no requester update is provided and no actions from request either
     * Otherwise update is execute with supplied parameters
     *
     * @param requester       - who requested update
     * @param acceptDowngrade is downgrade to previous version allowed
     */
    public void checkForUpdateAndOverrideRequester(UpdateRequester requester, boolean acceptDowngrade) {
        // Unlike checkForUpdate, a check or download in progress is not refused here. The stored
        // request info is replaced with this requester's info, but no second check starts.
        UpdateState updateState = mModel.getUpdateState();
        if (updateState == UpdateState.INSTALLING) {
            Log.w(TAG, "check for " + requester + " update, installation already running");
            return;
        }
        UpdateInfo updateInfo = new UpdateInfo(DialogType.COUNTDOWN, requester, null);
        if (updateState == UpdateState.CHECK_FOR_UPDATE ||
                updateState == UpdateState.DOWNLOADING) {
            mModel.setDownloadReqInfo(updateInfo);
            Log.w(TAG, "check for " + requester + " update, download already running");
            return;
        }
        // READY_TO_INSTALL is not filtered here, so any requester, including INACTIVITY, starts a
        // fresh check with beta-feature upgrade turned on.
        queueCheckForUpdate(updateInfo, updateState, acceptDowngrade, true);
    }

    /**
     * Each call posts a separate delayed poll, so repeated calls put several independent polls on
     * the check handler.
     */
    public void checkForBetaFeatures() {
        //wait for 15s before checking
        mCheckUpdateHandler.postDelayed(new CheckForBetaFeatures(), 15 * 1000);
    }

    /**
     * Copies a finished download into info. For each downloaded file, the absolute path under the
     * download directory and the file's version are set for that file's component; then the
     * download manager's versions are written to the model as a new status. Returns false and
     * changes nothing when info is null or the download is not complete.
     */
    public boolean buildUpdateInfo(final UpdateInfo info) {
        if (info == null || !mDownloadManager.isDownloadCompleted()) return false;
        final File directory = mDownloadManager.getDownloadDirectory();
        final DownloadFileInfo[] files = mDownloadManager.getDownloadFiles();
        for (DownloadFileInfo fi : files) {
            info.setUpdateFilePath(fi.component, new File(directory, fi.filename).getAbsolutePath());
            info.setComponentVersion(fi.component, fi.version);
        }
        final UpdateStatus.Builder builder = new UpdateStatus.Builder();
        mDownloadManager.buildUpdateStatusVersions(builder);
        mModel.setUpdateStatus(builder.buildNoDefaults());
        return true;
    }

    /**
     * Check if there is new update
     */
    public void checkUpdateAvailable(@NonNull UpdateInfo updateInfo, @NonNull CheckForUpdateRunnable.Callback listener) {
        // Uses the full download task, not the incremental one used by queueCheckForUpdate, for
        // the selected channel. Downgrade and beta-feature upgrade are always allowed, whatever
        // the caller wants.
        final IUpdateDownloader downloader = mUpdateDownloaderFactory.getDownloader(
                mDownloadInfoFactory.getDownloadTaskFull(mModel.getSelectedChannel()));
        downloader.setAcceptDowngrade(true);
        downloader.setUpdateBetaFeatures(true);
        // Each component version in updateInfo is requested on the downloader; for example, an
        // entry 3 → 1.2 asks for version 1.2 of component 3.
        for (final Map.Entry<Integer, Version> e : updateInfo.getComponentVersions().entrySet()) {
            downloader.setReqComponentVersion(e.getKey(), e.getValue());
        }
        // The model state is left untouched and IDLE is passed as the prior state. The result goes
        // to the listener supplied by the caller, not to the constructor's callback.
        final Runnable runnable = new AutoCheckForUpdateRunnable(mContext, downloader, updateInfo,
                UpdateState.IDLE, mResultHandler, listener);
        mExecutor.execute(runnable);
    }


    /**
     * Order matters here. The model is switched to CHECK_FOR_UPDATE, with a running status and
     * timestamp, before anything is queued, so a request that arrives in the meantime is rejected
     * or redirected by the state checks in the public methods.
     */
    private void queueCheckForUpdate(UpdateInfo updateInfo, UpdateState updateState,
                                     boolean acceptDowngrade, boolean upgradeBetaFeatures) {
        final UpdateStatus.Builder builder = new UpdateStatus.Builder(UpdateState.CHECK_FOR_UPDATE);
        builder.setCheckUpdateStatus(CheckUpdateStatus.RUNNING);
        builder.setCheckUpdateTime(System.currentTimeMillis());
        mModel.setUpdateStatus(builder.buildNoDefaults());
        // The request info is stored before the runnable exists, so
        // checkForUpdateAndOverrideRequester can replace it while the check runs.
        mModel.setDownloadReqInfo(updateInfo);

        final Channel ch = mModel.getSelectedChannel();

        // Uses the incremental download task for the selected channel.
        final IUpdateDownloader downloader = mUpdateDownloaderFactory.getDownloader(
                mDownloadInfoFactory.getDownloadTaskInc(ch));
        //downgrade is also allowed when the selected channel differs from the system channel
        downloader.setAcceptDowngrade(acceptDowngrade || (ch != mModel.getSystemChannel()));
        downloader.setUpdateBetaFeatures(upgradeBetaFeatures);
        final Runnable runnable;

        // AUTO and INACTIVITY requests get AutoCheckForUpdateRunnable; every other requester, such
        // as USER, gets CheckForUpdateRunnable. Both receive the state from before this check, not
        // CHECK_FOR_UPDATE.
        if (updateInfo.getUpdateRequester() == UpdateRequester.AUTO ||
                updateInfo.getUpdateRequester() == UpdateRequester.INACTIVITY) {
            runnable = new AutoCheckForUpdateRunnable(mContext, downloader, updateInfo, updateState, mResultHandler, mCheckForUpdateCallback);
        } else {
            runnable = new CheckForUpdateRunnable(mContext, downloader, updateInfo, updateState, mResultHandler, mCheckForUpdateCallback);
        }
        mExecutor.execute(runnable);
    }
}
