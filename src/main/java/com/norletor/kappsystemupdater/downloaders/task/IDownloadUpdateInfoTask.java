/*
 * Contract for fetching update info for one channel and client type; callers may adjust its url
 * factory, such as setting a version, before calling requestForUpdateInfo.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.lib.Updater.Channel;

public interface IDownloadUpdateInfoTask {
    @NonNull
    IUpdateUrlFactory getUrlFactory();

    @NonNull
    RequestInfo requestForUpdateInfo();

    @NonNull
    Channel getChannel();

    @NonNull
    ClientType getClientType();
}
