/*
 * Contract for checking one component for an update; the setters configure the next checkForUpdate
 * call.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import com.norletor.kappsystemupdater.utils.Version;

public interface IUpdateChecker {
    DownloadComponent checkForUpdate();

    void setReqVersion(Version reqVersion);

    void setAcceptDowngrade(boolean acceptDowngrade);

    void setUpdateBetaFeatures(boolean updateBetaFeatures);
}
