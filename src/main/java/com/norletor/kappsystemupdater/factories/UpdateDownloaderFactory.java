/*
 * Implements IUpdateDownloaderFactory by choosing a downloader per board model for a given
 * update-info task. The three iQ models share IQ811UpdateDownloader, which does not take the
 * updater model. All other models, including AM40, AM50 and any unlisted one, get
 * AMX0UpdateDownloader, which does. Dependencies are stored once at construction and handed to
 * each downloader, and every getDownloader call returns a new instance.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.Handler;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.downloaders.AMX0UpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.IQ811UpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateDownloaderFactory;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;

public class UpdateDownloaderFactory implements IUpdateDownloaderFactory {
    private final Context mContext;
    private final INetworkManager mNetworkManager;
    /**
     * Used only by the AMX0 downloader branch.
     */
    private final IUpdaterModel mModel;
    private final ISMARTSettings mSettings;
    private final Handler mHandler;

    public UpdateDownloaderFactory(
            @NonNull final Context ctx,
            @NonNull final INetworkManager networkManager,
            @NonNull final IUpdaterModel model,
            @NonNull final ISMARTSettings settings,
            @NonNull final Handler handler
            ) {
        mContext = ctx;
        mNetworkManager = networkManager;
        mModel = model;
        mSettings = settings;
        mHandler = handler;
    }

    @Override
    public IUpdateDownloader getDownloader(final IDownloadUpdateInfoTask downloadInfoTask) {
        IUpdateDownloader downloader;
        switch (SMARTBuild.MODEL) {
            case iQH811:
            case iQM995:
            case iQV811:
                downloader = new IQ811UpdateDownloader(
                        mContext,
                        mNetworkManager,
                        downloadInfoTask,
                        mSettings,
                        mHandler
                );
                break;
            // Covers AM40, AM50 and any model not listed above, with no log, so a new board
            // silently gets the AMX0 downloader.
            default:
                downloader = new AMX0UpdateDownloader(
                        mContext,
                        mNetworkManager,
                        downloadInfoTask,
                        mModel,
                        mSettings,
                        mHandler
                );
                break;
        }
        return downloader;
    }
}
