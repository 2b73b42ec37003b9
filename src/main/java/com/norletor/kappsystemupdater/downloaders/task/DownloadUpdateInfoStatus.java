/*
 * Lists the outcomes of one update-info request and maps each outcome to the CheckUpdateStatus
 * reported for an update check.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import com.norletor.lib.Updater.CheckUpdateStatus;

/**
 * Result of one request for update info.
 */
public enum DownloadUpdateInfoStatus {
    SUCCESS,
    NETWORK_NOT_AVAILABLE,
    HOST_NOT_REACHABLE,
    NO_ENTITY_ON_SERVER;

    public static CheckUpdateStatus toCheckUpdateStatus(DownloadUpdateInfoStatus status) {
        // Each constant has its own case, so the default branch gives UNKNOWN_ERROR only for a
        // constant without one. A null status throws NullPointerException at the switch.
        switch (status) {
            case SUCCESS:
                return CheckUpdateStatus.SUCCESS;
            case NETWORK_NOT_AVAILABLE:
                return CheckUpdateStatus.NO_INTERNET_CONNECTION;
            case HOST_NOT_REACHABLE:
                return CheckUpdateStatus.CANT_REACH_UPDATE_SERVICE;
            case NO_ENTITY_ON_SERVER:
                return CheckUpdateStatus.NO_ENTITY_ON_SERVER;
            default:
                return CheckUpdateStatus.UNKNOWN_ERROR;
        }
    }
}
