/*
 * Accepts a scaler firmware file when it exists, is non-empty, and its name parses into a version
 * newer than the installed scaler version. The name is parsed through a filter fixed to the
 * "bsq-update-" prefix. An unknown installed version accepts any parsable file. A version that is
 * not newer is still accepted when a scaler service pack sits in the same directory.
 */
package com.norletor.kappsystemupdater.utils;

import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;

import java.io.File;

public class BSqScalerUpdateFileValidator implements IUpdateFileValidator {
    private final ISMARTSettings mSettings;
    private final BSqUpdateFileFilter mUpdateFileFilter;

    public BSqScalerUpdateFileValidator(ISMARTSettings settings) {
        mSettings = settings;
        mUpdateFileFilter = new BSqUpdateFileFilter("bsq-update-");
    }

    @Override
    public boolean isValidUpdateFile(File updateFile) {
        // A null or missing file is rejected without logging.
        if (updateFile != null && updateFile.exists()) {
            if (updateFile.length() > 0) {
                // Installed scaler version from the settings; it may be null when unknown, which
                // the check below treats as accept.
                Version currentScalerVersion = mSettings.getComponentVersion(3);

                IUpdateFileFilter.UpdateInfo updateInfo = mUpdateFileFilter.getUpdateFileInfo(updateFile.getName());
                if (updateInfo != null && updateInfo.version != null) {
                    if ((currentScalerVersion == null) || (updateInfo.version.isNewest(currentScalerVersion))) {
                        Log.d("BSqScalerUpdateFileValidator", "version > current");
                        return true;
                    } else {
                        File serviceFfuUpdatePack = new File(updateFile.getParentFile(),  "kapp_scaler.ffu");
                        if (serviceFfuUpdatePack.exists()) {
                            Log.d("BSqScalerUpdateFileValidator", "kappffu");
                            return true;
                        }
                    }
                } else {
                    Log.w("BSqScalerUpdateFileValidator", "can't get update file version");
                }
            } else {
                Log.d("BSqScalerUpdateFileValidator", "update file is empty");
            }
        }
        return false;
    }
}
