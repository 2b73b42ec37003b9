package com.norletor.kappsystemupdater.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.beta.IBetaFeatureObserver;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappsystemupdater.enums.DownloadTimerLength;
import com.norletor.kappsystemupdater.interfaces.IAutoUpdateManager;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("SameParameterValue")
public final class AutoUpdateManager implements IAutoUpdateManager {

    private static final String TAG = "AutoUpdateManager";

    private static final long DEFAULT_DOWNLOAD_DELAY = TimeUnit.HOURS.toMillis(24);
    /**
     * 210 minutes is 3.5 h.
     */
    private static final long DEFAULT_DOWNLOAD_TRIGGER_DELAY = TimeUnit.MINUTES.toMillis(210);
    /**
     * Trigger delay used for the short download timer.
     */
    private static final long DEFAULT_DOWNLOAD_IDLE_TRIGGER_DELAY = TimeUnit.MINUTES.toMillis(30);

    /**
     * Short time intervals for fast test.
     */
    private static final long SHORT_DOWNLOAD_DELAY = TimeUnit.HOURS.toMillis(1);
    private static final long SHORT_DOWNLOAD_TRIGGER_DELAY = TimeUnit.MINUTES.toMillis(15);
    private static final long SHORT_DOWNLOAD_IDLE_TRIGGER_DELAY = TimeUnit.MINUTES.toMillis(15);
    /**
     * This value is in minutes, not milliseconds (4 h = 240). It is the minute default passed to
     * getSmallUpdateDialogDelay, and getUpdateDialogDelay converts it to milliseconds.
     */
    private static final long DEFAULT_UPDATE_DIALOG_DELAY = TimeUnit.HOURS.toMinutes(4);  // 4 hours

    /**
     * Delay before rechecking while an update is ready inside the install window.
     */
    private static final long INSTALL_READY_CHECK_DELAY = TimeUnit.MINUTES.toMillis(1);

    /**
     * Retry time for the "tonight" and "tomorrow night" delay options.
     */
    private static final long DELAYED_INSTALL_NIGHT_RETRY_TIME = TimeUnit.HOURS.toMillis(6);

    /**
     * Retry time for the "weekend" delay option.
     */
    private static final long DELAYED_INSTALL_WEEKEND_RETRY_TIME = TimeUnit.HOURS.toMillis(30);
    private static final Uri UPDATE_DIALOG_DELAY_URI = AdvancedSettings.buildFieldUri("Small update dialog delay");
    private static final Uri SHORT_UPDATE_TESTING_URI = AdvancedSettings.buildFieldUri("Short Update Testing Mode");

    private final int mUpdateAllowStartHour;

    @NonNull
    private final Context mContext;
    @NonNull
    private final IUpdaterModel mUpdaterModel;
    @Nullable
    private IVideoInputManager mVideoInputManager;
    @Nullable
    private ContentObserver mUpdateDialogDelayObserver;
    @Nullable
    private ContentObserver mEducationObserver;
    @Nullable
    private ContentObserver mShortUpdateObserver;
    @Nullable
    private ContentObserver mAutoUpdateEnabledObserver;
    @Nullable
    private ContentObserver mAutoUpdateDelayObserver;
    @Nullable
    private ContentObserver mAutoUpdateSettingsBetaFeatureObserver;

    @NonNull
    private final IInactivityManager mInactivityManager;
    private boolean mAutoUpdateEnabled;
    private int mAutoUpdateDelay;
    private long mUpdateDialogDelay;

    @NonNull
    private InstallDelay mUpdateDelayType;
    @NonNull
    private DownloadTimerLength mDefaultDownloadTimerTaskLen = DownloadTimerLength.LONG;
    private long mDownloadUpdateDelay = DEFAULT_DOWNLOAD_DELAY;
    private long mDownloadTriggerDelay = DEFAULT_DOWNLOAD_TRIGGER_DELAY;
    private long mIdleDownloadTriggerDelay = DEFAULT_DOWNLOAD_IDLE_TRIGGER_DELAY;

