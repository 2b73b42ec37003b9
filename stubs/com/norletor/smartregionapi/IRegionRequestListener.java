/*
 * Stand-in for the region mapping service's result listener.
 */
package com.norletor.smartregionapi;

public interface IRegionRequestListener {
    enum RegionResponse {
        SUCCESS_UPDATED,
        SUCCESS_NOT_CHANGED,
        FAILED
    }

    void onMappingFetchResult(RegionResponse response);
}
