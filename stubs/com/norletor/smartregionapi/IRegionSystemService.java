/*
 * Stand-in for the interface of the board's region mapping system service.
 */
package com.norletor.smartregionapi;

public interface IRegionSystemService {
    void requestRegionMapping();

    void setRequestListener(IRegionRequestListener listener);
}
