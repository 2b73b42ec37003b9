/*
 * Fetches update-info JSON for one client type over HTTP GET and reports the outcome as a
 * RequestInfo status. requestForUpdateInfo checks connectivity and builds the URL from the url
 * factory and the current client type. It then opens and reads the connection, and disconnects it
 * on every path. setClientType changes the URL of the next request, which the stable subclass uses
 * to retry with another type.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.lib.Updater.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUpdateInfoTask implements IDownloadUpdateInfoTask {
    private final String TAG = getClass().getSimpleName();

    private final INetworkManager mNetworkManager;
    @NonNull
    private final Channel mChannel;
    /**
     * Not final: setClientType may replace it, and getUrl reads it on every call.
     */
    @NonNull
    private ClientType mClientType;
    @NonNull
    private final IUpdateUrlFactory mUpdateUrlFactory;

    public DownloadUpdateInfoTask(@NonNull INetworkManager networkManager, @NonNull Channel channel, @NonNull ClientType clientType, @NonNull IUpdateUrlFactory updateUrlFactory) {
        Log.d(TAG, "clientType " + clientType);
        mNetworkManager = networkManager;
        mChannel = channel;
        mClientType = clientType;
        mUpdateUrlFactory = updateUrlFactory;
    }

    @NonNull
    @Override
    public RequestInfo requestForUpdateInfo() {
        if (!mNetworkManager.hasNetworkConnection()) {
            return new RequestInfo(DownloadUpdateInfoStatus.NETWORK_NOT_AVAILABLE);
        }
        // The URL is resolved on each call, so a version set on the url factory or a new client
        // type applies to the next request.
        String sUrl = getUrl();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl);
            connection = (HttpURLConnection) mNetworkManager.openConnection(url);
            // A null connection is reported like missing connectivity, not as an unreachable host.
            if (connection == null)
                return new RequestInfo(DownloadUpdateInfoStatus.NETWORK_NOT_AVAILABLE);
            // Redirects are not followed, so a 3xx reply is reported as NO_ENTITY_ON_SERVER.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("GET");
            // Going past either 5000 ms timeout throws an IOException, which ends in
            // HOST_NOT_REACHABLE.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Log.d(TAG, "requestForUpdateInfo before execute");
            connection.connect();
            Log.d(TAG, "requestForUpdateInfo after execute");
            int status_code = connection.getResponseCode();
            Log.d(TAG, "requestForUpdateInfo status code: " + status_code);
            // Any other code, such as 404 or 500, maps to NO_ENTITY_ON_SERVER rather than to a
            // network failure.
            if (status_code == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "requestForUpdateInfo for " + sUrl + " success");
                String json = readStreamToString(connection.getInputStream());
                // Only a body with no lines counts as empty; a body of one blank line reads as
                // "\n" and is returned as SUCCESS.
                if (!TextUtils.isEmpty(json)) {
                    return new RequestInfo(DownloadUpdateInfoStatus.SUCCESS, json);
                } else {
                    Log.w(TAG, "requestForUpdateInfo for " + sUrl + " empty entity on server");
                    return new RequestInfo(DownloadUpdateInfoStatus.NO_ENTITY_ON_SERVER);
                }
            } else {
                Log.w(TAG, "requestForUpdateInfo for " + sUrl + " no entity on server");
                return new RequestInfo(DownloadUpdateInfoStatus.NO_ENTITY_ON_SERVER);
            }
        } catch (IOException e) {
            Log.e(TAG, "requestForUpdateInfo for " + sUrl + " crashed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after an IOException, such as a malformed URL or a failed connect; the
        // finally block has already disconnected.
        return new RequestInfo(DownloadUpdateInfoStatus.HOST_NOT_REACHABLE);
    }

    @NonNull
    @Override
    public IUpdateUrlFactory getUrlFactory() {
        return mUpdateUrlFactory;
    }

    @NonNull
    public String getUrl() {
        return mUpdateUrlFactory.getUrl(mClientType);
    }

    @NonNull
    @Override
    public Channel getChannel() {
        return mChannel;
    }

    @NonNull
    @Override
    public ClientType getClientType() {
        return mClientType;
    }

    public void setClientType(ClientType clientType) {
        this.mClientType = clientType;
    }


    /**
     * Joins the lines with '\n' after each one, so "a\r\nb" becomes "a\nb\n"; the reader is closed
     * even when a read fails.
     */
    @NonNull
    private static String readStreamToString(@NonNull InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        try {
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read);
                sb.append('\n');
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

}
