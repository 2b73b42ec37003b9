/*
 * Stand-in for the AM40 board service of the app com.wolo.service (a host), which a run binds:
 * selector 0x03 reads the part number, 0x04 the hardware revision, from the system properties
 * persist.wolo.part_number and persist.wolo.hw_revision.
 */
package com.wolo.service;

import android.os.SystemProperties;

public class WoloAM40Service extends IWoloAM40Service.Stub {
    @Override
    public String ReadWoloDataForAM40(int selector) {
        switch (selector) {
            case 0x03:
                return SystemProperties.get("persist.wolo.part_number", "");
            case 0x04:
                return SystemProperties.get("persist.wolo.hw_revision", "");
            default:
                return "";
        }
    }
}
