/*
 * Builds the update checker for one component id, wiring in the network manager, settings and
 * handler fixed at construction. Component 0 gets an AospUpdateChecker that pairs the caller's
 * info task with a beta-feature task. Ids 3 and 4 share FwUpdateChecker, which is told which id it
 * serves.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.downloaders.task.AospUpdateChecker;
import com.norletor.kappsystemupdater.downloaders.task.DownloadBetaFeatureTask;
import com.norletor.kappsystemupdater.downloaders.task.FwUpdateChecker;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.downloaders.task.IUpdateChecker;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.lib.Updater.UpdateSettings;

public class UpdateCheckerFactory {
    @NonNull
    private final Context mContext;
    @NonNull
    private final INetworkManager mNetworkManager;
    @NonNull
    private final ISMARTSettings mSettings;
    @NonNull
    private final Handler mHandler;

    public UpdateCheckerFactory(
            @NonNull final Context context,
            @NonNull final INetworkManager networkManager,
            @NonNull final ISMARTSettings settings,
            @NonNull final Handler handler
    ) {
        mContext = context;
        mNetworkManager = networkManager;
        mSettings = settings;
        mHandler = handler;
    }

    public IUpdateChecker build(final IDownloadUpdateInfoTask downloadInfoTask, final int componentId) {
        // Stays null for an unknown id, so callers receive null after the error log rather than an
        // exception.
        IUpdateChecker checker = null;
        switch (componentId) {
            case 0:
                // The beta task uses the system channel read from the context and the same URL
                // factory as the main task, so both tasks get their URLs from the same factory.
                IDownloadUpdateInfoTask downloadBetaTask = new DownloadBetaFeatureTask(
                        mNetworkManager,
                        UpdateSettings.getSystemChannel(mContext),
                        downloadInfoTask.getUrlFactory(),
                        mHandler
                );
                checker = new AospUpdateChecker(downloadInfoTask, downloadBetaTask, mSettings, mHandler);
                break;
            case 3:
            case 4:
                // The id is passed through so one checker class can serve either component.
                checker = new FwUpdateChecker(downloadInfoTask, mSettings, componentId);
                break;
            default:
                Log.e("UpdateCheckerFactory", "invalid component id " + componentId);
                break;
        }

        return checker;
    }
}
