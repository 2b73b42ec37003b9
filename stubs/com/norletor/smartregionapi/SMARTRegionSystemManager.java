/*
 * Stand-in for the client of the board's region mapping system service (a host): a request is
 * answered with the response named by the system property sys.smart.region_response, which a run
 * sets (SUCCESS_NOT_CHANGED until then).
 */
package com.norletor.smartregionapi;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

public final class SMARTRegionSystemManager implements IRegionSystemService {
    private IRegionRequestListener mListener;

    public SMARTRegionSystemManager(Context context) {
    }

    @Override
    public void requestRegionMapping() {
        IRegionRequestListener.RegionResponse response = IRegionRequestListener.RegionResponse.valueOf(
                SystemProperties.get("sys.smart.region_response", "SUCCESS_NOT_CHANGED"));
        Log.i("SMARTRegionSystemManager", "region mapping " + response);
        if (mListener != null) {
            mListener.onMappingFetchResult(response);
        }
    }

    @Override
    public void setRequestListener(IRegionRequestListener listener) {
        mListener = listener;
    }
}
