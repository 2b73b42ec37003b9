/*
 * Static checks on the result of an update check: whether it failed in a way worth retrying, and
 * whether the server answered for every installed update component. Only status values and
 * component ids are inspected, and the class holds no state.
 */
package com.norletor.kappsystemupdater.managers.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.task.DownloadComponent;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.CheckUpdateStatus;

import java.util.List;
import java.util.Map;

public final class CheckUpdateHelper {
    public static boolean isNetworkOrUnknownError(@NonNull IUpdateDownloader.Result checkUpdateResult) {
        return isNetworkOrUnknownErrorStatus(checkUpdateResult.status);
    }

    public static boolean verifyUpdateAvailable(@NonNull UpdateInfo updateInfo,
                                                @NonNull IUpdateDownloader.Result checkUpdateResult) {
        return checkUpdateResult.status != CheckUpdateStatus.NO_ENTITY_ON_SERVER
                && checkUpdateResult.components != null
                && verifyUpdateInfo(updateInfo, checkUpdateResult.components);
    }

    private static boolean verifyUpdateInfo(@NonNull UpdateInfo updateInfo,
                                            @NonNull List<DownloadComponent> receivedUpdateInfo) {
        // Each installed component with a non-negative id must appear in the received list with
        // status SUCCESS, ALREADY_USING_LATEST_VERSION or DOWNGRADE_NOT_ALLOWED; negative ids are
        // skipped. For installed ids {0, 3, -1}, a list with 0 as SUCCESS and 3 as
        // ALREADY_USING_LATEST_VERSION passes, while a list without 3 fails. An empty map of
        // installed versions passes.
        for (Map.Entry<Integer, Version> entry : updateInfo.getComponentVersions().entrySet()) {
            if (isOTAComponent(entry.getKey())) {
                DownloadComponent component = findComponentById(receivedUpdateInfo, entry.getKey());
                if (component == null || !isAvailableComponentStatus(component.status)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private static DownloadComponent findComponentById(@NonNull List<DownloadComponent> components,
                                                       int componentId) {
        // Linear search. With duplicate ids the first match wins, and null means the id is absent.
        for (DownloadComponent item : components) {
            if (item.component == componentId) {
                return item;
            }
        }
        return null;
    }

    private static boolean isNetworkOrUnknownErrorStatus(@NonNull CheckUpdateStatus status) {
        // These three statuses are the ones the automatic check retries on.
        return status == CheckUpdateStatus.CANT_REACH_UPDATE_SERVICE
                || status == CheckUpdateStatus.NO_INTERNET_CONNECTION
                || status == CheckUpdateStatus.UNKNOWN_ERROR;
    }

    private static boolean isAvailableComponentStatus(@NonNull CheckUpdateStatus status) {
        return status == CheckUpdateStatus.SUCCESS
                || status == CheckUpdateStatus.ALREADY_USING_LATEST_VERSION
                || status == CheckUpdateStatus.DOWNGRADE_NOT_ALLOWED;
    }

    private static boolean isOTAComponent(int componentId) {
        return componentId >= 0;
    }
}