    AutoUpdateManager(@NonNull Context context, @NonNull IUpdaterModel updaterModel,
                      @NonNull SMARTUpdateService updateService,
                      @NonNull Handler observerHandler, boolean isBsqPanel) {
        mContext = context;
        mUpdaterModel = updaterModel;
        // This is the last hour before the nightly install window. Both values keep
        // mUpdateAllowStartHour + 1 a valid HOUR_OF_DAY.
        mUpdateAllowStartHour = isBsqPanel ? 15 : 21;
        mAutoUpdateEnabled = getAutoUpdateEnabled();
        mAutoUpdateDelay = getAutoUpdateDelay();
        mUpdateDialogDelay = getUpdateDialogDelay();
        mUpdateDelayType = updaterModel.getUpdateDelayType(InstallDelay.DELAY_NONE);
        // This must run before any timer is computed, because the download delays depend on the
        // short testing setting.
        initDownloadDelays();

        mInactivityManager = new InactivityManager(context, mUpdaterModel, updateService, this, observerHandler);

        // Observers are registered only after mInactivityManager is assigned, because every
        // onChange calls it. Callbacks run on observerHandler.
        registerObserver(observerHandler);
    }

    /**
     * Sets the video input manager used when calculating the daily install delay.
     *
     * @param videoInputManager The {@link IVideoInputManager} to query.
     */
    void setVideoInputManager(@NonNull IVideoInputManager videoInputManager) {
        mVideoInputManager = videoInputManager;
    }

    @NonNull
    IInactivityManager getInactivityManager() {
        return mInactivityManager;
    }

    @Override
    public void close() {
        unregisterObserver();
        mInactivityManager.shutdown();
    }

    @Override
    public boolean isAutoUpdateEnabled() {
        return mAutoUpdateEnabled;
    }

    @Override
    public int getAutoUpdateInstallDelay() {
        return mAutoUpdateDelay;
    }

    @Override
    @NonNull
    public InstallDelay getUpdateDelayType() {
        return mUpdateDelayType;
    }

    /**
     * Stores the user requested install delay and restarts the update timer.
     *
     * @param installDelay The type of delay requested for the install operation.
     */
    public void delayInstallUpdate(@NonNull InstallDelay installDelay) {
        Log.d(TAG, "delayInstallUpdate: " + installDelay);
        mUpdateDelayType = installDelay;
        // The start time and type are persisted before the timer reset, so the recomputed timer
        // sees the new delay. Clearing the ready time lets the daily prompt show again today.
        mUpdaterModel.setUserUpdateDelayStartTime(System.currentTimeMillis());
        mUpdaterModel.setUpdateDelayType(installDelay);
        mUpdaterModel.setLastUpdateReadyTime(0);
        mInactivityManager.resetUpdateTimer();
    }

    @Override
    public void clearDelayInstallUpdate() {
        if (mUpdateDelayType != InstallDelay.DELAY_NONE) {
            mUpdateDelayType = InstallDelay.DELAY_NONE;
            mUpdaterModel.setUpdateDelayType(InstallDelay.DELAY_NONE);
            mUpdaterModel.setLastUpdateReadyTime(0);
        }
    }

    public void updateLaunched() {
        Log.d(TAG, "handle update launched");
        // The ready time is recorded only when no user delay is stored. That makes the daily ready
        // prompt count as shown for today.
        if (canShowDailyInstallReady()) {
            mUpdaterModel.setLastUpdateReadyTime(System.currentTimeMillis());
        }
        clearDelayInstallUpdate();
    }

