/*
 * Keeps the updater's full-screen update, error and restart-required screens in step with update
 * events, reacting to broadcasts it starts receiving as soon as it is constructed, from both the
 * system and the in-process LocalBroadcastManager. Show requests launch UpdateActivity or
 * RestartActivity for the current user, hold the wake locks, register a command-bar overlay and,
 * for update screens, switch to the iQ video input; hide requests undo these steps. The update
 * screen and the restart screen share the wake locks and the overlay, so each hide path releases
 * them only when the other screen is not also up. close() unregisters the receivers and drops
 * pending restart reminders.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTBoardService;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;
import com.norletor.kappsystemupdater.managers.DayOneUpdateManager;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateState;

import java.util.concurrent.TimeUnit;

public class UpdateInterfaceManager extends BroadcastReceiver implements AutoCloseable {

    private static final String TAG = "UpdateInterfaceManager";

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_INTERFACE;

    /**
     * Four hours, 14,400,000 ms. It is the delay of every repeated restart reminder and also the
     * window during which canShowRestartDialogs suppresses a new restart dialog after one was
     * shown.
     */
    private static final long RESTART_DIALOG_DELAY =
            TimeUnit.HOURS.toMillis(4);

    private final Context mContext;
    private final IUpdaterModel mModel;
    private final IVideoInputManager mVideoInputManager;
    private final DayOneUpdateManager mDayOneUpdateManager;
    private final CommonCommandBarManager mCCBManager;
    private final SMARTUpdateService mUpdateService;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final SMARTUpdateService.WakeLock mWakeLock;
    private final SMARTUpdateService.WakeLock mBlockUiAlarms;
    private final Handler mHandler;
    /**
     * Posted on mHandler to re-check and show the restart dialog later; close() removes it along
     * with every other pending message.
     */
    private final Runnable mRestartRequiredDialog = new Runnable() {
        @Override
        public void run() {
            showRestartDialog();
        }
    };

    /**
     * Non-null while an update or error screen is shown; the show methods set it and
     * hideUpdateInterface and close clear it.
     */
    private UpdateInfo mUpdateInfo;
    /**
     * True while RestartActivity is shown; together with mUpdateInfo it decides whether the wake
     * locks and overlay can be released.
     */
    private boolean mShowRestartRequired;

    @Nullable
    private String mRestartReason;
    /**
     * elapsedRealtime of the last restart dialog shown, or 0 if none was shown since construction
     * or resetRestartRequiredTime.
     */
    private long mRestartRequiredTime;
    /**
     * Guards registerCCB and unregisterCCB so the overlay is registered and unregistered at most
     * once each.
     */
    private boolean mIsCCBRegistered;

    public UpdateInterfaceManager(@NonNull Context context,
                                  @NonNull IUpdaterModel model,
                                  @NonNull IVideoInputManager videoInputManager,
                                  @NonNull DayOneUpdateManager dayOneUpdateManager,
                                  @NonNull CommonCommandBarManager ccbManager,
                                  @NonNull SMARTUpdateService updateService,
                                  @NonNull Handler handler) {

        mContext = context;
        mModel = model;
        mVideoInputManager = videoInputManager;
        mDayOneUpdateManager = dayOneUpdateManager;
        mCCBManager = ccbManager;
        mUpdateService = updateService;
        mHandler = handler;
        // acquireWakeLock always holds this first lock and sets the second one from its argument;
        // releaseWakeLock clears both.
        mWakeLock = updateService.newWakeLock(255, "UpdateInterfaceManager");
        mBlockUiAlarms = updateService.newWakeLock(256, "UpdateInterfaceManager");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Receivers are live from construction, so events can arrive before any show call.
        registerReceiver();
        mCCBManager.setBarVisibility(false);
    }

    @Override
    public void close() {
        if (DEBUG) Log.d(TAG, "close");
        // Clears pending restart reminders before the receivers are removed, so none fires after
        // close.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        // Undoes state only if a screen is up; the video input is restored only for update
        // screens, because the restart dialog never switches it.
        if (mUpdateInfo != null || mShowRestartRequired) {
            if (mUpdateInfo != null) {
                mVideoInputManager.restoreVideoInput();
            }
            mUpdateInfo = null;
            mShowRestartRequired = false;

            releaseWakeLock();
            unregisterCCB();
        }
    }

    /**
     * A zero time lifts the four-hour suppression in canShowRestartDialogs, and
     * show_only_if_delayed requests are ignored until a restart dialog is shown again.
     */
    public void resetRestartRequiredTime() {
        if (DEBUG) Log.d(TAG, "resetRestartRequiredTime");
        mRestartRequiredTime = 0;
    }

    private void acquireWakeLock(boolean blockUiAlarms) {
        if (DEBUG) Log.d(TAG, "acquireWakeLock");
        // The alarm lock is set from the argument on each call, so a later call with false
        // releases it while the main lock stays held.
        mBlockUiAlarms.setHeldState(blockUiAlarms);
        mWakeLock.setHeldState(true);

        // Each acquisition also sends a wake-up request to the board service.
        sendWakeupRequest();
    }

    private void releaseWakeLock() {
        if (DEBUG) Log.d(TAG, "releaseWakeLock");
        mWakeLock.setHeldState(false);
        mBlockUiAlarms.setHeldState(false);
    }

    private void registerCCB() {
        if (!mIsCCBRegistered) {
            mCCBManager.registerOverlay(mContext, null, null, null);
            mIsCCBRegistered = true;
        }
    }

    private void unregisterCCB() {
        if (mIsCCBRegistered) {
            mCCBManager.unregisterOverlay();
            mIsCCBRegistered = false;
        }
    }

    private void showUpdateInterface(UpdateInfo updateInfo) {
        if (DEBUG) Log.d(TAG, "showUpdateInterface");
        mUpdateInfo = updateInfo;

        // mUpdateInfo is assigned first, so this check sees the new info; any type other than
        // CONFIRMATION takes priority over the restart dialog.
        if (isShowingAutoUpdateDialog()) {
            Log.i(TAG, "Auto update launched. Hide restart required dialog");
            hideRestartRequiredDialog();
        }

        // Only countdown screens block UI alarms; other screen types hold just the main lock.
        acquireWakeLock(mUpdateInfo.getDialogType() == DialogType.COUNTDOWN);

        mVideoInputManager.switchToIqVideoInput();
        // Waits up to 250 ms (1000/4) for the ordered APP_STARTED broadcast to finish. The boolean
        // result is ignored, so the activity is still launched after a timeout.
        sendBlockingUpdateStartedIntent(1000/4 , mUpdateInfo.isUsbUpdate());

        Intent intent = new Intent(mContext, UpdateActivity.class);
        intent.putExtra("update_info", mUpdateInfo);
        intent.putExtra(
                "update_delay",
                mModel.getUpdateDelayType(
                        InstallDelay.DELAY_NONE).toInteger());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP together with SINGLE_TOP lets an existing UpdateActivity receive the new
        // intent instead of a second instance being stacked.
        mContext.startActivityAsUser(intent, UserHandle.CURRENT);

        registerCCB();

    }

    private void hideUpdateInterface() {
        if (DEBUG) Log.d(TAG, "hideUpdateInterface");

        // Does nothing when no update screen is up, so repeated apply or cancel requests change
        // nothing.
        if (mUpdateInfo != null) {
            mUpdateInfo = null;
            mVideoInputManager.restoreVideoInput();

            Intent intent = new Intent(mContext, UpdateActivity.class);
            // The hide extra is delivered both to the owner user and to the current user.
            intent.putExtra("hide", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivityAsUser(intent, UserHandle.OWNER);
            mContext.startActivityAsUser(intent, UserHandle.CURRENT);

            // The locks and overlay stay if the restart dialog still needs them.
            if (!mShowRestartRequired) {
                releaseWakeLock();
                unregisterCCB();
            }
        }
    }

    private void showUpdateFailedDialog(@NonNull UpdateInfo updateInfo, int errCode, boolean needReboot) {
        if (DEBUG) Log.d(TAG, "showUpdateFailedDialog");
        mUpdateInfo = updateInfo;

        if (isShowingAutoUpdateDialog()) {
            Log.i(TAG, "Auto update launched. Hide restart required dialog");
            hideRestartRequiredDialog();
        }

        // Error screens always block UI alarms and, unlike showUpdateInterface, send no
        // APP_STARTED broadcast.
        acquireWakeLock(true);

        mVideoInputManager.switchToIqVideoInput();

        Intent intent = new Intent(mContext, UpdateActivity.class);
        intent.putExtra("update_info", updateInfo);
        intent.putExtra("update_error_code", errCode);
        intent.putExtra("update_need_reboot", needReboot);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivityAsUser(intent, UserHandle.CURRENT);

        registerCCB();
    }

    private boolean isShowingAutoUpdateDialog() {
        // CONFIRMATION screens can stay alongside the restart dialog; any other type counts as an
        // automatic screen that blocks it.
        return mUpdateInfo != null && mUpdateInfo.getDialogType() != DialogType.CONFIRMATION;
    }

    private void showRestartRequiredDialog() {
        if (DEBUG) Log.d(TAG, "showRestartRequiredDialog");
        // Returns early when the dialog is already up, so repeated reminders neither relaunch the
        // activity nor move the timestamp forward.
        if (mShowRestartRequired || isShowingAutoUpdateDialog()) {
            return;
        }

        mShowRestartRequired = true;
        mRestartRequiredTime = SystemClock.elapsedRealtime();

        acquireWakeLock(true);

        Intent intent = new Intent(mContext, RestartActivity.class);
        // The reason extra is added only when one has been set.
        if (mRestartReason != null) {
            intent.putExtra("restart_reason", mRestartReason);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivityAsUser(intent, UserHandle.CURRENT);

        registerCCB();
    }

    private void hideRestartRequiredDialog() {
        if (DEBUG) Log.d(TAG, "hideRestartRequiredDialog");
        if (mShowRestartRequired) {
            mShowRestartRequired = false;

            // The hide request goes out as a broadcast to all users rather than as an activity
            // intent.
            mContext.sendBroadcastAsUser(new Intent(
                    "com.norletor.kappsystemupdater.ui.hide_restart_interface"), UserHandle.ALL);

            // The locks and overlay stay if an update screen still needs them.
            if (mUpdateInfo == null) {
                releaseWakeLock();
                unregisterCCB();
            }
        }
    }


    /**
     * Block call or until receiver gets broadcast or timeout expires
     *
     * @param timeout             The timeout 1/1000s of a sec
     * @return <code>true</code> if the intent received and condition opened
     */
    private boolean sendBlockingUpdateStartedIntent(int timeout, boolean usbUpdate) {
        // The final receiver of the ordered broadcast runs after all other receivers and opens the
        // condition; block returns false if that has not happened within timeout ms.
        final ConditionVariable condition = new ConditionVariable();
        Intent intent = new Intent("com.norletor.kapp.updater.APP_STARTED");
        intent.putExtra("usbUpdate", usbUpdate);

        mContext.sendOrderedBroadcastAsUser(intent, UserHandle.ALL,
                null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        condition.open();
                    }
                }, null, 0, null, null
        );
        return condition.block(timeout);
    }

    /**
     * Uses three registrations: user and updater actions plus the user-background action on the
     * context, USB unmount separately, and show, failure and applied requests through
     * LocalBroadcastManager, so only senders in this process, such as the static start methods,
     * reach those.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norletor.intent.USER_ACTION");
        intentFilter.addAction("com.norletor.kappsystemupdater.ACTION_NEED_RESTART");
        intentFilter.addAction("com.norletor.kappsystemupdater.ui.apply_update_request");
        intentFilter.addAction("com.norletor.kappsystemupdater.ui.cancel_update_request");
        intentFilter.addAction("com.norletor.kappsystemupdater.ui.cancel_restart_request");
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        mContext.registerReceiver(this, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.norletor.intent.USB_STORAGE_UNMOUNTED");
        mContext.registerReceiver(this, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.norletor.intent.SHOW_UPDATE_INTERFACE");
        intentFilter.addAction("com.norletor.intent.SHOW_RESTART_INTERFACE");
        intentFilter.addAction("com.norletor.intent.failed_to_apply_update");
        intentFilter.addAction("com.norletor.intent.update_applied");

        mLocalBroadcastManager.registerReceiver(this, intentFilter);
    }

    private void unregisterReceiver() {
        // One context call removes both filters registered there for this receiver.
        mLocalBroadcastManager.unregisterReceiver(this);
        mContext.unregisterReceiver(this);
    }

    private void sendWakeupRequest() {
        // Looks the service up by name; if it is absent, asInterface yields null and only a
        // warning is logged.
        IBinder boardServiceBinder = (IBinder) mContext.getSystemService("SMARTBoardService");
        ISMARTBoardService boardService = ISMARTBoardService.Stub.asInterface(boardServiceBinder);

        if (boardService != null) {
            try {
                Messenger messenger = boardService.getMessenger();
                Message msg = Message.obtain();
                msg.what = 53;

                messenger.send(msg);
                if (DEBUG) Log.d(TAG, "sended wakeup request");
            } catch (RemoteException e) {
                // Remote failures are printed and ignored, so the wake locks stay held locally.
                e.printStackTrace();
            }

        } else {
            Log.w(TAG, "Unable to find SMARTBoardService");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DEBUG) Log.d(TAG, "onReceive " + action);

        if ("com.norletor.intent.SHOW_UPDATE_INTERFACE".equals(action)) {
            UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("update_info");
            // Ignored while an update screen is already shown, so the first request stays until it
            // is hidden.
            if (info != null && mUpdateInfo == null) {
                showUpdateInterface(info);
            }

        } else if ("com.norletor.kappsystemupdater.ui.apply_update_request".equals(action)) {
            hideUpdateInterface();

        } else if ("com.norletor.kappsystemupdater.ui.cancel_update_request".equals(action)) {
            hideUpdateInterface();

        } else if ("com.norletor.intent.USB_STORAGE_UNMOUNTED".equals(action)) {
            String storagePath = intent.getStringExtra("storage-path");
            // Hides only when the unmounted path matches the update's USB drive; a null path never
            // matches.
            if (storagePath != null && mUpdateInfo != null
                    && storagePath.equals(mUpdateInfo.getUsbUpdateDrive())) {
                if (mUpdateInfo.getDialogType() != DialogType.ERROR &&
                        mModel.getUpdateState() != UpdateState.INSTALLING) { // Don't stop dialog if error occurred or update is installing
                    hideUpdateInterface();
                }
            }

        } else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
            // A user switch hides confirmation screens, but not automatic screens or anything
            // during an install.
            if (mModel.getUpdateState() != UpdateState.INSTALLING && !isShowingAutoUpdateDialog()) {
                hideUpdateInterface();
            }

        } else if ("com.norletor.intent.USER_ACTION".equals(action)) {
            if (mModel.getUpdateState() != UpdateState.INSTALLING) {
                hideUpdateInterface();
            }

        } else if ("com.norletor.kappsystemupdater.ACTION_NEED_RESTART".equals(action)) {
            // Shows the dialog now if allowed and posts a reminder check four hours later.
            mRestartReason = "Feature flag changed";
            showRestartFeatureDialog(intent);
            mHandler.postDelayed(mRestartRequiredDialog, RESTART_DIALOG_DELAY);

        } else if ("com.norletor.intent.SHOW_RESTART_INTERFACE".equals(action)) {
            boolean showOnlyIfDelayed = intent.getBooleanExtra("show_only_if_delayed",
                    false);
            // With show_only_if_delayed set, the request acts only when mRestartRequiredTime is
            // nonzero.
            if (!showOnlyIfDelayed || mRestartRequiredTime != 0) {

                int initialDelay = intent.getIntExtra("show_initial_delay", 0);
                String reason = intent.getStringExtra("restart_reason");
                if (reason != null) {
                    mRestartReason = reason;
                }
                // A zero or negative show_initial_delay checks immediately; a positive one posts
                // the check that many ms later. In both cases a further check is posted four hours
                // out.
                if (initialDelay <= 0) {
                    showRestartDialog();
                } else {
                    mHandler.postDelayed(mRestartRequiredDialog, initialDelay);
                }
                mHandler.postDelayed(mRestartRequiredDialog, RESTART_DIALOG_DELAY);
            }

        } else if ("com.norletor.kappsystemupdater.ui.cancel_restart_request".equals(action)) {
            hideRestartRequiredDialog();

        } else if ("com.norletor.intent.failed_to_apply_update".equals(action)) {
            UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("update_info");
            int errCode = intent.getIntExtra("update_error_code", 0);
            boolean needReboot = intent.getBooleanExtra("update_need_reboot", false);
            if (info != null) {
                showUpdateFailedDialog(info, errCode, needReboot);
            }

        } else {
            // Of the registered actions only update_applied reaches this branch; it hides the
            // update screen.
            hideUpdateInterface();
        }
    }

    /**
     * Collects every reason to suppress in result, then allows the dialog only if none applies and
     * the iQ video input is active. Example: a dialog shown at t=1,000,000 ms and asked for again
     * at t=2,000,000 gives 1,000,000 < 14,400,000, so it is suppressed.
     */
    private boolean canShowRestartDialogs() {
        // restart dialog was shown recently
        boolean result;
        result = (mRestartRequiredTime != 0
                && SystemClock.elapsedRealtime() - mRestartRequiredTime < RESTART_DIALOG_DELAY);

        // we are updating so don't show restart dialog
        result = result || mModel.getUpdateState() == UpdateState.INSTALLING;

        // boot updates are not completed yet
        result = result || !mUpdateService.isBootUpdatesCompleted();

        result = result || mUpdateService.isUpdatePowerState();

        // running D1 games
        result = result || mDayOneUpdateManager.isDayOneRunning();

        // don't show restart on first launch.
        result = result || !mDayOneUpdateManager.isSetupWizardDisabled();

        // show only while on the iQ video input
        return !result && mVideoInputManager.isOnIqVideoInput();
    }

    private void showRestartDialog() {
        if (canShowRestartDialogs()) {
            Log.i(TAG, "some features was changed. require restart");
            showRestartRequiredDialog();
        }
    }

    /**
     * The feature name is used only in the log lines.
     */
    private void showRestartFeatureDialog(Intent intent) {
        String featureName = intent.getStringExtra("extras_beta_feature_name");
        if (canShowRestartDialogs()) {
            Log.i(TAG, "feature required restart: " + featureName);
            showRestartRequiredDialog();
        } else {
            Log.i(TAG, "ignore feature require restart: " + featureName);
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers in this process, such as an
     * UpdateInterfaceManager, get it; if none is registered, nothing is shown.
     */
    public static void startUpdateActivity(Context ctx, UpdateInfo info) {
        Log.i(TAG, "startUpdateActivity " + info);

        Intent intent = new Intent("com.norletor.intent.SHOW_UPDATE_INTERFACE");
        intent.putExtra("update_info", info);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * A null info still sends the broadcast, but onReceive then shows nothing. Otherwise the
     * dialog type is forced to ERROR, which also keeps a USB unmount from hiding the screen.
     */
    public static void startUpdateFailedDialog(@NonNull Context ctx, @Nullable UpdateInfo info, int errCode, boolean needReboot) {
        Log.i(TAG, "startUpdateActivity " + info);

        Intent intent = new Intent("com.norletor.intent.failed_to_apply_update");
        if (info != null) {
            intent.putExtra("update_info", UpdateInfo.changeDialogType(info, DialogType.ERROR));
        }
        intent.putExtra("update_error_code", errCode);
        intent.putExtra("update_need_reboot", needReboot);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
