/*
 * Starts a region mapping request and reports its success or failure to the IRequestListener that
 * was set.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

public interface IRegionManager
{
    void requestRegionMapping();
    void setRequestListener(@NonNull IRequestListener listener);

    interface IRequestListener
    {
        void onMappingFetchResult(boolean success);
    }
}
