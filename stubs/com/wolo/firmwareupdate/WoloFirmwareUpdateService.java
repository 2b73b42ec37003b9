/*
 * Stand-in for the firmware update service of the app com.wolo.firmwareupdate (a host), which a
 * run binds. Part number, hardware revision and EC version are the system properties
 * persist.wolo.part_number, persist.wolo.hw_revision and persist.wolo.ec_version; a binary's
 * version is its first line. An EC update reads "in progress" once, then completes with the
 * binary's version.
 */
package com.wolo.firmwareupdate;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class WoloFirmwareUpdateService extends IWoloFirmwareUpdateService.Stub {
    private String mUpdateStatus = "idle";
    private String mUpdateVersion;

    @Override
    public String getPartNumber() {
        return SystemProperties.get("persist.wolo.part_number", "");
    }

    @Override
    public String getHardwareReversion() {
        return SystemProperties.get("persist.wolo.hw_revision", "");
    }

    @Override
    public String getECVersion() {
        return SystemProperties.get("persist.wolo.ec_version", "unknown");
    }

    @Override
    public String getBinaryFileVersion(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String version = reader.readLine();
            return version != null ? version.trim() : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    @Override
    public synchronized void startECUpdate(String path) {
        mUpdateVersion = getBinaryFileVersion(path);
        mUpdateStatus = "unknown".equals(mUpdateVersion) ? "failed" : "in progress";
        Log.i("WoloFirmwareUpdateService", "EC update " + path + ": " + mUpdateStatus);
    }

    @Override
    public synchronized String getECUpdateStatus() {
        final String status = mUpdateStatus;
        if ("in progress".equals(status)) {
            SystemProperties.set("persist.wolo.ec_version", mUpdateVersion);
            mUpdateStatus = "completed successfully";
        }
        return status;
    }
}
