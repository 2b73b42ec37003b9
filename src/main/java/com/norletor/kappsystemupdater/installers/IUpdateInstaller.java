package com.norletor.kappsystemupdater.installers;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.lib.Updater.UpdateState;

/**
 * Interface that can handle the installation of update.
 */

public interface IUpdateInstaller {

    /**
     * Prepares the installer for the given updater state. The IQV811 installer resumes its update
     * screen and timeout when the state is INSTALLING.
     */
    void init(@NonNull UpdateState updateState);

    /**
     * Stages of checking, downloading and installing that are passed to onAction.
     */
    enum Action {
        CHECK_FOR_UPDATE_STARTED,
        CHECK_FOR_UPDATE_COMPLETED,
        CHECK_FOR_UPDATE_FAILED,
        DOWNLOAD_STARTED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED,
        DOWNLOAD_CANCEL,
        INSTALL_DELAYED,
        INSTALL_SKIPPED,
        INSTALL_BLOCKED,
    }


    /**
     * Notifies the installer of a stage in the update flow. The attachment may be null.
     */
    void onAction(@NonNull Action action, @Nullable Object attachment);

    /**
     * Call to prepare hand over of an update.
     *
     * @param updateInfo Information about update
     */
    void requestUpdate(@NonNull UpdateInfo updateInfo);

    /**
     * Call when update is ready to install.
     *
     * @param updateInfo Information about update
     */
    void installUpdate(@NonNull UpdateInfo updateInfo);

    /**
     * Set call back interface that will receive update install result.
     *
     * @param resultCb Callback that will handle update progress and result
     */
    void setResultCb(IUpdateInstallResult resultCb);

    /**
     * Call to handle intent from %Updater to process completion of update.
     *
     * @param intent Intent with update result
     */
    void handleIntent(Intent intent);

    /**
     * Call to cancel update process.
     */
    void shutDown();

    /**
     * Call to check if an update is ready to install.
     *
     * @param updateInfo Information about update
     * @return true if update ready to install
     */
    boolean updateReady(UpdateInfo updateInfo);

    /**
     * Returns true when device firmware needs an update. The IQV811 installer checks this without
     * any update file.
     */
    boolean isRequireUpdateFirmware();
}
