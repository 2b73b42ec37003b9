/*
 * Holds the outcome of checking one component: its number and status, plus, when an entry was
 * found, its version, URL and the map of components that entry requires. The two-argument
 * constructors build a result that carries only a status, as used when a check fails early; the
 * DownloadUpdateInfoStatus constructor first maps the request status.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.CheckUpdateStatus;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class DownloadComponent {
    public final int component;
    public final CheckUpdateStatus status;
    public final @Nullable Version version;
    public final @Nullable String url;
    public final @Nullable Map<Integer, String> reqComponents;

    public DownloadComponent(int component, CheckUpdateStatus status, @Nullable Version version, @Nullable String url, @Nullable Map<Integer, String> reqComponents) {
        this.component = component;
        this.status = status;
        this.version = version;
        this.url = url;
        this.reqComponents = reqComponents;
    }

    public DownloadComponent(int component, CheckUpdateStatus status) {
        this(component, status, null, null, null);
    }

    public DownloadComponent(int component, DownloadUpdateInfoStatus status) {
        this(component, DownloadUpdateInfoStatus.toCheckUpdateStatus(status));
    }
}