    /**
     * Is current time is good for launch auto-update after download is ready
     * @return true if update start process is can be launched
     */
    public boolean isCanStartAutoUpdate() {
        boolean canShowDailyInstallReady = canShowDailyInstallReady();

        if (canShowDailyInstallReady) {
            if (isDailyInstallReadyAlreadyShown()) {
                Log.d(TAG, "ignore update ready. already shown today");
                return false;
            } else if (!isDailyInstallReadyAllowedNow()) {
                Log.d(TAG, "ignore update ready. blocked in this time");
                return false;
            }
        }

        return true;
    }

    /**
     * Calculates and returns the delay, in milliseconds, of the update timer based on the user
     * requested install delay and the auto update delay.
     *
     * @return the updater timer delay, in milliseconds.
     */
    @Override
    public long calcUpdateTimerDelay() {
        switch (mUpdateDelayType) {
            case DELAY_TONIGHT:
                // Both night options count from the stored delay start, not from now. Tonight
                // targets the first midnight after it and tomorrow night the second. The result
                // can be negative if that midnight has passed.
                return getMillisecondsToMidnight(mUpdaterModel.getUserUpdateDelayStartTime(), 1);
            case DELAY_TOMORROW_NIGHT:
                return getMillisecondsToMidnight(mUpdaterModel.getUserUpdateDelayStartTime(), 2);
            case DELAY_WEEKEND:
                return getMillisecondsToWeekend(mUpdaterModel.getUserUpdateDelayStartTime());
            case DELAY_4_HOUR:
                // This comes from the dialog delay setting: 240 minutes unless changed, and 0 when
                // the setting is not positive.
                return mUpdateDialogDelay;
            case DELAY_NONE:
                if (mAutoUpdateDelay > 0) {
                    return calcAutoUpdateInstallDelay();  // return delay until auto update time
                } else {
                    // No auto update delay: follow the daily install schedule.
                    return calcAutoUpdateDailyInstallDelay();
                }
            default:
                // Should never happen
                Log.w(TAG, "Unknown delay type: " + mUpdateDialogDelay);
                return mUpdateDialogDelay;
        }
    }

    /**
     * Check if the update may be started now.
     *
     * @return <code>true</code> if no delay blocks the update at the current time.
     */
    public boolean isAllowedUpdateNow() {
        if (mUpdateDelayType == InstallDelay.DELAY_NONE) {
            if (mAutoUpdateDelay > 0) {
                long startTime = mUpdaterModel.getAutoUpdateDelayStartTime();
                // A start time of 0 means no delay period has begun, so the update is allowed at
                // once.
                return startTime == 0 || getMillisecondsToMidnight(startTime, mAutoUpdateDelay) <= 0;
            } else {
                // A negative auto update delay never allows the update.
                return (mAutoUpdateDelay == 0);
            }
        }
        return true;
    }

    @Override
    public long getUpdateDelayRetryTime() {
        switch (mUpdateDelayType) {
            case DELAY_TONIGHT:
            case DELAY_TOMORROW_NIGHT:
                return DELAYED_INSTALL_NIGHT_RETRY_TIME;

            case DELAY_WEEKEND:
                return DELAYED_INSTALL_WEEKEND_RETRY_TIME;
            default:
                // With no user delay, a positive delay in days retries once per that period;
                // otherwise 0 is returned.
                return mAutoUpdateDelay > 0 ? TimeUnit.DAYS.toMillis(mAutoUpdateDelay) : 0;
        }
    }

    @Override
    @NonNull
    public DownloadTimerLength getDefaultDownloadTimerLength() {
        return mDefaultDownloadTimerTaskLen;
    }

    /**
     * Calculates and returns the delay to start download process in milliseconds.
     */
    public long calcDownloadUpdateTimerDelay() {
        return mDownloadUpdateDelay;
    }

