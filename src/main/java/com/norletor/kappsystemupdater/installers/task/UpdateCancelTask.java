/*
 * Schedules a one-shot timeout on the given Handler that reports the update as completed to the
 * update service. It fires only if the update power state is still active and no install is under
 * way. start cancels any pending timeout and posts a new one only while the service reports the
 * update power state, so each start restarts the countdown rather than adding another; stop
 * cancels it.
 */
package com.norletor.kappsystemupdater.installers.task;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;

public final class UpdateCancelTask {
    @NonNull
    private final Context mContext;
    @NonNull
    private final Handler mHandler;

    /**
     * Runs on the handler's thread after the delay; both conditions are checked again at that
     * moment. IDLE is the default used when no updater state is stored.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            final SMARTUpdateService updateService = SMARTUpdateService.create(mContext);
            if (updateService != null && updateService.isUpdatePowerState()
                    && UpdateSettings.getUpdaterState(mContext, UpdateState.IDLE) != UpdateState.INSTALLING) {
                Log.w("UpdateCancelTask", "Update power state canceled after timeout");
                updateService.sendUpdateCompleted(true);
            }
        }
    };

    public UpdateCancelTask(@NonNull final Context context,
            @NonNull final Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * maxPowerTimeoutTime is the Handler.postDelayed delay in milliseconds. Returns false, with
     * nothing left scheduled, when the service is unavailable or not in the update power state.
     */
    public boolean start(final long maxPowerTimeoutTime) {
        mHandler.removeCallbacks(mTimeoutRunnable);

        final SMARTUpdateService updateService = SMARTUpdateService.create(mContext);
        if (updateService != null && updateService.isUpdatePowerState()) {
            Log.i("UpdateCancelTask", "Update power state timeout is started: " + maxPowerTimeoutTime);
            mHandler.postDelayed(mTimeoutRunnable, maxPowerTimeoutTime);

            return true;
        }
        return false;
    }

    public void stop() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }
}
