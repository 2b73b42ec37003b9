/*
 * Declares the contract for fetching what a device should download: settings are pushed in through
 * setters, then fetchDownloadInfo returns a Result pairing a CheckUpdateStatus with the components
 * to download.
 */
package com.norletor.kappsystemupdater.downloaders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.downloaders.task.DownloadComponent;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;

import java.util.List;

public interface IUpdateDownloader {

    class Result {
        public final CheckUpdateStatus status;
        /**
         * Null when the fetch stopped on a failing status; in both shown implementations a
         * non-null list starts with the Aosp component.
         */
        public final @Nullable List<DownloadComponent> components;

        public Result(CheckUpdateStatus status,
                      @Nullable List<DownloadComponent> components) {
            this.status = status;
            this.components = components;
        }
    }

    Result fetchDownloadInfo();

    boolean isAcceptDowngrade();
    void setAcceptDowngrade(boolean acceptDowngrade);
    void setUpdateBetaFeatures(boolean updateBetaFeatures);
    void setReqComponentVersion(int component, @Nullable Version version);

    @NonNull Channel getChannel();

}
