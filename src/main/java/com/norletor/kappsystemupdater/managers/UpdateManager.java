/*
 * Runs the system-update state machine on one background HandlerThread: every public request
 * method only posts a message, and handleIncomingMessage dispatches it to a matching handle*
 * method, so all checks, downloads, installs and reboots happen one at a time on that thread. The
 * update state kept in IUpdaterModel drives each decision, moving through IDLE, CHECK_FOR_UPDATE,
 * DOWNLOADING, READY_TO_INSTALL and INSTALLING. Results from the check callbacks, the download
 * manager and the installer feed back into it. start() must run before any request method, because
 * it creates the thread's Handler and the collaborators the handlers use. A wake lock is held from
 * install start until completeUpdates, and a single pending-update slot lets one request queued
 * during an install run after it ends.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappsystemupdater.PlatformConfig;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.UpdateDownloadManager;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.DownloadTimerLength;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.factories.VideoInputManagerFactory;
import com.norletor.kappsystemupdater.installers.IUpdateInstaller;
import com.norletor.kappsystemupdater.interfaces.IAutoUpdateManager;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;
import com.norletor.kappsystemupdater.managers.flow.LCUpdateFlow;
import com.norletor.kappsystemupdater.managers.task.CheckForUpdateRunnable;
import com.norletor.kappsystemupdater.managers.task.CheckUpdateHelper;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();
    /**
     * Tolerance used by isCheckForUpdateByInactivityAllowed: an inactivity check is allowed once
     * the next scheduled check time is no more than five minutes (300000 ms) in the future.
     */
    private static final long CHECK_FOR_UPDATE_THRESHOLD = TimeUnit.MINUTES.toMillis(5);
    private final Context mContext;
    private final SMARTUpdateService mUpdateService;
    /**
     * Held from installStarted (or from start() when the model already says INSTALLING) until
     * completeUpdates or stop() releases it; the helpers below log instead of acquiring or
     * releasing twice.
     */
    private final SMARTUpdateService.WakeLock mUpdateWakeLock;
    private final PowerManager mPowerManager;
    private final UpdateServiceManager mUpdateServiceManager;

    private final IReportSender mReportSender;
    /**
     * Given to AutoUpdateManager and the video input manager; bound to the thread that ran the
     * constructor, not to the updater thread.
     */
    private final Handler mInactivityHandler;
    /**
     * Given only to UpdateInterfaceManager; like mInactivityHandler it runs on the constructing
     * thread's looper.
     */
    private final Handler mDelayHandler;
    private final IUpdaterModel mModel;
    private final ISMARTSettings mSMARTSettings;
    private final CommonCommandBarManager mCommonCommandBarManager;
    private final DayOneUpdateManager mDayOneUpdateManager;

    /**
     * Null until start(); every public request method posts to it, so calling any of them before
     * start() throws a NullPointerException.
     */
    private Handler mHandler;
    /**
     * Named "updater"; its looper runs every handle* method and the download manager, so the
     * read-state-then-write-state steps in those methods never interleave with each other.
     */
    private final HandlerThread mHandlerThread;

    /**
     * This and the next five fields are assigned only in start(), which is why stop() null-checks
     * them.
     */
    private IUpdateInstaller mUpdateInstaller;
    private UpdateDownloadManager mDownloadManager;
    private AutoUpdateManager mAutoUpdateManager;
    private OTAUpdateManager mOTAUpdateManager;
    private IVideoInputManager mVideoInputManager;
    private UpdateInterfaceManager mInterfaceManager;
    private final LCUpdateFlow mLCUpdateFlow;
    /**
     * Holds at most one install request that arrived while INSTALLING; only LC_USB and INITIAL
     * requests that pass LC verification are kept, and a newer one replaces an older one.
     * installPendingUpdate consumes it after an install completes, fails or is blocked.
     */
    @Nullable
    private UpdateInfo mPendingUpdateInfo;

    /**
     * Reason of the most recent install failure; 0 means none. completeUpdates reads it to choose
     * between the failure dialog and the success path, then resets it.
     */
    private int mLastErrorCode;
    @Nullable private UpdateInfo mLastFailedUpdateInfo;

    /**
     * Callback for regular update checks. Each method acts only while the model is still in
     * CHECK_FOR_UPDATE, so a result that arrives after the state has moved on (for example to
     * INSTALLING or IDLE) cannot overwrite it.
     */
    private final CheckForUpdateRunnable.Callback mCheckForUpdateCallback = new CheckForUpdateRunnable.Callback() {
        @Override
        public void onCheckForUpdateStarted(@NonNull CheckForUpdateRunnable runnable) {
            // The installer hears about the start only during a real check, but the download timer
            // is reset in every case so the inactivity download timer restarts from this check.
            if (mModel.getUpdateState() == UpdateState.CHECK_FOR_UPDATE) {
                mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_STARTED,
                        runnable.getUpdateInfo());
            }
            mAutoUpdateManager.getInactivityManager().resetDownloadTimer();
        }

        @Override
        public void onCheckForUpdateCompleted(@NonNull CheckForUpdateRunnable runnable,
                                              @NonNull Channel channel, @NonNull IUpdateDownloader.Result result) {
            if (mModel.getUpdateState() == UpdateState.CHECK_FOR_UPDATE) {
                UpdateInfo updateInfo = runnable.getUpdateInfo();
                // Non-null components mean the server offered something to fetch; with null
                // components the state reverts to what it was before the check and result.status
                // carries the reason.
                if (result.components != null) {
                    // The download manager decides whether a download starts, extends one already
                    // running, finds the files already complete, or fails.
                    UpdateDownloadManager.DownloadResult downloadResult = mDownloadManager.downloadComponents(channel, result.components);
                    switch (downloadResult) {
                        case STARTED:
                        case EXTENDED:
                            // The state becomes DOWNLOADING first, then the installer hears
                            // DOWNLOAD_STARTED before CHECK_FOR_UPDATE_COMPLETED, in that order.
                            setDownloadRunningStatus(downloadResult);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.DOWNLOAD_STARTED,
                                    updateInfo);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_COMPLETED,
                                    updateInfo);
                            break;
                        case COMPLETED:
                            // Files are already complete. If the check began during a download,
                            // the state stays DOWNLOADING; otherwise it becomes READY_TO_INSTALL,
                            // and installReadyInstallUpdate acts only in that second case because
                            // it checks for READY_TO_INSTALL.
                            setCheckUpdateStatus(runnable.getPrevUpdateState() == UpdateState.DOWNLOADING ?
                                            UpdateState.DOWNLOADING : UpdateState.READY_TO_INSTALL,
                                    result.status);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_COMPLETED,
                                    updateInfo);
                            installReadyInstallUpdate();
                            break;
                        case NO_DOWNLOAD_FILES:
                            // The failure branches restore the pre-check state.
                            // cleanReadyInstallUpdate then reads the state just written, so it
                            // deletes downloaded files only when the check started from
                            // READY_TO_INSTALL; from IDLE it does nothing.
                            setCheckUpdateStatus(runnable.getPrevUpdateState(),
                                    CheckUpdateStatus.ALREADY_USING_LATEST_VERSION);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                                    updateInfo);
                            cleanReadyInstallUpdate();
                            break;
                        case CRASHED:
                            setCheckUpdateStatus(runnable.getPrevUpdateState(),
                                    CheckUpdateStatus.UNKNOWN_ERROR);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                                    updateInfo);
                            cleanReadyInstallUpdate();
                            break;
                        case INVALID_URL:
                            setCheckUpdateStatus(runnable.getPrevUpdateState(),
                                    CheckUpdateStatus.NO_ENTITY_ON_SERVER);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                                    updateInfo);
                            cleanReadyInstallUpdate();
                            break;
                        default:
                            Log.e(TAG, "Unhandled download result: " + downloadResult);
                            setCheckUpdateStatus(runnable.getPrevUpdateState(),
                                    CheckUpdateStatus.UNKNOWN_ERROR);
                            mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                                    updateInfo);
                            cleanReadyInstallUpdate();
                            break;
                    }
                } else {
                    // No components: the state goes back to its pre-check value with the server's
                    // status, and no downloaded files are touched.
                    setCheckUpdateStatus(runnable.getPrevUpdateState(), result.status);
                    mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                            updateInfo);
                }
            }
        }

        @Override
        public void onCheckForUpdateFailed(@NonNull CheckForUpdateRunnable runnable) {
            if (mModel.getUpdateState() == UpdateState.CHECK_FOR_UPDATE) {
                // A crashed or aborted check is reported as UNKNOWN_ERROR and leaves the pre-check
                // state in place.
                setCheckUpdateStatus(runnable.getPrevUpdateState(), CheckUpdateStatus.UNKNOWN_ERROR);
                mUpdateInstaller.onAction(IUpdateInstaller.Action.CHECK_FOR_UPDATE_FAILED,
                        runnable.getUpdateInfo());
            }
        }
    };

    /**
     * Receives download progress from the download manager; running false is shown as
     * WAIT_FOR_CONNECTION rather than RUNNING, and no UpdateState is set on the builder.
     */
    private final UpdateDownloadManager.IProgressCallback mDownloadProgressCallback
            = new UpdateDownloadManager.IProgressCallback() {
        @Override
        public void onDownloadProgress(float progress, boolean running) {
            UpdateStatus.Builder builder = new UpdateStatus.Builder();
            builder.setDownloadingStatus(running ? DownloadStatus.RUNNING : DownloadStatus.WAIT_FOR_CONNECTION);
            builder.setProgress(progress);
            mModel.setUpdateStatus(builder.buildNoDefaults());
        }
    };

    /**
     * Message codes for mHandler. Booleans travel in arg1 as 1 or 0, InstallDelay values as their
     * integer form, numeric reasons or request sources in arg1, and requesters, UpdateInfo or
     * reboot reasons in obj.
     */
    private final int MSG_CHECK_FOR_UPDATE = 0;
    private final int MSG_SHOW_INSTALL_CONFIRM = 1;
    private final int MSG_CHECK_AUTO_UPDATE = 2;
    private final int MSG_INSTALL_UPDATE = 3;
    private final int MSG_DOWNLOAD_CLEAN = 4;
    private final int MSG_CHECK_DAY_ONE_UPDATE = 5;
    private final int MSG_SCHEDULE_REMOTE_UPDATE = 6;
    private final int MSG_SETUP_COMPLETED = 7;
    private final int MSG_DOWNLOAD_COMPLETED = 8;
    private final int MSG_DOWNLOAD_FAILED = 9;
    private final int MSG_INSTALL_STARTED = 10;
    private final int MSG_INSTALL_COMPLETED = 11;
    private final int MSG_INSTALL_FAILED = 12;
    private final int MSG_SKIP_UPDATE = 13;
    private final int MSG_BOOT_COMPLETED = 14;
    private final int MSG_LAUNCH_REBOOT = 15;
    private final int MSG_CHECK_AUTO_DOWNLOAD = 16;

    /**
     * Builds only the parts that need no looper of their own; the HandlerThread is created here
     * but not started, and everything tied to its looper is built in start().
     */
    public UpdateManager(@NonNull Context context, @NonNull ISMARTSettings settings,
                         @NonNull IUpdaterModel model, @NonNull DayOneUpdateManager dayOneUpdateManager,
                         @NonNull UpdateServiceManager updateServiceManager,
                         @NonNull IReportSender reportSender) {
        mContext = context;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mUpdateService = SMARTUpdateService.create(context);
        mUpdateWakeLock = mUpdateService.newWakeLock(255,
                UpdateManager.class.getSimpleName());
        mUpdateServiceManager = updateServiceManager;
        mReportSender = reportSender;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, or Android throws.
        mInactivityHandler = new Handler();
        mDelayHandler = new Handler();
        mHandlerThread = new HandlerThread("updater");
        mModel = model;
        mSMARTSettings = settings;
        mDayOneUpdateManager = dayOneUpdateManager;
        mCommonCommandBarManager = new CommonCommandBarManager(mContext);
        // The LC flow shares the day-one manager with this class and is consulted before installs
        // and after install results.
        mLCUpdateFlow = new LCUpdateFlow(mDayOneUpdateManager);
    }

    /**
     * Start the updater
     */
    public void start(IUpdateInstaller updateInstaller, Handler checkUpdateHandler) {
        // The thread is started first because getLooper() is needed by the Handler and the
        // download manager created right after.
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any exception from a handler is logged and swallowed, so one failing message
                // does not end the updater looper and later messages are still processed.
                try {
                    handleIncomingMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "handle message failed: ", e);
                }
            }
        };
        mUpdateInstaller = updateInstaller;
        // The download manager runs its work on the same updater looper as the handle* methods.
        mDownloadManager = new UpdateDownloadManager(mContext, mUpdateService, mModel,
                mHandlerThread.getLooper());
        mOTAUpdateManager = new OTAUpdateManager(mContext, mDownloadManager, mSMARTSettings,
                mModel, checkUpdateHandler, mHandler, mCheckForUpdateCallback);
        // The last argument is true only on an AMx model whose panel type is "BSq".
        mAutoUpdateManager = new AutoUpdateManager(mContext, mModel, mUpdateService,
                mInactivityHandler, SMARTBuild.MODEL.isAMx() && "BSq".equals(mSMARTSettings.getPanelType()));
        // The factory picks a video input manager from the settings and wires it to the same
        // inactivity manager and handler the auto update manager uses.
        VideoInputManagerFactory videoInputManagerFactory = new VideoInputManagerFactory(mContext,
                mAutoUpdateManager.getInactivityManager(), mInactivityHandler);
        mVideoInputManager = videoInputManagerFactory.getManager(mSMARTSettings);
        mAutoUpdateManager.setVideoInputManager(mVideoInputManager);

        mInterfaceManager = new UpdateInterfaceManager(mContext, mModel, mVideoInputManager,
                mDayOneUpdateManager, mCommonCommandBarManager, mUpdateService, mDelayHandler);

        // The progress callback is set before init() so progress from a restored download is
        // delivered to the model.
        mDownloadManager.setProgressCallback(mDownloadProgressCallback);
        mDownloadManager.init();

        // Restores work recorded in the model before this start: a download that cannot be resumed
        // drops the state to IDLE, and a recorded install takes the wake lock that completeUpdates
        // will later release.
        UpdateState updateState = mModel.getUpdateState();
        switch (updateState) {
            case DOWNLOADING:
                if (!mDownloadManager.restoreDownload()) {
                    UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
                    mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
                }
                break;
            case INSTALLING:
                acquireUpdateWakeLock();
                break;
        }
        // The installer is initialized only after the download restore above has run.
        mUpdateInstaller.init(updateState);
        mVideoInputManager.registerListener();
        // Beta features are checked here only when the setup wizard is disabled; otherwise
        // handleSetupComplete checks them once setup ends.
        if (mDayOneUpdateManager.isSetupWizardDisabled()) {
            mOTAUpdateManager.checkForBetaFeatures();
        }
    }

    /**
     * Stop the updater
     */
    public void stop() {
        if (mVideoInputManager != null) {
            mVideoInputManager.close();
        }
        if (mInterfaceManager != null) {
            mInterfaceManager.close();
        }
        if (mAutoUpdateManager != null) {
            mAutoUpdateManager.close();
        }

        if (mDownloadManager != null) {
            mDownloadManager.close();
        }
        mHandlerThread.quitSafely();
        releaseUpdateWakeLock();
    }

    /**
     * Get the inactivity manager
     *
     * @return the inactivity manager
     */
    public IInactivityManager getInactivityManager() {
        // Throws if called before start(), because mAutoUpdateManager is assigned there.
        return mAutoUpdateManager.getInactivityManager();
    }


    public IAutoUpdateManager getAutoUpdateManager() {
        return mAutoUpdateManager;
    }

    @NonNull
    public DayOneUpdateManager getDayOneUpdateManager() {
        return mDayOneUpdateManager;
    }

    public void checkForUpdate(UpdateRequester requester, boolean requestDowngrade) {
        // requestDowngrade rides in arg1 as 1 or 0 and the requester in obj; handleIncomingMessage
        // decodes both.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_FOR_UPDATE,
                requestDowngrade ? 1 : 0, 0, requester));
    }

    public void showInstallConfirm(boolean checkForUpdate) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_INSTALL_CONFIRM, checkForUpdate ? 1 : 0, 0));
    }

    public void checkForAutoUpdate(boolean userConfirmation) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_AUTO_UPDATE, userConfirmation ? 1 : 0, 0));
    }

    public void installUpdate(UpdateInfo updateInfo, InstallDelay delay) {
        // The delay is sent as its integer form and rebuilt with InstallDelay.fromInteger on the
        // updater thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INSTALL_UPDATE, delay.toInteger(), 0, updateInfo));
    }

    public void installUpdate(UpdateInfo updateInfo, long millis) {
        // A plain time delay in milliseconds, unrelated to InstallDelay; the message itself
        // carries DELAY_NONE so the install is not postponed again when it runs.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INSTALL_UPDATE, InstallDelay.DELAY_NONE.toInteger(), 0, updateInfo), millis);
    }

    public void installUpdate(UpdateInfo info) {
        installUpdate(info, InstallDelay.DELAY_NONE);
    }

    public void skipUpdate(UpdateInfo info) {
        // Skipping is reported to the installer only if no install is running when the message is
        // handled.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SKIP_UPDATE, 0, 0, info));
    }

    public void downloadClean() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_CLEAN));
    }

    public void checkDayOneUpdate(boolean fromSetupWizard) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_DAY_ONE_UPDATE, fromSetupWizard ? 1 : 0, 0));
    }

    public void scheduleRemoteUpdate(InstallDelay installDelay) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SCHEDULE_REMOTE_UPDATE, installDelay.toInteger(), 0));
    }

    public void bootCompleted() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOT_COMPLETED));
    }

    public void launchReboot(@Nullable String reason) {
        // reason may be null; it is passed unchanged to PowerManager.reboot.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LAUNCH_REBOOT, reason));
    }

    public void setupCompleted() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SETUP_COMPLETED));
    }

    public void downloadedCompleted() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED));
    }

    public void downloadedFailed(int reason) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, reason, 0));
    }

    /**
     * The wake lock is taken on the caller's thread before posting, and the message jumps ahead of
     * all queued messages so the install begins without waiting behind other work.
     */
    public void installStarted(@NonNull UpdateInfo updateInfo, int requestSource) {
        acquireUpdateWakeLock();
        //call handleInstallStarted after acquireUpdateWakeLock as soon as possible
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_INSTALL_STARTED,
                requestSource, 0, updateInfo));
    }

    public void installCompleted(@Nullable UpdateInfo updateInfo) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INSTALL_COMPLETED, updateInfo));
    }

    public void installFailed(@Nullable UpdateInfo updateInfo, int reason) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INSTALL_FAILED, reason, 0, updateInfo));
    }

    public void checkForAutoDownload() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_AUTO_DOWNLOAD));
    }

    /**
     * Decodes arg1 and obj for each code; a code not listed is only logged.
     */
    private void handleIncomingMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_FOR_UPDATE:
                handleCheckForUpdate((UpdateRequester) msg.obj, msg.arg1 != 0);
                break;
            case MSG_SHOW_INSTALL_CONFIRM:
                handleShowInstallConfirm(msg.arg1 != 0);
                break;
            case MSG_CHECK_AUTO_UPDATE:
                handleCheckForAutoUpdate(msg.arg1 != 0);
                break;
            case MSG_INSTALL_UPDATE:
                handleInstallUpdate((UpdateInfo) msg.obj, InstallDelay.fromInteger(msg.arg1));
                break;
            case MSG_DOWNLOAD_CLEAN:
                // A direct clean request also clears any install delay, unlike the internal
                // cleanups that pass false.
                handleDownloadClean(true);
                break;
            case MSG_CHECK_DAY_ONE_UPDATE:
                handleCheckDayOneUpdate(msg.arg1 != 0);
                break;
            case MSG_SCHEDULE_REMOTE_UPDATE:
                handleScheduleRemoteUpdate(InstallDelay.fromInteger(msg.arg1));
                break;
            case MSG_SETUP_COMPLETED:
                handleSetupComplete();
                break;
            case MSG_DOWNLOAD_COMPLETED:
                handleDownloadCompleted();
                break;
            case MSG_DOWNLOAD_FAILED:
                handleDownloadFailed(msg.arg1);
                break;
            case MSG_INSTALL_STARTED:
                handleInstallStarted((UpdateInfo) msg.obj, msg.arg1);
                break;
            case MSG_INSTALL_COMPLETED:
                handleInstallCompleted((UpdateInfo) msg.obj);
                break;
            case MSG_INSTALL_FAILED:
                handleInstallFailed((UpdateInfo) msg.obj, msg.arg1);
                break;
            case MSG_SKIP_UPDATE:
                handleSkipUpdate((UpdateInfo) msg.obj);
                break;
            case MSG_BOOT_COMPLETED:
                handleBootCompleted();
                break;
            case MSG_LAUNCH_REBOOT:
                handleLaunchReboot((String) msg.obj);
                break;
            case MSG_CHECK_AUTO_DOWNLOAD:
                handleCheckForAutoDownload();
                break;
            default:
                Log.w(TAG, "Unknown message id: " + msg.what);
        }
    }

    /**
     * Routes a check by requester: DAY_ONE goes through the requester-overriding check, INACTIVITY
     * checks only when the schedule allows, and USER also resets the restart-required time and
     * clears any install delay once a check has started.
     */
    private void handleCheckForUpdate(UpdateRequester requester, boolean requestDowngrade) {
        Log.d(TAG, "handleCheckForUpdate: requester = " + requester + ", downgrade = " + requestDowngrade);

        switch (requester) {
            case DAY_ONE:
                mOTAUpdateManager.checkForUpdateAndOverrideRequester(requester, requestDowngrade);
                break;
            case INACTIVITY:
                if (isCheckForUpdateByInactivityAllowed()) {
                    Log.d(TAG, "initiating checkForUpdate");
                    mOTAUpdateManager.checkForUpdate(requester, requestDowngrade);
                }
                break;
            case USER:
                mInterfaceManager.resetRestartRequiredTime();
                if (mOTAUpdateManager.checkForUpdate(requester, requestDowngrade)) {
                    mAutoUpdateManager.delayInstallUpdate(InstallDelay.DELAY_NONE);
                }
                break;
            default:
                mOTAUpdateManager.checkForUpdate(requester, requestDowngrade);
        }
    }


    /**
     * Prompt user that confirmation dialog is available to the user
     *
     * @param checkForUpdate if true, check for update even no update to confirm
     */
    private void handleShowInstallConfirm(boolean checkForUpdate) {
        // Nothing is shown during an install or while a day-one update runs.
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleShowInstallConfirm: " + state);
        if (state == UpdateState.INSTALLING || mDayOneUpdateManager.isDayOneRunning()) {
            return;
        }

        Log.d(TAG, "show confirmation dialog");
        // A USER request with a COUNTDOWN dialog; buildUpdateInfo fills it from the ready download
        // and returns false when it cannot.
        UpdateInfo info = new UpdateInfo(DialogType.COUNTDOWN, UpdateRequester.USER, null);
        if (mModel.getUpdateState() == UpdateState.READY_TO_INSTALL) {
            if (mOTAUpdateManager.buildUpdateInfo(info)) {
                // user requested a download and update is ready, user wants to update now
                // present confirm or progress install
                Log.d(TAG, "confirmation");
                UpdateInterfaceManager.startUpdateActivity(mContext, info);
                return;
            }
            // can't update, clean everything
            handleDownloadClean(false);
        }

        if (checkForUpdate) {
            Log.d(TAG, "no update to confirm. check for update " + mModel.getSelectedChannel());
            if (mOTAUpdateManager.checkForUpdate(UpdateRequester.USER, false)) {
                // check for update started, disable any delay
                mAutoUpdateManager.delayInstallUpdate(InstallDelay.DELAY_NONE);
            }
        }
    }

    /**
     * Acts only when an update is READY_TO_INSTALL, no day-one update runs and the setup wizard is
     * disabled. With userConfirmation the countdown dialog is offered; without it the install is
     * requested straight away through requestBootAutoUpdateInstall.
     */
    private void handleCheckForAutoUpdate(boolean userConfirmation) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleCheckForAutoUpdate: " + state);
        if (state == UpdateState.READY_TO_INSTALL && !mDayOneUpdateManager.isDayOneRunning()
                && mDayOneUpdateManager.isSetupWizardDisabled()) {
            if (userConfirmation) {
                if (mAutoUpdateManager.isCanStartAutoUpdate()) {
                    UpdateInfo info = new UpdateInfo(DialogType.COUNTDOWN, UpdateRequester.AUTO, null);

                    if (mOTAUpdateManager.buildUpdateInfo(info)) {
                        // all ok present confirmation dialog
                        if (mUpdateInstaller.updateReady(info)) {
                            UpdateInterfaceManager.startUpdateActivity(mContext, info);
                        }
                        // Marked as launched even when the installer declines with updateReady
                        // false.
                        mAutoUpdateManager.updateLaunched();
                    } else {
                        Log.d(TAG, "run, no destination file");
                    }
                }
            } else {
                requestBootAutoUpdateInstall();
            }
        }
        // The update timer restarts whether or not anything was offered.
        mAutoUpdateManager.getInactivityManager().resetUpdateTimer();
    }

    private void handleCheckForAutoDownload() {
        Log.d(TAG, "handleCheckForAutoDownload");
        // Posts a separate message rather than calling the handler, so the INACTIVITY check runs
        // after this method returns and after the download timer reset below.
        checkForUpdate(UpdateRequester.INACTIVITY, false);
        mAutoUpdateManager.getInactivityManager().resetDownloadTimer();
    }

    private void handleInstallUpdate(UpdateInfo info, InstallDelay installDelay) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleInstallUpdate: " + state + ", info = " + info + ", installDelay = " + installDelay);
        // While updates are disabled, install requests are dropped and no boot-completed signal is
        // sent from here.
        if (UpdateSettings.isUpdateDisabled(mContext)) {
            Log.i(TAG, "HandleInstallUpdate was stopped because Update is Disabled during SFT ");
            return;
        }
        if (state != UpdateState.INSTALLING) {
            // Example: an AUTO request with a COUNTDOWN dialog that is accepted returns true, but
            // it is not PROGRESS, DAY_ONE or REMOTE_MANAGEMENT, so boot updates are reported
            // completed right away.
            boolean requested = requestInstallUpdate(info, installDelay);
            // Boot updates are reported as completed unless a PROGRESS install was actually
            // requested (DAY_ONE and REMOTE_MANAGEMENT always install with PROGRESS). In that
            // case completeUpdates sends it when the install ends.
            if (!requested || (info.getDialogType() != DialogType.PROGRESS
                    && info.getUpdateRequester() != UpdateRequester.DAY_ONE
                    && info.getUpdateRequester() != UpdateRequester.REMOTE_MANAGEMENT)) {
                mUpdateServiceManager.sendBootUpdatesCompleted();
            }
        } else {
            // During a running install, only LC_USB and INITIAL requests are kept for later;
            // others are dropped.
            addPendingUpdate(info);
        }
    }

    private void handleSkipUpdate(UpdateInfo info) {
        // Skips during an install are ignored so the running install's state is not disturbed.
        if (mModel.getUpdateState() != UpdateState.INSTALLING) {
            mUpdateInstaller.onAction(IUpdateInstaller.Action.INSTALL_SKIPPED, info);
        }
    }

    private void handleDownloadClean(boolean clearUpdateDelay) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleDownloadClean: " + state);
        // Only a ready or running download is cleaned; in every other state this does nothing.
        if ((state == UpdateState.READY_TO_INSTALL
                || state == UpdateState.DOWNLOADING)) {
            // stopAndCleanDownloads resets only the download status, so the state is set to IDLE
            // just after.
            stopAndCleanDownloads();
            UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
            mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
            if (clearUpdateDelay) {
                mAutoUpdateManager.delayInstallUpdate(InstallDelay.DELAY_NONE);
            }
            // state holds the value read before cleaning, so DOWNLOAD_CANCEL is sent only when a
            // running download was stopped.
            if (state == UpdateState.DOWNLOADING) {
                mUpdateInstaller.onAction(IUpdateInstaller.Action.DOWNLOAD_CANCEL, null);
            }
        }
    }

    private void handleCheckDayOneUpdate(boolean fromSetupWizard) {
        Log.d(TAG, "handleCheckDayOneUpdate");
        boolean setupWizardDisabled = mDayOneUpdateManager.isSetupWizardDisabled();

        // Example: called outside the setup wizard while the wizard is enabled, initial firmware
        // updates are allowed and none has been applied, so an INITIAL install is posted with a
        // 1000 ms delay. The day-one path needs the wizard call or a disabled wizard, and no
        // running install.
        if (!fromSetupWizard && !setupWizardDisabled
                && PlatformConfig.isInitialFirmwareUpdateAllowed()
                && !mModel.isInitialUpdateApplied()) {
            installUpdate(new UpdateInfo(UpdateRequester.INITIAL, null), 1000); // run with delay 1s
        } else if ((fromSetupWizard || setupWizardDisabled)
                && mDayOneUpdateManager.shouldUseFirstDayUpdate()
                && mModel.getUpdateState() != UpdateState.INSTALLING) {
            mDayOneUpdateManager.startDayOneUpdate(mSMARTSettings);
        }
    }

    private void handleScheduleRemoteUpdate(InstallDelay installDelay) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleScheduleRemoteUpdate: " + state + ", installDelay = " + installDelay);
        // The delay is recorded even when nothing is installed now, so a later ready download
        // honors it.
        mAutoUpdateManager.delayInstallUpdate(installDelay);
        if (installDelay == InstallDelay.DELAY_NONE
                && state != UpdateState.INSTALLING && !mDayOneUpdateManager.isDayOneRunning()) {
            UpdateInfo updateInfo = new UpdateInfo(UpdateRequester.REMOTE_MANAGEMENT, null);
            // An update already downloaded is installed at once; otherwise the old files are
            // removed and a new check runs under the REMOTE_MANAGEMENT requester, and
            // installAutomaticUpdates installs immediately for that requester only while the
            // stored delay type is DELAY_NONE.
            if (mOTAUpdateManager.buildUpdateInfo(updateInfo)) {
                installUpdate(updateInfo);
            } else {
                handleDownloadClean(false);
                mOTAUpdateManager.checkForUpdateAndOverrideRequester(UpdateRequester.REMOTE_MANAGEMENT, false);
            }
        }
    }

    private void handleBootCompleted() {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleBootComplete: " + state);
        // if setup wizard is disabled
        if (mDayOneUpdateManager.isSetupWizardDisabled()
                && PlatformConfig.isInitialFirmwareUpdateAllowed()
                && (!mModel.isInitialUpdateApplied()
                || UpdateSettings.isEnableAutoFirmwareRecovery(mContext))// offer to user if auto recovery is enabled
                && !UpdateSettings.isUpdateDisabled(mContext)) { // don't do this check if update is disabled during SFT
            // An initial update already applied (the recovery case) asks the user with
            // CONFIRMATION; a first one runs directly with PROGRESS.
            DialogType dialogType = mModel.isInitialUpdateApplied() ? DialogType.CONFIRMATION
                    : DialogType.PROGRESS;
            installUpdate(new UpdateInfo(dialogType, UpdateRequester.INITIAL, null), 1000); // run with delay 1s
        } else if (state != UpdateState.INSTALLING) {
            mUpdateServiceManager.sendBootUpdatesCompleted();
        }
    }

    private void handleLaunchReboot(@Nullable String reason) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleLaunchReboot: " + state);
        // The reboot-required flag is cleared before rebooting so a later rebootIfRequired does
        // not reboot again.
        if (state != UpdateState.INSTALLING && isRebootAllowed()) {
            mModel.setRebootRequired(false);
            mPowerManager.reboot(reason);
        }
    }

    private void handleSetupComplete() {
        Log.d(TAG, "handleSetupComplete");
        // The third argument is false here, unlike the two-argument call used for USER requests;
        // an install delay is cleared only if the check started.
        if (mOTAUpdateManager.checkForUpdate(UpdateRequester.USER, false, false)) {
            // check for update started, disable any delay
            mAutoUpdateManager.delayInstallUpdate(InstallDelay.DELAY_NONE);
        }
        mOTAUpdateManager.checkForBetaFeatures();
    }

    private void handleDownloadCompleted() {
        UpdateState state = mModel.getUpdateState();
        UpdateInfo info = mModel.getDownloadReqInfo();
        Log.d(TAG, "handleDownloadCompleted: " + state + ", info = " + info);
        if (state == UpdateState.DOWNLOADING) {
            // The request info stored with the download decides how installAutomaticUpdates treats
            // the finished files.
            if (mOTAUpdateManager.buildUpdateInfo(info)) {
                // update files seem to be ok
                UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.READY_TO_INSTALL);
                mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
                // The auto-update delay is measured from the moment the files became ready.
                mModel.setAutoUpdateDelayStartTime(System.currentTimeMillis());
                // installAutomaticUpdates only posts an install message, so DOWNLOAD_COMPLETED and
                // the timer reset below run before any install handler does.
                installAutomaticUpdates(info);
                mUpdateInstaller.onAction(IUpdateInstaller.Action.DOWNLOAD_COMPLETED, null);
                mAutoUpdateManager.getInactivityManager().resetUpdateTimer();
            } else {
                // clean downloads
                handleDownloadClean(false);
            }
        }
    }

    private void handleDownloadFailed(int reason) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleDownloadFailed: " + state + ", reason = " + reason);
        if (state == UpdateState.DOWNLOADING) {
            // The failure reason is mapped to a download status kept with the IDLE state, and any
            // day-one update is finished.
            UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
            statusBuilder.setDownloadingStatus(UpdateDownloadManager.errorReasonToDownloadStatus(reason));
            mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
            mDayOneUpdateManager.finishDayOneUpdate();
            mUpdateInstaller.onAction(IUpdateInstaller.Action.DOWNLOAD_FAILED, null);
        }
    }

    private void handleInstallStarted(@NonNull UpdateInfo updateInfo, int requestSource) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleInstallStarted: " + state
                + ", updateInfo: " + updateInfo
                + ", requestSource: " + requestSource);

        if (state != UpdateState.INSTALLING) {
            // requestSource 1 with an AUTO requester is held to the daily install window; outside
            // it the install is blocked, and the pending update or completion step runs instead.
            if (requestSource == 1
                    && updateInfo.getUpdateRequester() == UpdateRequester.AUTO
                    && !mAutoUpdateManager.isDailyInstallReadyAllowedNow()) {
                Log.w(TAG, "Auto update is not allowed to proceed in this time");
                handleInstallBlocked(updateInfo, requestSource);
                return;
            }

            // if it's ready to install or on confirm dialog then launch version
            // verification and proceed with update if needed
            if (!mLCUpdateFlow.verifyInstallUpdate(updateInfo)) {
                handleInstallBlocked(updateInfo, requestSource);
                return;
            }

            // A USB update installs from any state; downloaded files are removed first because
            // they are not used.
            if (updateInfo.isUsbUpdate()) {
                stopAndCleanDownloads();
                UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(
                        UpdateState.INSTALLING);
                mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
            } else if (state == UpdateState.READY_TO_INSTALL
                    || state == UpdateState.CHECK_FOR_UPDATE
                    || updateInfo.getUpdateRequester() == UpdateRequester.INITIAL){
                // now we can proceed if it's file based and ready to install or it's completely USB.
                UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.INSTALLING);
                mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
            } else {
                // can't launch install update
                Log.w(TAG, "Install update can't be launched from state: " +  state);
                handleInstallBlocked(updateInfo, requestSource);
                return;
            }
            // The update activity opens after the state is INSTALLING and before the install
            // itself is launched.
            UpdateInterfaceManager.startUpdateActivity(mContext, updateInfo);

            // Example: an AUTO update from READY_TO_INSTALL with requestSource 1 is re-checked
            // online before installing; the same update with requestSource 2, or any USB, LC_USB
            // or INITIAL update, is installed directly.
            if (requestSource != 2
                    && (state == UpdateState.READY_TO_INSTALL || state == UpdateState.CHECK_FOR_UPDATE)
                    && isUpdateRequireCheckAvailableBeforeInstall(updateInfo)) {
                // do online check if it's possible
                checkUpdateAvailableAndInstall(updateInfo);
            } else {
                // installing file
                // we can launch install without checking
                launchInstallUpdate(updateInfo);
            }
        } else {
            // While an install already runs, only a requestSource 2 request that is not LC_USB is
            // passed to the installer again; any other request is ignored.
            if (requestSource == 2 && updateInfo.getUpdateRequester() != UpdateRequester.LC_USB) {
                mUpdateInstaller.installUpdate(updateInfo);
            }
        }
    }

    /**
     * Reports INSTALL_BLOCKED, then starts the pending update if there is one; otherwise
     * completeUpdates ends the cycle and releases the wake lock taken in installStarted.
     */
    private void handleInstallBlocked(@Nullable UpdateInfo updateInfo, int requestSource) {
        mUpdateInstaller.onAction(IUpdateInstaller.Action.INSTALL_BLOCKED, updateInfo);
        if (!installPendingUpdate()) {
            completeUpdates();
        }
    }

    private void handleInstallCompleted(@Nullable UpdateInfo info) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleInstallCompleted: " + state);
        // An INSTALLING state returns to IDLE after cleanup, an IDLE state is only cleaned, and
        // any other state is left as it is.
        switch (state) {
            case INSTALLING: {
                stopAndCleanDownloads();

                UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
                mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
                break;
            }
            case IDLE:
                stopAndCleanDownloads();
                break;
        }

        mLCUpdateFlow.onInstallCompleted(info);

        // if some pending update is launched right now
        if (!installPendingUpdate()) {
            completeUpdates();
        }
    }

    private void handleInstallFailed(@Nullable UpdateInfo info, int reason) {
        UpdateState state = mModel.getUpdateState();
        Log.d(TAG, "handleInstallFailed: " + state + ", reason = " + reason);
        switch (state) {
            case IDLE:
                stopAndCleanDownloads();
                break;
            case INSTALLING: {
                stopAndCleanDownloads();

                UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
                mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
                break;
            }
        }

        mLCUpdateFlow.onInstallFailed(info, reason);

        // Recorded for completeUpdates, which reports them or clears them.
        mLastErrorCode = reason;
        mLastFailedUpdateInfo = info;
        if (info != null) {
            // The first component version is the one reported; a null version, or reason 16 or 17,
            // sends no failure report.
            Version version = info.getComponentVersions().get(0);
            if (version != null && reason != 16
                    && reason != 17) {
                mReportSender.trackSystemFailedUpdateFirmware(version, reason);
            }
        }

        if (!installPendingUpdate()) {
            completeUpdates();
        }
    }

    private void completeUpdates() {
        // Example: reason 16, which checkUpdateAvailableAndInstall uses when the online check
        // rejects an update, skips the failure dialog and takes the success path just like 0 or
        // 17.
        if (mLastErrorCode != 0
                && mLastErrorCode != 16
                && mLastErrorCode != 17) {
            UpdateInterfaceManager.startUpdateFailedDialog(mContext, mLastFailedUpdateInfo,
                    mLastErrorCode, mModel.isRebootRequired());
        } else {
            // PowerManager.reboot does not return when it succeeds, so the broadcast and the steps
            // after it run only when no reboot happens.
            rebootIfRequired();
            Intent intent = new Intent("com.norletor.intent.update_applied");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // Whatever the outcome, boot updates are reported completed, the wake lock is released,
        // and the error record is cleared for the next cycle.
        mUpdateServiceManager.sendBootUpdatesCompleted();
        releaseUpdateWakeLock();
        mLastErrorCode = 0;
        mLastFailedUpdateInfo = null;
    }

    /**
     * 1) Finish day one update
     * 2) Reset auto update delay start time
     * 3) Cancel and delete downloaded files
     * 4) Reset auto update timer.
     */
    private void stopAndCleanDownloads() {
        // The UpdateState itself is not changed here; callers set IDLE or INSTALLING afterwards.
        mDayOneUpdateManager.finishDayOneUpdate();
        mModel.setAutoUpdateDelayStartTime(0);
        final UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder();
        statusBuilder.setDownloadingStatus(DownloadStatus.IDLE);
        mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
        mDownloadManager.stopAndCleanDownloads();
        mAutoUpdateManager.getInactivityManager().resetUpdateTimer();
    }

    /**
     * Set the check update status.
     *
     * @param state  UpdateState after check update
     * @param status check update status
     */
    private void setCheckUpdateStatus(@NonNull UpdateState state, @NonNull CheckUpdateStatus status) {
        UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(state);
        statusBuilder.setCheckUpdateStatus(status);
        mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
        // Reaching READY_TO_INSTALL also restarts the inactivity update timer.
        if (state == UpdateState.READY_TO_INSTALL) {
            mAutoUpdateManager.getInactivityManager().resetUpdateTimer();
        }
    }

    /**
     * Set the download running status
     *
     * @param downloadResult Download result, expects STARTED or EXTENDED
     */
    private void setDownloadRunningStatus(@NonNull UpdateDownloadManager.DownloadResult downloadResult) {
        UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.DOWNLOADING);

        statusBuilder.setDownloadingStatus(DownloadStatus.RUNNING);
        // calculate current progress for extended download
        statusBuilder.setProgress(downloadResult == UpdateDownloadManager.DownloadResult.EXTENDED ? mDownloadManager.getDownloadedPercent() : 0);
        // A checkUpdateTime of 0 is what isCheckForUpdateByInactivityAllowed treats as never
        // checked.
        statusBuilder.setCheckUpdateTime(0);
        // The versions being downloaded are copied into the status before it is stored.
        mDownloadManager.buildUpdateStatusVersions(statusBuilder);

        mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
    }

    /**
     * Install the downloaded update if it is ready to install, otherwise clean
     * the downloads.
     */
    private void installReadyInstallUpdate() {
        // In any other state, such as DOWNLOADING after a check, nothing happens.
        if (mModel.getUpdateState() == UpdateState.READY_TO_INSTALL) {
            final UpdateInfo updateInfo = mModel.getDownloadReqInfo();
            if (mOTAUpdateManager.buildUpdateInfo(updateInfo)) {
                // all ok, update files
                installAutomaticUpdates(updateInfo);
            } else {
                handleDownloadClean(false);
            }
        }
    }

    private void cleanReadyInstallUpdate() {
        // Used after a failed check: a ready download is discarded so the state becomes IDLE, and
        // other states are untouched.
        if (mModel.getUpdateState() == UpdateState.READY_TO_INSTALL) {
            stopAndCleanDownloads();
            UpdateStatus.Builder statusBuilder = new UpdateStatus.Builder(UpdateState.IDLE);
            mModel.setUpdateStatus(statusBuilder.buildNoDefaults());
        }
    }

    /**
     * Acquire update wakeLock
     */
    private void acquireUpdateWakeLock() {
        // installStarted may run after start() already took the lock for a restored install, so a
        // second acquire is only logged.
        if (mUpdateWakeLock.isHeld()) {
            Log.w(TAG, "Trying to take wake lock that is already held");
        } else {
            Log.d(TAG, "Take wake lock");
            mUpdateWakeLock.acquire();
        }
    }

    /**
     * Release update wakeLock
     */
    private void releaseUpdateWakeLock() {
        // completeUpdates and stop() can both release, so a release without a held lock is only
        // logged.
        if (mUpdateWakeLock.isHeld()) {
            Log.d(TAG, "Releasing wake lock");
            mUpdateWakeLock.release();
        } else {
            Log.w(TAG, "Trying to release wake lock that is not held");
        }
    }

    /**
     * Request the device to reboot if required
     */
    private void rebootIfRequired() {
        // The reboot is skipped while isRebootAllowed is false, leaving the flag set for a later
        // attempt.
        if (mModel.isRebootRequired() && isRebootAllowed()) {
            mModel.setRebootRequired(false);
            mPowerManager.reboot("OTA Update required");
        }
    }

    private boolean requestInstallUpdate(@NonNull UpdateInfo info, @NonNull InstallDelay installDelay) {
        // DAY_ONE and REMOTE_MANAGEMENT have no break, so they fall through to default: their
        // dialog is forced to PROGRESS and then the install delay is applied like any other
        // requester. INITIAL and LC_USB never touch the delay.
        switch (info.getUpdateRequester()) {
            case DAY_ONE:
            case REMOTE_MANAGEMENT:
                info = UpdateInfo.changeDialogType(info, DialogType.PROGRESS);
            default:
                mAutoUpdateManager.delayInstallUpdate(installDelay);
                // A non-zero delay is recorded and reported as INSTALL_DELAYED, and false tells
                // the caller that nothing started.
                if (installDelay != InstallDelay.DELAY_NONE) {
                    mUpdateInstaller.onAction(IUpdateInstaller.Action.INSTALL_DELAYED, info);
                    return false;
                }
                break;

            case INITIAL:
                // An INITIAL request proceeds only if the installer reports that firmware needs
                // updating.
                if (!mUpdateInstaller.isRequireUpdateFirmware()) {
                    return false;
                }
                break;

            case LC_USB:
                if (!mLCUpdateFlow.verifyInstallUpdate(info)) {
                    return false;
                }
                break;
        }

        // PROGRESS installs go straight to the installer; every other dialog type opens the update
        // activity so the user can respond first.
        if (info.getDialogType() != DialogType.PROGRESS) {
            UpdateInterfaceManager.startUpdateActivity(mContext, info);
        } else {
            mUpdateInstaller.requestUpdate(info);
        }

        return true;
    }

    private void addPendingUpdate(@NonNull UpdateInfo info) {
        // verify update version for LC and some update under system case
        if (!mLCUpdateFlow.verifyInstallUpdate(info)) {
            return;
        }

        UpdateRequester updateRequester = info.getUpdateRequester();

        if (updateRequester == UpdateRequester.LC_USB
                || updateRequester == UpdateRequester.INITIAL) {
            Log.i(TAG, "Add pending update from requester: " + updateRequester);
            mPendingUpdateInfo = info;
        }
    }

    private boolean installPendingUpdate() {
        // The slot is cleared before anything else, so a pending update is tried at most once,
        // even if requestInstallUpdate declines it.
        UpdateInfo pendingUpdateInfo = mPendingUpdateInfo;
        if (pendingUpdateInfo != null) {
            mPendingUpdateInfo = null;
            UpdateState state = mModel.getUpdateState();
            if (state != UpdateState.INSTALLING) {
                // set dialog type to show user update info
                pendingUpdateInfo = UpdateInfo.changeDialogType(pendingUpdateInfo, DialogType.PROGRESS);
                return requestInstallUpdate(pendingUpdateInfo, InstallDelay.DELAY_NONE);
            } else {
                Log.e(TAG, "Pending update can't be launched from install state");
            }
        }
        // false when nothing was pending or the pending update could not be requested, which tells
        // the caller to run completeUpdates.
        return false;
    }

    private void launchInstallUpdate(@NonNull UpdateInfo updateInfo) {
        // The start is reported with the first component version and whether the update came from
        // USB; a null version skips the report but still installs.
        final Version aospVersion = updateInfo.getComponentVersions().get(0);
        if (aospVersion != null) {
            mReportSender.trackSystemStartUpdateFirmware(aospVersion, updateInfo.isUsbUpdate());
        }

        mUpdateInstaller.installUpdate(updateInfo);
    }

    private void installAutomaticUpdates(@NonNull UpdateInfo updateInfo) {
        UpdateRequester requester = updateInfo.getUpdateRequester();
        // immediate install case
        if (requester == UpdateRequester.DAY_ONE
                || requester == UpdateRequester.AUTO
                || (requester == UpdateRequester.REMOTE_MANAGEMENT
                && mModel.getUpdateDelayType(InstallDelay.DELAY_NONE) == InstallDelay.DELAY_NONE)) {
            if (requester == UpdateRequester.AUTO && !mAutoUpdateManager.isAllowedUpdateNow()) {
                return;
            }
            if (!mUpdateInstaller.updateReady(updateInfo)) {
                return;
            }
            // Posted as a message, so the install runs only after the current handler returns.
            installUpdate(updateInfo, InstallDelay.DELAY_NONE);
        } else if (requester == UpdateRequester.INACTIVITY) {
            if (SMARTBuild.MODEL.isAMx() || mAutoUpdateManager.isDailyInstallReadyAllowedNow()) {
                if (mAutoUpdateManager.isAllowedUpdateNow()) {
                    mUpdateInstaller.updateReady(updateInfo);
                }
            }
        }
    }

    private boolean requestBootAutoUpdateInstall() {
        // Without completed download files, or when buildUpdateInfo fails, the ready download is
        // discarded and any install delay cleared.
        if (mDownloadManager.isDownloadCompleted()) {
            UpdateInfo info = new UpdateInfo(UpdateRequester.AUTO, null);
            if (mOTAUpdateManager.buildUpdateInfo(info)) {
                mModel.setAutoUpdateDelayStartTime(System.currentTimeMillis());
                // The delay start time is set before asking the installer, so it is recorded even
                // when updateReady declines.
                if (!mUpdateInstaller.updateReady(info)) {
                    return false;
                }
                return requestInstallUpdate(info, InstallDelay.DELAY_NONE);
            }
        }
        // something wrong with downloaded files, cleanup and exit
        handleDownloadClean(true);
        return false;
    }

    /**
     * Check if checking for update is allowed.
     *
     * @return true if checking for update is allowed
     */
    private boolean isCheckForUpdateByInactivityAllowed() {
        // checkUpdateTime is 0 until the first check, and setDownloadRunningStatus sets it to 0
        // again when a download starts.
        long lastScanTimestamp = mModel.getUpdateStatus().checkUpdateTime;
        // if never checked, we can allow it to happen.
        if (lastScanTimestamp == 0) {
            Log.d(TAG, "lastScanTimestamp " + lastScanTimestamp);
            return true;
        }

        // If currently use short timer, then check for update without delay
        if (mAutoUpdateManager.getInactivityManager().getDownloadTimerLength() == DownloadTimerLength.SHORT) {
            Log.d(TAG, "short timer, checking for an update");
            return true;
        }

        // Example: last scan at 10:00 with a 60-minute timer delay gives a next check at 11:00; at
        // 10:57 diff is 3 minutes, below the threshold, so the check is allowed, while at 10:30
        // diff is 30 minutes and it is refused. A time already past gives a negative diff, which
        // is also allowed.
        long downloadUpdateTimerDelay = mAutoUpdateManager.calcDownloadUpdateTimerDelay();
        long currentTime = System.currentTimeMillis();
        // The formatter is used only for the log lines; Locale.US keeps day and month names the
        // same on every device language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM dd, yyyy HH:mm:ss", Locale.US);
        Log.d(TAG, "last scan at " + sdf.format(lastScanTimestamp));
        Log.d(TAG, "current time " + sdf.format(currentTime));
        lastScanTimestamp += downloadUpdateTimerDelay;
        Log.d(TAG, "can start update after " + sdf.format(lastScanTimestamp));

        long diff = lastScanTimestamp - currentTime;

        // check last scan timer for diff time
        if (diff <= CHECK_FOR_UPDATE_THRESHOLD) {
            return true;
        }

        Log.d(TAG, "last scan was less than " + downloadUpdateTimerDelay + "ms ago, diff " + diff);
        return false;
    }

    /**
     * Checks online, after the state is already INSTALLING, that the update is still offered.
     * Network or unknown errors and failed checks still install, while a definite negative answer
     * blocks the install and records failure reason 16.
     */
    private void checkUpdateAvailableAndInstall(@NonNull UpdateInfo updateInfo) {
        mOTAUpdateManager.checkUpdateAvailable(updateInfo, new CheckForUpdateRunnable.Callback() {
            @Override
            public void onCheckForUpdateStarted(@NonNull CheckForUpdateRunnable runnable) {
                // nothing now
            }

            @Override
            public void onCheckForUpdateCompleted(@NonNull CheckForUpdateRunnable runnable,
                                                  @NonNull Channel channel, @NonNull IUpdateDownloader.Result result) {
                // Results are ignored once the install state has ended, for example after it was
                // blocked or failed meanwhile.
                if (mModel.getUpdateState() == UpdateState.INSTALLING) {
                    if (CheckUpdateHelper.isNetworkOrUnknownError(result)
                            || CheckUpdateHelper.verifyUpdateAvailable(runnable.getUpdateInfo(), result)) {
                        launchInstallUpdate(runnable.getUpdateInfo());
                    } else {
                        mUpdateInstaller.onAction(IUpdateInstaller.Action.INSTALL_BLOCKED, runnable.getUpdateInfo());
                        // Reason 16 leaves no failure report or dialog, so completeUpdates takes
                        // the success path.
                        handleInstallFailed(runnable.getUpdateInfo(), 16);
                    }
                }
            }

            @Override
            public void onCheckForUpdateFailed(@NonNull CheckForUpdateRunnable runnable) {
                if (mModel.getUpdateState() == UpdateState.INSTALLING) {
                    launchInstallUpdate(runnable.getUpdateInfo());
                }
            }
        });
    }

    private boolean isRebootAllowed() {
        // On platform 995 in update power state, rebooting is allowed only while the setup wizard
        // is not disabled; every other case allows it.
        if (SMARTBuild.MODEL.isPlatform995() && mUpdateService.isUpdatePowerState()) {
            return !mDayOneUpdateManager.isSetupWizardDisabled();
        }
        return true;
    }

    /**
     * Only network updates are re-checked online: USB updates, LC_USB requests and INITIAL
     * requests always install without it.
     */
    private static boolean isUpdateRequireCheckAvailableBeforeInstall(@NonNull UpdateInfo updateInfo) {
        return !updateInfo.isUsbUpdate()
                && updateInfo.getUpdateRequester() != UpdateRequester.LC_USB
                && updateInfo.getUpdateRequester() != UpdateRequester.INITIAL;
    }
}
