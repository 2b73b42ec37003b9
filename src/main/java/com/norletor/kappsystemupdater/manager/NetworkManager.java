/*
 * Implements INetworkManager on top of Android's ConnectivityManager, which is fetched once in the
 * constructor and used by every query. The connectivity checks read NetworkInfo for the active
 * network or for a given type. openConnection binds a URLConnection to the network active for the
 * calling uid. getActiveNetworkType reports that network's type. Every method treats a missing
 * network as no connection (false, null or -1) rather than throwing.
 */
package com.norletor.kappsystemupdater.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Binder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.interfaces.INetworkManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class NetworkManager implements INetworkManager
{
    @NonNull
    private final ConnectivityManager mConnectivityManager;

    public NetworkManager(@NonNull Context context)
    {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Checks if device is connected to the Internet
     * This does not guarantee that requests will work correctly or actually go out to the internet
     *
     * @return true if device is connected to the internet
     */
    @Override
    public boolean hasNetworkConnection()
    {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        boolean hasConnection = false;

        if (null != info)
        {
            hasConnection = info.isConnected();

            // isConnectedOrConnecting also counts a network that is still coming up, so this
            // no-argument check returns true while the active network is connecting.
            if (!hasConnection)
            {
                hasConnection = info.isConnectedOrConnecting();
            }
        }

        return hasConnection;
    }

    /**
     * Overload that takes a network type constant; unlike the active check, it accepts only a
     * fully connected state, so a connecting network gives false.
     */
    public boolean hasNetworkConnection(int network)
    {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(network);

        boolean hasConnection = false;

        if (null != info)
        {
            hasConnection = info.isConnected();
        }

        return hasConnection;
    }

    @Override
    @Nullable
    public URLConnection openConnection(@NonNull URL url) throws IOException
    {
        // Uses the caller's uid from Binder, so the connection goes through the network active for
        // that uid; with no such network, null is returned.
        Network network = mConnectivityManager.getActiveNetworkForUid(Binder.getCallingUid(), true);
        URLConnection urlConnection = null;

        if (null != network)
        {
            urlConnection = network.openConnection(url);
        }

        return urlConnection;
    }

    @Override
    public int getActiveNetworkType()
    {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        // Returns -1 when there is no active network.
        return null != info ? info.getType() : -1;
    }
}
