/*
 * Collects download info for a device that is updated through the Aosp image (component 0) alone.
 * fetchDownloadInfo builds one checker from the injected info task and applies the downgrade, beta
 * and required-version settings. It returns the Aosp component in a one-element list only when the
 * check reports SUCCESS. The settings are fields read at each fetch, so they must be set before
 * it.
 */
package com.norletor.kappsystemupdater.downloaders;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.downloaders.task.DownloadComponent;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.downloaders.task.IUpdateChecker;
import com.norletor.kappsystemupdater.factories.UpdateCheckerFactory;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;

import java.util.ArrayList;
import java.util.List;

public final class IQ811UpdateDownloader implements IUpdateDownloader {

    private final @NonNull UpdateCheckerFactory mCheckerFactory;
    private final @NonNull IDownloadUpdateInfoTask mDownloadInfoTask;

    /**
     * Only component 0 can be pinned; null means no pinned version is passed to the checker.
     */
    private @Nullable Version mReqAospVersion;
    private boolean mAcceptDowngrade;
    private boolean mUpdateBetaFeatures;

    public IQ811UpdateDownloader(@NonNull Context ctx,
                                 @NonNull INetworkManager networkManager,
                                 @NonNull IDownloadUpdateInfoTask downloadInfoTask,
                                 @NonNull ISMARTSettings settings,
                                 @NonNull Handler handler) {
        mDownloadInfoTask = downloadInfoTask;
        mCheckerFactory = new UpdateCheckerFactory(ctx, networkManager, settings, handler);
    }

    @Override
    public Result fetchDownloadInfo() {

        final List<DownloadComponent> downloadComponents = new ArrayList<>();

        // Check for Aosp Update (component 0)
        IUpdateChecker aospUpdateChecker = mCheckerFactory.build(mDownloadInfoTask, 0);
        aospUpdateChecker.setAcceptDowngrade(mAcceptDowngrade);
        aospUpdateChecker.setUpdateBetaFeatures(mUpdateBetaFeatures);
        aospUpdateChecker.setReqVersion(mReqAospVersion);
        final DownloadComponent aospComponent = aospUpdateChecker.checkForUpdate();

        final CheckUpdateStatus status = aospComponent.status;
        // Only SUCCESS yields a component list. ALREADY_USING_LATEST_VERSION falls into the else
        // branch and returns that status with null components, unlike AMX0UpdateDownloader, which
        // returns a list for it.
        if (status == CheckUpdateStatus.SUCCESS) {
            downloadComponents.add(aospComponent);
            // A required-components map on the entry is only logged; no firmware checks run and
            // the Aosp component is still returned.
            if (aospComponent.reqComponents != null) {
                Log.w("IQH811UpdateDownloader", "IQ811 doesn't support update firmware components now. " +
                        "Please remove required firmware field from update entry");
            }
        } else {
            return new Result(status, null);
        }

        // Reached only on SUCCESS, so the status here is SUCCESS and the list holds exactly the
        // Aosp component.
        return new Result(status, downloadComponents);
    }

    @Override
    public boolean isAcceptDowngrade() {
        return mAcceptDowngrade;
    }

    @Override
    public void setAcceptDowngrade(boolean acceptDowngrade) {
        mAcceptDowngrade = acceptDowngrade;
    }

    @Override
    public void setUpdateBetaFeatures(boolean updateBetaFeatures) {
        mUpdateBetaFeatures = updateBetaFeatures;
    }

    @Override
    public void setReqComponentVersion(int component, @Nullable Version version) {
        // Only the Aosp component (0) is supported
        if (component == 0) {
            mReqAospVersion = version;
        }
    }

    @Override
    public @NonNull Channel getChannel() {
        return mDownloadInfoTask.getChannel();
    }

}
