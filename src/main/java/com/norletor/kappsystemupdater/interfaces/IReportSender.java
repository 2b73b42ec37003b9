/*
 * Tracking calls for firmware update events: start with a manual flag, failure with an int reason,
 * completion, download with minutes taken and a type string, and skipped updates.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.Version;

public interface IReportSender
{
    void trackSystemStartUpdateFirmware(@NonNull Version version, boolean isManual);
    void trackSystemFailedUpdateFirmware(@NonNull Version version, int reason);
    void trackSystemCompleteUpdateFirmware(@NonNull AospVersion version);
    void trackSystemDownloadedFirmware(@NonNull AospVersion version,long downloadInMinutes,String download_type);
    void trackUpdateSkipped();
}
