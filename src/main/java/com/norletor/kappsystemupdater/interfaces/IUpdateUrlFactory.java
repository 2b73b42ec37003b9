/*
 * Produces a non-null update URL string for a ClientType, alongside a separately set Version that
 * may be null.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.utils.Version;

public interface IUpdateUrlFactory
{
    @NonNull
    String getUrl(@NonNull ClientType clientType);
    void setVersion(@Nullable Version version);
}
