/*
 * Builds update-info tasks for a release channel and gives each the same network manager and the
 * same url factory instance. Full tasks are plain DownloadUpdateInfoTask objects for any channel.
 * Incremental tasks depend on the channel, and STABLE gets the subclass that falls back to the
 * full client type. Because the url factory is shared, a version set on it through one task's
 * getUrlFactory is seen by every task this factory has built.
 */
package com.norletor.kappsystemupdater.factories;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.downloaders.task.DownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.downloaders.task.StableDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.IDownloadUpdateInfoTaskFactory;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.lib.Updater.Channel;

public class DownloadUpdateInfoTaskFactory implements IDownloadUpdateInfoTaskFactory {
    @NonNull
    private final INetworkManager mNetworkManager;
    @NonNull
    private final IUpdateUrlFactory mUrlFactory;

    public DownloadUpdateInfoTaskFactory(@NonNull INetworkManager networkManager, @NonNull IUpdateUrlFactory updateUrlFactory) {
        mNetworkManager = networkManager;
        mUrlFactory = updateUrlFactory;
    }

    @NonNull
    @Override
    public IDownloadUpdateInfoTask getDownloadTaskFull(Channel channel) {
        Log.d(DownloadUpdateInfoTaskFactory.class.getSimpleName(), "getDownloadTaskFull for channel " + channel);
        // The client type comes from ClientType.fromChannelFull; no channel check is done here,
        // unlike in getDownloadTaskInc.
        return new DownloadUpdateInfoTask(mNetworkManager, channel, ClientType.fromChannelFull(channel), mUrlFactory);
    }

    @Nullable
    @Override
    public IDownloadUpdateInfoTask getDownloadTaskInc(Channel channel) {
        Log.d(DownloadUpdateInfoTaskFactory.class.getSimpleName(), "getDownloadTaskInc for channel " + channel);
        IDownloadUpdateInfoTask downloadUpdateInfoTask = null;
        // A null channel throws NullPointerException at this switch; an unlisted channel logs an
        // error and returns null, so callers must handle null.
        switch (channel) {
            case ALPHA:
            case BETA:
                downloadUpdateInfoTask = new DownloadUpdateInfoTask(mNetworkManager, channel, ClientType.fromChannelInc(channel), mUrlFactory);
                break;
            case STABLE:
                // STABLE does not use fromChannelInc: the subclass fixes the channel to STABLE and
                // starts from STABLE_INC.
                downloadUpdateInfoTask = new StableDownloadUpdateInfoTask(mNetworkManager, mUrlFactory);
                break;
            default:
                Log.e(DownloadUpdateInfoTaskFactory.class.getSimpleName(), "getDownloadTaskInc invalid channel " + channel);
                break;
        }
        return downloadUpdateInfoTask;
    }
}
