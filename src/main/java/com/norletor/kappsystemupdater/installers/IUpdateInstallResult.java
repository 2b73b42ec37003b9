package com.norletor.kappsystemupdater.installers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.UpdateInfo;

/**
 * A call back interface that should be used to hand over the result of
 * the update.
 */
public interface IUpdateInstallResult {

    /**
     * Call when Update Started.
     *
     * @param updateInfo Information about update
     * @param requestSource Source of the update request
     */
    void onUpdateStart(@NonNull UpdateInfo updateInfo, int requestSource);

    /**
     * Call when update finished successfully.
     *
     * @param updateInfo Information about update
     */
    void onUpdateSucceed(@Nullable UpdateInfo updateInfo);

    /**
     * Call when update failed.
     *
     * @param updateInfo Information about update
     * @param reason Result of update
     */
    void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason);
}
