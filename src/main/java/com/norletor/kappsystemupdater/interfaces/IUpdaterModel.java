/*
 * Holds updater state in getter and setter pairs: update status and state, the initial-update and
 * reboot flags, the last ready time, downloaded files keyed by a long id, the download request,
 * start time and network type, the channels, and the user and auto delay start times with the
 * delay type. setUpdateStatus returns a boolean, unlike the other setters.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.database.ContentObserver;
import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.task.DownloadFileInfo;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import java.util.Map;

public interface IUpdaterModel
{
    @NonNull
    UpdateStatus getUpdateStatus();

    boolean setUpdateStatus(@NonNull UpdateStatus status);

    @NonNull
    UpdateState getUpdateState();

    boolean isInitialUpdateApplied();

    void setInitialUpdateApplied(boolean applied);

    long getLastUpdateReadyTime();

    void setLastUpdateReadyTime(long time);

    boolean isRebootRequired();

    void setRebootRequired(boolean rebootRequired);

    String getSubdomain();

    Map<Long, DownloadFileInfo> getDownloadFiles();

    void setDownloadFiles(Map<Long, DownloadFileInfo> files);

    UpdateInfo getDownloadReqInfo();

    void setDownloadReqInfo(UpdateInfo req);

    long getDownloadStartTime(long defalt);

    void setDownloadStartTime(long time);

    /**
     * Each registered observer needs the matching unregister call, or the ContentObserver stays
     * registered.
     */
    void registerSelectedChannelObserver(ContentObserver observer);

    void unregisterSelectedChannelObserver(ContentObserver observer);

    /**
     * Three channels are tracked: the system's, the selected one, and the channel the downloaded
     * version came from.
     */
    Channel getSystemChannel();

    Channel getSelectedChannel();

    void setChannelOfDownloadedVersion(Channel defaultDownloadReqCh);

    Channel getChannelOfDownloadedVersion();

    int getDownloadNetworkType(int defalt);

    void setDownloadNetworkType(int type);

    void setUserUpdateDelayStartTime(long value);

    long getUserUpdateDelayStartTime();

    void setAutoUpdateDelayStartTime(long value);

    long getAutoUpdateDelayStartTime();

    InstallDelay getUpdateDelayType(InstallDelay none);

    void setUpdateDelayType(InstallDelay apply);

    void dump();

    int getPartNumberHwRevision();
}
