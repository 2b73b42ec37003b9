/*
 * Stable-channel task that first asks for incremental update info. Only when the server reports
 * NO_ENTITY_ON_SERVER does it switch to STABLE_FULL and ask once more. The switch stays on the
 * instance, so later calls start with the full type.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.lib.Updater.Channel;

public class StableDownloadUpdateInfoTask extends DownloadUpdateInfoTask {

    public StableDownloadUpdateInfoTask(@NonNull INetworkManager networkManager, @NonNull IUpdateUrlFactory urlFactory) {
        super(networkManager, Channel.STABLE, ClientType.STABLE_INC, urlFactory);
    }

    @NonNull
    @Override
    public RequestInfo requestForUpdateInfo() {
        RequestInfo stableIncInfo = super.requestForUpdateInfo();
        if (stableIncInfo.status == DownloadUpdateInfoStatus.NO_ENTITY_ON_SERVER) {
            setClientType(ClientType.STABLE_FULL);
            return super.requestForUpdateInfo();
        } else {
            return stableIncInfo;
        }
    }
}
