/*
 * Tells the common update service that boot-time updates are finished. sendBootUpdatesCompleted
 * sends the signal only when the service exists, the service does not already report completion,
 * and the model rule in isShouldSendBootUpdatesCompleted allows it.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTUpdateService;

/**
 * Communication manager with common update service
 */
public final class UpdateServiceManager {
    @Nullable
    private final SMARTUpdateService mService;

    @NonNull
    private final DayOneUpdateManager mDayOneUpdateManager;

    public UpdateServiceManager(@NonNull Context context, @NonNull DayOneUpdateManager dayOneUpdateManager) {
        mService = SMARTUpdateService.create(context);
        mDayOneUpdateManager = dayOneUpdateManager;
    }

    public void sendBootUpdatesCompleted() {
        if (mService != null
                && !mService.isBootUpdatesCompleted()
                && isShouldSendBootUpdatesCompleted()) {
            mService.sendBootUpdatesCompleted();
        }
    }

    /**
     * On the iQH811 model the signal is sent only while the setup wizard is not disabled; on every
     * other model this check always passes.
     */
    private boolean isShouldSendBootUpdatesCompleted() {
        return SMARTBuild.MODEL != ModelType.iQH811 || !mDayOneUpdateManager.isSetupWizardDisabled();
    }

}
