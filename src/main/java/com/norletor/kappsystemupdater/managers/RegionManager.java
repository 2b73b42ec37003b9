/*
 * Adapts the platform region system service to the updater's region-manager interface. Mapping
 * requests pass straight through, and the service's response is reduced to a boolean for the
 * listener.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.interfaces.IRegionManager;
import com.norletor.smartregionapi.IRegionRequestListener;
import com.norletor.smartregionapi.IRegionSystemService;
import com.norletor.smartregionapi.SMARTRegionSystemManager;

public final class RegionManager implements IRegionManager {
    @NonNull
    private final IRegionSystemService mRegionSystemManager;

    public RegionManager(@NonNull Context context) {
        // One region service is created per manager and used both for requests and for listener
        // registration.
        mRegionSystemManager = new SMARTRegionSystemManager(context);
    }

    @Override
    public void requestRegionMapping() {
        mRegionSystemManager.requestRegionMapping();
    }

    @Override
    public void setRequestListener(@NonNull IRequestListener listener) {
        mRegionSystemManager.setRequestListener(new IRegionRequestListener() {
            @Override
            public void onMappingFetchResult(RegionResponse response) {
                // Only SUCCESS_UPDATED is reported as true; every other response value becomes
                // false.
                listener.onMappingFetchResult(response.equals(RegionResponse.SUCCESS_UPDATED));
            }
        });
    }

}