    /**
     * Calculates and returns the delay to start check for download in milliseconds.
     */
    @Override
    public long calcDownloadTriggerDelay(@NonNull DownloadTimerLength downloadQueueType) {
        // A negative result means the remaining wait lies strictly between the trigger bounds, and
        // its magnitude is that wait. Long timers: window 24 h, trigger 210 min. A check 10 h ago
        // leaves 14 h, which is inside (3.5 h, 20.5 h), so -14 h is returned. A check 22 h ago
        // leaves 2 h, so +2 h is returned.
        long defaultUpdateDelay = downloadQueueType == DownloadTimerLength.SHORT ? mIdleDownloadTriggerDelay : mDownloadTriggerDelay;
        UpdateStatus us = mUpdaterModel.getUpdateStatus();
        // A checkUpdateTime of 0 means no check result exists, so the plain trigger delay is used.
        if (us.checkUpdateTime > 0) {
            // previous check result (if any) is valid
            long updateStartTime = us.checkUpdateTime + mDownloadUpdateDelay;
            long delay = updateStartTime - System.currentTimeMillis();
            // only use the remaining time if it is in the valid range
            if (delay >= 0 && delay <= mDownloadUpdateDelay) {
                // remaining time lies between the trigger bounds: report it as negative
                if (delay > defaultUpdateDelay && delay < (mDownloadUpdateDelay - defaultUpdateDelay)) {
                    return -delay;
                }
                return delay;
            }
        }
        return defaultUpdateDelay;
    }

