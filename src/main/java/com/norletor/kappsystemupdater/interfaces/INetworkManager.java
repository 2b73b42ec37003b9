/*
 * Abstracts connectivity: a connected check, opening a URLConnection for a URL, and the active
 * network type as an int.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface INetworkManager
{
    boolean hasNetworkConnection();
    /**
     * Nullable, so callers must check the result before using it.
     */
    @Nullable
    URLConnection openConnection(@NonNull URL url) throws IOException;
    int getActiveNetworkType();
}
