package com.norletor.kappsystemupdater.interfaces;

import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.AospVersion;

public interface IZipHeaderManager {

    /**
     * Reads 40 initial bytes:
     * 1) 4 bytes - version.
     * 2) 32 bytes - MD5 hash of the update file.
     * 3) 4 bytes - update type description (little endian):
     *     INCREMENTAL    description == 0x00000000.
     *     OTA            description == 0x40000000.
     *     NOT_AN_UPDATE  any other description.
     *
     * @param zipFilePath - path to current zip
     *
     */
    void readHeader(String zipFilePath);

    /**
     * Get version of Aosp update
     *
     */
    AospVersion getVersion();

    /**
     * Get String of MD5 hash
     *
     * @return MD5 hash of update file
     */
    String getHashSum();

    /**
     * Get type of Aosp update
     *
     */
    AospUpdateFileFilter.UpdateType getUpdateType();
}
