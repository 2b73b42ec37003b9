/*
 * Fetches beta-feature update info the same way as its parent task, with the client type derived
 * from the channel by ClientType.fromChannelFull. On a successful, non-null response it posts the
 * JSON to the handler with message code 1 and no version. Failures are only logged, and the result
 * is returned to the caller in both cases.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.kappsystemupdater.utils.UpdateJson;
import com.norletor.lib.Updater.Channel;

final public class DownloadBetaFeatureTask extends DownloadUpdateInfoTask {

    private final @NonNull Handler mHandler;

    public DownloadBetaFeatureTask(@NonNull INetworkManager networkManager,
                                   @NonNull Channel channel,
                                   @NonNull IUpdateUrlFactory downloadUrlFactory,
                                   @NonNull Handler handler) {
        super(networkManager, channel, ClientType.fromChannelFull(channel), downloadUrlFactory);
        mHandler = handler;
    }

    @Override
    public RequestInfo requestForUpdateInfo() {
        RequestInfo result = super.requestForUpdateInfo();

        if (result.status != DownloadUpdateInfoStatus.SUCCESS || result.json == null) {
            Log.w("DownloadBetaFeatureTask", "Failed request Beta features update info: " + result.status);
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(
                    1,
                    new UpdateJson(getChannel(), null, result.json)));
        }

        return result;
    }
}