    /**
     * Is daily install ready to show in this time of day
     *
     * @return true if the current hour is before 6:00 or after {@link #mUpdateAllowStartHour}
     */
    public boolean isDailyInstallReadyAllowedNow() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window wraps past midnight. With a start hour of 21, it runs 22:00 to 05:59. With
        // 15, it runs 16:00 to 05:59. The start hour itself is outside the window.
        return hour < 6 || hour > mUpdateAllowStartHour;
    }

    private void registerObserver(@NonNull Handler handler) {
        ContentResolver contentResolver = mContext.getContentResolver();
        mUpdateDialogDelayObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mUpdateDialogDelay = getUpdateDialogDelay();

                mInactivityManager.resetUpdateTimer();
            }
        };
        contentResolver.registerContentObserver(UPDATE_DIALOG_DELAY_URI, false, mUpdateDialogDelayObserver);

        mShortUpdateObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The delays are re-read before the timers are reset, so the reset timers use the
                // new lengths.
                initDownloadDelays();

                mInactivityManager.resetDownloadTimer();
                mInactivityManager.resetUpdateTimer();
            }
        };
        contentResolver.registerContentObserver(SHORT_UPDATE_TESTING_URI, false, mShortUpdateObserver);

        mAutoUpdateEnabledObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mAutoUpdateEnabled = getAutoUpdateEnabled();

                mInactivityManager.resetDownloadTimer();
                mInactivityManager.resetUpdateTimer();
            }
        };
        contentResolver.registerContentObserver(UpdateSettings.AUTO_UPDATE_ENABLED_URI, false, mAutoUpdateEnabledObserver);

        mAutoUpdateDelayObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mAutoUpdateDelay = getAutoUpdateDelay();
                // clear delayed install
                if (mAutoUpdateDelay >= 0) {
                    clearDelayInstallUpdate();
                }

                mInactivityManager.resetDownloadTimer();
                mInactivityManager.resetUpdateTimer();
            }
        };
        contentResolver.registerContentObserver(UpdateSettings.AUTO_UPDATE_DELAY_URI, false, mAutoUpdateDelayObserver);

        // Handle the auto-update settings beta feature by forcing safe settings if the beta feature
        // is disabled:
        mAutoUpdateSettingsBetaFeatureObserver = BetaFeatureHelper.observeFeature(mContext, "auto_update_settings", handler,
                new IBetaFeatureObserver() {
                    @Override
                    public void onBetaFeatureState(final String name, final boolean enabled, final boolean initial) {
                        // When the feature is being disabled, force a safe state:
                        if (!enabled) {
                            // If Auto Update is currently disabled, force it back to enabled:
                            if (!mAutoUpdateEnabled) {
                                UpdateSettings.setEnableAutoUpdate(mContext, true);
                            }

                            // If auto-update delay isn't currently zero, force it back to zero:
                            if (mAutoUpdateDelay != 0) {
                                UpdateSettings.setAutoUpdateDelay(mContext, 0);
                            }
                        }
                    }
                });
    }

    /**
     * Each observer is nulled after unregistering, so calling close() more than once does nothing
     * extra.
     */
    private void unregisterObserver() {
        if (mUpdateDialogDelayObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mUpdateDialogDelayObserver);
            mUpdateDialogDelayObserver = null;
        }
        if (mEducationObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEducationObserver);
            mEducationObserver = null;
        }
        if (mShortUpdateObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mShortUpdateObserver);
            mShortUpdateObserver = null;
        }
        if (mAutoUpdateEnabledObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAutoUpdateEnabledObserver);
            mAutoUpdateEnabledObserver = null;
        }
        if (mAutoUpdateDelayObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAutoUpdateDelayObserver);
            mAutoUpdateDelayObserver = null;
        }
        if (mAutoUpdateSettingsBetaFeatureObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAutoUpdateSettingsBetaFeatureObserver);
            mAutoUpdateSettingsBetaFeatureObserver = null;
        }
    }

    /**
     * Initializes values for timers and their default states.
     */
    private void initDownloadDelays() {
        boolean shortUpdateEnabled = AdvancedSettings.isShortUpdateTestingEnabled(mContext, false);
        if (shortUpdateEnabled) {
            mDownloadTriggerDelay = SHORT_DOWNLOAD_TRIGGER_DELAY;
            mDownloadUpdateDelay = SHORT_DOWNLOAD_DELAY;
            mIdleDownloadTriggerDelay = SHORT_DOWNLOAD_IDLE_TRIGGER_DELAY;
            mDefaultDownloadTimerTaskLen = DownloadTimerLength.SHORT;
        } else {
            mDownloadTriggerDelay = DEFAULT_DOWNLOAD_TRIGGER_DELAY;
            mDownloadUpdateDelay = DEFAULT_DOWNLOAD_DELAY;
            mIdleDownloadTriggerDelay = DEFAULT_DOWNLOAD_IDLE_TRIGGER_DELAY;
            mDefaultDownloadTimerTaskLen = DownloadTimerLength.LONG;
        }

        Log.d(TAG, "updated download trigger delay " + mDownloadTriggerDelay + ", "
                + mDownloadUpdateDelay + ", " + mIdleDownloadTriggerDelay);
    }

    private long calcAutoUpdateInstallDelay() {
        long maxDelay = TimeUnit.DAYS.toMillis(mAutoUpdateDelay);  // number of days - how long we able to delay
        long startTime = mUpdaterModel.getAutoUpdateDelayStartTime();
        if (startTime == 0) {
            return maxDelay;
        } else {
            // This is negative once the delay period's final midnight has passed.
            long delay = getMillisecondsToMidnight(startTime, mAutoUpdateDelay);

            // The midnight N days after startTime is normally less than N days away. It is only
            // further when startTime lies after now, for example after a clock change, so the
            // start is reset to now and persisted.
            if (delay > maxDelay) {
                // restart time
                mUpdaterModel.setAutoUpdateDelayStartTime(System.currentTimeMillis());
                return maxDelay;
            } else {
                return delay;
            }
        }
    }

    /**
     * Calculate the delay of the daily install schedule: wait until midnight when not on the IQ
     * video input, recheck shortly when an update is ready inside the install window, otherwise
     * wait until the next install window.
     */
    private long calcAutoUpdateDailyInstallDelay() {
        // Without a video input manager this check is skipped and the install-window logic
        // applies.
        if (mVideoInputManager != null && !mVideoInputManager.isOnIqVideoInput()) {
            // not on IQ video input: wait until midnight
            return getMillisecondsToMidnight(System.currentTimeMillis(), 1);
        }

        // show install ready dialog - try logic in closest future (1 minutes)
        boolean currentTimeInInstallWindow = !isDailyInstallReadyAlreadyShown() && isDailyInstallReadyAllowedNow();
        if (currentTimeInInstallWindow
                && mUpdaterModel.getUpdateState() == UpdateState.READY_TO_INSTALL) {
            return INSTALL_READY_CHECK_DELAY;
        }

        // Wait until we have install window
        return getMillisecondsToAllowInstallWindow();
    }

    private boolean getAutoUpdateEnabled() {
        boolean enable = UpdateSettings.isEnableAutoUpdate(mContext);
        Log.d(TAG, "getAutoUpdateEnabled " + enable);
        return enable;
    }

    private int getAutoUpdateDelay() {
        int delay = UpdateSettings.getAutoUpdateDelay(mContext, 0);
        Log.d(TAG, "getAutoUpdateDelay " + delay);
        return delay;
    }

    /**
     * Get user update reminder settings.
     *
     * @return update reminder delay in milliseconds
     */
    private long getUpdateDialogDelay() {
        int minutes = AdvancedSettings.getSmallUpdateDialogDelay(mContext, (int) DEFAULT_UPDATE_DIALOG_DELAY);
        long delay;
        // A zero or negative setting yields a 0 ms dialog delay.
        if (minutes > 0) {
            delay = TimeUnit.MINUTES.toMillis(minutes);
        } else {
            delay = 0;
        }
        Log.d(TAG, "Update dialog delay " + delay);
        return delay;
    }

    /**
     * This reads the persisted delay type from the model rather than mUpdateDelayType.
     */
    private boolean canShowDailyInstallReady() {
        return mUpdaterModel.getUpdateDelayType(InstallDelay.DELAY_NONE) == InstallDelay.DELAY_NONE;
    }

    /**
     * Has today already shown the auto update ready to install dialog
     *
     * @return true if dialog already show today
     */
    private boolean isDailyInstallReadyAlreadyShown() {
        Calendar calendarToday = Calendar.getInstance();
        int day = calendarToday.get(Calendar.DAY_OF_YEAR);
        int year = calendarToday.get(Calendar.YEAR);
        calendarToday.setTimeInMillis(mUpdaterModel.getLastUpdateReadyTime()); // day of the last update ready
        int readyDay = calendarToday.get(Calendar.DAY_OF_YEAR);
        return readyDay == day && calendarToday.get(Calendar.YEAR) == year;
    }

    /**
     * Get delay until the start of the next install window
     *
     * @return delay until start of next install window in milliseconds
     */
    private long getMillisecondsToAllowInstallWindow() {
        Calendar calendarStart = Calendar.getInstance();
        int hour = calendarStart.get(Calendar.HOUR_OF_DAY);
        // Only past the start hour has today's window already begun, so the next start is
        // tomorrow. Before 06:00 the target is today's start + 1. For example, at 23:30 with start
        // 21 the result is about 22.5 h, to tomorrow 22:00.
        if (hour > mUpdateAllowStartHour) {
            calendarStart.add(Calendar.DAY_OF_MONTH, 1); // start tomorrow
        }
        calendarStart.set(Calendar.HOUR_OF_DAY, mUpdateAllowStartHour + 1); // start at the hour after mUpdateAllowStartHour
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        return calendarStart.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Return delay between provided time startTime and midnight of next 'addDays'
     * In milliseconds
     */
    private static long getMillisecondsToMidnight(long startTime, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Return delay between now and the midnight that follows startTime on a weekend day
     * In milliseconds
     */
    private static long getMillisecondsToWeekend(long startTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (isWeekend(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            while (!isWeekend(calendar)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - System.currentTimeMillis();
    }

    private static boolean isWeekend(@NonNull Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // non-working days
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }
}
