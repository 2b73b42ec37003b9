/*
 * Immutable result of an update-info request: a status plus the response body, which is null when
 * the status-only constructor is used.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RequestInfo {
    @NonNull
    public final DownloadUpdateInfoStatus status;
    @Nullable
    public final String json;

    public RequestInfo(@NonNull DownloadUpdateInfoStatus status) {
        this.status = status;
        this.json = null;
    }

    public RequestInfo(@NonNull DownloadUpdateInfoStatus status, @NonNull String json) {
        this.status = status;
        this.json = json;
    }
}
