/*
 * Holds one proceed Runnable together with its UpdateInfo, and reposts the Runnable on the Handler
 * five seconds after each retry request until thirty minutes have passed since start. start runs
 * the Runnable at once on the caller's thread and resets the clock; stop clears the info and the
 * start time. The thirty minutes are measured in uptime, which does not advance during deep sleep.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.UpdateInfo;

import java.util.concurrent.TimeUnit;

public final class UpdateProceedTask {
    private static final long RETRY_DELAY_TIME = TimeUnit.SECONDS.toMillis(5);
    private static final long MAX_RETRY_TIME = TimeUnit.MINUTES.toMillis(30);

    @NonNull
    private final Handler mHandler;

    @Nullable
    private Runnable mUpdateProceedRunnable;

    /**
     * -1 means not started; isRunning and stop both rely on this marker.
     */
    private long mStartTime = -1L;

    @Nullable
    private UpdateInfo mUpdateInfo;

    public UpdateProceedTask(@NonNull final Handler handler) {
        mHandler = handler;
    }

    public boolean isRunning() {
        return mStartTime != -1L && mUpdateProceedRunnable != null;
    }

    public void start(@NonNull final Runnable updateProceed,
            @NonNull final UpdateInfo updateInfo) {
        // A new UpdateInfo with no update file does not replace one already held, so restarting
        // keeps the earlier file list.
        if (mUpdateInfo == null || updateInfo.hasAnyUpdateFile()) {
            mUpdateInfo = updateInfo;
        }
        mStartTime = SystemClock.uptimeMillis();

        if (mUpdateProceedRunnable != null) {
            mHandler.removeCallbacks(mUpdateProceedRunnable);
        }

        mUpdateProceedRunnable = updateProceed;
        updateProceed.run();
    }

    @Nullable
    public UpdateInfo getUpdateInfo() {
        return mUpdateInfo;
    }

    public boolean retry() {
        // Example: if start ran at uptime 1,000 ms, retries are allowed until 1,801,000 ms. After
        // that, or if start was never called, the task is stopped and false is returned.
        if (mUpdateProceedRunnable != null && SystemClock.uptimeMillis() < mStartTime + MAX_RETRY_TIME) {
            mHandler.removeCallbacks(mUpdateProceedRunnable);
            mHandler.postDelayed(mUpdateProceedRunnable, RETRY_DELAY_TIME);
            return true;
        } else {
            stop();
        }
        return false;
    }

    /**
     * The Runnable reference is kept; isRunning turns false only because the start time is reset.
     */
    public void stop() {
        if (mUpdateProceedRunnable != null) {
            mHandler.removeCallbacks(mUpdateProceedRunnable);
        }
        mUpdateInfo = null;
        mStartTime = -1L;
    }
}
