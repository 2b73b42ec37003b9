package com.norletor.kappsystemupdater.installers.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;

/**
 * Forwards update-state queries and messages to a SMARTUpdateService obtained once in the
 * constructor. When SMARTUpdateService.create returns null, every method returns false without
 * sending. Otherwise each method returns the service's own boolean result.
 */
public final class SpmUpdateMessageSender {
    @Nullable
    private final SMARTUpdateService mUpdateService;

    public SpmUpdateMessageSender(@NonNull Context context) {
        mUpdateService = SMARTUpdateService.create(context);
        if (mUpdateService == null) {
            Log.e("SpmUpdateMessageSender", "Failed get SMARTUpdateService");
        }
    }

    public boolean isUpdatePowerState() {
        return mUpdateService != null && mUpdateService.isUpdatePowerState();
    }

    public boolean sendPendingUpdate() {
        Log.d("SpmUpdateMessageSender", "sendPendingUpdate");
        return mUpdateService != null && mUpdateService.sendPendingUpdate();
    }

    public boolean sendUserPendingUpdate() {
        Log.d("SpmUpdateMessageSender", "sendUserPendingUpdate");
        return mUpdateService != null && mUpdateService.sendPendingUserUpdate();
    }

    public boolean sendUpdateCompletedNoWait(boolean success) {
        Log.d("SpmUpdateMessageSender", "sendUpdateCompleted:" + success);
        return (mUpdateService != null && mUpdateService.sendUpdateCompleted(success));
    }

    /**
     * The 2000 ms wait happens only after a successful send. A failed send returns false at once,
     * and an interrupted wait is logged but still reports true.
     */
    public boolean sendUpdateCompleted(boolean success) {
        if (sendUpdateCompletedNoWait(success)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e("SpmUpdateMessageSender", "Send update complete was interrupted");
            }
            return true;
        }
        return false;
    }

    public boolean sendUpdateProceed(boolean success) {
        Log.d("SpmUpdateMessageSender", "sendUpdateProceed:" + success);
        return mUpdateService != null && mUpdateService.sendUpdateProceed(success);
    }

    public boolean sendBsqFirmwareUpdate(String updateFilename) {
        return mUpdateService != null && mUpdateService.sendBsqFirmwareUpdate(updateFilename);
    }

}
