/*
 * Decides whether an AOSP OTA package may be installed by reading its header and comparing the
 * packed version in it with the installed AOSP version from the settings. The header's description
 * field picks the rule. Zero accepts only a newer version. The non-release timebomb value also
 * permits a downgrade that PlatformConfig allows, provided a service pack sits beside the file.
 * Any other value is rejected, and unreadable or malformed packages are logged and rejected.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.PlatformConfig;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;

import java.io.File;
import java.io.IOException;

public final class AospUpdateFileValidator implements IUpdateFileValidator {
    private static final String TAG = "AospUpdateFileValidator";

    private final @NonNull ISMARTSettings mSettings;

    public AospUpdateFileValidator(@NonNull ISMARTSettings settings) {
        this.mSettings = settings;
    }

    @Override
    public boolean isValidUpdateFile(@NonNull File updateFile) {
        try {
            final SMARTOTAPackage.Header otaHeader = SMARTOTAPackage.Header.readFromFile(updateFile);

            final AospVersion currentVersion = mSettings.getAospVersion();
            final AospVersion otaVersion = AospVersion.fromPackedInt(otaHeader.versionNumber);

            Log.d(TAG, "currentVersion " + currentVersion + ", otaVersion " + otaVersion);

            // With a zero description there is no downgrade path at all.
            if (otaHeader.description == 0x00000000) {
                if (otaVersion.isNewest(currentVersion)) {
                    Log.d(TAG, "version > current");
                    return true;
                }
            } else if (otaHeader.description == SMARTOTAPackage.DESCRIPTION_NON_RELEASE_TIMEBOMB_BUILD) {
                // downgrades are only accepted with a service pack next to the update file
                if (otaVersion.isNewest(currentVersion)) {
                    Log.d(TAG, "version > current");
                    return true;
                } else if (PlatformConfig.isAospDowngradeAllowed(currentVersion, otaVersion)) {
                    File serviceFfuUpdatePack = new File(updateFile.getParentFile(),  "kapp.ffu");
                    if (serviceFfuUpdatePack.exists()) {
                        Log.d(TAG, "kappffu");
                        return true;
                    }
                }
            }
        } catch (SMARTOTAPackage.InvalidPackageException e) {
            // A file that isn't an OTA package at all is logged at debug level, unlike a read
            // failure.
            Log.d(TAG, "not update file: " + updateFile, e);
        } catch (IOException e) {
            Log.w(TAG,"failed read update file: " + updateFile, e);
        }
        return false;
    }
}
