/*
 * Keeps two auto-update alarms in step with user presence and update state. The install alarm is
 * set at an absolute wall-clock time, and only while no user is connected, the model is
 * READY_TO_INSTALL and auto-update is enabled with some delay configured. User connect and
 * disconnect events, and time or timezone changes, cancel or reschedule it. The download alarm is
 * set as a relative inactivity delay while auto-update is enabled. A handler runnable re-checks
 * that alarm every second and reschedules it when it lies too far beyond the expected delay.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.SMARTPendingIntent;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.enums.Action;
import com.norletor.kappsystemupdater.enums.DownloadTimerLength;
import com.norletor.kappsystemupdater.interfaces.IAutoUpdateManager;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateIntent;
import com.norletor.lib.Updater.UpdateState;

import java.util.concurrent.TimeUnit;

public final class InactivityManager implements IInactivityManager {

    private static final String TAG = "InactivityManager";
    private static final boolean DEBUG = BuildConfig.DEBUG_AUTO_UPDATE;
    /**
     * Used when a delayed install's time has already passed: the install is retried one hour
     * later.
     */
    private static final long DELAYED_INSTALL_RETRY_DELAY = TimeUnit.HOURS.toMillis(1);
    private static final long VERIFY_DOWNLOAD_TIMER_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Tolerance for the verifier: the download alarm may sit up to one minute later than expected
     * before it is reset.
     */
    private static final long MAX_DOWNLOAD_TIMER_ERROR = TimeUnit.MINUTES.toMillis(1);

    private final IAutoUpdateManager mAutoUpdateManager;
    private final SMARTUpdateService mUpdateService;
    private final Context mContext;
    private final SMARTPendingIntent mAutoUpdateInstallPendingIntent;
    private final SMARTPendingIntent mAutoUpdateDownloadPendingIntent;
    private final Handler mHandler;
    private final IUpdaterModel mUpdateModel;
    /**
     * While true, the install alarm is never scheduled.
     */
    private boolean mUserConnected;
    /**
     * The length last used to schedule the download alarm, read by the verifier so it checks
     * against the same length. It is updated only while auto-update is enabled.
     */
    private DownloadTimerLength mDownloadTimerLength;


    /**
     * Schedules the auto-update install and download alarms depending on
     * user activity and the current update state.
     */
    public InactivityManager(@NonNull Context ctx,
                             @NonNull IUpdaterModel updaterModel,
                             @NonNull SMARTUpdateService updateService,
                             @NonNull IAutoUpdateManager autoUpdateManager,
                             @NonNull Handler handler) {
        mContext = ctx;
        mUpdateModel = updaterModel;
        mUpdateService = updateService;
        mAutoUpdateManager = autoUpdateManager;
        mHandler = handler;
        // All collaborators and both pending intents are assigned before the timer calls below,
        // which read them. mVerifyDownloadTimerRunnable is a field initializer, so it is already
        // set when the constructor body runs.
        mDownloadTimerLength = mAutoUpdateManager.getDefaultDownloadTimerLength();

        mAutoUpdateInstallPendingIntent = UpdateIntent.createAutoUpdateInstallPendingIntent();
        mAutoUpdateDownloadPendingIntent = UpdateIntent.createAutoUpdateDownloadPendingIntent();

        // Registered here and released only in shutdown.
        registerObserver();

        // Initialize the timers without forcing a reschedule
        resetUpdateTimer(false);
        // Starting the download timer also starts the once-per-second verifier.
        resetDownloadTimer(mAutoUpdateManager.getDefaultDownloadTimerLength(), false);
    }

    @Override
    public void onAction(@NonNull Action action) {
        switch (action) {
            case ENTER_IQ_VIDEO_INPUT:
                onEnterIqVideoInput();
                break;
            case LEAVE_IQ_VIDEO_INPUT:
                onLeaveIqVideoInput();
                break;
            case USER_CONNECTED:
                onUserConnected();
                break;
            case USER_DISCONNECTED:
                onUserDisconnected();
                break;
        }
    }

    /**
     * When auto-update is off, this cancels the alarm and the verifier instead. Removing callbacks
     * before posting keeps exactly one verifier pending.
     */
    private void resetDownloadTimer(@NonNull DownloadTimerLength downloadTimerLength, boolean force) {
        if (mAutoUpdateManager.isAutoUpdateEnabled()) {
            mDownloadTimerLength = downloadTimerLength;
            long triggerDlDelay = mAutoUpdateManager.calcDownloadTriggerDelay(downloadTimerLength);
            // calcDownloadTriggerDelay may return a negative value. Its magnitude is used as the
            // delay, and the verifier handles the negative case separately.
            long delay = Math.abs(triggerDlDelay);
            if (DEBUG) Log.d(TAG, "startDownloadTimer() schedule in " + delay);

            // A non-forced call differs only by the added Integer.MIN_VALUE bit, so 0x102 becomes
            // 0x80000102.
            int flags = 0x102;
            if (!force) {
                flags |= Integer.MIN_VALUE;
            }

            mUpdateService.setInactivityAlarm(flags,
                    7,
                    delay, "download", mAutoUpdateDownloadPendingIntent);

            mHandler.removeCallbacks(mVerifyDownloadTimerRunnable);
            mHandler.postDelayed(mVerifyDownloadTimerRunnable, VERIFY_DOWNLOAD_TIMER_DELAY);

        } else {
            stopDownloadTimer();
        }

    }

    @NonNull
    @Override
    public DownloadTimerLength getDownloadTimerLength() {
        return mDownloadTimerLength;
    }

    @Override
    public void resetDownloadTimer() {
        if (DEBUG) Log.d(TAG, "resetDownloadTimer()");
        resetDownloadTimer(mAutoUpdateManager.getDefaultDownloadTimerLength(), true);
    }

    private void stopDownloadTimer() {
        if (DEBUG) Log.d(TAG, "stopDownloadTimer()");
        mUpdateService.cancelAlarm(mAutoUpdateDownloadPendingIntent);
        mHandler.removeCallbacks(mVerifyDownloadTimerRunnable);
    }

    /**
     * Reposts itself every second whatever the outcome, so it keeps running until
     * stopDownloadTimer removes it.
     */
    private final Runnable mVerifyDownloadTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long nextAlarmElapsedRealtime =
                    mUpdateService.getAlarmScheduledTime(mAutoUpdateDownloadPendingIntent);

            if (nextAlarmElapsedRealtime >= 0) {
                long expectedDelay = mAutoUpdateManager.calcDownloadTriggerDelay(mDownloadTimerLength);

                // Only a negative expected delay is checked against the scheduled alarm.
                if (expectedDelay < 0) {
                    expectedDelay = -expectedDelay;

                    long actualDelay = nextAlarmElapsedRealtime - SystemClock.elapsedRealtime();
                    // Example: an expected delay of -600000 ms becomes 600000. An alarm 700000 ms
                    // away exceeds 600000 + 60000, so the timer is reset, while an alarm 650000 ms
                    // away is left alone.
                    if (actualDelay > expectedDelay + MAX_DOWNLOAD_TIMER_ERROR) {
                        Log.i(TAG, "Reset download timer: expected delay = " + expectedDelay +
                                ", scheduled delay = " + actualDelay);
                        resetDownloadTimer();
                    }
                }

            }
            mHandler.removeCallbacks(mVerifyDownloadTimerRunnable);
            mHandler.postDelayed(mVerifyDownloadTimerRunnable, VERIFY_DOWNLOAD_TIMER_DELAY);
        }
    };


    /**
     * The install alarm is a wall-clock time based on System.currentTimeMillis, so clock or
     * timezone changes force it to be rescheduled.
     */
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (DEBUG) Log.d(TAG, "time changed: action = " + intent.getAction());

            resetUpdateTimer();
        }
    };

    private void registerObserver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mContext.registerReceiver(mTimeChangedReceiver, intentFilter);
    }

    private void unregisterObserver() {
        mContext.unregisterReceiver(mTimeChangedReceiver);
    }

    private void notifyUserAction() {
        Intent actionIntent = new Intent("com.norletor.intent.USER_ACTION");
        // Sent to all users, on user connect and on leaving the video input.
        mContext.sendBroadcastAsUser(actionIntent, UserHandle.ALL);
    }

    private void onUserConnected() {
        // Cancels only the install alarm. The download alarm keeps running.
        mUserConnected = true;
        cancelUpdateTimer();
        notifyUserAction();
    }

    private void onUserDisconnected() {
        mUserConnected = false;
        resetUpdateTimer();
    }

    private void onLeaveIqVideoInput() {
        notifyUserAction();
    }

    private void onEnterIqVideoInput() {
    }

    @Override
    public void shutdown() {
        // Only unregisters the time-change receiver. The alarms and the handler verifier are not
        // cancelled here.
        Log.d(TAG, "shutdown");
        unregisterObserver();
    }

    private void cancelUpdateTimer() {
        mUpdateService.cancelAlarm(mAutoUpdateInstallPendingIntent);
    }

    @Override
    public void resetUpdateTimer() {
        resetUpdateTimer(true);
    }

    private void resetUpdateTimer(boolean force) {
        if (DEBUG) Log.d(TAG, "resetUpdateTimer");

        // If any condition fails, including a connected user or a different update state, the
        // install alarm is cancelled instead.
        if (!mUserConnected && mUpdateModel.getUpdateState() == UpdateState.READY_TO_INSTALL) {

            // Requires auto-update to be on, plus either a non-negative install delay or a delay
            // type other than DELAY_NONE.
            if (mAutoUpdateManager.isAutoUpdateEnabled()
                    && (mAutoUpdateManager.getAutoUpdateInstallDelay() >= 0 ||
                    mAutoUpdateManager.getUpdateDelayType() != InstallDelay.DELAY_NONE)) {
                long delay = mAutoUpdateManager.calcUpdateTimerDelay();

                if (delay < 0) {
                    if (DEBUG) Log.d(TAG, "delayed update is not happened retry");

                    // Example: a delay of -1800000 ms with a retry time of 7200000 ms falls within
                    // the window. The download timer is then forced to SHORT and the install is
                    // retried in one hour. Beyond the window, the delayed install is cleared and
                    // the delay recomputed, falling back to one hour if it is still negative.
                    if (-delay <= mAutoUpdateManager.getUpdateDelayRetryTime()) {
                        resetDownloadTimer(DownloadTimerLength.SHORT, true);
                        delay = DELAYED_INSTALL_RETRY_DELAY;
                    } else {
                        mAutoUpdateManager.clearDelayInstallUpdate();
                        delay = mAutoUpdateManager.calcUpdateTimerDelay();
                        if (delay < 0) {
                            delay = DELAYED_INSTALL_RETRY_DELAY;
                        }
                    }
                }

                if (DEBUG) Log.d(TAG, "update timer schedule in " + delay);

                // Converts the relative delay into the absolute wall-clock time passed to
                // setAlarm.
                long expectedMaintenanceStartTime = System.currentTimeMillis() + delay;

                // As with the download alarm, a non-forced call adds Integer.MIN_VALUE, so 0x900
                // becomes 0x80000900.
                int flags = 0x900;
                if (!force) {
                    flags |= Integer.MIN_VALUE;
                }

                mUpdateService.setAlarm(flags,
                        expectedMaintenanceStartTime, "install",
                        mAutoUpdateInstallPendingIntent);
            } else {
                cancelUpdateTimer();
            }
        } else {
            cancelUpdateTimer();
        }
    }

}
